/*
 * Touch surface that feeds every event to a Gesture built with this view, so "%" thresholds are
 * measured against this view's size. The area settings are passed straight through to that
 * Gesture, and each detected loop is forwarded to this view's own GestureViewListener.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

public class GestureView extends View implements Gesture.GestureListener {

	private Gesture gesture;
	private GestureViewListener gestureViewListener;

	public GestureView(Context context) {
		super(context);
		this.gesture = new Gesture(context, this);
		this.gesture.setGestureListener(this);
	}

	public float getArea() {
		return this.gesture.getArea();
	}

	public void setArea(float area) {
		this.gesture.setArea(area);
	}

	public String getAreaType() {
		return this.gesture.getAreaType();
	}

	public void setArea(float area, String type) {
		this.gesture.setArea(area, type);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.gesture.onTouchEvent(event);
		// Returning true claims the initial down, so this view keeps receiving the moves and the
		// up that complete a loop.
		return true;
	}

	public void setGestureViewListener(GestureViewListener gestureViewListener) {
		this.gestureViewListener = gestureViewListener;
	}

	@Override
	public void gestureSuccess(Map<String, Object> result) {
		// Results are dropped while no listener is set.
		if (this.gestureViewListener != null) {
			this.gestureViewListener.gestureSuccess(result);
		}
	}

	public interface GestureViewListener {
		void gestureSuccess(Map<String, Object> options);
	}
}
