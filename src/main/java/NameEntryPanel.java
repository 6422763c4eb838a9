/*
 * Draws a 176x208 screen made of a header bar (icon, label, funds value) and a body chosen by
 * mode: either a full black message screen or an item detail view with a column header, the
 * selected item's row, a card, a wrapped description and a six-letter entry row with arrow
 * buttons. show is the entry point. It resets cursorX and cursorY, and drawItemDetail then moves
 * these shared fields forward as it lays out columns and rows, so the helpers rely on being called
 * in show's order. Each highlighted arrow in pressedFlags is cleared as soon as it is drawn, so a
 * highlight lasts for one draw only. After construction this class only reads cursor,
 * selectedItem, letters and titleIndex.
 */
import javax.microedition.lcdui.Image;

/**
 * Item data comes from ItemTable.items and all text from Game.strings by index. Icon and arrow
 * slices are cut from the shared strips Game.images[88] and Game.images[47] using the width and
 * offset tables in GameResources.
 */
public final class NameEntryPanel implements GameResources {

    Painter screen;                     // Main graphical context
    int cursor;                         // Current selected character in name
    int letterIndex;
    int mode;                           // Context for entry
                                        // (0=item detail, 1 and 2=message)
    int cursorX;                        // Current X coordinate
    int cursorY;                        // Current Y coordinate
    char[] letters;                     // Characters of the entered name
    int titleIndex;                     // Mode title message index
    int selectedItem;                   // Currently selected item index
    boolean[] pressedFlags;             // Arrow highlight state (0=Left, 1=Right, 2=Up, 3=Down)
    /**
     * Sizes are taken from images 52 and 68 in the constructor. drawItemCard uses them to place
     * the icon for every item type, including types whose icon and frame are other images.
     */
    private int iconWidth;                 // Item icon width
    private int iconHeight;                // Item icon height
    private int boxWidth;                 // Item icon frame width
    private int boxHeight;                // Item icon frame height

    public NameEntryPanel() {
        cursor = 0;
        letterIndex = 0;
        mode = 0;
        cursorX = 0;
        cursorY = 0;
        titleIndex = 0;
        // -1 means no item: drawItemDetail then skips the item row, the card and the description,
        // but still draws the empty grid and the letter row.
        selectedItem = -1;
        pressedFlags = new boolean[] { false, false, false, false };
        // One-shot switch: if the flag is set, the first panel built afterwards shows message 554
        // in mode 2 and clears the flag, so later panels open in mode 0.
        if (Game.codeEntryIntroPending) {
            mode = 2;
            titleIndex = 554;
            Game.codeEntryIntroPending = false;
        }
        // The name is always six characters. drawLetterRow's width formula and loop both depend on
        // letters.length.
        letters = new char[6];
        for (int i = 0; i < 6; i++) {
            // Every slot starts as the first character of the alphabet string.
            letters[i] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);
        }
        iconWidth = Game.imageWidths[52];
        iconHeight = Game.imageHeights[52];
        boxWidth = Game.imageWidths[68];
        boxHeight = Game.imageHeights[68];
    }

    public final void show(Painter screen) {
        // Resetting the shared cursors makes every call lay out from the top-left, whatever the
        // previous draw left behind.
        cursorX = 0;
        cursorY = 0;
        this.screen = screen;
        // Spacing 1 holds for the whole draw and is reset at the end. drawItemCard sets it to 0
        // and restores it to 1 before returning.
        Game.fontRenderer.setSpacing(1);
        // Widths are measured before drawing so the separator positions are known. The 7-digit
        // string reserves a fixed-width field for the funds value.
        int widthLabel = Game.fontRenderer.measureWidth(1, Game.strings[557]);
        // Test for "0000000" 7 chars (max digit string)
        int widthDigits = Game.fontRenderer.measureWidth(1, "0000000");
        screen.setClip(cursorX, cursorY, 176, 208);
        screen.drawImage(Game.images[40], cursorX, cursorY);
        screen.setColor(0xffffff);
        // White header band, 12 pixels tall, closed off by a black line at y 12.
        screen.fillRect(cursorX, cursorY, 176, 12);
        screen.setColor(0);
        screen.drawLine(cursorX, 12, 176, 12);
        cursorX += 2;
        // Clipping to one icon's width and shifting the strip left by that icon's offset shows
        // only that slice of image 88 at cursorX.
        screen.setClip(cursorX, cursorY, GameResources.editorIconWidths[0], 12);
        screen.drawImage(Game.images[88], cursorX - GameResources.editorIconOffsets[0], cursorY);
        // The clip must be widened again before drawing lines, or they would be cut to the icon
        // slice.
        screen.setClip(0, 0, 176, 208);
        screen.setStrokeStyle(Painter.dottedStroke);
        cursorX += 2 + GameResources.editorIconWidths[0];
        screen.drawLine(cursorX, cursorY, cursorX, 0 + 12);
        cursorX += 3;

        Game.fontRenderer.drawText(screen, 1, Game.strings[557],
                                   cursorX, 0 + 6, 33 + 2);

        cursorX += widthLabel + 2 + GameResources.editorIconWidths[0];
        screen.drawLine(cursorX, cursorY, cursorX, 0 + 12);
        cursorX += 3;
        screen.setClip(cursorX, cursorY, GameResources.editorIconWidths[1], 12);
        screen.drawImage(Game.images[88], cursorX - GameResources.editorIconOffsets[1], cursorY);
        // Moves past the second icon, a gap and the whole 7-digit field (plus 1) before drawing
        // the funds text.
        cursorX += GameResources.editorIconWidths[1] + 2 + widthDigits + 1;

        Game.fontRenderer.drawText(screen, 1, "" + Game.funds,
                                   cursorX, 0 + 6, 33 + 4);

        screen.setClip(0, 0, 176, 208);
        cursorX += GameResources.editorIconWidths[1];
        screen.drawLine(cursorX, cursorY, cursorX, 0 + 12);
        // The body starts at y 14, below the header line at y 12.
        cursorY += 14;
        // Modes 1 and 2 draw the same message screen. Any other value leaves only the header
        // drawn.
        if (mode == 0) {
            drawItemDetail();
        }
        if (mode == 1) {
            drawMessage();
        }
        if (mode == 2) {
            drawMessage();
        }
        Game.fontRenderer.resetSpacing();
    }

    /**
     * Grid layout: a 26-pixel box with a header row (y+0 to y+13) and an item row (y+14 to y+26),
     * then the card and description, then the letter row.
     */
    void drawItemDetail() {
        cursorX = 0;
        int idWidth = Game.fontRenderer.measureWidth(1, "000");
        // Column widths come from measured digit strings, so the column lines follow the font.
        // Example: with "000" 15 wide, nameWidth is 88 + 7 - 17 = 78.
        int nameWidth = 88 + idWidth / 2 - 10 - 7;
        int costWidth = Game.fontRenderer.measureWidth(1, "00");
        int tierWidth = GameResources.editorIconWidths[6];
        int countWidth = GameResources.editorIconWidths[5] + idWidth / 2;
        int rowWidth = idWidth + nameWidth + costWidth + tierWidth + countWidth + 10 + 10;
        screen.setClip(0, 0, 176, 208);
        screen.setStrokeStyle(0);
        // The outer box covers both rows. The dotted separators sit at each column width plus a
        // 4-pixel gap.
        screen.drawRect(cursorX, cursorY, 176, 12 + 12 + 2);
        screen.setStrokeStyle(Painter.dottedStroke);
        cursorX += idWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        cursorX += nameWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        cursorX += costWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        cursorX += tierWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        screen.setStrokeStyle(0);
        // Resets cursorX to place the header labels and icons by column centres rather than
        // separators.
        cursorX = 2 + idWidth / 2;

        Game.fontRenderer.drawText(screen, 1, Game.strings[482],
                                   cursorX, cursorY + 6, 33 + 8);

        cursorX += 8 + idWidth / 2;

        Game.fontRenderer.drawText(screen, 1, Game.strings[481],
                                   cursorX, cursorY + 6, 33 + 2);

        cursorX += nameWidth + 2 + (costWidth / 2 - GameResources.editorIconWidths[3] / 2);
        // Header icons drop by 1 pixel. With the later +13 the item row starts at y+14, and the
        // +12 after the row lands on the box bottom at y+26.
        cursorY++;
        screen.setClip(cursorX, cursorY, GameResources.editorIconWidths[3], 12);
        screen.drawImage(Game.images[88], cursorX - GameResources.editorIconOffsets[3], cursorY);
        cursorX += costWidth / 2 + GameResources.editorIconWidths[3] / 2 + 4
                   + (tierWidth / 2 - GameResources.editorIconWidths[4] / 2);
        screen.setClip(cursorX, cursorY, GameResources.editorIconWidths[4], 12);
        screen.drawImage(Game.images[88], cursorX - GameResources.editorIconOffsets[4], cursorY);
        cursorX += 4 + (tierWidth / 2 + GameResources.editorIconWidths[4] / 2)
                   + (countWidth / 2 - GameResources.editorIconWidths[5] / 2);
        screen.setClip(cursorX, cursorY, GameResources.editorIconWidths[5], 12);
        screen.drawImage(Game.images[88], cursorX - GameResources.editorIconOffsets[5], cursorY);
        screen.setClip(0, 0, 176, 208);
        cursorX = 0;
        cursorY += 13;
        screen.drawLine(cursorX, cursorY, 176, cursorY);
        cursorX = 0;
        screen.setColor(0);
        // Second row is filled black up to rowWidth and drawn in white, so lines here show on
        // the dark band.
        screen.setClip(cursorX, cursorY, rowWidth, 12);
        screen.fillRect(cursorX, cursorY, rowWidth, 12);
        screen.setColor(0xffffff);
        screen.setStrokeStyle(Painter.dottedStroke);
        cursorX += idWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        cursorX += nameWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        cursorX += costWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        cursorX += tierWidth + 4;
        screen.drawLine(cursorX, cursorY, cursorX, cursorY + 12 + 12 + 2);
        screen.setStrokeStyle(0);
        screen.setColor(0);
        // The item row is drawn only when an item is selected. Its text uses font 2 so it shows in
        // white on the black band.
        if (selectedItem != -1) {
            cursorX = 0;
            cursorX += 2;

            Game.fontRenderer.drawText(screen, 2, "" + ItemTable.items[selectedItem].id,
                                       cursorX, cursorY + 6, 33 + 2);

            cursorX += idWidth + 2 + 4;

            Game.fontRenderer.drawText(screen, 2,
                                       Game.strings[ItemTable.items[selectedItem].nameIndex].toUpperCase(),
                                       cursorX, cursorY + 6, 33 + 2);

            cursorX += nameWidth + 2;
            cursorX += costWidth / 2;

            Game.fontRenderer.drawText(screen, 2, "" + ItemTable.items[selectedItem].cost,
                                       cursorX, cursorY + 6, 33 + 8);

            // The type label of the selected row is taken from the alternate set at 16 + type,
            // centred in the tier column.
            cursorX += costWidth / 2 - 2
                       + (tierWidth / 2 - GameResources.editorIconWidths[16 + ItemTable.items[selectedItem].type] / 2);
            screen.setClip(cursorX, cursorY, GameResources.editorIconWidths[16 + ItemTable.items[selectedItem].type], 12);
            screen.drawImage(Game.images[88], cursorX - GameResources.editorIconOffsets[16 + ItemTable.items[selectedItem].type], cursorY);
            // The gap after the type column is 6 here instead of 4.
            cursorX += 6 + (tierWidth / 2 + GameResources.editorIconWidths[16 + ItemTable.items[selectedItem].type] / 2)
                       + (countWidth / 2 - GameResources.editorIconWidths[5] / 2);

            // Shows deckCount/maxCount, then the copies not in the deck. Example: deckCount 2,
            // maxCount 3, copies 5 gives "2/3(3)".
            Game.fontRenderer.drawText(screen, 2, ItemTable.items[selectedItem].deckCount + "/" + ItemTable.items[selectedItem].maxCount + "("
                                       + (ItemTable.items[selectedItem].copies - ItemTable.items[selectedItem].deckCount) + ")",
                                       cursorX, cursorY + 7, 33 + 2);

        }
        cursorY += 12;
        cursorX = 0;
        screen.setClip(0, 0, 176, 208);
        screen.setStrokeStyle(0);
        screen.drawLine(cursorX, cursorY, 176, cursorY);
        screen.setStrokeStyle(Painter.dottedStroke);
        // Item details panel
        screen.setClip(0, 0, 176, 208);
        // A dotted vertical divider at x 88 splits the card half from the description half,
        // spanning the card height plus 2.
        screen.drawLine(176 / 2, cursorY, 176 / 2, cursorY + boxHeight + 2);
        if (selectedItem != -1) {
            // 44 is a quarter of the 176-pixel width, so the card is centred in the left half.
            cursorX = 44 - boxWidth / 2;
            cursorY += 2;
            drawItemCard(selectedItem, cursorX, cursorY);
            String description = Game.strings[ItemTable.items[selectedItem].descriptionIndex];
            // Action 2 puts a percentage line first; action 1 with type 0 puts power, optional
            // uses and chance lines first. The '|' between them is passed to drawTextWrapped with
            // the text.
            if (ItemTable.items[selectedItem].action == 2) {
                description = Game.strings[500] + ":" + ItemTable.items[selectedItem].percent
                              + "%|" + description;
            }
            if ((ItemTable.items[selectedItem].action == 1) && (ItemTable.items[selectedItem].type == 0)) {
                // Uses are shown only when above 1.
                description = Game.strings[498] + ":" + ItemTable.items[selectedItem].power
                              + (ItemTable.items[selectedItem].uses > 1 ? (" x " + ItemTable.items[selectedItem].uses) : "")
                              + "|" + Game.strings[499] + ":" + ItemTable.items[selectedItem].chance
                              + "%|" + description;
            }
            // The -2, +20 and -20 steps leave cursorY on the divider line again, the same as when
            // no item is selected. This keeps the step at the end of the method correct in both
            // cases.
            cursorY -= 2;
            cursorX = 94;
            cursorY += 20;
            // The description wraps within 70 pixels starting at x 94, in the right half.
            Game.fontRenderer.drawTextWrapped(screen, 1, description.toUpperCase(),
                                              cursorX, cursorY, 70, 18);
            cursorY -= 20;
        }
        cursorX = 0;
        // Moves below the card area whether or not a card was drawn.
        cursorY += boxHeight + 2;
        screen.setClip(0, 0, 176, 208);
        screen.setStrokeStyle(0);
        screen.drawLine(cursorX, cursorY, 176, cursorY);
        cursorY += 2;
        // The letter row is centred on x 88, the screen's horizontal centre.
        cursorX = 88;
        drawLetterRow(cursorX, cursorY);
    }

    /**
     * Fills the whole screen black, covering the header that show has already drawn, and centres
     * the title message in a 172-pixel-wide wrap.
     */
    void drawMessage() {
        screen.setColor(0);
        screen.setClip(0, 0, 176, 208);
        screen.fillRect(0, 0, 176, 208);

        Game.fontRenderer.drawTextWrapped(screen, 2, Game.strings[titleIndex].toUpperCase(),
                                          176 / 2, 208 / 2, 172, 40);

    }

    /**
     * Draws a card at (x, y): the frame, the icon, the action label, the cost and a shortened
     * name, all placed relative to boxWidth, boxHeight, iconWidth and iconHeight.
     */
    private void drawItemCard(int itemInd, int x, int y) {
        Image backImage = null, frontImage = null;
        // Type picks the icon and frame; type 3 also picks the icon by behaviour. Other
        // types leave both null.
        switch (ItemTable.items[itemInd].type) {
            case 0:
                frontImage = Game.images[52];
                backImage  = Game.images[68];
                break;
            case 1:
                frontImage = Game.images[48];
                backImage  = Game.images[66];
                break;
            case 2:
                frontImage = Game.images[51];
                backImage  = Game.images[67];
                break;
            case 3:
                if (ItemTable.items[itemInd].behaviour == 4) {
                    frontImage = Game.images[53];
                } else if (ItemTable.items[itemInd].behaviour == 12) {
                    frontImage = Game.images[54];
                } else if (ItemTable.items[itemInd].behaviour == 11) {
                    frontImage = Game.images[55];
                } else {
                    frontImage = Game.images[50];
                }
                backImage = Game.images[65];
                break;
            case 4:
                frontImage = Game.images[49];
                backImage  = Game.images[64];
                break;
        }
        // Clips to the frame so nothing drawn on the card spills outside it.
        screen.setClip(x, y, boxWidth, boxHeight);
        screen.drawImage(backImage, x, y);
        screen.drawImage(frontImage, x + (boxWidth / 2 - iconWidth / 2) - 1,                                         y + (boxHeight - iconHeight) / 7 + 1);

        Game.fontRenderer.setSpacing(0);
        Game.fontRenderer.measureWidth(0, Game.strings[57 + ItemTable.items[itemInd].action].toUpperCase());


        // The action label is string 57 plus the item's action, drawn in font 0 over the top of
        // the icon.
        Game.fontRenderer.drawText(screen, 0,
                                   Game.strings[57 + ItemTable.items[itemInd].action].toUpperCase(),
                                   x + ((boxWidth - 2) / 2 - iconWidth / 2), y + (boxHeight - iconHeight) / 7 + 1, 17 + 2);

        Game.fontRenderer.measureWidth(4, "" + ItemTable.items[itemInd].cost);


        Game.fontRenderer.drawText(screen, 4, "" + ItemTable.items[itemInd].cost,
                                   x + (boxWidth / 2 - iconWidth / 2) - 2 + iconWidth - 1, y + boxHeight / 3 + 4 - 1, 33 + 4);

        Game.fontRenderer.measureWidth(0, Game.strings[ItemTable.items[itemInd].nameIndex]);



        // Names longer than 10 characters are cut to 10 and end with a dot. Example: a
        // 13-character name becomes its first 10 characters plus ".". Names of 1 to 10 characters
        // are unchanged.
        String itemName = Game.strings[ItemTable.items[itemInd].nameIndex];
        if (itemName.length() > 1) {
            itemName = Game.strings[ItemTable.items[itemInd].nameIndex].substring(
                           0, (Game.strings[ItemTable.items[itemInd].nameIndex].length()
                               > 10) ? 10 : Game.strings[ItemTable.items[itemInd].nameIndex].length())
                       + ((Game.strings[ItemTable.items[itemInd].nameIndex].length() > 10) ? "." : "");
        }

        Game.fontRenderer.drawText(screen, 0, itemName,
                                   x + boxWidth / 2, y + boxHeight / 2 + 4, 33 + 8);

        // Restores colour 0 and spacing 1, which show expects for the rest of its draw.
        screen.setColor(0);
        Game.fontRenderer.setSpacing(1);
    }

    /**
     * Local cursorX and cursorY shadow the fields, so this method does not move the panel's shared
     * cursors.
     */
    private void drawLetterRow(int centerX, int top) {
        int widthChar = Game.fontRenderer.measureWidth(1, "W");

        // Centres the row on centerX: two arrows with 6-pixel gaps, six letters, five 10-pixel gaps and
        // two extra letter widths, all halved.
        int startX = centerX - (GameResources.arrowButtonWidths[6] + 6 + letters.length * widthChar
                      + GameResources.arrowButtonWidths[6] + 6 + (letters.length - 1) * 10 + widthChar * 2) / 2;
        int cursorY = top;
        int cursorX = startX;
        int lineHeight = Game.fontRenderer.lineHeight(1);
        // Letters start 14 pixels below top, leaving room for the up arrow drawn at cursorY minus
        // 14.
        cursorY += 14;

        // left arrow button pointing
        if (pressedFlags[0]) {
            screen.setClip(cursorX, cursorY + (lineHeight - 6), GameResources.arrowButtonWidths[6], 12);
            screen.drawImage(Game.images[47], cursorX - GameResources.arrowButtonOffsets[6], cursorY + (lineHeight - 6));
            pressedFlags[0] = false;
        } else {
            screen.setClip(cursorX, cursorY + (lineHeight - 6), GameResources.arrowButtonWidths[2], 12);
            screen.drawImage(Game.images[47], cursorX - GameResources.arrowButtonOffsets[2], cursorY + (lineHeight - 6));
        }
        // cursorX now holds the first letter's centre. Letters are drawn centred on cursorX.
        cursorX += GameResources.arrowButtonWidths[6] + 6 + widthChar / 2;
        for (int idx = 0; idx < letters.length; idx++) {
            // Only the letter at index cursor gets up and down arrows and a black box two letters
            // wide and two lines tall. Its letter is drawn in font 2, while the others use font 1.
            if (idx == cursor) {
                // Cursor Up Arrow
                if (pressedFlags[2]) {
                    screen.setClip(cursorX - GameResources.arrowButtonWidths[4] / 2,
                                   (cursorY - 12) - 2,
                                   GameResources.arrowButtonWidths[4], 12);
                    screen.drawImage(Game.images[47],
                                     cursorX - GameResources.arrowButtonWidths[4] / 2 - GameResources.arrowButtonOffsets[4],
                                     (cursorY - 12) - 2);
                    pressedFlags[2] = false;
                } else {
                    screen.setClip(cursorX - GameResources.arrowButtonWidths[4] / 2,
                                   (cursorY - 12) - 2,
                                   GameResources.arrowButtonWidths[0], 12);
                    screen.drawImage(Game.images[47],
                                     cursorX - GameResources.arrowButtonWidths[4] / 2 - GameResources.arrowButtonOffsets[0],
                                     (cursorY - 12) - 2);
                }

                screen.setColor(0);
                screen.setClip(cursorX - widthChar, cursorY, widthChar * 2, lineHeight * 2);
                screen.fillRect(cursorX - widthChar, cursorY, widthChar * 2, lineHeight * 2);

                Game.fontRenderer.drawText(screen, 2, "" + letters[idx],
                                           cursorX, cursorY + lineHeight / 2, 9 + 16);

                // The down arrow sits 2 pixels below the two-line box, using frame 5 when pressed
                // and frame 1 otherwise.
                if (pressedFlags[3]) {
                    screen.setClip(cursorX - GameResources.arrowButtonWidths[4] / 2,
                                   (cursorY + 2) + 2 * lineHeight,
                                   GameResources.arrowButtonWidths[5], 12);
                    screen.drawImage(Game.images[47],
                                     cursorX - GameResources.arrowButtonWidths[4] / 2 - GameResources.arrowButtonOffsets[5],
                                     (cursorY + 2) + 2 * lineHeight);
                    pressedFlags[3] = false;
                } else {
                    screen.setClip(cursorX - GameResources.arrowButtonWidths[4] / 2,
                                   (cursorY + 2) + 2 * lineHeight,
                                   GameResources.arrowButtonWidths[1], 12);

                    screen.drawImage(Game.images[47],
                                     cursorX - GameResources.arrowButtonWidths[4] / 2 - GameResources.arrowButtonOffsets[1],
                                     (cursorY + 2) + 2 * lineHeight);

                }
            } else {
                Game.fontRenderer.drawText(screen, 1, "" + letters[idx],
                                           cursorX, cursorY + lineHeight / 2, 9 + 16);

            }
            // Each step between letter centres is 10 plus one and a half letter widths.
            cursorX += 10 + widthChar / 2 + widthChar;
        }
        // Backs up from the next centre to the right edge of the last letter, then adds a 6-pixel
        // gap. Example: with widthChar 8 and the last centre at 100, the loop leaves 122, which
        // becomes 104 and then 110.
        cursorX -= widthChar + 10;
        cursorX += 6;
        // Right arrow button pointing
        if (pressedFlags[1]) {
            screen.setClip(cursorX, cursorY + (lineHeight - 6), GameResources.arrowButtonWidths[7], 12);

            screen.drawImage(Game.images[47], cursorX - GameResources.arrowButtonOffsets[7], cursorY + (lineHeight - 6));

            pressedFlags[1] = false;
        } else {
            screen.setClip(cursorX, cursorY + (lineHeight - 6), GameResources.arrowButtonWidths[3], 12);
            screen.drawImage(Game.images[47], cursorX - GameResources.arrowButtonOffsets[3], cursorY + (lineHeight - 6));

        }
    }

}
