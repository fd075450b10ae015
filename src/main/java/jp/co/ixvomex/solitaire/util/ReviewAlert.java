/*
 * Shows a review-request dialog after enough calls, keeping a version,count,rated,long,cancel
 * state string in preferences under "review_alert". showReviewAlert increments the count and shows
 * the dialog at 5, or at 20 once the later item was chosen. The item the user picks writes the
 * next state through saveState.
 */
package jp.co.ixvomex.solitaire.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.co.ixvomex.solitaire.R;

public class ReviewAlert {

	static void resetState(boolean flg_rated, boolean is_long, boolean cancel) {
		saveState(0, flg_rated, is_long, cancel);
	}
	
	static void saveState(int win_cnt, boolean flg_rated, boolean is_long, boolean cancel) {
	    SharedPreferences.Editor prefs = MyHelpers.getPreferences().edit();
	    // The field order matches the split indexes in showReviewAlert: 0 version, 1 count, 2
	    // rated, 3 long, 4 cancel.
	    prefs.putString("review_alert", String.format("%s,%d,%b,%b,%b", MyHelpers.getVersionName(), win_cnt, flg_rated, is_long, cancel));
	    prefs.commit();
	}

	public static boolean showReviewAlert(final Activity activity) {
		boolean rc = false;
		int cnt = 0;
		boolean flg_rated = false;
		boolean is_long = false;
		boolean cancel = false;
		
	    SharedPreferences prefs = MyHelpers.getPreferences();
	    String status = prefs.getString("review_alert", null);

	    if (status != null) {
	    	String[] sp_stat = status.split(",");
	    	if (sp_stat.length >= 5) {
	    		// Only the part before the first dot is compared, so state saved under another
	    		// leading version part is ignored and the defaults apply.
	    		String setting_day = sp_stat[0].split("\\.")[0];
	    		String today_day = MyHelpers.getVersionName().split("\\.")[0];
	    		if (setting_day.equals(today_day)) {
	    			String _after_rating = sp_stat[1];
	    			cnt = Integer.valueOf(_after_rating);
	    			String _flg_rated = sp_stat[2];
	    			flg_rated = Boolean.valueOf(_flg_rated);
	    			String _is_long = sp_stat[3];
	    			is_long = Boolean.valueOf(_is_long);
	    			String _cancel = sp_stat[4];
	    			cancel = Boolean.valueOf(_cancel);
	    		}
	    	}
	    }

	    if (!(cancel || flg_rated)) {
		    cnt++;

		    if (is_long) {
		    	if (cnt < 20) {
				    saveState(cnt, flg_rated, is_long, cancel);
				    return rc;
		    	}
		    }
		    else {
		    	// A stored count of 4 becomes 5, passes this check and shows the dialog; a stored
		    	// 3 only saves 4.
		    	if (cnt < 5) {
				    saveState(cnt, flg_rated, is_long, cancel);
				    return rc;
		    	}
		    }

		    // The state is reset before showing, so picking the mail item or dismissing the dialog
		    // restarts the count from zero.
		    saveState(0, false, false, false);
	    	
			AlertDialog.Builder aleBuilder = new AlertDialog.Builder(activity);
			aleBuilder.setTitle(R.string.review_alert_title);
			String[] item = {activity.getString(R.string.review_item_rating), activity.getString(R.string.review_item_mail), activity.getString(R.string.review_item_later), activity.getString(R.string.review_item_cancel)};
			aleBuilder.setItems(item, new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case 0:
						try {
						    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_csolitaire)));
						    activity.startActivity(intent);
						    // If the first intent fails, the fallback address opens instead and
						    // the state stays reset.
						    saveState(-1, true, false, false);
							
						} catch (ActivityNotFoundException e) {
						    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.google_csolitaire)));
						    activity.startActivity(intent);
						}
						break;
					case 1:
						MyHelpers.sendMail(activity, null);
						break;
					case 2:
						// This stores 15 with the long flag, so the next four calls save 16 to 19
						// and the fifth reaches 20.
						saveState(15, false, true, false);
						break;
					case 3:
						saveState(0, false, false, true);
						break;
					}
				}
			});
			
			aleBuilder.show();
	    	rc = true;
	    }
		return rc;
	}
	
}
