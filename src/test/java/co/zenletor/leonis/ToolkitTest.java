/*
 * Tests three helpers: LCast copying loose objects into typed lists and maps, MetaData reading the
 * manifest meta-data bundle set through Robolectric's package manager, and Tools.getIntWithObject.
 * The LCast cases show that list and listMap drop misfit elements while map throws on a misfit key
 * or value.
 */
package co.zenletor.leonis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LCast, MetaData and Tools. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

	@Test
	public void lcastCopiesIntoTypedCollections() {
		// list keeps nulls and elements of the given type and drops the rest (the 1); input that
		// is not a list, or null, gives an empty list, not null.
		List<String> list = LCast.list(Arrays.asList("a", 1, null), String.class);
		assertEquals(Arrays.asList("a", null), list);
		assertTrue(LCast.list("not a list", String.class).isEmpty());
		assertTrue(LCast.list(null, String.class).isEmpty());

		Map<Object, Object> raw = new HashMap<Object, Object>();
		raw.put("a", 1);
		raw.put(null, null);
		Map<String, Integer> map = LCast.map(raw, String.class, Integer.class);
		// The result is equal to the input, null key and value included, but is a new map.
		assertEquals(raw, map);
		assertNotSame(raw, map);
		// Input that is not a map gives an empty map.
		assertTrue(LCast.map(Arrays.asList(1), String.class, Integer.class).isEmpty());
		try {
			// Unlike list, map does not drop a wrong value: it throws AssertionError naming the
			// target type and the value; a wrong key fails the same way.
			LCast.map(raw, String.class, String.class);
			fail();
		} catch (AssertionError e) {
			assertEquals("Cannot cast to HashMap<String, String>, value 1 is not a String", e.getMessage());
		}
		try {
			LCast.map(Collections.singletonMap(2, 1), String.class, Integer.class);
			fail();
		} catch (AssertionError e) {
			assertEquals("Cannot cast to HashMap<String, Integer>, key 2 is not a String", e.getMessage());
		}

		// listMap keeps each element that is a map and drops the string.
		List<Map<String, Integer>> maps = LCast.listMap(Arrays.asList(Collections.singletonMap("b", 2), "skipped"), String.class, Integer.class);
		assertEquals(Arrays.asList(Collections.singletonMap("b", 2)), maps);
	}

	@Test
	public void metaDataReadsTheManifest() {
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putBoolean("flag", true);
		meta.putString("text flag", "TRUE");
		meta.putFloat("version", 1.5f);
		meta.putInt("count", 7);
		meta.putString("name", "leonis");
		meta.putString("CUPIDO_GCM_SENDER_ID", "project:123");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

		assertTrue(MetaData.getMetaBoolean(app, "flag"));
		// The string "TRUE" counts as true; the string "leonis" counts as false.
		assertTrue(MetaData.getMetaBoolean(app, "text flag"));
		assertFalse(MetaData.getMetaBoolean(app, "name"));
		assertEquals(1.5f, MetaData.getMetaFloat(app, "version"), 0);
		// An int entry read as a float gives 0; there is no conversion between types.
		assertEquals(0, MetaData.getMetaFloat(app, "count"), 0);
		assertEquals(7, MetaData.getMetaInt(app, "count"));
		assertEquals("leonis", MetaData.getMetaString(app, "name"));
		// For CUPIDO_GCM_SENDER_ID the test expects only the text after the colon.
		assertEquals("123", MetaData.getMetaString(app, "CUPIDO_GCM_SENDER_ID"));

		assertFalse(MetaData.getMetaBoolean(app, "missing"));
		assertEquals(0, MetaData.getMetaFloat(app, "missing"), 0);
		assertEquals(0, MetaData.getMetaInt(app, "missing"));
		assertNull(MetaData.getMetaString(app, "missing"));
		meta.remove("CUPIDO_GCM_SENDER_ID");
		// After the key is removed from the same bundle the read gives null, so no value is kept
		// from the earlier read.
		assertNull(MetaData.getMetaString(app, "CUPIDO_GCM_SENDER_ID"));
	}

	@Test
	public void toolsReadsIntegers() {
		assertEquals(Integer.valueOf(12), Tools.getIntWithObject("12"));
		assertEquals(Integer.valueOf(5), Tools.getIntWithObject(5));
		// Integer and String are read; a Long gives null and an unparsable string throws
		// NumberFormatException.
		assertNull(Tools.getIntWithObject(5L));
		assertNull(Tools.getIntWithObject(null));
		try {
			Tools.getIntWithObject("x");
			fail();
		} catch (NumberFormatException e) {
		}
	}
}
