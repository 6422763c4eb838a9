/**
 * Holds the constant tables that the game reads by position: localized labels, resource paths,
 * image names and per-screen image-id lists, menu item id lists, mission lists, and widths and
 * offsets for cutting frames from image strips. The label arrays and textFilePaths run in parallel
 * with six entries each, in the order of languages, so one language index picks the matching entry
 * in all of them. The per-screen image lists hold positions in imageNames. Each offset array is
 * the running sum of the width array beside it. Some tables come from the nested Tables builders,
 * which run while the interface's fields are initialized.
 */
public interface GameResources {

    /**
     * Holds the six words for on, in the same language order as offLabels, okLabels, exitLabels
     * and backLabels; index 3, for example, gives AN here and AUS in offLabels.
     */
    static final String[] onLabels = Tables.createOnLabels();
    static final String[] offLabels = {"OFF", "NON", "NO", "AUS", "NO", "N?O"};
    static final String[] okLabels = {"ENTER", "ENTRER", "INVIO", "EINGABE", "INTRO", "ENTRAR"};
    static final String[] exitLabels = {"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR", "SALIR"};
    static final String[] backLabels = {"BACK", "RETOUR", "IND.", "ZUR\ufffdCK", "VOLVER", "VOLTAR"};
    /**
     * Row 0 is onLabels and row 1 is offLabels, so a lookup takes the on/off index first and the
     * language index second: soundChoices[1][3] is AUS and soundChoices[0][5] is SIM.
     */
    static final String[][] soundChoices = {onLabels, offLabels};
    /**
     * Resource paths with a leading slash, one per language in the order of languages, so index 2
     * gives /PSText_it.bin for Italiano.
     */
    static final String[] textFilePaths = {"/PSText_en.bin", "/PSText_fr.bin", "/PSText_it.bin", "/PSText_de.bin", "/PSText_es.bin", "/PSText_pt.bin"};
    static final String[] languages = {"English", "Fran\ufffdais", "Italiano", "Deutsch", "Espa?ol", "Portuguese"};

    /**
     * Position 0 is null, so the names sit at positions 1 to 97 and an id of 0 names nothing. The
     * values in the per-screen image lists below match positions here, so inserting or removing a
     * name would shift every later position out of step with them: today 41 is hud_sfk and 88 is
     * men_deck_editor_icons.
     */
    public static final String[] imageNames = new String[] {
        null,
        "tst_floor1", "tst_wall_block1", "tst_wall_div1", "tst_wall_ext1", "tst_wall_int1",
        "tst_floor2", "tst_wall_block2", "tst_wall_div2", "tst_wall_ext2", "tst_wall_int2",
        "tst_floor3", "tst_wall_ext3", "tst_floor4", "tst_wall_ext4", "tst_floor5",
        "tst_wall_ext5", "tst_wall_int5", "spr_camera", "spr_sensor_up", "spr_sensor_down", "spr_sensors_side", "spr_door_front", "spr_door_side",
        "spr_explosion", "spr_grenade", "spr_mine", "spr_missile", "spr_terminal", "spr_states1", "spr_states2", "spr_arrow_snake", "spr_pack_mg1",
        "spr_smoke", "spr_train", "snake_box", "star", "int_logo_konami", "int_logo_playsoft",
        "men_title_logo", "men_title_bg", "hud_sfk", "men_arrows1",
        "hud_ico_snake", "hud_ico_venus", "hud_symbols", "men_ingame_arrow", "hud_arrow_buttons",
        "card_ico1_big_action", "card_ico2_big_character", "card_ico3_big_item", "card_ico4_big_support",
        "card_ico5_big_weapon", "card_ico6_big_trap", "card_ico7_big_health", "card_ico8_big_box",
        "card_ico1_small_action", "card_ico2_small_character", "card_ico3_small_item", "card_ico4_small_support",
        "card_ico5_small_weapon", "card_ico6_small_trap", "card_ico7_small_health", "card_ico8_small_box",
        "card_big_black", "card_big_blue", "card_big_green", "card_big_orange", "card_big_purple",
        "card_small_black", "card_small_blue", "card_small_green", "card_small_orange", "card_small_purple",
        "ava_bb", "ava_dalton", "ava_kopelson", "ava_lucy", "ava_snake", "ava_takiyama", "ava_venus", "ava_vince", "ava_wiseman",
        "hud_top_right_corner", "hud_camera_arrows", "hud_camera_spin", "hud_buttons",
        "men_deck_editor_buttons", "men_deck_editor_icons", "hud_zero_star",
        "hud_equip", "object_end_level", "object_barrel",
        "men_card_shop_buttons", "men_shop_mg1", "men_shop_mg2", "men_shop_mg3", "men_shop_mg4"
    };

    /**
     * languageImages and soundImages hold the same pair, men_arrows1 followed by hud_sfk.
     */
    static final int[] languageImages = {42, 41};
    static final int[] soundImages = {42, 41};
    static final int[] splashImages = {37, 38};
    /**
     * Positions 41, 42, 39 and 40 give hud_sfk, men_arrows1, men_title_logo and men_title_bg, so
     * the order in this list is not the order of imageNames.
     */
    static final int[] menuImages = {41, 42, 39, 40};
    /**
     * Has 40 entries: the card icons and card frames 48 to 73 form one run, and HUD and avatar
     * positions surround it, with 47 moved out of the run to a later slot.
     */
    static final int[] gameImages = {82, 43, 44, 45, 46, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 41, 47, 89, 90, 83, 42, 84, 85, 86};
    static final int[] upgradeImages = {48, 49, 50, 51, 52, 53, 54, 55, 64, 65, 66, 67, 68, 87, 88, 43, 44, 45};
    static final int[] optionsImages = {47, 88};
    static final int[] helpImages = {88};
    /**
     * Shares its first 13 entries with upgradeImages; at index 13 it holds 93,
     * men_card_shop_buttons, where upgradeImages holds 87, men_deck_editor_buttons.
     */
    static final int[] shopImages = {48, 49, 50, 51, 52, 53, 54, 55, 64, 65, 66, 67, 68, 93, 88, 43, 44, 94, 95, 96, 97, 47};

    /**
     * Twenty paths with no extension, read by position from 0 (/main_menu) to 19 (/spotted);
     * inserting a path would shift every later position, including the 1 and 2 that missionMusic
     * stores.
     */
    static final String[] soundEventPaths = {
        "/main_menu",
        "/ingame",
        "/boss_fight",
        "/mission_start",
        "/mission_complete",
        "/mission_failed",
        "/metal_gear_appears",
        "/alert",
        "/contact",
        "/explosion",
        "/got_hit",
        "/knock",
        "/menu_confirm",
        "/menu_item_change",
        "/pistol",
        "/punch",
        "/rifle",
        "/rocket_luncher",
        "/select_card",
        "/spotted"
    };

    /**
     * Seven frame widths, each paired with the offset at the same index; index 3, for example, is
     * 12 wide and starts at 45.
     */
    static final int[] softKeyWidths = {15, 15, 15, 12, 12, 11, 15};
    /**
     * Each entry is the running sum of the softKeyWidths entries before it, for example 57 + 12 = 69
     * and 69 + 11 = 80. Together the seven soft key frames of the strip cover 95 pixels. Changing
     * one width means shifting every later offset.
     */
    static final int[] softKeyOffsets = {0, 15, 30, 45, 57, 69, 80};
    /**
     * mainMenu and demoMenu share their last four ids, 6 to 9, and differ only in the first two: 1
     * and 5 against 2 and 3.
     */
    static final int[] mainMenu = {1, 5, 6, 7, 8, 9};
    static final int[] demoMenu = {2, 3, 6, 7, 8, 9};
    /**
     * Holds the ids of mainMenu with 4 added after the leading 1: 1, 4, 5, 6, 7, 8, 9.
     */
    static final int[] upsellMenu = Tables.createStateIds();
    /**
     * playMenu and playMenuExtended are prefixes of this list, one and three ids long, so the
     * three variants list the same items in the same order and differ only in how many they show.
     */
    static final int[] playMenuAdvanced = {15, 16, 17, 18};
    static final int[] playMenu = {15};
    static final int[] playMenuExtended = {15, 16, 17};
    /**
     * storyMenuLocked is storyMenu without 20.
     */
    static final int[] storyMenu = {19, 20};
    static final int[] storyMenuLocked = {19};
    static final int[] storeMenu = {21, 22, 23};
    /**
     * helpTopicsMenu reuses the middle three ids of this list, 11 to 13.
     */
    static final int[] optionsMenu = {10, 11, 12, 13, 14};
    static final int[] pauseMenu = {25, 26, 27, 28};
    static final int[] helpTopicsMenu = {11, 12, 13};
    /**
     * The choice lists count up from 0: three difficulty levels, two values each for music, sound
     * effects and vibration, and six languages that match the six label columns.
     */
    static final int[] difficultyChoices = {0, 1, 2};
    static final int[] musicChoices = {0, 1};
    static final int[] soundEffectChoices = {0, 1};
    static final int[] vibrationChoices = {0, 1};
    static final int[] languageChoices = {0, 1, 2, 3, 4, 5};
    static final int[] missions = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Both lists are subsets of missions, and armorMissions is weaponMissions plus 12.
     */
    static final int[] weaponMissions = {6, 7, 8, 9, 11};
    static final int[] armorMissions = {6, 7, 8, 9, 11, 12};
    /**
     * There is one row of image ids per mission, 15 in all, matching the length of missions. A
     * mission id is used directly as the row index. The rows differ in length, so callers must read
     * each row's own length.
     */
    static final int[][] levelImages = {
        {99, 100, 76},
        {99, 100, 76},
        {99, 100, 76},
        {99, 100, 76},
        {99, 100, 76},
        {99, 100, 76},
        {99, 100, 18, 75, 78},
        {99, 102, 78},
        {99, 101, 100, 75, 78},
        {99, 100, 18, 75},
        {99, 103, 80, 81, 78},
        {109, 100, 102, 18, 79, 75, 80},
        {99, 100, 79, 75, 80, 76, 78},
        {109, 103, 104, 105, 80, 81, 78},
        {99, 106, 80, 81, 78, 75, 76, 77}
    };
    /**
     * This table also has 15 entries, one per mission: the music each mission plays, 1 for
     * /ingame and 2 for /boss_fight.
     */
    static final int[] missionMusic = Tables.createFontColors();
    /**
     * These upper-case lists hold values other than those in mainMenu and pauseMenu; PAUSE_MENU is
     * MAIN_MENU without its leading 1.
     */
    static final int[] MAIN_MENU = {1, 2, 3, 4, 5};
    static final int[] PAUSE_MENU = {2, 3, 4, 5};
    static final int[] OPTIONS_MENU = {6, 7, 8};

    /**
     * Eight font resource names, read by position 0 to 7.
     */
    static final String[] fontNames = {
        "font_menu1_large_with_border", "font_menu1_black", "font_menu1_white", "font_menu1_gray",
        "font_large_numbers", "font_large_numbers_red", "font_menu1_red", "font_large_numbers_red_128"
    };

    /**
     * menuFontWidths comes from createCharWidths and largeMenuFontWidths from createCharHeights;
     * the two tables line up entry for entry, with a run of zeros that starts at index 64 in both.
     */
    static final int[] menuFontWidths = Tables.createCharWidths();
    static final int[] largeMenuFontWidths = Tables.createCharHeights();
    /**
     * This table has 64 entries, one per character index. The nonzero entries at indexes 15 to 24
     * line up with the nonzero entries in smallDigitWidths.
     */
    static final int[] largeDigitWidths = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 8, 14, 14, 14, 14, 14, 12, 14, 14, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * This is parallel to largeDigitWidths: both have 64 entries, with nonzero values at the same
     * indexes.
     */
    static final int[] smallDigitWidths = Tables.createCharOffsets();
    static final int[] PAD_W = {20, 18};
    static final int[] PAD_KEY_W = {5, 5, 10, 10, 5, 5, 10, 10};
    /**
     * Each entry is the running sum of PAD_KEY_W before it: 0, 5, 10 (5 + 5), 20, 30, 35, 40, 50.
     * The last width of 10 ends the strip at 60.
     */
    static final int[] PAD_KEY_X = {0, 5, 10, 20, 30, 35, 40, 50};
    static final int[] HINT_W = {6, 9};
    static final int[] CATEGORY_W = {13, 15, 9, 10, 10};
    /**
     * Each entry is the running sum of the CATEGORY_W entries before it: 0, 13, 28 (13 + 15), 37
     * (28 + 9), 47 (37 + 10). The last length, 10, is not added, so the span ends at 57.
     */
    static final int[] CATEGORY_X = {0, 13, 28, 37, 47};
    static final int[] STAT_W = {11, 12, 5, 4, 5};
    /**
     * Each entry is the running sum of the STAT_W entries before it: 0, 11, 23, 28, 32. The
     * final group of 5 ends at 37.
     */
    static final int[] STAT_X = {0, 11, 23, 28, 32};
    static final int[] COIN_W = {11, 13};
    /**
     * Follows COIN_W the same way: the second frame starts at 11, and the pair spans 24.
     */
    static final int[] COIN_X = {0, 11};
    static final int[] arrowButtonWidths = {11, 11, 12, 12, 11, 11, 12, 12};
    /**
     * Each entry is the running sum of the arrowButtonWidths entries before it, for example 22 + 12 = 34
     * and 68 + 12 = 80. The final group of 12 ends at 92.
     */
    static final int[] arrowButtonOffsets = {0, 11, 22, 34, 46, 57, 68, 80};
    static final int[] packPrices = {1200, 900, 600, 1500};
    /**
     * Every action list ends with 3. ITEM_ACTIONS_VARIANT0 drops the leading 1,
     * ITEM_ACTIONS_CATEGORY2 drops the 0, and ITEM_ACTIONS_KIND2 puts 2 where ITEM_ACTIONS has 1.
     */
    static final int[] ITEM_ACTIONS = {1, 0, 3};
    static final int[] ITEM_ACTIONS_VARIANT0 = {0, 3};
    static final int[] ITEM_ACTIONS_CATEGORY2 = {1, 3};
    static final int[] ITEM_ACTIONS_KIND2 = {2, 0, 3};
    /**
     * This must stay the same length as editorIconOffsets, 28 entries.
     */
    static final int[] editorIconWidths = {10, 12, 6, 8, 8, 33, 13, 12, 12, 10, 10, 9, 7, 8, 6, 6, 13, 12, 12, 10, 10, 9, 7, 8, 6, 6, 9, 40};
    /**
     * Each entry is the running sum of editorIconWidths before it, for example 44 + 33 = 77. The
     * widths at indexes 6 to 15 repeat at 16 to 25, and the last icon, 40 wide, ends at 312.
     */
    static final int[] editorIconOffsets = {0, 10, 22, 28, 36, 44, 77, 90, 102, 114, 124, 134, 143, 150, 158, 164, 170, 183, 195, 207, 217, 227, 236, 243, 251, 257, 263, 272};

    /** Builders of the tables above: a class of their own, as the host loads no static interface method. */
    final class Tables {
        /**
         * Returns a new six-entry array of on-words in language order. Because it is called from a
         * static final initializer, the array is built once, when the interface is initialized.
         */
        static String[] createOnLabels() {
            final String[] soundLabels = {"SOUND", "AUDIO", "SUONO", "TON", "SONIDO", "SONIDO"};
            return new String[] {"ON", "OUI", "SI", "AN", "SI", "SIM"};
        }

        /**
         * Returns the list held by upsellMenu, a new array on each call.
         */
        static int[] createStateIds() {
            final int[] unusedIds = {3, 6, 7, 8, 9};
            return new int[] {1, 4, 5, 6, 7, 8, 9};
        }

        /**
         * Returns the 15 values stored in missionMusic: 2 at missions 10, 12, 13 and 14, and 1 at
         * the other eleven, so mission 11, between two entries of 2, maps to 1 and so to /ingame.
         */
        static int[] createFontColors() {
            final int[] unusedColors = {
                1327673, 1327673, 1327673, 1327673, 1327673, 1327673,
                1327673, 4407573, 1327673, 4407573, 1644825, 4407573,
                1643268, 1644825, 1644825
            };
            return new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 2, 2, 2};
        }

        /**
         * Returns the table behind menuFontWidths. Its first entries, 1, 3 and 5, are each 2 less
         * than the matching 3, 5 and 7 returned by createCharHeights.
         */
        static int[] createCharWidths() {
            final int[] unusedWidths = {
                3, 5, 7, 7, 7, 8, 3, 4, 4, 7, 7, 4, 6, 3, 7, 7, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 5, 7, 5, 6, 7, 7,
                7, 7, 7, 7, 7, 7, 7, 3, 6, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 7, 4, 5, 7, 3, 6, 6, 6, 6,
                6, 4, 6, 6, 3, 4, 6, 4, 9, 6, 6, 6, 6, 5, 6, 5, 6, 6, 9, 6, 6, 6, 5, 3, 5, 7, 7, 7, 7, 7, 11, 7, 7, 7,
                7, 7, 4, 4, 5, 5, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 3, 6, 6, 6, 6, 6, 6, 9, 6, 6, 6, 6, 6, 4, 4, 5, 5,
                6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6
            };
            return new int[] {
                1, 3, 5, 4, 4, 6, 1, 2, 2, 5, 3, 1, 2, 1, 2, 4, 1, 4, 4, 4, 4, 4, 3, 4, 4, 1, 1, 3, 3, 3, 4, 4,
                4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 3, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 2, 2, 2, 3, 4, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 2, 4, 4, 4, 4, 4, 5, 4, 4, 4,
                4, 4, 2, 2, 3, 3, 4, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 4
            };
        }

        static int[] createCharHeights() {
            final int[] unusedHeights = {
                2, 4, 6, 6, 6, 8, 2, 3, 3, 6, 4, 2, 4, 2, 4, 6, 3, 6, 5, 6, 6, 6, 5, 6, 6, 2, 2, 4, 5, 4, 6, 6, 6,
                6, 6, 6, 6, 6, 6, 6, 4, 5, 6, 5, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 3, 4, 3, 4, 6, 2, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2, 4, 6, 6, 6, 6, 6, 8, 6, 6, 6,
                6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 6
            };
            return new int[] {
                3, 5, 7, 6, 6, 8, 3, 4, 4, 7, 5, 3, 4, 3, 4, 6, 3, 6, 6, 6, 6, 6, 5, 6, 6, 3, 3, 5, 5, 5, 6, 6,
                6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 6, 5, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 4, 4, 4, 5, 6, 3, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 4, 6, 6, 6, 7, 6, 7, 6, 6, 6,
                6, 6, 4, 4, 5, 5, 6, 7, 6, 6, 6, 7, 6, 7, 7, 7, 6, 6, 3, 7
            };
        }

        /**
         * Returns the 64-entry table behind smallDigitWidths; index 16 holds 4 here against 8 in
         * largeDigitWidths, so the narrow glyph is narrow in both sizes.
         */
        static int[] createCharOffsets() {
            final int[] unusedOffsets = {
                2, 2, 5, 5, 5, 6, 1, 2, 2, 5, 5, 2, 4, 1, 5, 5, 2, 5, 5, 5, 5, 5, 4, 5, 5, 1, 2, 3, 5, 3, 4, 5, 5,
                5, 5, 5, 5, 5, 5, 5, 1, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 3, 5, 1, 4, 4, 4, 4,
                4, 2, 4, 4, 1, 2, 4, 2, 7, 4, 4, 4, 4, 3, 4, 3, 4, 4, 7, 4, 4, 4, 3, 1, 3, 5, 5, 5, 5, 5, 9, 5, 5, 5, 5,
                5, 2, 2, 3, 3, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 1, 4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 2, 2, 3, 3, 4,
                4, 4, 4, 4, 4, 4, 4, 4, 4, 4
            };
            return new int[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 4, 6, 6, 6, 6, 6, 5, 6, 6, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
        }
    }
}
