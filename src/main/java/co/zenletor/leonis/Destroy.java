/*
 * Drops references so views and objects can be released. view strips images, drawables, adapters
 * and listeners from a view and from every descendant of a ViewGroup. object uses reflection to
 * null the reference fields declared by an object's own class, clearing any View among them first.
 * activity applies both, and DB.onDestory uses object on itself.
 */
package co.zenletor.leonis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabWidget;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Timer;

public class Destroy {

	private static void clearDrawable(Drawable d) {
		if (d != null && (d instanceof BitmapDrawable)) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			if (b != null) {
				b = null;
			}
		}
		else if (d instanceof ColorDrawable) {
			// Drawble是ColorDrawble
		}
	}

	/**
	 * Returns at once for null. Type-specific clearing comes first, then the background, drawing
	 * cache and listeners. The recursion into children by index comes last, so each parent is
	 * cleared before its children.
	 */
	public static final void view(View view) {
		if (view == null) {
			return;
		}

		if (view instanceof ImageButton) {
			ImageButton v = ((ImageButton) view);
			clearDrawable(v.getDrawable());
			v.setImageDrawable(null);
		}
		else if (view instanceof ImageView) {
			ImageView v = ((ImageView) view);
			clearDrawable(v.getDrawable());
			v.setImageDrawable(null);
		}
		else if (view instanceof SeekBar) {
			SeekBar v = ((SeekBar) view);
			v.setProgressDrawable(null);
			v.setThumb(null);
		}
		else if (view instanceof ProgressBar) {
			ProgressBar v = ((ProgressBar) view);
			v.setProgressDrawable(null);
		}
		else if (view instanceof ListView) {
			try {
				ListView v = ((ListView) view);
				v.setAdapter(null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (view instanceof TabWidget) {
			TabWidget v = ((TabWidget) view);
			v.removeAllViews();
			v.invalidate();
			v.setTouchDelegate(null);
			v.setLeftStripDrawable(null);
			v.setRightStripDrawable(null);
			v.setDividerDrawable(null);
		}
		clearDrawable(view.getBackground());

		view.setBackgroundDrawable(null);
		view.destroyDrawingCache();
		// ListView and Spinner are AdapterViews, which throw a RuntimeException on
		// setOnClickListener, so only their item listeners are cleared. The catch below covers any
		// other view that refuses a click listener.
		if (view instanceof ListView) {
			ListView v = (ListView) view;
			v.setOnItemClickListener(null);
		}
		else if (view instanceof Spinner) {
			Spinner v = (Spinner) view;
			v.setOnItemSelectedListener(null);
		}
		else {
			try {
				view.setOnClickListener(null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		view.setOnFocusChangeListener(null);
		view.setOnTouchListener(null);

		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; ++i) {
				view(vg.getChildAt(i));
			}
		}

	}

	/**
	 * Visits only the fields declared by the runtime class, not inherited ones. int, long, float,
	 * boolean, String and Integer fields are left as they are. Timer, Thread and Handler fields
	 * are nulled without being read. Any other field holding a value is nulled, after view has
	 * cleared it when the value is a View.
	 */
	public static void object(Object object) {
		if (object == null) {
			return;
		}
		Object dest = object;
		for (Field field : dest.getClass().getDeclaredFields()) {
			try {
				field.setAccessible(true);
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers)) {
					// Static fields call set and get with null.
					dest = null;
				}
				else {
					dest = object;
				}

				if (field.getType().equals(int.class) || field.getType().equals(long.class) || field.getType().equals(float.class) || field.getType().equals(boolean.class) || field.getType().equals(String.class)
						|| field.getType().equals(Integer.class)) {
					// basic
				}
				else if (field.getType().equals(Timer.class)) {
					field.set(dest, null);
				}
				else if (field.getType().equals(Thread.class)) {
					field.set(dest, null);
				}
				else if (field.getType().equals(Handler.class)) {
					field.set(dest, null);
				}
				else {
					// A field that is already null is skipped and not set again.
					if (field.get(dest) != null) {
						Class<?> v = field.get(dest).getClass();
						boolean isView = false;
						while (v != null) {
							if (View.class.isAssignableFrom(v)) {
								isView = true;
								break;
							}
							v = v.getSuperclass();
						}
						if (isView) {
							view((View) field.get(dest));
						}
						field.set(dest, null);
					}
				}
			}
			catch (IllegalArgumentException e) {
				// A failure is printed and the loop moves on, so one field that cannot be set does
				// not stop the rest.
				System.out.println("IllegalArgumentException:" + field.getType() + ":" + field.getName());
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				// static final? private?
				System.out.println("IllegalAccessException:" + field.getType() + ":" + field.getName() + ":" + Modifier.isPrivate(field.getModifiers()));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the tree under android.R.id.content first, then nulls the fields declared by the
	 * activity's concrete class.
	 */
	public static void activity(Activity activity) {
		view(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		object(activity);
	}
}
