package jp.co.ixvomex.solitaire.cardgame;

import java.util.ArrayList;

/**
 * The records of one move, in the order they were made.
 */
public class MyUndoManager$MyUndoUnit {
	public final ArrayList<Object> items;

	MyUndoManager$MyUndoUnit(ArrayList<?> items) {
		this.items = new ArrayList<Object>(items);
	}
}
