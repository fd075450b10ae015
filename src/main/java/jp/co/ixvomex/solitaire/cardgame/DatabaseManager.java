package jp.co.ixvomex.solitaire.cardgame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.util.MyHelpers;

/**
 * The winning-deal database: one table of deals that can be won, per game key, filled on creation
 * from res/raw/winning_deals.txt (lines of "gameKey TAB deal", the deal as CardGame reads it).
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static DatabaseManager instance;
	private final Context context;
	private SQLiteDatabase db;

	public DatabaseManager(Context context) {
		super(context, "winning_deals.db", null, 1);
		this.context = context;
	}

	/** The open database of the running app. */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null || instance.context != MyHelpers.appContext) {
			instance = new DatabaseManager(MyHelpers.appContext);
			instance.open();
		}
		return instance;
	}

	public void open() {
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE deals (_id INTEGER PRIMARY KEY AUTOINCREMENT, game_key TEXT NOT NULL, deal TEXT NOT NULL)");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.winning_deals), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("\t");
				if (fields.length == 2) {
					ContentValues values = new ContentValues();
					values.put("game_key", fields[0]);
					values.put("deal", fields[1]);
					db.insert("deals", null, values);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("winning deals unreadable", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public int getDealCount(String gameKey) {
		return (int) DatabaseUtils.queryNumEntries(db, "deals", "game_key = ?", new String[] {gameKey});
	}

	public int getWinningDealCount(String gameKey) {
		return getDealCount(gameKey);
	}

	/**
	 * The index-th deal of the game in stored order, its row id in buf[0]; null past the end.
	 */
	public String getDeal(String gameKey, int index, int[] buf) {
		try (Cursor cursor = db.rawQuery("SELECT _id, deal FROM deals WHERE game_key = ? ORDER BY _id LIMIT 1 OFFSET ?",
				new String[] {gameKey, String.valueOf(index)})) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			buf[0] = cursor.getInt(0);
			return cursor.getString(1);
		}
	}
}
