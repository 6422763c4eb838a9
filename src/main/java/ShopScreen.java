/*
 * Draws a 176 by 208 shop screen and changes the item table behind it. render is the only drawing
 * entry point, and it does nothing unless needsRedraw is set. For states 0 to 3 it draws a shared
 * header with funds and a row of three slots. It then leaves the pen below that row for
 * drawDeckPage or drawUpgradePage, which each draw a four-row page, a five-cell tally strip, and a
 * card with a description for the selected row. The deck page reads itemIds, listSize and
 * maxPages; the upgrade page reads visibleIds, visibleCount and pageCount, which refreshVisible
 * rebuilds. fillInventory refills Game.deck from itemIds, and upgradeItem moves one copy to
 * another table entry, rebuilds the visible list and switches to the full-screen message.
 */
import javax.microedition.lcdui.Image;

/**
 * Shop and upgrade screen. The state field picks what render draws. 0 is the slot row with a help
 * box, 1 the deck list, 2 a fixed notice, 3 the upgrade page, and 4 and 5 a full-screen message.
 */
public final class ShopScreen implements GameResources {
    /**
     * Painter from the latest render call. The draw helpers use this field rather than a
     * parameter, so they only draw correctly when render calls them.
     */
    Painter graphics;

    /**
     * Index 0 to 2 of the highlighted header slot. render draws that slot's pressed cell and, in
     * state 0, help string 487 plus this index.
     */
    int selectedSlot    = 0;
    int state           = 0;
    /**
     * Pen position shared by render and the page helpers. render zeroes both at the start of each
     * call, and each later step continues from where the previous one left them.
     */
    int cursorX         = 0;
    int cursorY         = 0;
    /**
     * Zero-based page number. Page p lists rows 4p to 4p + 3, so page 2 starts at row 8.
     */
    int pageIndex       = 0;
    /**
     * Absolute index, not a position within the page: into itemIds on the deck page and into
     * visibleIds on the upgrade page. A row is highlighted only when this index falls on the
     * current page.
     */
    int selectedRow     = 0;
    /**
     * Five tallies, one for each cell of the footer strip, drawn with labels 6 to 10. totalCount
     * sums them.
     */
    int[] counts;

    /**
     * String index that drawMessage shows in states 4 and 5. The constructor sets 552 and
     * upgradeItem sets 503.
     */
    int messageKey      = 0;
    /**
     * Number of itemIds entries that drawDeckPage treats as rows. It bounds the last page in the
     * same way visibleCount does on the upgrade page.
     */
    int listSize        = 0;
    int[] itemIds;
    int visibleCount    = 0;
    int[] visibleIds;
    /**
     * Total printed after the slash in the deck page footer. pageCount plays this role on the
     * upgrade page.
     */
    int maxPages        = 0;
    int pageCount       = 0;

    /**
     * Set to true by upgradeItem once it has edited the item table.
     */
    boolean changed     = false;
    int repeatDelay         = 0;

    private int iconWidth;
    private int iconHeight;
    private int cardWidth;
    private int cardHeight;

    /**
     * render draws only while this is true and clears it when it ends. A change to any other field
     * therefore appears only after this flag is set again.
     */
    boolean needsRedraw = true;

    public ShopScreen() {
        Game.loadGame(15);
        // A pending intro sends the first screen built straight to the full-screen message 552.
        // Clearing the global flag means later screens start in state 0.
        if (Game.deckEditorIntroPending) {
            this.state = 5;
            this.messageKey = 552;
            Game.deckEditorIntroPending = false;
        }
        // Five entries, one for each tally cell in the footer strip of both pages.
        this.counts = new int[5];
        // Icon and card sizes are cached once from the image tables. drawItemCard centres the item
        // picture inside its background with them.
        this.iconWidth = Game.imageWidths[52];
        this.iconHeight = Game.imageHeights[52];
        // Every card is clipped to this type 0 background size, whatever the item's own type.
        this.cardWidth = Game.imageWidths[68];
        this.cardHeight = Game.imageHeights[68];
    }

    /**
     * Rebuilds visibleIds from every item that is both owned and inPacks, in table order. It
     * also rebuilds pageCount. Call it after any change to ownership, as upgradeItem does, so the
     * page list and the selected row index stay in step.
     */
    void refreshVisible() {
        int idx = 0;
        this.visibleCount = 0;
        this.visibleIds = null;
        // Two passes over the table: the first counts matches to size the array exactly, and the
        // second fills it in the same order.
        for (int i = 0; i < ItemTable.items.length; ++i) {
            if (ItemTable.items[i].owned && ItemTable.items[i].inPacks) {
                ++this.visibleCount;
            }
        }
        this.visibleIds = new int[this.visibleCount];
        for (int i = 0; i < ItemTable.items.length; ++i) {
            if (ItemTable.items[i].owned && ItemTable.items[i].inPacks) {
                this.visibleIds[idx++] = i;
            }
        }
        // Ceiling division. Nine visible items give 9 / 4 = 2, plus 1 for the remainder, so 3
        // pages. No visible items give an empty array and 0 pages.
        this.pageCount = this.visibleCount / 4;
        if (this.visibleCount % 4 != 0) {
            ++this.pageCount;
        }
    }

    public final void render(Painter painter) {
        // The pen restarts at the top-left corner on every call, so positions never build up from
        // the previous frame.
        this.cursorX = 0;
        this.cursorY = 0;
        this.graphics = painter;
        Game.fontRenderer.setSpacing(1);
        if (this.needsRedraw) {
            // States 4 and 5 cover the whole screen, so the header and slot row are drawn only for
            // states 0 to 3.
            if (this.state != 4 && this.state != 5) {
                int titleWidth = Game.fontRenderer.measureWidth(1, Game.strings[480]);
                // The funds field is measured on seven zeros rather than on the amount. The
                // divider drawn after it therefore stays in place as funds change.
                int numberWidth = Game.fontRenderer.measureWidth(1, "0000000");
                // Image 87 is a strip of six equal cells. Cells 0 to 2 are the normal slot
                // pictures, and cells 3 to 5 are the selected ones.
                int cellWidth = Game.imageWidths[87] / 6;
                int cellHeight = Game.imageHeights[87];
                this.graphics.setClip(this.cursorX, this.cursorY, 176, 208);
                this.graphics.drawImage(Game.images[40], this.cursorX, this.cursorY);
                this.graphics.setColor(0x00FFFFFF);
                // White 12-pixel top bar with a black rule under it, holding the first label, the
                // title string 480, and label 1 with the funds.
                this.graphics.fillRect(this.cursorX, this.cursorY, 176, 12);
                this.graphics.setColor(0x00000000);
                this.graphics.drawLine(this.cursorX, 12, 176, 12);
                this.cursorX += 2;
                // Label graphics are cut from the sheet in image 88. The clip is the label's
                // width, and the sheet is shifted left by the label's offset so only that label
                // shows. The same pattern is used for every editorIconWidths/editorIconOffsets pair below.
                this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[0], 12);
                this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[0], this.cursorY);
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.setStrokeStyle(Painter.dottedStroke);
                this.cursorX += 2 + GameResources.editorIconWidths[0];
                this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, 12);
                this.cursorX += 3;
                Game.fontRenderer.drawText(this.graphics, 1, Game.strings[480], this.cursorX, 6, 35);
                this.cursorX += titleWidth + 2 + GameResources.editorIconWidths[0];
                this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, 12);
                this.cursorX += 3;
                this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[1], 12);
                this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[1], this.cursorY);
                this.cursorX += GameResources.editorIconWidths[1] + 2 + numberWidth + 1;
                Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append("").append(Game.funds).toString(), this.cursorX, 6, 37);
                this.graphics.setClip(0, 0, 176, 208);
                this.cursorX += GameResources.editorIconWidths[1];
                this.graphics.drawLine(this.cursorX, this.cursorY, this.cursorX, 12);
                this.cursorY += 15;
                // Centres three cells with 3-pixel gaps about x 88. With cellWidth 40 the row is
                // 126 wide and starts at x 25.
                this.cursorX = 88 - (cellWidth * 3 + 6) / 2;
                for (int i = 0; i < 3; ++i) {
                    // The clip is one cell wide, and the sheet is shifted left so the wanted cell
                    // falls inside it. Slot i shows cell i, or cell i + 3 when selected; with slot
                    // 1 selected the shift is 4 cell widths, which shows cell 4.
                    this.graphics.setClip(this.cursorX + i * (cellWidth + 3), this.cursorY, cellWidth, cellHeight);
                    if (i == this.selectedSlot) {
                        this.graphics.drawImage(Game.images[87], this.cursorX + i * (cellWidth + 3) - (cellWidth * i + cellWidth * 3), this.cursorY);
                        if (this.state == 0) {
                            // Only in state 0, the help string for the selected slot is wrapped in
                            // a 176-wide box at the screen centre.
                            Game.fontRenderer.drawTextWrapped(this.graphics, 1, Game.strings[i + 487], 88, 104, 176, 40);
                        }
                    } else {
                        this.graphics.drawImage(Game.images[87], this.cursorX + i * (cellWidth + 3) - cellWidth * i, this.cursorY);
                    }
                }
                if (this.state == 1) {
                    // In state 1 the total of counts is shown against the deck capacity, to the
                    // right of the three cells. Counts 3, 2, 0, 1 and 4 give a total of 10.
                    Game.fontRenderer.drawTextWrapped(this.graphics, 1, new StringBuffer().append(Game.strings[543]).append(" ").append(this.totalCount()).append("/").append(Game.deck.capacity).toString(), this.cursorX + 3 * (cellWidth + 3), this.cursorY + cellHeight / 2, 176, 35);
                }
                // cursorY is left below the slot row. drawDeckPage and drawUpgradePage start from
                // this position, so the header block must run first.
                this.cursorY += cellHeight + 3;
                this.graphics.setStrokeStyle(0);
            }
            // state holds a single value, so at most one of the branches below runs. For state 0
            // nothing more is drawn after the slot row.
            if (this.state == 1) {
                this.drawDeckPage();
            }
            if (this.state == 4) {
                this.drawMessage();
            }
            if (this.state == 2) {
                // State 2 shows string 488 as a heading below the slot row and string 501 wrapped
                // at the centre, both in capitals.
                Game.fontRenderer.drawText(this.graphics, 1, Game.strings[488].toUpperCase(), 88, this.cursorY, 24);
                Game.fontRenderer.drawTextWrapped(this.graphics, 1, Game.strings[501].toUpperCase(), 88, 104, 170, 40);
            }
            if (this.state == 3) {
                this.drawUpgradePage();
            }
            if (this.state == 5) {
                this.drawMessage();
            }
        }
        // Spacing set to 1 at the top is reset here. needsRedraw is cleared even on calls that
        // drew nothing.
        Game.fontRenderer.resetSpacing();
        this.needsRedraw = false;
    }

    /**
     * Deck list for the itemIds entries, four rows per page, with a tally footer and a detail
     * pane for the selected row. selectedRow indexes itemIds and must be within listSize.
     * Otherwise both the row loop and the detail pane read past the list.
     */
    void drawDeckPage() {
        this.cursorX = 0;
        // Column widths come from the font and the label sheet: three digits for the id, two for
        // the cost, and sheet labels for the type and count columns. rowWidth adds 20 for the
        // gaps, and it is also the width of the black bar behind the selected row.
        int digitWidth = Game.fontRenderer.measureWidth(1, "000");
        int nameWidth = 88 + digitWidth / 2;
        nameWidth -= 17;
        int pairWidth = Game.fontRenderer.measureWidth(1, "00");
        int kindWidth = GameResources.editorIconWidths[6];
        int progressWidth = GameResources.editorIconWidths[5] + digitWidth / 2;
        int rowWidth = digitWidth + nameWidth + pairWidth + kindWidth + progressWidth + 20;
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setStrokeStyle(0);
        // The list box is 62 high: a 12-pixel header, four 12-pixel rows and 2 pixels of margin.
        // The dotted column dividers span the same height.
        this.graphics.drawRect(this.cursorX, this.cursorY, 176, 62);
        this.graphics.setStrokeStyle(Painter.dottedStroke);
        this.graphics.drawLine(this.cursorX += digitWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.drawLine(this.cursorX += nameWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.drawLine(this.cursorX += pairWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.drawLine(this.cursorX += kindWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.setStrokeStyle(0);
        this.cursorX = 2 + digitWidth / 2;
        Game.fontRenderer.drawText(this.graphics, 1, Game.strings[482], this.cursorX, this.cursorY + 6, 41);
        this.cursorX += 8 + digitWidth / 2;
        Game.fontRenderer.drawText(this.graphics, 1, Game.strings[481], this.cursorX, this.cursorY + 6, 35);
        this.cursorX += nameWidth + 2 + (pairWidth / 2 - GameResources.editorIconWidths[3] / 2);
        // The one-pixel drop lines the sheet labels up with the header text. Adding 13 at the
        // header rule then starts the rows 14 pixels below the box top.
        ++this.cursorY;
        this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[3], 12);
        this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[3], this.cursorY);
        this.cursorX += pairWidth / 2 + GameResources.editorIconWidths[3] / 2 + 4 + (kindWidth / 2 - GameResources.editorIconWidths[4] / 2);
        this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[4], 12);
        this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[4], this.cursorY);
        this.cursorX += 4 + (kindWidth / 2 + GameResources.editorIconWidths[4] / 2) + (progressWidth / 2 - GameResources.editorIconWidths[5] / 2);
        this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[5], 12);
        this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[5], this.cursorY);
        this.graphics.setClip(0, 0, 176, 208);
        this.cursorX = 0;
        this.graphics.drawLine(this.cursorX, this.cursorY += 13, 176, this.cursorY);
        // rowEnd is the smaller of the page's fourth row plus one and listSize. With listSize 10
        // and pageIndex 2, rows 8 and 9 are drawn and rowEnd is 10.
        int rowEnd = (this.pageIndex << 2) + 4 > this.listSize ? (this.pageIndex << 2) + (this.listSize - (this.pageIndex << 2)) : (this.pageIndex << 2) + 4;
        for (int i = this.pageIndex << 2; i < rowEnd; ++i) {
            // The selected row is drawn with font 2 over a black bar, and its type label is taken
            // from the alternate label set at 16 + type. It is written out separately so the
            // plain-row code below stays unchanged.
            if (i == this.selectedRow) {
                this.cursorX = 0;
                this.graphics.setColor(0);
                this.graphics.setClip(this.cursorX, this.cursorY, rowWidth, 12);
                this.graphics.fillRect(this.cursorX, this.cursorY, rowWidth, 12);
                this.cursorX += 2;
                Game.fontRenderer.drawText(this.graphics, 2, new StringBuffer().append("").append(ItemTable.items[this.itemIds[i]].id).toString(), this.cursorX, this.cursorY + 6, 35);
                this.cursorX += digitWidth + 6;
                Game.fontRenderer.drawText(this.graphics, 2, Game.strings[ItemTable.items[this.itemIds[i]].nameIndex].toUpperCase(), this.cursorX, this.cursorY + 6, 35);
                this.cursorX += nameWidth + 2 + pairWidth / 2;
                Game.fontRenderer.drawText(this.graphics, 2, new StringBuffer().append("").append(ItemTable.items[this.itemIds[i]].cost).toString(), this.cursorX, this.cursorY + 6, 41);
                this.cursorX += pairWidth / 2 - 2 + (kindWidth / 2 - GameResources.editorIconWidths[6 + ItemTable.items[this.itemIds[i]].type] / 2);
                // The clip here uses the alternate label's width so the highlighted label shows in
                // full. The centring on the line above still uses the plain label width at 6 +
                // type.
                this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[16 + ItemTable.items[this.itemIds[i]].type], 12);
                this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[16 + ItemTable.items[this.itemIds[i]].type], this.cursorY);
                this.cursorX += 6 + (kindWidth / 2 + GameResources.editorIconWidths[16 + ItemTable.items[this.itemIds[i]].type] / 2) + (progressWidth / 2 - GameResources.editorIconWidths[5] / 2);
                // Shows deckCount/maxCount and, in brackets, how many remain beyond deckCount,
                // which is copies minus deckCount.
                Game.fontRenderer.drawText(this.graphics, 2, new StringBuffer().append(ItemTable.items[this.itemIds[i]].deckCount).append("/").append(ItemTable.items[this.itemIds[i]].maxCount).append("(").append(ItemTable.items[this.itemIds[i]].copies - ItemTable.items[this.itemIds[i]].deckCount).append(")").toString(), this.cursorX, this.cursorY + 7, 35);
                this.cursorY += 12;
                continue;
            }
            // Plain rows use font 1 and the normal labels at 6 + type. Each column uses the same
            // offsets as in the highlighted branch, so the two branches must change together.
            this.cursorX = 2;
            Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append("").append(ItemTable.items[this.itemIds[i]].id).toString(), this.cursorX, this.cursorY + 6, 35);
            this.cursorX += digitWidth + 6;
            Game.fontRenderer.drawText(this.graphics, 1, Game.strings[ItemTable.items[this.itemIds[i]].nameIndex].toUpperCase(), this.cursorX, this.cursorY + 6, 35);
            this.cursorX += nameWidth + 2 + pairWidth / 2;
            Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append("").append(ItemTable.items[this.itemIds[i]].cost).toString(), this.cursorX, this.cursorY + 6, 41);
            this.cursorX += pairWidth / 2 - 2 + (kindWidth / 2 - GameResources.editorIconWidths[6 + ItemTable.items[this.itemIds[i]].type] / 2);
            this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[6 + ItemTable.items[this.itemIds[i]].type], 12);
            this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[6 + ItemTable.items[this.itemIds[i]].type], this.cursorY);
            this.cursorX += 6 + (kindWidth / 2 + GameResources.editorIconWidths[6 + ItemTable.items[this.itemIds[i]].type] / 2) + (progressWidth / 2 - GameResources.editorIconWidths[5] / 2);
            // With deckCount 2, maxCount 3 and copies 5, the row prints 2/3(3).
            Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append(ItemTable.items[this.itemIds[i]].deckCount).append("/").append(ItemTable.items[this.itemIds[i]].maxCount).append("(").append(ItemTable.items[this.itemIds[i]].copies - ItemTable.items[this.itemIds[i]].deckCount).append(")").toString(), this.cursorX, this.cursorY + 7, 35);
            this.cursorY += 12;
        }
        // Pads the footer down by 12 for each missing row so it stays in place on a short page.
        // Example: listSize 10 on page 2 gives 4 + 8 - 10 = 2, so 24 pixels. A page with no rows
        // gives 4, which fails the test, so no padding is added.
        if (4 + (this.pageIndex << 2) - rowEnd < 4) {
            this.cursorY += (4 + (this.pageIndex << 2) - rowEnd) * 12;
        }
        this.cursorX = 0;
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setStrokeStyle(0);
        // The footer row has boxes kindWidth wide at each end for the page arrows, and the page
        // number centred at x 88.
        this.graphics.drawLine(this.cursorX += kindWidth, this.cursorY + 1, this.cursorX, this.cursorY + 12 - 1);
        this.graphics.drawLine(this.cursorX = 176 - kindWidth - 1, this.cursorY + 1, this.cursorX, this.cursorY + 12 - 1);
        this.cursorX = kindWidth / 2 - 2;
        // Four one-pixel rows of widths 1, 3, 5 and 7 form a triangle with its point up. The next
        // loop draws the same shape point down in the right box.
        for (int i = 1; i <= 4; ++i) {
            this.graphics.fillRect(this.cursorX + 4 - i - 1, this.cursorY + 4 + (i - 1), i * 2 - 1, 1);
        }
        this.cursorX = 176 - kindWidth / 2 - 2;
        for (int i = 4; i > 0; --i) {
            this.graphics.fillRect(this.cursorX + 2 - i, this.cursorY + 8 - (i - 1), i * 2 - 1, 1);
        }
        // Shows pageIndex + 1, so page 0 reads 1. With maxPages 3, the last page reads 3/3.
        Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append(this.pageIndex + 1).append("/").append(this.maxPages).toString(), 88, this.cursorY + 6, 41);
        this.cursorX = 0;
        this.graphics.drawLine(this.cursorX, this.cursorY += 12, 176, this.cursorY);
        // The tally strip is as tall as image 43, with a rule above and below.
        this.graphics.drawLine(this.cursorX, this.cursorY + Game.imageHeights[43], 176, this.cursorY + Game.imageHeights[43]);
        this.cursorX += 2;
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setStrokeStyle(Painter.dottedStroke);
        int column = 0;
        while (column < 6) {
            // Six dotted lines spaced kindWidth + 8 + pairWidth apart bound the five tally cells.
            this.graphics.drawLine(this.cursorX + column * (kindWidth + 8 + pairWidth), this.cursorY, this.cursorX + column * (kindWidth + 8 + pairWidth), this.cursorY + Game.imageHeights[43]);
            ++column;
        }
        this.cursorX += 2;
        for (int i = 0; i < 5; ++i) {
            this.graphics.setClip(this.cursorX + i * (kindWidth + 8 + pairWidth), this.cursorY + (Game.imageHeights[43] / 2 - 6), GameResources.editorIconWidths[i + 6], 12);
            this.graphics.drawImage(Game.images[88], this.cursorX + i * (kindWidth + 8 + pairWidth) - GameResources.editorIconOffsets[i + 6], this.cursorY + (Game.imageHeights[43] / 2 - 6));
            // A count below 10 gets a leading zero, so 7 prints as 07, while 12 and 100 print as
            // they are.
            Game.fontRenderer.drawTextWrapped(this.graphics, 1, new StringBuffer().append(this.counts[i] < 10 ? "0" : "").append(this.counts[i]).toString(), this.cursorX + i * (kindWidth + 8 + pairWidth) + kindWidth + pairWidth, this.cursorY + (Game.imageHeights[43] / 2 - Game.fontRenderer.lineHeight(1) / 2), 58, 21);
        }
        this.graphics.setStrokeStyle(0);
        this.graphics.setClip(0, 0, 176, 208);
        // The vertical line at x 88 splits the detail pane. The card is centred on x 44 in the
        // left half, and the description wraps from x 90 in a box 82 wide.
        this.graphics.drawLine(88, this.cursorY += Game.imageHeights[43], 88, 208);
        this.cursorX = 44 - this.cardWidth / 2;
        this.cursorY += 3;
        this.drawItemCard(this.itemIds[this.selectedRow], this.cursorX, this.cursorY);
        Game.fontRenderer.setSpacing(1);
        String description = Game.strings[ItemTable.items[this.itemIds[this.selectedRow]].descriptionIndex];
        // Action 2 items get a percent line before the description. Action 1 items of type 0
        // get damage, a stack multiplier when the stack is above 1, and a bonus percent. A "|"
        // separates the lines inside the text box.
        if (ItemTable.items[this.itemIds[this.selectedRow]].action == 2) {
            // With percent 25 the text becomes string 500, ":25%|", then the description.
            description = new StringBuffer().append(Game.strings[500]).append(":").append(ItemTable.items[this.itemIds[this.selectedRow]].percent).append("%|").append(description).toString();
        }
        if (ItemTable.items[this.itemIds[this.selectedRow]].action == 1 && ItemTable.items[this.itemIds[this.selectedRow]].type == 0) {
            // With power 3, uses 2 and chance 10 this gives string 498 ":3 x 2|", string 499
            // ":10%|", then the description. When uses is 1 or less, the " x " part is left out.
            description = new StringBuffer().append(Game.strings[498]).append(":").append(ItemTable.items[this.itemIds[this.selectedRow]].power).append(ItemTable.items[this.itemIds[this.selectedRow]].uses > 1 ? new StringBuffer().append(" x ").append(ItemTable.items[this.itemIds[this.selectedRow]].uses).toString() : "").append("|").append(Game.strings[499]).append(":").append(ItemTable.items[this.itemIds[this.selectedRow]].chance).append("%|").append(description).toString();
        }
        this.cursorX = 90;
        Game.fontRenderer.drawTextWrapped(this.graphics, 1, description.toUpperCase(), this.cursorX, this.cursorY, 82, 18);
    }

    /**
     * Full-screen message for states 4 and 5. It blacks out the whole 176 by 208 area, ignoring
     * any clip left from earlier drawing, and wraps string messageKey in font 2 within 170 pixels
     * at the centre.
     */
    void drawMessage() {
        this.graphics.setColor(0);
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.fillRect(0, 0, 176, 208);
        Game.fontRenderer.drawTextWrapped(this.graphics, 2, Game.strings[this.messageKey], 88, 104, 170, 40);
    }

    /**
     * Draws one item card: a background and an icon chosen by type, then action, cost and name
     * text over it. itemIndex indexes ItemTable.items, not the shop lists.
     */
    private void drawItemCard(int itemIndex, int x, int y) {
        Image background = null;
        Image icon = null;
        // Only types 0 to 4 set the two images. Any other type leaves both null.
        switch (ItemTable.items[itemIndex].type) {
            case 1: {
                icon = Game.images[48];
                background = Game.images[66];
                break;
            }
            case 0: {
                icon = Game.images[52];
                background = Game.images[68];
                break;
            }
            case 4: {
                icon = Game.images[49];
                background = Game.images[64];
                break;
            }
            case 2: {
                icon = Game.images[51];
                background = Game.images[67];
                break;
            }
            // Type 3 picks its icon by behaviour: 4, 12 and 11 have their own pictures and any
            // other behaviour uses the default one. All of them share one background.
            case 3: {
                if (ItemTable.items[itemIndex].behaviour == 4) {
                    icon = Game.images[53];
                } else if (ItemTable.items[itemIndex].behaviour == 12) {
                    icon = Game.images[54];
                } else if (ItemTable.items[itemIndex].behaviour == 11) {
                    icon = Game.images[55];
                } else {
                    icon = Game.images[50];
                }
                background = Game.images[65];
            }
        }
        // The icon is centred one pixel left of the card's middle and placed down by a seventh of
        // the spare height plus one. A card 70 high with an icon 42 high gives (70 - 42) / 7 + 1 =
        // 5 pixels.
        this.graphics.setClip(x, y, this.cardWidth, this.cardHeight);
        this.graphics.drawImage(background, x, y);
        this.graphics.drawImage(icon, x + (this.cardWidth / 2 - this.iconWidth / 2) - 1, y + (this.cardHeight - this.iconHeight) / 7 + 1);
        Game.fontRenderer.setSpacing(0);
        Game.fontRenderer.measureWidth(0, Game.strings[57 + ItemTable.items[itemIndex].action].toUpperCase());
        // The action label is string 57 + action, in font 0 with spacing 0, placed at the icon's
        // left edge and top.
        Game.fontRenderer.drawText(this.graphics, 0, Game.strings[57 + ItemTable.items[itemIndex].action].toUpperCase(), x + ((this.cardWidth - 2) / 2 - this.iconWidth / 2), y + (this.cardHeight - this.iconHeight) / 7 + 1, 19);
        Game.fontRenderer.measureWidth(4, new StringBuffer().append("").append(ItemTable.items[itemIndex].cost).toString());
        // The cost is drawn in font 4 near the icon's right edge, a third of the way down the
        // card.
        Game.fontRenderer.drawText(this.graphics, 4, new StringBuffer().append("").append(ItemTable.items[itemIndex].cost).toString(), x + (this.cardWidth / 2 - this.iconWidth / 2) - 2 + this.iconWidth - 1, y + this.cardHeight / 3 + 4 - 1, 37);
        Game.fontRenderer.measureWidth(0, Game.strings[ItemTable.items[itemIndex].nameIndex]);
        String name = Game.strings[ItemTable.items[itemIndex].nameIndex];
        // Names of two or more characters are cut to 10, with a dot added when cut. "ABCDEFGHIJKL"
        // becomes "ABCDEFGHIJ.", while names of length 0 or 1 pass through unchanged.
        if (name.length() > 1) {
            name = new StringBuffer().append(Game.strings[ItemTable.items[itemIndex].nameIndex].substring(0, Game.strings[ItemTable.items[itemIndex].nameIndex].length() > 10 ? 10 : Game.strings[ItemTable.items[itemIndex].nameIndex].length())).append(Game.strings[ItemTable.items[itemIndex].nameIndex].length() > 10 ? "." : "").toString();
        }
        Game.fontRenderer.drawText(this.graphics, 0, name, x + this.cardWidth / 2, y + this.cardHeight / 2 + 4, 41);
    }

    /**
     * Refills Game.deck from the itemIds list. The inventory is cleared first, so earlier
     * contents are never kept.
     */
    void fillInventory() {
        int added = 0;
        int totalStock = 0;
        Game.deck.reset();
        // behaviour 12 items are always stocked first
        for (int i = 0; i < this.itemIds.length; ++i) {
            if (ItemTable.items[this.itemIds[i]].behaviour == 12) {
                // An item can be stocked only while deckCount is below maxCount and some of its
                // copies lie beyond deckCount. The number added is random between 1 and the
                // smaller of maxCount and copies minus deckCount. With maxCount 3, copies 5 and
                // deckCount 4, the limit is 1, so exactly one copy is added.
                if (ItemTable.items[this.itemIds[i]].deckCount < ItemTable.items[this.itemIds[i]].maxCount
                        && ItemTable.items[this.itemIds[i]].copies - ItemTable.items[this.itemIds[i]].deckCount > 0) {
                    // With maxCount 3, copies 5 and deckCount 0, the five free copies reach
                    // maxCount, so limit is 3 and one to three copies are added.
                    int limit;
                    if (ItemTable.items[this.itemIds[i]].copies - ItemTable.items[this.itemIds[i]].deckCount >= ItemTable.items[this.itemIds[i]].maxCount) {
                        limit = ItemTable.items[this.itemIds[i]].maxCount;
                    } else {
                        limit = ItemTable.items[this.itemIds[i]].copies - ItemTable.items[this.itemIds[i]].deckCount;
                    }
                    int amount = Game.randomRange(1, limit);
                    // This first phase does not check deck capacity, so added can reach or pass
                    // it. In that case the random phase below does not run.
                    for (int count = 1; count <= amount; ++count) {
                        Game.deck.acquire(this.itemIds[i]);
                        ++added;
                    }
                }
            }
            // totalStock sums what each listed item can put in the deck (its copies, at most
            // maxCount), not only the ones stocked above. It caps the random phase so the loop
            // ends even when the capacity cannot be reached.
            totalStock += Math.min(ItemTable.items[this.itemIds[i]].copies, ItemTable.items[this.itemIds[i]].maxCount);
        }
        // then random picks until the inventory is full or the stock runs out
        while (added < Game.deck.capacity && added < totalStock) {
            // A list position is drawn between 0 and length - 1, so behaviour 12 items can be
            // picked again here. An empty list never reaches this line, because totalStock is then
            // 0 and the loop test fails.
            int pick = Game.randomRange(0, this.itemIds.length - 1);
            if (ItemTable.items[this.itemIds[pick]].deckCount < ItemTable.items[this.itemIds[pick]].maxCount
                    && ItemTable.items[this.itemIds[pick]].copies - ItemTable.items[this.itemIds[pick]].deckCount > 0) {
                int limit;
                // A card picked again already has deckCount in the deck: only the room left under
                // maxCount is added.
                if (ItemTable.items[this.itemIds[pick]].copies - ItemTable.items[this.itemIds[pick]].deckCount >= ItemTable.items[this.itemIds[pick]].maxCount - ItemTable.items[this.itemIds[pick]].deckCount) {
                    limit = ItemTable.items[this.itemIds[pick]].maxCount - ItemTable.items[this.itemIds[pick]].deckCount;
                } else {
                    limit = ItemTable.items[this.itemIds[pick]].copies - ItemTable.items[this.itemIds[pick]].deckCount;
                }
                int amount = Game.randomRange(1, limit);
                for (int count = 1; count <= amount; ++count) {
                    Game.deck.acquire(this.itemIds[pick]);
                    ++added;
                    // Stops partway through a batch at capacity, so this phase never adds past it.
                    if (added == Game.deck.capacity) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Upgrade page for visibleIds. It has the same layout as drawDeckPage but uses pageCount,
     * visibleCount and a single tally column per row. selectedRow indexes visibleIds here, so it
     * must be below visibleCount. An empty visible list gives no rows, yet the detail pane still
     * reads visibleIds[selectedRow].
     */
    void drawUpgradePage() {
        this.cursorX = 0;
        // Column widths, the list box and the header rule are computed exactly as in drawDeckPage.
        int digitWidth = Game.fontRenderer.measureWidth(1, "000");
        int nameWidth = 88 + digitWidth / 2;
        nameWidth -= 17;
        int pairWidth = Game.fontRenderer.measureWidth(1, "00");
        int kindWidth = GameResources.editorIconWidths[6];
        int progressWidth = GameResources.editorIconWidths[5] + digitWidth / 2;
        int rowWidth = digitWidth + nameWidth + pairWidth + kindWidth + progressWidth + 20;
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setStrokeStyle(0);
        this.graphics.drawRect(this.cursorX, this.cursorY, 176, 62);
        this.graphics.setStrokeStyle(Painter.dottedStroke);
        this.graphics.drawLine(this.cursorX += digitWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.drawLine(this.cursorX += nameWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.drawLine(this.cursorX += pairWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.drawLine(this.cursorX += kindWidth + 4, this.cursorY, this.cursorX, this.cursorY + 48 + 12 + 2);
        this.graphics.setStrokeStyle(0);
        this.cursorX = 2 + digitWidth / 2;
        Game.fontRenderer.drawText(this.graphics, 1, Game.strings[482], this.cursorX, this.cursorY + 6, 41);
        this.cursorX += 8 + digitWidth / 2;
        Game.fontRenderer.drawText(this.graphics, 1, Game.strings[481], this.cursorX, this.cursorY + 6, 35);
        this.cursorX += nameWidth + 2 + (pairWidth / 2 - GameResources.editorIconWidths[3] / 2);
        ++this.cursorY;
        this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[3], 12);
        this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[3], this.cursorY);
        this.cursorX += pairWidth / 2 + GameResources.editorIconWidths[3] / 2 + 4 + (kindWidth / 2 - GameResources.editorIconWidths[4] / 2);
        this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[4], 12);
        this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[4], this.cursorY);
        // The last header label here is label 1, where the deck list uses label 5, but it is
        // centred in the same column.
        this.cursorX += 4 + (kindWidth / 2 + GameResources.editorIconWidths[4] / 2) + (progressWidth / 2 - GameResources.editorIconWidths[1] / 2);
        this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[1], 12);
        this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[1], this.cursorY);
        this.graphics.setClip(0, 0, 176, 208);
        this.cursorX = 0;
        this.graphics.drawLine(this.cursorX, this.cursorY += 13, 176, this.cursorY);
        // Same page end rule as the deck list, but bounded by visibleCount.
        int rowEnd = (this.pageIndex << 2) + 4 > this.visibleCount ? (this.pageIndex << 2) + (this.visibleCount - (this.pageIndex << 2)) : (this.pageIndex << 2) + 4;
        for (int i = this.pageIndex << 2; i < rowEnd; ++i) {
            // The selected row keeps the black bar, font 2 and alternate label. Only its last
            // column differs from the deck list, showing upgradeCost.
            if (i == this.selectedRow) {
                this.cursorX = 0;
                this.graphics.setColor(0);
                this.graphics.setClip(this.cursorX, this.cursorY, rowWidth, 12);
                this.graphics.fillRect(this.cursorX, this.cursorY, rowWidth, 12);
                this.cursorX += 2;
                Game.fontRenderer.drawText(this.graphics, 2, new StringBuffer().append("").append(ItemTable.items[this.visibleIds[i]].id).toString(), this.cursorX, this.cursorY + 6, 35);
                this.cursorX += digitWidth + 6;
                Game.fontRenderer.drawText(this.graphics, 2, Game.strings[ItemTable.items[this.visibleIds[i]].nameIndex].toUpperCase(), this.cursorX, this.cursorY + 6, 35);
                this.cursorX += nameWidth + 2 + pairWidth / 2;
                Game.fontRenderer.drawText(this.graphics, 2, new StringBuffer().append("").append(ItemTable.items[this.visibleIds[i]].cost).toString(), this.cursorX, this.cursorY + 6, 41);
                this.cursorX += pairWidth / 2 - 2 + (kindWidth / 2 - GameResources.editorIconWidths[6 + ItemTable.items[this.visibleIds[i]].type] / 2);
                this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[16 + ItemTable.items[this.visibleIds[i]].type], 12);
                this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[16 + ItemTable.items[this.visibleIds[i]].type], this.cursorY);
                this.cursorX += 6 + (kindWidth / 2 + GameResources.editorIconWidths[16 + ItemTable.items[this.visibleIds[i]].type] / 2) + (progressWidth / 2 - GameResources.editorIconWidths[5] / 2);
                Game.fontRenderer.drawText(this.graphics, 2, new StringBuffer().append("").append(ItemTable.items[this.visibleIds[i]].upgradeCost).toString(), this.cursorX, this.cursorY + 7, 35);
                this.cursorY += 12;
                continue;
            }
            this.cursorX = 2;
            Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append("").append(ItemTable.items[this.visibleIds[i]].id).toString(), this.cursorX, this.cursorY + 6, 35);
            this.cursorX += digitWidth + 6;
            Game.fontRenderer.drawText(this.graphics, 1, Game.strings[ItemTable.items[this.visibleIds[i]].nameIndex].toUpperCase(), this.cursorX, this.cursorY + 6, 35);
            this.cursorX += nameWidth + 2 + pairWidth / 2;
            Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append("").append(ItemTable.items[this.visibleIds[i]].cost).toString(), this.cursorX, this.cursorY + 6, 41);
            this.cursorX += pairWidth / 2 - 2 + (kindWidth / 2 - GameResources.editorIconWidths[6 + ItemTable.items[this.visibleIds[i]].type] / 2);
            this.graphics.setClip(this.cursorX, this.cursorY, GameResources.editorIconWidths[6 + ItemTable.items[this.visibleIds[i]].type], 12);
            this.graphics.drawImage(Game.images[88], this.cursorX - GameResources.editorIconOffsets[6 + ItemTable.items[this.visibleIds[i]].type], this.cursorY);
            this.cursorX += 6 + (kindWidth / 2 + GameResources.editorIconWidths[6 + ItemTable.items[this.visibleIds[i]].type] / 2) + (progressWidth / 2 - GameResources.editorIconWidths[5] / 2);
            // Plain rows print the item's upgradeCost where the deck list prints its counts.
            Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append("").append(ItemTable.items[this.visibleIds[i]].upgradeCost).toString(), this.cursorX, this.cursorY + 7, 35);
            this.cursorY += 12;
        }
        if (4 + (this.pageIndex << 2) - rowEnd < 4) {
            this.cursorY += (4 + (this.pageIndex << 2) - rowEnd) * 12;
        }
        this.cursorX = 0;
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setStrokeStyle(0);
        this.graphics.drawLine(this.cursorX += kindWidth, this.cursorY + 1, this.cursorX, this.cursorY + 12 - 1);
        this.graphics.drawLine(this.cursorX = 176 - kindWidth - 1, this.cursorY + 1, this.cursorX, this.cursorY + 12 - 1);
        this.cursorX = kindWidth / 2 - 2;
        for (int i = 1; i <= 4; ++i) {
            this.graphics.fillRect(this.cursorX + 4 - i - 1, this.cursorY + 4 + (i - 1), i * 2 - 1, 1);
        }
        this.cursorX = 176 - kindWidth / 2 - 2;
        for (int i = 4; i > 0; --i) {
            this.graphics.fillRect(this.cursorX + 2 - i, this.cursorY + 8 - (i - 1), i * 2 - 1, 1);
        }
        // The total comes from refreshVisible. An empty visible list gives pageCount 0, so the
        // footer reads 1/0.
        Game.fontRenderer.drawText(this.graphics, 1, new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString(), 88, this.cursorY + 6, 41);
        this.cursorX = 0;
        this.graphics.drawLine(this.cursorX, this.cursorY += 12, 176, this.cursorY);
        this.graphics.drawLine(this.cursorX, this.cursorY + Game.imageHeights[43], 176, this.cursorY + Game.imageHeights[43]);
        this.cursorX += 2;
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.setStrokeStyle(Painter.dottedStroke);
        int column = 0;
        while (column < 6) {
            this.graphics.drawLine(this.cursorX + column * (kindWidth + 8 + pairWidth), this.cursorY, this.cursorX + column * (kindWidth + 8 + pairWidth), this.cursorY + Game.imageHeights[43]);
            ++column;
        }
        this.cursorX += 2;
        // The tally strip still shows counts, the same as on the deck page.
        for (int i = 0; i < 5; ++i) {
            this.graphics.setClip(this.cursorX + i * (kindWidth + 8 + pairWidth), this.cursorY + (Game.imageHeights[43] / 2 - 6), GameResources.editorIconWidths[i + 6], 12);
            this.graphics.drawImage(Game.images[88], this.cursorX + i * (kindWidth + 8 + pairWidth) - GameResources.editorIconOffsets[i + 6], this.cursorY + (Game.imageHeights[43] / 2 - 6));
            Game.fontRenderer.drawTextWrapped(this.graphics, 1, new StringBuffer().append(this.counts[i] < 10 ? "0" : "").append(this.counts[i]).toString(), this.cursorX + i * (kindWidth + 8 + pairWidth) + kindWidth + pairWidth, this.cursorY + (Game.imageHeights[43] / 2 - Game.fontRenderer.lineHeight(1) / 2), 58, 21);
        }
        this.graphics.setStrokeStyle(0);
        this.graphics.setClip(0, 0, 176, 208);
        this.graphics.drawLine(88, this.cursorY += Game.imageHeights[43], 88, 208);
        this.cursorX = 44 - this.cardWidth / 2;
        this.cursorY += 3;
        // drawItemCard receives the table index stored at visibleIds[selectedRow], not the row
        // index itself.
        this.drawItemCard(this.visibleIds[this.selectedRow], this.cursorX, this.cursorY);
        Game.fontRenderer.setSpacing(1);
        String description = Game.strings[ItemTable.items[this.visibleIds[this.selectedRow]].descriptionIndex];
        if (ItemTable.items[this.visibleIds[this.selectedRow]].action == 2) {
            description = new StringBuffer().append(Game.strings[500]).append(":").append(ItemTable.items[this.visibleIds[this.selectedRow]].percent).append("%|").append(description).toString();
        }
        if (ItemTable.items[this.visibleIds[this.selectedRow]].action == 1 && ItemTable.items[this.visibleIds[this.selectedRow]].type == 0) {
            description = new StringBuffer().append(Game.strings[498]).append(":").append(ItemTable.items[this.visibleIds[this.selectedRow]].power).append(ItemTable.items[this.visibleIds[this.selectedRow]].uses > 1 ? new StringBuffer().append(" x ").append(ItemTable.items[this.visibleIds[this.selectedRow]].uses).toString() : "").append("|").append(Game.strings[499]).append(":").append(ItemTable.items[this.visibleIds[this.selectedRow]].chance).append("%|").append(description).toString();
        }
        this.cursorX = 90;
        Game.fontRenderer.drawTextWrapped(this.graphics, 1, description.toUpperCase(), this.cursorX, this.cursorY, 82, 18);
    }

    /**
     * Moves one unit of the item at itemIndex onto the item whose id equals its family. It marks that
     * item owned, charges the upgraded item's upgradeCost, queues message 503 and switches to state 4. If no
     * id matches, index 0 receives the unit.
     */
    void upgradeItem(int itemIndex) {
        // family is matched against each entry's id field, not its array position, and the search
        // stops at the first match.
        int familyId = ItemTable.items[itemIndex].family;
        int familyIndex = 0;
        for (int i = 0; i < ItemTable.items.length; ++i) {
            if (ItemTable.items[i].id != familyId) continue;
            familyIndex = i;
            break;
        }
        // The target is marked owned whatever its earlier state, so refreshVisible lists it
        // whenever it is also inPacks.
        ItemTable.items[familyIndex].owned = true;
        // copies goes up by one.
        ItemTable.items[familyIndex].copies = ItemTable.items[familyIndex].copies + 1;
        // When every unit had already been counted in deckCount, deckCount drops with copies.
        // This keeps deckCount from ending up above copies.
        if (ItemTable.items[itemIndex].copies == ItemTable.items[itemIndex].deckCount) {
            ItemTable.items[itemIndex].deckCount = ItemTable.items[itemIndex].deckCount - 1;
        }
        // The owned check uses copies before the decrement. A last unit (copies 1) becomes
        // copies 0 and drops out of the visible list.
        if (ItemTable.items[itemIndex].copies <= 1) {
            ItemTable.items[itemIndex].owned = false;
        }
        // Example: copies 2 and deckCount 2 become copies 1 and deckCount 1, still owned. Copies 1
        // and deckCount 0 become copies 0 and the item is no longer owned.
        ItemTable.items[itemIndex].copies = ItemTable.items[itemIndex].copies - 1;
        // Funds drop by the upgradeCost of the item at itemIndex, the one giving up a copy.
        Game.funds -= ItemTable.items[itemIndex].upgradeCost;
        this.messageKey = 503;
        this.changed = true;
        // Runs after both ownership changes, so visibleIds and pageCount reflect them. selectedRow
        // and pageIndex are not changed here.
        this.refreshVisible();
        // State 4 shows message 503 full-screen on the next render that has needsRedraw set.
        this.state = 4;
    }

    /**
     * Sum of the five tallies. It is the figure shown against deck capacity in state 1, and an
     * all-zero counts array gives 0.
     */
    int totalCount() {
        int total = 0;
        for (int i = 0; i < this.counts.length; ++i) {
            total += this.counts[i];
        }
        return total;
    }
}
