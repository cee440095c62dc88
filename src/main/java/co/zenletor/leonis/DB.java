/*
 * Wraps an SQLite database opened through SQLiteOpenHelper and maps rows to Java objects by
 * reflection. Each table is named after a class's simple name, and each row becomes an object
 * through that class's constructor taking a Cursor. Creating and upgrading the schema is handed to
 * the DBListener given to getInstance. Reads go through getReadableDatabase and writes through
 * getWritableDatabase, and onDestory closes the database before Destroy.object clears the fields.
 */
package co.zenletor.leonis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB extends SQLiteOpenHelper {
	private boolean debug = false;
	DBListener listener;

	private DB(Context context, String dbFileNamePath, int dbVersion) {
		super(context, dbFileNamePath, null, dbVersion);
	}
	private static DB instance;

	/**
	 * Builds a new DB on every call and overwrites the static instance with it. When the file
	 * already exists it is opened and closed once; an IOException is printed and the instance is
	 * still returned. The listener is set before returning because onCreate and onUpgrade call it
	 * on the first database access.
	 */
	public static synchronized DB getInstance(Context context, String dbFileNamePath, int dbVersion, DBListener listener) {
		instance = new DB(context, dbFileNamePath, dbVersion);
		instance.listener = listener;
		try {
			File file = new File(dbFileNamePath);
			if(file.exists()){
				FileInputStream fileInputStream = new FileInputStream(file);
				fileInputStream.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs when SQLiteOpenHelper creates the database file, so a non-null listener is required
		// by then.
		listener.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		listener.onUpgrade(db, oldVersion, newVersion);
	}

	public interface DBListener {
		void onCreate(SQLiteDatabase db);

		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Matches the _id column, binding the id as text, so 7 is bound as "7". Only the first
	 * matching row is read. The class needs a constructor declared on itself taking exactly one
	 * Cursor. No match, or any printed reflection failure, returns null.
	 */
	public <T> T get_id(Class<T> table, int id) {
		T result = null;
		Cursor cursor = getReadableDatabase().query(table.getSimpleName(), null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);

		if (cursor.moveToNext()) {
			try {

				Constructor<T> ct = table.getDeclaredConstructor(Cursor.class);
				ct.setAccessible(true);
				result = ct.newInstance(cursor);
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Same as get_id, but it matches the column named id and binds String.valueOf of any object,
	 * so a null id binds the text "null".
	 */
	public <T> T getId(Class<T> table, Object id) {
		T result = null;
		Cursor cursor = getReadableDatabase().query(table.getSimpleName(), null, "id = ?", new String[] { String.valueOf(id) }, null, null, null);
		if (cursor.moveToNext()) {
			try {
				Constructor<T> ct = table.getDeclaredConstructor(Cursor.class);
				ct.setAccessible(true);
				result = ct.newInstance(cursor);
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Builds an object from the first row only. With a null whereClause, that is the first row of
	 * the whole table.
	 */
	public <T> T one(Class<T> table, String whereClause, String[] whereArgs) {
		T result = null;
		Cursor cursor = getReadableDatabase().query(table.getSimpleName(), null, whereClause, whereArgs, null, null, null);
		if (cursor.moveToNext()) {
			try {
				Constructor<T> ct = table.getDeclaredConstructor(Cursor.class);
				ct.setAccessible(true);
				result = ct.newInstance(cursor);
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Looks up the Cursor constructor once and then builds one object per row, in cursor order. If
	 * the lookup fails the list comes back empty. If construction fails part way, the objects
	 * already built are kept. limit is SQL LIMIT text such as "10" or "20,10".
	 */
	public <T> List<T> select(Class<T> table, String whereClause, String[] whereArgs, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = getReadableDatabase().query(table.getSimpleName(), null, whereClause, whereArgs, null, null, orderBy, limit);
		try {
			Constructor<T> ct = table.getDeclaredConstructor(Cursor.class);
			ct.setAccessible(true);
			while (cursor.moveToNext()) {
				list.add(ct.newInstance(cursor));
			}

		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		cursor.close();
		return list;
	}

	public <T> List<T> select(Class<T> table, String whereClause, String[] whereArgs) {
		return select(table, whereClause, whereArgs, null, null);
	}

	/**
	 * Counts rows whose _id is not null, so the table needs an _id column. The value is read back
	 * by its expression name, and the result is 0 if the cursor has no row.
	 */
	public <T> int count(Class<T> table, String whereClause, String[] whereArgs) {
		int count = 0;
		Cursor cursor = getReadableDatabase().query(table.getSimpleName(), new String[] { "COUNT(_id)" }, whereClause, whereArgs, null, null, null);
		if (cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("COUNT(_id)"));
		}
		cursor.close();

		return count;
	}

	/**
	 * Any match updates every matching row with contentValues, and no match inserts one row. The
	 * count and the write are separate statements unless the caller has begun a transaction.
	 */
	public <T> void upsert(Class<T> table, String whereClause, String[] whereArgs, ContentValues contentValues) {
		long hit = count(table, whereClause, whereArgs);
		if (hit > 0) {
			update(table, contentValues, whereClause, whereArgs);
		}
		else {
			insert(table, contentValues);
		}
	}

	public <T> void update(Class<T> table, ContentValues contentValues, String whereClause, String[] whereArgs) {
		// ret is the number of rows changed.
		long ret = getWritableDatabase().update(table.getSimpleName(), contentValues, whereClause, whereArgs);
		if (debug) {
			System.out.println("update:" + ret);
			System.out.println("DB:table:" + table);
			System.out.println("DB:contentValues:" + contentValues);
			System.out.println("DB:whereClause:" + whereClause);
			System.out.println("DB:whereArgs:" + whereArgs);
		}
	}

	public <T> void insert(Class<T> table, ContentValues contentValues) {
		// ret is the new row id, or -1 when SQLite reports an error.
		long ret = getWritableDatabase().insert(table.getSimpleName(), null, contentValues);
		if (debug) {
			System.out.println("insert:" + ret);
			System.out.println("DB:table:" + table);
			System.out.println("DB:contentValues:" + contentValues);
		}
	}

	public <T> void delete(Class<T> table, String whereClause, String[] whereArgs) {
		getWritableDatabase().delete(table.getSimpleName(), whereClause, whereArgs);
		if (debug) {
			System.out.println("DB:delete");
			System.out.println("DB:table:" + table);
			System.out.println("DB:whereClause:" + whereClause);
			System.out.println("DB:whereArgs:" + whereArgs);
		}
	}

	/**
	 * Used as beginTransaction, then the work, then setTransactionSuccessful, then endTransaction,
	 * which commits only if setTransactionSuccessful ran after the begin.
	 */
	public void beginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		getWritableDatabase().endTransaction();
	}

	public SQLiteStatement compileStatement(String sql) {
		return getWritableDatabase().compileStatement(sql);
	}

	public <T> List<String> fileds(Class<T> table) {
		List<String> result = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().rawQuery("PRAGMA table_info(" + table.getSimpleName() + ");", null);
		while (cursor.moveToNext()) {
			result.add(cursor.getString(1));
		}

		cursor.close();
		return result;
	}

	public <T> Map<String, Object> table_info(Class<T> table) {
		Map<String, Object> result = new HashMap<String, Object>();
		Cursor cursor = getReadableDatabase().rawQuery("PRAGMA table_info(" + table.getSimpleName() + ");", null);
		while (cursor.moveToNext()) {
			System.out.println("PRAGMA " + cursor.getString(2));
		}

		cursor.close();
		return result;
	}

	@Override
	public void finalize() {
		close();
	}

	public void close() {
		if (getReadableDatabase() != null) {
			getReadableDatabase().close();
		}
		if (getWritableDatabase() != null) {
			getWritableDatabase().close();
		}
	}

	/**
	 * The database is closed while the fields are still set. Destroy.object then nulls the
	 * listener and, through its static-field branch, the shared instance.
	 */
	public void onDestory() {
		close();
		Destroy.object(this);
	}
}
