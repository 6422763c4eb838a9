/*
 * Draws the in-game overlay on a 176 by 208 canvas and runs its menus: unit stat sprites, the coin
 * count, the health header, the sliding key pad panel, option and item action lists, the item
 * strip with its detail card, dialogue boxes, the stats and help screens and the soft-key labels.
 * Other code pushes data in: bindUnit and bindSlots copy player and monster values into unitStats,
 * and setState, setMessages, setStats and loadText choose what to show. paint then picks what to
 * draw from currentState and the flags. Key input reaches the lists through updateMenu and
 * updateItemActions, which share handleMenuKeys and the static id arrays that showMainMenu,
 * showItemActions and closeMenu fill and clear. initSlots must run before paint or either bind
 * method, and paint must run once before drawProgress or showMessage, since both draw on the
 * canvas paint stores.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameResources {
    /**
     * Set at the start of each paint call and used by every private draw method, so those methods
     * and the public drawProgress and showMessage only work once paint has run at least once.
     */
    private Painter canvas;
    /**
     * Ids of the top-level list, with optionLabels holding their string indices. They are static,
     * so all instances share them, and closeMenu sets them back to null.
     */
    private static int[] optionIds;
    /**
     * Ids of the submenu shown below the selected top row, with subLabels as their string indices;
     * they are non-null only while a submenu is loaded.
     */
    private static int[] subIds;
    private static int[] optionLabels;
    private static int[] subLabels;
    /**
     * Action ids for the selected item, filled by loadItemActions; selectorTextIds holds 57 plus
     * each id as the string index. Null means the item has no action list, which hasItemActions
     * reports.
     */
    private static int[] selectorIds;
    private static int[] selectorTextIds;
    /**
     * Top-left corner of the list drawOptionMenu draws. paint resets it to 8, 26 for option menus
     * on each frame, and drawItemActions moves it beside the item card.
     */
    private int labelX;
    private int labelY;
    private int scrollStep;
    /**
     * Cursor in whichever list is active: the top option list or, in state 7, the item action
     * list, since updateMenu and updateItemActions both write it.
     */
    private int selectedIndex;
    private int subSelectedIndex;
    /**
     * -1 after closeMenu, 0 once the main or pause list is at top level, and 3 while the options
     * submenu is open. handleMenuKeys uses it to decide what the back key does, and paintButtons
     * picks the left label from it in state 15.
     */
    private int lastAction;
    /**
     * While true the top list is locked: handleMenuKeys ignores its keys, its selection marker is
     * hidden and drawSubMenu draws under the selected row.
     */
    private boolean inSubmenu;
    public boolean visible;
    /**
     * Boxed copy of the player's selected deck. bindUnit replaces it only when the deck is
     * non-empty, so an emptied deck leaves the previous array in place.
     */
    private Integer[] itemIds;
    /**
     * Index into itemIds of the card under the deck cursor; -1 means none and stops the strip from
     * drawing.
     */
    private int itemIndex;
    /**
     * Gate for the item card and action list drawn in states 7, 8 and 10; toggled by enableButtons
     * and disableButtons.
     */
    private boolean buttonsEnabled;
    private int lastItemIndex;
    // Per unit: [0] value shown in the bar, [1] entries, [2]/[3] count/max, [4] subtype, [5] level,
    // [6] item count, [7]/[8] screen position, [9]/[10] sprite size, [11] bar maximum,
    // [12] icon type, [13] weight (never written: no unit member is known for it, and
    // drawUnitDetails does not read it), [14] changed flag, [15] kind
    private int[][] unitStats;
    /**
     * Public flag that, together with state 11, shows the centered prompt box.
     */
    public boolean active;
    /**
     * Both are set only through setState. paint and paintButtons branch on currentState, while
     * previousState is checked only against state 25.
     */
    private int currentState;
    private int previousState;
    /**
     * Accumulated slide offsets of the item strip animation; drawItemStrip adds one step to each
     * on every call.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Vertical offset added to panelY for the key pad panel: 0 while open, tileHeight - 30 once
     * closed.
     */
    private int scrollAdjust;
    /**
     * Rows per page, derived from tileHeight in slideIn and slideOut and never below 1.
     */
    private int pageSize;
    /**
     * Top of the key pad panel: 208 - tileHeight - 44 when open and 159 when closed. Example:
     * tileHeight 32 gives 132.
     */
    private int panelY;
    /**
     * Set true only by drawItemStrip for a one-card deck; it selects the alternate left arrow
     * frame and the animated branch of the strip.
     */
    private boolean canScrollItems;
    private boolean cannotUse;
    /**
     * Set true by showMainMenu. Most paint branches set it back to false, and isFinished exposes
     * it.
     */
    private boolean finished;
    private int tileIconWidth;
    private int tileWidth;
    private int cardIconWidth;
    private int cardWidth;
    private int tileHeight;
    private int cardIconHeight;
    private int cardHeight;
    // Four entries per line: icon image index, speaker string id, text, side
    private Vector messages;
    /**
     * Element offset of the current line in messages. It is a multiple of 4, so offsets +0 to +3
     * address the four fields of one line.
     */
    private int messageIndex;
    /**
     * True when no dialogue is pending. paint draws the dialogue and the list screen in states 1
     * and 27 only while it is false.
     */
    private boolean messagesDone;
    /**
     * Dialogue box size, fixed at 168 by 52 in the constructor. iconBoxW and iconBoxH come from
     * image 82 and size the speaker icon above the box.
     */
    private int msgBoxW;
    private int msgBoxH;
    private int iconBoxW;
    private int iconBoxH;
    /**
     * Fill colour of the frame around the option and action lists. paint resets it to 255 for
     * option menus, and drawItemActions sets it per item type.
     */
    private int labelColor;
    /**
     * True while the list loaded by showMainMenu is open; paint draws the option list only when
     * both this flag and visible are true.
     */
    private boolean optionsOpen;
    private int spareC;
    private int spareD;
    /**
     * Copies of player state made by bindUnit: isWeaponA for Player2.mode 3 or 7, isWeaponB for
     * mode 2 or 14, and isFree from canGrab. They choose the action hint frame and the soft-key
     * labels in states 13 and 14.
     */
    private boolean isWeaponA;
    private boolean isWeaponB;
    private boolean isFree;
    /**
     * Width of the coloured strip to the left of each list body: 5 for the main menu, 2 for item
     * actions.
     */
    private int leftPad;
    private static boolean flagM;
    private static boolean flagN;
    /**
     * Slide requests for the key pad panel. slideIn and slideOut set them, and paintSidebarTop and
     * paintSidebarFull act on them, clearing a flag once it can no longer act. selectorClosed
     * starts true.
     */
    private static boolean selectorOpen;
    private static boolean selectorClosed;
    /**
     * String index shown in the centered text boxes of states 8, 9, 10, 24 and 25; set through
     * setTitleKey.
     */
    private int titleKey;
    /**
     * Signed amount added to the coin count while previewingCost is true.
     */
    private int costPreview;
    private boolean previewingCost;
    /**
     * Counts 0 to 7 and wraps, advancing once per paint; values below 4 are the visible half of
     * every blink in this class.
     */
    private int frameCounter;
    /**
     * Slot the player is placing an item into (0 or 1), and the item ids held in the two slots,
     * with -1 for empty; drawHeader draws one icon per filled slot.
     */
    private int selectedSlot;
    private int[] slotExtra;
    /**
     * Set by startSelecting. In state 9 it makes the chosen slot blink with the current item's
     * icon.
     */
    private boolean selecting;
    /**
     * isSelectedItem mirrors player.isFrozen and blocks the state 14 hint. isDisabled mirrors
     * player.animating and hides the isWeaponB hint.
     */
    private boolean isSelectedItem;
    private boolean isDisabled;
    /**
     * Values for the stats screen, filled by setStats and zeroed by clearStats; paintStats prints
     * them in this order.
     */
    private int delay;
    private int kills;
    private int alarms;
    private int bonus;
    private int funds;
    private int itemsFound;
    private int itemsTotal;
    /**
     * Item ids listed on the stats screen, and the index of the first visible one; at most 9 names
     * show at once.
     */
    private int[] listIds;
    private int listScroll;
    /**
     * Help body split by loadText into pieces, one shown per view; listIndex selects the piece and
     * tabPos (0 or 1) the help tab.
     */
    private String[] listItems;
    private int listIndex;
    private int tabPos;
    /**
     * Mirrors player.attacking and starts true, so in state 13 the left soft key and its label
     * stay hidden until bindUnit copies the player's value.
     */
    private boolean isPaused;
    /**
     * Mirrors player.isAltSkin and swaps the header icon and label.
     */
    private boolean useSecondary;
    /**
     * Idle timer for the item hint text. idleStart is 0 until the first tick, and idleTimedOut is
     * raised after more than 2000 ms and consumed by drawItemCard.
     */
    private long idleStart;
    private long idleNow;
    private boolean idleTimedOut;
    /**
     * Wrapped description lines of the selected item, rebuilt by bindUnit when the selection
     * changes; hintIndex is the line on show.
     */
    private String[] hintLines;
    private int hintIndex;
    
    static {
        // Static state starts empty with the panel treated as closed. Because selectorClosed is
        // true, the first panel draw before any slide call applies the closed offset.
        optionIds = null;
        subIds = null;
        optionLabels = null;
        subLabels = null;
        selectorIds = null;
        selectorTextIds = null;
        MenuScreen.flagM = false;
        MenuScreen.flagN = false;
        MenuScreen.selectorOpen = false;
        MenuScreen.selectorClosed = true;
    }
    
    /**
     * loadMetrics must run before panelY is computed, because panelY depends on tileHeight.
     */
    public MenuScreen() {
        this.labelX = 8;
        this.labelY = 26;
        this.scrollStep = 0;
        this.selectedIndex = 0;
        this.subSelectedIndex = 0;
        // -1 marks that no list is open.
        this.lastAction = -1;
        this.inSubmenu = false;
        this.visible = false;
        this.itemIndex = -1;
        this.buttonsEnabled = false;
        this.lastItemIndex = -1;
        this.active = false;
        this.currentState = 0;
        this.previousState = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.scrollAdjust = 0;
        this.pageSize = 0;
        this.panelY = 0;
        this.canScrollItems = false;
        this.cannotUse = false;
        this.finished = false;
        this.tileIconWidth = 0;
        this.tileWidth = 0;
        this.cardIconWidth = 0;
        this.cardWidth = 0;
        this.tileHeight = 0;
        this.cardIconHeight = 0;
        this.cardHeight = 0;
        this.messageIndex = 0;
        // No dialogue is drawn until setMessages clears this.
        this.messagesDone = true;
        this.msgBoxW = 0;
        this.msgBoxH = 0;
        this.iconBoxW = 0;
        this.iconBoxH = 0;
        this.labelColor = 255;
        this.optionsOpen = false;
        this.spareC = 0;
        this.spareD = 0;
        this.isWeaponA = false;
        this.isWeaponB = false;
        this.isFree = false;
        this.leftPad = 0;
        this.costPreview = 0;
        this.previewingCost = false;
        this.frameCounter = 0;
        this.selectedSlot = 0;
        this.slotExtra = new int[2];
        this.selecting = false;
        this.isSelectedItem = false;
        this.isDisabled = false;
        this.delay = 0;
        this.kills = 0;
        this.alarms = 0;
        this.bonus = 0;
        this.funds = 0;
        this.itemsFound = 0;
        this.itemsTotal = 0;
        this.listScroll = 0;
        this.listIndex = 0;
        this.tabPos = 0;
        this.isPaused = true;
        this.useSecondary = false;
        this.idleStart = 0L;
        this.idleNow = 0L;
        this.idleTimedOut = false;
        this.hintIndex = 0;
        this.loadMetrics();
        // Fixed dialogue box size; paintDialogue places the box at y 185 - 52 = 133, with its icon
        // box, sized from image 82, just above it.
        this.msgBoxW = 168;
        this.msgBoxH = 52;
        this.iconBoxW = Game.imageWidths[82];
        this.iconBoxH = Game.imageHeights[82];
        // Open panel position, the same formula slideIn uses. Example: tileHeight 32 gives 208 -
        // 32 - 12 - 32 = 132.
        this.panelY = 208 - this.tileHeight - 12 - 32;
    }
    
    /**
     * Makes paint show the coin count plus costPreview in the alternate font until
     * clearCostPreview is called.
     */
    public final void previewCost(final int costPreview) {
        this.costPreview = costPreview;
        this.previewingCost = true;
    }
    
    public final void clearCostPreview() {
        this.previewingCost = false;
    }
    
    /**
     * Row 0 holds the player (bindUnit) and row i + 1 the monster at index i (bindSlots), so n
     * must be at least the monster count. Must run before paint or either bind method, since all
     * of them index unitStats.
     */
    public final void initSlots(final int n) {
        this.unitStats = new int[n + 1][16];
    }
    
    /**
     * The first call after a reset stamps idleStart, and each call refreshes idleNow. Example:
     * called at 1000 ms and again at 3100 ms, the gap of 2100 exceeds 2000, so idleTimedOut is
     * set. drawItemCard clears the flag and, when it advances the hint, zeroes idleStart so timing
     * restarts.
     */
    public final void updateIdleTimer() {
        if (this.idleStart == 0L) {
            this.idleStart = System.currentTimeMillis();
        }
        this.idleNow = System.currentTimeMillis();
        if (this.idleNow - this.idleStart > 2000L) {
            this.idleTimedOut = true;
        }
    }
    
    /**
     * Draws one frame. Stat sprites and the header are drawn every time, then the overlays chosen
     * by currentState, visible and the item flags, and last the soft keys when Game.targetState is
     * 17. Most branches set the full-screen clip before drawing.
     */
    public final void paint(final Painter canvas) {
        // frameCounter runs 1 to 7 then 0, giving eight frames per blink cycle.
        ++this.frameCounter;
        if (this.frameCounter == 8) {
            this.frameCounter = 0;
        }
        this.canvas = canvas;
        this.canvas.setClip(0, 0, 176, 208);
        // Monster rows are refreshed only while their value [0] is positive, and the player row is
        // refreshed after them in every case. drawUnitDetails still skips rows whose changed flag
        // [14] is 0.
        for (int i = 1; i < this.unitStats.length; ++i) {
            if (this.unitStats[i][0] > 0) {
                this.drawUnitDetails(this.unitStats[i][7], this.unitStats[i][8], this.unitStats[i][9], this.unitStats[i][10], this.unitStats[i][0], this.unitStats[i][11], this.unitStats[i][6], this.unitStats[i][4], this.unitStats[i][5], this.unitStats[i][13], this.unitStats[i][14], i);
            }
        }
        this.drawUnitDetails(this.unitStats[0][7], this.unitStats[0][8], this.unitStats[0][9], this.unitStats[0][10], this.unitStats[0][0], this.unitStats[0][11], this.unitStats[0][6], this.unitStats[0][4], this.unitStats[0][5], this.unitStats[0][13], this.unitStats[0][14], 0);
        // The coin count comes from row 0 column 4, which bindUnit fills from player.delay.
        final int baseValue = this.unitStats[0][4];
        int fontId = 4;
        int shownValue = baseValue;
        // While a cost preview is set, the coin count shows the pending total in font 5, clamped
        // at 0. Example: 30 coins with a preview of -50 shows 0.
        if (this.previewingCost) {
            if ((shownValue = baseValue + this.costPreview) < 0) {
                shownValue = 0;
            }
            fontId = 5;
        }
        // Clips to the first frame of the coin sheet, then offsets the sheet so that frame lands
        // at x 140; the number is drawn to its right.
        this.canvas.setClip(140, 5, GameResources.COIN_W[0], 15);
        this.canvas.drawImage(Game.images[83], 140 - GameResources.COIN_X[0], 5);
        Game.fontRenderer.drawText(this.canvas, fontId, "" + shownValue, 140 + GameResources.COIN_W[0], 20, 67);
        this.drawHeader();
        // Prompt for state 11: string 473 wrapped to 159 pixels inside a black box with a
        // one-pixel outline, whose bottom edge sits at y 173.
        if (this.active && this.currentState == 11) {
            this.finished = false;
            Game.fontRenderer.setSpacing(2);
            final int promptHeight = Game.fontRenderer.measureHeight(2, Game.strings[473], 159) + 2;
            final int promptWidth = Game.fontRenderer.measureWidth(2, Game.strings[473], 159) + 2;
            this.canvas.setClip(0, 0, 176, 208);
            this.canvas.setColor(0);
            this.canvas.fillRect(83 - promptWidth / 2, 173 - promptHeight - 8, promptWidth + 8, promptHeight + 8);
            this.canvas.setColor(16777215);
            this.canvas.drawRect(83 - promptWidth / 2, 173 - promptHeight - 8, promptWidth + 8 - 1, promptHeight + 8 - 1);
            Game.fontRenderer.drawTextWrapped(this.canvas, 2, Game.strings[473], 88, 173 - (promptHeight + 8) / 2, promptWidth, 40);
            Game.fontRenderer.resetSpacing();
        }
        // State 14 centers string 472 half the player's sprite height below mid-screen. Example:
        // sprite height 30 gives centerY 104 + 15 = 119.
        if (this.currentState == 14) {
            this.paintSidebarTop();
            final int centerY = 104 + this.unitStats[0][10] / 2;
            Game.fontRenderer.setSpacing(2);
            this.canvas.setClip(0, 0, 176, 208);
            final int wrappedHeight = Game.fontRenderer.measureHeight(2, Game.strings[472], 159);
            final int wrappedWidth = Game.fontRenderer.measureWidth(2, Game.strings[472], 159);
            this.canvas.setColor(0);
            this.canvas.fillRect(88 - wrappedWidth / 2 - 4, centerY - wrappedHeight / 2 - 4, wrappedWidth + 8, wrappedHeight + 8);
            this.canvas.setColor(16777215);
            this.canvas.drawRect(88 - wrappedWidth / 2 - 4, centerY - wrappedHeight / 2 - 4, wrappedWidth + 8 - 1, wrappedHeight + 8 - 1);
            Game.fontRenderer.drawTextWrapped(this.canvas, 2, Game.strings[472], 88, centerY, wrappedWidth, 160);
            Game.fontRenderer.resetSpacing();
        }
        if (this.currentState == 25) {
            this.finished = false;
            this.paintTitleScreen();
        }
        // States 8 and 10 draw titleKey in an 80-pixel box; states 24 and 9 reuse the 159-pixel
        // title box.
        if (this.currentState == 8 || this.currentState == 24 || this.currentState == 9 || this.currentState == 10) {
            this.finished = false;
            if (this.currentState != 24 && this.currentState != 9) {
                Game.fontRenderer.setSpacing(2);
                final int wrappedHeight2 = Game.fontRenderer.measureHeight(2, Game.strings[this.titleKey], 80);
                final int wrappedWidth2 = Game.fontRenderer.measureWidth(2, Game.strings[this.titleKey], 80);
                final int textX = 88 - wrappedWidth2 / 2;
                final int textY = 104 - wrappedHeight2 / 2;
                this.canvas.setClip(0, 0, 176, 208);
                this.canvas.setColor(0);
                // Example: a text height of 20 gives textY 94, a box from y 80 to 108, and text
                // drawn from y 84.
                this.canvas.fillRect(textX - 4, textY - wrappedHeight2 / 2 - 4, wrappedWidth2 + 8, wrappedHeight2 + 8);
                this.canvas.setColor(16777215);
                this.canvas.drawRect(textX - 4, textY - wrappedHeight2 / 2 - 4, wrappedWidth2 + 8 - 1, wrappedHeight2 + 8 - 1);
                Game.fontRenderer.drawTextWrapped(this.canvas, 2, Game.strings[this.titleKey], textX + wrappedWidth2 / 2, textY - wrappedHeight2 / 2, wrappedWidth2, 144);
                Game.fontRenderer.resetSpacing();
            }
            else {
                this.paintTitleScreen();
            }
            // The card needs itemIds and itemIndex already set by bindUnit; ticking the idle timer
            // here rotates its hint lines.
            if (this.buttonsEnabled && (this.currentState == 8 || this.currentState == 10)) {
                this.updateIdleTimer();
                this.drawItemCard(this.itemIds[this.itemIndex].intValue(), 0, 208 - this.cardHeight - this.tileHeight - 15);
            }
        }
        // State 22 draws only the full key pad panel, and the other overlays below are skipped.
        if (this.currentState == 22) {
            this.finished = false;
            this.paintSidebarFull();
        }
        else {
            if (this.currentState == 13) {
                this.paintSidebarTop();
                this.finished = false;
            }
            if (this.currentState == 4) {
                // Banner built from two strings joined with a space.
                this.showMessage(Game.strings[495] + " " + Game.strings[528]);
            }
            // With visible set, state 16 shows string 527 near the bottom instead of the panel.
            // The list origin and colour are then reset every frame, because drawItemActions moves
            // them.
            if (this.visible) {
                if (this.currentState != 16) {
                    if (this.previousState == 25) {
                        MenuScreen.flagN = false;
                    }
                    this.paintSidebarTop();
                    this.finished = false;
                }
                else {
                    this.finished = false;
                    Game.fontRenderer.setSpacing(2);
                    final int wrappedHeight3 = Game.fontRenderer.measureHeight(2, Game.strings[527], 159);
                    final int wrappedWidth3 = Game.fontRenderer.measureWidth(2, Game.strings[527], 159);
                    this.canvas.setClip(0, 0, 176, 208);
                    this.canvas.setColor(0);
                    this.canvas.fillRect(88 - wrappedWidth3 / 2 - 4, 163 - wrappedHeight3 / 2 - 4, wrappedWidth3 + 8, wrappedHeight3 + 8);
                    this.canvas.setColor(16777215);
                    this.canvas.drawRect(88 - wrappedWidth3 / 2 - 4, 163 - wrappedHeight3 / 2 - 4, wrappedWidth3 + 8 - 1, wrappedHeight3 + 8 - 1);
                    Game.fontRenderer.setSpacing(2);
                    Game.fontRenderer.drawTextWrapped(this.canvas, 2, Game.strings[527], 88, 163, wrappedWidth3, 160);
                    Game.fontRenderer.resetSpacing();
                }
                this.labelX = 8;
                this.finished = false;
                this.labelY = 26;
                this.labelColor = 255;
                if (this.optionsOpen) {
                    Game.fontRenderer.setSpacing(2);
                    // The top list is drawn inactive (no marker) while a submenu is open, and the
                    // submenu starts one row below the selected entry.
                    this.drawOptionMenu(this.selectedIndex, MenuScreen.optionIds, MenuScreen.optionLabels, this.inSubmenu);
                    if (this.inSubmenu) {
                        this.drawSubMenu(this.subSelectedIndex, MenuScreen.subIds, this.selectedIndex + 1);
                    }
                    Game.fontRenderer.resetSpacing();
                }
            }
            else if (this.buttonsEnabled && this.currentState == 7) {
                this.paintSidebarTop();
                this.updateIdleTimer();
                // The item strip is skipped while the view is still panning (GameWorld.busy) or no
                // item is selected. Otherwise it also forces the slide flags off, so the panel
                // stays where it is.
                if (!GameWorld.busy && this.itemIds != null && this.itemIndex != -1) {
                    final int stripY = 208 - this.tileHeight;
                    this.drawItemStrip(this.itemIds);
                    if (this.finished && this.canScrollItems) {
                        // The left arrow uses frame 6 of the arrow sheet while finished and
                        // canScrollItems are both set, otherwise frame 2; the right arrow always
                        // uses frame 3.
                        this.canvas.setClip(GameResources.arrowButtonWidths[2] / 2, stripY, GameResources.arrowButtonWidths[6], 12);
                        this.canvas.drawImage(Game.images[47], GameResources.arrowButtonWidths[2] / 2 - GameResources.arrowButtonOffsets[6], stripY);
                    }
                    else {
                        this.canvas.setClip(GameResources.arrowButtonWidths[2] / 2, stripY, GameResources.arrowButtonWidths[2], 12);
                        this.canvas.drawImage(Game.images[47], GameResources.arrowButtonWidths[2] / 2 - GameResources.arrowButtonOffsets[2], stripY);
                    }
                    this.canvas.setClip(176 - GameResources.arrowButtonWidths[3] - GameResources.arrowButtonWidths[3] / 2, stripY, GameResources.arrowButtonWidths[3], 12);
                    this.canvas.drawImage(Game.images[47], 176 - GameResources.arrowButtonWidths[3] - GameResources.arrowButtonWidths[3] / 2 - GameResources.arrowButtonOffsets[3], stripY);
                    // The card and action list are drawn after the strip, so they sit on top of
                    // it.
                    this.drawSelectedCard(this.itemIds[this.itemIndex].intValue());
                    this.drawItemActions();
                    MenuScreen.flagN = false;
                    MenuScreen.selectorClosed = false;
                    MenuScreen.flagM = false;
                    MenuScreen.selectorOpen = false;
                }
            }
            // States 1 and 27 need messages loaded by setMessages; state 27 draws a full-screen
            // backdrop first.
            if (this.currentState == 1 && !this.messagesDone) {
                this.paintDialogue();
            }
            if (this.currentState == 27 && !this.messagesDone) {
                this.paintScrollList();
            }
            if (this.currentState == 18) {
                this.paintStats();
            }
            if (this.currentState == 17) {
                this.paintHelp();
            }
            if (this.currentState == 29) {
                this.paintWarningFull();
            }
        }
        // Soft keys are drawn before the hint icon, and both go on top of everything above.
        if (Game.targetState == 17) {
            this.paintButtons();
            this.paintMessage();
        }
    }
    
    /**
     * Moves the key pad panel in or out. While closing, scrollAdjust jumps to tileHeight - 30. While
     * opening, it goes back to 0. In state 15 with a count of 0, either direction parks panelY at
     * 159 instead. A flag that cannot act any more is cleared, so the move happens only once.
     */
    private void paintSidebarTop() {
        if (MenuScreen.selectorClosed && this.currentState == 15 && this.unitStats[0][2] == 0) {
            this.panelY = 159;
        }
        else if (MenuScreen.selectorClosed && this.panelY + this.tileHeight - 20 - 10 >= this.panelY + this.scrollAdjust) {
            this.scrollAdjust = this.tileHeight - 20 - 10;
        }
        else {
            MenuScreen.selectorClosed = false;
        }
        if (MenuScreen.selectorOpen && this.currentState == 15 && this.unitStats[0][2] == 0) {
            this.panelY = 159;
        }
        else if (MenuScreen.selectorOpen && this.panelY <= this.panelY + this.scrollAdjust) {
            this.scrollAdjust -= this.scrollAdjust;
        }
        else {
            MenuScreen.selectorOpen = false;
        }
        // Frame image 85 and hint image 89 are drawn 6 pixels below the panel top, shifted by
        // scrollAdjust.
        this.canvas.setClip(176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1], this.panelY + this.scrollAdjust + 5 + 1, GameResources.PAD_W[1], 20);
        this.canvas.drawImage(Game.images[85], 176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1] - GameResources.PAD_W[0], this.panelY + this.scrollAdjust + 5 + 1);
        this.canvas.setClip(176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1] - GameResources.HINT_W[1] + GameResources.PAD_W[1], this.panelY + this.scrollAdjust + 5 + 1, GameResources.HINT_W[1], 9);
        this.canvas.drawImage(Game.images[89], 176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1] - GameResources.HINT_W[1] - GameResources.HINT_W[0] + GameResources.PAD_W[1], this.panelY + this.scrollAdjust + 5 + 1);
    }
    
    /**
     * Same slide logic as paintSidebarTop, but this version also lights each direction key whose
     * bit is set in keyState. The prompt text blinks during the first half of the 8-frame cycle.
     */
    private void paintSidebarFull() {
        if (MenuScreen.selectorClosed && this.currentState == 15 && this.unitStats[0][2] == 0) {
            this.panelY = 159;
        }
        else if (MenuScreen.selectorClosed && this.panelY + this.tileHeight - 20 - 10 >= this.panelY + this.scrollAdjust) {
            this.scrollAdjust = this.tileHeight - 20 - 10;
        }
        else {
            MenuScreen.selectorClosed = false;
        }
        if (MenuScreen.selectorOpen && this.currentState == 15 && this.unitStats[0][2] == 0) {
            this.panelY = 159;
        }
        else if (MenuScreen.selectorOpen && this.panelY <= this.panelY + this.scrollAdjust) {
            this.scrollAdjust -= this.scrollAdjust;
        }
        else {
            MenuScreen.selectorOpen = false;
        }
        // First come the four keys in their unlit frames (PAD_KEY 4 to 7), placed left, right,
        // above and below the pad.
        this.canvas.setClip(176 - (GameResources.PAD_W[0] + 2 + GameResources.PAD_KEY_W[4] + 1 + GameResources.PAD_KEY_W[5]), this.panelY + this.scrollAdjust + 5 + 1 + 5, GameResources.PAD_KEY_W[4], 10);
        this.canvas.drawImage(Game.images[84], 176 - (GameResources.PAD_W[0] + 2 + GameResources.PAD_KEY_W[4] + 1 + GameResources.PAD_KEY_W[5]) - GameResources.PAD_KEY_X[4], this.panelY + this.scrollAdjust + 5 + 1 + 5);
        this.canvas.setClip(174 - GameResources.PAD_KEY_W[5] + 1, this.panelY + this.scrollAdjust + 5 + 1 + 5, GameResources.PAD_KEY_W[5], 10);
        this.canvas.drawImage(Game.images[84], 174 - GameResources.PAD_KEY_W[5] + 1 - GameResources.PAD_KEY_X[5], this.panelY + this.scrollAdjust + 5 + 1 + 5);
        this.canvas.setClip(176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[5] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[6] / 2), this.panelY + this.scrollAdjust, GameResources.PAD_KEY_W[6], 5);
        this.canvas.drawImage(Game.images[84], 176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[5] - GameResources.PAD_KEY_X[6] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[6] / 2), this.panelY + this.scrollAdjust);
        this.canvas.setClip(176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[5] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[7] / 2), this.panelY + this.scrollAdjust + 20 + 2 + 5, GameResources.PAD_KEY_W[7], 5);
        this.canvas.drawImage(Game.images[84], 176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[5] - GameResources.PAD_KEY_X[7] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[7] / 2), this.panelY + this.scrollAdjust + 20 + 2 + 5);
        // Key bits light frames 0 to 3 over them: 0x2 the left key, 0x8 the right, 0x1 the top and
        // 0x4 the bottom.
        if ((Game.keyState & 0x2) != 0x0) {
            this.canvas.setClip(176 - (GameResources.PAD_W[0] + 2 + GameResources.PAD_KEY_W[0] + 1 + GameResources.PAD_KEY_W[1]), this.panelY + this.scrollAdjust + 5 + 1 + 5, GameResources.PAD_KEY_W[0], 10);
            this.canvas.drawImage(Game.images[84], 176 - (GameResources.PAD_W[0] + 2 + GameResources.PAD_KEY_W[0] + 1 + GameResources.PAD_KEY_W[1]) - GameResources.PAD_KEY_X[0], this.panelY + this.scrollAdjust + 5 + 1 + 5);
        }
        if ((Game.keyState & 0x8) != 0x0) {
            this.canvas.setClip(174 - GameResources.PAD_KEY_W[1] + 1, this.panelY + this.scrollAdjust + 5 + 1 + 5, GameResources.PAD_KEY_W[1], 10);
            this.canvas.drawImage(Game.images[84], 174 - GameResources.PAD_KEY_W[1] + 1 - GameResources.PAD_KEY_X[1], this.panelY + this.scrollAdjust + 5 + 1 + 5);
        }
        if ((Game.keyState & 0x1) != 0x0) {
            this.canvas.setClip(176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[2] / 2), this.panelY + this.scrollAdjust, GameResources.PAD_KEY_W[2], 5);
            this.canvas.drawImage(Game.images[84], 176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1] - GameResources.PAD_KEY_X[2] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[2] / 2), this.panelY + this.scrollAdjust);
        }
        if ((Game.keyState & 0x4) != 0x0) {
            this.canvas.setClip(176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[3] / 2), this.panelY + this.scrollAdjust + 20 + 2 + 5, GameResources.PAD_KEY_W[3], 5);
            this.canvas.drawImage(Game.images[84], 176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1] - GameResources.PAD_KEY_X[3] + (GameResources.PAD_W[0] / 2 - GameResources.PAD_KEY_W[3] / 2), this.panelY + this.scrollAdjust + 20 + 2 + 5);
        }
        // The pad frame and hint are drawn last, so they sit over the keys.
        this.canvas.setClip(176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1], this.panelY + this.scrollAdjust + 5 + 1, GameResources.PAD_W[0], 20);
        this.canvas.drawImage(Game.images[85], 176 - GameResources.PAD_W[0] - 2 - GameResources.PAD_KEY_W[1], this.panelY + this.scrollAdjust + 5 + 1);
        this.canvas.setClip(174 - GameResources.PAD_KEY_W[5] - GameResources.HINT_W[1], this.panelY + this.scrollAdjust + 5 + 1, GameResources.HINT_W[1], 9);
        this.canvas.drawImage(Game.images[89], 174 - GameResources.PAD_KEY_W[5] - GameResources.HINT_W[1] - GameResources.HINT_W[0], this.panelY + this.scrollAdjust + 5 + 1);
        // The first test reduces to scrollAdjust >= 0.
        if (this.panelY <= this.panelY + this.scrollAdjust && this.frameCounter < 4) {
            Game.fontRenderer.drawTextWrapped(this.canvas, 0, Game.strings[490], 168, this.panelY + this.scrollAdjust - 5, 176, 69);
        }
    }
    
    /**
     * Scales value out of max into a bar of width pixels. The percentage is truncated before scaling.
     * Example: 250 of 500 into 46 gives 50 percent, then 5000 * 46 / 10000 = 23. A value of 0 returns
     * 0 without dividing, so max can only be 0 when value is 0 as well.
     */
    private static int barWidth(final int value, final int max, final int width) {
        if (value != 0) {
            int percent;
            // A value above max gives a bar wider than width. Example: 600 of 500 is 12000 after
            // scaling, so 12000 * 46 / 10000 = 55. Small values lose precision: 1 of 3 gives 3300,
            // which is 5 pixels at width 17.
            return (percent = value * 100 / max * 100) * width / 10000;
        }
        return 0;
    }
    
    /**
     * Copies the player's values into row 0 for paint. The changed flag [14] is computed before
     * the copy, so it compares against the previous call; only hit points, turn order, deck size
     * and delay count as changes.
     */
    public final void bindUnit(final Player2 player) {
        if (this.unitStats[0][0] != player.hitPoints || this.unitStats[0][5] != player.turnOrder || this.unitStats[0][6] != player.deck.selected.size() || this.unitStats[0][4] != player.delay) {
            this.unitStats[0][14] = 1;
        }
        else {
            this.unitStats[0][14] = 0;
        }
        this.unitStats[0][0] = player.hitPoints;
        this.unitStats[0][1] = player.deck.available.size();
        this.unitStats[0][2] = player.turnPhase;
        this.unitStats[0][3] = player.readyPhase;
        this.unitStats[0][4] = player.delay;
        this.unitStats[0][5] = player.turnOrder;
        this.unitStats[0][6] = player.deck.selected.size();
        // Stored in screen coordinates by subtracting the world scroll offset.
        this.unitStats[0][7] = player.posX - GameWorld.offsetX;
        this.unitStats[0][8] = player.posY - GameWorld.offsetY;
        this.unitStats[0][9] = Player2.mesh.getSequenceWidth(player.animator.sequence);
        this.unitStats[0][10] = Player2.mesh.getSequenceHeight(player.animator.sequence);
        this.unitStats[0][11] = player.maxHitPoints;
        // Kind -1 marks the player row; monster rows hold their type.
        this.unitStats[0][15] = -1;
        this.isWeaponA = (Player2.mode == 3 || Player2.mode == 7);
        this.isWeaponB = (Player2.mode == 2 || Player2.mode == 14);
        this.isSelectedItem = player.isFrozen;
        this.isFree = player.canGrab;
        this.isDisabled = player.animating;
        this.isPaused = player.attacking;
        this.selectedSlot = player.selectedSlot;
        // The player's own array is stored, not a copy, so later changes to it show in the header.
        this.slotExtra = player.slotItems;
        this.useSecondary = player.isAltSkin;
        // Skipped for an empty deck, so itemIds keeps the last non-empty list.
        if (player.deck.selected.size() > 0) {
            this.itemIds = new Integer[player.deck.selected.size()];
            if (player.deck.selected.size() > 0) {
                player.deck.selected.copyInto(this.itemIds);
            }
        }
        // The description is rebuilt only when the cursor is valid and the current deck entry
        // differs from the one seen last time; a rebuild also restarts the hint rotation and the
        // idle timer.
        if (player.deck.cursor != -1 && player.deck.current() != -1 && this.lastItemIndex != player.deck.current()) {
            this.itemIndex = player.deck.cursor;
            this.hintIndex = 0;
            this.idleStart = 0L;
            Game.fontRenderer.setSpacing(1);
            String string = Game.strings[ItemTable.items[this.itemIds[this.itemIndex].intValue()].descriptionIndex];
            // For action 2 items a percentage line is placed in front of the description. Lines are
            // joined with '|'.
            if (ItemTable.items[this.itemIds[this.itemIndex].intValue()].action == 2) {
                string = Game.strings[500] + ":" + ItemTable.items[this.itemIds[this.itemIndex].intValue()].percent + "%|" + string;
            }
            // For type 0, action 1 items, a power line is added. It gets an "x stack" suffix
            // only when uses is above 1, and a chance line follows it.
            if (ItemTable.items[this.itemIds[this.itemIndex].intValue()].action == 1 && ItemTable.items[this.itemIds[this.itemIndex].intValue()].type == 0) {
                string = Game.strings[498] + ":" + ItemTable.items[this.itemIds[this.itemIndex].intValue()].power + ((ItemTable.items[this.itemIds[this.itemIndex].intValue()].uses > 1) ? (" x " + ItemTable.items[this.itemIds[this.itemIndex].intValue()].uses) : "") + "|" + Game.strings[499] + ":" + ItemTable.items[this.itemIds[this.itemIndex].intValue()].chance + "%|" + string;
            }
            // Uppercased and wrapped in font 1 to the card's text width (cardWidth - 12), with 4
            // passed as the wrap limit; drawItemCard shows one element at a time.
            this.hintLines = Game.fontRenderer.wrapText(1, string.toUpperCase(), this.cardWidth - 10 - 2, 4);
            Game.fontRenderer.resetSpacing();
        }
        // lastItemIndex holds the value from current(), not the list index. The comparison
        // above depends on this.
        this.lastItemIndex = player.deck.current();
        // The cursor is copied on every call, even when the description was not rebuilt.
        this.itemIndex = player.deck.cursor;
    }
    
    /**
     * Copies each monster into row i + 1. Types 6, 7 and 9 are skipped, so their rows keep
     * whatever they held before; the changed flag follows the same rule as in bindUnit.
     */
    public final void bindSlots(final Monster[] monsters) {
        for (int i = 0; i < monsters.length; ++i) {
            if (monsters[i].type != 6 && monsters[i].type != 7 && monsters[i].type != 9) {
                if (this.unitStats[i + 1][0] != monsters[i].hitPoints || this.unitStats[i + 1][5] != monsters[i].turnOrder || this.unitStats[i + 1][6] != monsters[i].deck.selected.size() || this.unitStats[i + 1][4] != monsters[i].delay) {
                    this.unitStats[i + 1][14] = 1;
                }
                else {
                    this.unitStats[i + 1][14] = 0;
                }
                // Column 12 and column 11 both receive maxHitPoints.
                this.unitStats[i + 1][12] = monsters[i].maxHitPoints;
                this.unitStats[i + 1][0] = monsters[i].hitPoints;
                this.unitStats[i + 1][1] = monsters[i].deck.available.size();
                this.unitStats[i + 1][2] = monsters[i].actionMode;
                this.unitStats[i + 1][3] = monsters[i].moveSpeed;
                this.unitStats[i + 1][4] = monsters[i].delay;
                this.unitStats[i + 1][5] = monsters[i].turnOrder;
                this.unitStats[i + 1][6] = monsters[i].deck.selected.size();
                // Type 5 is shifted left by half its sprite width. Example: a width of 40 moves x
                // 20 pixels left.
                if (monsters[i].type == 5) {
                    this.unitStats[i + 1][7] = monsters[i].posX - GameWorld.offsetX - monsters[i].mesh.getSequenceWidth(monsters[i].animator.sequence) / 2;
                }
                else {
                    this.unitStats[i + 1][7] = monsters[i].posX - GameWorld.offsetX;
                }
                this.unitStats[i + 1][8] = monsters[i].posY - GameWorld.offsetY;
                this.unitStats[i + 1][9] = monsters[i].mesh.getSequenceWidth(monsters[i].animator.sequence);
                this.unitStats[i + 1][10] = monsters[i].mesh.getSequenceHeight(monsters[i].animator.sequence);
                this.unitStats[i + 1][11] = monsters[i].maxHitPoints;
                this.unitStats[i + 1][15] = monsters[i].type;
            }
        }
    }
    
    /**
     * Draws the player icon and label, a health bar of unitStats[0][0] out of a fixed 500 over 46
     * pixels, the two slot icons and the [2]/[3] counter. Example: 250 hit points give a 23-pixel
     * fill, drawn 22 pixels wide.
     */
    private void drawHeader() {
        final int iconWidth = Game.imageWidths[43];
        final int iconHeight = Game.imageHeights[43];
        final int fontH = Game.fontRenderer.lineHeight(0);
        final int x = 0 + iconWidth / 8;
        this.canvas.setClip(x, 3 + fontH / 2, iconWidth, iconHeight);
        if (this.useSecondary) {
            this.canvas.drawImage(Game.images[44], x, 3 + fontH / 2);
            Game.fontRenderer.drawText(this.canvas, 0, Game.strings[467], x, 3, 19);
        }
        else {
            this.canvas.drawImage(Game.images[43], x, 3 + fontH / 2);
            Game.fontRenderer.drawText(this.canvas, 0, Game.strings[466], x, 3, 19);
        }
        // The bar starts after the width of string 466, even when the alternate label 467 is
        // shown.
        final int barX = x + Game.fontRenderer.measureWidth(0, Game.strings[466]);
        final int filled = barWidth(this.unitStats[0][0], 500, 46);
        this.canvas.setClip(barX, 3, 46, 13);
        this.canvas.setColor(0);
        this.canvas.fillRect(barX, 3, 46, 13);
        this.canvas.setColor(13421772);
        this.canvas.fillRect(barX, 3, filled - 1, 12);
        this.canvas.setColor(0);
        this.canvas.drawRect(barX, 3, 46, 13);
        this.canvas.setColor(16777215);
        this.canvas.drawRect(barX + 1, 4, 43, 10);
        this.canvas.setColor(0);
        this.canvas.drawRect(barX + 2, 5, 41, 8);
        // Each filled slot draws its item type's frame from sheet 90, centered in a cell
        // CATEGORY_W[1] wide, with cell i starting i cells right of the bar. In state 9 while
        // selecting, the chosen slot is skipped here and blinked below with the current item's
        // icon.
        for (int i = 0; i < 2; ++i) {
            if (this.slotExtra[i] != -1 && (this.currentState != 9 || !this.selecting || i != this.selectedSlot)) {
                this.canvas.setClip(barX + (GameResources.CATEGORY_W[1] / 2 - GameResources.CATEGORY_W[0 + ItemTable.items[this.slotExtra[i]].type] / 2) + i * GameResources.CATEGORY_W[1], 17 - (6 - fontH / 2), GameResources.CATEGORY_W[0 + ItemTable.items[this.slotExtra[i]].type], 12);
                this.canvas.drawImage(Game.images[90], barX + (GameResources.CATEGORY_W[1] / 2 - GameResources.CATEGORY_W[0 + ItemTable.items[this.slotExtra[i]].type] / 2) + i * GameResources.CATEGORY_W[1] - GameResources.CATEGORY_X[0 + ItemTable.items[this.slotExtra[i]].type], 17 - (6 - fontH / 2));
            }
        }
        if (this.currentState == 9 && this.selecting && this.frameCounter < 4) {
            this.canvas.setClip(barX + (GameResources.CATEGORY_W[1] / 2 - GameResources.CATEGORY_W[0 + ItemTable.items[this.itemIds[this.itemIndex].intValue()].type] / 2) + this.selectedSlot * GameResources.CATEGORY_W[1], 17 - (6 - fontH / 2), GameResources.CATEGORY_W[0 + ItemTable.items[this.itemIds[this.itemIndex].intValue()].type], 12);
            this.canvas.drawImage(Game.images[90], barX + (GameResources.CATEGORY_W[1] / 2 - GameResources.CATEGORY_W[0 + ItemTable.items[this.itemIds[this.itemIndex].intValue()].type] / 2) + this.selectedSlot * GameResources.CATEGORY_W[1] - GameResources.CATEGORY_X[0 + ItemTable.items[this.itemIds[this.itemIndex].intValue()].type], 17 - (6 - fontH / 2));
        }
        this.canvas.setClip(barX, fontH + 18, 46, fontH);
        // Counter text is right-aligned at the bar's right edge.
        Game.fontRenderer.drawText(this.canvas, 0, this.unitStats[0][2] + "/" + this.unitStats[0][3], barX + 46, 17, 21);
    }
    
    /**
     * Renders a 17 by 29 image only when changed is non-zero: a 5-pixel bar of value against
     * maxValue, then three icon rows from sheet 45 with itemCount, subtype and level
     * right-aligned; paint passes columns 6, 4 and 5 for these. The image goes to the shadow
     * sprite for slot 0 and to actor sprite slot - 1 otherwise.
     */
    private void drawUnitDetails(final int x, final int y, final int width, final int height, final int value, final int maxValue, final int itemCount, final int subtype, final int level, final int weight, final int changed, final int slot) {
        if (changed != 0) {
            // A new image is created each time something changed; unchanged rows keep the last
            // image set on their sprite.
            final Image image = Image.createImage(17, 29);
            final Painter painter = new Painter(image.getGraphics());
            final int filled = barWidth(value, maxValue, 17);
            painter.setClip(0, 0, 17, 29);
            painter.setColor(0);
            painter.fillRect(0, 0, 17, 29);
            painter.setColor(16777215);
            painter.fillRect(0, 0, filled, 5);
            painter.setColor(0);
            painter.drawRect(0, 0, 16, 5);
            painter.setClip(1, 5, GameResources.STAT_W[2], 8);
            painter.drawImage(Game.images[45], 1 - GameResources.STAT_X[2], 5);
            Game.fontRenderer.setSpacing(1);
            Game.fontRenderer.drawText(painter, 2, "" + itemCount, 16, 13, 69);
            painter.setClip(1, 13, GameResources.STAT_W[3], 8);
            painter.drawImage(Game.images[45], 1 - GameResources.STAT_X[3], 13);
            Game.fontRenderer.drawText(painter, 2, "" + subtype, 16, 21, 69);
            painter.setClip(1, 21, GameResources.STAT_W[4], 8);
            painter.drawImage(Game.images[45], 1 - GameResources.STAT_X[4], 21);
            Game.fontRenderer.drawText(painter, 2, "" + level, 16, 29, 69);
            Game.fontRenderer.resetSpacing();
            if (slot == 0) {
                Game.gameScene.shadowSprite.setImage(image, false);
                return;
            }
            Game.gameScene.actorSprites[slot - 1].setImage(image, false);
        }
    }
    
    /**
     * Resets the lists first, then loads MAIN_MENU as the top list with labels 46 + (id - first
     * id). Example: ids 2, 3, 4 get labels 46, 47, 48. lastAction 0 marks the top level.
     */
    public final void showMainMenu() {
        this.closeMenu();
        this.leftPad = 5;
        // Example: leftPad 5 gives 2 * 105 / 20 = 10, and labelX starts at -105, left of the
        // screen.
        this.scrollStep = 2 * (this.leftPad + 1 + 99) / 20;
        if (this.scrollStep == 0) {
            this.scrollStep = 1;
        }
        this.labelX = -(this.leftPad + 1 + 99);
        this.finished = true;
        MenuScreen.selectorIds = null;
        MenuScreen.optionIds = new int[GameResources.MAIN_MENU.length];
        for (int i = 0; i < GameResources.MAIN_MENU.length; ++i) {
            MenuScreen.optionIds[i] = GameResources.MAIN_MENU[i];
        }
        MenuScreen.optionLabels = new int[GameResources.MAIN_MENU.length];
        for (int i = 0; i < GameResources.MAIN_MENU.length; ++i) {
            MenuScreen.optionLabels[i] = 46 + (MenuScreen.optionIds[i] - MenuScreen.optionIds[0]);
        }
        MenuScreen.subIds = null;
        MenuScreen.subLabels = null;
        this.inSubmenu = false;
        this.optionsOpen = true;
        this.lastAction = 0;
    }
    
    /**
     * Drops every static list, resets the cursors and origin to 0 and asks Painter to collect
     * garbage. showMainMenu and showItemActions call it before loading new lists.
     */
    public final void closeMenu() {
        this.labelX = 0;
        this.labelY = 0;
        this.scrollStep = 0;
        MenuScreen.optionIds = null;
        MenuScreen.subIds = null;
        MenuScreen.optionLabels = null;
        MenuScreen.subLabels = null;
        this.selectedIndex = 0;
        this.subSelectedIndex = 0;
        this.lastAction = -1;
        this.inSubmenu = false;
        this.optionsOpen = false;
        MenuScreen.selectorIds = null;
        Painter.collectGarbage();
    }
    
    /**
     * Draws a vertical list: a labelColor frame, a black body, each label in font 3, then the
     * selected row again in font 2 with the marker from image 46. The body fits the label with the
     * most characters (ties go to the later one), measured in font 2, with "__" added except in
     * state 7. Example: leftPad 5, marker 8 and text 60 give 5 + 1 + 6 + 8 + 60 = 80.
     */
    private void drawOptionMenu(final int selected, final int[] ids, final int[] labels, final boolean inactive) {
        if (ids != null) {
            final int rowH = Game.imageHeights[46];
            final int markerW = Game.imageWidths[46] / 2;
            final int fontH = Game.fontRenderer.lineHeight(1);
            int longest = 0;
            int longestIndex = 0;
            final int menuH = (ids != null ? ids.length : 1) * rowH;
            for (int i = 0; i < labels.length; ++i) {
                if (Game.strings[labels[i]].length() >= longest) {
                    longestIndex = i;
                    longest = Game.strings[labels[i]].length();
                }
            }
            int textWidth;
            if (this.currentState == 7) {
                textWidth = Game.fontRenderer.measureWidth(2, Game.strings[labels[longestIndex]]);
            }
            else {
                textWidth = Game.fontRenderer.measureWidth(2, Game.strings[labels[longestIndex]] + "__");
            }
            final int menuW = this.leftPad + 1 + 6 + markerW + textWidth;
            this.canvas.setColor(this.labelColor);
            this.canvas.setClip(this.labelX, this.labelY - 2, menuW + 2, menuH + 4);
            this.canvas.fillRect(this.labelX, this.labelY - 2, menuW + 2, menuH + 4);
            this.canvas.setColor(this.labelColor);
            this.canvas.setColor(0);
            this.canvas.setClip(this.labelX + this.leftPad, this.labelY, menuW - this.leftPad, menuH);
            this.canvas.fillRect(this.labelX + this.leftPad, this.labelY, menuW - this.leftPad, menuH);
            if (ids != null) {
                for (int i = 0; i < ids.length; ++i) {
                    String label = Game.strings[labels[i]].toUpperCase();
                    // Ids 7, 6 and 8 append string 1 or 2 depending on the music, effects and
                    // vibration settings, and id 4 appends the difficulty number. The same rules
                    // repeat for the selected row below.
                    if (ids[i] == 7) {
                        if (AudioPlayer.musicEnabled) {
                            label = Game.strings[labels[i]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[labels[i]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 6) {
                        if (AudioPlayer.effectsEnabled) {
                            label = Game.strings[labels[i]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[labels[i]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 8) {
                        if (Game.vibrationEnabled) {
                            label = Game.strings[labels[i]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[labels[i]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 4) {
                        label = Game.strings[labels[i]].toUpperCase() + " " + Game.difficulty;
                    }
                    Game.fontRenderer.drawText(this.canvas, 3, label, this.labelX + this.leftPad + 1 + markerW + 3, this.labelY + rowH * i + (rowH / 2 - fontH / 2), 19);
                }
                // A cursor past the end draws no highlight.
                if (selected < ids.length) {
                    String label = Game.strings[labels[selected]].toUpperCase();
                    if (ids[selected] == 7) {
                        if (AudioPlayer.musicEnabled) {
                            label = Game.strings[labels[selected]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[labels[selected]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 6) {
                        if (AudioPlayer.effectsEnabled) {
                            label = Game.strings[labels[selected]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[labels[selected]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 8) {
                        if (Game.vibrationEnabled) {
                            label = Game.strings[labels[selected]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[labels[selected]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 4) {
                        label = Game.strings[labels[selected]].toUpperCase() + " " + Game.difficulty;
                    }
                    this.canvas.setColor(this.labelColor);
                    // Selected row: the leftPad strip in labelColor, then a black bar textWidth
                    // wide behind the redrawn label.
                    this.canvas.setClip(this.labelX, this.labelY + rowH * selected, this.leftPad, rowH);
                    this.canvas.fillRect(this.labelX, this.labelY + rowH * selected, this.leftPad, rowH);
                    this.canvas.setColor(0);
                    this.canvas.setClip(this.labelX + this.leftPad, this.labelY + rowH * selected, textWidth, rowH);
                    this.canvas.fillRect(this.labelX + this.leftPad, this.labelY + rowH * selected, textWidth, rowH);
                    Game.fontRenderer.drawText(this.canvas, 2, label, this.labelX + this.leftPad + 1 + markerW + 3, this.labelY + rowH * selected + (rowH / 2 - fontH / 2), 19);
                    // inactive hides the marker; the marker image is clipped to its left half.
                    if (!inactive) {
                        this.canvas.setClip(this.labelX + this.leftPad + 1, this.labelY + rowH * selected, markerW, rowH);
                        this.canvas.drawImage(Game.images[46], this.labelX + this.leftPad + 1, this.labelY + rowH * selected);
                    }
                }
            }
        }
    }
    
    /**
     * Works like drawOptionMenu, but is placed row rows below the list origin and shifted right by
     * markerW, and reads labels from the static subLabels rather than a parameter. Width is padded
     * with "_OFF", there is no difficulty case, and the marker is always drawn. Example: rowH 12
     * and row 2 start it 24 pixels down.
     */
    private void drawSubMenu(final int selected, final int[] ids, final int row) {
        if (ids != null) {
            final int rowH = Game.imageHeights[46];
            final int markerW = Game.imageWidths[46] / 2;
            final int fontH = Game.fontRenderer.lineHeight(1);
            final int offsetY = rowH * row;
            int longest = 0;
            int longestIndex = 0;
            final int menuH = (ids != null ? ids.length : 1) * rowH;
            for (int i = 0; i < MenuScreen.subLabels.length; ++i) {
                if (Game.strings[MenuScreen.subLabels[i]].length() >= longest) {
                    longestIndex = i;
                    longest = Game.strings[MenuScreen.subLabels[i]].length();
                }
            }
            final int textWidth = Game.fontRenderer.measureWidth(2, Game.strings[MenuScreen.subLabels[longestIndex]] + "_OFF");
            final int menuW = this.leftPad + 1 + 6 + markerW + textWidth;
            this.canvas.setColor(this.labelColor);
            this.canvas.setClip(this.labelX + markerW, this.labelY + offsetY - 2, menuW + 2, menuH + 4);
            this.canvas.fillRect(this.labelX + markerW, this.labelY + offsetY - 2, menuW + 2, menuH + 4);
            this.canvas.setColor(0);
            this.canvas.setClip(this.labelX + this.leftPad + (markerW - 1), this.labelY + offsetY, menuW - this.leftPad, menuH);
            this.canvas.fillRect(this.labelX + this.leftPad, this.labelY + offsetY, menuW - this.leftPad + (markerW - 1), menuH);
            if (ids != null) {
                for (int i = 0; i < ids.length; ++i) {
                    String label = Game.strings[MenuScreen.subLabels[i]].toUpperCase();
                    if (ids[i] == 7) {
                        if (AudioPlayer.musicEnabled) {
                            label = Game.strings[MenuScreen.subLabels[i]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[MenuScreen.subLabels[i]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 6) {
                        if (AudioPlayer.effectsEnabled) {
                            label = Game.strings[MenuScreen.subLabels[i]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[MenuScreen.subLabels[i]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[i] == 8) {
                        if (Game.vibrationEnabled) {
                            label = Game.strings[MenuScreen.subLabels[i]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[MenuScreen.subLabels[i]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    Game.fontRenderer.drawText(this.canvas, 3, label, this.labelX + this.leftPad + 1 + 2 * (markerW - 1) + 3, this.labelY + rowH * i + offsetY + (rowH / 2 - fontH / 2), 19);
                }
                if (selected < ids.length) {
                    String label = Game.strings[MenuScreen.subLabels[selected]].toUpperCase();
                    this.canvas.setClip(this.labelX + this.leftPad + 1 + markerW - 1, this.labelY + rowH * selected + offsetY, markerW, rowH);
                    this.canvas.drawImage(Game.images[46], this.labelX + this.leftPad + 1 + markerW - 1, this.labelY + rowH * selected + offsetY);
                    if (ids[selected] == 7) {
                        if (AudioPlayer.musicEnabled) {
                            label = Game.strings[MenuScreen.subLabels[selected]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[MenuScreen.subLabels[selected]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 6) {
                        if (AudioPlayer.effectsEnabled) {
                            label = Game.strings[MenuScreen.subLabels[selected]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[MenuScreen.subLabels[selected]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    if (ids[selected] == 8) {
                        if (Game.vibrationEnabled) {
                            label = Game.strings[MenuScreen.subLabels[selected]].toUpperCase() + " " + Game.strings[1].toUpperCase();
                        }
                        else {
                            label = Game.strings[MenuScreen.subLabels[selected]].toUpperCase() + " " + Game.strings[2].toUpperCase();
                        }
                    }
                    Game.fontRenderer.drawText(this.canvas, 2, label, this.labelX + this.leftPad + 1 + 2 * (markerW - 1) + 3, this.labelY + rowH * selected + offsetY + (rowH / 2 - fontH / 2), 19);
                }
            }
        }
    }
    
    /**
     * Draws a percent bar at the top right on the canvas from the last paint. The fill is percent
     * * 57 / 100 pixels and alternates colours every 4 frames. Example: 40 gives 22 pixels. Label
     * string 491 and the percent text sit below the bar.
     */
    public final void drawProgress(final int percent) {
        this.canvas.setClip(80, 3, 58, 8);
        this.canvas.setColor(16711680);
        this.canvas.fillRect(80, 3, 58, 8);
        this.canvas.setColor(0);
        this.canvas.fillRect(80, 3, 58, 8);
        if (this.frameCounter < 4) {
            this.canvas.setColor(16711680);
        }
        else {
            this.canvas.setColor(11480367);
        }
        this.canvas.fillRect(80, 3, percent * 57 / 100, 7);
        this.canvas.setColor(0);
        this.canvas.drawRect(80, 3, 58, 8);
        this.canvas.setColor(16777215);
        this.canvas.drawRect(81, 4, 55, 5);
        this.canvas.setColor(0);
        this.canvas.drawRect(82, 5, 53, 3);
        Game.fontRenderer.drawText(this.canvas, 0, Game.strings[491], 80, 12, 3);
        Game.fontRenderer.drawText(this.canvas, 0, percent + "%", 138, 12, 5);
    }
    
    public final void startSelecting() {
        this.selecting = true;
    }
    
    public final void stopSelecting() {
        this.selecting = false;
    }
    
    /**
     * Copies ids, so later changes to the caller's array do not reach the stats list; null clears
     * the list. Scroll always restarts at the top.
     */
    public final void setStats(final int delay, final int kills, final int alarms, final int bonus, final int funds, final int itemsFound, final int itemsTotal, final int[] ids) {
        this.delay = delay;
        this.kills = kills;
        this.alarms = alarms;
        this.bonus = bonus;
        this.funds = funds;
        this.itemsFound = itemsFound;
        this.itemsTotal = itemsTotal;
        this.listScroll = 0;
        if (ids != null) {
            this.listIds = new int[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                this.listIds[i] = ids[i];
            }
            return;
        }
        this.listIds = null;
    }
    
    public final void clearStats() {
        this.delay = 0;
        this.kills = 0;
        this.alarms = 0;
        this.bonus = 0;
        this.funds = 0;
        this.itemsFound = 0;
        this.itemsTotal = 0;
        this.listIds = null;
        this.listScroll = 0;
    }
    
    /**
     * listIds must be non-null. Scrolling happens only with more than 9 entries and stops when the
     * last entry is on screen. Example: 12 entries allow listScroll 0 to 3.
     */
    public final void scrollStatsDown() {
        if (this.listIds.length > 9) {
            ++this.listScroll;
            if (this.listScroll + 9 > this.listIds.length) {
                this.listScroll = this.listIds.length - 9;
            }
        }
    }
    
    /**
     * Counterpart of scrollStatsDown, stopping at 0.
     */
    public final void scrollStatsUp() {
        if (this.listIds.length > 9) {
            --this.listScroll;
            if (this.listScroll < 0) {
                this.listScroll = 0;
            }
        }
    }
    
    /**
     * Full-screen stats page: a header band with string 529, seven label/value rows from y 30 to
     * 90, then up to 9 item names from listScroll, centered at x 88 from y 100. y tracks the row
     * position, so the list and its lower arrow follow the fixed rows.
     */
    private void paintStats() {
        Game.fontRenderer.setSpacing(1);
        final int fontH = Game.fontRenderer.lineHeight(2);
        int y = 0;
        this.canvas.setClip(0, 0, 176, 208);
        this.canvas.setColor(0);
        this.canvas.fillRect(0, 0, 176, 208);
        this.canvas.setClip(0, 0, 176, 20);
        this.canvas.setColor(255);
        this.canvas.fillRect(0, 0, 176, 20);
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[529], 10, 10, 35);
        y += 30;
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[530], 10, 30, 19);
        Game.fontRenderer.drawText(this.canvas, 2, "" + this.delay, 166, 30, 21);
        y += 10;
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[531], 10, 40, 19);
        Game.fontRenderer.drawText(this.canvas, 2, "" + this.kills, 166, 40, 21);
        y += 10;
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[532], 10, 50, 19);
        Game.fontRenderer.drawText(this.canvas, 2, "" + this.alarms, 166, 50, 21);
        y += 10;
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[533], 10, 60, 19);
        Game.fontRenderer.drawText(this.canvas, 2, "" + this.bonus, 166, 60, 21);
        y += 10;
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[534], 10, 70, 19);
        Game.fontRenderer.drawText(this.canvas, 2, "" + this.funds, 166, 70, 21);
        y += 10;
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[555], 10, 80, 19);
        Game.fontRenderer.drawText(this.canvas, 2, this.itemsFound + "/" + this.itemsTotal, 166, 80, 21);
        y += 10;
        int count;
        if (this.listIds != null) {
            count = this.listIds.length;
        }
        else {
            count = 0;
        }
        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[546], 10, 90, 19);
        Game.fontRenderer.drawText(this.canvas, 2, "" + count, 166, 90, 21);
        y += 10;
        this.canvas.setClip(0, 0, 176, 208);
        if (this.listIds != null) {
            int end;
            if ((end = this.listIds.length) > 9) {
                end = this.listScroll + 9;
                // Up triangle at y 100 to 104, with rows 1 to 9 pixels wide, shown only when
                // scrolled down.
                if (this.listScroll > 0) {
                    this.canvas.setColor(16777215);
                    for (int i = 1; i <= 5; ++i) {
                        this.canvas.fillRect(161 - i - 1, 100 + (i - 1), i * 2 - 1, 1);
                    }
                }
            }
            for (int i = this.listScroll; i < end; ++i) {
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[ItemTable.items[this.listIds[i]].nameIndex].toUpperCase(), 88, y, 25);
                y += fontH;
            }
            // Down triangle below the last name, widest at the top, shown while more entries
            // follow.
            if (this.listIds.length > 9 && this.listScroll + 9 < this.listIds.length) {
                this.canvas.setColor(16777215);
                for (int i = 1; i <= 5; ++i) {
                    this.canvas.fillRect(161 - i - 1, y - (i - 1), i * 2 - 1, 1);
                }
            }
        }
        Game.fontRenderer.resetSpacing();
    }
    
    /**
     * Applies one key press to a list and returns the new cursor; locked returns index unchanged.
     * Bit 0x1 moves up and 0x4 down, both wrapping. Example: index 0 in a 4-entry list moves up to
     * 3. Without 0x10 or 0x200 only 0x100 (back) is handled; with either, the entry under the
     * cursor is activated. Every handled key is cleared, so a press acts once.
     */
    private int handleMenuKeys(int index, final int[] ids, final boolean locked) {
        if (!locked) {
            if ((Game.keyState & 0x1) != 0x0) {
                if (--index < 0) {
                    index = ids.length - 1;
                }
                Game.clearKeys();
            }
            else if ((Game.keyState & 0x4) != 0x0) {
                ++index;
                if (index > ids.length - 1) {
                    index = 0;
                }
                Game.clearKeys();
            }
            else if ((Game.keyState & 0x10) == 0x0 && (Game.keyState & 0x200) == 0x0) {
                if ((Game.keyState & 0x100) != 0x0) {
                    // Back from the options submenu reloads the top list (the pause list in state
                    // 16, else the main list) and drops the submenu. inSubmenu is cleared first,
                    // so loadMenu writes the top-level arrays. The returned 0 becomes
                    // subSelectedIndex in updateMenu, which then returns 0 because subIds is null.
                    if (this.lastAction != 0) {
                        this.inSubmenu = false;
                        if (this.currentState == 16) {
                            loadMenu(GameResources.PAUSE_MENU, 47, this.inSubmenu);
                        }
                        else {
                            loadMenu(GameResources.MAIN_MENU, 46, this.inSubmenu);
                        }
                        MenuScreen.subIds = null;
                        MenuScreen.subLabels = null;
                        this.subSelectedIndex = 0;
                        index = 0;
                        this.lastAction = 0;
                    }
                    else {
                        this.inSubmenu = false;
                    }
                    Game.clearKeys();
                }
            }
            else {
                switch (ids[index]) {
                    case 3:
                        this.lastAction = 3;
                        this.inSubmenu = true;
                        loadMenu(GameResources.OPTIONS_MENU, 54, this.inSubmenu);
                        break;
                    case 4:
                        // Difficulty cycles 1, 2, 3, 1, and the game speed follows it.
                        if (++Game.difficulty > 3) {
                            Game.difficulty = 1;
                        }
                        Game.gameScene.setGameSpeed(Game.difficulty);
                        break;
                    case 6:
                        Game.soundPlayer.toggleEffects();
                        break;
                    case 7:
                        Game.soundPlayer.toggleMusic();
                        // Turning music on plays a sound right away.
                        if (AudioPlayer.musicEnabled) {
                            Game.soundPlayer.play(0, 13, 0);
                        }
                        break;
                    case 8:
                        Game.toggleVibration();
                        // Turning vibration on buzzes once with 200.
                        if (Game.vibrationEnabled) {
                            Game.vibrate(200);
                        }
                        break;
                    default:
                        break;
                }
                Game.clearKeys();
            }
        }
        return index;
    }
    
    /**
     * Copies ids into the submenu or the top-level static pair, and derives each label as
     * labelBase plus its distance from the first id. Example: base 54 with ids 6, 7, 8 gives 54,
     * 55, 56.
     */
    private static void loadMenu(final int[] ids, final int labelBase, final boolean submenu) {
        if (submenu) {
            MenuScreen.subIds = new int[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                MenuScreen.subIds[i] = ids[i];
            }
            MenuScreen.subLabels = new int[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                MenuScreen.subLabels[i] = labelBase + (MenuScreen.subIds[i] - MenuScreen.subIds[0]);
            }
            return;
        }
        MenuScreen.optionIds = new int[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            MenuScreen.optionIds[i] = ids[i];
        }
        MenuScreen.optionLabels = new int[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            MenuScreen.optionLabels[i] = labelBase + (MenuScreen.optionIds[i] - MenuScreen.optionIds[0]);
        }
    }
    
    /**
     * The top list is handled first (locked while a submenu is open), then the submenu. Returns
     * the id under the active cursor, or 0 if the submenu was just closed. optionIds must be
     * loaded when no submenu is open.
     */
    public final int updateMenu() {
        this.selectedIndex = this.handleMenuKeys(this.selectedIndex, MenuScreen.optionIds, this.inSubmenu);
        if (this.inSubmenu) {
            this.subSelectedIndex = this.handleMenuKeys(this.subSelectedIndex, MenuScreen.subIds, false);
            if (MenuScreen.subIds != null) {
                return MenuScreen.subIds[this.subSelectedIndex];
            }
            return 0;
        }
        return MenuScreen.optionIds[this.selectedIndex];
    }
    
    /**
     * Caches image sizes from Game.imageWidths and Game.imageHeights. The vertical layout (tileHeight,
     * panelY, pageSize) is derived from these values.
     */
    public final void loadMetrics() {
        // Images 52 and 68 size the card icon and card, 60 and 73 the strip icon and tile.
        this.cardIconWidth = Game.imageWidths[52];
        this.cardIconHeight = Game.imageHeights[52];
        this.tileIconWidth = Game.imageWidths[60];
        this.tileWidth = Game.imageWidths[73];
        this.cardWidth = Game.imageWidths[68];
        this.tileHeight = Game.imageHeights[73];
        this.cardHeight = Game.imageHeights[68];
    }
    
    /**
     * The action list sits just above the item strip. If no actions are loaded, it moves up by
     * only 1 pixel. The list background takes the colour of the item's type, and an unknown
     * type keeps the previous colour.
     */
    private void drawItemActions() {
        // Example: 3 actions with rowH 12 and tileHeight 32 put the list top at 208 - 32 - 15 - 36
        // - 4 = 121, and the list starts 2 pixels right of the card.
        this.labelX = this.cardWidth + 2;
        this.labelY = 208 - this.tileHeight - 15 - (MenuScreen.selectorIds != null ? MenuScreen.selectorIds.length * Game.imageHeights[46] : 1) - 4;
        this.leftPad = 2;
        switch (ItemTable.items[this.itemIds[this.itemIndex].intValue()].type) {
            case 0:
                this.labelColor = 16716947;
                break;
            case 1:
                this.labelColor = 4312599;
                break;
            case 2:
                this.labelColor = 16743936;
                break;
            case 3:
                this.labelColor = 255;
                break;
            case 4:
                this.labelColor = 4473924;
                break;
            default:
                break;
        }
        Game.fontRenderer.setSpacing(2);
        // Colour and origin are set even when buttons are disabled, but the list is drawn only
        // when they are enabled.
        if (this.buttonsEnabled) {
            this.drawOptionMenu(this.selectedIndex, MenuScreen.selectorIds, MenuScreen.selectorTextIds, false);
        }
        Game.fontRenderer.resetSpacing();
    }
    
    /**
     * Runs the shared key handler on the action list and returns the selected action id. A
     * horizontal key bit (0x2 or 0x8) puts the cursor back on the first action. selectorIds must
     * be non-null.
     */
    public final int updateItemActions() {
        this.selectedIndex = this.handleMenuKeys(this.selectedIndex, MenuScreen.selectorIds, false);
        if ((Game.keyState & 0x2) != 0x0 || (Game.keyState & 0x8) != 0x0) {
            this.selectedIndex = 0;
        }
        return MenuScreen.selectorIds[this.selectedIndex];
    }
    
    public static boolean hasItemActions() {
        if (MenuScreen.selectorIds != null) {
            return true;
        }
        return false;
    }
    
    /**
     * closeMenu clears the action list first. A type outside 0 to 4 therefore leaves no
     * actions, and hasItemActions then reports false.
     */
    public final void showItemActions(final int itemId) {
        this.closeMenu();
        // Types 0 and 2 have fixed lists. Types 1 and 3 use the KIND2 list for action 2, type 4
        // uses VARIANT0 when behaviour is 0, and the other cases of those types fall back to
        // ITEM_ACTIONS.
        switch (ItemTable.items[itemId].type) {
            case 0:
                loadItemActions(GameResources.ITEM_ACTIONS, 57);
                return;
            case 1:
                if (ItemTable.items[itemId].action == 2) {
                    loadItemActions(GameResources.ITEM_ACTIONS_KIND2, 57);
                    return;
                }
                loadItemActions(GameResources.ITEM_ACTIONS, 57);
                break;
            case 2:
                loadItemActions(GameResources.ITEM_ACTIONS_CATEGORY2, 57);
                return;
            case 3:
                if (ItemTable.items[itemId].action == 2) {
                    loadItemActions(GameResources.ITEM_ACTIONS_KIND2, 57);
                    return;
                }
                loadItemActions(GameResources.ITEM_ACTIONS, 57);
                return;
            case 4:
                if (ItemTable.items[itemId].behaviour == 0) {
                    loadItemActions(GameResources.ITEM_ACTIONS_VARIANT0, 57);
                    return;
                }
                loadItemActions(GameResources.ITEM_ACTIONS, 57);
                return;
            default:
                break;
        }
    }
    
    /**
     * Text ids are 57 plus each action id, the same offset drawItemCard uses for an item's action
     * label. Example: action 2 reads string 59.
     */
    private static void loadItemActions(final int[] actions, final int labelBase) {
        MenuScreen.selectorIds = new int[actions.length];
        for (int i = 0; i < actions.length; ++i) {
            MenuScreen.selectorIds[i] = actions[i];
        }
        MenuScreen.selectorTextIds = new int[actions.length];
        for (int i = 0; i < actions.length; ++i) {
            MenuScreen.selectorTextIds[i] = 57 + actions[i];
        }
    }
    
    /**
     * Puts panelY at the open position and raises selectorOpen, which the next panel draw turns
     * into scrollAdjust 0.
     */
    public final void slideIn() {
        // One page per 10 pixels of strip height, and never fewer than 1. Example: tileHeight 32 gives
        // (32 - 2) / 10 = 3.
        this.pageSize = (this.tileHeight - 2) / 10;
        this.panelY = 208 - this.tileHeight - 12 - 32;
        if (this.pageSize == 0) {
            this.pageSize = 1;
        }
        MenuScreen.selectorOpen = true;
        MenuScreen.selectorClosed = false;
    }
    
    /**
     * Puts panelY at 159 and raises selectorClosed, which the next panel draw turns into
     * scrollAdjust tileHeight - 30.
     */
    public final void slideOut() {
        this.pageSize = (this.tileHeight - 2) / 10;
        this.panelY = 159;
        if (this.pageSize == 0) {
            this.pageSize = 1;
        }
        MenuScreen.selectorClosed = true;
        MenuScreen.selectorOpen = false;
    }
    
    /**
     * Type picks the tile and background image. Type 3 also picks an icon by behaviour 4, 12
     * or 11. Any other type leaves both images null.
     */
    private void drawItemCard(final int itemId, final int x, final int y) {
        Image background = null;
        Image icon = null;
        switch (ItemTable.items[itemId].type) {
            case 0:
                icon = Game.images[52];
                background = Game.images[68];
                break;
            case 1:
                icon = Game.images[48];
                background = Game.images[66];
                break;
            case 2:
                icon = Game.images[51];
                background = Game.images[67];
                break;
            case 3:
                if (ItemTable.items[itemId].behaviour == 4) {
                    icon = Game.images[53];
                }
                else if (ItemTable.items[itemId].behaviour == 12) {
                    icon = Game.images[54];
                }
                else if (ItemTable.items[itemId].behaviour == 11) {
                    icon = Game.images[55];
                }
                else {
                    icon = Game.images[50];
                }
                background = Game.images[65];
                break;
            case 4:
                icon = Game.images[49];
                background = Game.images[64];
                break;
            default:
                break;
        }
        Game.fontRenderer.setSpacing(1);
        final int fontH = Game.fontRenderer.lineHeight(0);
        // Background and icon come from the type switch. The icon is centered and pushed down a
        // seventh of the spare height. Example: a card 60 high with an icon 32 high puts the icon
        // (60 - 32) / 7 + 1 = 5 pixels down.
        this.canvas.setClip(x, y, this.cardWidth, this.cardHeight);
        this.canvas.drawImage(background, x, y);
        this.canvas.drawImage(icon, x + (this.cardWidth / 2 - this.cardIconWidth / 2) - 1, y + (this.cardHeight - this.cardIconHeight) / 7 + 1);
        Game.fontRenderer.setSpacing(0);
        Game.fontRenderer.measureWidth(0, Game.strings[57 + ItemTable.items[itemId].action].toUpperCase());
        // Action label, string 57 + action, drawn at the icon's top-left; the cost follows in font
        // 4 near the icon's right edge.
        Game.fontRenderer.drawText(this.canvas, 0, Game.strings[57 + ItemTable.items[itemId].action].toUpperCase(), x + ((this.cardWidth - 2) / 2 - this.cardIconWidth / 2), y + (this.cardHeight - this.cardIconHeight) / 7 + 1, 19);
        Game.fontRenderer.measureWidth(0, "" + ItemTable.items[itemId].cost);
        Game.fontRenderer.drawText(this.canvas, 4, "" + ItemTable.items[itemId].cost, x + (this.cardWidth / 2 - this.cardIconWidth / 2) - 2 + this.cardIconWidth - 1, y + this.cardHeight / 3 + 4 - 1, 37);
        Game.fontRenderer.measureWidth(0, Game.strings[ItemTable.items[itemId].nameIndex]);
        String name;
        // Names of one character or less are drawn as they are. Example of the cut: a 12-character
        // name becomes its first 10 characters plus '.'.
        if ((name = Game.strings[ItemTable.items[itemId].nameIndex]).length() > 1) {
            // names longer than ten characters are cut and marked with a dot
            name = Game.strings[ItemTable.items[itemId].nameIndex].substring(0, Game.strings[ItemTable.items[itemId].nameIndex].length() > 10 ? 10 : Game.strings[ItemTable.items[itemId].nameIndex].length()) + (Game.strings[ItemTable.items[itemId].nameIndex].length() > 10 ? "." : "");
        }
        Game.fontRenderer.drawText(this.canvas, 0, name, x + this.cardWidth / 2, y + this.cardHeight / 2 + 4, 41);
        Game.fontRenderer.setSpacing(1);
        // Each idle timeout shows the next hint line, wrapping to 0. With a single line the flag
        // is cleared but idleStart is kept, so the next timer tick raises it again.
        if (this.idleTimedOut) {
            if (this.hintLines.length > 1) {
                ++this.hintIndex;
                if (this.hintIndex > this.hintLines.length - 1) {
                    this.hintIndex = 0;
                }
                this.idleStart = 0L;
            }
            this.idleTimedOut = false;
        }
        // hintLines must already be built by bindUnit.
        Game.fontRenderer.drawTextWrapped(this.canvas, 1, this.hintLines[this.hintIndex], x + 5, y + this.cardHeight / 2 + fontH + 1, this.cardWidth - 10 - 2, 19);
        Game.fontRenderer.resetSpacing();
    }
    
    private void drawSelectedCard(final int itemId) {
        this.drawItemCard(itemId, 0, 208 - this.cardHeight - this.tileHeight - 15);
    }
    
    /**
     * Small tile version of drawItemCard, with the same type and behaviour rules.
     */
    private void drawItemSlot(final int itemId, final int x, final int y) {
        Image background = null;
        Image icon = null;
        switch (ItemTable.items[itemId].type) {
            case 0:
                icon = Game.images[60];
                background = Game.images[73];
                break;
            case 1:
                icon = Game.images[56];
                background = Game.images[71];
                break;
            case 2:
                icon = Game.images[59];
                background = Game.images[72];
                break;
            case 3:
                if (ItemTable.items[itemId].behaviour == 4) {
                    icon = Game.images[61];
                }
                else if (ItemTable.items[itemId].behaviour == 12) {
                    icon = Game.images[62];
                }
                else if (ItemTable.items[itemId].behaviour == 11) {
                    icon = Game.images[63];
                }
                else {
                    icon = Game.images[58];
                }
                background = Game.images[70];
                break;
            case 4:
                icon = Game.images[57];
                background = Game.images[69];
                break;
            default:
                break;
        }
        this.canvas.setClip(x, y, this.tileWidth, this.tileHeight);
        this.canvas.drawImage(background, x, y);
        // The icon is centered in the tile, 3 pixels below its top.
        this.canvas.drawImage(icon, x + (this.tileWidth / 2 - this.tileIconWidth / 2), y + 3);
    }
    
    /**
     * Lays out up to six tile positions along the bottom edge, with the selected card raised at
     * position 2. start shifts the first card so the selection lands there: 1 for three to five or
     * seven or more cards, 0 for six, 2 for one or two. current is the card drawn first, and it
     * advances with wrap.
     */
    private void drawItemStrip(final Integer[] cardIds) {
        final int spare = 176 - 6 * this.tileWidth;
        int gap = 0;
        int margin = 0;
        int start = 0;
        if (cardIds.length >= 3 && cardIds.length != 6) {
            start = 1;
        }
        else if (cardIds.length <= 2) {
            start = 2;
        }
        if (cardIds.length == 1) {
            start = 2;
            this.canScrollItems = true;
            this.cannotUse = false;
        }
        int current;
        // Example: 5 cards, itemIndex 0 and start 1 give current -1 + 5 = 4, so position 1 shows
        // card 4 and position 2 shows card 0.
        if (cardIds.length >= 3) {
            if ((current = this.itemIndex - (2 - start)) < 0) {
                current += cardIds.length;
            }
        }
        else if (cardIds.length == 2) {
            current = this.itemIndex;
        }
        else if (cardIds.length == 1) {
            current = this.itemIndex;
        }
        else if ((current = this.itemIndex - (1 - start)) < 0) {
            current += cardIds.length;
        }
        // The free width left by six tiles is shared out as gaps. Example with tileWidth 24: spare =
        // 176 - 144 = 32, so gap and margin are both 5. When tiles overflow (negative spare), the
        // gap turns negative, the tiles overlap and the margin stays 0.
        if (spare == 0) {
            gap = 0;
        }
        else if (spare > 0) {
            margin = gap = spare / 6;
        }
        else if (spare < 0) {
            gap = -(Math.abs(spare) / 6);
        }
        // fromX and toX are the x of positions start - 1 and start; one animation step covers a
        // fraction of that distance.
        final int fromX = margin + (start - 1) * (this.tileWidth + gap) + this.tileWidth / 2 * start;
        final int toX = margin + (start + 0) * (this.tileWidth + gap) + this.tileWidth / 2 * start;
        final int fromY = 208 - (this.tileHeight - this.tileHeight / 2) + 2;
        int toY;
        // Step sizes divide by (tileHeight - 2) / 4, so tileHeight must be at least 6 or this throws
        // ArithmeticException. With tileHeight 30 the divisor is 7, so a 24-pixel gap between fromX and
        // toX moves the strip 3 pixels per frame.
        final int stepY = Math.abs((toY = 208 - (this.tileHeight - this.tileHeight / 4) + 2) - fromY) / ((this.tileHeight - 2) / 4);
        final int stepX = (toX - fromX) / ((this.tileHeight - 2) / 4);
        this.scrollX += stepX;
        this.scrollY -= stepY;
        if (cardIds.length == 2) {
            this.scrollX = 0;
        }
        for (int i = 0; i < cardIds.length; ++i) {
            // Position p sits at margin + p * (tileWidth + gap) + tileWidth / 2 * start. Example:
            // tileWidth 24, gap 5, margin 5 and start 1 put p 1 at 46 and p 2 at 75.
            final int slotX = margin + (i - 1 + start) * (this.tileWidth + gap) + this.tileWidth / 2 * start;
            int nextX = margin + (i + start) * (this.tileWidth + gap) + this.tileWidth / 2 * start;
            // A null entry ends the strip early.
            if (cardIds[i] == null) {
                break;
            }
            // current wraps to 0 as the loop walks past the last card.
            if (current >= cardIds.length) {
                current = 0;
            }
            int baseY;
            int slotY;
            // Position 2 is the raised slot that shows the selected item. Every other position
            // sits a quarter of tileHeight lower.
            switch (i + start) {
                case 1:
                    slotY = baseY = 208 - (this.tileHeight - this.tileHeight / 4) + 2;
                    break;
                case 2:
                    slotY = baseY = 208 - this.tileHeight + 2;
                    break;
                default:
                    slotY = 208 - (this.tileHeight - this.tileHeight / 4) + 2;
                    baseY = 208 - (this.tileHeight - this.tileHeight / 4) + 2;
                    break;
            }
            // With two cards each tile is drawn at the x of the position before its own.
            if (cardIds.length == 2) {
                nextX = slotX;
            }
            if (cardIds.length == 1) {
                this.finished = false;
                this.drawItemSlot(cardIds[current].intValue(), slotX + this.tileWidth / 2, slotY);
            }
            else if (this.canScrollItems && fromY + this.scrollY > toY && cardIds.length != 1) {
                if (i + start <= 2 && i + start != 0) {
                    this.drawItemSlot(cardIds[current].intValue(), slotX + this.scrollX, baseY + this.scrollY);
                    if (cardIds.length == 4 && i + start == 1) {
                        this.drawItemSlot(cardIds[current].intValue(), slotX + this.scrollX + cardIds.length * (this.tileWidth + gap), slotY + this.tileHeight / 4 - this.scrollY);
                    }
                    if (cardIds.length < 4 && i + start == 1) {
                        this.drawItemSlot(cardIds[current].intValue(), slotX + this.scrollX + cardIds.length * (this.tileWidth + gap), slotY - this.scrollY);
                    }
                }
                else if (i + start != 3 && i + start != 5 && (i + start != 4 || cardIds.length > 5)) {
                    if (i + start == 4 || i + start == 0) {
                        this.drawItemSlot(cardIds[current].intValue(), slotX + this.scrollX, slotY);
                    }
                }
                else {
                    this.drawItemSlot(cardIds[current].intValue(), slotX + this.scrollX, baseY - this.scrollY);
                }
            }
            else {
                // At rest each tile sits at its own position, except that with five or fewer cards
                // position 5 is pulled back a full strip length to the left end. Example: 5 cards
                // with start 1 put the card at position 5 at position 0.
                if (i + start == 5 && cardIds.length <= 5) {
                    this.drawItemSlot(cardIds[current].intValue(), nextX - cardIds.length * (this.tileWidth + gap), slotY);
                }
                else {
                    this.drawItemSlot(cardIds[current].intValue(), nextX, slotY);
                }
                this.finished = false;
            }
            ++current;
        }
    }
    
    public final boolean isFinished() {
        return this.finished;
    }
    
    public final void enableButtons() {
        this.buttonsEnabled = true;
    }
    
    public final void disableButtons() {
        this.buttonsEnabled = false;
    }
    
    /**
     * Image 86 is a strip of four frames, and frameW is a quarter of its width. The draw offset
     * picks the frame: frame 1 for isWeaponA, frame 3 for isWeaponB while enabled, frame 2 in
     * state 14, and frame 0 when the player holds no category-11 item.
     */
    private void paintMessage() {
        final int frameW = Game.imageWidths[86] / 4;
        final int frameH = Game.imageHeights[86];
        // Only states 13 and 14 draw a hint. In state 13 with isWeaponB while isDisabled, nothing
        // is drawn, because the break leaves the switch before the slot check.
        switch (this.currentState) {
            case 13:
                if (this.isWeaponA) {
                    this.canvas.setClip(88 - frameW / 2, 208 - frameH - (frameH / 2 - 4), frameW, frameH);
                    this.canvas.drawImage(Game.images[86], 88 - frameW - frameW / 2, 208 - frameH - (frameH / 2 - 4));
                    // Hint image 89 sits at the frame's upper right, overlapping it by two thirds
                    // of its own width.
                    this.canvas.setClip(88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6, GameResources.HINT_W[0], 9);
                    this.canvas.drawImage(Game.images[89], 88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6);
                    return;
                }
                if (this.isWeaponB) {
                    if (!this.isDisabled) {
                        this.canvas.setClip(88 - frameW / 2, 208 - frameH - (frameH / 2 - 4), frameW, frameH);
                        this.canvas.drawImage(Game.images[86], 88 - frameW / 2 - frameW * 3, 208 - frameH - (frameH / 2 - 4));
                        this.canvas.setClip(88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6, GameResources.HINT_W[0], 9);
                        this.canvas.drawImage(Game.images[89], 88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6);
                        return;
                    }
                    break;
                }
                if (GameWorld.player.findSlot(11) == -1) {
                    this.canvas.setClip(88 - frameW / 2, 208 - frameH - (frameH / 2 - 4), frameW, frameH);
                    this.canvas.drawImage(Game.images[86], 88 - frameW / 2, 208 - frameH - (frameH / 2 - 4));
                    this.canvas.setClip(88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6, GameResources.HINT_W[0], 9);
                    this.canvas.drawImage(Game.images[89], 88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6);
                }
                break;
            case 14:
                if (!this.isSelectedItem && this.isFree) {
                    this.canvas.setClip(88 - frameW / 2, 208 - frameH - (frameH / 2 - 4), frameW, frameH);
                    this.canvas.drawImage(Game.images[86], 88 - frameW / 2 - frameW * 2, 208 - frameH - (frameH / 2 - 4));
                    this.canvas.setClip(88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6, GameResources.HINT_W[0], 9);
                    this.canvas.drawImage(Game.images[89], 88 + frameW / 2 - 2 * (GameResources.HINT_W[0] / 3), 208 - frameH - 6);
                    return;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Draws the soft-key backgrounds, then their labels, for the listed states. The left block is
     * hidden in state 15 unless the player row has [2] and [6] above 0 or the options submenu is
     * open, and in state 13 while isPaused. The right block is hidden in states 22 and 17, and in
     * state 29 unless demoMode is 2.
     */
    private void paintButtons() {
        // rightX leaves room for the key graphic plus a 52-pixel bar at the right edge.
        final int rightX = 176 - (GameResources.softKeyWidths[0] + 52);
        switch (this.currentState) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
                if ((this.unitStats[0][2] > 0 && this.unitStats[0][6] > 0 || this.lastAction == 3 || this.currentState != 15) && (this.currentState != 13 || !this.isPaused)) {
                    this.canvas.setClip(0, 193, 52, 15);
                    this.canvas.setColor(0);
                    this.canvas.fillRect(0, 193, 52, 15);
                    this.canvas.setClip(52, 193, GameResources.softKeyWidths[1], 15);
                    this.canvas.drawImage(Game.images[41], 52 - GameResources.softKeyOffsets[1], 193);
                    this.canvas.setClip(2, 193, GameResources.softKeyWidths[3], 15);
                    this.canvas.drawImage(Game.images[41], 0 - GameResources.softKeyOffsets[3] + 2, 193);
                }
                if (this.currentState != 22 && this.currentState != 17 && (this.currentState != 29 || Game.demoMode == 2)) {
                    this.canvas.setClip(rightX, 193, GameResources.softKeyWidths[0], 15);
                    this.canvas.drawImage(Game.images[41], rightX - GameResources.softKeyOffsets[0], 193);
                    this.canvas.setClip(rightX + GameResources.softKeyWidths[0], 193, 52, 15);
                    this.canvas.setColor(0);
                    this.canvas.fillRect(rightX + GameResources.softKeyWidths[0], 193, 52, 15);
                    this.canvas.setClip(rightX + GameResources.softKeyWidths[0] + 52 - (GameResources.softKeyWidths[6] + 2), 193, GameResources.softKeyWidths[6], 15);
                    this.canvas.drawImage(Game.images[41], rightX - GameResources.softKeyOffsets[6] + GameResources.softKeyWidths[0] + 52 - (GameResources.softKeyWidths[6] + 2), 193);
                }
                break;
            default:
                break;
        }
        this.canvas.setClip(0, 0, 176, 208);
        Game.fontRenderer.setSpacing(1);
        switch (this.currentState) {
            case 1:
            case 27:
                // While another line follows the current one the right label is string 16; on the
                // last line it is string 14.
                if (this.messageIndex + 4 < this.messages.size() && this.messages.size() != 3) {
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[15], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[16], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                    break;
                }
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[15], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[14], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 2:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[15], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[8], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 4:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[20], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[10], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 7:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[10], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[13], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 8:
            case 11:
            case 12:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[9], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[5], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 9:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[9], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[5], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 10:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[9], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[5], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 13:
                if (this.isWeaponA) {
                    if (!this.isPaused) {
                        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[9], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                    }
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[18], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                    break;
                }
                if (this.isWeaponB) {
                    if (!this.isPaused) {
                        Game.fontRenderer.drawText(this.canvas, 2, Game.strings[9], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                    }
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[17], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                    break;
                }
                if (!this.isPaused) {
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[9], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                }
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[18], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 14:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[19], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[17], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 15:
                // Left label: string 6 in the options submenu, string 12 when the player row has
                // non-zero [2] and [6], otherwise none.
                if (this.lastAction == 3) {
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[6], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                }
                else if (this.unitStats[0][2] != 0 && this.unitStats[0][6] != 0) {
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[12], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                }
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[13], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 16:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[6], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[13], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 17:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[6], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                break;
            case 18:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[10], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[16], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 20:
            case 23: {
                String sign;
                // The left label ends in '-' at difficulty 3 and in '+' otherwise.
                if (Game.difficulty == 3) {
                    sign = "-";
                }
                else {
                    sign = "+";
                }
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[22] + sign, 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[8], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            }
            case 22:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[6], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                break;
            case 24:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[9], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[5], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 25:
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[6], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[5], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                break;
            case 29:
                // The right label appears only in demo mode 2, the same case in which its
                // background is drawn.
                if (Game.demoMode == 2) {
                    Game.fontRenderer.drawText(this.canvas, 2, Game.strings[21], 176 - GameResources.softKeyWidths[6] - 4, 200, 37);
                }
                Game.fontRenderer.drawText(this.canvas, 2, Game.strings[10], 0 + GameResources.softKeyWidths[3] + 4, 200, 35);
                break;
            default:
                break;
        }
        Game.fontRenderer.resetSpacing();
    }
    
    /**
     * Centers titleKey, wrapped to 159 pixels, at (88, 104) in a black box with a 4-pixel margin
     * and a one-pixel outline along its inside edge.
     */
    private void paintTitleScreen() {
        Game.fontRenderer.setSpacing(2);
        final int wrappedHeight = Game.fontRenderer.measureHeight(2, Game.strings[this.titleKey], 159);
        final int wrappedWidth = Game.fontRenderer.measureWidth(2, Game.strings[this.titleKey], 159);
        this.canvas.setClip(0, 0, 176, 208);
        this.canvas.setColor(0);
        this.canvas.fillRect(88 - wrappedWidth / 2 - 4, 104 - wrappedHeight / 2 - 4, wrappedWidth + 8, wrappedHeight + 8);
        this.canvas.setColor(16777215);
        this.canvas.drawRect(88 - wrappedWidth / 2 - 4, 104 - wrappedHeight / 2 - 4, wrappedWidth + 8 - 1, wrappedHeight + 8 - 1);
        Game.fontRenderer.drawTextWrapped(this.canvas, 2, Game.strings[this.titleKey], 88, 104, wrappedWidth, 160);
        Game.fontRenderer.resetSpacing();
    }
    
    /**
     * Public banner across the middle band, y 89 to 119, with a black strip from 96 to 111 behind
     * the centered text; it draws on the canvas from the last paint.
     */
    public final void showMessage(final String text) {
        this.canvas.setClip(0, 89, 176, 30);
        this.canvas.setColor(3421236);
        this.canvas.fillRect(0, 89, 176, 30);
        this.canvas.setColor(0);
        this.canvas.fillRect(0, 96, 176, 15);
        Game.fontRenderer.setSpacing(2);
        Game.fontRenderer.drawText(this.canvas, 2, text, 88, 104, 40);
        Game.fontRenderer.resetSpacing();
    }
    
    public final void setTitleKey(final int titleKey) {
        this.titleKey = titleKey;
    }
    
    public final void setState(final int state, final int previousState) {
        this.currentState = state;
        this.previousState = previousState;
    }
    
    /**
     * entries is read in triples: text string id, speaker id, side. Each text is uppercased and
     * wrapped (font 0, width 147, limit 3), and every wrapped line becomes four elements: icon
     * image index, speaker id, line text, side. Example: a text that wraps to two lines with
     * speaker 285 adds 76, 285, first line, side, then 76, 285, second line, side.
     */
    public final void setMessages(final int[] entries) {
        this.messages = new Vector();
        this.messageIndex = 0;
        for (int i = 0; i < entries.length; i += 3) {
            final String[] lines = Game.fontRenderer.wrapText(0, Game.strings[entries[i]].toUpperCase(), 147, 3);
            for (int j = 0; j < lines.length; ++j) {
                switch (entries[i + 1]) {
                    case 285:
                        this.messages.addElement(new Integer(76));
                        break;
                    case 286:
                        this.messages.addElement(new Integer(78));
                        break;
                    case 288:
                        this.messages.addElement(new Integer(75));
                        break;
                    case 289:
                        this.messages.addElement(new Integer(82));
                        break;
                    case 290:
                        this.messages.addElement(new Integer(79));
                        break;
                    case 291:
                        this.messages.addElement(new Integer(80));
                        break;
                    case 292:
                        this.messages.addElement(new Integer(81));
                        break;
                    case 294:
                        this.messages.addElement(new Integer(77));
                        break;
                    default:
                        // Speakers missing from the switch get icon -1, which paintDialogue treats
                        // as no icon.
                        this.messages.addElement(new Integer(-1));
                        break;
                }
                this.messages.addElement(new Integer(entries[i + 1]));
                this.messages.addElement(lines[j]);
                this.messages.addElement(new Integer(entries[i + 2]));
            }
        }
        this.messagesDone = false;
    }
    
    /**
     * Needs setMessages to have run, since it empties the existing vector.
     */
    public final void clearMessages() {
        this.messages.removeAllElements();
        this.messages.trimToSize();
        this.messageIndex = 0;
        this.messagesDone = true;
    }
    
    /**
     * Example: with 8 elements (two lines) the index goes 0, 4, then 8, which is past the end, so
     * it wraps to 0 and marks the dialogue done.
     */
    public final void nextMessage() {
        this.messageIndex += 4;
        if (this.messageIndex >= this.messages.size()) {
            this.messageIndex = 0;
            this.messagesDone = true;
        }
    }
    
    public final boolean areMessagesDone() {
        return this.messagesDone;
    }
    
    public final void finishMessages() {
        this.messagesDone = true;
    }
    
    /**
     * Draws the line at messageIndex: a black 168 by 52 box at y 133 with a fill inset by 2
     * pixels, the text starting 1.5 lines above the box middle, and a speaker tag on the side
     * chosen by the fourth field. The tag is a black box ending in a stepped slope, and the
     * speaker icon, if any, sits above the tag.
     */
    private void paintDialogue() {
        final int boxY = 185 - this.msgBoxH;
        int fontH;
        final int tagH = (fontH = Game.fontRenderer.lineHeight(0)) + 2;
        // The tag is the speaker name's width plus 8 wide and one font line plus 2 high.
        final int tagW = Game.fontRenderer.measureWidth(0, Game.strings[((Integer) this.messages.elementAt(this.messageIndex + 1)).intValue()].toUpperCase()) + 8;
        this.canvas.setColor(0);
        this.canvas.setClip(4, boxY, this.msgBoxW, this.msgBoxH);
        this.canvas.fillRect(4, boxY, this.msgBoxW, this.msgBoxH);
        this.canvas.setColor(3421236);
        this.canvas.setClip(6, boxY + 2, this.msgBoxW - 4, this.msgBoxH - 4);
        this.canvas.fillRect(6, boxY + 2, this.msgBoxW - 4, this.msgBoxH - 4);
        Game.fontRenderer.drawTextWrapped(this.canvas, 0, ((String) this.messages.elementAt(this.messageIndex + 2)).toUpperCase(), 12, boxY + (this.msgBoxH / 2 - fontH * 3 / 2), 147, 19);
        if (((Integer) this.messages.elementAt(this.messageIndex + 3)).intValue() == 0) {
            // speaker tag on the left
            this.canvas.setClip(4, boxY, tagW, tagH);
            this.canvas.setColor(0);
            this.canvas.fillRect(4, boxY, tagW, tagH);
            final int cornerX = tagW + 4;
            this.canvas.setClip(cornerX, boxY, tagH, tagH);
            // Columns shrink from tagH to 1 pixel moving right, forming the slope.
            for (int i = tagH; i > 0; --i) {
                this.canvas.fillRect(cornerX + (tagH - i), boxY, 1, i);
            }
            final int tagX = cornerX - tagW;
            Game.fontRenderer.drawText(this.canvas, 0, Game.strings[((Integer) this.messages.elementAt(this.messageIndex + 1)).intValue()].toUpperCase(), tagX + 4, boxY + tagH / 2, 35);
            if (((Integer) this.messages.elementAt(this.messageIndex)).intValue() != -1) {
                final int iconY = boxY - this.iconBoxH;
                this.canvas.setClip(tagX, iconY, this.iconBoxW, this.iconBoxH);
                this.canvas.drawImage(Game.images[((Integer) this.messages.elementAt(this.messageIndex)).intValue()], tagX, iconY);
                return;
            }
        }
        else {
            // speaker tag on the right
            final int boxRight = 4 + this.msgBoxW;
            this.canvas.setClip(boxRight - tagW, boxY, tagW, tagH);
            this.canvas.setColor(0);
            this.canvas.fillRect(boxRight - tagW, boxY, tagW, tagH);
            final int tagX = boxRight - tagW;
            this.canvas.setClip(tagX - tagH, boxY, tagH, tagH);
            // Mirror image of the left tag's slope, with columns shrinking toward the left.
            for (int i = tagH; i > 0; --i) {
                this.canvas.fillRect(tagX - (tagH - i), boxY, 1, i);
            }
            final int tagRight = tagX + tagW;
            Game.fontRenderer.drawText(this.canvas, 0, Game.strings[((Integer) this.messages.elementAt(this.messageIndex + 1)).intValue()].toUpperCase(), tagRight - 4, boxY + tagH / 2, 37);
            final int iconX = tagRight - this.iconBoxW;
            if (((Integer) this.messages.elementAt(this.messageIndex)).intValue() != -1) {
                final int iconY = boxY - this.iconBoxH;
                this.canvas.setClip(iconX, iconY, this.iconBoxW, this.iconBoxH);
                this.canvas.drawImage(Game.images[((Integer) this.messages.elementAt(this.messageIndex)).intValue()], iconX, iconY);
            }
        }
    }
    
    /**
     * Help page: header string 536, then a framed three-line tab title 537 + tabPos between a
     * left- and a right-pointing triangle. Below it the current body piece sits in a 13-line
     * frame, with up and down triangles at x 157 when more pieces lie above or below. listItems
     * must be loaded by loadText.
     */
    private void paintHelp() {
        Game.fontRenderer.setSpacing(1);
        Game.fontRenderer.measureWidth(1, Game.strings[536].toUpperCase());
        final int fontH = Game.fontRenderer.lineHeight(0);
        Game.fontRenderer.measureWidth(1, "0000000");
        this.canvas.setClip(0, 0, 176, 208);
        this.canvas.setColor(15659277);
        this.canvas.fillRect(0, 0, 176, 208);
        this.canvas.setColor(16777215);
        this.canvas.fillRect(0, 0, 176, 12);
        this.canvas.setColor(0);
        this.canvas.drawLine(0, 12, 176, 12);
        Game.fontRenderer.drawText(this.canvas, 1, Game.strings[536].toUpperCase(), 88, 6, 41);
        this.canvas.setColor(0);
        // Each row i starts i pixels further right and all rows end at x 25, so the tip is at x 19
        // on the middle row.
        for (int i = 0; i < 6; ++i) {
            this.canvas.fillRect(i + 19, 27 + (fontH * 3 / 2 - 6) + 6 - i, 6 - i + 1, 1);
            this.canvas.fillRect(i + 19, 27 + (fontH * 3 / 2 - 6) + 6 + i, 6 - i + 1, 1);
        }
        this.canvas.setColor(0);
        // Rows share a left edge at 151 and shorten away from the middle row, so the tip is at x
        // 157.
        for (int i = 0; i < 6; ++i) {
            this.canvas.fillRect(151, 27 + (fontH * 3 / 2 - 6) + 6 - i, 6 - i + 1, 1);
            this.canvas.fillRect(151, 27 + (fontH * 3 / 2 - 6) + 6 + i, 6 - i + 1, 1);
        }
        this.canvas.setColor(0);
        this.canvas.setStrokeStyle(0);
        this.canvas.drawRect(30, 27, 117, fontH * 3);
        Game.fontRenderer.drawTextWrapped(this.canvas, 0, Game.strings[537 + this.tabPos], 88, 27 + fontH * 3 / 2, 112, 160);
        final int textY = 27 + (15 + fontH * 3);
        this.canvas.setColor(0);
        this.canvas.drawRect(29, textY - 1, 118, fontH * 13 + 1);
        // Up triangle, shown when earlier pieces exist.
        if (this.listIndex > 0) {
            this.canvas.setColor(0);
            for (int i = 0; i < 6; ++i) {
                this.canvas.fillRect(i + 157, textY + 6 + i, 1, 6 - i + 1);
                this.canvas.fillRect(157 - i, textY + 6 + i, 1, 6 - i + 1);
            }
        }
        Game.fontRenderer.drawTextWrapped(this.canvas, 0, this.listItems[this.listIndex], 32, textY + fontH / 2, 112, 19);
        final int bottomY = textY + (fontH * 13 - 6);
        // Down triangle, shown while later pieces remain.
        if (this.listItems.length > 1 && this.listIndex < this.listItems.length - 1) {
            this.canvas.setColor(0);
            this.canvas.setClip(0, 0, 176, 208);
            for (int i = 0; i < 6; ++i) {
                this.canvas.fillRect(i + 157, bottomY, 1, 6 - i + 1);
                this.canvas.fillRect(157 - i, bottomY, 1, 6 - i + 1);
            }
        }
    }
    
    /**
     * Full-screen black backdrop with heading string 535, then the dialogue box on top.
     */
    private void paintScrollList() {
        this.canvas.setClip(0, 0, 176, 208);
        this.canvas.setColor(0);
        this.canvas.fillRect(0, 0, 176, 208);
        Game.fontRenderer.setSpacing(1);
        Game.fontRenderer.drawText(this.canvas, 0, Game.strings[535], 88, 52, 41);
        Game.fontRenderer.resetSpacing();
        this.paintDialogue();
    }
    
    /**
     * tabPos toggles between 0 and 1 with wrap, and the body reloads from string 539 + tabPos,
     * while paintHelp titles the page with 537 + tabPos.
     */
    public final void previousPage() {
        --this.tabPos;
        if (this.tabPos < 0) {
            this.tabPos = 1;
        }
        this.loadText(539 + this.tabPos);
    }
    
    public final void nextPage() {
        ++this.tabPos;
        if (this.tabPos > 1) {
            this.tabPos = 0;
        }
        this.loadText(539 + this.tabPos);
    }
    
    /**
     * Clamped to the piece range; with a single piece nothing moves.
     */
    public final void scrollTextUp() {
        if (this.listItems.length > 1) {
            --this.listIndex;
            if (this.listIndex < 0) {
                this.listIndex = 0;
            }
        }
    }
    
    public final void scrollTextDown() {
        if (this.listItems.length > 1) {
            ++this.listIndex;
            if (this.listIndex > this.listItems.length - 1) {
                this.listIndex = this.listItems.length - 1;
            }
        }
    }
    
    /**
     * Splits the string into pieces with font 0 at 107 pixels and a limit of 12, and restarts at
     * the first piece.
     */
    public final void loadText(final int stringId) {
        this.listIndex = 0;
        Game.fontRenderer.setSpacing(1);
        this.listItems = Game.fontRenderer.wrapText(0, Game.strings[stringId], 107, 12);
        Game.fontRenderer.resetSpacing();
    }
    
    /**
     * listItems is null afterwards, so loadText must run again before paintHelp or the text scroll
     * methods.
     */
    public final void clearText() {
        this.listIndex = 0;
        this.tabPos = 0;
        this.listItems = null;
    }
    
    /**
     * Full-screen warning: string 566 and Game.unlockMessage, both uppercased, joined by '|' and
     * wrapped to 164 pixels around the screen center.
     */
    private void paintWarningFull() {
        this.canvas.setClip(0, 0, 176, 208);
        this.canvas.setColor(0);
        this.canvas.fillRect(0, 0, 176, 208);
        Game.fontRenderer.setSpacing(1);
        Game.fontRenderer.drawTextWrapped(this.canvas, 2, Game.strings[566].toUpperCase() + "|" + Game.unlockMessage.toUpperCase(), 88, 104, 164, 40);
        Game.fontRenderer.resetSpacing();
    }
}
