/*
 * Detects a roughly closed loop drawn with one finger, and reports its centre and its starting
 * angle. onTouchEvent records the finger's position on the down and on each move while exactly one
 * pointer is down. On up or cancel it tests the path twice. The gap between its ends must be under
 * a quarter of its length, and its enclosed area, scaled to a 320-unit reference, must exceed the
 * configured threshold. On success the listener gets a map holding "point" and "angle".
 */
package co.zenletor.leonis;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gesture {
	/**
	 * Pointers currently down; points are recorded only while this is 1.
	 */
	private int mTouchCount;
	private ArrayList<PointF> mSingleTouchPoints;
	private View mView;
	private GestureListener gestureListener;
	/**
	 * In "px" mode this is compared directly with the scaled area, and in "%" mode it is a
	 * percentage of the view's scaled area. Any other areaType leaves isAreaCheck false, so no
	 * callback follows.
	 */
	private float area;
	private String areaType;
	private Context mContext;
	private float mDensity;

	public Gesture(Context context) {
		this.mContext = context;
		mDensity = mContext.getResources().getDisplayMetrics().density;
		this.area = 0;
		this.areaType = "px";
	}

	/**
	 * The view is read only in "%" mode, for its width and height; the one-argument constructor
	 * leaves it null.
	 */
	public Gesture(Context context, View view) {
		this.mContext = context;
		mDensity = mContext.getResources().getDisplayMetrics().density;
		this.area = 0;
		this.areaType = "px";
		this.mView = view;
	}

	public float getArea() {
		return area;
	}

	public void setArea(float area) {
		this.area = area;
		this.areaType = "px";
	}

	public String getAreaType() {
		return areaType;
	}

	public void setArea(float area, String type) {
		this.area = area;
		this.areaType = type;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mTouchCount = event.getPointerCount();
			// A new list for each gesture, so points from the previous one are dropped.
			mSingleTouchPoints = new ArrayList<PointF>();
			if (mTouchCount == 1) {
				mSingleTouchPoints.add(new PointF(event.getX(0), event.getY(0)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchCount = 0;
			// 轨迹长度 L 与首尾两点直线距离 S 之比较小时视为画圈
			float circumference = 0;
			PointF oldPoint = null;
			for (int i = 0; i < mSingleTouchPoints.size(); i++) {
				PointF singleTouchPoint = mSingleTouchPoints.get(i);
				// criteria 1
				if (i != 0) {
					PointF p1 = oldPoint;
					PointF p2 = singleTouchPoint;
					circumference += Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));
				}
				oldPoint = singleTouchPoint;
			}
			// criteria 2
			PointF p1 = mSingleTouchPoints.get(0);
			PointF p2 = mSingleTouchPoints.get(mSingleTouchPoints.size() - 1);
			double distance = Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));

			// For the path (0,0),(100,0),(100,100),(0,100),(0,10), L = 390 and S = 10, a ratio of
			// about 0.026, so it passes. A touch with no movement gives 0/0, which is NaN, so the
			// comparison is false.
			if (distance / circumference < 0.25) {
				// 进行面积判断
				boolean isAreaCheck = false;
				float scale = 0;
				Configuration config = mContext.getResources().getConfiguration();
				// In landscape heightPixels is the shorter side, so both orientations scale by the
				// short side.
				switch (config.orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					// Scale factor to the reference width. On a screen 1080 wide, scale is
					// 320/1080, about 0.296.
					scale = 320.0F / mContext.getResources().getDisplayMetrics().heightPixels;
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					scale = 320.0F / mContext.getResources().getDisplayMetrics().widthPixels;
					break;
				case Configuration.ORIENTATION_UNDEFINED:
				default:
					scale = 320.0F / mContext.getResources().getDisplayMetrics().widthPixels;
					break;
				}
				// criteria 3
				float currentArea = areaN(mSingleTouchPoints.size(), mSingleTouchPoints) * (float) Math.pow(scale, 2);

				// currentArea is the polygon area times scale squared. A 100 by 100 square on a
				// 1080-wide portrait screen gives 10000 × 0.0878, about 878.
				if (this.areaType.equals("px")) {
					isAreaCheck = currentArea > this.area;
				}
				else if (this.areaType.equals("%")) {
					// With a 1080 by 1080 view, scale 0.296 and area 5, the bar is 320 × 320 ×
					// 0.05 = 5120.
					float areaPx = (mView.getWidth() * scale) * (mView.getHeight() * scale) * (this.area / 100);
					isAreaCheck = currentArea > areaPx;
				}

				if (isAreaCheck) {
					// 到这里就算是滑过了区域, 返回这块区域的中心点坐标和角度
					float sumX = 0;
					float sumY = 0;
					for (int i = 0; i < mSingleTouchPoints.size(); i++) {
						PointF location = mSingleTouchPoints.get(i);
						sumX += location.x;
						sumY += location.y;
					}
					float centerX = sumX / mSingleTouchPoints.size();// 质心的x坐标
					float centerY = sumY / mSingleTouchPoints.size();// 质心的y坐标

					float x1 = centerX;
					float y1 = centerY;
					float x2 = mSingleTouchPoints.get(0).x;
					float y2 = mSingleTouchPoints.get(0).y;
					// This is the angle of the first point seen from the mean point: atan2(dx, dy)
					// in degrees, plus 180, floored, in the range 0 to 360. With y growing
					// downward, a start directly below the centre gives 180, directly right gives
					// 270, and directly above gives 360.
					double angle = Math.floor(180 * Math.atan2(x2 - x1, y2 - y1) / Math.PI + 180);

					if (this.gestureListener != null) {
						Map<String, Object> result = new HashMap<String, Object>();
						// The reported point scales the mean point by 320 over widthPixels in
						// either orientation.
						PointF point = new PointF((centerX * (320.0F / mContext.getResources().getDisplayMetrics().widthPixels)), centerY * (320.0F / mContext.getResources().getDisplayMetrics().widthPixels));
						result.put("point", point);
						result.put("angle", angle);
						this.gestureListener.gestureSuccess(result);
					}
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchCount == 1) {
				mSingleTouchPoints.add(new PointF(event.getX(0), event.getY(0)));
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mTouchCount = event.getPointerCount();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// During ACTION_POINTER_UP the count still includes the lifting finger, hence the
			// minus one. Dropping back to one finger resumes recording.
			mTouchCount = event.getPointerCount() - 1;
			break;
		default:
			break;
		}

		return true;
	}

	public void setGestureListener(GestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}

	public interface GestureListener {
		void gestureSuccess(Map<String, Object> options);
	}

	/**
	 * Shoelace area: each edge from point i to the next, with the last wrapping to the first, adds
	 * half of (yi + yj)(xi − xj). For (0,0),(100,0),(100,100),(0,100) the sum is 10000, and drawn
	 * the other way it is −10000, so the absolute value is taken.
	 */
	private float areaN(int nq, List<PointF> q) {
		float s = 0;
		for (int i = 0; i < nq; i++) {
			PointF q_i = q.get(i);
			float xi = q_i.x;
			float yi = q_i.y;
			int j = i + 1;
			if (j == nq) {
				j = 0;
			}
			PointF q_j = q.get(j);
			float xj = q_j.x;
			float yj = q_j.y;
			s += 0.5f * (yi + yj) * (xi - xj);
		}
		return Math.abs(s);
	}
}
