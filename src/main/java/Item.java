/**
 * One card of ItemTable. The fields up to upgradeCost are the card's data; owned, copies and
 * deckCount change in play and are saved by Game.saveGame.
 */
public final class Item {
    /** Card number shown in the lists. */
    public int id;
    /** Card number a copy is turned into by ShopScreen.upgradeItem. */
    public int family;
    /** String id of the name. */
    public int nameIndex;
    /** String id of the description. */
    public int descriptionIndex;
    /** 0 weapon, 1 action, 2 support, 3 item, 4 character. */
    public int type;
    /** Action printed on the card, label 57 + action: 0 move, 1 use, 2 equip, 3 discard. */
    public int action;
    /** What the card does when played; GameWorld and Player2 switch on it. */
    public int behaviour;
    /** Delay the card adds when played, printed on the card. */
    public int cost;
    /** Damage of a weapon, or the amount a card heals, cuts or adds. */
    public int power;
    /** Rolls of a weapon, or uses of an equipped card. */
    public int uses;
    /** Percent chance of each roll or block. */
    public int chance;
    /** Percent shown on an equip card. */
    public int percent;
    /** Effect passed with a weapon's damage. */
    public int effect;
    /** Reach in cells: a weapon's range, a move card's steps. */
    public int range;
    /** Cells around the target a weapon also hits. */
    public int radius;
    /** Pack 0 to 3 the card comes in. */
    public int pack;
    /** Whether packs and pickups can hold the card. */
    public boolean inPacks;
    /** Most copies a deck may hold. */
    public int maxCount;
    /** Price in the card shop; a copy sells for a tenth of it. */
    public int price;
    /** Price of turning a copy into its family card. */
    public int upgradeCost;
    /**
     * Read from column 20, like inPacks. Any value but 1 is false.
     */
    public boolean owned;
    /** Copies owned. */
    public int copies;
    /** Copies in the deck. */
    public int deckCount;

    /**
     * The row holds the columns in field order from id to copies, with 1 for true.
     */
    public Item(int[] row) {
        // row needs at least 22 columns. deckCount is not among them and starts at 0.
        id = row[0];
        family = row[1];
        nameIndex = row[2];
        descriptionIndex = row[3];
        type = row[4];
        action = row[5];
        behaviour = row[6];
        cost = row[7];
        power = row[8];
        uses = row[9];
        chance = row[10];
        percent = row[11];
        effect = row[12];
        range = row[13];
        radius = row[14];
        pack = row[15];
        // Only 1 counts as true; 0 and any other value read as false.
        inPacks = row[16] == 1;
        maxCount = row[17];
        price = row[18];
        upgradeCost = row[19];
        owned = row[20] == 1;
        copies = row[21];
    }
}
