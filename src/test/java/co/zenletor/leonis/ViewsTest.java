/*
 * Tests three custom views at xxhdpi, 3 px per dp, where 360 x 640 dp is 1080 x 1920 px; layOut
 * places each in a FrameLayout of that size. LeonisStampView gets one three-point stamp and a
 * listener that logs each callback in calls and keeps the maps it is given. The Canvas subclass
 * counts drawBitmap calls and records drawCircle centres. GestureView is fed loops of touch points
 * and AutoStopScrollView a down and a move with timed looper idles. event() builds each touch with
 * one pointer per (x, y) pair.
 */
package co.zenletor.leonis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** LeonisStampView, GestureView and AutoStopScrollView, each laid out in a 1080 x 1920 parent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ViewsTest {

	private Application app;
	private final List<String> calls = new ArrayList<String>();
	private final List<Map<String, Object>> drawn = new ArrayList<Map<String, Object>>();
	private Map<String, Object> before, after;
	private int bitmapsDrawn;
	private final List<PointF> circles = new ArrayList<PointF>();
	/**
	 * Only these two draws are overridden; every other draw goes to the plain Canvas.
	 */
	private final Canvas canvas = new Canvas() {
		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
			bitmapsDrawn++;
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circles.add(new PointF(cx, cy));
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private <V extends View> V layOut(V view) {
		FrameLayout parent = new FrameLayout(app);
		parent.addView(view);
		// EXACTLY fixes the parent at the screen size in px, whatever the child asks for.
		parent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 1080, 1920);
		return view;
	}

	/** A MotionEvent whose pointers lie at (x, y) pairs, in pixels. */
	private static MotionEvent event(int action, float... xy) {
		// An odd trailing value has no partner and is dropped.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event time 0, x and y precision 1, and every other field 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	// ---- LeonisStampView

	/** The registered stamp's points, in dp. */
	private static final float[][] STAMP = { { 0, 0 }, { 60, 0 }, { 0, 30 } };

	/** The stamp's points turned by degrees and scaled, around (540, 960) px, at xxhdpi. */
	private static float[] stampTouch(double degrees, float scale) {
		// The centroid of (0, 0), (60, 0) and (0, 30) is (20, 10).
		float cx = 20, cy = 10; // the stamp's centroid
		float[] xy = new float[6];
		for (int i = 0; i < 3; i++) {
			double x = STAMP[i][0] - cx, y = STAMP[i][1] - cy, a = Math.toRadians(degrees);
			// Each point is taken relative to the centroid, turned by a, scaled by scale and 3 px
			// per dp, then placed around (540, 960); for 0 degrees and scale 1, (60, 0) becomes
			// (40, -10) times 3, giving (660, 930).
			xy[2 * i] = (float) (540 + 3 * scale * (x * Math.cos(a) - y * Math.sin(a)));
			xy[2 * i + 1] = (float) (960 + 3 * scale * (x * Math.sin(a) + y * Math.cos(a)));
		}
		return xy;
	}

	private LeonisStampView stampView(float offsetX) {
		LeonisStampView view = new LeonisStampView(app);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layOut(view);
		Map<String, Object> stamp = new HashMap<String, Object>();
		List<PointF> points = new ArrayList<PointF>();
		for (float[] p : STAMP) {
			points.add(new PointF(p[0], p[1]));
		}
		stamp.put("stamp_id", 7);
		stamp.put("url", "stamp.png");
		stamp.put("image", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		stamp.put("coordinates", points);
		stamp.put("tolerance", 0.5);
		// The x offset is in px; the override test treats 30 as 30 px.
		stamp.put("x", offsetX);
		stamp.put("y", 0);
		view.setStamps(new ArrayList<Map<String, Object>>(Arrays.asList(stamp)));
		view.setStampViewListener(new LeonisStampView.LeonisStampViewListener() {
			// Logs the angle found in the match map, so the order of calls and the angle are
			// checked in one list.
			public void matchStamp(Map<String, Object> list) { calls.add("match " + list.get("angle")); }
			public void releaseStamp(List<Map<String, Object>> list) { calls.add("release"); }
			public void beforeStamp(Map<String, Object> list) { calls.add("before"); before = list; }
			public void afterStamp(Map<String, Object> list) { calls.add("after"); after = list; }
			public void drawStamp(Map<String, Object> list, Canvas c) { calls.add("draw"); drawn.add(list); }
		});
		return view;
	}

	/**
	 * The down and up use only the first finger of the first move; each array is sent as one MOVE
	 * carrying all its fingers.
	 */
	private static void touch(View view, float[]... moves) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, moves[0][0], moves[0][1]));
		for (float[] move : moves) {
			view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, move));
		}
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, moves[0][0], moves[0][1]));
	}

	private static float number(Map<String, Object> map, String key) {
		// Values come back as Integer, Float, Double or String, so they are read through toString.
		return Float.parseFloat(map.get(key).toString());
	}

	@Test
	public void stampMatchedAtAnotherTurnAndSizeIsCommittedAndDrawn() {
		LeonisStampView view = stampView(0);
		// wrap_content fills the parent from the first layout
		assertEquals(1080, view.getWidth());
		assertEquals(1920, view.getHeight());
		touch(view, stampTouch(90, 1.5f));
		// The committed stamp is only reported; drawStamp waits for draw(canvas).
		assertEquals(Arrays.asList("match 90.0", "release", "before", "after"), calls);
		assertEquals(7, after.get("stamp_id"));
		// Positions are in a frame 320 wide: the centre (540, 960) px gives 540 * 320 / 1080 = 160
		// and 960 * 320 / 1080 ≈ 284.4.
		assertEquals(160, number(after, "x"), 0.5);
		assertEquals(284.4, number(after, "y"), 0.5);
		// The width is the stamp bitmap's 40, not the touch size, and the angle is the turn of the
		// touch.
		assertEquals(40, number(after, "width"), 0);
		assertEquals(90, number(after, "angle"), 0);
		assertEquals(1, after.get("index"));

		view.draw(canvas);
		assertEquals("draw", calls.get(4));
		// Drawing maps back to px: 160 becomes 540, and the width 40 becomes 40 * 1080 / 320 =
		// 135.
		assertEquals(540, number(drawn.get(0), "x"), 1);
		assertEquals(135, number(drawn.get(0), "width"), 0.5);
		// stamped_at is expected as 14 digits.
		assertTrue(drawn.get(0).get("stamped_at").toString().matches("\\d{14}"));
		assertEquals(1, bitmapsDrawn);
	}

	@Test
	public void touchThatDoesNotMatchCommitsNothing() {
		LeonisStampView view = stampView(0);
		// Three points on a line do not match, so only release is logged.
		touch(view, new float[] { 100, 100, 400, 100, 700, 100 });
		assertEquals(Arrays.asList("release"), calls);
		view.draw(canvas);
		// No stamp was committed, so draw adds no drawStamp call.
		assertEquals(1, calls.size());
	}

	@Test
	public void twistCommitsOnlyAfterATurnBeyondTwistAngle() {
		LeonisStampView view = stampView(0);
		// With twistMatch a touch that turns by 20 degrees is not matched, while 45 degrees is, so
		// the threshold lies between the two.
		view.twistMatch = true;
		touch(view, stampTouch(0, 1), stampTouch(20, 1));
		assertEquals(Arrays.asList("release"), calls);

		calls.clear();
		touch(view, stampTouch(0, 1), stampTouch(45, 1));
		assertEquals(Arrays.asList("match 45.0", "release", "before", "after"), calls);
	}

	@Test
	public void stampedOptionOverridesTheCommittedStamp() {
		// A 30 px x offset, to show how the override scales it.
		LeonisStampView view = stampView(30);
		Map<String, Object> option = new HashMap<String, Object>();
		option.put("width", 80);
		option.put("height", 60);
		option.put("angle", 0);
		view.setStampedOption(option);
		touch(view, stampTouch(0, 1));
		assertEquals(80, number(after, "width"), 0);
		assertEquals(60, number(after, "height"), 0);
		assertEquals(0, number(after, "angle"), 0);
		// the offset of 30 px is scaled with the width, 40 -> 80
		assertEquals((540 + 60) * 320f / 1080, number(after, "x"), 0.5);
		assertEquals((540 + 30) * 320f / 1080, number(before, "x"), 0.5);
		assertEquals(40, number(before, "width"), 0);

		// Setting x and y in the option replaces the position outright.
		option.put("x", 10);
		option.put("y", 20);
		touch(view, stampTouch(0, 1));
		assertEquals(10, number(after, "x"), 0);
		assertEquals(20, number(after, "y"), 0);
	}

	@Test
	public void historiesAreDrawnUnlessDrawIsOff() {
		LeonisStampView view = stampView(0);
		Map<String, Object> history = new HashMap<String, Object>();
		history.put("url", "other.png");
		history.put("image", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		history.put("x", 160);
		history.put("y", 100);
		history.put("width", 32);
		history.put("height", 32);
		history.put("angle", 0);
		history.put("stamped_at", "2026-01-01 00:00:00");
		view.setHistories(Arrays.asList(history));
		view.draw(canvas);
		// A history at x 160 is drawn at 540 px, and width 32 becomes 32 * 1080 / 320 = 108 px.
		assertEquals(540, number(drawn.get(0), "x"), 0.5);
		assertEquals(108, number(drawn.get(0), "width"), 0.5);
		// stamped_at of a history is passed through unchanged.
		assertEquals("2026-01-01 00:00:00", drawn.get(0).get("stamped_at"));
		assertEquals(1, bitmapsDrawn);

		// With drawing off drawStamp is still called, 2 maps in all, but no further bitmap is
		// drawn.
		view.setDraw(false);
		view.draw(canvas);
		assertEquals(2, drawn.size());
		assertEquals(1, bitmapsDrawn);
	}

	@Test
	public void debugDrawsTheStampAndTheTouches() {
		LeonisStampView view = stampView(0);
		view.debug = true;
		// Shifting the view down 300 px means the parent's (600, 1200) reaches it as (600, 900),
		// and dividing by 3 gives (200, 300) dp.
		view.offsetTopAndBottom(300);
		View parent = (View) view.getParent();
		parent.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 600, 1200));
		// The second finger goes down with its pointer index 1 shifted into the action.
		parent.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 600, 1200, 750, 1350));
		view.draw(canvas);
		// the 3 registered points, then the fingers at view (600, 900) and (750, 1050) px, in dp
		assertEquals(3 + 2, circles.size());
		assertEquals(Arrays.asList(new PointF(200, 300), new PointF(250, 350)), circles.subList(3, 5));
	}

	// ---- Gesture and GestureView

	/** A loop of 36 points of the given radius around (540, 960), from 45.5 degrees on. */
	private static void loop(View view, float radius, int points) {
		for (int k = 0; k < points; k++) {
			// The points are 10 degrees apart from 45.5, so 36 close a full circle and 18 leave it
			// half open.
			double a = Math.toRadians(45.5 + 10 * k);
			float x = (float) (540 + radius * Math.sin(a)), y = (float) (960 + radius * Math.cos(a));
			view.dispatchTouchEvent(event(k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y));
		}
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
	}

	private GestureView gestureView(List<Map<String, Object>> results) {
		GestureView view = layOut(new GestureView(app));
		view.setGestureViewListener(results::add);
		return view;
	}

	@Test
	public void loopLargerThanTheAreaReportsItsCentreAndAngle() {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		GestureView view = gestureView(results);
		// At 20000 the 300 px loop passes and the 100 px loop does not.
		view.setArea(20000);
		loop(view, 300, 36);
		assertEquals(1, results.size());
		PointF point = (PointF) results.get(0).get("point");
		// The centre of the loop, (540, 960) px, is reported in the same 320-wide frame as the
		// stamps: 160 and about 284.4.
		assertEquals(160, point.x, 0.1);
		assertEquals(284.4, point.y, 0.1);
		assertEquals(225.0, results.get(0).get("angle"));
	}

	@Test
	public void openStrokeOrSmallLoopReportsNothing() {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		GestureView view = gestureView(results);
		view.setArea(20000);
		loop(view, 100, 36);
		// A 300 px loop of only 18 points is an open half circle, so nothing is reported for it.
		loop(view, 300, 18);
		assertTrue(results.isEmpty());
	}

	@Test
	public void percentAreaIsMeasuredAgainstTheView() {
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		GestureView view = gestureView(results);
		// the loop is about 13.6 % of the view
		view.setArea(20, "%");
		loop(view, 300, 36);
		assertTrue(results.isEmpty());
		view.setArea(10, "%");
		loop(view, 300, 36);
		assertEquals(1, results.size());
	}

	// ---- AutoStopScrollView

	@Test
	public void restingFingerIsCancelledAndPressedAgain() {
		AutoStopScrollView view = new AutoStopScrollView(app);
		view.addView(new View(app));
		// The 112 px shift makes the parent's y 612 arrive as 500 in the view and 712 as 600.
		layOut(view).offsetTopAndBottom(112);
		View parent = (View) view.getParent();
		List<Integer> actions = new ArrayList<Integer>();
		List<Float> ys = new ArrayList<Float>();
		// add returns true, so the chain records both values and ends in false, leaving the event
		// to the view.
		view.setOnTouchListener((v, e) -> actions.add(e.getActionMasked()) && ys.add(e.getY()) && false);

		parent.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 612));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A down then an up within 100 ms gives only those two, even after 500 ms more.
		parent.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 612));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), actions);

		actions.clear();
		ys.clear();
		parent.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 612));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		parent.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 712));
		// 149 ms after the move nothing has been added; at 150 ms the resting finger gets a CANCEL
		// and then a new DOWN.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
		assertEquals(2, actions.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN), actions);
		// restarted where the finger rests in the view, 600 px
		assertEquals(Arrays.asList(500f, 600f, 600f, 600f), ys);
	}
}
