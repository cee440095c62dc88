/*
 * Base for row classes that DB builds by reflection; each subclass declares its own Cursor
 * constructor, because DB looks it up on the subclass itself.
 */
package co.zenletor.leonis;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public abstract class DBAbstract {

	public DBAbstract(JSONObject jsonObject) {
	}

	public DBAbstract(Cursor cursor) {
	}

	protected ContentValues createContentValues() {
		return new ContentValues();
	}
}
