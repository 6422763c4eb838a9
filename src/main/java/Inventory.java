/*
 * Tracks a deck of item ids in three Vectors: available is the draw pile, selected is a hand of at
 * most six, and reserve holds discards. fillSelected draws from the front of the pile and, when
 * the pile is empty, refills it from the reserve in random order; reshuffle gathers every card
 * back into a shuffled pile. cursor marks the chosen hand slot, with -1 meaning none. Unless
 * unlimited is set, acquire and reset keep ItemTable deckCount in step with the pile.
 */
import java.util.Vector;

public final class Inventory {

	
	 /**
	  * acquire and addToPool append to the pile only while it is below capacity.
	  */
	 Vector available;

	private Vector reserve;

	 Vector selected;

	private int picked;

	int capacity;

	int cursor;

	boolean unlimited;

	/**
	 * capacity limits the pile; unlimited keeps acquire and reset from changing ItemTable counts.
	 */
	public Inventory(int capacity, boolean unlimited) {

		cursor = -1;
		this.unlimited = false;
		this.capacity = capacity;
		this.available = new Vector(capacity);

		reserve = new Vector();

		selected = new Vector();
		this.unlimited = unlimited;
	}

	/**
	 * When the pile is full the id is neither added nor counted.
	 */
	public final void acquire(int id) {
		if (available.size() < capacity) {
			if (!unlimited)
				ItemTable.items[id].deckCount++;
		available.addElement((new Integer(id)));
		}
	}

	public final void addToPool(int id) {
		if (available.size() < capacity) {
			available.addElement((new Integer(id)));
		}
	}

	/**
	 * Zeroes deckCount for each item in the pile, then empties the pile; the hand and reserve are
	 * left alone.
	 */
	public final void reset() {
		int id = 0;

		if (!unlimited)
			for (int i = 0; i < available.size(); i++) {
				id = ((Integer) available.elementAt(i)).intValue();

				if (ItemTable.items[id].deckCount > 0) {
					ItemTable.items[id].deckCount = 0;
				}
			}
		available.removeAllElements();
		available.trimToSize();
	}

	/**
	 * Sends up to count cards from the front of the hand to the reserve, clears the hand, then
	 * draws fillCount. With a hand of 5 and count 2, two go to the reserve and the other three
	 * leave the deck. The cursor is then clamped to the last slot.
	 */
	public final void rebalance(int count, int fillCount) {
		selected.trimToSize();
		if (selected.size() != 0) {
			for (int i = 0; i < ((selected.size() <= count) ? selected.size()
					: count); i++) {
				reserve.addElement(selected.elementAt(i));

			}
			selected.removeAllElements();
			selected.trimToSize();
		}
		fillSelected(fillCount);

		if (selected.size() == 0)
			cursor = -1;
		else if (cursor >= selected.size())
			cursor = selected.lastIndexOf(selected.lastElement());
	}

	/**
	 * Each of count draws takes the pile's first id; drawing stops at six cards or when the pile
	 * and reserve are both empty.
	 */
	public final void fillSelected(int count) {
		for (int i = 0; i < count; i++)
			if (selected.size() < 6) {
				if (available.size() == 0) {

					available.trimToSize();

					// refill from the reserve in random order
					while (reserve.size() > 0) {

						int pos = Game.randomRange(0, reserve.size() - 1);

						available.addElement(reserve.elementAt(pos));
						reserve.removeElementAt(pos);
						reserve.trimToSize();
					}
				}
				// With pool and reserve both empty there is nothing left to draw.
				if (available.size() == 0)
					break;
				picked = ((Integer) available.firstElement()).intValue();
				// removeElement drops the first equal Integer, which is the front element just
				// read.
				available.removeElement(new Integer(picked));
				selected.addElement(new Integer(picked));
			}
		available.trimToSize();
	}

	/**
	 * Hand and pile go to the reserve and return in random order; the cursor is not reset, but
	 * current returns -1 because the hand is now empty.
	 */
	public final void reshuffle() {
		available.trimToSize();

		for (int i = 0; i < selected.size(); i++)
			reserve.addElement(selected.elementAt(i));
		selected.removeAllElements();
		selected.trimToSize();

		if (available.size() > 0)
			for (int i = 0; i < available.size(); i++)
				reserve.addElement(available.elementAt(i));

		available.removeAllElements();
		available.trimToSize();

		while (reserve.size() > 0) {
			int pos = Game.randomRange(0, reserve.size() - 1);

			available.addElement(reserve.elementAt(pos));
			reserve.removeElementAt(pos);
			reserve.trimToSize();
		}
	}

	/**
	 * Moves forward and wraps; with no choice it starts at slot 0.
	 */
	public final void advance() {

		if (cursor == -1) {
			cursor = 0;
			return;
		}
		cursor++;
		if (cursor >= selected.size())
			cursor = 0;

		return;
	}

	/**
	 * From no choice or from slot 0 it wraps to the last slot, which is -1 for an empty hand.
	 */
	public final void retreat() {
		if (cursor == -1 || cursor == 0) {
			cursor = selected.size() - 1;
			return;
		}
		cursor--;
		if (cursor < 0)
			cursor = selected.size() - 1;
	}

	public final int current() {
		if (selected == null || selected.isEmpty() || cursor == -1)
			return -1;
		else
			return ((Integer) selected.elementAt(cursor)).intValue();
	}

	public final void clearCursor() {
		cursor = -1;
	}

	/**
	 * The removed id goes to the reserve; a cursor left past the end moves to the new last slot.
	 */
	public final void removeCurrent() {
		// With no cursor nothing is chosen, so nothing is removed.
		if (selected.size() != 0 && cursor != -1) {
			reserve.addElement(new Integer(current()));
			selected.removeElementAt(cursor);
			selected.trimToSize();
		}
		if (selected.size() == 0) {
			cursor = -1;
			return;
		}
		if (cursor >= selected.size())
			cursor = selected.lastIndexOf(selected.lastElement());
	}

	public final int count() {

		return selected.size();
	}
}
