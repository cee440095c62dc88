package co.zenletor.leonis;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view that, once a finger has rested for delay milliseconds after going down, cancels the
 * gesture and restarts it with a synthetic down.
 */
public class AutoStopScrollView extends ScrollView {

	private Handler handler = new Handler();
	Runnable runnable;// 调用回去的方法
	public int delay = 250;// 间隔时间默认250毫秒
	private boolean isMoveCancel = false;
	private MotionEvent event = null;

	public AutoStopScrollView(Context context) {
		super(context);
		runnable = new Runnable() {
			public void run() {
				 // Reuses the copy of the last dispatched event: the down that posted this runnable,
				 // or the latest move, where the finger now rests.
				 event.setAction(MotionEvent.ACTION_CANCEL);
				 AutoStopScrollView.this.dispatchTouchEvent(event);
				
				 // Set before the synthetic down so that down does not post the runnable again.
				 isMoveCancel = true;
				
				 event.setAction(MotionEvent.ACTION_DOWN);
				 AutoStopScrollView.this.dispatchTouchEvent(event);
				
			}
		};
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A copy, kept only so the runnable can replay it; it is overwritten on every dispatch.
		event = MotionEvent.obtain(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!isMoveCancel) {
				// Posted once per real down; any later pointer down, up or cancel removes it.
				handler.postDelayed(runnable, delay);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			handler.removeCallbacks(runnable);
			requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (isMoveCancel) {
				// First move after the restart stops parents from intercepting the rest of the
				// gesture, then clears the flag.
				requestDisallowInterceptTouchEvent(true);
				isMoveCancel = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(runnable);
			isMoveCancel = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(runnable);
			isMoveCancel = false;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
