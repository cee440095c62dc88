/*
 * Tests the DB wrapper against one table, Item, whose rows come back as Item objects read from a
 * cursor. setUp opens "items.db" at version 1 with a listener that creates the table and logs each
 * create or upgrade call in created, so tests can check when the schema hooks ran. The tests cover
 * queries, upsert, update, delete, transactions that commit or roll back, compiled statements, and
 * reopening a closed file at a higher version.
 */
package co.zenletor.leonis;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	/** A row of the table "Item". */
	static class Item extends DBAbstract {
		final String name;
		final int id;

		/**
		 * super(cursor) gets the cursor before name and id are read from it by column index; the
		 * constructor is private and is never called in this file, yet Items come back from the DB
		 * calls that take Item.class.
		 */
		private Item(Cursor cursor) {
			super(cursor);
			name = cursor.getString(cursor.getColumnIndex("name"));
			id = cursor.getInt(cursor.getColumnIndex("id"));
		}
	}

	/**
	 * Holds the schema hooks in the order they fire; the reopen test expects "create" and then
	 * "upgrade 1 2".
	 */
	private final List<String> created = new ArrayList<String>();
	private final DB.DBListener listener = new DB.DBListener() {
		public void onCreate(SQLiteDatabase db) {
			// _id is AUTOINCREMENT, so the three inserts in the first test get _id 1, 2 and 3, and
			// get_id(Item.class, 3) depends on that.
			db.execSQL("CREATE TABLE Item (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT)");
			created.add("create");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			created.add("upgrade " + oldVersion + " " + newVersion);
		}
	};
	private DB db;

	@Before
	public void setUp() {
		// Every test opens the same name at version 1; only the reopen test asks for version 2.
		db = DB.getInstance(RuntimeEnvironment.getApplication(), "items.db", 1, listener);
	}

	private static ContentValues item(int id, String name) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		return values;
	}

	private List<String> names(List<Item> items) {
		List<String> names = new ArrayList<String>();
		for (Item item : items) {
			names.add(item.name);
		}
		return names;
	}

	@Test
	public void rowsAreWrittenAndReadThroughTheirClass() {
		// The order b, a, c with ids 10, 20, 30 sets _id by insertion, which the unsorted select
		// on the next lines keeps.
		db.insert(Item.class, item(10, "b"));
		db.insert(Item.class, item(20, "a"));
		db.insert(Item.class, item(30, "c"));
		assertEquals(Arrays.asList("create"), created);

		assertEquals(Arrays.asList("b", "a", "c"), names(db.select(Item.class, null, null)));
		// The last two arguments are order and limit, as strings: id < 30 keeps 10 and 20, sorting
		// by name gives a then b, and the limit of 2 keeps both.
		assertEquals(Arrays.asList("a", "b"), names(db.select(Item.class, "id < ?", new String[] { "30" }, "name", "2")));
		assertEquals(20, db.one(Item.class, "name = ?", new String[] { "a" }).id);
		assertNull(db.one(Item.class, "name = ?", new String[] { "z" }));
		// get_id looks up the _id key (third row, c), while getId looks up the id column (10 gives
		// b); an id with no row gives null.
		assertEquals("c", db.get_id(Item.class, 3).name);
		assertEquals("b", db.getId(Item.class, 10).name);
		assertNull(db.getId(Item.class, 99));
		// id >= 20 matches 20 and 30, so the count is 2.
		assertEquals(2, db.count(Item.class, "id >= ?", new String[] { "20" }));

		// The first upsert finds no row with id 40 and inserts d; the second finds it and changes
		// the name to e, so exactly one row remains.
		db.upsert(Item.class, "id = ?", new String[] { "40" }, item(40, "d"));
		db.upsert(Item.class, "id = ?", new String[] { "40" }, item(40, "e"));
		assertEquals(Arrays.asList("e"), names(db.select(Item.class, "id = 40", null)));

		db.update(Item.class, item(10, "f"), "id = ?", new String[] { "10" });
		db.delete(Item.class, "id = ?", new String[] { "20" });
		// f has replaced b at _id 1, the id 20 row is gone, and ordering by _id gives f (1), c
		// (3), e (4).
		assertEquals(Arrays.asList("f", "c", "e"), names(db.select(Item.class, null, null, "_id", null)));
		assertEquals(Arrays.asList("_id", "id", "name"), db.fileds(Item.class));
		assertTrue(db.table_info(Item.class).isEmpty());
	}

	@Test
	public void transactionsAndStatements() {
		// The first transaction is marked successful, so its row stays.
		db.beginTransaction();
		db.insert(Item.class, item(1, "kept"));
		db.setTransactionSuccessful();
		db.endTransaction();

		db.beginTransaction();
		db.insert(Item.class, item(2, "rolled back"));
		// With no setTransactionSuccessful, endTransaction rolls the insert back, leaving only
		// "kept".
		db.endTransaction();
		assertEquals(Arrays.asList("kept"), names(db.select(Item.class, null, null)));

		// The raw statement skips the class-based helpers, yet its row still counts: kept plus
		// compiled gives 2.
		SQLiteStatement statement = db.compileStatement("INSERT INTO Item (id, name) VALUES (?, ?)");
		statement.bindLong(1, 3);
		statement.bindString(2, "compiled");
		statement.executeInsert();
		assertEquals(2, db.count(Item.class, null, null));
	}

	@Test
	public void closedDatabaseIsReopenedAndUpgraded() {
		db.insert(Item.class, item(1, "a"));
		// After close, getInstance at version 2 reopens the same file: the earlier row is still
		// there and only onUpgrade(1, 2) runs, not a second onCreate.
		db.close();
		db = DB.getInstance(RuntimeEnvironment.getApplication(), "items.db", 2, listener);
		assertEquals(1, db.count(Item.class, null, null));
		assertEquals(Arrays.asList("create", "upgrade 1 2"), created);
		db.onDestory();
	}
}
