/*
 * Runs a shop screen with several modes. It lists owned items four to a page beside a detail card
 * and lets a chosen amount of one item be sold for a tenth of its price. It also shows two
 * scrolling reels of three columns: one of packs, each bought for three random items, and one of
 * offered cards, each bought at full price. paint draws a header and a row of focus cards, then
 * dispatches on mode to one drawing method. updateActiveItems must fill activeIndices before mode
 * 2 is painted, and rebuildCategories must fill the per-pack tables before buyPack runs.
 */
import javax.microedition.lcdui.Image;

public final class ItemSelectionScreen implements GameResources
{
  Painter graphics;

  /**
   * Index (0 or 1) of the highlighted card in the top row; paint draws that card with its
   * highlighted frame.
   */
  int focusColumn = 0;

  /**
   * In mode 1, picks which of the extra top-row cards is highlighted: 0 highlights column 2 and 1
   * highlights column 3.
   */
  int slot = 0;

  /**
   * Selects what paint draws below the top row: 2 the item list, 3 the pack reel, 4 the offer
   * reel, 5 and 6 a full-screen message. Modes 0 and 1 only add a caption.
   */
  int mode = 0;

  int drawX = 0;

  int drawY = 0;

  int pageIndex = 0;

  int selectedIndex = 0;

  int focusCategory = 0;

  /**
   * Index into Game.strings of the text drawStatusText shows in modes 5 and 6.
   */
  int messageKey = 0;

  int itemCount = 0;

  /**
   * ItemTable indices of the owned items, in table order; list rows and selectedIndex index into
   * this array.
   */
  int[] activeIndices;

  int pageCount = 0;

  /**
   * Per pack (0 to 3), the ItemTable indices of inPacks items; row i holds exactly
   * categoryCounts[i] entries.
   */
  private int[][] categoryIndices;

  private int[] categoryCounts;

  /**
   * When set in mode 3, paint covers the reel with message, which buyPack fills.
   */
  boolean hasMessage = false;

  /**
   * Number of copies sellItem removes and pays for; the selected list row shows it.
   */
  int amount = 1;

  /**
   * Items drawn by buyPack. They hold -1 between purchases, so all three match at the start of the
   * next call and its distinct-pick loop runs at least once.
   */
  int[] choices = {-1, -1, -1};

  String message;

  /**
   * Pack reel animation: scrollOffset moves by scrollStep each paint until it passes scrollLimit,
   * shifting all three columns together.
   */
  int scrollStep = 0;

  int scrollOffset = 0;

  int scrollLimit = 0;

  boolean scrollingBackward = false;

  boolean scrollingForward = false;

  /**
   * Pack image size, taken from image 94 (the category 0 pack) in loadMetrics and used for every
   * category.
   */
  int slotWidth = 0;

  private int slotHeight = 0;

  /**
   * Icon and panel sizes come from the type 0 card images (52 and 68) and are used to lay out
   * every card type.
   */
  private int iconWidth;

  private int iconHeight;

  int panelWidth;

  private int panelHeight;

  /**
   * Offer reel animation, the same scheme as scrollStep, scrollOffset and scrollLimit but driven
   * by panel width.
   */
  int scrollStepPx = 0;

  int scrollPos = 0;

  int scrollTarget = 0;

  int repeatDelay = 0;

  public ItemSelectionScreen()
  {
    // The intro message is shown once: the flag is cleared, so later screens start in mode 0.
    if (Game.cardShopIntroPending)
    {
      mode = 6;
      messageKey = 553;
      Game.cardShopIntroPending = false;
    }

    // The card and reel drawing methods need these sizes, so they are loaded before the first
    // paint.
    loadMetrics();
  }

  void updateActiveItems()
  {
    // The old array is dropped before the collect call, so it can be reclaimed before the new one
    // is allocated.
    itemCount = 0;
    activeIndices = null;
    Painter.collectGarbage();
    for (int i = 0; i < ItemTable.items.length; i++)
    {
      Item item = ItemTable.items[i];
      if (item.owned)
        itemCount++;
    }

    // The first pass counts owned items, so this array is sized exactly and the second pass fills
    // every slot.
    activeIndices = new int[itemCount];

    int n = 0;
    for (int i= 0; i < ItemTable.items.length; i++)
    {
      Item item = ItemTable.items[i];
      if (item.owned)
      {
        activeIndices[n++] = i;
      }
    }

    // This is ceiling division, four rows per page. For example, 9 owned items give 2 full pages
    // plus 1, so 3 pages. With no owned items pageCount stays 0.
    pageCount = (itemCount / 4);

    if (itemCount % 4 != 0)
      pageCount++;
  }

  /**
   * Groups inPacks items by pack (0 to 3) into index arrays sized exactly. Each item's
   * pack must be below 4, or the count step throws.
   */
  void rebuildCategories()
  {
    // The old tables are dropped before new ones are allocated.
    categoryCounts = null;
    categoryIndices = null;

    Painter.collectGarbage();

    categoryIndices = new int[4][];
    categoryCounts = new int[4];

    int n = 0;

    for (int i = 0; i < categoryCounts.length; i++)
      categoryCounts[i] = 0;

    for (int i= 0; i < ItemTable.items.length; i++)
    {
      Item item = ItemTable.items[i];
      if (item.inPacks)
      {
        // An item's pack value is used directly as the index, so it decides which of the four rows
        // the item is counted in.
        categoryCounts[ItemTable.items[i].pack] += 1;
      }
    }

    for (int i = 0; i < categoryIndices.length; i++)
    {
      // n restarts for each pack, so each row is filled from 0 in table order.
      n = 0;

      categoryIndices[i] = new int[categoryCounts[i]];

      for (int j = 0; j < ItemTable.items.length; j++)
      {
        Item item = ItemTable.items[j];
        if (item.inPacks && (ItemTable.items[j].pack == i))
        {
          categoryIndices[i][n] = j;
          n++;
        }
      }

    }

    // This only runs while Game.offersStale is set, and it clears the flag afterwards.
    if (Game.offersStale)
    {
      // One category is picked, and all three reel slots are drawn from it.
      int category = Game.randomRange(0, Game.unlockedPacks - 1);
      // The loop only runs while two slots match, and it only ends once all three differ. The category
      // therefore needs at least three inPacks items. Slots that already differ are kept as
      // they are.
      while ((Game.cardOffers[0] == Game.cardOffers[1]) || (Game.cardOffers[1] == Game.cardOffers[2]) || (Game.cardOffers[2] == Game.cardOffers[0]))
      {
        for (int j = 0; j < Game.cardOffers.length; j++)
        {
          Game.cardOffers[j] = categoryIndices[category][Game.randomRange(0, categoryCounts[category] - 1)];
        }
      }
      Game.offersStale = false;
    }
  }

  /**
   * Reads the size arrays at fixed image indices; the constructor calls it, so the drawing methods
   * have nonzero sizes.
   */
  void loadMetrics()
  {
    iconWidth = Game.imageWidths[52];
    iconHeight = Game.imageHeights[52];

    panelWidth = Game.imageWidths[68];
    panelHeight = Game.imageHeights[68];

    slotWidth = Game.imageWidths[94];
    slotHeight = Game.imageHeights[94];
  }

  public final void paint(Painter g)
  {
    // drawX and drawY act as a cursor that each drawing step advances; resetting them each frame
    // keeps the layout from drifting.
    drawX = 0;
    drawY = 0;

    graphics = g;

    Game.fontRenderer.setSpacing(1);

    // col0w fits the header label and col1w reserves room for a seven-digit funds value.
    int col0w = Game.fontRenderer.measureWidth(1, Game.strings[516]);
    int col1w = Game.fontRenderer.measureWidth(1, "0000000");

    // Image 93 is a strip of eight equal frames: frame k is card k normal and frame k + 4 is card
    // k highlighted.
    int focusCardW = Game.imageWidths[93] / 8;
    int focusCardH = Game.imageHeights[93];

    graphics.setClip(drawX , drawY, 176, 208);
    graphics.drawImage(Game.images[40], drawX, drawY);

    graphics.setColor(0xffffff);
    graphics.fillRect(drawX, drawY, 176, 12);

    graphics.setColor(0);
    graphics.drawLine(drawX, 12, 176, 12);
    drawX += 2;

    // Image 88 is an icon sheet; the clip limits drawing to one icon's width and the sheet is
    // shifted left by that icon's offset, so only icon 0 shows.
    graphics.setClip(drawX, drawY, GameResources.editorIconWidths[0], 12);
    graphics.drawImage(Game.images[88], drawX - GameResources.editorIconOffsets[0], drawY);

    graphics.setClip(0, 0, 176, 208);
    graphics.setStrokeStyle(Painter.dottedStroke);
    drawX += 2 +GameResources.editorIconWidths[0];
    graphics.drawLine(drawX, drawY, drawX, 12);
    drawX += 3;

    Game.fontRenderer.drawText(graphics, 1, Game.strings[516], drawX, 6, 35);
    // The cursor moves past the label and one icon's width before the next dotted separator.
    drawX += col0w + 2 + GameResources.editorIconWidths[0];
    graphics.drawLine(drawX, drawY, drawX, 12);
    drawX += 3;
    graphics.setClip(drawX, drawY, GameResources.editorIconWidths[1], 12);
    graphics.drawImage(Game.images[88], drawX - GameResources.editorIconOffsets[1], drawY);
    drawX += GameResources.editorIconWidths[1] + 2 + col1w + 1;

    Game.fontRenderer.drawText(graphics, 1, new StringBuffer().append("").append(Game.funds).toString(), drawX, 6, 37);
    graphics.setClip(0, 0, 176, 208);
    drawX += GameResources.editorIconWidths[1];
    graphics.drawLine(drawX, drawY, drawX, 12);

    drawY += 15;
    // Centres four frames plus three 6 px gaps on x = 88. For example, a 30 px frame gives a 138
    // px row, so drawX = 88 - 69 = 19.
    drawX = 88 - (focusCardW * 4 + 18) / 2;

    // Only cards 0 and 1 are drawn here; cards 2 and 3 appear only in mode 1 while card 0 is
    // focused.
    for (int k = 0; k < 2; k++)
    {
      graphics.setClip(drawX + (k * (focusCardW + 6)), drawY, focusCardW, focusCardH);

      if (k == focusColumn)
      {
        // The shift by (focusColumn + 4) frames puts the highlighted frame of the focused card
        // inside the clip.
        graphics.drawImage(Game.images[93], drawX + k * (focusCardW + 6) - ((focusColumn * focusCardW) + (4 * focusCardW)), drawY);

        if ((focusColumn + 1 == 1) || (mode == 3) || (mode == 4))
        {
          if (mode == 1)
          {
            for (int j = 2; j < 4; j++)
            {
              // Card 2 or 3 is highlighted when slot + 2 equals its column; the other one uses its
              // normal frame.
              if ((slot + 2 == j) && (mode != 0))
              {
                graphics.setClip(drawX + (j * (focusCardW + 6)), drawY, focusCardW, focusCardH);
                graphics.drawImage(Game.images[93], drawX + j * (focusCardW + 6) - ((j * focusCardW) + (4 * focusCardW)), drawY);

                if (mode == 1)
                  Game.fontRenderer.drawTextWrapped(graphics, 1, Game.strings[j + 517], 88, 104, 176, 40);
              }
              else
              {
                graphics.setClip(drawX + (j * (focusCardW + 6)), drawY, focusCardW, focusCardH);
                graphics.drawImage(Game.images[93], drawX + j * (focusCardW + 6) - (j * focusCardW), drawY);
              }
            }
          }
        }

        // In mode 0 the caption is string 517 or 518, following the focused card.
        if (mode == 0)
          Game.fontRenderer.drawTextWrapped(graphics, 1, Game.strings[k + 517], 88, 104, 176, 40);
      }
      else
        graphics.drawImage(Game.images[93], drawX + k * (focusCardW + 6) - (k * focusCardW), drawY);
    }

    // Moves the cursor below the cards, where the separator line and the mode's content start.
    drawY += focusCardH + 3;

    graphics.setStrokeStyle(0);
    graphics.setClip(0, 0, 176, 208);
    graphics.drawLine(0, drawY, 176, drawY);

    if (mode == 2)
      drawItemList();

    if (mode == 5)
    {
      drawStatusText();
    }

    if (mode == 3)
    {
      drawSlotReel();

      // Shown after buyPack: the black overlay hides the reel, and the "|" separators in message
      // become lines.
      if (hasMessage)
      {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);

        Game.fontRenderer.drawTextWrapped(graphics, 2, message.toUpperCase(), 88, 104, 164, 161);
      }
    }

    if (mode == 4)
      drawOfferReel();

    if (mode == 6)
    {
      drawStatusText();
    }

    // Pairs with setSpacing(1) at the start, so other screens get the font's default spacing back.
    Game.fontRenderer.resetSpacing();
  }

  void drawItemList()
  {
    drawX = 0;

    int lineWidth = 0;

    // Columns are id (room for three digits), a shortened name, pack, price (room for four digits)
    // and amount with an icon.
    int col0w = Game.fontRenderer.measureWidth(1, "000");
    int nameWidth = 58 + col0w / 2;
    nameWidth -= 17;
    int col1w = Game.fontRenderer.measureWidth(1, Game.strings[524]);
    int col2w = Game.fontRenderer.measureWidth(1, "0000");
    int col3w = GameResources.editorIconWidths[27] + col0w / 2;

    // lineWidth is the width of the selected row's black highlight bar.
    lineWidth += col0w + nameWidth + col1w + col2w + col3w + 20;

    graphics.setClip(0, 0, 176, 208);
    graphics.setStrokeStyle(0);
    // The box holds a 12 px header, four 12 px rows and 2 px of padding.
    graphics.drawRect(drawX, drawY, 176, 12 + (4 * 12) + 2);
    graphics.setStrokeStyle(Painter.dottedStroke);

    // column separators
    drawX += 2 + col0w + 2;
    graphics.drawLine(drawX, drawY, drawX, drawY + (4 * 12) + 12 + 2);
    drawX += nameWidth + 4;
    graphics.drawLine(drawX, drawY, drawX, drawY + (4 * 12) + 12 + 2);
    drawX += col1w + 4;
    graphics.drawLine(drawX, drawY, drawX, drawY + (4 * 12) + 12 + 2);
    drawX += col2w + 4;
    graphics.drawLine(drawX, drawY, drawX, drawY + (4 * 12) + 12 + 2);
    graphics.setStrokeStyle(0);

    drawX = 2 + col0w / 2;

    Game.fontRenderer.drawText(graphics, 1, Game.strings[482], drawX, drawY + 6, 41);
    drawX += 8 + col0w / 2;
    Game.fontRenderer.drawText(graphics, 1, Game.strings[481], drawX, drawY + 6, 35);
    drawX += nameWidth + 2 + (col1w / 2 - GameResources.editorIconWidths[26] / 2);
    // The icons sit one pixel lower; with the 13 below, the header takes 14 px in total.
    drawY++;
    graphics.setClip(drawX, drawY, GameResources.editorIconWidths[26], 12);
    graphics.drawImage(Game.images[88], drawX - GameResources.editorIconOffsets[26], drawY);

    drawX += col1w / 2 + GameResources.editorIconWidths[26] / 2 + 4;
    drawX += col2w / 2 - GameResources.editorIconWidths[1] / 2;
    graphics.setClip(drawX, drawY, GameResources.editorIconWidths[1], 12);
    graphics.drawImage(Game.images[88], drawX - GameResources.editorIconOffsets[1], drawY);
    drawX += col2w / 2 + GameResources.editorIconWidths[1] / 2 + 4;
    drawX += col3w / 2 - GameResources.editorIconWidths[27] / 2;
    graphics.setClip(drawX, drawY, GameResources.editorIconWidths[27], 12);
    graphics.drawImage(Game.images[88], drawX - GameResources.editorIconOffsets[27], drawY);

    graphics.setClip(0, 0, 176, 208);
    drawX = 0;
    drawY += 13;

    graphics.drawLine(drawX, drawY, 176, drawY);

    // Exclusive end of the rows on this page, the smaller of pageIndex * 4 + 4 and itemCount. For
    // example, 9 items on page index 2 give 9, so only row 8 is drawn.
    int lastVisible = pageIndex * 4 + 4 > itemCount ? pageIndex * 4 + (itemCount - pageIndex * 4) : pageIndex * 4 + 4;

    String text;
    for (int i = pageIndex * 4; i < lastVisible; i++)
    {
      // The selected row is drawn in font 2 over a black bar; the other rows use font 1.
      if (i == selectedIndex)
      {
        drawX = 0;

        graphics.setColor(0x000000);
        graphics.setClip(drawX, drawY, lineWidth, 14); graphics.fillRect(drawX, drawY, lineWidth, 14);

        drawX += 2;
        Game.fontRenderer.drawText(graphics, 2, new StringBuffer().append("").append(ItemTable.items[activeIndices[i]].id).toString(), drawX, drawY + 6, 35);
        drawX += col0w + 2 + 4;

        text = Game.strings[ItemTable.items[activeIndices[i]].nameIndex];

        // Names longer than one character are cut to eight, with "." added when cut; a
        // 10-character name shows its first 8 plus ".".
        if (text.length() > 1)
          text = new StringBuffer().append(Game.strings[ItemTable.items[activeIndices[i]].nameIndex].substring(0 , Game.strings[ItemTable.items[activeIndices[i]].nameIndex].length() > 8 ? 8 : Game.strings[ItemTable.items[activeIndices[i]].nameIndex].length())).append( (Game.strings[ItemTable.items[activeIndices[i]].nameIndex].length() > 8) ? "." : "" ).toString();                

        Game.fontRenderer.drawText(graphics, 2, text, drawX, drawY + 6, 35);
        drawX += nameWidth + 2 + col1w / 2;
        Game.fontRenderer.drawText(graphics, 2, Game.strings[521 + ItemTable.items[activeIndices[i]].pack], drawX, drawY + 6, 41);
        drawX += col1w / 2 + 4 + col2w / 2;
        // A tenth of the price is shown, the same per-copy amount sellItem pays back.
        Game.fontRenderer.drawText(graphics, 2, new StringBuffer().append("").append(ItemTable.items[activeIndices[i]].price / 10).toString(), drawX, drawY + 6, 41);
        drawX += col2w / 2 + 2 + 6;
        drawX += col3w / 2 - GameResources.editorIconWidths[27] / 2;
        // The selected row shows the chosen amount, the remaining free count (copies - deckCount -
        // amount), and the deckCount in brackets.
        Game.fontRenderer.drawText(graphics, 2, new StringBuffer().append(amount).append("/").append(ItemTable.items[activeIndices[i]].copies - ItemTable.items[activeIndices[i]].deckCount - amount).append("(").append(ItemTable.items[activeIndices[i]].deckCount).append(")").toString(), drawX, drawY + 6, 35);

        drawY += 12;
      }
      else
      {
        drawX = 2;
        Game.fontRenderer.drawText(graphics, 1, new StringBuffer().append("").append(ItemTable.items[activeIndices[i]].id).toString(), drawX, drawY + 6, 35);
        drawX += col0w + 2 + 4;

        text = Game.strings[ItemTable.items[activeIndices[i]].nameIndex];

        if (text.length() > 1)
          text = new StringBuffer().append(Game.strings[ItemTable.items[activeIndices[i]].nameIndex].substring(0 , Game.strings[ItemTable.items[activeIndices[i]].nameIndex].length() > 8 ? 8 : Game.strings[ItemTable.items[activeIndices[i]].nameIndex].length())).append( (Game.strings[ItemTable.items[activeIndices[i]].nameIndex].length() > 8) ? "." : "").toString();                

        Game.fontRenderer.drawText(graphics, 1, text, drawX, drawY + 6, 35);
        drawX += nameWidth + 2 + col1w / 2;
        Game.fontRenderer.drawText(graphics, 1, Game.strings[521 + ItemTable.items[activeIndices[i]].pack], drawX, drawY + 6, 41);
        drawX += col1w / 2 + 4 + col2w / 2;
        Game.fontRenderer.drawText(graphics, 1, new StringBuffer().append("").append(ItemTable.items[activeIndices[i]].price / 10).toString(), drawX, drawY + 6, 41);
        drawX += col2w / 2 + 2 + 6;
        drawX += col3w / 2 - GameResources.editorIconWidths[27] / 2;

        // Unselected rows assume an amount of 1 whenever a copy is free. For example, copies 3 and
        // deckCount 1 show "1/1(1)".
        int shownAmount = 0;

        if ((ItemTable.items[activeIndices[i]].copies - ItemTable.items[activeIndices[i]].deckCount) > 0)
          shownAmount = 1;

        Game.fontRenderer.drawText(graphics, 1, new StringBuffer().append(shownAmount).append("/").append(ItemTable.items[activeIndices[i]].copies - ItemTable.items[activeIndices[i]].deckCount - shownAmount).append("(").append(ItemTable.items[activeIndices[i]].deckCount).append(")").toString(), drawX, drawY + 7, 35);

        drawY += 12;
      }

    }

    // On a short last page the cursor skips the empty rows, so the footer stays in the same place.
    // For example, lastVisible 9 on page index 2 adds 3 * 12 = 36 px.
    if ((pageIndex * 4 + 4) - lastVisible < 4)
      drawY += (((pageIndex * 4 + 4) - lastVisible)) * 12;

    drawX = 0;

    graphics.setClip(0, 0, 176, 208);
    graphics.setStrokeStyle(0);

    // The footer has two vertical bars, col2w in from each edge, that frame the page arrows.
    drawX +=col2w;
    graphics.drawLine(drawX , drawY + 1, drawX, drawY + 12 - 1);
    drawX = 176 - col2w - 1;
    graphics.drawLine(drawX , drawY + 1, drawX, drawY + 12 - 1);
    drawX = col2w / 2 + 2;

    // left page arrow
    int idx = 1;
    // Rows 1, 3, 5 and 7 px wide, each one lower and all centred on drawX - 2, form a triangle
    // that widens downward.
    while (idx <= 4)
    {
      graphics.fillRect(drawX - idx - 1, (drawY + 4) + (idx - 1), idx * 2 - 1, 1);
      idx++;
    }

    drawX = 176 - col2w / 2;
    idx = 4;

    // right page arrow
    while (idx > 0)
    {
      // Rows shrink from 7 px to 1 px moving down, centred on drawX - 1, so this triangle narrows
      // downward.
      graphics.fillRect(drawX - idx, drawY + 8 - (idx - 1), idx * 2 - 1, 1);
      idx--;
    }

    Game.fontRenderer.drawText(graphics, 1, new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(), 88, drawY +6, 41);
    drawX = 0;
    drawY += 12;
    graphics.drawLine(drawX, drawY, 176, drawY);
    graphics.setStrokeStyle(0);
    graphics.setClip(0, 0, 176, 208);
    // This line splits the area below into a card half on the left and a description half on the
    // right.
    graphics.drawLine(88, drawY, 88, 208);

    // x = 44 is the centre of the left half, so the card is centred there.
    drawX = 44 - panelWidth / 2;
    drawY += 3;

    // selectedIndex must be a valid index in activeIndices, so at least one item must be owned
    // when mode 2 is painted.
    drawItemCard(activeIndices[selectedIndex], drawX, drawY);

    String description = Game.strings[ItemTable.items[activeIndices[selectedIndex]].descriptionIndex];

    // Action 2 items get a percent line before their description. The "|" characters separate lines
    // for drawTextWrapped.
    if (ItemTable.items[activeIndices[selectedIndex]].action == 2)
        description = new StringBuffer().append(Game.strings[500]).append(":").append(ItemTable.items[activeIndices[selectedIndex]].percent).append("%|").append(description).toString();

    // Only type 0 items with action 1 get the power line (with " x uses" when uses is above 1) and
    // the chance line.
    if ((ItemTable.items[activeIndices[selectedIndex]].action == 1) && (ItemTable.items[activeIndices[selectedIndex]].type == 0))
        description = new StringBuffer().append(Game.strings[498]).append(":").append(ItemTable.items[activeIndices[selectedIndex]].power).append( (ItemTable.items[activeIndices[selectedIndex]].uses > 1) ? new StringBuffer().append(" x ").append(ItemTable.items[activeIndices[selectedIndex]].uses).toString() : "").append("|").append(Game.strings[499]).append(":").append(ItemTable.items[activeIndices[selectedIndex]].chance).append("%|").append(description).toString();

    drawX = 94;
    Game.fontRenderer.drawTextWrapped(graphics, 1, description.toUpperCase(), drawX, drawY, 70, 18);
  }

  /**
   * Draws the previous, focused and next category columns, with wrap-around at both ends of
   * Game.unlockedPacks.
   */
  void drawSlotReel()
  {
    // Font 1's line height spaces the pack name from the pack image.
    int lineHeight = Game.fontRenderer.lineHeight(1);
    int columnX = 0;
    int category = 0;

    drawX = 0;
    // The first column's centre is left of the screen, so it is partly hidden. Spacing is columnX
    // + 88 + slotWidth/2 - slotWidth/10. For example, slotWidth 50 gives centres at -20, 88 and
    // 196, so the focused pack sits at screen centre.
    columnX = 0 - slotWidth / 2 + slotWidth / 10;

    for (int i = 0; i < 3; i++)
    {
      switch (i)
      {
       case 0:
         // Wraps to the last unlocked pack when the focus is 0.
         category = (focusCategory - 1 < 0) ? Game.unlockedPacks - 1 : focusCategory - 1;
         break;
       case 1:
         category = focusCategory;
         break;
       case 2:
         // Wraps to pack 0 past the last unlocked pack.
         category = (focusCategory + 1 == Game.unlockedPacks) ? 0 : focusCategory + 1;
         break;
      }

      if (scrollingForward)
      {
        // The columnX terms cancel, so this compares scrollOffset with scrollLimit. Each paint moves
        // scrollStep further (once, at the first column), and mid-scroll each column shows the
        // next category. When the limit is reached the flag and offset reset.
        if (columnX + scrollOffset < (columnX + scrollLimit))
        {
          if (i == 0)
            scrollOffset += scrollStep;
          category++;
          if (category > Game.unlockedPacks - 1)
            category = 0;
        }
        else
        {
          scrollingForward = false;
          scrollOffset = 0;
        }
      }

      if (scrollingBackward)
      {
        // Mirrors the forward case: scrollOffset falls by scrollStep until it is no longer above
        // scrollLimit, and each column shows the previous category meanwhile.
        if (columnX + scrollOffset > ((columnX + scrollLimit)))
        {
          if (i == 0)
            scrollOffset -= scrollStep;
          category--;
          if (category < 0)
            category = Game.unlockedPacks - 1;
        }
        else
        {
          scrollingBackward = false;
          scrollOffset = 0;
        }
      }

      // Vertically centres a block of the pack image plus two 12 px rows on y = 104.
      drawY = 104 - (slotHeight + 24) / 2;
      Game.fontRenderer.drawText(graphics, 1, Game.strings[category + 521], columnX + scrollOffset, drawY, 25);
      drawY += lineHeight + 3;
      drawX = columnX - slotWidth / 2;
      graphics.setClip(drawX + scrollOffset, drawY, slotWidth, slotHeight);
      // Pack images are stored in category order from image 94.
      graphics.drawImage(Game.images[94 + category], drawX + scrollOffset, drawY);
      drawY += slotHeight;
      graphics.setStrokeStyle(0);
      graphics.setClip(0, 0, 176, 208);
      graphics.drawRect(drawX + scrollOffset, drawY, slotWidth - 1, 12);
      graphics.setClip(drawX + scrollOffset + 6, drawY, GameResources.editorIconWidths[1], 12);
      graphics.drawImage(Game.images[88], drawX + scrollOffset + 6 - GameResources.editorIconOffsets[1], drawY);
      Game.fontRenderer.drawText(graphics, 1, new StringBuffer().append("").append(GameResources.packPrices[category]).toString(), drawX + scrollOffset + (slotWidth - 6), drawY + 6, 37);
      drawY += 12;
      graphics.setClip(0, 0, 176, 208);
      graphics.drawRect(drawX + scrollOffset, drawY, slotWidth - 1, 12);
      graphics.setClip(drawX + scrollOffset + 6, drawY, GameResources.editorIconWidths[26], 12);
      graphics.drawImage(Game.images[88], drawX + scrollOffset + 6 - GameResources.editorIconOffsets[26], drawY);

      String stockText;

      if (Game.packStock[category] > 0)
        stockText = new StringBuffer().append("").append(Game.packStock[category] < 10 ? "0" : "").append(Game.packStock[category]).toString();
      else
        stockText = Game.strings[525];

      Game.fontRenderer.drawText(graphics, 1, stockText, drawX + scrollOffset + slotWidth - 6, drawY + 6, 37);

      columnX = drawX + (88 + slotWidth - slotWidth / 10);
    }

    drawY = 171;
    drawX = 6;

    // The left arrow lights up during a forward scroll, and the right arrow during a backward
    // scroll.
    if (scrollingForward)
      drawLeftArrowLit(drawX, drawY);
    else
      drawLeftArrow(drawX, drawY);

    drawX = 176 - 6 - GameResources.arrowButtonWidths[3];

    if (scrollingBackward)
      drawRightArrowLit(drawX, drawY);
    else
      drawRightArrow(drawX, drawY);
  }

  /**
   * This works like drawSlotReel but over Game.cardOffers. A slot of -1 counts as empty and draws
   * image 64 with string 525 instead of a card.
   */
  void drawOfferReel()
  {
    int columnX = 0;
    int offer = 0;

    drawX = 0;
    columnX = 0 - panelWidth / 2 + panelWidth / 10;

    for (int i = 0; i < 3; i++)
    {
      switch (i)
      {
       case 0:
         // In mode 4 selectedIndex indexes Game.cardOffers, and the neighbours wrap around that
         // array's length.
         offer = (selectedIndex - 1 < 0) ? Game.cardOffers.length - 1 : selectedIndex - 1;
         break;
       case 1:
         offer = selectedIndex;
         break;
       case 2:
         offer = (selectedIndex + 1 == Game.cardOffers.length) ? 0 : selectedIndex + 1;
         break;
      }

      if (scrollingForward)
      {
        if (columnX + scrollPos < (columnX + scrollTarget))
        {
          if (i == 0)
            scrollPos += scrollStepPx;
          offer++;

          if (offer > Game.cardOffers.length - 1)
            offer = 0;
        }
        else
        {
          scrollingForward = false;
          scrollPos = 0;
        }
      }

      if (scrollingBackward)
      {
        if (columnX + scrollPos > ((columnX + scrollTarget)))
        {
          if (i == 0)
            scrollPos -= scrollStepPx;
          offer--;
          if (offer < 0)
            offer = Game.cardOffers.length - 1;
        }
        else
        {
          scrollingBackward = false;
          scrollPos = 0;
        }
      }

      // Centres the card panel plus its 12 px price row on y = 104.
      drawY = 104 - (panelHeight + 12) / 2;
      drawX = columnX - panelWidth / 2;

      if (Game.cardOffers[offer] != -1)
        drawItemCard(Game.cardOffers[offer], drawX + scrollPos, drawY);
      else
      {
        graphics.setClip(drawX + scrollPos, drawY, panelWidth, panelHeight);
        graphics.drawImage(Game.images[64], drawX + scrollPos, drawY);
      }

      drawY += panelHeight;

      graphics.setStrokeStyle(0);
      graphics.setClip(0, 0, 176, 208);
      graphics.drawRect(drawX + scrollPos, drawY, panelWidth - 1, 12);
      graphics.setClip(drawX + scrollPos + 6, drawY, GameResources.editorIconWidths[1], 12);
      graphics.drawImage(Game.images[88], drawX + scrollPos + 6 - GameResources.editorIconOffsets[1], drawY);

      String priceText;

      if (Game.cardOffers[offer] != -1)
        priceText = new StringBuffer().append("").append(ItemTable.items[Game.cardOffers[offer]].price).toString();
      else
        priceText = Game.strings[525];

      Game.fontRenderer.drawText(graphics, 1, priceText, drawX + scrollPos + (panelWidth - 6), drawY + 6, 37);

      // Uses the same spacing as the pack reel, based on panelWidth.
      columnX = drawX + (88 + panelWidth - panelWidth / 10);
    }

    drawY = 163;
    drawX = 6;

    if (scrollingForward)
      drawLeftArrowLit(drawX, drawY);
    else
      drawLeftArrow(drawX, drawY);

    drawX = 176 - 6 - GameResources.arrowButtonWidths[3];

    if (scrollingBackward)
      drawRightArrowLit(drawX, drawY);
    else
      drawRightArrow(drawX, drawY);
  }

  /**
   * The distance is one column spacing and the step a twentieth of it. For example, panelWidth 50
   * gives a distance of 108 and a step of 5; scrollPos falls 0, -5, ... to -110, so the reel moves
   * for 22 paints before drawOfferReel resets it.
   */
  void beginBackwardScroll()
  {
    scrollingBackward = true;
    scrollingForward = false;
    scrollStepPx = (88 + panelWidth / 2 - panelWidth / 10) / 20;
    scrollPos = 0;
    scrollTarget = -(88 + panelWidth / 2 - panelWidth / 10);
  }

  /**
   * Blacks out the whole screen and centres the wrapped string messageKey in font 2; modes 5 and 6
   * use it.
   */
  void drawStatusText()
  {
    graphics.setColor(0);
    graphics.setClip(0, 0, 176, 208);
    graphics.fillRect(0, 0, 176, 208);
    Game.fontRenderer.drawTextWrapped(graphics, 2, Game.strings[messageKey], 88, 104, 164, 40);
  }

  /**
   * Draws one card at (x, y): the background and icon depend on its type, with the action label,
   * cost and shortened name on top. In mode 4 a short description is added too.
   */
  private void drawItemCard(int index, int x, int y)
  {
    Image icon = null;
    Image backgroundIcon = null;

    Game.fontRenderer.setSpacing(1);

    switch (ItemTable.items[index].type)
    {
     case 0:
       icon = Game.images[52];
       backgroundIcon = Game.images[68];
       break;
     case 1:
       icon = Game.images[48];
       backgroundIcon = Game.images[66];
       break;
     case 2:
       icon = Game.images[51];
       backgroundIcon = Game.images[67];
       break;
     case 3:

       // Type 3 picks its icon by behaviour: 4, 12 and 11 have their own icons, and every other
       // behaviour uses image 50.
       if (ItemTable.items[index].behaviour == 4)
         icon = Game.images[53];
       else
         if (ItemTable.items[index].behaviour == 12)
           icon = Game.images[54];
         else
           if (ItemTable.items[index].behaviour == 11)
             icon = Game.images[55];
           else
             icon = Game.images[50];

       backgroundIcon = Game.images[65];
       break;
     case 4:
       icon = Game.images[49];
       backgroundIcon = Game.images[64];
       break;
    }

    // Font 0's line height puts the description below the name line.
    int lineHeight = Game.fontRenderer.lineHeight(0);

    graphics.setClip(x, y, panelWidth, panelHeight);
    graphics.drawImage(backgroundIcon, x, y);
    graphics.drawImage(icon, x + (panelWidth / 2 - iconWidth / 2) - 1, y + (panelHeight - iconHeight) / 7 + 1);

    Game.fontRenderer.setSpacing(0);
    Game.fontRenderer.measureWidth(0, Game.strings[57 + ItemTable.items[index].action].toUpperCase());
    // The action label is string 57 + action.
    Game.fontRenderer.drawText(graphics, 0, Game.strings[57 + ItemTable.items[index].action].toUpperCase(), x + (panelWidth - 2) / 2 - iconWidth / 2, y + (panelHeight - iconHeight) / 7 + 1, 19);
    Game.fontRenderer.measureWidth(4, new StringBuffer().append("").append(ItemTable.items[index].cost).toString());
    Game.fontRenderer.drawText(graphics, 4, new StringBuffer().append("").append(ItemTable.items[index].cost).toString(), x + (panelWidth / 2 - iconWidth / 2) - 2 + iconWidth - 1, y + panelHeight / 3 + 4 - 1, 37);
    Game.fontRenderer.measureWidth(0, Game.strings[ItemTable.items[index].nameIndex]);

    String text = Game.strings[ItemTable.items[index].nameIndex];

    // Card names are cut to ten characters, with "." added when cut.
    if (text.length() > 1)
      text = new StringBuffer().append(Game.strings[ItemTable.items[index].nameIndex].substring(0 , Game.strings[ItemTable.items[index].nameIndex].length() > 10 ? 10 : Game.strings[ItemTable.items[index].nameIndex].length())).append( (Game.strings[ItemTable.items[index].nameIndex].length() > 10) ? "." : "").toString();

    Game.fontRenderer.drawText(graphics, 0, text, x + panelWidth / 2, y + panelHeight / 2 + 4, 41);
    Game.fontRenderer.setSpacing(1);

    // Only the offer reel shows a description on the card itself; the list shows it in the right
    // half instead.
    if (mode == 4)
    {
      Game.fontRenderer.setSpacing(1);

      String description = Game.strings[ItemTable.items[index].descriptionIndex];

      if (ItemTable.items[index].action == 2)
      description = new StringBuffer().append(Game.strings[500]).append(":").append(ItemTable.items[index].percent).append("%|").append(description).toString();

      if ((ItemTable.items[index].action == 1) && (ItemTable.items[index].type == 0))
          description = new StringBuffer().append(Game.strings[498]).append(":").append(ItemTable.items[index].power).append( (ItemTable.items[index].uses > 1) ? new StringBuffer().append(" x ").append(ItemTable.items[index].uses).toString() : "").append("|").append(Game.strings[499]).append(":").append(ItemTable.items[index].chance).append("%|").append(description).toString();

      // The cut counts any prepended percent or power lines too. A 50-character description keeps
      // 35 characters plus " ...".
      if (description.length() > 1)
        description = new StringBuffer().append(description.substring(0 , description.length() > 35 ? 35 : description.length())).append( (description.length() > 35) ? " ..." : "").toString();

      Game.fontRenderer.drawTextWrapped(graphics, 1, description.toUpperCase(), x + (panelWidth - iconWidth) / 2, y + panelHeight / 2 + lineHeight + 1, iconWidth, 18);
      Game.fontRenderer.resetSpacing();
    }
  }

  /**
   * Removes amount from copies, and pays back a tenth of the price (truncated) for each into
   * Game.funds.
   */
  void sellItem(int index)
  {
    ItemTable.items[index].copies = ItemTable.items[index].copies - amount;

    // The item leaves the list only when no copies are left and none is in the deck.
    if ((ItemTable.items[index].deckCount == 0) && (ItemTable.items[index].copies == 0))
      ItemTable.items[index].owned = false;

    // The tenth is truncated before the multiply. For example, price 255 and amount 2 pay 25 * 2 =
    // 50.
    Game.funds += ItemTable.items[index].price / 10 * amount;

    // The list is rebuilt so activeIndices and pageCount match the new owned flags.
    updateActiveItems();
  }

  /**
   * The four arrow helpers clip to a 12 px high slice of sheet image 47. Entries 2 and 3 of the
   * arrow tables give the normal arrows and entries 6 and 7 the lit ones.
   */
  private void drawLeftArrowLit(int x, int y)
  {
    graphics.setClip(x, y, GameResources.arrowButtonWidths[6], 12);
    graphics.drawImage(Game.images[47], x - GameResources.arrowButtonOffsets[6], y);
  }

  private void drawRightArrowLit(int x, int y)
  {
    graphics.setClip(x, y, GameResources.arrowButtonWidths[7], 12);
    graphics.drawImage(Game.images[47], x - GameResources.arrowButtonOffsets[7], y);
  }

  private void drawLeftArrow(int x, int y)
  {
    graphics.setClip(x, y, GameResources.arrowButtonWidths[2], 12);
    graphics.drawImage(Game.images[47], x - GameResources.arrowButtonOffsets[2], y);
  }

  private void drawRightArrow(int x, int y)
  {
    graphics.setClip(x, y, GameResources.arrowButtonWidths[3], 12);
    graphics.drawImage(Game.images[47], x - GameResources.arrowButtonOffsets[3], y);
  }

  /**
   * Grants three random items from focusCategory. It charges that pack's price (its packPrices
   * entry) and takes one from its stock.
   */
  void buyPack()
  {
    // The message starts with string 526 and a blank line, and each granted name is then appended
    // as its own "|" line.
    message = new StringBuffer().append(Game.strings[526]).append("| |").toString();

    // Category 3 may grant the same item more than once. Other categories need three distinct
    // items, so they must hold at least three inPacks items or the loop never ends.
    if (focusCategory != 3)
    {
      while ((choices[0] == choices[1]) || (choices[1] == choices[2]) || (choices[2] == choices[0]))
      {
        for (int i = 0; i < choices.length; i++)
        {
          // categoryIndices must already be filled by rebuildCategories, or this line throws.
          choices[i] = categoryIndices[focusCategory][Game.randomRange(0, categoryCounts[focusCategory] - 1)];
        }
      }
    }
    else
    {
      for (int i = 0; i < choices.length; i++)
      {
        choices[i] = categoryIndices[focusCategory][Game.randomRange(0, categoryCounts[focusCategory] - 1)];
      }
    }

    for (int i = 0; i < choices.length; i++)
    {
      // A granted item is made owned so it appears in the list again.
      if (!ItemTable.items[choices[i]].owned)
        ItemTable.items[choices[i]].owned = true;

      // A pack can grant an item that is already owned, and each grant adds one copy.
      ItemTable.items[choices[i]].copies = ItemTable.items[choices[i]].copies + 1;

      message = new StringBuffer().append(message).append(Game.strings[ItemTable.items[choices[i]].nameIndex]).append("|").toString();
      // Resetting to -1 makes the next purchase's distinct-pick loop run again.
      choices[i] = -1;
    }

    // The price and one unit of stock are taken once per pack, after all three items are granted.
    Game.funds = Game.funds - GameResources.packPrices[focusCategory];
    Game.packStock[focusCategory]--;
    hasMessage = true;
  }

  /**
   * Buys the item in the selected reel slot at its full price and adds one to copies. The slot is
   * then set to -1, so the reel shows it as empty.
   */
  void buyOfferedCard()
  {
    // The selected slot must not be -1, since that would index ItemTable.items with -1 and throw.
    if (!ItemTable.items[Game.cardOffers[selectedIndex]].owned)
      ItemTable.items[Game.cardOffers[selectedIndex]].owned = true;

    ItemTable.items[Game.cardOffers[selectedIndex]].copies = ItemTable.items[Game.cardOffers[selectedIndex]].copies + 1;

    Game.funds -= ItemTable.items[Game.cardOffers[selectedIndex]].price;
    Game.cardOffers[selectedIndex] = -1;
  }
}
