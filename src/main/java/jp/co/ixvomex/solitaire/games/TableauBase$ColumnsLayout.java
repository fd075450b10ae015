/*
 * Under the owner's lock, re-lays out the first count columns without animation, then redraws and
 * hides the count.
 */
package jp.co.ixvomex.solitaire.games;

class TableauBase$ColumnsLayout implements Runnable
{
	int count;
	TableauBase owner;

	@Override
	public void run()
	{
		synchronized (owner) {
			if (owner.view != null) {
				for (int i = 0; i < count; i++) {
					owner.layoutColumn(i, false);
				}
				owner.view.redraw();
				owner.hideCount();
			}
		}
	}
}
