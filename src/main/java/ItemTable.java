/**
 * The card table, and the codes the code entry screen accepts. A card's place in items is the id
 * decks, saves and the level tables use. Names and descriptions are in the string block 61 to 284.
 */
public final class ItemTable {
    /**
     * One row per card, columns as Item reads them: id, family, name, description, type, action,
     * behaviour, cost, power, uses, chance, percent, effect, range, radius, pack, in packs, max
     * in a deck, price, upgrade cost, owned, copies owned. Cards 0 and 14 fill monster decks; the
     * owned cards hold 31 copies, enough for the 30-card starting deck. Cards 22 to 24 come only
     * from codes, and the pack cards turn into them in the deck editor.
     */
    private static final int[][] rows = {
        { 1, 23, 61, 173, 0, 1,  1, 2,  10, 1,  90,  0, 4, 1, 0, 0, 1, 4, 100,  50, 1, 4},
        { 2, 23, 62, 174, 0, 1, 19, 3,  20, 2,  70,  0, 0, 4, 0, 0, 1, 4, 200, 100, 1, 4},
        { 3, 23, 63, 175, 0, 1, 23, 5,  30, 3,  60,  0, 9, 6, 0, 1, 1, 2, 400, 200, 1, 2},
        { 4, 23, 64, 176, 0, 1, 27, 6,  40, 1,  80,  0, 3, 5, 1, 1, 1, 2, 400, 200, 0, 0},
        { 5, 23, 65, 177, 0, 1, 26, 4,  20, 1, 100,  0, 7, 4, 1, 2, 1, 2, 300, 150, 1, 2},
        { 6, 23, 66, 178, 0, 1, 25, 3,  50, 1, 100,  0, 0, 0, 0, 2, 1, 2, 300, 150, 0, 0},
        { 7, 23, 67, 179, 0, 1,  2, 3,  15, 2,  80,  0, 8, 4, 0, 0, 1, 3, 200, 100, 0, 0},
        { 8, 23, 68, 180, 0, 1,  3, 4,  10, 1,  90,  0, 6, 4, 0, 3, 1, 2, 300, 150, 0, 0},
        { 9, 25, 69, 181, 1, 2,  5, 1,   5, 3,   0,  0, 0, 0, 0, 1, 1, 2, 200, 100, 1, 2},
        {10, 25, 70, 182, 1, 2,  9, 2,   0, 2,   0,  0, 0, 0, 0, 1, 1, 2, 200, 100, 0, 0},
        {11, 25, 71, 183, 1, 1,  7, 2,   1, 0,   2,  0, 0, 0, 0, 1, 1, 2, 300, 150, 1, 2},
        {12, 24, 72, 184, 3, 2, 11, 2,   0, 0,   0,  0, 0, 0, 0, 3, 1, 1, 200, 100, 0, 0},
        {13, 24, 73, 185, 3, 1, 12, 2, 100, 0,   0,  0, 0, 0, 0, 3, 1, 3, 100,  50, 1, 3},
        {14, 25, 74, 186, 2, 1, 13, 2,  10, 0,   0,  0, 0, 0, 0, 0, 1, 2, 100,  50, 1, 2},
        {15, 25, 75, 187, 4, 0,  0, 1,   0, 0,   0,  0, 0, 4, 0, 0, 1, 6, 100,  50, 1, 6},
        {16, 24, 76, 188, 3, 2, 15, 2,   0, 3,  30, 30, 0, 0, 0, 2, 1, 2, 200, 100, 0, 0},
        {17, 24, 77, 189, 3, 2,  6, 2,  20, 0,  50, 50, 0, 0, 0, 2, 1, 2, 200, 100, 1, 2},
        {18, 25, 78, 190, 2, 1, 28, 3,   0, 0,   0,  0, 0, 0, 0, 2, 1, 2, 300, 150, 1, 2},
        {19, 25, 79, 191, 2, 3, 10, 2,   0, 0,   0,  0, 0, 0, 0, 3, 1, 2, 100,  50, 0, 0},
        {20, 25, 80, 192, 4, 1,  8, 1,   6, 0,   6,  0, 0, 0, 0, 3, 1, 2, 200, 100, 0, 0},
        {21, 24, 81, 193, 3, 1,  4, 2,   0, 0,   0,  0, 0, 0, 0, 3, 1, 2, 100,  50, 0, 0},
        {22, 25, 82, 194, 4, 0,  0, 2,   0, 0,   0,  0, 0, 6, 0, 3, 1, 2, 200, 100, 0, 0},
        {23, 23, 83, 195, 0, 1, 19, 3,  30, 2,  80,  0, 0, 5, 0, 0, 0, 2, 500,   0, 0, 0},
        {24, 24, 84, 196, 3, 1, 12, 2, 200, 0,   0,  0, 0, 0, 0, 3, 0, 2, 300,   0, 0, 0},
        {25, 25, 85, 197, 1, 1,  7, 2,   2, 0,   2,  0, 0, 0, 0, 1, 0, 2, 500,   0, 0, 0}
    };

    /**
     * Built once as the class loads. items[i] is row i, so items[0] has id 1: decks use the place,
     * not the id column.
     */
    public static final Item[] items = createItems();

    /** Codes of the code entry screen; codeItems holds the card each one gives. */
    public static final String[] codes = {"ALPHA", "BRAVO", "DELTA"};
    /**
     * Kept parallel to codes and of the same length. "BRAVO" gives card 23, the row whose id
     * column is 24. All three rows have 0 in the in-packs column.
     */
    public static final int[] codeItems = {22, 23, 24};

    private static Item[] createItems() {
        Item[] table = new Item[rows.length];
        // Each Item reads its row by position, so adding a column means changing Item's
        // constructor too.
        for (int i = 0; i < rows.length; i++) {
            table[i] = new Item(rows[i]);
        }
        return table;
    }
}
