package jp.co.ixvomex.solitaire.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers. The activity sets activity, appContext and handler when it is created.
 */
public class MyHelpers {
	public static Activity activity;
	public static Context appContext;
	/** The main thread's handler. */
	public static Handler handler;

	public static float getDensity() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	/** {width, height} in pixels. */
	public static int[] getScreenSize() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	public static boolean isTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Room to lay the game out beside its status: a tablet. */
	public static boolean isWideLayout() {
		return isTablet();
	}

	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public static String getVersionName() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	/** The music stream's volume as a part of its maximum. */
	public static float getVolumeRate() {
		AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return max > 0 ? (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 1;
	}

	/** Writes the bundle's serializable values to the app's private file of that name. */
	public static void saveBundle(String name, Bundle bundle) {
		HashMap<String, Serializable> values = new HashMap<String, Serializable>();
		for (String key : bundle.keySet()) {
			values.put(key, bundle.getSerializable(key));
		}
		try (ObjectOutputStream out = new ObjectOutputStream(appContext.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(values);
		} catch (IOException e) {
			appContext.deleteFile(name);
		}
	}

	/** What saveBundle wrote under the name, or null when nothing readable is there. */
	@SuppressWarnings("unchecked")
	public static Bundle loadBundle(String name) {
		try (ObjectInputStream in = new ObjectInputStream(appContext.openFileInput(name))) {
			Bundle bundle = new Bundle();
			for (Map.Entry<String, Serializable> entry : ((HashMap<String, Serializable>) in.readObject()).entrySet()) {
				bundle.putSerializable(entry.getKey(), entry.getValue());
			}
			return bundle;
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	/** Opens a mail app with the app's name and version as subject and the body, if any. */
	public static void sendMail(Activity from, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "[solitaire] Android " + getVersionName());
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		try {
			from.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToastText("No mail app");
		}
	}

	public static void setTitle(String title) {
		activity.setTitle(title);
	}

	/** A question with two answers, each running its task. */
	public static void showDialog(String message, String yes, String no, final Runnable onYes, final Runnable onNo) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onYes.run();
			}
		}).setNegativeButton(no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNo.run();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onNo.run();
			}
		}).show();
	}

	public static void showToast(int resId) {
		showToastText(appContext.getString(resId));
	}

	public static void showToastText(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** The rect holding both; a null first rect gives a copy of the second. */
	public static Rect union(Rect a, Rect b) {
		if (a == null) {
			return new Rect(b);
		}
		a.union(b);
		return a;
	}
}
