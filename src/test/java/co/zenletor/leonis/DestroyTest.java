/*
 * Checks the Destroy helpers that tear down views, plain objects and activities. image() builds a
 * chain from parent to an inner LinearLayout to an ImageView with a bitmap, a coloured background
 * and listeners, so a test can see whether clearing reaches a grandchild. The tests expect
 * drawables, backgrounds and click listeners to be cleared while children stay attached; they also
 * expect Destroy.object to null reference fields but keep ints, and Destroy.activity to clear the
 * content view even when no field points at the image.
 */
package co.zenletor.leonis;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DestroyTest {

	/**
	 * image, items and count give a view reference, a plain object reference and a primitive; the
	 * tests expect the first two to become null and count to stay 3.
	 */
	public static class HostActivity extends Activity {
		private static final String TAG = "HostActivity";
		ImageView image;
		List<String> items = new ArrayList<String>();
		int count = 3;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			image = image(layout);
			setContentView(layout);
		}
	}

	static ImageView image(LinearLayout parent) {
		ImageView image = new ImageView(parent.getContext());
		// A 2x2 bitmap makes getDrawable non-null before Destroy runs, so a null afterwards shows
		// it was cleared.
		image.setImageDrawable(new BitmapDrawable(parent.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
		image.setBackground(new ColorDrawable(0xff00ff00));
		image.setOnClickListener(v -> { });
		image.setOnTouchListener((v, e) -> false);
		// The extra LinearLayout puts the image two levels below parent, so clearing only direct
		// children would not reach it.
		LinearLayout inner = new LinearLayout(parent.getContext());
		inner.addView(image);
		parent.addView(inner);
		return image;
	}

	private static void assertCleared(ImageView image) {
		assertNull(image.getDrawable());
		assertNull(image.getBackground());
		assertFalse(image.hasOnClickListeners());
	}

	@Test
	public void viewClearsDrawablesAndListenersDownTheTree() {
		LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
		root.setOnClickListener(v -> { });
		ImageView image = image(root);
		Destroy.view(root);
		assertCleared(image);
		assertFalse(root.hasOnClickListeners());
		// The tree keeps its shape: root still has its one child.
		assertEquals(1, root.getChildCount());
	}

	@Test
	public void objectNullsItsOwnNonPrimitiveFields() {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		ImageView image = host.image;
		Destroy.object(host);
		assertNull(host.image);
		assertNull(host.items);
		assertEquals(3, host.count);
		assertCleared(image);
		// The window is expected to survive, so the nulling stops at HostActivity's own fields.
		assertNotNull(host.getWindow());
	}

	@Test
	public void activityCleansItsContentAndFields() {
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		ImageView image = host.image;
		// A new drawable, then the field is cut: the only way left to the image is the activity's
		// content view, so assertCleared shows that Destroy.activity walks that tree.
		image.setImageDrawable(new ColorDrawable(0));
		host.image = null;
		Destroy.activity(host);
		assertCleared(image);
		assertNull(host.items);
	}
}
