package jp.co.ixvomex.solitaire.cardgame;

import java.util.ArrayList;

/**
 * Undo history: the items added between two commits form one unit. An item equal to one already
 * pending is left out, so a unit keeps the state from before its move.
 */
public class MyUndoManager<T> {
	private ArrayList<T> pending = new ArrayList<T>();
	private final ArrayList<MyUndoUnit> units = new ArrayList<MyUndoUnit>();

	public void add(T item) {
		if (!pending.contains(item)) {
			pending.add(item);
		}
	}

	/** Adds to the last committed unit, or to the pending one when there is none. */
	public void addToLast(T item) {
		if (units.isEmpty()) {
			add(item);
		} else {
			units.get(units.size() - 1).items.add(item);
		}
	}

	public void commit() {
		units.add(new MyUndoUnit(pending));
		pending = new ArrayList<T>();
	}

	public ArrayList<T> getPendingItems() {
		return pending;
	}

	/**
	 * The last unit, taken off the history; items still pending are committed first, so a move
	 * cut short is the one taken back. Null when there is nothing to undo.
	 */
	public MyUndoUnit popUnit() {
		if (!pending.isEmpty()) {
			commit();
		}
		return units.isEmpty() ? null : units.remove(units.size() - 1);
	}

	/** Drops what the undo itself recorded. */
	public void onUndoDone() {
		pending.clear();
	}

	public void clear() {
		pending.clear();
		units.clear();
	}

	/**
	 * The records of one move, in the order they were made.
	 */
	public static class MyUndoUnit {
		public final ArrayList<Object> items;

		MyUndoUnit(ArrayList<?> items) {
			this.items = new ArrayList<Object>(items);
		}
	}
}
