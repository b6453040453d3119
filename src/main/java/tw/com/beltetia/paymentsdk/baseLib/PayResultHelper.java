/*
 * Keeps one row per auth code in a local SQLite table. Saving a result again for the same code
 * replaces the earlier one, and reading gives back the stored result or an empty string.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The last payment result of each auth code. */
public class PayResultHelper extends SQLiteOpenHelper {

	public PayResultHelper(Context context) {
		super(context, "paymentsdk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Making auth_code the primary key is what lets the REPLACE conflict rule in savePayResult
		// overwrite a row instead of adding a second one.
		db.execSQL("CREATE TABLE pay_result (auth_code TEXT PRIMARY KEY, result TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void savePayResult(String authCode, String result) {
		ContentValues values = new ContentValues();
		values.put("auth_code", authCode);
		values.put("result", result);
		getWritableDatabase().insertWithOnConflict("pay_result", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The saved result, "" when there is none. */
	public String getPayResult(String authCode) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT result FROM pay_result WHERE auth_code = ?",
				new String[] { authCode });
		try {
			// moveToFirst is false when no row matches, which gives "". The finally closes the
			// cursor on both paths.
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}
}
