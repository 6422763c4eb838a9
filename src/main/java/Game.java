/*
 * Runs the whole application on one MIDP canvas. A thread loop in run drives numbered screen
 * states, and each state can have a leave handler, an enter handler, an update handler and a paint
 * branch. A state change is committed only after the old screen is torn down and the new one is
 * built. Key events fold into the shared bit mask keyState, which update handlers read and then
 * zero to consume a press. Enter handlers load images and meshes a slice per frame through
 * queueLoad and loadStep while paint draws a progress bar, and leave handlers release them.
 * Settings, unlocks, funds and owned items persist in a single record store record through
 * saveGame and loadGame, and init restores them at startup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen states are plain ints, named here after the handler each number dispatches to in run: 1
 * language select, 2 sound select, 3 splash, 4 main menu, 5 unlock notice, 6 mission list, 7
 * options, 8 help, 9 about, 10 and 11 upsell pages, 12 demo notice, 13 shop, 14 upgrade, 15 code
 * entry, 16 exit confirm, 17 game, 18 pause notice, 19 pause menu and 21 demo end. Per-screen UI
 * state lives in instance fields, and most shared data is static.
 */
public final class Game extends Canvas implements GameResources, Runnable {
    /**
     * Only the GameMidlet constructor creates this, so randomRange needs that constructor to have
     * run first. The no-argument constructor leaves it null.
     */
    private static Random random;
    public static GameMidlet midlet;
    /**
     * Image pool indexed by resource id. init sizes it to 98 entries, loadStep fills the entries a
     * screen queues, and releaseImages and releaseGame null them again. A null entry is what tells
     * loadStep to load that image.
     */
    public static Image[] images = null;
    /**
     * Index of the image that paintTitleBar centres in the top band. Menu-style screens set it to
     * 39, and the handlers that leave for a game reset it to 0.
     */
    private static int titleImageIndex = 0;
    /**
     * Cached width and height of each pool image, written by loadStep when the image is created.
     * Releasing an image leaves its old size here.
     */
    public static int[] imageWidths = null;
    public static int[] imageHeights = null;
    /**
     * Item ids of the list being shown. menuLabelIds holds the string index of each row's label,
     * and setMenuItems and the enter handlers keep the two arrays the same length.
     */
    private static int[] menuItemIds = null;
    /**
     * The same pair for the open submenu. They are null when no submenu list exists, and
     * paintMenuWithSubmenu and paintMenu check for that.
     */
    private static int[] subMenuItemIds = null;
    private static int[] menuLabelIds = null;
    private static int[] subMenuLabelIds = null;
    private static Graphics graphics = null;
    /**
     * Painter wrapping the Graphics given to paint. paint builds it when it is null, and
     * hideNotify and showNotify null it so the next paint wraps the current Graphics.
     */
    private static Painter canvasGraphics = null;
    /**
     * Time the current frame began. The end of the loop uses it to pad frames outside the game to
     * 50 ms.
     */
    private long frameStartTime = 0L;
    private boolean running = true;
    /**
     * True from the first enter call for targetState until that handler finishes building the
     * screen. Handlers that load resources keep it true across several frames.
     */
    private boolean transitionPending = false;
    /**
     * Set just before the leave handler for the current state runs. Each leave handler clears it
     * when it is done.
     */
    private boolean leavePending = false;
    /**
     * The state that was current before the last committed change. Help, exit confirm and
     * enterMainMenu use it to tell whether they were reached from the pause menu (19) or from
     * language select (1).
     */
    private int previousState = 0;
    /**
     * Committed screen. It is 0 before the first transition, and no update or paint switch handles
     * 0.
     */
    private int state = 0;
    /**
     * Screen requested by any handler. It starts at 1, so the first frame enters language select,
     * and run moves state to it once the leave and enter phases finish.
     */
    public static int targetState = 1;
    /**
     * True while a queued load is unfinished. paint then skips the screen branch and draws
     * paintLoading on top.
     */
    private boolean loading = false;
    /**
     * Progress counter and total for the loading bar. init counts its own setup steps against 20,
     * queueLoad resets them to 0 and the queue length, and enterGame doubles the total and loads
     * only half.
     */
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    /**
     * Resource ids queued for the current load. null means no load is in progress, which lets each
     * enter handler tell its first call (queue the ids) from later calls (run loadStep).
     */
    private int[] loadQueue = null;
    /**
     * needsRedraw asks a paint branch to redraw the full background, and overlayDirty asks only
     * for the list or overlay on top. Paint branches clear both after drawing. Screens that redraw
     * every frame set them true again at the end of their paint.
     */
    private static boolean needsRedraw = false;
    private static boolean overlayDirty = false;
    /**
     * Top-left corner of the centred splash image, recomputed on each splash paint.
     */
    private int splashX;
    private int splashY;
    /**
     * Splash timing. waitStart is the first splash frame (0 means not started), waitNow is the
     * latest frame time, and hiddenAt is when hideNotify ran. showNotify adds the hidden time to
     * waitStart so the splash does not advance while hidden.
     */
    private long waitStart = 0L;
    private long waitNow = 0L;
    private long pausedDuration = 0L;
    private long hiddenAt = 0L;
    private int scrollPos;
    private int scrollTarget;
    /**
     * Soft key layout. buttonX and buttonY place the right soft key frame and softKeyY the left
     * one. Enter handlers set buttonX to 124 minus the width of the first soft key frame and both
     * y values to 193.
     */
    private int buttonX;
    private int buttonY;
    private int buttonOffsetX;
    private int softKeyY;
    /**
     * Top-left corner of the menu list, and whether rows get outlines (nonzero draws them).
     * enterMissionSelect moves the list to y 104, and enterOptions moves it to (0, 17).
     */
    private int menuX = 17;
    private int menuY = 52;
    private int rowOutlines = 1;
    /**
     * Selected row in the top list and in the open submenu.
     */
    private int cursorIndex = 0;
    private int subCursorIndex = 0;
    /**
     * Which list is open: 0 is the main menu top level, 8 the options top level, 24 the pause menu
     * top level and -1 none. Any other value is the item id whose submenu is open. Back handling
     * and soft key labels branch on it.
     */
    private int openMenuId = -1;
    /**
     * True while a submenu is open. The top list then ignores input, and paintMenu pushes later
     * rows down to make room.
     */
    private boolean subMenuOpen = false;
    /**
     * Index of the first row shown in a scrolled list. paintMenu moves it as the selection leaves
     * the window.
     */
    private int firstVisible = 0;
    /**
     * The live game, non-null from enterGame until releaseGame. paint, hideNotify, keyPressed and
     * several leave handlers read it.
     */
    private static GameWorld gameWorld;
    /**
     * Bit mask of held actions built by mapKeyToAction: 1 up, 4 down, 2 left, 8 right, 16 fire,
     * 256 left soft key and 512 right soft key, plus bits for other keys. keyPressed sets bits,
     * keyReleased clears them, and handlers zero the mask to consume a press.
     */
    public static int keyState;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run only sleeps and paint
     * returns at once.
     */
    private boolean paused = false;
    public static FontRenderer fontRenderer;
    public static AudioPlayer soundPlayer;
    public static GameScene gameScene;
    public static String[] strings;
    /**
     * Selects the text file loaded into strings and the language name at strings 504 + index. It
     * is saved and restored with the game.
     */
    private static int languageIndex = 0;
    /**
     * Sound select row: 0 turns music and effects on, and 1 turns both off. It starts on 1.
     */
    private int optionIndex = 1;
    /**
     * Inventory rebuilt from owned items by initInventory, or from the save by loadGame. saveGame
     * writes its capacity at the start of the item section.
     */
    public static Inventory deck;
    /**
     * Money checked against pack, card and upgrade prices in the shop and upgrade screens.
     */
    public static int funds = 0;
    private ShopScreen deckEditor;
    private ItemSelectionScreen cardShop;
    private NameEntryPanel nameEntryPanel;
    /**
     * Ranges 1 to 3. Options show it as string 50 + difficulty, and every change is passed to
     * gameScene.setGameSpeed.
     */
    public static int difficulty = 1;
    /**
     * Remaining stock of each of the four packs. A pack at 0 cannot be bought, and restockPacks
     * sets all four back to 10.
     */
    public static int[] packStock = {10, 10, 10, 10};
    /**
     * Card ids on offer in the shop. -1 marks an empty slot, and the buy branch ignores it.
     */
    public static int[] cardOffers = {-1, -1, -1};
    public static boolean offersStale = true;
    public static boolean deckEditorIntroPending = true;
    public static boolean cardShopIntroPending = true;
    public static boolean codeEntryIntroPending = true;
    public static Vector[] collectedPickups = new Vector[9];
    /**
     * Number of packs the shop cycles through. focusCategory wraps at unlockedPacks - 1.
     */
    public static int unlockedPacks = 1;
    /**
     * When set, the play submenu uses the advanced list.
     */
    private static boolean advancedUnlocked = false;
    /**
     * Row counts for the item, weapon and armor lists that enterMissionSelect builds for listMode
     * 3, 1 and 2. When weaponCount and armorCount are both above 0, the play submenu uses the
     * extended list.
     */
    public static int itemCount = 0;
    public static int weaponCount = 0;
    public static int armorCount = 0;
    /**
     * unlockMessage is wrapped into unlockPages when state 5 is entered. Leaving that screen
     * clears both the message and unlockPending.
     */
    public static boolean unlockPending = false;
    public static String unlockMessage = "";
    /**
     * Pages of the wrapped unlock message, and the page being shown.
     */
    private String[] unlockPages;
    private int unlockPage = 0;
    /**
     * False while the main menu shows its new-game confirmation (string 567). Up and down are
     * ignored while it is false.
     */
    private boolean menuEnabled = true;
    /**
     * False while the main menu shows the prompt (string 568) raised by items 2 and 4. A second
     * select then calls platformRequest, and back at the top level dismisses the prompt.
     */
    private boolean promptDismissed = true;
    /**
     * Toggled from options and the pause menu. vibrate does nothing while it is false.
     */
    public static boolean vibrationEnabled = true;
    /**
     * Which list the mission screen shows and how a game starts: 0 story missions, 1 weapon list,
     * 2 armor list, 3 item list and 4 a random mission.
     */
    private int listMode = 0;
    /**
     * Pages of the current help topic, built by selectHelpTopic, and the page being shown.
     */
    private String[] helpPages;
    private int helpPage = 0;
    /**
     * Help topic 0 or 1. Topic t shows strings 537 + t in the top box and wraps strings 539 + t
     * into pages.
     */
    private int topicIndex = 0;
    private int creditIndex = 0;
    /**
     * Wrapped about text, and the page being shown.
     */
    private String[] creditLines;
    /**
     * Label for each story row. paintMenu numbers rows labelled 492 from 1 and other rows from
     * index - 5, so index 7 with label 493 becomes 2 and prints as " 02".
     */
    private static int[] missionLabelIds = {492, 492, 492, 492, 492, 492, 493, 493, 493, 493, 493, 493, 493, 493, 493};
    /**
     * Label for each weapon and armor row. enterMissionSelect reads weaponCount and armorCount
     * entries from these arrays, so those counts must stay within 5 and 6.
     */
    private static int[] weaponLabelIds = {493, 493, 493, 493, 493};
    private static int[] armorLabelIds = {493, 493, 493, 493, 493, 493};
    /**
     * Level chosen for the next game. It indexes levelImages and missionMusic, and updateGame
     * compares it with GameWorld.levelIndex to detect a level change.
     */
    private int missionId = 0;
    /**
     * Number of unlocked story missions. The story list shows unlockedMissions + 1 rows, and
     * continue starts mission unlockedMissions.
     */
    public static int unlockedMissions = 0;
    /**
     * Set to this canvas by the GameMidlet constructor.
     */
    public static Canvas currentCanvas;
    /**
     * Taken from the ms-upSell property when ms-upSellUrl is also present. Nonzero switches the
     * main menu to upsellMenu. When it or demoMode is 1, items 2 and 4 show info pages instead of
     * launching a URL.
     */
    public static int upsellLevel = 0;
    private String upsellUrl = "";
    /**
     * Taken from ms-demoMode when ms-demoUrl is present. Nonzero selects demoMenu and routes games
     * through the demo notice unless upsellLevel is also set.
     */
    public static int demoMode = 0;
    public static String demoUrl = "";
    /**
     * Set just before a platformRequest. showNotify ends the midlet when this is set and the
     * prompt is still up.
     */
    public static boolean exitRequested = false;
    /**
     * Hides the left soft key frame. The sound select sets it when a save exists, the unlock
     * notice sets it on entry, and the upgrade screen sets it while changes are unsaved.
     */
    private boolean leftSoftKeyHidden = false;

    /**
     * Leaves random, midlet and currentCanvas unset, so the rest of the class depends on the
     * GameMidlet constructor instead.
     */
    public Game() {
    }

    /**
     * The assignment to this.midlet writes the static field. Full-screen mode is set before any
     * painting happens.
     */
    public Game(GameMidlet midlet) {
        currentCanvas = this;
        this.midlet = midlet;
        random = new Random();
        setFullScreenMode(true);
    }

    /**
     * Runs synchronously and reports progress through stepLoading, 19 steps against a total of 20,
     * then forces the total at the end. It sizes the image pool, registers the eight fonts and
     * creates the audio player and pickup lists. It also reads the application properties, then
     * either restores the save or builds a default deck.
     */
    public final void init() {
        loadTotal = 20;
        loadProgress = 0;
        loading = true;
        // Setting loading before the first step makes each forced repaint draw the bar through
        // paintLoading.
        stepLoading();

        // create pools for images
        images = new Image[98];
        imageWidths = new int[98];
        imageHeights = new int[98];
        stepLoading();

        for (int i = 0; i < 98; i++) {
            images[i] = null;
            imageWidths[i] = 0;
            imageHeights[i] = 0;
        }
        stepLoading();

        fontRenderer = new FontRenderer(176, 8);
        // Each addFont registers a slot number, later passed as the first argument of drawText and
        // lineHeight, together with a width table and a size value.
        fontRenderer.addFont(2, GameResources.fontNames[2], GameResources.menuFontWidths, 8);
        stepLoading();
        fontRenderer.addFont(0, GameResources.fontNames[0], GameResources.largeMenuFontWidths, 9);
        stepLoading();
        fontRenderer.addFont(1, GameResources.fontNames[1], GameResources.menuFontWidths, 8);
        stepLoading();
        fontRenderer.addFont(3, GameResources.fontNames[3], GameResources.menuFontWidths, 8);
        stepLoading();
        fontRenderer.addFont(4, GameResources.fontNames[4], GameResources.largeDigitWidths, 14);
        stepLoading();
        fontRenderer.addFont(5, GameResources.fontNames[5], GameResources.largeDigitWidths, 14);
        stepLoading();
        fontRenderer.addFont(6, GameResources.fontNames[6], GameResources.menuFontWidths, 8);
        stepLoading();
        fontRenderer.addFont(7, GameResources.fontNames[7], GameResources.smallDigitWidths, 7);
        stepLoading();
        fontRenderer.addBreakChar(';');
        stepLoading();
        // The audio player is created with the audio/midi path.
        soundPlayer = new AudioPlayer("audio/midi");
        stepLoading();

        // Each pickup list keeps its entry count in element 0, followed by that many values. It
        // starts as the single element 0. saveGame and loadGame both rely on this layout.
        for (int i = 0; i < collectedPickups.length; i++) {
            collectedPickups[i] = new Vector();
            collectedPickups[i].addElement(new Integer(0));
        }

        stepLoading();

        gameScene = new GameScene(176, 208);
        // Both upsell properties must be present. parseInt of a non-numeric ms-upSell then throws
        // NumberFormatException out of init.
        String upsellProperty = midlet.getAppProperty("ms-upSell");
        stepLoading();
        if (upsellProperty != null) {
            upsellUrl = midlet.getAppProperty("ms-upSellUrl");
            if (upsellUrl != null) {
                upsellLevel = Integer.parseInt(upsellProperty);
            } else {
                upsellLevel = 0;
            }
        } else {
            upsellLevel = 0;
        }

        String demoProperty = midlet.getAppProperty("ms-demoMode");
        stepLoading();
        // demoUrl is assigned inside the test, after the && check, so it is read only when
        // ms-demoMode exists. If ms-demoUrl is missing, demoUrl becomes null and demoMode stays 0.
        if ((demoProperty != null) && (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null) {
            demoMode = Integer.parseInt(demoProperty);
        } else {
            demoMode = 0;
        }

        stepLoading();
        // A demo without upsell starts locked, with no unlocked missions, one pack and no lists.
        // loadGame below overwrites all of these when a save exists.
        if (demoMode != 0 && upsellLevel == 0) {
            unlockedMissions = 0;
            unlockedPacks = 1;
            advancedUnlocked = false;
            itemCount = 0;
            weaponCount = 0;
            armorCount = 0;
        }

        // With a save, ownership is cleared first, then loadGame marks the saved items owned and
        // restores their counts, and strings load in the saved language. Without a save, strings
        // stays null until language select loads it, and initInventory builds the starting deck.
        if (hasSaveData()) {
            // ownership is restored from the saved record
            for (int i = 0; i < ItemTable.items.length; i++) {
                ItemTable.items[i].owned = false;
            }

            loadGame(15);

            // load string table
            strings = Actor.loadStrings(GameResources.textFilePaths[languageIndex], 0, 569);
            stepLoading();
            targetState = 1;
        } else {
            stepLoading();
            initInventory();
        }
        stepLoading();
        // setup done
        loadProgress = loadTotal;
        repaint();
        serviceRepaints();
    }

    /**
     * Bumps the counter and forces a synchronous paint, so the bar moves while init blocks the
     * calling thread.
     */
    private void stepLoading() {
        loadProgress++;
        repaint();
        serviceRepaints();
    }

    /**
     * Vibrates through the midlet's Display only while vibrationEnabled is set.
     */
    public static void vibrate(int duration) {
        if (vibrationEnabled) {
            GameMidlet.midletDisplay.vibrate(200);
        }
    }

    public static void toggleVibration() {
        if (vibrationEnabled) {
            vibrationEnabled = false;
        } else {
            vibrationEnabled = true;
        }
    }

    /**
     * Refills all four packs to 10 and sets offersStale.
     */
    public static void restockPacks() {
        for (int i = 0; i < 4; i++) {
            packStock[i] = 10;
        }
        offersStale = true;
    }

    /**
     * Returns a value from min to max inclusive, using a span of max + 1 - min. For example,
     * randomRange(6, 7) yields 6 or 7, and randomRange(6, 9) yields 6 to 9.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max + 1 - min);
    }

    /**
     * Nulls the pool entry for each id so a later queueLoad loads it again. The cached sizes are
     * left as they were.
     */
    private static void releaseImages(int[] pool) {
        for (int i = 0; i < pool.length; i++) {
            images[pool[i]] = null;
            Painter.collectGarbage();
        }
        Painter.collectGarbage();
    }

    /**
     * Drops all four menu arrays. The next enter handler rebuilds the ones it needs.
     */
    private static void clearMenus() {
        menuItemIds = null;
        subMenuItemIds = null;
        menuLabelIds = null;
        subMenuLabelIds = null;
        Painter.collectGarbage();
    }

    /**
     * Each frame sleeps 10 ms, runs any pending leave and enter phases, runs the update handler if
     * the state is settled, repaints synchronously, then pads frames outside the game to 50 ms.
     * The loop ends when running is false or when any exception escapes.
     */
    public final void run() {
        try {
            while (this.running) {
                if (!this.paused) {
                    // If the canvas is not shown while not paused, one hideNotify and showNotify
                    // pass runs. Music stops, a running game may be sent to the pause menu, and
                    // keys are cleared.
                    if (!isShown()) {
                        hideNotify();
                        showNotify();
                    }
                    Thread.sleep(10L);
                    this.frameStartTime = System.currentTimeMillis();
                    // A screen change takes two phases. The leave handler for the old state runs
                    // once and clears leavePending when it is done. The enter handler for the
                    // new state then runs on every frame until it clears transitionPending. It
                    // runs repeatedly because loading screens queue their ids on the first call
                    // and call loadStep on later calls. Only when both flags are clear does state
                    // take the target value, so the update and paint code for the new screen never
                    // see a half-built screen.
                    if (targetState != state) {
                        if (!transitionPending) {
                            // leave the current state
                            leavePending = true;
                            // leavePending was just set. Every leave handler must clear it, or
                            // the enter phase never starts and the transition hangs.
                            switch (state) {
                                case 1:
                                    leaveLanguageSelect();
                                    break;
                                case 2:
                                    leaveSoundSelect();
                                    break;
                                case 3:
                                    leaveSplash();
                                    break;
                                case 4:
                                    leaveMainMenu();
                                    break;
                                case 5:
                                    leaveUnlockNotice();
                                    break;
                                case 6:
                                    leaveMissionSelect();
                                    break;
                                case 7:
                                    leavePending = false;
                                    // Options release their own images on leave.
                                    releaseImages(GameResources.optionsImages);
                                    Painter.collectGarbage();
                                    break;
                                case 8:
                                    // When going to the pause menu the help images are kept.
                                    // enterHelp and enterAbout skip loading when entered from
                                    // state 19.
                                    if (targetState != 19) {
                                        releaseImages(GameResources.helpImages);
                                        Painter.collectGarbage();
                                    }
                                    leavePending = false;
                                    break;
                                case 9:
                                    if (targetState != 19) {
                                        releaseImages(GameResources.helpImages);
                                        Painter.collectGarbage();
                                    }
                                    leavePending = false;
                                    break;
                                case 10:
                                case 11:
                                    leaveUpsell();
                                    break;
                                case 12:
                                    leaveDemoNotice();
                                    break;
                                case 13:
                                    leaveShop();
                                    break;
                                case 14:
                                    leaveUpgrade();
                                    break;
                                case 15:
                                    leaveNameEntry();
                                    break;
                                case 16:
                                    // From the exit confirm, the game is released only when
                                    // quitting to the main menu. Returning to the pause menu keeps
                                    // it, and so does the demo end, whose soft keys are drawn
                                    // from the game's images.
                                    if (gameWorld != null && targetState == 4) {
                                        releaseGame();
                                    }
                                    leavePending = false;
                                    break;
                                case 17:
                                    // Leaving the game stops music. The game is kept when going to
                                    // the pause menu so it can resume, and any other target
                                    // releases its images and meshes. Cursors reset, and dropping
                                    // loadQueue abandons any level swap in progress.
                                    soundPlayer.stop();
                                    if (targetState != 19 && targetState != 17) {
                                        releaseGame();
                                    }
                                    firstVisible = 0;
                                    subCursorIndex = 0;
                                    cursorIndex = 0;
                                    leavePending = false;
                                    loadQueue = null;
                                    break;
                                case 18:
                                    leavePending = false;
                                    break;
                                case 19:
                                    if (targetState == 17) {
                                        // Resuming restarts the mission's music unless the world
                                        // is in one of the listed modes. The pause menu arrays are
                                        // freed either way.
                                        if (gameWorld.getMode() != 27 && gameWorld.getMode() != 2 && gameWorld.getMode() != 15 && gameWorld.getMode() != 4 && gameWorld.getMode() != 3 && gameWorld.getMode() != 18 && gameWorld.getMode() != 25 && gameWorld.getMode() != 0 && gameWorld.getMode() != 17 && gameWorld.getMode() != 26 && gameWorld.getMode() != 29 && gameWorld.getMode() != 1) {
                                            soundPlayer.play(1, GameResources.missionMusic[missionId], -1);
                                        }

                                        clearMenus();
                                    }
                                    leavePending = false;
                                    break;
                                case 21:
                                    // The demo end kept the game for its soft keys; leaving it
                                    // releases the game.
                                    if (gameWorld != null) {
                                        releaseGame();
                                    }
                                    leavePending = false;
                                    break;
                                default:
                                    // States with nothing to tear down, including 0 on the very
                                    // first frame, clear the flag at once.
                                    leavePending = false;
                            }
                        }

                        // The enter phase can start on the same frame the leave handler finished.
                        if (!leavePending) {
                            // enter the target state
                            transitionPending = true;
                            switch (targetState) {
                                case 1:
                                    // Most enter handlers load the same way. The first call
                                    // (loadQueue null) only queues the ids, later calls run
                                    // loadStep, and the screen is finished on the call where
                                    // progress reaches the total.
                                    if (loadQueue == null) {
                                        queueLoad(GameResources.languageImages);
                                    } else {
                                        loadStep();
                                    }

                                    if (loadProgress >= loadTotal) {
                                        // The right soft key frame ends at x 124, so a 40 px wide
                                        // frame starts at x 84.
                                        buttonX = 124 - GameResources.softKeyWidths[0];
                                        buttonY = 193;
                                        buttonOffsetX = 0;
                                        softKeyY = 193;
                                        transitionPending = false;
                                        loading = false;
                                        needsRedraw = true;
                                        // strings is null here only on a start without a save, so
                                        // the text of language 0 is loaded until the player picks
                                        // a language.
                                        if (strings == null) {
                                            strings = Actor.loadStrings(GameResources.textFilePaths[0], 0, 569);
                                        }

                                        loadQueue = null;
                                    }
                                    break;
                                case 2:
                                    if (loadQueue == null) {
                                        queueLoad(GameResources.soundImages);
                                    } else {
                                        loadStep();
                                    }

                                    if (loadProgress >= loadTotal) {
                                        buttonX = 124 - GameResources.softKeyWidths[0];
                                        buttonY = 193;
                                        buttonOffsetX = 0;
                                        softKeyY = 193;
                                        transitionPending = false;
                                        loading = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                        // With a save present, back is not offered on this screen,
                                        // and leftSoftKeyHidden hides the left soft key frame.
                                        if (hasSaveData()) {
                                            leftSoftKeyHidden = true;
                                        } else {
                                            leftSoftKeyHidden = false;
                                        }
                                    }
                                    break;
                                case 3:
                                    // saveGame runs on each call of this enter phase, before the
                                    // queue check. A record therefore exists by the time the
                                    // splash shows, and later startups find it with hasSaveData.
                                    saveGame();
                                    if (loadQueue == null) {
                                        queueLoad(GameResources.splashImages);
                                    } else {
                                        loadStep();
                                    }

                                    if (loadProgress >= loadTotal) {
                                        splashX = 0;
                                        splashY = 0;
                                        transitionPending = false;
                                        loading = false;
                                        needsRedraw = true;
                                        loadQueue = null;
                                    }
                                    break;
                                case 4:
                                    enterMainMenu();
                                    break;
                                case 5:
                                    // The unlock notice draws the main menu behind its panel. It
                                    // therefore loads the menu images and builds the same menu
                                    // list that enterMainMenu builds.
                                    if (loadQueue == null) {
                                        queueLoad(GameResources.menuImages);
                                    } else {
                                        loadStep();
                                    }

                                    if (loadProgress >= loadTotal) {
                                        menuItemIds = null;
                                        menuLabelIds = null;
                                        titleImageIndex = 39;
                                        scrollPos = 0;
                                        scrollTarget = 0;
                                        buttonX = 124 - GameResources.softKeyWidths[0];
                                        buttonY = 193;
                                        buttonOffsetX = 0;
                                        softKeyY = 193;
                                        menuX = 17;
                                        menuY = 52;
                                        rowOutlines = 1;
                                        if (upsellLevel != 0) {
                                            menuItemIds = new int[GameResources.upsellMenu.length];

                                            for (int i = 0; i < GameResources.upsellMenu.length; i++) {
                                                menuItemIds[i] = GameResources.upsellMenu[i];
                                            }

                                            menuLabelIds = new int[GameResources.upsellMenu.length];

                                            for (int i = 0; i < GameResources.upsellMenu.length; i++) {
                                                // Each label is a base plus the id's distance from
                                                // the first id. With ids starting at 1 and base 23,
                                                // id 5 gets string 27. The demo menu uses base 24.
                                                menuLabelIds[i] = 23 + (menuItemIds[i] - menuItemIds[0]);
                                            }
                                        } else if (demoMode != 0) {
                                            menuItemIds = new int[GameResources.demoMenu.length];

                                            for (int i = 0; i < GameResources.demoMenu.length; i++) {
                                                menuItemIds[i] = GameResources.demoMenu[i];
                                            }

                                            menuLabelIds = new int[GameResources.demoMenu.length];

                                            for (int i = 0; i < GameResources.demoMenu.length; i++) {
                                                menuLabelIds[i] = 24 + (menuItemIds[i] - menuItemIds[0]);
                                            }
                                        } else {
                                            menuItemIds = new int[GameResources.mainMenu.length];

                                            for (int i = 0; i < GameResources.mainMenu.length; i++) {
                                                menuItemIds[i] = GameResources.mainMenu[i];
                                            }

                                            menuLabelIds = new int[GameResources.mainMenu.length];

                                            for (int i = 0; i < GameResources.mainMenu.length; i++) {
                                                menuLabelIds[i] = 23 + (menuItemIds[i] - menuItemIds[0]);
                                            }
                                        }

                                        subMenuOpen = false;
                                        openMenuId = 0;
                                        cursorIndex = 0;
                                        firstVisible = 0;
                                        unlockPage = 0;
                                        fontRenderer.setSpacing(1);
                                        // The message is wrapped into pages once, on entry.
                                        // paintUnlockNotice then shows unlockPages[unlockPage].
                                        unlockPages = fontRenderer.wrapText(2, unlockMessage.toUpperCase(), 156, 2);
                                        fontRenderer.resetSpacing();
                                        transitionPending = false;
                                        // The notice shows no left soft key frame.
                                        // leaveUnlockNotice shows it again.
                                        leftSoftKeyHidden = true;
                                        needsRedraw = true;
                                        soundPlayer.play(1, 0, -1);
                                        loadQueue = null;
                                    }
                                    break;
                                case 6:
                                    enterMissionSelect();
                                    break;
                                case 7:
                                    enterOptions();
                                    break;
                                case 8:
                                    enterHelp();
                                    break;
                                case 9:
                                    enterAbout();
                                    break;
                                case 10:
                                case 11:
                                    // The upsell pages load nothing. Their paint uses images 39,
                                    // 40 and 41, which must already be in the pool from the menu
                                    // screens.
                                    buttonX = 124 - GameResources.softKeyWidths[0];
                                    buttonY = 193;
                                    buttonOffsetX = 0;
                                    softKeyY = 193;
                                    transitionPending = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    break;
                                case 12:
                                    // The demo notice also loads nothing and draws with the menu's
                                    // images.
                                    buttonX = 124 - GameResources.softKeyWidths[0];
                                    buttonY = 193;
                                    buttonOffsetX = 0;
                                    softKeyY = 193;
                                    transitionPending = false;
                                    needsRedraw = true;
                                    loadQueue = null;
                                    break;
                                case 13:
                                    enterShop();
                                    break;
                                case 14:
                                    enterUpgrade();
                                    break;
                                case 15:
                                    enterNameEntry();
                                    break;
                                case 16:
                                    enterExitConfirm();
                                    break;
                                case 17:
                                    enterGame();
                                    break;
                                case 18:
                                    enterPauseNotice();
                                    break;
                                case 19:
                                    enterPauseMenu();
                                    break;
                                default:
                                    // Enter states with nothing to build finish at once.
                                    transitionPending = false;
                            }
                        }

                        if (!transitionPending && !leavePending) {
                            previousState = state;
                            state = targetState;
                        }

                        // Input that arrives during a transition is dropped on every frame, so a
                        // press cannot act on the screen that is appearing.
                        clearKeys();
                    }

                    // The update handler also runs on the frame a transition commits, since state
                    // and targetState are equal by then.
                    if (targetState == state) {
                        switch (state) {
                            case 1:
                                updateLanguageSelect();
                                break;
                            case 2:
                                updateSoundSelect();
                                break;
                            case 3:
                                updateSplash();
                                break;
                            case 4:
                                updateMainMenu();
                                break;
                            case 5:
                                updateUnlockNotice();
                                break;
                            case 6:
                                updateMissionSelect();
                                break;
                            case 7:
                                updateOptions();
                                break;
                            case 8:
                                updateHelp();
                                break;
                            case 9:
                                updateAbout();
                                break;
                            case 10:
                            case 11:
                                updateUpsell();
                                break;
                            case 12:
                                updateDemoNotice();
                                break;
                            case 13:
                                updateShop();
                                break;
                            case 14:
                                updateUpgrade();
                                break;
                            case 15:
                                updateNameEntry();
                                break;
                            case 16:
                                updateExitConfirm();
                                break;
                            case 17:
                                updateGame();
                                break;
                            case 18:
                                updatePauseNotice();
                                break;
                            case 19:
                                updatePauseMenu();
                                break;
                            case 21:
                                updateDemoEnd();
                                break;
                            default:
                                break;
                        }
                    }

                    repaint();
                    serviceRepaints();
                    Thread.yield();

                    // Frames outside the game are padded to 50 ms, about 20 per second. For
                    // example, 12 ms of work is followed by a 38 ms sleep. The game (17) runs with
                    // only the 10 ms sleep at the top of the loop.
                    if (state != 17) {
                        long delta;
                        if ((delta = System.currentTimeMillis() - this.frameStartTime) < 50L) {
                            try {
                                Thread.sleep(50L - delta);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // While paused, the loop only sleeps, about 20 ms per pass.
                    Thread.sleep(10L);
                    Thread.yield();
                    Thread.sleep(10L);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void hideNotify() {
        // Repeated calls while already paused do nothing.
        if (this.paused) {
            return;
        }

        canvasGraphics = null;

        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.stop();
        }

        // A game in progress is redirected to the pause menu unless the world is in mode 29 or 17,
        // a load is running, or the main menu is already the target.
        if (state == 17 && gameWorld.getMode() != 29 && gameWorld.getMode() != 17 && !loading && targetState != 4) {
            targetState = 19;
        }

        needsRedraw = false;
        this.paused = true;
        this.hiddenAt = System.currentTimeMillis();
    }

    protected final void showNotify() {
        if (!this.paused) {
            return;
        }

        // Only acts after a hideNotify. The cached Painter is dropped so the next paint wraps the
        // new Graphics.
        canvasGraphics = null;

        // After a platformRequest from the main menu prompt, returning to the canvas ends the
        // midlet.
        if (!promptDismissed && exitRequested) {
            midlet.notifyDestroyed();
        }

        needsRedraw = true;

        this.paused = false;

        // Menu music restarts on resume only on menu-type screens with no game loaded and no game
        // pending. Language select, sound select, splash, game and pause menu stay silent here.
        if (state != 19 && state != 17 && state != 1 && state != 2) {
            if (state != 3 && state != 0 && gameWorld == null && targetState != 17) {
                if (soundPlayer != null) {
                    try {
                        soundPlayer.play(1, 0, -1);
                    } catch (Exception ex) {
                        // audio errors on resume are ignored
                    }
                }
            }
        }

        // Keys held while hidden would otherwise stay set, since their release events may never
        // arrive.
        keyState = 0;
        // The splash clock is shifted by the hidden time. If the splash is hidden 1500 ms in for
        // 3000 ms, waitStart moves 3000 ms later and the splash resumes at 1500 ms.
        if (state == 3) {
            this.pausedDuration = System.currentTimeMillis() - this.hiddenAt;
            this.waitStart += this.pausedDuration;
        }
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while paused.
        if (this.paused) {
            return;
        }

        if (graphics == null) {
            graphics = g;
        }

        if (canvasGraphics == null) {
            canvasGraphics = new Painter(g);
        }

        Painter painter = canvasGraphics;
        // The screen branch runs only when no load is in progress, the state is settled, and a
        // loaded world is on the level that missionId names (or listMode is not 0). During a level
        // swap the progress bar shows instead.
        if (!loading && state == targetState && (gameWorld == null || GameWorld.levelIndex == missionId || listMode != 0)) {
            switch (state) {
                case 1: {
                    // Image 42 holds four frames side by side, so a column is a quarter of its
                    // width, and rows step by height - 1 so their borders overlap. With a 64 by 16
                    // image, columnWidth is 16 and row i sits at y 69 + 15 i.
                    int rowHeight = imageHeights[42];
                    int columnWidth = imageWidths[42] / 4;
                    int stepY = rowHeight - 1;
                    int fontHeight = fontRenderer.lineHeight(1);
                    painter.setColor(0);
                    painter.setClip(0, 0, 176, 208);
                    painter.fillRect(0, 0, 176, 208);
                    fontRenderer.setSpacing(1);

                    for (int i = 0; i < GameResources.languages.length; i++) {
                        painter.setColor(0);
                        painter.fillRect(39, 69 + (stepY + 0) * i, columnWidth - 1, stepY);
                        painter.fillRect(columnWidth + 39 - 1, 69 + (stepY + 0) * i, 79, stepY);
                        if (rowOutlines != 0) {
                            painter.setColor(16777215);
                            painter.drawRect(columnWidth + 39 - 1, 69 + (stepY + 0) * i, 79, stepY);
                            painter.drawRect(39, 69 + (stepY + 0) * i, columnWidth - 1, stepY);
                        }

                        // Row labels are the language names from strings 504 onward, in font 2.
                        fontRenderer.drawText(painter, 2, strings[i + 504].toUpperCase(), columnWidth + 39 + 8, 69 + (stepY + 0) * i + (stepY / 2 - fontHeight / 2), 19);
                    }

                    // The selected row is drawn again on top: a white value cell with a black
                    // outline, its name in font 1, and the first frame of image 42 clipped into
                    // the left column as the cursor.
                    painter.setColor(0);
                    painter.fillRect(39, 69 + (stepY + 0) * languageIndex, columnWidth - 1, stepY);
                    painter.fillRect(columnWidth + 39 - 1, 69 + (stepY + 0) * languageIndex, 79, stepY);
                    painter.setColor(16777215);
                    painter.drawRect(columnWidth + 39 - 1, 69 + (stepY + 0) * languageIndex, 79, stepY);
                    painter.fillRect(columnWidth + 39 - 1, 69 + (stepY + 0) * languageIndex, 79, stepY);
                    if (rowOutlines != 0) {
                        painter.setColor(0);
                        painter.drawRect(columnWidth + 39 - 1, 69 + (stepY + 0) * languageIndex, 79, stepY);
                    }

                    fontRenderer.drawText(painter, 1, strings[504 + languageIndex].toUpperCase(), columnWidth + 39 + 8, 69 + (stepY + 0) * languageIndex + (stepY / 2 - fontHeight / 2), 19);
                    painter.setClip(39, 69 + (stepY + 0) * languageIndex, columnWidth, rowHeight);
                    painter.drawImage(images[42], 39, 69 + (stepY + 0) * languageIndex);
                    fontRenderer.resetSpacing();
                    needsRedraw = false;
                    break;
                }
                case 2: {
                    // Same layout as language select, under the prompt string 43. Rows start at y
                    // 81 and are labelled by strings 1 and 2.
                    int rowHeight = imageHeights[42];
                    int columnWidth = imageWidths[42] / 4;
                    int stepY = rowHeight - 1;
                    int fontHeight = fontRenderer.lineHeight(1);
                    painter.setColor(0);
                    painter.setClip(0, 0, 176, 208);
                    painter.fillRect(0, 0, 176, 208);
                    fontRenderer.setSpacing(1);
                    fontRenderer.drawText(painter, 2, strings[43].toUpperCase(), 88, 69, 25);

                    for (int i = 0; i < GameResources.soundChoices.length; i++) {
                        painter.setColor(0);
                        painter.fillRect(39, 81 + (stepY + 0) * i, columnWidth - 1, stepY);
                        painter.fillRect(columnWidth + 39 - 1, 81 + (stepY + 0) * i, 79, stepY);
                        if (rowOutlines != 0) {
                            painter.setColor(16777215);
                            painter.drawRect(columnWidth + 39 - 1, 81 + (stepY + 0) * i, 79, stepY);
                            painter.drawRect(39, 81 + (stepY + 0) * i, columnWidth - 1, stepY);
                        }

                        fontRenderer.drawText(painter, 2, strings[i + 1].toUpperCase(), columnWidth + 39 + 8, 81 + (stepY + 0) * i + (stepY / 2 - fontHeight / 2), 19);
                    }

                    painter.setColor(0);
                    painter.fillRect(39, 81 + (stepY + 0) * optionIndex, columnWidth - 1, stepY);
                    painter.fillRect(columnWidth + 39 - 1, 81 + (stepY + 0) * optionIndex, 79, stepY);
                    painter.setColor(16777215);
                    painter.drawRect(columnWidth + 39 - 1, 81 + (stepY + 0) * optionIndex, 79, stepY);
                    painter.fillRect(columnWidth + 39 - 1, 81 + (stepY + 0) * optionIndex, 79, stepY);
                    if (rowOutlines != 0) {
                        painter.setColor(0);
                        painter.drawRect(columnWidth + 39 - 1, 81 + (stepY + 0) * optionIndex, 79, stepY);
                    }

                    fontRenderer.drawText(painter, 1, strings[1 + optionIndex].toUpperCase(), columnWidth + 39 + 8, 81 + (stepY + 0) * optionIndex + (stepY / 2 - fontHeight / 2), 19);
                    painter.setClip(39, 81 + (stepY + 0) * optionIndex, columnWidth, rowHeight);
                    painter.drawImage(images[42], 39, 81 + (stepY + 0) * optionIndex);
                    fontRenderer.resetSpacing();
                    needsRedraw = false;
                    break;
                }
                case 3:
                    if (needsRedraw) {
                        // Image 37 shows for the first 2000 ms of the splash and image 38 up to
                        // 4000 ms, each centred on the 176 by 208 screen. updateSplash leaves
                        // after 4000 ms, and nothing is drawn at elapsed 0.
                        if (waitNow - waitStart > 0L && waitNow - waitStart <= 2000L) {
                            painter.setClip(0, 0, 176, 208);
                            painter.setColor(0);
                            painter.fillRect(0, 0, 176, 208);
                            splashX = 88 - (imageWidths[37] >> 1);
                            splashY = 104 - (imageHeights[37] >> 1);
                            painter.setClip(splashX, splashY, imageWidths[37], imageHeights[37]);
                            painter.drawImageAnchored(images[37], splashX, splashY, 20);
                        } else if (waitNow - waitStart > 2000L && waitNow - waitStart <= 4000L) {
                            painter.setClip(0, 0, 176, 208);
                            painter.setColor(0);
                            painter.fillRect(0, 0, 176, 208);
                            splashX = 88 - (imageWidths[38] >> 1);
                            splashY = 104 - (imageHeights[38] >> 1);
                            painter.setClip(splashX, splashY, imageWidths[38], imageHeights[38]);
                            painter.drawImageAnchored(images[38], splashX, splashY, 20);
                        }
                    }

                    needsRedraw = false;
                    break;
                case 4:
                    paintMainMenu(painter);
                    break;
                case 5:
                    paintUnlockNotice(painter);
                    break;
                case 6:
                    paintMissionSelect(painter);
                    break;
                case 7:
                    // Options draw only when something changed: the background and header first,
                    // then the table.
                    if (needsRedraw || overlayDirty) {
                        paintOptionsHeader(painter);
                        paintOptions(painter);
                    }

                    overlayDirty = false;
                    needsRedraw = false;
                    break;
                case 8:
                    paintHelp(painter);
                    needsRedraw = false;
                    break;
                case 9:
                    paintAbout(painter);
                    needsRedraw = false;
                    break;
                case 10:
                case 11:
                    // Both upsell pages share this branch. State 11 shows strings 24 and 565 with
                    // demoUrl, and state 10 shows 561 and 562 with upsellUrl. The URL goes below
                    // the wrapped paragraph by measuring its height, and setting needsRedraw
                    // afterwards redraws the page every frame.
                    if (needsRedraw) {
                        int fontHeight = fontRenderer.lineHeight(0);
                        painter.setClip(0, 0, 176, 208);
                        painter.drawImage(images[40], 0, 0);
                        painter.setClip(0, 0, 176, 43);
                        painter.setColor(0);
                        painter.fillRect(0, 0, 176, 43);
                        painter.drawImage(images[39], 88 - imageWidths[39] / 2, 21 - imageHeights[39] / 2);
                        painter.setClip(0, 0, 176, 208);
                        fontRenderer.drawText(painter, 0, strings[state == 11 ? 24 : 561].toUpperCase(), 88, 55, 25);
                        fontRenderer.drawTextWrapped(painter, 0, strings[state == 11 ? 565 : 562].toUpperCase(), 88, fontHeight + 67, 152, 24);
                        fontRenderer.drawTextWrapped(painter, 0, state == 11 ? demoUrl.toUpperCase() : upsellUrl.toUpperCase(), 88, fontHeight + 79 + fontRenderer.measureHeight(0, strings[state == 11 ? 565 : 562].toUpperCase(), 152), 176, 24);
                    }

                    needsRedraw = true;
                    overlayDirty = true;
                    break;
                case 12:
                    paintDemoNotice(painter);
                    break;
                case 13:
                    cardShop.paint(painter);
                    break;
                case 14:
                    deckEditor.render(painter);
                    break;
                case 15:
                    nameEntryPanel.show(painter);
                    break;
                case 16:
                    paintExitConfirm(painter);
                    break;
                case 17:
                    paintGame(painter);
                    break;
                case 18:
                    paintPauseNotice(painter);
                    break;
                case 19:
                    paintPauseMenu(painter);
                    break;
                case 21:
                    paintDemoEnd(painter);
                    break;
                default:
                    break;
            }

            // Soft keys go on top of every screen branch. paintSoftKeys decides which states get
            // them.
            paintSoftKeys(painter);
        }

        // While loading, the bar is drawn over whatever is on screen, including frames where the
        // screen branch was skipped.
        if (loading) {
            paintLoading(canvasGraphics);
        }
    }

    private void paintLoading(Painter pen) {
        // Draws a 44 by 13 bar at x 66, centred with its label below. For example, progress 5 of
        // 20 gives an 11 px fill. No bar is drawn on or toward the exit confirm, but reaching the
        // total still ends the load.
        if (state != 16 && targetState != 16) {
            int fontHeight;
            // The label's line height is left out of the centring when targetState is 1 or state
            // is 2.
            if (targetState != 1 && state != 2) {
                fontHeight = fontRenderer.lineHeight(2);
            } else {
                fontHeight = 0;
            }

            // top = 104 - (fontHeight + 20) / 2 centres the bar, the 7 px gap and the label
            // together. With fontHeight 8, top is 90.
            int top = 104 - (fontHeight + 13 + 7) / 2;
            pen.setClip(0, 0, 176, 208);
            pen.setColor(0);
            pen.fillRect(0, 0, 176, 208);
            pen.setClip(66, top, 44, 13);
            pen.setColor(0);
            pen.fillRect(66, top, 44, 13);
            if (loadProgress <= loadTotal) {
                int barWidth = loadProgress * 44 / loadTotal;
                pen.setColor(13421772);
                pen.fillRect(66, top, barWidth - 1, 12);
            }

            // The label, strings 484, is left off for language select and sound select.
            if (targetState != 1 && state != 2 && targetState != 1 && targetState != 2) {
                fontRenderer.setSpacing(1);
                fontRenderer.drawText(pen, 2, strings[484], 88, top + 13 + 7, 25);
                fontRenderer.resetSpacing();
            }

            // Three nested outlines frame the bar.
            pen.setColor(0);
            pen.drawRect(66, top, 44, 13);
            pen.setColor(16777215);
            pen.drawRect(67, top + 1, 41, 10);
            pen.setColor(0);
            pen.drawRect(68, top + 2, 39, 8);
        }

        if (loadProgress == loadTotal) {
            finishLoading();
        }
    }

    /**
     * Fills a fresh deck of capacity 30. If any owned item already has a deckCount, the
     * deck is rebuilt from those counts. Otherwise 30 entries are spread round-robin over the
     * owned items.
     */
    private static void initInventory() {
        int added = 0;
        int itemIndex = 0;
        boolean hasCounts = false;
        // The capacity of 30 matches the entry count the default spread below fills.
        deck = new Inventory(30, false);

        for (int i = 0; i < ItemTable.items.length; i++) {
            if (ItemTable.items[i].owned && ItemTable.items[i].deckCount > 0) {
                hasCounts = true;
                break;
            }
        }

        // Saved counts take priority. Each owned item adds deckCount pool entries, and the default
        // spread below is skipped.
        if (hasCounts) {
            for (int i = 0; i < ItemTable.items.length; i++) {
                if (ItemTable.items[i].owned) {
                    for (int j = 0; j < ItemTable.items[i].deckCount; j++) {
                        deck.addToPool(i);
                    }
                }
            }
            return;
        }

        // spread the default deck over the owned items
        while (added < 30) {
            // Each pass gives an owned item at most min(copies, maxCount) entries, then wraps to
            // the first item. The loop ends only after 30 entries, so at least one owned item
            // needs a nonzero copies and maxCount.
            if (ItemTable.items[itemIndex].owned) {
                // For example, with one owned item of copies 3 and maxCount 2, each pass adds 2
                // entries, so fifteen passes fill the deck.
                for (int n = 0; n < ItemTable.items[itemIndex].copies && n != ItemTable.items[itemIndex].maxCount && added != 30; added++, n++) {
                    deck.acquire(itemIndex);
                }
            }

            itemIndex++;
            if (itemIndex >= ItemTable.items.length) {
                itemIndex = 0;
            }
        }
    }

    private static void paintTitleBar(Painter pen) {
        // Fills a 43 px black band and centres the title image on (88, 21).
        pen.setClip(0, 0, 176, 43);
        pen.setColor(0);
        pen.fillRect(0, 0, 176, 43);
        pen.drawImage(images[titleImageIndex], 88 - imageWidths[titleImageIndex] / 2, 21 - imageHeights[titleImageIndex] / 2);
    }

    private void paintMenu(Painter pen, int selected, boolean highlight) {
        // Draws one scrolling list in font 2, then the selected row on top in font 1. highlight is
        // true while a submenu is open: the selected row then gets a plain outline instead of the
        // cursor image, and later rows move down to leave room. Four rows show at a time, except
        // in the pause menu, which shows every row.
        int frameHeight = imageHeights[42];
        int columnWidth = imageWidths[42] / 4;
        int rowHeight = frameHeight - 1;
        int listWidth = columnWidth + 118;
        int fontHeight = fontRenderer.lineHeight(1);
        int visibleRows = menuItemIds.length > 4 ? 4 : menuItemIds.length;
        if (state == 19) {
            visibleRows = menuItemIds.length;
        }
        int offsetY = 0;
        int i;

        // The window follows the selection one row at a time and jumps at the ends. With 6 items
        // and 4 rows, moving from 3 to 4 sets firstVisible to 1, selecting 5 sets it to 2, and
        // selecting 0 resets it to 0.
        if (selected >= firstVisible + visibleRows) {
            ++firstVisible;
        }

        if (selected < firstVisible) {
            --firstVisible;
        }

        if (selected == menuItemIds.length - 1) {
            firstVisible = menuItemIds.length - visibleRows;
        }

        if (selected == 0) {
            firstVisible = 0;
        }

        // An up arrow, a triangle 6 px tall centred on the list, shows above it when the list is
        // scrolled or longer than the window.
        if (firstVisible > 0 || menuItemIds.length > visibleRows) {
            pen.setColor(0);

            for (i = 0; i < 6; ++i) {
                pen.fillRect(menuX + listWidth / 2 + i, menuY - 2 - 6 + i, 1, 6 - i + 1);
                pen.fillRect(menuX + listWidth / 2 - i, menuY - 2 - 6 + i, 1, 6 - i + 1);
            }
        }

        for (i = firstVisible; i < visibleRows + firstVisible; ++i) {
            String label = strings[menuLabelIds[i]].toUpperCase();
            if (i == selected && highlight) {
                // Rows after the selected one shift down by the submenu length. With 3 submenu
                // rows and a rowHeight of 15, they move down 45 px.
                offsetY = (rowHeight + 0) * (subMenuItemIds == null ? 0 : subMenuItemIds.length);
            } else {
                // On the main menu, items 2 and 4, which can call platformRequest, get their own
                // fill colour.
                if ((menuItemIds[i] == 4 || menuItemIds[i] == 2) && state == 4) {
                    pen.setColor(5846166);
                } else {
                    pen.setColor(0);
                }

                pen.fillRect(menuX, menuY + (rowHeight + 0) * (i - firstVisible) + offsetY, columnWidth - 1, rowHeight);
                pen.fillRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * (i - firstVisible) + offsetY, 118, rowHeight);
                if (rowOutlines != 0) {
                    pen.setColor(16777215);
                    pen.drawRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * (i - firstVisible) + offsetY, 118, rowHeight);
                    pen.drawRect(menuX, menuY + (rowHeight + 0) * (i - firstVisible) + offsetY, columnWidth - 1, rowHeight);
                }

                // Mission rows get a two-digit number. In listMode 0, rows labelled 492 count from
                // 1 and other rows from index - 5. Weapon and armor rows use their mission id - 5,
                // so armor mission 9 prints " 04".
                if (state == 6) {
                    if (listMode == 0) {
                        if (menuLabelIds[i] == 492) {
                            if (i + 1 >= 10) {
                                label = label + " " + (i + 1);
                            } else {
                                label = label + " 0" + (i + 1);
                            }
                        } else if (i - 6 + 1 >= 10) {
                            label = label + " " + (i - 6 + 1);
                        } else {
                            label = label + " 0" + (i - 6 + 1);
                        }
                    } else if (listMode == 1) {
                        if (GameResources.weaponMissions[i] - 6 + 1 >= 10) {
                            label = label + " " + (GameResources.weaponMissions[i] - 6 + 1);
                        } else {
                            label = label + " 0" + (GameResources.weaponMissions[i] - 6 + 1);
                        }
                    } else if (listMode == 2) {
                        if (GameResources.armorMissions[i] - 6 + 1 >= 10) {
                            label = label + " " + (GameResources.armorMissions[i] - 6 + 1);
                        } else {
                            label = label + " 0" + (GameResources.armorMissions[i] - 6 + 1);
                        }
                    }
                } else if (state == 19) {
                    if (menuItemIds[i] == 12) {
                        if (AudioPlayer.effectsEnabled) {
                            label = strings[menuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
                        } else {
                            label = strings[menuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
                        }
                    }

                    if (menuItemIds[i] == 11) {
                        if (AudioPlayer.musicEnabled) {
                            label = strings[menuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
                        } else {
                            label = strings[menuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
                        }
                    }

                    if (menuItemIds[i] == 13) {
                        if (vibrationEnabled) {
                            label = strings[menuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
                        } else {
                            label = strings[menuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
                        }
                    }

                    if (menuItemIds[i] == 27) {
                        label = strings[menuLabelIds[i]].toUpperCase() + " " + difficulty;
                    }
                }

                fontRenderer.drawText(pen, 2, label, menuX + columnWidth + 2, menuY + (rowHeight + 0) * (i - firstVisible) + offsetY + (rowHeight / 2 - fontHeight / 2), 19);
            }
        }

        // The selected row is drawn last over its slot, as a white bar with black text in font 1.
        pen.setColor(0);
        String label = strings[menuLabelIds[selected]].toUpperCase();
        pen.fillRect(menuX, menuY + (rowHeight + 0) * (selected - firstVisible), columnWidth - 1, rowHeight);
        pen.fillRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * (selected - firstVisible), 118, rowHeight);
        pen.setColor(16777215);
        pen.drawRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * (selected - firstVisible), 118, rowHeight);
        pen.fillRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * (selected - firstVisible), 118, rowHeight);
        if (rowOutlines != 0) {
            pen.setColor(0);
            pen.drawRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * (selected - firstVisible), 118, rowHeight);
        }

        if (state == 6) {
            if (listMode == 0) {
                if (menuLabelIds[selected] == 492) {
                    if (selected + 1 >= 10) {
                        label = label + " " + (selected + 1);
                    } else {
                        label = label + " 0" + (selected + 1);
                    }
                } else if (selected - 6 + 1 >= 10) {
                    label = label + " " + (selected - 6 + 1);
                } else {
                    label = label + " 0" + (selected - 6 + 1);
                }
            } else if (listMode == 1) {
                if (GameResources.weaponMissions[selected] - 6 + 1 >= 10) {
                    label = label + " " + (GameResources.weaponMissions[selected] - 6 + 1);
                } else {
                    label = label + " 0" + (GameResources.weaponMissions[selected] - 6 + 1);
                }
            } else if (listMode == 2) {
                if (GameResources.armorMissions[selected] - 6 + 1 >= 10) {
                    label = label + " " + (GameResources.armorMissions[selected] - 6 + 1);
                } else {
                    label = label + " 0" + (GameResources.armorMissions[selected] - 6 + 1);
                }
            }
        } else if (state == 19) {
            if (menuItemIds[selected] == 12) {
                if (AudioPlayer.effectsEnabled) {
                    label = strings[menuLabelIds[selected]].toUpperCase() + " " + strings[1].toUpperCase();
                } else {
                    label = strings[menuLabelIds[selected]].toUpperCase() + " " + strings[2].toUpperCase();
                }
            }

            if (menuItemIds[selected] == 11) {
                if (AudioPlayer.musicEnabled) {
                    label = strings[menuLabelIds[selected]].toUpperCase() + " " + strings[1].toUpperCase();
                } else {
                    label = strings[menuLabelIds[selected]].toUpperCase() + " " + strings[2].toUpperCase();
                }
            }

            if (menuItemIds[selected] == 13) {
                if (vibrationEnabled) {
                    label = strings[menuLabelIds[selected]].toUpperCase() + " " + strings[1].toUpperCase();
                } else {
                    label = strings[menuLabelIds[selected]].toUpperCase() + " " + strings[2].toUpperCase();
                }
            }

            if (menuItemIds[selected] == 27) {
                label = strings[menuLabelIds[selected]].toUpperCase() + " " + difficulty;
            }
        }

        fontRenderer.drawText(pen, 1, label, menuX + columnWidth + 2, menuY + (rowHeight + 0) * (selected - firstVisible) + (rowHeight / 2 - fontHeight / 2), 19);
        // With a submenu open, the left cell gets a white outline. Otherwise the first frame of
        // image 42 is clipped in as the cursor.
        if (highlight) {
            pen.setColor(16777215);
            pen.drawRect(menuX, menuY + (rowHeight + 0) * (selected - firstVisible), columnWidth - 1, rowHeight);
        } else {
            pen.setClip(menuX, menuY + (rowHeight + 0) * (selected - firstVisible), columnWidth, frameHeight);
            pen.drawImage(images[42], menuX, menuY + (rowHeight + 0) * (selected - firstVisible));
        }

        // Lists longer than 4 rows show a down arrow below them unless the last row is selected.
        if (selected != menuItemIds.length - 1 && menuItemIds.length > 4) {
            pen.setColor(0);
            pen.setClip(0, 0, 176, 208);

            for (i = 0; i < 6; ++i) {
                pen.fillRect(menuX + listWidth / 2 + i, menuY + (rowHeight + 0) * visibleRows + 2, 1, 6 - i + 1);
                pen.fillRect(menuX + listWidth / 2 - i, menuY + (rowHeight + 0) * visibleRows + 2, 1, 6 - i + 1);
            }
        }

    }

    private void paintMenuWithSubmenu(Painter pen) {
        // Draws the top list, then, when a submenu is open, its rows one column to the right,
        // starting just below the selected top row. yStep = rowHeight * (cursorIndex + 1 -
        // firstVisible), so with cursor 1, firstVisible 0 and rowHeight 15 the submenu starts 30
        // px below menuY.
        fontRenderer.setSpacing(2);
        paintMenu(pen, this.cursorIndex, this.subMenuOpen);
        if (this.subMenuOpen) {
            int subIndex = this.subCursorIndex;
            int nextIndex = this.cursorIndex + 1;
            int frameHeight = imageHeights[42];
            int columnWidth = imageWidths[42] / 4;
            int rowHeight = frameHeight - 1;
            int fontHeight = fontRenderer.lineHeight(1);
            int yStep = rowHeight * (nextIndex - firstVisible);
            String label;
            if (subMenuItemIds != null) {
                for (int i = 0; i < subMenuItemIds.length; ++i) {
                    label = strings[subMenuLabelIds[i]].toUpperCase();
                    pen.setColor(0);
                    pen.fillRect(menuX + columnWidth, menuY + (rowHeight + 0) * i + yStep, columnWidth - 1, rowHeight);
                    pen.fillRect(menuX + 2 * (columnWidth - 1), menuY + (rowHeight + 0) * i + yStep, 118, rowHeight);
                    if (rowOutlines != 0) {
                        pen.setColor(16777215);
                        pen.drawRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * i + yStep, columnWidth - 1, rowHeight);
                        pen.drawRect(menuX + 2 * (columnWidth - 1), menuY + (rowHeight + 0) * i + yStep, 118, rowHeight);
                    }

                    if (state == 19) {
                        if (subMenuItemIds[i] == 12) {
                            if (AudioPlayer.effectsEnabled) {
                                label = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
                            } else {
                                label = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
                            }
                        }

                        if (subMenuItemIds[i] == 11) {
                            if (AudioPlayer.musicEnabled) {
                                label = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
                            } else {
                                label = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
                            }
                        }

                        if (subMenuItemIds[i] == 13) {
                            if (vibrationEnabled) {
                                label = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[1].toUpperCase();
                            } else {
                                label = strings[subMenuLabelIds[i]].toUpperCase() + " " + strings[2].toUpperCase();
                            }
                        }

                        if (subMenuItemIds[i] == 27) {
                            label = strings[subMenuLabelIds[i]].toUpperCase() + " " + difficulty;
                        }
                    }

                    fontRenderer.drawText(pen, 2, label, menuX + columnWidth * 2 - 1 + 2, menuY + (rowHeight + 0) * i + yStep + (rowHeight / 2 - fontHeight / 2), 19);
                }

                // The selected submenu row is drawn on top: a white bar, the cursor frame in the
                // column to its left, and the label in font 1 with the same toggle suffixes as the
                // top list.
                label = strings[subMenuLabelIds[subIndex]].toUpperCase();
                pen.setColor(16777215);
                pen.drawRect(menuX + columnWidth, menuY + (rowHeight + 0) * subIndex + yStep, columnWidth - 1, rowHeight);
                pen.fillRect(menuX + 2 * (columnWidth - 1), menuY + (rowHeight + 0) * subIndex + yStep, 118, rowHeight);
                if (rowOutlines != 0) {
                    pen.setColor(0);
                    pen.drawRect(menuX + 2 * (columnWidth - 1), menuY + (rowHeight + 0) * subIndex + yStep, 118, rowHeight);
                }

                pen.setClip(menuX + columnWidth - 1, menuY + (rowHeight + 0) * subIndex + yStep, columnWidth, frameHeight);
                pen.drawImage(images[42], menuX + columnWidth - 1, menuY + (rowHeight + 0) * subIndex + yStep);
                if (state == 19) {
                    if (subMenuItemIds[subIndex] == 12) {
                        if (AudioPlayer.effectsEnabled) {
                            label = strings[subMenuLabelIds[subIndex]].toUpperCase() + " " + strings[1].toUpperCase();
                        } else {
                            label = strings[subMenuLabelIds[subIndex]].toUpperCase() + " " + strings[2].toUpperCase();
                        }
                    }

                    if (subMenuItemIds[subIndex] == 11) {
                        if (AudioPlayer.musicEnabled) {
                            label = strings[subMenuLabelIds[subIndex]].toUpperCase() + " " + strings[1].toUpperCase();
                        } else {
                            label = strings[subMenuLabelIds[subIndex]].toUpperCase() + " " + strings[2].toUpperCase();
                        }
                    }

                    if (subMenuItemIds[subIndex] == 13) {
                        if (vibrationEnabled) {
                            label = strings[subMenuLabelIds[subIndex]].toUpperCase() + " " + strings[1].toUpperCase();
                        } else {
                            label = strings[subMenuLabelIds[subIndex]].toUpperCase() + " " + strings[2].toUpperCase();
                        }
                    }

                    if (subMenuItemIds[subIndex] == 27) {
                        label = strings[subMenuLabelIds[subIndex]].toUpperCase() + " " + difficulty;
                    }
                }

                fontRenderer.drawText(pen, 1, label, menuX + columnWidth * 2 - 1 + 2, menuY + (rowHeight + 0) * subIndex + yStep + (rowHeight / 2 - fontHeight / 2), 19);
            }
        }

        fontRenderer.resetSpacing();
    }

    private void paintOptions(Painter pen) {
        // Options form a full-width table, with the label on the left, a divider 88 px in and the
        // current value to its right. The value string comes from the item: 10 maps to 51 +
        // difficulty - 1 (difficulty 2 shows string 52), 11 to 13 map to 1 when on and 2 when off,
        // and 14 maps to the language name.
        fontRenderer.setSpacing(2);
        int selectedIndex = this.cursorIndex;
        boolean subOpen = this.subMenuOpen;
        int frameHeight = imageHeights[42];
        int columnWidth = imageWidths[42] / 4;
        int rowHeight = frameHeight - 1;
        int fontHeight = fontRenderer.lineHeight(1);
        int offsetY = 0;
        int valueId = 0;
        pen.setStrokeStyle(Graphics.SOLID);

        int i;
        String label;
        for (i = 0; i < menuItemIds.length; ++i) {
            label = strings[menuLabelIds[i]].toUpperCase();
            if (i == selectedIndex && subOpen) {
                // The open submenu starts on the selected row itself, so later rows move down by
                // its length minus one.
                offsetY = (rowHeight + 0) * (subMenuItemIds == null ? 0 : subMenuItemIds.length - 1);
            } else {
                pen.setColor(16777215);
                pen.fillRect(menuX, menuY + (rowHeight + 0) * i + offsetY, columnWidth - 1, rowHeight);
                pen.fillRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * i + offsetY, 176, rowHeight);
                if (rowOutlines != 0) {
                    pen.setColor(0);
                    pen.drawRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * i + offsetY, 176, rowHeight);
                    pen.drawRect(menuX, menuY + (rowHeight + 0) * i + offsetY, columnWidth - 1, rowHeight);
                }

                fontRenderer.drawText(pen, 1, label.toUpperCase(), menuX + columnWidth + 3, menuY + (rowHeight + 0) * i + offsetY + (rowHeight / 2 - fontHeight / 2), 19);
                switch (menuItemIds[i]) {
                    case 10:
                        valueId = 51 + (difficulty - 1);
                        break;
                    case 11:
                        valueId = 1 + (AudioPlayer.musicEnabled ? 0 : 1);
                        break;
                    case 12:
                        valueId = 1 + (AudioPlayer.effectsEnabled ? 0 : 1);
                        break;
                    case 13:
                        valueId = 1 + (vibrationEnabled ? 0 : 1);
                        break;
                    case 14:
                        valueId = 504 + languageIndex;
                        break;
                    default:
                        break;
                }

                pen.setColor(0);
                pen.drawLine(menuX + columnWidth + 3 + 88, menuY + (rowHeight + 0) * i + offsetY, menuX + columnWidth + 3 + 88, menuY + (rowHeight + 0) * i + offsetY + rowHeight);
                fontRenderer.drawText(pen, 1, strings[valueId].toUpperCase(), menuX + columnWidth + 6 + 88, menuY + (rowHeight + 0) * i + offsetY + (rowHeight / 2 - fontHeight / 2), 19);
            }
        }

        // The selected row is drawn last in inverted colours, with its value in font 2.
        pen.setColor(16777215);
        label = strings[menuLabelIds[selectedIndex]].toUpperCase();
        pen.fillRect(menuX, menuY + (rowHeight + 0) * selectedIndex, columnWidth - 1, rowHeight);
        pen.fillRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * selectedIndex, 176, rowHeight);
        pen.setColor(0);
        pen.drawRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * selectedIndex, 176, rowHeight);
        pen.fillRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * selectedIndex, 176, rowHeight);
        if (rowOutlines != 0) {
            pen.setColor(16777215);
            pen.drawRect(menuX + columnWidth - 1, menuY + (rowHeight + 0) * selectedIndex, 176, rowHeight);
        }

        fontRenderer.drawText(pen, 2, label.toUpperCase(), menuX + columnWidth + 3, menuY + (rowHeight + 0) * selectedIndex + (rowHeight / 2 - fontHeight / 2), 19);
        pen.setColor(0);
        pen.fillRect(menuX, menuY + (rowHeight + 0) * selectedIndex, columnWidth - 1, rowHeight);
        pen.setColor(16777215);
        pen.drawRect(menuX, menuY + (rowHeight + 0) * selectedIndex, columnWidth - 1, rowHeight);
        switch (menuItemIds[selectedIndex]) {
            case 10:
                valueId = 51 + (difficulty - 1);
                break;
            case 11:
                valueId = 1 + (AudioPlayer.musicEnabled ? 0 : 1);
                break;
            case 12:
                valueId = 1 + (AudioPlayer.effectsEnabled ? 0 : 1);
                break;
            case 13:
                valueId = 1 + (vibrationEnabled ? 0 : 1);
                break;
            case 14:
                valueId = 504 + languageIndex;
                break;
            default:
                break;
        }

        pen.setColor(16777215);
        pen.drawLine(menuX + columnWidth + 3 + 88, menuY + (rowHeight + 0) * selectedIndex + offsetY, menuX + columnWidth + 3 + 88, menuY + (rowHeight + 0) * selectedIndex + offsetY + rowHeight);
        fontRenderer.drawText(pen, 2, strings[valueId].toUpperCase(), menuX + columnWidth + 6 + 88, menuY + (rowHeight + 0) * (selectedIndex - firstVisible) + offsetY + (rowHeight / 2 - fontHeight / 2), 19);
        // Submenu choices open in the value column, from the selected row downward. The chosen one
        // is inverted, with the cursor frame just to its left.
        if (this.subMenuOpen) {
            int subSelected = this.subCursorIndex;
            int parentIndex = this.cursorIndex;
            int frameHeight2 = imageHeights[42];
            int columnWidth2 = imageWidths[42] / 4;
            int cursorWidth = imageWidths[42] / 4;
            int rowHeight2 = frameHeight2 - 1;
            int fontHeight2 = fontRenderer.lineHeight(1);
            int yStep = rowHeight2 * parentIndex;

            for (i = 0; i < subMenuItemIds.length; ++i) {
                pen.setColor(16777215);
                pen.fillRect(menuX + columnWidth2 + 3 + 88, menuY + (rowHeight2 + 0) * i + yStep, 118, rowHeight2);
                if (rowOutlines != 0) {
                    pen.setColor(0);
                    pen.drawRect(menuX + columnWidth2 + 3 + 88, menuY + (rowHeight2 + 0) * i + yStep, 118, rowHeight2);
                }

                fontRenderer.drawText(pen, 1, strings[subMenuLabelIds[i]].toUpperCase(), menuX + columnWidth2 + 6 + 88, menuY + (rowHeight2 + 0) * i + yStep + (rowHeight2 / 2 - fontHeight2 / 2), 19);
            }

            pen.setColor(0);
            pen.fillRect(menuX + columnWidth2 + 3 + 88, menuY + (rowHeight2 + 0) * subSelected + yStep, 118, rowHeight2);
            if (rowOutlines != 0) {
                pen.setColor(16777215);
                pen.drawRect(menuX + columnWidth2 + 3 + 88, menuY + (rowHeight2 + 0) * subSelected + yStep, 118, rowHeight2);
            }

            pen.setClip(menuX + columnWidth2 + 3 + 88 - cursorWidth, menuY + (rowHeight2 + 0) * subSelected + yStep, cursorWidth, frameHeight2);
            pen.drawImage(images[42], menuX + columnWidth2 + 3 + 88 - cursorWidth, menuY + (rowHeight2 + 0) * subSelected + yStep);
            fontRenderer.drawText(pen, 2, strings[subMenuLabelIds[subSelected]].toUpperCase(), menuX + columnWidth2 + 6 + 88, menuY + (rowHeight2 + 0) * subSelected + yStep + (rowHeight2 / 2 - fontHeight2 / 2), 19);
        }

        fontRenderer.resetSpacing();
    }

    /**
     * States that show soft keys. leftSoftKeyHidden hides the left key frame. The right frame is hidden
     * on help, about and the upsell screens, and on the demo end screen unless demoMode is 2.
     */
    private void paintSoftKeys(Painter pen) {
        // Splash, game and pause notice are absent from this list and draw no soft keys.
        if (state == 4 || state == 1 || state == 2 || state == 14 || state == 16 || state == 6 || state == 7 || state == 13 || state == 8 || state == 19 || state == 15 || state == 5 || state == 9 || state == 10 || state == 12 || state == 11 || state == 21) {
            if (!leftSoftKeyHidden) {
                pen.setClip(0, softKeyY, 52, 15);
                pen.setColor(0);
                pen.fillRect(0, softKeyY, 52, 15);
                pen.setClip(52, softKeyY, GameResources.softKeyWidths[1], 15);
                pen.drawImage(images[41], 52 - GameResources.softKeyOffsets[1], softKeyY);
                pen.setClip(2, softKeyY, GameResources.softKeyWidths[5], 15);
                pen.drawImage(images[41], 0 - GameResources.softKeyOffsets[5] + 2, softKeyY);
            }

            if (state != 8 && state != 9 && state != 10 && state != 11 && (state == 21 && demoMode == 2 || state != 21)) {
                pen.setClip(this.buttonX, this.buttonY, GameResources.softKeyWidths[0], 15);
                pen.drawImage(images[41], this.buttonX - GameResources.softKeyOffsets[0], this.buttonY);
                pen.setClip(this.buttonX + GameResources.softKeyWidths[0], this.buttonY, 52, 15);
                pen.setColor(0);
                pen.fillRect(this.buttonX + GameResources.softKeyWidths[0], this.buttonY, 52, 15);
                pen.setClip(176 - (GameResources.softKeyWidths[4] + 2), this.buttonY, GameResources.softKeyWidths[4], 15);
                pen.drawImage(images[41], 176 - GameResources.softKeyOffsets[4] - (GameResources.softKeyWidths[4] + 2), this.buttonY);
                pen.setClip(0, 0, 176, 208);
            }

            fontRenderer.setSpacing(1);
            // Language select and sound select draw fixed labels from per-language arrays indexed
            // by languageIndex, not from strings.
            if (state != 4 && state != 14 && state != 16 && state != 6 && state != 7 && state != 13 && state != 8 && state != 19 && state != 15 && state != 9 && state != 10 && state != 12 && state != 5 && state != 11 && state != 21) {
                if (state == 1) {
                    fontRenderer.drawText(pen, 2, GameResources.exitLabels[languageIndex], 0 + GameResources.softKeyWidths[5] + 4, softKeyY + 7, 35);
                    fontRenderer.drawText(pen, 2, GameResources.okLabels[languageIndex], 176 - GameResources.softKeyWidths[4] - 4, buttonY + 7, 37);
                } else if (state == 2) {
                    // The back label shows only when there is no save. This matches
                    // updateSoundSelect, which honours back only then.
                    if (!hasSaveData()) {
                        fontRenderer.drawText(pen, 2, GameResources.backLabels[languageIndex], 0 + GameResources.softKeyWidths[5] + 4, softKeyY + 7, 35);
                    }

                    fontRenderer.drawText(pen, 2, GameResources.okLabels[languageIndex], 176 - GameResources.softKeyWidths[4] - 4, buttonY + 7, 37);
                }
            } else {
                // openMenuId 0 is the main menu's top level. There, the left label depends on
                // whether a prompt is shown.
                switch (openMenuId) {
                    case 0:
                        if (state != 5) {
                            if (promptDismissed) {
                                fontRenderer.drawText(pen, 2, strings[7], 0 + GameResources.softKeyWidths[5] + 4, softKeyY + 7, 35);
                            } else {
                                fontRenderer.drawText(pen, 2, strings[6], 0 + GameResources.softKeyWidths[5] + 4, softKeyY + 7, 35);
                            }
                        }
                        fontRenderer.drawText(pen, 2, strings[5], 176 - GameResources.softKeyWidths[4] - 4, buttonY + 7, 37);
                        break;
                    default:
                        if (state == 16) {
                            fontRenderer.drawText(pen, 2, strings[6], 0 + GameResources.softKeyWidths[5] + 4, softKeyY + 7, 35);
                            fontRenderer.drawText(pen, 2, strings[5], 176 - GameResources.softKeyWidths[4] - 4, buttonY + 7, 37);
                            break;
                        }
                        if (state == 14) {
                            // The left label is hidden while the upgrade panel has unsaved
                            // changes, the same condition under which leftSoftKeyHidden hides its
                            // frame.
                            if (!this.deckEditor.changed) {
                                fontRenderer.drawText(pen, 2, strings[6], 0 + GameResources.softKeyWidths[5] + 4, softKeyY + 7, 35);
                            }
                            fontRenderer.drawText(pen, 2, strings[5], 176 - GameResources.softKeyWidths[4] - 4, buttonY + 7, 37);
                            break;
                        }
                        if (state == 21) {
                            // The demo end labels its right key (strings 21) only in demoMode 2,
                            // where updateDemoEnd acts on that key. It uses frame widths 6 and 3
                            // to place its labels.
                            if (demoMode == 2) {
                                fontRenderer.drawText(pen, 2, strings[21], 176 - GameResources.softKeyWidths[6] - 4, buttonY + 7, 37);
                            }
                            fontRenderer.drawText(pen, 2, strings[10], 0 + GameResources.softKeyWidths[3] + 4, softKeyY + 7, 35);
                            break;
                        }
                        // Other states show strings 6 on the left except on the unlock notice.
                        // They show strings 5 on the right except on help, about and the upsell
                        // pages, while the demo notice keeps its right label.
                        if (state != 5) {
                            fontRenderer.drawText(pen, 2, strings[6], 0 + GameResources.softKeyWidths[5] + 4, softKeyY + 7, 35);
                        }
                        if (state != 8 && state != 9 && state != 10 && state != 12 && state != 11) {
                            fontRenderer.drawText(pen, 2, strings[5], 176 - GameResources.softKeyWidths[4] - 4, buttonY + 7, 37);
                            break;
                        }
                        if (state == 12) {
                            fontRenderer.drawText(pen, 2, strings[5], 176 - GameResources.softKeyWidths[4] - 4, buttonY + 7, 37);
                        }
                        break;
                }
            }

            fontRenderer.resetSpacing();
        }
    }

    private void paintDemoNotice(Painter pen) {
        // Draws the demo notice over the menu background and title band, then forces a redraw on
        // every frame.
        if (needsRedraw) {
            int fontHeight = fontRenderer.lineHeight(0);
            pen.setClip(0, 0, 176, 208);
            pen.drawImage(images[40], 0, 0);
            pen.setClip(0, 0, 176, 43);
            pen.setColor(0);
            pen.fillRect(0, 0, 176, 43);
            pen.drawImage(images[39], 88 - imageWidths[39] / 2, 21 - imageHeights[39] / 2);
            pen.setClip(0, 0, 176, 208);
            fontRenderer.drawText(pen, 0, strings[563].toUpperCase(), 88, 55, 25);
            fontRenderer.drawTextWrapped(pen, 0, strings[564].toUpperCase(), 88, fontHeight + 67, 152, 24);
        }

        needsRedraw = true;
        overlayDirty = true;
    }

    private void paintMainMenu(Painter pen) {
        // Three layouts share this screen: the new-game confirmation (string 567) when menuEnabled
        // is false and missions are unlocked, the launch prompt (string 568) when promptDismissed
        // is false, and otherwise the menu. The background is redrawn only on needsRedraw, and the
        // list on either flag.
        if (!this.menuEnabled && unlockedMissions > 0 && (needsRedraw || overlayDirty)) {
            pen.setClip(0, 0, 176, 208);
            pen.setColor(0);
            pen.fillRect(0, 0, 176, 208);
            fontRenderer.setSpacing(2);
            fontRenderer.drawTextWrapped(pen, 2, strings[567].toUpperCase(), 88, 104, 172, 40);
            fontRenderer.resetSpacing();
        } else if (!this.promptDismissed && (needsRedraw || overlayDirty)) {
            pen.setClip(0, 0, 176, 208);
            pen.setColor(0);
            pen.fillRect(0, 0, 176, 208);
            fontRenderer.setSpacing(2);
            fontRenderer.drawTextWrapped(pen, 2, strings[568].toUpperCase(), 88, 104, 172, 40);
            fontRenderer.resetSpacing();
        } else {
            if (needsRedraw) {
                pen.setClip(0, 0, 176, 208);
                pen.drawImage(images[40], 0, 0);
                paintTitleBar(pen);
                pen.setClip(0, 0, 176, 208);
            }

            if (needsRedraw || overlayDirty) {
                paintMenuWithSubmenu(pen);
            }
        }

        needsRedraw = false;
        overlayDirty = false;
    }

    /**
     * Drawn over the main menu. A panel from y 70 to 139 shows one page of unlockPages, with arrows
     * when earlier or later pages exist.
     */
    private void paintUnlockNotice(Painter pen) {
        if (needsRedraw || overlayDirty) {
            // The main menu is redrawn underneath first, then a black panel covers y 70 to 139.
            paintMainMenu(pen);
            int fontHeight = fontRenderer.lineHeight(1);
            pen.setClip(0, 0, 176, 208);
            pen.setColor(0);
            pen.fillRect(0, 70, 176, 69);
            fontRenderer.setSpacing(1);
            int y = fontHeight + 70;
            fontRenderer.drawText(pen, 2, strings[558], 88, y, 144);
            y += fontHeight * 2;
            int i;
            if (this.unlockPage > 0) {
                pen.setColor(16777215);

                for (i = 0; i < 6; ++i) {
                    pen.fillRect(i + 88, y + 6 + i, 1, 6 - i + 1);
                    pen.fillRect(88 - i, y + 6 + i, 1, 6 - i + 1);
                }
            }

            y += fontHeight + 6;
            fontRenderer.drawTextWrapped(pen, 2, unlockPages[this.unlockPage], 88, y + fontHeight / 2, 156, 145);
            y += fontHeight * 2 + fontHeight;
            if (unlockPages.length > 1 && this.unlockPage < unlockPages.length - 1) {
                pen.setColor(16777215);
                pen.setClip(0, 0, 176, 208);

                for (i = 0; i < 6; ++i) {
                    pen.fillRect(i + 88, y, 1, 6 - i + 1);
                    pen.fillRect(88 - i, y, 1, 6 - i + 1);
                }
            }

            fontRenderer.resetSpacing();
        }

        needsRedraw = false;
        overlayDirty = false;
    }

    private void paintMissionSelect(Painter pen) {
        // The background, title band and header string 494 are drawn on full redraws, and the list
        // on either flag.
        if (needsRedraw) {
            pen.setClip(0, 0, 176, 208);
            pen.drawImage(images[40], 0, 0);
            paintTitleBar(pen);
            pen.setClip(0, 0, 176, 208);
            fontRenderer.drawText(pen, 0, strings[494], 88, 69, 9);
        }

        if (needsRedraw || overlayDirty) {
            paintMenuWithSubmenu(pen);
        }

        needsRedraw = false;
        overlayDirty = false;
    }

    private void paintOptionsHeader(Painter pen) {
        // Draws a white 12 px header with an icon frame from image 88 and title string 30. A
        // footer below y 178 describes the focused option with strings 510 + id - 10, so id 12
        // shows string 512.
        fontRenderer.setSpacing(1);
        fontRenderer.measureWidth(1, strings[30].toUpperCase());
        pen.setClip(0, 0, 176, 208);
        pen.drawImage(images[40], 0, 0);
        pen.setColor(16777215);
        pen.fillRect(0, 0, 176, 12);
        pen.setColor(0);
        pen.drawLine(0, 12, 176, 12);
        pen.setClip(2, 0, GameResources.editorIconWidths[0], 12);
        pen.drawImage(images[88], 2 - GameResources.editorIconOffsets[0], 0);
        pen.setClip(0, 0, 176, 208);
        pen.setStrokeStyle(Painter.dottedStroke);
        int x = 2 + (2 + GameResources.editorIconWidths[0]);
        pen.drawLine(x, 0, x, 12);
        x += 3;
        fontRenderer.drawText(pen, 1, strings[30].toUpperCase(), x, 6, 35);
        pen.setClip(0, 0, 176, 208);
        pen.setStrokeStyle(Graphics.SOLID);
        pen.drawLine(0, 178, 176, 178);
        fontRenderer.setSpacing(1);
        fontRenderer.drawText(pen, 1, strings[510 + GameResources.optionsMenu[cursorIndex] - 10].toUpperCase(), 5, 185, 34);
        fontRenderer.resetSpacing();
    }

    /**
     * Draws a 3-line topic box with left and right arrows, then a 13-line box showing one page of
     * helpPages with up and down arrows.
     */
    private void paintHelp(Painter pen) {
        fontRenderer.setSpacing(1);
        fontRenderer.measureWidth(1, strings[536].toUpperCase());
        int fontHeight = fontRenderer.lineHeight(0);
        fontRenderer.measureWidth(1, "0000000");
        pen.setClip(0, 0, 176, 208);
        // When image 40 is not loaded, a flat colour fill is drawn instead.
        if (images[40] == null) {
            pen.setColor(15659277);
            pen.fillRect(0, 0, 176, 208);
        } else {
            pen.drawImage(images[40], 0, 0);
        }

        pen.setColor(16777215);
        pen.fillRect(0, 0, 176, 12);
        pen.setColor(0);
        pen.setClip(0, 0, 176, 208);
        fontRenderer.drawText(pen, 1, strings[536].toUpperCase(), 88, 6, 41);
        int i;
        pen.setColor(0);

        // Left and right arrows beside the topic box lead to the other topic.
        for (i = 0; i < 6; ++i) {
            pen.fillRect(i + 19, 27 + (fontHeight * 3 / 2 - 6) + 6 - i, 6 - i + 1, 1);
            pen.fillRect(i + 19, 27 + (fontHeight * 3 / 2 - 6) + 6 + i, 6 - i + 1, 1);
        }

        pen.setColor(0);

        for (i = 0; i < 6; ++i) {
            pen.fillRect(151, 27 + (fontHeight * 3 / 2 - 6) + 6 - i, 6 - i + 1, 1);
            pen.fillRect(151, 27 + (fontHeight * 3 / 2 - 6) + 6 + i, 6 - i + 1, 1);
        }

        pen.setColor(0);
        pen.setStrokeStyle(Graphics.SOLID);
        pen.drawRect(29, 27, 118, fontHeight * 3);
        // The topic name, strings 537 + topicIndex, is wrapped and centred in the 3-line box.
        fontRenderer.drawTextWrapped(pen, 0, strings[537 + topicIndex], 88, 27 + fontHeight * 3 / 2, 112, 160);
        int top = 27 + (15 + fontHeight * 3);
        pen.setColor(0);
        pen.drawRect(29, top - 1, 118, fontHeight * 13 + 1);
        if (this.helpPage > 0) {
            pen.setColor(0);

            for (i = 0; i < 6; ++i) {
                pen.fillRect(i + 157, top + 6 + i, 1, 6 - i + 1);
                pen.fillRect(157 - i, top + 6 + i, 1, 6 - i + 1);
            }
        }

        // Page text starts 3 px inside the 13-line box below.
        fontRenderer.drawTextWrapped(pen, 0, helpPages[this.helpPage], 32, top + fontHeight / 2, 112, 19);
        int bottom = top + (fontHeight * 13 - 6);
        if (helpPages.length > 1 && this.helpPage < helpPages.length - 1) {
            pen.setColor(0);
            pen.setClip(0, 0, 176, 208);

            for (i = 0; i < 6; ++i) {
                pen.fillRect(i + 157, bottom, 1, 6 - i + 1);
                pen.fillRect(157 - i, bottom, 1, 6 - i + 1);
            }
        }

    }

    private void paintAbout(Painter pen) {
        // Uses the same header as options, with title string 559, then a 17-line box holding one
        // page of creditLines, with up and down arrows when other pages exist.
        fontRenderer.setSpacing(1);
        fontRenderer.measureWidth(1, strings[559].toUpperCase());
        int fontHeight = fontRenderer.lineHeight(0);
        fontRenderer.measureWidth(1, "0000000");
        pen.setClip(0, 0, 176, 208);
        pen.drawImage(images[40], 0, 0);
        pen.setColor(16777215);
        pen.fillRect(0, 0, 176, 12);
        pen.setColor(0);
        pen.drawLine(0, 12, 176, 12);
        pen.setClip(2, 0, GameResources.editorIconWidths[0], 12);
        pen.drawImage(images[88], 2 - GameResources.editorIconOffsets[0], 0);
        pen.setClip(0, 0, 176, 208);
        pen.setStrokeStyle(Painter.dottedStroke);
        int x = 2 + (2 + GameResources.editorIconWidths[0]);
        pen.drawLine(x, 0, x, 12);
        x += 3;
        fontRenderer.drawText(pen, 1, strings[559].toUpperCase(), x, 6, 35);
        pen.setClip(0, 0, 176, 208);
        pen.setStrokeStyle(Graphics.SOLID);
        pen.setColor(0);
        pen.drawRect(29, 26, 118, fontHeight * 17 + 1);
        if (this.creditIndex > 0) {
            pen.setColor(0);

            for (int i = 0; i < 6; ++i) {
                pen.fillRect(i + 157, i + 33, 1, 6 - i + 1);
                pen.fillRect(157 - i, i + 33, 1, 6 - i + 1);
            }
        }

        fontRenderer.drawTextWrapped(pen, 0, this.creditLines[this.creditIndex], 32, 27 + fontHeight / 2, 107, 19);
        int bottom = 27 + (fontHeight * 17 - 6);
        if (this.creditLines.length > 1 && this.creditIndex < this.creditLines.length - 1) {
            pen.setColor(0);
            pen.setClip(0, 0, 176, 208);

            for (int i = 0; i < 6; ++i) {
                pen.fillRect(i + 157, bottom, 1, 6 - i + 1);
                pen.fillRect(157 - i, bottom, 1, 6 - i + 1);
            }
        }

    }

    private static void paintGame(Painter pen) {
        // The world paints itself, with the clip opened beyond the screen size.
        pen.setClip(0, 0, 240, 240);
        gameWorld.paint(pen);
    }

    private static void paintPauseNotice(Painter pen) {
        // A black screen with string 535 centred near the top.
        pen.setClip(0, 0, 176, 208);
        pen.setColor(0);
        pen.fillRect(0, 0, 176, 208);
        fontRenderer.setSpacing(2);
        fontRenderer.drawText(pen, 2, strings[535], 88, 69, 41);
        fontRenderer.resetSpacing();
        needsRedraw = false;
    }

    private void paintExitConfirm(Painter pen) {
        // When reached from the pause menu or language select, the box is drawn over the last
        // frame. From other screens the menu background and title band are redrawn first. The box
        // fits the measured text plus 4 px on each side, centred on (88, 104), so text of 100 by
        // 30 gives a 108 by 38 box at (34, 85).
        if (needsRedraw) {
            if (previousState != 19 && previousState != 1) {
                pen.setClip(0, 0, 176, 208);
                pen.drawImage(images[40], 0, 0);
                paintTitleBar(pen);
                pen.setClip(0, 0, 176, 208);
            }

            fontRenderer.setSpacing(2);
            int textHeight = fontRenderer.measureHeight(2, strings[483], 159);
            int textWidth = fontRenderer.measureWidth(2, strings[483], 159);
            pen.setClip(0, 0, 176, 208);
            pen.setColor(0);
            pen.fillRect(88 - textWidth / 2 - 4, 104 - textHeight / 2 - 4, textWidth + 8, textHeight + 8);
            pen.setColor(16777215);
            pen.drawRect(88 - textWidth / 2 - 4, 104 - textHeight / 2 - 4, textWidth + 8 - 1, textHeight + 8 - 1);
            fontRenderer.setSpacing(2);
            fontRenderer.drawTextWrapped(pen, 2, strings[483], 88, 104, textWidth, 160);
            fontRenderer.resetSpacing();
        }

        needsRedraw = true;
        overlayDirty = true;
    }

    private void paintPauseMenu(Painter pen) {
        // A black screen with a grey band holding title string 527, then the pause list. It is
        // redrawn every frame.
        needsRedraw = true;
        pen.setClip(0, 0, 176, 208);
        pen.setColor(0);
        pen.fillRect(0, 0, 176, 208);
        pen.setClip(0, 0, 176, 30);
        pen.setColor(3421236);
        pen.fillRect(0, 0, 176, 30);
        pen.setColor(0);
        pen.fillRect(0, 7, 176, 15);
        fontRenderer.setSpacing(2);
        fontRenderer.drawText(pen, 2, strings[527], 88, 15, 41);
        fontRenderer.resetSpacing();
        pen.setClip(0, 0, 176, 208);
        paintMenuWithSubmenu(pen);

        needsRedraw = true;
        overlayDirty = true;
    }

    private static void paintDemoEnd(Painter pen) {
        // The demo end message and demoUrl are wrapped together in one centred block, redrawn
        // every frame.
        needsRedraw = true;
        pen.setClip(0, 0, 176, 208);
        pen.setColor(0);
        pen.fillRect(0, 0, 176, 208);
        fontRenderer.setSpacing(1);
        fontRenderer.drawTextWrapped(pen, 2, strings[566].toUpperCase() + "|" + demoUrl.toUpperCase(), 88, 104, 164, 40);
        fontRenderer.resetSpacing();

        needsRedraw = true;
        overlayDirty = true;
    }

    private void finishLoading() {
        // Ends the loading overlay. The zeroed counters also let enterMainMenu's skip-load path
        // pass its progress test.
        loading = false;
        loadTotal = 0;
        loadProgress = 0;
    }

    /**
     * Moves through and acts on one menu list, and returns the new index. When hasOpenSubMenu is
     * true, a submenu is open, so this list ignores all input and keeps its index. updateMainMenu
     * then calls again with the submenu list and hasOpenSubMenu false. Top-level and submenu
     * entries share one id space, so both are dispatched by the same switch. The mask is cleared at the end, so each
     * press acts once.
     */
    private int handleMenuInput(int index, int[] items, boolean hasOpenSubMenu) {
        if (!hasOpenSubMenu) {
            // Up and down wrap around the list, but only while the menu is enabled and no prompt
            // is up.
            if ((keyState & 1) != 0) {
                if (menuEnabled && promptDismissed) {
                    --index;
                    if (index < 0) {
                        index = items.length - 1;
                    }

                    overlayDirty = true;
                }
            } else if ((keyState & 4) != 0) {
                if (menuEnabled && promptDismissed) {
                    ++index;
                    if (index > items.length - 1) {
                        index = 0;
                    }

                    overlayDirty = true;
                }
            } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                if ((keyState & 256) != 0) {
                    needsRedraw = true;
                    // From the mission list, back returns to the main menu and clears the submenu
                    // state.
                    if (state == 6) {
                        subMenuItemIds = null;
                        subMenuLabelIds = null;
                        subCursorIndex = 0;
                        index = 0;
                        firstVisible = 0;
                        targetState = 4;
                        menuEnabled = true;
                    } else if (state == 19) {
                        // In the pause menu, back from a submenu restores the top level, marked by
                        // openMenuId 24. Back at the top level resumes the game.
                        if (openMenuId != 24) {
                            subMenuOpen = false;
                            setMenuItems(GameResources.pauseMenu, 47, subMenuOpen);
                            subMenuItemIds = null;
                            subMenuLabelIds = null;
                            subCursorIndex = 0;
                            index = 0;
                            firstVisible = 0;
                            openMenuId = 24;
                        } else {
                            subMenuOpen = false;
                            firstVisible = 0;
                            openMenuId = -1;
                            targetState = 17;
                        }
                    } else if (openMenuId != 0) {
                        subMenuOpen = false;
                        if (upsellLevel != 0) {
                            setMenuItems(GameResources.upsellMenu, 23, subMenuOpen);
                        } else if (demoMode != 0) {
                            setMenuItems(GameResources.demoMenu, 24, subMenuOpen);
                        } else {
                            setMenuItems(GameResources.mainMenu, 23, subMenuOpen);
                        }

                        subMenuItemIds = null;
                        subMenuLabelIds = null;
                        subCursorIndex = 0;
                        index = 0;
                        firstVisible = 0;
                        openMenuId = 0;
                        menuEnabled = true;
                    } else if (!promptDismissed) {
                        promptDismissed = true;
                    } else {
                        menuEnabled = true;
                        subMenuOpen = false;
                        firstVisible = 0;
                        openMenuId = -1;
                        targetState = 16;
                    }
                }
            } else {
                needsRedraw = true;
                // Launching a mission: a demo without upsell goes through the demo notice first.
                if (state == 6) {
                    missionId = items[index];
                    subMenuOpen = false;
                    openMenuId = -1;
                    if (demoMode == 0) {
                        targetState = 17;
                    } else if (upsellLevel == 0) {
                        targetState = 12;
                    } else {
                        targetState = 17;
                    }
                } else if (state == 19) {
                    // Pause menu actions. Toggles 11 to 13 flip their setting, give sound or
                    // vibration feedback, and set openMenuId so a later back restores the top
                    // list.
                    switch (items[index]) {
                        case 11:
                            subMenuOpen = true;
                            soundPlayer.toggleMusic();
                            soundPlayer.play(0, 13, 0);
                            openMenuId = 11;
                            break;
                        case 12:
                            subMenuOpen = true;
                            soundPlayer.toggleEffects();
                            if (AudioPlayer.effectsEnabled) {
                                soundPlayer.play(0, 13, 0);
                            }

                            openMenuId = 12;
                            break;
                        case 13:
                            soundPlayer.play(0, 13, 0);
                            subMenuOpen = true;
                            toggleVibration();
                            if (vibrationEnabled) {
                                vibrate(200);
                            }

                            openMenuId = 13;
                            break;
                        case 25:
                            soundPlayer.play(0, 12, 0);
                            openMenuId = -1;
                            subMenuOpen = false;
                            targetState = 8;
                            break;
                        case 26:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = true;
                            setMenuItems(GameResources.helpTopicsMenu, 42, subMenuOpen);
                            openMenuId = 26;
                            break;
                        case 27:
                            soundPlayer.play(0, 13, 0);
                            // Difficulty cycles 1, 2, 3, 1, and each change is applied to the
                            // running scene at once.
                            if (++difficulty > 3) {
                                difficulty = 1;
                            }

                            gameScene.setGameSpeed(difficulty);
                            break;
                        case 28:
                            openMenuId = -1;
                            subMenuOpen = false;
                            targetState = 16;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Main menu actions. Top-level and submenu entries go through the same switch.
                    switch (items[index]) {
                        case 1:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = true;
                            // The play submenu depends on unlocks: the advanced list, the extended
                            // list when both weapon and armor lists exist, or else the basic list.
                            if (advancedUnlocked) {
                                setMenuItems(GameResources.playMenuAdvanced, 32, subMenuOpen);
                            } else if (weaponCount > 0 && armorCount > 0) {
                                setMenuItems(GameResources.playMenuExtended, 32, subMenuOpen);
                            } else {
                                setMenuItems(GameResources.playMenu, 32, subMenuOpen);
                            }

                            openMenuId = 1;
                            break;
                        case 2:
                        case 4:
                            // Unless upsellLevel or demoMode is 1, the first select raises a
                            // prompt, and the second opens demoUrl for item 2 or upsellUrl for
                            // item 4. The midlet ends when platformRequest returns true. When
                            // either value is 1, info page 11 or 10 shows instead.
                            if (upsellLevel != 1 && demoMode != 1) {
                                if (promptDismissed) {
                                    promptDismissed = false;
                                } else {
                                    try {
                                        exitRequested = true;
                                        boolean platformRequest;
                                        if (items[index] == 2) {
                                            platformRequest = midlet.platformRequest(demoUrl);
                                        } else {
                                            platformRequest = midlet.platformRequest(upsellUrl);
                                        }

                                        if (platformRequest) {
                                            midlet.notifyDestroyed();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else {
                                if (items[index] == 2) {
                                    targetState = 11;
                                } else {
                                    targetState = 10;
                                }

                                soundPlayer.play(0, 12, 0);
                                subMenuOpen = false;
                                openMenuId = -1;
                            }

                            subCursorIndex = 0;
                            break;
                        case 3:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            subCursorIndex = 0;
                            listMode = 0;
                            targetState = 12;
                            missionId = unlockedMissions;
                            break;
                        case 5:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = true;
                            if (unlockedMissions >= 1) {
                                setMenuItems(GameResources.storyMenu, 36, subMenuOpen);
                            } else {
                                setMenuItems(GameResources.storyMenuLocked, 36, subMenuOpen);
                            }

                            openMenuId = 5;
                            break;
                        case 6:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = true;
                            setMenuItems(GameResources.storeMenu, 38, subMenuOpen);
                            openMenuId = 6;
                            break;
                        case 7:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 8;
                            break;
                        case 8:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 7;
                            break;
                        case 9:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 9;
                            break;
                        case 15:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 17;
                            subCursorIndex = 0;
                            listMode = 4;
                            // A random mission uses randomRange(6, unlockedMissions) once more
                            // than 6 missions are unlocked, so 9 unlocked gives 6 to 9. Otherwise
                            // it picks 6 or 7.
                            if (unlockedMissions > 6) {
                                missionId = randomRange(6, unlockedMissions);
                            } else {
                                missionId = randomRange(6, 7);
                            }
                            break;
                        case 16:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            subCursorIndex = 0;
                            listMode = 1;
                            targetState = 6;
                            break;
                        case 17:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            subCursorIndex = 0;
                            listMode = 2;
                            targetState = 6;
                            break;
                        case 18:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 6;
                            subCursorIndex = 0;
                            listMode = 3;
                            break;
                        case 19:
                            // New game: with progress saved, the first select shows the
                            // confirmation. The second select, with menuEnabled now false, starts
                            // mission 0 and resets unlockedMissions to 0.
                            if (menuEnabled && unlockedMissions > 0) {
                                menuEnabled = false;
                            } else {
                                menuEnabled = true;
                                soundPlayer.play(0, 12, 0);
                                subMenuOpen = false;
                                openMenuId = -1;
                                subCursorIndex = 0;
                                listMode = 0;
                                if (demoMode != 0 && upsellLevel == 0) {
                                    targetState = 12;
                                } else {
                                    targetState = 17;
                                }
                                missionId = 0;
                                unlockedMissions = 0;
                            }
                            break;
                        case 20:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            if (demoMode != 0 && upsellLevel == 0) {
                                targetState = 12;
                            } else {
                                targetState = 17;
                            }

                            subCursorIndex = 0;
                            listMode = 0;
                            // Continue starts the highest unlocked mission.
                            missionId = unlockedMissions;
                            break;
                        case 21:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 14;
                            subCursorIndex = 0;
                            break;
                        case 22:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 13;
                            subCursorIndex = 0;
                            break;
                        case 23:
                            soundPlayer.play(0, 12, 0);
                            subMenuOpen = false;
                            openMenuId = -1;
                            targetState = 15;
                            subCursorIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Only the list that handled the press consumes it. A call with hasOpenSubMenu true
            // leaves the mask for the submenu call that follows.
            keyState = 0;
        }

        return index;
    }

    private static void setMenuItems(int[] items, int labelBase, boolean subMenu) {
        // Copies the ids and derives each label as labelBase + (id - first id), so base 41 with
        // ids 10 to 14 gives strings 41 to 45. items must not be empty, since items[0] is read.
        if (subMenu) {
            subMenuItemIds = new int[items.length];

            for (int i = 0; i < items.length; ++i) {
                subMenuItemIds[i] = items[i];
            }

            subMenuLabelIds = new int[items.length];

            for (int i = 0; i < items.length; ++i) {
                subMenuLabelIds[i] = labelBase + (subMenuItemIds[i] - subMenuItemIds[0]);
            }
            return;
        }

        menuItemIds = new int[items.length];

        for (int i = 0; i < items.length; ++i) {
            menuItemIds[i] = items[i];
        }

        menuLabelIds = new int[items.length];

        for (int i = 0; i < items.length; ++i) {
            menuLabelIds[i] = labelBase + (menuItemIds[i] - menuItemIds[0]);
        }
    }

    private void updateMainMenu() {
        // The top list handles input unless a submenu is open, in which case only the submenu list
        // does. A submenu opened this frame gets no input until the next frame, because the first
        // call already cleared the mask.
        this.cursorIndex = handleMenuInput(this.cursorIndex, menuItemIds, this.subMenuOpen);
        if (this.subMenuOpen) {
            this.subCursorIndex = handleMenuInput(this.subCursorIndex, subMenuItemIds, false);
        }

    }

    /**
     * Options counterpart of handleMenuInput. With hasOpenSubMenu true, the list ignores input
     * because a submenu is open. The mask is cleared at the end.
     */
    private int handleOptionsInput(int index, int[] items, boolean hasOpenSubMenu) {
        if (!hasOpenSubMenu) {
            if ((keyState & 1) != 0) {
                --index;
                if (index < 0) {
                    index = items.length - 1;
                }

                overlayDirty = true;
            } else if ((keyState & 4) != 0) {
                ++index;
                if (index > items.length - 1) {
                    index = 0;
                }

                overlayDirty = true;
            } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                if ((keyState & 256) != 0) {
                    needsRedraw = true;
                    // Back from a submenu rebuilds the options list. Back at the top level saves
                    // and returns to the main menu.
                    if (openMenuId != 8) {
                        subMenuOpen = false;
                        setMenuItems(GameResources.optionsMenu, 41, subMenuOpen);
                        subMenuItemIds = null;
                        subMenuLabelIds = null;
                        subCursorIndex = 0;
                        index = 0;
                        firstVisible = 0;
                        openMenuId = 8;
                    } else {
                        openMenuId = 0;
                        saveGame();
                        subMenuOpen = false;
                        firstVisible = 0;
                        index = 0;
                        subCursorIndex = 0;
                        targetState = 4;
                    }
                }
            } else {
                needsRedraw = true;
                // A submenu choice is applied through the submenu index. Difficulty index 0 to 2
                // becomes 1 to 3, a toggle is on for index 0, and a language index becomes the new
                // languageIndex. Each case then restores the options list with openMenuId 8.
                switch (openMenuId) {
                    case 10:
                        soundPlayer.play(0, 13, 0);
                        difficulty = index + 1;
                        gameScene.setGameSpeed(difficulty);
                        subMenuOpen = false;
                        openMenuId = 8;
                        setMenuItems(GameResources.optionsMenu, 41, subMenuOpen);
                        subCursorIndex = 0;
                        index = 0;
                        break;
                    case 11:
                        AudioPlayer.musicEnabled = index == 0;
                        if (AudioPlayer.effectsEnabled) {
                            soundPlayer.play(0, 13, 0);
                        }

                        if (AudioPlayer.musicEnabled) {
                            soundPlayer.play(1, 0, -1);
                        } else {
                            soundPlayer.stop();
                        }

                        subMenuOpen = false;
                        openMenuId = 8;
                        setMenuItems(GameResources.optionsMenu, 41, subMenuOpen);
                        subCursorIndex = 0;
                        index = 0;
                        break;
                    case 12:
                        if (AudioPlayer.effectsEnabled = index == 0) {
                            soundPlayer.play(0, 13, 0);
                        }

                        subMenuOpen = false;
                        openMenuId = 8;
                        setMenuItems(GameResources.optionsMenu, 41, subMenuOpen);
                        subCursorIndex = 0;
                        index = 0;
                        break;
                    case 13:
                        soundPlayer.play(0, 13, 0);
                        if (vibrationEnabled = index == 0) {
                            vibrate(200);
                        }

                        subMenuOpen = false;
                        openMenuId = 8;
                        setMenuItems(GameResources.optionsMenu, 41, subMenuOpen);
                        subCursorIndex = 0;
                        index = 0;
                        break;
                    case 14:
                        soundPlayer.play(0, 13, 0);
                        languageIndex = index;
                        strings = Actor.loadStrings(GameResources.textFilePaths[languageIndex], 0, 569);
                        subMenuOpen = false;
                        openMenuId = 8;
                        setMenuItems(GameResources.optionsMenu, 41, subMenuOpen);
                        subCursorIndex = 0;
                        index = 0;
                        break;
                    default:
                        break;
                }

                // On the top-level call, this opens the submenu for the chosen option, with label
                // base 51 for difficulty, 1 for the on/off toggles and 504 for languages.
                switch (items[index]) {
                    case 10:
                        soundPlayer.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenuItems(GameResources.difficultyChoices, 51, subMenuOpen);
                        openMenuId = 10;
                        break;
                    case 11:
                        if (AudioPlayer.effectsEnabled) {
                            soundPlayer.play(0, 12, 0);
                        }

                        subMenuOpen = true;
                        setMenuItems(GameResources.musicChoices, 1, subMenuOpen);
                        openMenuId = 11;
                        break;
                    case 12:
                        if (AudioPlayer.effectsEnabled) {
                            soundPlayer.play(0, 12, 0);
                        }

                        subMenuOpen = true;
                        setMenuItems(GameResources.soundEffectChoices, 1, subMenuOpen);
                        openMenuId = 12;
                        break;
                    case 13:
                        soundPlayer.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenuItems(GameResources.vibrationChoices, 1, subMenuOpen);
                        openMenuId = 13;
                        break;
                    case 14:
                        soundPlayer.play(0, 12, 0);
                        subMenuOpen = true;
                        setMenuItems(GameResources.languageChoices, 504, subMenuOpen);
                        openMenuId = 14;
                        break;
                    default:
                        break;
                }
            }

            keyState = 0;
        }

        return index;
    }

    private static void updateLanguageSelect() {
        // Up and down cycle through the languages. Select loads that language's text and moves to
        // sound select, and back alone asks to exit.
        needsRedraw = true;
        if ((keyState & 1) != 0) {
            --languageIndex;
            if (languageIndex < 0) {
                languageIndex = GameResources.languages.length - 1;
            }

            overlayDirty = true;
        } else if ((keyState & 4) != 0) {
            ++languageIndex;
            if (languageIndex > GameResources.languages.length - 1) {
                languageIndex = 0;
            }

            overlayDirty = true;
        } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
            if ((keyState & 256) != 0) {
                targetState = 16;
            }
        } else {
            strings = null;
            strings = Actor.loadStrings(GameResources.textFilePaths[languageIndex], 0, 569);
            targetState = 2;
        }

        keyState = 0;
    }

    private void leaveLanguageSelect() {
        // Language select has nothing to release, so its leave handler only collects garbage and
        // ends the leave phase.
        try {
            Painter.collectGarbage();
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateSoundSelect() {
        // Up and down toggle between the two rows. Select sets both music and effects from the row
        // and moves to the splash. Back returns to language select only when there is no save.
        needsRedraw = true;
        if ((keyState & 1) != 0) {
            --this.optionIndex;
            if (this.optionIndex < 0) {
                this.optionIndex = 1;
            }

            overlayDirty = true;
        } else if ((keyState & 4) != 0) {
            ++this.optionIndex;
            if (this.optionIndex > 1) {
                this.optionIndex = 0;
            }

            overlayDirty = true;
        } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
            if ((keyState & 256) != 0 && !hasSaveData()) {
                targetState = 1;
            }
        } else {
            if (this.optionIndex == 0) {
                AudioPlayer.effectsEnabled = true;
                AudioPlayer.musicEnabled = true;
            } else {
                AudioPlayer.effectsEnabled = false;
                AudioPlayer.musicEnabled = false;
            }

            targetState = 3;
        }

        keyState = 0;
    }

    private void leaveSoundSelect() {
        try {
            Painter.collectGarbage();
            this.leavePending = false;
            // Also shows the left soft key frame again for later screens.
            this.leftSoftKeyHidden = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateSplash() {
        needsRedraw = true;
        // waitStart is set on the first splash frame, and the main menu is requested once 4000 ms
        // have passed.
        if (this.waitStart == 0L) {
            this.waitStart = System.currentTimeMillis();
        }

        this.waitNow = System.currentTimeMillis();
        if (this.waitNow - this.waitStart > 4000L) {
            targetState = 4;
        }

    }

    private void leaveSplash() {
        try {
            // Resetting the times to 0 lets a later splash start its own clock.
            this.waitStart = 0L;
            this.waitNow = 0L;
            releaseImages(GameResources.splashImages);
            Painter.collectGarbage();
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void updateUpsell() {
        needsRedraw = true;
        // Only the left soft key leaves. The mask is cleared by run once the transition starts.
        if ((keyState & 256) != 0) {
            targetState = 4;
        }

    }

    private void leaveUpsell() {
        try {
            Painter.collectGarbage();
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void updateDemoNotice() {
        needsRedraw = true;
        // Back returns to the main menu, and fire or the right soft key starts the game.
        if ((keyState & 256) != 0) {
            targetState = 4;
        } else if ((keyState & 512) != 0 || (keyState & 16) != 0) {
            targetState = 17;
        }

    }

    private void leaveDemoNotice() {
        try {
            // Menu images and lists are freed only when a game follows, as in leaveMainMenu and
            // leaveMissionSelect.
            if (targetState == 17) {
                soundPlayer.stop();
                releaseImages(GameResources.menuImages);
                clearMenus();
                titleImageIndex = 0;
                Painter.collectGarbage();
            }

            Painter.collectGarbage();
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void enterMainMenu() {
        // Menu images are queued only when coming from a screen outside the menu family, or when
        // the previous state was the pause menu. When loading is skipped, the counters, left equal
        // by the last finished load or zeroed by finishLoading, pass the progress test at once.
        // The list for the current mode is then built and menu music starts.
        if (this.state != 16 && this.state != 6 && this.state != 7 && this.state != 9 && this.state != 14 && this.state != 10 && this.state != 15 && this.state != 5 && this.state != 8 && this.state != 12 && this.state != 13 && this.state != 11 || this.previousState == 19) {
            if (this.loadQueue == null) {
                int[] ids = new int[GameResources.menuImages.length];

                for (int i = 0; i < GameResources.menuImages.length; ++i) {
                    ids[i] = GameResources.menuImages[i];
                }

                queueLoad(ids);
            } else {
                loadStep();
            }
        }

        if (loadProgress >= loadTotal) {
            menuItemIds = null;
            menuLabelIds = null;
            titleImageIndex = 39;
            this.scrollPos = 0;
            this.scrollTarget = 0;
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            this.menuX = 17;
            this.menuY = 52;
            this.rowOutlines = 1;
            if (upsellLevel != 0) {
                menuItemIds = new int[GameResources.upsellMenu.length];

                for (int i = 0; i < GameResources.upsellMenu.length; ++i) {
                    menuItemIds[i] = GameResources.upsellMenu[i];
                }

                menuLabelIds = new int[GameResources.upsellMenu.length];

                for (int i = 0; i < GameResources.upsellMenu.length; ++i) {
                    menuLabelIds[i] = 23 + (menuItemIds[i] - menuItemIds[0]);
                }
            } else if (demoMode != 0) {
                menuItemIds = new int[GameResources.demoMenu.length];

                for (int i = 0; i < GameResources.demoMenu.length; ++i) {
                    menuItemIds[i] = GameResources.demoMenu[i];
                }

                menuLabelIds = new int[GameResources.demoMenu.length];

                for (int i = 0; i < GameResources.demoMenu.length; ++i) {
                    menuLabelIds[i] = 24 + (menuItemIds[i] - menuItemIds[0]);
                }
            } else {
                menuItemIds = new int[GameResources.mainMenu.length];

                for (int i = 0; i < GameResources.mainMenu.length; ++i) {
                    menuItemIds[i] = GameResources.mainMenu[i];
                }

                menuLabelIds = new int[GameResources.mainMenu.length];

                for (int i = 0; i < GameResources.mainMenu.length; ++i) {
                    menuLabelIds[i] = 23 + (menuItemIds[i] - menuItemIds[0]);
                }
            }

            subMenuItemIds = null;
            subMenuLabelIds = null;
            this.subMenuOpen = false;
            this.openMenuId = 0;
            this.subCursorIndex = 0;
            this.cursorIndex = 0;
            this.transitionPending = false;
            needsRedraw = true;
            soundPlayer.play(1, 0, -1);
            this.loadQueue = null;
            this.menuEnabled = true;
        }

    }

    private void leaveMainMenu() {
        try {
            // Going into a game stops music and frees the menu images and lists. Other targets
            // keep them for the next menu screen.
            if (targetState == 17) {
                soundPlayer.stop();
                releaseImages(GameResources.menuImages);
                clearMenus();
                titleImageIndex = 0;
                Painter.collectGarbage();
            }

            this.subCursorIndex = 0;
            this.cursorIndex = 0;
            this.firstVisible = 0;
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateUnlockNotice() {
        // Up and down move between pages, clamped at both ends, and the right soft key returns to
        // the main menu.
        if ((keyState & 1) != 0) {
            needsRedraw = true;
            if (this.unlockPages.length > 1) {
                --this.unlockPage;
                if (this.unlockPage < 0) {
                    this.unlockPage = 0;
                }
            }

            overlayDirty = true;
        } else if ((keyState & 4) != 0) {
            needsRedraw = true;
            if (this.unlockPages.length > 1) {
                ++this.unlockPage;
                if (this.unlockPage > this.unlockPages.length - 1) {
                    this.unlockPage = this.unlockPages.length - 1;
                }
            }

            overlayDirty = true;
        } else if ((keyState & 512) != 0) {
            targetState = 4;
        }

        keyState = 0;
    }

    private void leaveUnlockNotice() {
        try {
            // Clearing the message and its flag means the notice is not shown again. The left soft
            // key frame comes back for later screens.
            unlockPending = false;
            unlockMessage = "";
            this.unlockPage = 0;
            this.unlockPages = null;
            this.subCursorIndex = 0;
            this.cursorIndex = 0;
            this.firstVisible = 0;
            this.leftSoftKeyHidden = false;
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void enterMissionSelect() {
        // Builds the list for listMode. Item rows run 0 to itemCount - 1, with labels 548 and 551
        // for the first two. Weapon and armor rows come from their mission tables, and story rows
        // run 0 to unlockedMissions. The list sits at y 104, under the header at y 69.
        titleImageIndex = 39;
        this.scrollPos = 0;
        this.scrollTarget = 0;
        this.buttonX = 124 - GameResources.softKeyWidths[0];
        this.buttonY = 193;
        this.buttonOffsetX = 0;
        this.softKeyY = 193;
        this.menuX = 17;
        this.menuY = 104;
        this.rowOutlines = 1;
        int i;
        if (this.listMode == 3) {
            menuItemIds = new int[itemCount];

            for (i = 0; i < itemCount; ++i) {
                menuItemIds[i] = i + 0;
            }

            menuLabelIds = new int[itemCount];

            for (i = 0; i < itemCount; ++i) {
                if (i == 0) {
                    menuLabelIds[i] = 548;
                } else if (i == 1) {
                    menuLabelIds[i] = 551;
                }
            }
        } else if (this.listMode == 1) {
            menuItemIds = new int[weaponCount];

            for (i = 0; i < weaponCount; ++i) {
                menuItemIds[i] = GameResources.weaponMissions[i];
            }

            menuLabelIds = new int[weaponCount];

            for (i = 0; i < weaponCount; ++i) {
                menuLabelIds[i] = weaponLabelIds[i];
            }
        } else if (this.listMode == 2) {
            menuItemIds = new int[armorCount];

            for (i = 0; i < armorCount; ++i) {
                menuItemIds[i] = GameResources.armorMissions[i];
            }

            menuLabelIds = new int[armorCount];

            for (i = 0; i < armorCount; ++i) {
                menuLabelIds[i] = armorLabelIds[i];
            }
        } else {
            menuItemIds = new int[unlockedMissions + 1];

            for (i = 0; i < unlockedMissions + 1; ++i) {
                menuItemIds[i] = GameResources.missions[i];
            }

            menuLabelIds = new int[unlockedMissions + 1];

            for (i = 0; i < unlockedMissions + 1; ++i) {
                menuLabelIds[i] = missionLabelIds[i];
            }
        }

        subMenuItemIds = null;
        subMenuLabelIds = null;
        this.subMenuOpen = false;
        this.openMenuId = -1;
        this.firstVisible = 0;
        this.subCursorIndex = 0;
        this.cursorIndex = 0;
        this.transitionPending = false;
        needsRedraw = true;
        this.loadQueue = null;
    }

    private void updateMissionSelect() {
        // Mission list input reuses the main menu's handler, which branches on state 6.
        updateMainMenu();
    }

    private void leaveMissionSelect() {
        try {
            if (targetState == 17) {
                soundPlayer.stop();
                releaseImages(GameResources.menuImages);
                clearMenus();
                titleImageIndex = 0;
                Painter.collectGarbage();
            }

            this.firstVisible = 0;
            this.subCursorIndex = 0;
            this.cursorIndex = 0;
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void enterUpgrade() {
        // Loads the upgrade images, and a fresh ShopScreen is made on each entry, so the panel
        // always starts in its first state.
        if (this.loadQueue == null) {
            queueLoad(GameResources.upgradeImages);
        } else {
            loadStep();
        }

        if (loadProgress >= loadTotal) {
            this.deckEditor = new ShopScreen();
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            this.transitionPending = false;
            this.loading = false;
            needsRedraw = true;
            this.loadQueue = null;
        }

    }

    /**
     * panel.state 0 picks one of three slots. State 1 adjusts the counts of owned items, 2 waits
     * to call fillInventory, 3 is the priced list, 4 is a confirm message and 5 a notice.
     */
    private void updateUpgrade() {
        needsRedraw = true;
        ShopScreen panel = this.deckEditor;
        System.currentTimeMillis();
        switch (panel.state) {
            case 0:
                // Left and right cycle through the three slots.
                if ((keyState & 2) != 0) {
                    panel.selectedSlot--;
                    if (panel.selectedSlot < 0) {
                        panel.selectedSlot = 2;
                    }

                    panel.needsRedraw = true;
                } else if ((keyState & 8) != 0) {
                    panel.selectedSlot++;
                    if (panel.selectedSlot > 2) {
                        panel.selectedSlot = 0;
                    }

                    panel.needsRedraw = true;
                } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        targetState = 4;
                    }
                } else {
                    // Select opens slot + 1 as the panel state. Slots 0 and 1 first list the owned
                    // items and total the deck entries per item type, and slot 2 refreshes the
                    // priced list.
                    panel.state = panel.selectedSlot + 1;
                    panel.selectedRow = 0;
                    panel.pageIndex = 0;
                    if (panel.state != 3) {
                        // rebuild the list of owned items and the per-category totals
                        int filled = 0;
                        panel.listSize = 0;
                        panel.itemIds = null;

                        for (int i = 0; i < ItemTable.items.length; ++i) {
                            if (ItemTable.items[i].owned) {
                                panel.listSize++;
                            }
                        }

                        for (int i = 0; i < panel.counts.length; ++i) {
                            panel.counts[i] = 0;
                        }

                        panel.itemIds = new int[panel.listSize];

                        for (int i = 0; i < ItemTable.items.length; ++i) {
                            if (ItemTable.items[i].owned) {
                                panel.itemIds[filled++] = i;
                                if (ItemTable.items[i].deckCount > 0) {
                                    panel.counts[ItemTable.items[i].type] += ItemTable.items[i].deckCount;
                                }
                            }
                        }

                        // Pages hold four rows, and maxPages rounds up, so 9 items give 3 pages.
                        panel.maxPages = panel.listSize / 4;
                        if (panel.listSize % 4 != 0) {
                            panel.maxPages++;
                        }
                    } else {
                        panel.refreshVisible();
                    }

                    soundPlayer.play(0, 12, 0);
                    panel.needsRedraw = true;
                }

                keyState = 0;
                break;
            case 1:
                // repeatDelay throttles auto-repeat for a held up or down, since those keys do not
                // clear the mask. It counts down every frame and is set to 2 after a move, so a
                // held key moves at most every second frame.
                panel.repeatDelay--;
                if ((keyState & 1) != 0) {
                    if (panel.repeatDelay <= 0) {
                        panel.selectedRow--;
                        // pageIndex << 2 is the first row of the page. Moving from row 4 to row 3
                        // drops back to page 0, and moving up from row 0 wraps to the last row and
                        // the last page.
                        if (panel.selectedRow < panel.pageIndex << 2) {
                            panel.pageIndex--;
                        }

                        if (panel.pageIndex < 0) {
                            panel.pageIndex = panel.maxPages - 1;
                        }

                        if (panel.selectedRow < 0) {
                            panel.selectedRow = panel.listSize - 1;
                            panel.pageIndex = panel.maxPages - 1;
                        }

                        panel.repeatDelay = 2;
                        panel.needsRedraw = true;
                    }
                    break;
                }

                if ((keyState & 4) != 0) {
                    if (panel.repeatDelay <= 0) {
                        panel.selectedRow++;
                        if (panel.selectedRow == (panel.pageIndex << 2) + 4) {
                            panel.pageIndex++;
                        }

                        if (panel.selectedRow > panel.listSize - 1) {
                            panel.selectedRow = 0;
                            panel.pageIndex = 0;
                        }

                        panel.repeatDelay = 2;
                        panel.needsRedraw = true;
                    }
                    break;
                }

                if ((keyState & 8) != 0) {
                    Item item = ItemTable.items[panel.itemIds[panel.selectedRow]];
                    int count = item.deckCount;
                    // One more entry is allowed only while the item is under maxCount and under
                    // its copies, and the deck total is below its capacity.
                    if (count < item.maxCount && item.copies - count > 0 && deck.capacity > panel.totalCount()) {
                        soundPlayer.play(0, 13, 0);
                        panel.counts[ItemTable.items[panel.itemIds[panel.selectedRow]].type]++;
                        deck.acquire(panel.itemIds[panel.selectedRow]);
                        panel.needsRedraw = true;
                    }

                    keyState = 0;
                    break;
                }

                if ((keyState & 2) != 0) {
                    // Removal keeps the deck total at 10 or more. A total of 11 drops to 10, and
                    // a total of 10 is refused.
                    if (ItemTable.items[panel.itemIds[panel.selectedRow]].deckCount > 0 && panel.totalCount() > 10) {
                        soundPlayer.play(0, 13, 0);
                        panel.counts[ItemTable.items[panel.itemIds[panel.selectedRow]].type]--;
                        Inventory queue = deck;
                        int itemId = panel.itemIds[panel.selectedRow];
                        // Removing an entry lowers the item's deckCount directly, unless the deck
                        // is unlimited, and drops one matching Integer entry from the deck's
                        // available list.
                        if (!queue.unlimited && ItemTable.items[itemId].deckCount > 0) {
                            ItemTable.items[itemId].deckCount = ItemTable.items[itemId].deckCount - 1;
                        }

                        queue.available.removeElement(new Integer(itemId));
                        queue.available.trimToSize();
                        panel.needsRedraw = true;
                    }

                    keyState = 0;
                    break;
                }

                // In the count editor, back asks for confirmation with message 486 and select with
                // message 485, both through state 4.
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        panel.messageKey = 486;
                        panel.state = 4;
                        keyState = 0;
                        panel.needsRedraw = true;
                    }
                    break;
                }

                panel.messageKey = 485;
                panel.state = 4;
                keyState = 0;
                panel.needsRedraw = true;
                break;
            case 2:
                // State 2 waits for a choice: select fills the deck through fillInventory, and
                // back cancels to the slots.
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        panel.state = 0;
                        panel.needsRedraw = true;
                    }
                } else {
                    panel.fillInventory();
                    panel.state = 0;
                    panel.needsRedraw = true;
                }

                keyState = 0;
                break;
            case 3:
                if ((keyState & 1) != 0) {
                    // In this state repeatDelay counts down only while the key is held. A held key
                    // therefore moves every third frame.
                    if (panel.repeatDelay <= 0) {
                        panel.selectedRow--;
                        if (panel.selectedRow < panel.pageIndex << 2) {
                            panel.pageIndex--;
                        }

                        if (panel.pageIndex < 0) {
                            panel.pageIndex = panel.pageCount - 1;
                        }

                        if (panel.selectedRow < 0) {
                            panel.selectedRow = panel.visibleCount - 1;
                            panel.pageIndex = panel.pageCount - 1;
                        }

                        panel.repeatDelay = 2;
                        panel.needsRedraw = true;
                        break;
                    }

                    panel.repeatDelay--;
                    break;
                }

                if ((keyState & 4) != 0) {
                    if (panel.repeatDelay <= 0) {
                        panel.selectedRow++;
                        if (panel.selectedRow == (panel.pageIndex << 2) + 4) {
                            panel.pageIndex++;
                        }

                        if (panel.selectedRow > panel.visibleCount - 1) {
                            panel.selectedRow = 0;
                            panel.pageIndex = 0;
                        }

                        panel.repeatDelay = 2;
                        panel.needsRedraw = true;
                        break;
                    }

                    panel.repeatDelay--;
                    break;
                }

                // Back from the priced list saves and returns to the slots.
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        panel.state = 0;
                        saveGame();
                        keyState = 0;
                        panel.needsRedraw = true;
                    }
                    break;
                }

                // upgradeItem is called only when funds cover the item's price.
                if (funds >= ItemTable.items[panel.visibleIds[panel.selectedRow]].upgradeCost) {
                    panel.needsRedraw = true;
                    panel.upgradeItem(panel.visibleIds[panel.selectedRow]);
                }

                keyState = 0;
                break;
            case 4:
                // In the confirmation, select goes to the priced list when there are changes.
                // Otherwise it saves for message 485 and returns to the slots. Back returns to the
                // count editor when nothing changed.
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        if (!panel.changed) {
                            panel.state = 1;
                        }

                        panel.needsRedraw = true;
                    }
                } else {
                    if (panel.changed) {
                        panel.state = 3;
                        panel.changed = false;
                    } else {
                        if (panel.messageKey == 485) {
                            saveGame();
                        }

                        panel.state = 0;
                    }

                    panel.needsRedraw = true;
                }

                keyState = 0;
                break;
            case 5:
                // The notice closes to the slots on select, and back leaves for the main menu.
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        targetState = 4;
                        panel.needsRedraw = true;
                    }
                } else {
                    panel.state = 0;
                    panel.needsRedraw = true;
                }

                keyState = 0;
                break;
            default:
                break;
        }

        // Unsaved changes in the panel set leftSoftKeyHidden, which hides the left soft key frame.
        if (this.deckEditor.changed) {
            leftSoftKeyHidden = true;
        } else {
            leftSoftKeyHidden = false;
        }

    }

    private void leaveUpgrade() {
        try {
            // Saves on every exit, then frees the panel and its images.
            saveGame();
            this.deckEditor = null;
            releaseImages(GameResources.upgradeImages);
            Painter.collectGarbage();
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void enterShop() {
        // Loads the shop images, and a fresh panel is built on each entry.
        if (this.loadQueue == null) {
            queueLoad(GameResources.shopImages);
        } else {
            loadStep();
        }

        if (loadProgress >= loadTotal) {
            this.cardShop = new ItemSelectionScreen();
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            this.transitionPending = false;
            this.loading = false;
            needsRedraw = true;
            this.loadQueue = null;
        }

    }

    private void updateShop() {
        needsRedraw = true;
        ItemSelectionScreen panel = this.cardShop;
        // Shop modes: 0 picks one of two columns, 1 picks pack or card buying, 2 is the sell list,
        // 3 is packs, 4 is card offers, 5 is a message and 6 is a notice.
        switch (panel.mode) {
            case 0:
                if ((keyState & 2) != 0) {
                    panel.focusColumn--;
                    if (panel.focusColumn < 0) {
                        panel.focusColumn = 1;
                    }
                } else if ((keyState & 8) != 0) {
                    panel.focusColumn++;
                    if (panel.focusColumn > 1) {
                        panel.focusColumn = 0;
                    }
                } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        targetState = 4;
                    }
                } else {
                    // Select opens mode 1 or 2. Entering the sell list also sets amount for its
                    // first item.
                    panel.mode = panel.focusColumn + 1;
                    panel.selectedIndex = 0;
                    panel.pageIndex = 0;
                    if (panel.mode == 2) {
                        panel.updateActiveItems();
                        panel.rebuildCategories();
                        // amount starts at 1 when the item still has room under its copies, and at
                        // 0 otherwise.
                        if (ItemTable.items[panel.activeIndices[panel.selectedIndex]].copies - ItemTable.items[panel.activeIndices[panel.selectedIndex]].deckCount > 0) {
                            panel.amount = 1;
                        } else {
                            panel.amount = 0;
                        }
                    } else {
                        panel.updateActiveItems();
                        panel.rebuildCategories();
                    }

                    soundPlayer.play(0, 12, 0);
                }

                keyState = 0;
                return;
            case 1:
                if ((keyState & 2) != 0) {
                    panel.slot--;
                    if (panel.slot < 0) {
                        panel.slot = 1;
                    }
                } else if ((keyState & 8) != 0) {
                    panel.slot++;
                    if (panel.slot > 1) {
                        panel.slot = 0;
                    }
                } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        panel.mode = 0;
                        panel.slot = 0;
                    }
                } else {
                    // Slot 0 opens the packs (mode 3), and slot 1 opens the offers (mode 4).
                    panel.mode = panel.slot + 3;
                    soundPlayer.play(0, 12, 0);
                }

                clearKeys();
                return;
            case 2:
                // repeatDelay throttles a held up or down the same way repeatDelay does on the upgrade
                // screen.
                panel.repeatDelay--;
                if ((keyState & 1) != 0) {
                    if (panel.repeatDelay <= 0) {
                        panel.selectedIndex--;
                        if (panel.selectedIndex < panel.pageIndex << 2) {
                            panel.pageIndex--;
                        }

                        if (panel.pageIndex < 0) {
                            panel.pageIndex = panel.pageCount - 1;
                        }

                        if (panel.selectedIndex < 0) {
                            panel.selectedIndex = panel.itemCount - 1;
                            panel.pageIndex = panel.pageCount - 1;
                        }

                        if (ItemTable.items[panel.activeIndices[panel.selectedIndex]].copies - ItemTable.items[panel.activeIndices[panel.selectedIndex]].deckCount > 0) {
                            panel.amount = 1;
                        } else {
                            panel.amount = 0;
                        }

                        panel.repeatDelay = 2;
                    }
                    return;
                }

                if ((keyState & 4) != 0) {
                    if (panel.repeatDelay <= 0) {
                        panel.selectedIndex++;
                        if (panel.selectedIndex == (panel.pageIndex << 2) + 4) {
                            panel.pageIndex++;
                        }

                        if (panel.selectedIndex > panel.itemCount - 1) {
                            panel.selectedIndex = 0;
                            panel.pageIndex = 0;
                        }

                        if (ItemTable.items[panel.activeIndices[panel.selectedIndex]].copies - ItemTable.items[panel.activeIndices[panel.selectedIndex]].deckCount > 0) {
                            panel.amount = 1;
                        } else {
                            panel.amount = 0;
                        }

                        panel.repeatDelay = 2;
                    }
                    return;
                }

                if ((keyState & 8) != 0) {
                    // amount rises while copies - deckCount - amount stays positive. With copies 5
                    // and deckCount 2, amounts go up to 3.
                    if (ItemTable.items[panel.activeIndices[panel.selectedIndex]].copies - ItemTable.items[panel.activeIndices[panel.selectedIndex]].deckCount - panel.amount > 0) {
                        soundPlayer.play(0, 13, 0);
                        panel.amount++;
                    }

                    clearKeys();
                    return;
                }

                if ((keyState & 2) != 0) {
                    soundPlayer.play(0, 13, 0);
                    if (panel.amount > 1) {
                        panel.amount--;
                    }

                    clearKeys();
                    return;
                }

                // In the sell list, back returns to mode 0. Keys with no action here return
                // without clearing the mask.
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        panel.mode = 0;
                        break;
                    }
                    return;
                }

                // Select asks to confirm the sale with message 515, but only for items whose
                // copies exceed their deck entries.
                if (ItemTable.items[panel.activeIndices[panel.selectedIndex]].copies - ItemTable.items[panel.activeIndices[panel.selectedIndex]].deckCount > 0) {
                    panel.messageKey = 515;
                    panel.mode = 5;
                }

                clearKeys();
                return;
            case 3:
                if (!panel.hasMessage) {
                    if ((keyState & 2) != 0) {
                        panel.focusCategory--;
                        if (panel.focusCategory < 0) {
                            panel.focusCategory = unlockedPacks - 1;
                        }

                        // Changing pack starts a slide of 20 steps. With a slotWidth of 60, the
                        // limit is 118 px and the step is 5 px.
                        panel.scrollingBackward = false;
                        panel.scrollingForward = true;
                        panel.scrollStep = (88 + panel.slotWidth / 2) / 20;
                        panel.scrollOffset = 0;
                        panel.scrollLimit = 88 + panel.slotWidth / 2;
                    } else if ((keyState & 8) != 0) {
                        panel.focusCategory++;
                        if (panel.focusCategory > unlockedPacks - 1) {
                            panel.focusCategory = 0;
                        }

                        panel.scrollingBackward = true;
                        panel.scrollingForward = false;
                        panel.scrollStep = (88 + panel.slotWidth / 2 - panel.slotWidth / 10) / 20;
                        panel.scrollOffset = 0;
                        panel.scrollLimit = -(88 + panel.slotWidth / 2 - panel.slotWidth / 10);
                    } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                        if ((keyState & 256) != 0) {
                            panel.mode = 1;
                        }
                    } else if (funds >= GameResources.packPrices[panel.focusCategory] && packStock[panel.focusCategory] > 0) {
                        panel.buyPack();
                        saveGame();
                    } else if (funds < GameResources.packPrices[panel.focusCategory]) {
                        panel.mode = 5;
                        panel.messageKey = 541;
                    }
                } else if ((keyState & 16) != 0 || (keyState & 512) != 0 || (keyState & 256) != 0) {
                    panel.hasMessage = false;
                }

                clearKeys();
                return;
            case 4:
                if ((keyState & 2) != 0) {
                    panel.selectedIndex--;
                    if (panel.selectedIndex < 0) {
                        panel.selectedIndex = panel.choices.length - 1;
                    }

                    panel.scrollingBackward = false;
                    panel.scrollingForward = true;
                    panel.scrollStepPx = (88 + panel.panelWidth / 2 - panel.panelWidth / 10) / 20;
                    panel.scrollPos = 0;
                    panel.scrollTarget = 88 + panel.panelWidth / 2 - panel.panelWidth / 10;
                } else if ((keyState & 8) != 0) {
                    panel.selectedIndex++;
                    if (panel.selectedIndex > panel.choices.length - 1) {
                        panel.selectedIndex = 0;
                    }

                    panel.beginBackwardScroll();
                } else if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        panel.mode = 1;
                        panel.selectedIndex = 0;
                    }
                } else if (cardOffers[panel.selectedIndex] != -1 && funds >= ItemTable.items[cardOffers[panel.selectedIndex]].price) {
                    panel.buyOfferedCard();
                    saveGame();
                } else if (cardOffers[panel.selectedIndex] != -1 && funds < ItemTable.items[cardOffers[panel.selectedIndex]].price) {
                    panel.messageKey = 542;
                    panel.mode = 5;
                }

                clearKeys();
                return;
            case 5:
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    // Back from a message returns to the screen it came from: 515 goes to the sell
                    // list with amount reset, 541 to the packs, 542 to the offers, and any other
                    // message to mode 0.
                    if ((keyState & 256) != 0) {
                        if (panel.messageKey == 515) {
                            if (ItemTable.items[panel.activeIndices[panel.selectedIndex]].copies - ItemTable.items[panel.activeIndices[panel.selectedIndex]].deckCount > 0) {
                                panel.amount = 1;
                            } else {
                                panel.amount = 0;
                            }

                            panel.mode = 2;
                        } else if (panel.messageKey == 541) {
                            panel.mode = 3;
                        } else if (panel.messageKey == 542) {
                            panel.mode = 4;
                        } else {
                            panel.selectedIndex = 0;
                            panel.mode = 0;
                        }
                    }
                } else if (panel.messageKey == 515) {
                    // Confirming sale 515 sells the item, steps the selection back one row when
                    // its copies reach 0 and it was not the first row, resets amount and saves.
                    int itemId = panel.activeIndices[panel.selectedIndex];
                    panel.sellItem(itemId);
                    if (ItemTable.items[itemId].copies == 0 && panel.selectedIndex > 0) {
                        panel.selectedIndex--;
                        if (panel.selectedIndex < panel.pageIndex << 2) {
                            panel.pageIndex--;
                        }

                        if (panel.pageIndex < 0) {
                            panel.pageIndex = panel.pageCount - 1;
                        }

                        if (panel.selectedIndex < 0) {
                            panel.selectedIndex = panel.itemCount - 1;
                            panel.pageIndex = panel.pageCount - 1;
                        }
                    }

                    if (ItemTable.items[panel.activeIndices[panel.selectedIndex]].copies - ItemTable.items[panel.activeIndices[panel.selectedIndex]].deckCount > 0) {
                        panel.amount = 1;
                    } else {
                        panel.amount = 0;
                    }

                    if (panel.selectedIndex < 0) {
                        panel.selectedIndex = panel.itemCount - 1;
                    }

                    saveGame();
                    panel.mode = 2;
                } else if (panel.messageKey == 541) {
                    panel.mode = 3;
                } else if (panel.messageKey == 542) {
                    panel.mode = 4;
                } else {
                    panel.mode = 0;
                }

                clearKeys();
                return;
            case 6:
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        targetState = 4;
                    }
                    break;
                }

                panel.mode = 0;
                break;
            default:
                return;
        }

        clearKeys();
    }

    private void leaveShop() {
        try {
            saveGame();
            this.cardShop = null;
            releaseImages(GameResources.shopImages);
            Painter.collectGarbage();
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void enterNameEntry() {
        // Code entry loads the shop image set and builds a fresh panel on each entry.
        if (this.loadQueue == null) {
            queueLoad(GameResources.shopImages);
        } else {
            loadStep();
        }

        if (loadProgress >= loadTotal) {
            this.nameEntryPanel = new NameEntryPanel();
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            this.transitionPending = false;
            this.loading = false;
            needsRedraw = true;
            this.loadQueue = null;
        }

    }

    private void updateNameEntry() {
        needsRedraw = true;
        NameEntryPanel panel = this.nameEntryPanel;
        // Code entry has six letter slots over "A" to "Z" plus "-". Left and right move the cursor
        // with wrap, and up and down step the letter under it.
        switch (panel.mode) {
            case 0:
                if ((keyState & 2) != 0) {
                    panel.cursor--;
                    if (panel.cursor < 0) {
                        panel.cursor = 5;
                    }

                    panel.letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(panel.letters[panel.cursor]);
                    panel.pressedFlags[0] = true;
                    soundPlayer.play(0, 13, 0);
                } else if ((keyState & 8) != 0) {
                    panel.cursor++;
                    if (panel.cursor > 5) {
                        panel.cursor = 0;
                    }

                    panel.letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".indexOf(panel.letters[panel.cursor]);
                    panel.pressedFlags[1] = true;
                    soundPlayer.play(0, 13, 0);
                } else if ((keyState & 1) != 0) {
                    panel.letterIndex--;
                    if (panel.letterIndex < 0) {
                        panel.letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1;
                    }

                    panel.letters[panel.cursor] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(panel.letterIndex);
                    panel.pressedFlags[2] = true;
                    soundPlayer.play(0, 13, 0);
                } else if ((keyState & 4) != 0) {
                    panel.letterIndex++;
                    if (panel.letterIndex > "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".length() - 1) {
                        panel.letterIndex = 0;
                    }

                    panel.letters[panel.cursor] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(panel.letterIndex);
                    panel.pressedFlags[3] = true;
                    soundPlayer.play(0, 13, 0);
                } else if ((keyState & 16) != 0 || (keyState & 512) != 0) {
                    panel.cursor = 0;
                    boolean found = false;
                    String code = new String(panel.letters);
                    int dashIndex;
                    // The code ends at the first "-", so "AB----" is checked as "AB".
                    if ((dashIndex = code.indexOf("-")) != -1) {
                        code = code.substring(0, dashIndex);
                    }

                    // an entered code unlocks the matching item
                    for (int i = 0; i < ItemTable.codes.length; ++i) {
                        if (code.equals(ItemTable.codes[i])) {
                            found = true;
                            int itemIndex = ItemTable.codeItems[i];
                            // A matching code marks the item owned and raises its copies by one.
                            // Entering the same code again raises the copies again.
                            ItemTable.items[itemIndex].owned = true;
                            ItemTable.items[itemIndex].copies = ItemTable.items[itemIndex].copies + 1;
                            panel.selectedItem = itemIndex;
                            break;
                        }
                    }

                    // An unknown code shows message 556 in mode 1. A match resets every slot to
                    // "A".
                    if (!found) {
                        panel.selectedItem = -1;
                        panel.mode = 1;
                        panel.titleIndex = 556;
                    } else {
                        for (int i = 0; i < panel.letters.length; ++i) {
                            panel.letters[i] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-".charAt(0);
                        }
                    }
                } else if ((keyState & 256) != 0) {
                    targetState = 4;
                }

                keyState = 0;
                return;
            case 1:
                // Mode 1 closes on select or back. In mode 2, back leaves for the main menu and
                // select returns to entry.
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        panel.mode = 0;
                    }
                } else {
                    panel.mode = 0;
                }

                keyState = 0;
                return;
            case 2:
                if ((keyState & 16) == 0 && (keyState & 512) == 0) {
                    if ((keyState & 256) != 0) {
                        targetState = 4;
                    }
                } else {
                    panel.mode = 0;
                }

                keyState = 0;
                break;
            default:
                break;
        }

    }

    private void leaveNameEntry() {
        try {
            // Saves, so an unlocked item persists, then frees the panel and its images.
            saveGame();
            this.nameEntryPanel = null;
            releaseImages(GameResources.shopImages);
            Painter.collectGarbage();
            this.leavePending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void enterGame() {
        // From the pause menu, the world resumes without loading. Otherwise the level's images are
        // queued first and the shared game images after them. Item lists (listMode 3) use level 10
        // for row 0 and level 14 for other rows.
        if (this.state == 19) {
            needsRedraw = true;
            gameWorld.showMenu = false;
            this.transitionPending = false;
            finishLoading();
            return;
        }

        if (this.loadQueue == null) {
            int level = this.missionId;
            if (this.listMode == 3) {
                if (level < 1) {
                    level = 10;
                } else {
                    level = 14;
                }
            }

            int[] ids = new int[GameResources.gameImages.length + GameResources.levelImages[level].length];

            for (int i = 0; i < GameResources.levelImages[level].length; ++i) {
                ids[i] = GameResources.levelImages[level][i];
            }

            for (int i = GameResources.levelImages[level].length; i < GameResources.levelImages[level].length + GameResources.gameImages.length; ++i) {
                ids[i] = GameResources.gameImages[i - GameResources.levelImages[level].length];
            }

            queueLoad(ids);
            // Doubling the total makes loadStep stop at half while targetState is 17. With 30 ids
            // the total becomes 60, and the world is built once 30 are loaded.
            loadTotal <<= 1;
        } else {
            // The world's back buffer and its Painter are created on the first loadStep call if
            // they are absent.
            if (GameWorld.bgImage == null) {
                GameWorld.bgImage = Image.createImage(GameWorld.bufferWidth, GameWorld.bufferHeight);
            }

            if (GameWorld.bufferGraphics == null) {
                GameWorld.bufferGraphics = new Painter(GameWorld.bgImage.getGraphics());
            }

            loadStep();
        }

        if (loadProgress >= loadTotal / 2) {
            // The world is built only after the first half of the doubled total has loaded.
            gameWorld = new GameWorld(this.missionId, this.listMode);
            this.transitionPending = false;
            needsRedraw = true;
            this.loadQueue = null;
        }

    }

    private void updateGame() {
        // In world modes 20, 2 and 23, the right soft key opens the pause menu.
        if ((gameWorld.getMode() == 20 || gameWorld.getMode() == 2 || gameWorld.getMode() == 23) && (keyState & 512) != 0) {
            targetState = 19;
            return;
        }

        // In story play (listMode 0), a change of GameWorld.levelIndex starts a resource swap that
        // spans several frames. The old level's resources are freed and the new level's are
        // queued, with the total doubled so loadStep stops at half.
        if (GameWorld.levelIndex != this.missionId && this.listMode == 0) {
            // the scene moved on to another level: swap the level resources
            if (this.loadQueue == null) {
                for (int i = 0; i < GameResources.levelImages[this.missionId].length; ++i) {
                    // Ids below the image pool size are images, except 18, the camera mesh.
                    // Larger ids and 18 are meshes, which are cleared here.
                    if (GameResources.levelImages[this.missionId][i] < images.length && GameResources.levelImages[this.missionId][i] != 18) {
                        images[GameResources.levelImages[this.missionId][i]] = null;
                    } else {
                        int resourceId = GameResources.levelImages[this.missionId][i];
                        if (resourceId == 99) {
                            if (Player2.mesh != null) {
                                Player2.mesh.clear();
                            }
                        } else if (resourceId == 100) {
                            if (Monster.infantryType != null) {
                                Monster.infantryType.clear();
                            }
                        } else if (resourceId == 102) {
                            if (Monster.cavalryType != null) {
                                Monster.cavalryType.clear();
                            }
                        } else if (resourceId == 101) {
                            if (Monster.spearmanType != null) {
                                Monster.spearmanType.clear();
                            }
                        } else if (resourceId == 104) {
                            if (Monster.archerType != null) {
                                Monster.archerType.clear();
                            }
                        } else if (resourceId == 106) {
                            if (Monster.catapultType != null) {
                                Monster.catapultType.clear();
                            }
                        } else if (resourceId == 18) {
                            if (Monster.mineType != null) {
                                Monster.mineType.clear();
                            }
                        } else if (resourceId == 105) {
                            if (Monster.priestType != null) {
                                Monster.priestType.clear();
                            }
                        } else if (resourceId == 103) {
                            if (Monster.mageType != null) {
                                Monster.mageType.clear();
                            }
                        } else if (resourceId == 107) {
                            if (Monster.scoutType != null) {
                                Monster.scoutType.clear();
                            }
                        } else if (resourceId == 108) {
                            if (Monster.knightType != null) {
                                Monster.knightType.clear();
                            }
                        } else if (resourceId == 109) {
                            if (Monster.golemType != null) {
                                Monster.golemType.clear();
                            }
                        }
                    }
                }

                Painter.collectGarbage();
                queueLoad(GameResources.levelImages[GameWorld.levelIndex]);
                loadTotal <<= 1;
            } else {
                loadStep();
            }

            // missionId catches up once the new level is loaded. That lets paint draw the scene
            // again and ends this branch; the queue is dropped so the next level queues its own.
            if (loadProgress >= loadTotal / 2) {
                this.missionId = GameWorld.levelIndex;
                this.loadQueue = null;
            }

        } else {
            try {
                // Exceptions from the world's update are printed, and the loop goes on.
                gameWorld.update(keyState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseGame() {
        // Frees everything a game loaded: the world buffers, the world, the shared game images,
        // the level's images (chosen the same way as in enterGame), every mesh type, and finally
        // the mesh loader's images.
        GameWorld.releaseBuffers();
        gameWorld.reset();
        gameWorld = null;

        for (int i = 0; i < GameResources.gameImages.length; ++i) {
            if (GameResources.gameImages[i] < images.length) {
                images[GameResources.gameImages[i]] = null;
                Painter.collectGarbage();
            }
        }

        Painter.collectGarbage();
        int level = this.missionId;
        if (this.listMode == 3) {
            if (level < 1) {
                level = 10;
            } else {
                level = 14;
            }
        }

        for (int i = 0; i < GameResources.levelImages[level].length; ++i) {
            if (GameResources.levelImages[level][i] < images.length) {
                images[GameResources.levelImages[level][i]] = null;
            }

            Painter.collectGarbage();
        }

        Painter.collectGarbage();
        if (Player2.mesh != null) {
            Player2.mesh.clear();
            Player2.mesh = null;
        }

        if (Monster.infantryType != null) {
            Monster.infantryType.clear();
            Monster.infantryType = null;
        }

        if (Monster.archerType != null) {
            Monster.archerType.clear();
            Monster.archerType = null;
        }

        if (Monster.cavalryType != null) {
            Monster.cavalryType.clear();
            Monster.cavalryType = null;
        }

        if (Monster.spearmanType != null) {
            Monster.spearmanType.clear();
            Monster.spearmanType = null;
        }

        if (Monster.catapultType != null) {
            Monster.catapultType.clear();
            Monster.catapultType = null;
        }

        if (Monster.mineType != null) {
            Monster.mineType.clear();
            Monster.mineType = null;
        }

        if (Monster.mageType != null) {
            Monster.mageType.clear();
            Monster.mageType = null;
        }

        if (Monster.priestType != null) {
            Monster.priestType.clear();
            Monster.priestType = null;
        }

        if (Monster.bomberType != null) {
            Monster.bomberType.clear();
            Monster.bomberType = null;
        }

        if (Monster.scoutType != null) {
            Monster.scoutType.clear();
            Monster.scoutType = null;
        }

        if (Monster.knightType != null) {
            Monster.knightType.clear();
            Monster.knightType = null;
        }

        if (Monster.golemType != null) {
            Monster.golemType.clear();
            Monster.golemType = null;
        }

        MeshLoader.releaseImages();
        Painter.collectGarbage();
    }

    private void enterPauseNotice() {
        this.transitionPending = false;
        needsRedraw = true;
    }

    private static void updatePauseNotice() {
        // The right soft key resumes the game.
        if ((keyState & 512) != 0) {
            targetState = 17;
        }

    }

    /**
     * Music stops while paused. openMenuId 24 marks the pause menu's top level for the back
     * handling.
     */
    private void enterPauseMenu() {
        soundPlayer.stop();
        this.menuX = 17;
        this.menuY = 52;
        this.rowOutlines = 1;
        menuItemIds = new int[GameResources.pauseMenu.length];

        for (int i = 0; i < GameResources.pauseMenu.length; ++i) {
            menuItemIds[i] = GameResources.pauseMenu[i];
        }

        menuLabelIds = new int[GameResources.pauseMenu.length];

        for (int i = 0; i < GameResources.pauseMenu.length; ++i) {
            // Pause menu labels start at string 47.
            menuLabelIds[i] = 47 + (menuItemIds[i] - menuItemIds[0]);
        }

        subMenuItemIds = null;
        subMenuLabelIds = null;
        this.subMenuOpen = false;
        this.openMenuId = 24;
        this.transitionPending = false;
    }

    private void updatePauseMenu() {
        updateMainMenu();
    }

    private static void updateDemoEnd() {
        // Back returns to the main menu. In demoMode 2, the right soft key opens demoUrl and ends
        // the midlet when platformRequest returns true.
        if ((keyState & 256) != 0) {
            targetState = 4;
        } else if ((keyState & 512) != 0 && demoMode == 2) {
            boolean requested = false;
            try {
                exitRequested = true;
                requested = midlet.platformRequest(demoUrl);
            } catch (Exception ex) {
            }

            if (requested) {
                midlet.notifyDestroyed();
            }
        }

        keyState = 0;
    }

    private void enterOptions() {
        // Options place the list at (0, 17), below the 12 px header, and openMenuId 8 marks the
        // top level.
        if (this.loadQueue == null) {
            queueLoad(GameResources.optionsImages);
        } else {
            loadStep();
        }

        if (loadProgress >= loadTotal) {
            titleImageIndex = 39;
            this.scrollPos = 0;
            this.scrollTarget = 0;
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            this.menuX = 0;
            this.menuY = 17;
            this.rowOutlines = 1;
            menuItemIds = new int[GameResources.optionsMenu.length];

            for (int i = 0; i < GameResources.optionsMenu.length; ++i) {
                menuItemIds[i] = GameResources.optionsMenu[i];
            }

            menuLabelIds = new int[GameResources.optionsMenu.length];

            for (int i = 0; i < GameResources.optionsMenu.length; ++i) {
                menuLabelIds[i] = 41 + (menuItemIds[i] - menuItemIds[0]);
            }

            subMenuItemIds = null;
            subMenuLabelIds = null;
            this.subMenuOpen = false;
            this.openMenuId = 8;
            this.cursorIndex = 0;
            this.transitionPending = false;
            needsRedraw = true;
            this.loadQueue = null;
        }

    }

    private void updateOptions() {
        // Follows the same two-call pattern as updateMainMenu, using the options handler.
        this.cursorIndex = handleOptionsInput(this.cursorIndex, menuItemIds, this.subMenuOpen);
        if (this.subMenuOpen) {
            this.subCursorIndex = handleOptionsInput(this.subCursorIndex, subMenuItemIds, false);
        }

    }

    private void enterHelp() {
        // Opened from the pause menu, help loads nothing and is ready at once. Otherwise the help
        // images load first. Topic 0 is shown first in either case.
        this.topicIndex = 0;
        if (this.state != 19) {
            if (this.loadQueue == null) {
                queueLoad(GameResources.helpImages);
            } else {
                loadStep();
            }
        }

        if (loadProgress >= loadTotal || this.state == 19) {
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            selectHelpTopic(539);
            this.transitionPending = false;
            needsRedraw = true;
            this.loadQueue = null;
        }

    }

    private void updateHelp() {
        // Left and right switch between the two topics and reset the page, and up and down move
        // through pages, clamped at both ends. Back returns to the pause menu when help was opened
        // from it.
        if ((keyState & 2) != 0) {
            --this.topicIndex;
            if (this.topicIndex < 0) {
                this.topicIndex = 1;
            }

            selectHelpTopic(539 + this.topicIndex);
            needsRedraw = true;
        } else if ((keyState & 8) != 0) {
            ++this.topicIndex;
            if (this.topicIndex > 1) {
                this.topicIndex = 0;
            }

            selectHelpTopic(539 + this.topicIndex);
            needsRedraw = true;
        } else if ((keyState & 1) != 0) {
            if (this.helpPages.length > 1) {
                --this.helpPage;
                if (this.helpPage < 0) {
                    this.helpPage = 0;
                }

                needsRedraw = true;
            }
        } else if ((keyState & 4) != 0) {
            if (this.helpPages.length > 1) {
                ++this.helpPage;
                if (this.helpPage > this.helpPages.length - 1) {
                    this.helpPage = this.helpPages.length - 1;
                }

                needsRedraw = true;
            }
        } else if ((keyState & 256) != 0) {
            if (this.previousState == 19) {
                targetState = 19;
            } else {
                targetState = 4;
            }
        }

        keyState = 0;
    }

    private void enterAbout() {
        // Credit pages are wrapped from the MIDlet-Name and MIDlet-Version application properties
        // and string 560, each part separated by "|".
        if (this.state != 19) {
            if (this.loadQueue == null) {
                queueLoad(GameResources.helpImages);
            } else {
                loadStep();
            }
        }

        if (loadProgress >= loadTotal || this.state == 19) {
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            this.creditIndex = 0;
            fontRenderer.setSpacing(1);
            this.creditLines = fontRenderer.wrapText(0, midlet.getAppProperty("MIDlet-Name").toUpperCase() + "|V" + midlet.getAppProperty("MIDlet-Version").toUpperCase() + "|" + strings[560], 107, 16);
            fontRenderer.resetSpacing();
            this.transitionPending = false;
            needsRedraw = true;
            this.loadQueue = null;
        }

    }

    private void updateAbout() {
        // Up and down move through pages, clamped at both ends, and back returns to the main menu.
        if ((keyState & 1) != 0) {
            if (this.creditLines.length > 1) {
                --this.creditIndex;
                if (this.creditIndex < 0) {
                    this.creditIndex = 0;
                }

                needsRedraw = true;
            }
        } else if ((keyState & 4) != 0) {
            if (this.creditLines.length > 1) {
                ++this.creditIndex;
                if (this.creditIndex > this.creditLines.length - 1) {
                    this.creditIndex = this.creditLines.length - 1;
                }

                needsRedraw = true;
            }
        } else if ((keyState & 256) != 0) {
            targetState = 4;
        }

        keyState = 0;
    }

    private void enterExitConfirm() {
        // From outside the pause menu, the text is reloaded in the chosen language when coming
        // from language select, and the title and soft key layout is reset.
        if (this.previousState != 19) {
            if (strings == null || this.state == 1) {
                strings = Actor.loadStrings(GameResources.textFilePaths[languageIndex], 0, 569);
            }

            titleImageIndex = 39;
            this.scrollPos = 0;
            this.scrollTarget = 0;
            this.buttonX = 124 - GameResources.softKeyWidths[0];
            this.buttonY = 193;
            this.buttonOffsetX = 0;
            this.softKeyY = 193;
            this.transitionPending = false;
            needsRedraw = true;
            this.loadQueue = null;
        } else {
            needsRedraw = true;
            this.loadQueue = null;
            this.transitionPending = false;
        }

    }

    private void updateExitConfirm() {
        // Confirming from the pause menu quits to the main menu, or to the demo end in demo mode.
        // From elsewhere it saves, except after language select, and ends the midlet. Back returns
        // to the previous screen.
        if ((keyState & 16) != 0 || (keyState & 512) != 0) {
            if (this.previousState == 19) {
                if (demoMode != 0) {
                    targetState = 21;
                } else {
                    targetState = 4;
                }
            } else {
                if (this.previousState != 1) {
                    saveGame();
                }

                midlet.notifyDestroyed();
            }
        } else if ((keyState & 256) != 0) {
            targetState = this.previousState;
        }

    }

    private void selectHelpTopic(int stringId) {
        // Resets to page 0 and wraps the topic text into helpPages.
        this.helpPage = 0;
        fontRenderer.setSpacing(1);
        this.helpPages = fontRenderer.wrapText(0, strings[stringId], 107, 12);
        fontRenderer.resetSpacing();
    }

    private void queueLoad(int[] ids) {
        // A null list is ignored and the old queue kept. Otherwise the ids are copied, progress
        // starts at 0 and the total is the list length. loadStep sets loading if the first slice
        // does not finish.
        if (ids == null) {
            return;
        }

        this.loadQueue = null;
        this.loadQueue = new int[ids.length];
        loadProgress = 0;
        loadTotal = this.loadQueue.length;

        for (int index = 0; index < this.loadQueue.length; ++index) {
            this.loadQueue[index] = ids[index];
        }

    }

    private void loadStep() {
        // Works through the queue from loadProgress. A game load (targetState 17) stops at half
        // the total, matching the doubling in enterGame and updateGame.
        long start = System.currentTimeMillis();
        int remaining = loadTotal;
        if (targetState == 17) {
            remaining /= 2;
        }

        // load resources for at most 100 ms per frame
        while (loadProgress < remaining && System.currentTimeMillis() - start < 100L) {
            Painter.collectGarbage();

            try {
                // Ids 18, 24 and 99 to 109 are meshes loaded into static MeshLoader slots. Every
                // other id is an image whose file name comes from imageNames.
                switch (this.loadQueue[loadProgress]) {
                    case 18:
                        Monster.mineType = new MeshLoader();
                        Monster.mineType.load("/camera.bin");
                        ++loadProgress;
                        break;
                    case 24:
                        Monster.bomberType = new MeshLoader();
                        Monster.bomberType.load("/explosion.bin");
                        ++loadProgress;
                        break;
                    case 99:
                        Player2.mesh = new MeshLoader();
                        Player2.mesh.load("/snake.bin");
                        ++loadProgress;
                        break;
                    case 100:
                        Monster.infantryType = new MeshLoader();
                        Monster.infantryType.load("/guard.bin");
                        ++loadProgress;
                        break;
                    case 101:
                        Monster.spearmanType = new MeshLoader();
                        Monster.spearmanType.load("/sukiyaki.bin");
                        ++loadProgress;
                        break;
                    case 102:
                        Monster.cavalryType = new MeshLoader();
                        Monster.cavalryType.load("/rishiki.bin");
                        ++loadProgress;
                        break;
                    case 103:
                        Monster.mageType = new MeshLoader();
                        Monster.mageType.load("/Vince.bin");
                        ++loadProgress;
                        break;
                    case 104:
                        Monster.archerType = new MeshLoader();
                        Monster.archerType.load("/guardflamethrower.bin");
                        ++loadProgress;
                        break;
                    case 105:
                        Monster.priestType = new MeshLoader();
                        Monster.priestType.load("/guncypher.bin");
                        ++loadProgress;
                        break;
                    case 106:
                        Monster.catapultType = new MeshLoader();
                        Monster.catapultType.load("/MetalGear.bin");
                        ++loadProgress;
                        break;
                    case 107:
                        Monster.scoutType = new MeshLoader();
                        Monster.scoutType.load("/ocelot.bin");
                        ++loadProgress;
                        break;
                    case 108:
                        Monster.knightType = new MeshLoader();
                        Monster.knightType.load("/snakeLiquid.bin");
                        ++loadProgress;
                        break;
                    case 109:
                        Monster.golemType = new MeshLoader();
                        Monster.golemType.load("/venus.bin");
                        ++loadProgress;
                        break;
                    default:
                        // An image already in the pool is reused, so images shared between screens
                        // are not loaded twice.
                        if (images[this.loadQueue[loadProgress]] == null) {
                            images[this.loadQueue[loadProgress]] = Image.createImage("/" + GameResources.imageNames[this.loadQueue[loadProgress]] + ".png");
                        }

                        if (images[this.loadQueue[loadProgress]] != null) {
                            imageWidths[this.loadQueue[loadProgress]] = images[this.loadQueue[loadProgress]].getWidth();
                            imageHeights[this.loadQueue[loadProgress]] = images[this.loadQueue[loadProgress]].getHeight();
                            ++loadProgress;
                        }
                }
            } catch (Exception e) {
                // After an error the progress does not move, so the same entry is tried again
                // later in this slice or in the next one.
                System.out.println("Error step = " + loadProgress + " e = " + e);
            }
        }

        // An unfinished load sets loading, so paint shows the bar. A finished load drops the
        // queue, and its enter handler then completes the screen.
        if (loadProgress < loadTotal) {
            this.loading = true;
        } else {
            this.loadQueue = null;
        }

    }

    protected final void keyPressed(int keyCode) {
        // remap directions while the scene turns the controls
        int mapped;
        // In world modes 13 and 14, outside the pause menu, getTurnOffset maps the key's game
        // action to another key code when it returns nonzero. That code is then mapped instead.
        if (gameWorld != null && (gameWorld.getMode() == 13 || gameWorld.getMode() == 14) && state != 19
                && (mapped = gameScene.getTurnOffset(getGameAction(keyCode))) != 0) {
            keyCode = mapped;
        }

        // mask to key state
        keyState |= mapKeyToAction(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // remap directions while the scene turns the controls
        int mapped;
        if (gameWorld != null && (gameWorld.getMode() == 13 || gameWorld.getMode() == 14) && state != 19
                && (mapped = gameScene.getTurnOffset(getGameAction(keyCode))) != 0) {
            keyCode = mapped;
        }

        // unmask key
        keyState &= ~mapKeyToAction(keyCode);
    }

    public static void clearKeys() {
        keyState = 0;
    }

    private int mapKeyToAction(int keyCode) {
        // The soft keys (-7 and -6) map to 512 and 256. Keypad 2, 4, 6, 8 and 5 share the
        // direction and fire bits 1, 2, 8, 4 and 16, while the other digits, * and # get their own
        // bits. Other codes fall back to the canvas game action, or to 0.
        switch (keyCode) {
            case -7: // right softkey
                return 512;
            case -6: // left softkey
                return 256;
            case KEY_POUND: // #
                return 64;
            case KEY_STAR: // *
                return 128;
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 1024;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 2048;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 8;
            case KEY_NUM7:
                return 4096;
            case KEY_NUM8:
                return 4;
            case KEY_NUM9:
                return 8192;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 2;
                    case RIGHT:
                        return 8;
                    case DOWN:
                        return 4;
                    case FIRE:
                        return 16;
                    default:
                        return 0;
                }
        }
    }

    private static final boolean hasSaveData() {
        try {
            RecordStore persistence;
            boolean found;
            // Opens the store without creating it. A missing store throws
            // RecordStoreNotFoundException, a RecordStoreException, so the result is false.
            if ((persistence = RecordStore.openRecordStore("MGA2_DATA", false)).getNumRecords() != 0) {
                found = true;
            } else {
                found = false;
            }

            persistence.closeRecordStore();
            return found;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    private static final byte[] readSaveRecord() {
        byte[] data = null;

        try {
            RecordStore persistence;
            // Returns record 1, or null when the store is empty or cannot be read.
            if ((persistence = RecordStore.openRecordStore("MGA2_DATA", false)).getNumRecords() != 0) {
                data = persistence.getRecord(1);
            } else {
                data = null;
            }

            persistence.closeRecordStore();
        } catch (RecordStoreException ex) {
        }

        return data;
    }

    public static final void loadGame(int version) {
        // Reads the fields in the order saveGame writes them. It needs a record: a null from
        // readSaveRecord makes ByteArrayInputStream throw NullPointerException, which the
        // IOException handler does not catch. init calls it only after hasSaveData.
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(readSaveRecord());
            DataInputStream dataInput = new DataInputStream(byteStream);
            languageIndex = dataInput.readInt();
            difficulty = dataInput.readInt();
            deckEditorIntroPending = dataInput.readBoolean();
            cardShopIntroPending = dataInput.readBoolean();
            codeEntryIntroPending = dataInput.readBoolean();
            advancedUnlocked = dataInput.readBoolean();
            itemCount = dataInput.readInt();
            weaponCount = dataInput.readInt();
            armorCount = dataInput.readInt();
            unlockedPacks = dataInput.readInt();
            unlockedMissions = dataInput.readInt();
            funds = dataInput.readInt();

            for (int listIndex = 0; listIndex < collectedPickups.length; ++listIndex) {
                int pickupCount = dataInput.readInt();
                // Each pickup list is cut back to element 0, which takes the saved count, and the
                // values are appended after it. This keeps the count-then-values layout that
                // saveGame walks, also when the deck editor loads the record again.
                collectedPickups[listIndex].setSize(1);
                collectedPickups[listIndex].setElementAt(new Integer(pickupCount), 0);

                if (pickupCount > 0) {
                    for (int pickupIndex = 0; pickupIndex < pickupCount; ++pickupIndex) {
                        collectedPickups[listIndex].addElement(new Integer(dataInput.readInt()));
                    }
                }
            }

            // After the pickup lists, the record holds the deck capacity, then the number of owned
            // items, then index, deckCount and copies for each owned item.
            deck = new Inventory(dataInput.readInt(), false);
            deck.reset();
            int ownedCount = dataInput.readInt();

            for (int itemIndex = 0; itemIndex < ownedCount; ++itemIndex) {
                // Each saved index must lie within ItemTable.items.
                int poolIndex = dataInput.readInt();
                ItemTable.items[poolIndex].owned = true;
                // The pool gets one entry per saved count before the item's deckCount field is
                // restored from the same value.
                int poolCount = dataInput.readInt();

                for (int countIndex = 0; countIndex < poolCount; ++countIndex) {
                    deck.addToPool(poolIndex);
                }

                ItemTable.items[poolIndex].deckCount = poolCount;
                ItemTable.items[poolIndex].copies = dataInput.readInt();
            }

            dataInput.close();
            byteStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Writes the settings, then each pickup list as its count followed by that many values, then the
     * owned items as index, deckCount and copies. loadGame reads this exact layout back.
     */
    public static final void saveGame() {
        try {
            int ownedCount = 0;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteStream);
            dataOutput.writeInt(languageIndex);
            dataOutput.writeInt(difficulty);
            dataOutput.writeBoolean(deckEditorIntroPending);
            dataOutput.writeBoolean(cardShopIntroPending);
            dataOutput.writeBoolean(codeEntryIntroPending);
            dataOutput.writeBoolean(advancedUnlocked);
            dataOutput.writeInt(itemCount);
            dataOutput.writeInt(weaponCount);
            dataOutput.writeInt(armorCount);
            dataOutput.writeInt(unlockedPacks);
            dataOutput.writeInt(unlockedMissions);
            dataOutput.writeInt(funds);

            for (int listIndex = 0; listIndex < collectedPickups.length; ++listIndex) {
                // A null list is written as a count of 0.
                if (collectedPickups[listIndex] != null) {
                    dataOutput.writeInt(((Integer) collectedPickups[listIndex].firstElement()).intValue());
                    if (((Integer) collectedPickups[listIndex].firstElement()).intValue() > 0) {
                        for (int pickupIndex = 1; pickupIndex <= ((Integer) collectedPickups[listIndex].firstElement()).intValue(); ++pickupIndex) {
                            dataOutput.writeInt(((Integer) collectedPickups[listIndex].elementAt(pickupIndex)).intValue());
                        }
                    }
                } else {
                    dataOutput.writeInt(0);
                }
            }

            // Owned items are counted first because the count is written before their entries.
            for (int itemIndex = 0; itemIndex < ItemTable.items.length; ++itemIndex) {
                if (ItemTable.items[itemIndex].owned) {
                    ++ownedCount;
                }
            }

            dataOutput.writeInt(deck.capacity);
            dataOutput.writeInt(ownedCount);

            for (int itemIndex = 0; itemIndex < ItemTable.items.length; ++itemIndex) {
                if (ItemTable.items[itemIndex].owned) {
                    dataOutput.writeInt(itemIndex);
                    dataOutput.writeInt(ItemTable.items[itemIndex].deckCount);
                    dataOutput.writeInt(ItemTable.items[itemIndex].copies);
                }
            }

            byte[] bytes = byteStream.toByteArray();
            dataOutput.close();
            byteStream.close();

            RecordStore database = null;
            try {
                // The whole save lives in record 1. setRecord replaces it when the store has
                // records. On a new, empty store, addRecord creates it, and MIDP record ids start
                // at 1. A store failure here is dropped without notice, and the store is closed
                // either way.
                if ((database = RecordStore.openRecordStore("MGA2_DATA", true)).getNumRecords() != 0) {
                    database.setRecord(1, bytes, 0, bytes.length);
                } else {
                    database.addRecord(bytes, 0, bytes.length);
                }
            } catch (RecordStoreException ex) {
            } finally {
                try {
                    if (database != null) {
                        database.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {
                }
            }

            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
}
