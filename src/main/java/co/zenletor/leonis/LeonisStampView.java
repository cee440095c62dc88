/*
 * Recognizes multi-finger touch patterns as registered stamps and places stamp images where they
 * are pressed. On each touch event the fingers become vectors around their centroid, and
 * matchCheck360 compares them with each stamp's centroid-centered coordinates at every
 * whole-degree rotation. A full match is kept as the pending match and reported through
 * matchStamp, or, with twistMatch on, only after a later match of that stamp turned past
 * twistAngle. When the last finger lifts, the best hit counts go to releaseStamp, and a pending
 * match becomes a history entry through beforeStamp and afterStamp, with positions scaled by
 * mPercent. onDraw scales the histories back to pixels, paints each bitmap rotated about its point
 * and passes each entry to drawStamp, while the url-keyed images map is filled from stamps and
 * histories.
 */
package co.zenletor.leonis;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Needs setStamps for its patterns, setStampViewListener for its callbacks and a size change for
 * mPercent; the public debug, twistMatch and twistAngle fields may be changed after construction,
 * since init only sets them once.
 */
public class LeonisStampView extends View {
	//Debug log
	public boolean debug = false;
	/**
	 * When true, a stamp is placed only after the same stamp is matched again with the finger
	 * pattern turned more than twistAngle degrees from its first match.
	 */
	public boolean twistMatch = false;
	/**
	 * Threshold in degrees, compared with the absolute angle difference after it is normalized to
	 * (-180, 180].
	 */
	public float twistAngle = 30f;
	
	//Private Param
	private List<Map<String, Object>> leonisStampHistories = new ArrayList<Map<String, Object>>();
	/**
	 * Registered stamps; setStamps rewrites each "coordinates" list around its own centroid, and
	 * touchesAll also reads "stamp_id", "tolerance", "url" and the offsets "x" and "y".
	 */
	private List<Map<String, Object>> leonisStampStamps = new ArrayList<Map<String, Object>>();
	
	/**
	 * Centroid of the current touch points in raw pixels, unlike the density-scaled vectors used
	 * for matching.
	 */
	private float centerX, centerY;
	/**
	 * When false, onDraw skips painting the bitmaps but still passes each history entry to
	 * drawStamp.
	 */
	private boolean draw = true;
    /**
     * Optional "width", "height", "angle", "x" and "y" overrides applied between beforeStamp and
     * afterStamp; null means none.
     */
    private Map<String, Object> stampedOption = null;
	
	/**
	 * One random debug color per stamp, at the same index as leonisStampStamps.
	 */
	private List<Integer> colors = new ArrayList<Integer>();
    
    /**
     * The full match found during the current gesture; cleared on ACTION_DOWN and at the end of
     * release handling.
     */
    private Map<String, Object> mMatchStamped = null;
    /**
     * Fingers still down after the current event; zero selects the release branch of touchesAll.
     */
    private int mTouchCount = 0;
    /**
     * Copy of the latest event, read by drawDebug.
     */
    private MotionEvent mEvent;
    /**
     * True while a matched stamp is being placed; touchesAll drops events meanwhile.
     */
    private boolean mStampedProcess = false;
    /**
     * mDensity converts pixels to density-independent units; mPercent is 320 divided by the
     * display width in pixels, putting stored positions on a 320-wide basis.
     */
    private float mDensity, mPercent;
    /**
     * Bitmaps keyed by url, filled by setStamps and setHistories and used for both placement size
     * and drawing.
     */
    private Map<String, Bitmap> images;
    
	/**
	 * Set once a twist has passed twistAngle in this gesture, letting the release branch place the
	 * stamp.
	 */
	private boolean isTwistMatch = false;
	/**
	 * The first full match of a twist gesture; later matches compare their angle with it.
	 */
	private Map<String, Object> twistMatchFirst = null;
	/**
	 * Set when a twist gesture partially fits after its first match; blocks new twist matches
	 * until all fingers lift.
	 */
	private boolean twistMatchFail = false;

	//List Object
	Paint paint = new Paint();
	List<Map<String, Object>> drawImages = new ArrayList<Map<String,Object>>();
	
	
	/**
	 * Best hit count seen per stamp during the gesture, keyed by the integer value of stamp_id,
	 * holding "stamp" and "match_count"; passed to releaseStamp and then replaced.
	 */
	private SparseArray<Map<String, Object>> mCheckStamps = new SparseArray<Map<String, Object>>();
	
    /**
     * Receiver of all five callbacks; when null each callback method does only its own work.
     */
    private LeonisStampViewListener stampViewListener;
    int mImageCount = 0;
    
    /**
     * matchStamp fires on recognition, possibly on several move events in a row; releaseStamp when
     * the last finger lifts; beforeStamp and afterStamp around placing a stamp; drawStamp once per
     * history entry on each draw.
     */
    public interface LeonisStampViewListener {
        public void matchStamp(Map<String, Object> stamp);
        public void releaseStamp(List<Map<String, Object>> list);
        public void beforeStamp(Map<String, Object> stamp);
        public void afterStamp(Map<String, Object> stamp);
        public void drawStamp(Map<String, Object> stamp, Canvas c);
    }
	
	/*-----------------------------------------------------------------
	 * Constructor
	 ---------------------------------------------------------------*/
    
    /**
     * The constructor.
     *
     * @param context the activity/context where this View is used in.
     */
	public LeonisStampView(Context context) {
		super(context);
		init(context);
	}
    
    /**
     * The constructor.
     * Initialise the View with the attribute set.
     *
     * @param context the activity/context
     * @param attrs the attribute set of the XML-Layout.
     */
	public LeonisStampView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // In the layout editor init is skipped, so images stays null and mDensity stays 0 in that
        // preview.
        if (isInEditMode()) {
            return;
        }
        for(int i=0;i<attrs.getAttributeCount();i++) {
        }
		init(context);
	}
	
    /*
     * Initialise with default values.
     */
    private final void init(Context context) {
    	// Touch positions are divided by this density before they become match vectors and debug
    	// points.
    	mDensity = getContext().getResources().getDisplayMetrics().density;
    	images = new HashMap<String, Bitmap>();
    	//Debug log
    	debug = false;
    	twistMatch = false;
    	twistAngle = 30f;
    	
    	
		// Both lists start empty, so nothing can match or be drawn until setStamps and
		// setHistories supply data.
		leonisStampHistories = new ArrayList<Map<String, Object>>();
		leonisStampStamps = new ArrayList<Map<String, Object>>();
		
		centerX = 0; centerY = 0;
		draw = true;
	    stampedOption = null;
		
		colors = new ArrayList<Integer>();
	    
	    mMatchStamped = null;
	    mTouchCount = 0;
	    mEvent = null;
	    mStampedProcess= false;
    }

	/*-----------------------------------------------------------------
	 * Methods
	 ---------------------------------------------------------------*/
    /*
     * (non-Javadoc)
     * @see android.view.View#onAttachedToWindow()
     */
	@Override
    public void onAttachedToWindow() {
        // The layout editor preview skips the View's own attach handling.
        if (!isInEditMode()) {
            super.onAttachedToWindow();
        }
    }
    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The view fills the space the spec allows; the parent's size, from its last layout, is the
        // default when the spec is UNSPECIFIED.
        int desiredWidth = ((View) getParent()).getWidth();
        int desiredHeight = ((View) getParent()).getHeight();
        
        // EXACTLY and AT_MOST both take the offered size in full, so the parent's size only
        // applies to UNSPECIFIED.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = widthSize;
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = heightSize;
        } else {
            //Be whatever you want
            height = desiredHeight;
        }
        setMeasuredDimension(width, height);
    }
	
    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
	@Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        Configuration config = getContext().getResources().getConfiguration();
        switch (config.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
        	// Every orientation uses the same formula, based on the display width rather than the
        	// view's new width; a 1080-pixel-wide display gives 320 / 1080 ≈ 0.296.
        	mPercent = 320.0f / getContext().getResources().getDisplayMetrics().widthPixels;
        	break;
        case Configuration.ORIENTATION_LANDSCAPE:
        	mPercent = 320.0f / getContext().getResources().getDisplayMetrics().widthPixels;
            break;
        default:
        	mPercent = 320.0f / getContext().getResources().getDisplayMetrics().widthPixels;
            break;
        }
		int[] location = new int[2];
		getLocationOnScreen(location);
    }
    
    /**
     * Rotates the target vectors in 1 degree steps and counts the current vectors
     * lying within the tolerance.
     * 
     * @param targetVectors registered vectors
     * @param currentVectors touch vectors
     * @param tolerance allowed distance
     * 
     * @return "hit" with the best hit count, and "angle" on a full match
     * 
     */
    private Map<String, Object> matchCheck360(List<PointF> targetVectors, List<PointF> currentVectors, float tolerance) {
    	Map<String, Object> result = new HashMap<String, Object>();
    	int maxHit = 0;
        
        // Longest touch vector, measured from the touch centroid at the origin; it sets the scale
        // between touch and registered pattern.
        float currentLongSqrt = 0;
    	for (int j = 0; j < currentVectors.size(); j++) {
    		PointF currentPoint = currentVectors.get(j);
    		float x = 0 - currentPoint.x;
    		float y = 0 - currentPoint.y;
    		float currentSqrt = (float) sqrt(x * x + y * y);
    		if (currentLongSqrt < currentSqrt) {
    			currentLongSqrt = currentSqrt;
    		}
    	}
    	
    	// When the finger count differs from the stamp's point count, no rotation is tried and
    	// "hit" stays 0.
    	if (targetVectors.size() == currentVectors.size()) {
        	int hitCount = 0;
        	float targetLongSqrt = 0;
        	for (int j = 0; j < targetVectors.size(); j++) {
        		PointF coordinate = targetVectors.get(j);
        		float x = 0 - coordinate.x;
        		float y = 0 - coordinate.y;
        		float targetSqrt = (float) sqrt(x * x + y * y);
        		if (targetLongSqrt < targetSqrt) {
        			targetLongSqrt = targetSqrt;
        		}
        	}
        	
        	// Scales the touch vectors to the registered size, so matching ignores how far apart
        	// the fingers are; a longest target vector of 50 and a longest touch vector of 25 give
        	// s = 2, doubling each touch vector before comparison.
        	float s = targetLongSqrt / currentLongSqrt;
    		
    		lp_angle:
    		for(int i = 0; i < 360; i++) {
    			// hitCount restarts at each angle but accumulates over that angle's target points,
    			// and one target point may count several touch vectors within tolerance.
    			hitCount = 0;
    			for (int j = 0; j < targetVectors.size(); j++) {
    				PointF targetPoint = targetVectors.get(j);
    				// Rotates the target point by i degrees around the centroid with the usual
    				// rotation formula.
    				float x = targetPoint.x * (float) cos(i * 2 * Math.PI / 360) - targetPoint.y * (float) sin(i * 2 * Math.PI / 360);
    				float y = targetPoint.x * (float) sin(i * 2 * Math.PI / 360) + targetPoint.y * (float) cos(i * 2 * Math.PI / 360);
    		        
    		        
    	    		for (PointF currentVector : currentVectors) {
    	    			// Squared distances avoid a square root; tolerance is in the units of the
    	    			// registered coordinates, since the touch vector is scaled to them.
    	    			double distanceSquared = (x - s * currentVector.x) * (x - s * currentVector.x) + (y - s * currentVector.y) * (y - s * currentVector.y);
    	    			double toleranceSquared = tolerance * tolerance;
    	    			if (distanceSquared <= toleranceSquared) {
    	    				hitCount++;
    	    			}
    	    		}
    	    		
    	    		
    	    		// maxHit keeps the best partial count over all angles, which touchesAll logs
    	    		// for release.
    	    		if (maxHit < hitCount) { maxHit = hitCount; }
    	    		// Stamped
    	    		if (hitCount == targetVectors.size()) {
    	    			// The search stops at the smallest angle that fits fully, so "angle" is a
    	    			// whole number from 0 to 359.
    	    			result.put("angle", i);
    	    			break lp_angle;
    	    		}
    			}
    		}
    	}
    		
    	result.put("hit", maxHit);
    	return result;
    }
    
    
    /*-----------------------------------------------------------------
	 * TouchesEvent
	 ---------------------------------------------------------------*/
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// ACTION_MASK strips the pointer index bits, so secondary pointers are classified by their
    	// action alone.
    	switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
    	case MotionEvent.ACTION_DOWN:
    		mTouchCount = event.getPointerCount();
    		break;
    	// No break: this falls into ACTION_MOVE, which sets the same count.
    	case MotionEvent.ACTION_POINTER_DOWN:
    		mTouchCount = event.getPointerCount();
    	case MotionEvent.ACTION_MOVE:
    		// タッチ数取得
    		mTouchCount = event.getPointerCount();
            break;
    	case MotionEvent.ACTION_POINTER_UP:
    		// タッチ数取得
    		mTouchCount = event.getPointerCount() - 1;
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
    		mTouchCount = 0;
    		break;
    	default:
    		break;
    	}
    	
    	touchesAll(event);
    	// Returning true keeps this view receiving the rest of the gesture.
    	return true;
    }

    private void touchesAll(MotionEvent event) {
    	// obtain copies the event so drawDebug can read it after this handler returns.
    	mEvent = MotionEvent.obtain(event);
    	
    	if (debug) {
    		// The debug overlay redraws the touch points on every event.
    		invalidate();
    	}
    	// Events arriving while a stamp is being placed are dropped entirely.
    	if (mStampedProcess) {
    		return;
    	}
    	
    	// Only the first finger's down starts a new gesture and discards an earlier match.
    	if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
    		mMatchStamped = null;
    	}
    	
    	if (mTouchCount != 0) {
    		//////////////////
            // TouchCount 1以上
            //////////////////
    		
            // タッチポイントから重心取得
    		float scaleSumX = 0;
    		float scaleSumY = 0;
    		float sumX = 0;
    		float sumY = 0;
    		// The scaled sums give the origin of the match vectors; the raw sums give the
    		// on-screen stamp point.
    		for (int i = 0; i < mEvent.getPointerCount(); i++) {
    			scaleSumX += mEvent.getX(i) / mDensity;
    			scaleSumY += mEvent.getY(i) / mDensity;
    			sumX += mEvent.getX(i);
    			sumY += mEvent.getY(i);
    		}
    		float scaleCenterX = scaleSumX / mEvent.getPointerCount();
    		float scaleCenterY = scaleSumY / mEvent.getPointerCount();
    		centerX = sumX / mEvent.getPointerCount();
    		centerY = sumY / mEvent.getPointerCount();
    		
            // event座標を重心の差分の絶対値をベクトルにする
    		List<PointF>	currentVectors = new ArrayList<PointF>();
            for(int i = 0; i < mEvent.getPointerCount(); i++) {
            	// Each vector points from the centroid to a finger, sharing the origin of the
            	// centered registered coordinates.
            	PointF xy = new PointF(mEvent.getX(i) / mDensity - scaleCenterX, mEvent.getY(i) / mDensity - scaleCenterY);
            	currentVectors.add(xy);
            }

    		// 所有しているスタンプ単位でループ
            boolean isHit = false;
    		for(Map<String, Object> stamp: leonisStampStamps) {
    			// すでに捺印されたスタンプのチェック & すでに捺選しきったら判定を無視
        		if (twistMatch) {
        			// With twist matching on and a first match held, a stamp is checked only if
        			// its stamp_id compares == with the first match's; before that every stamp is
        			// checked.
        			if (twistMatchFirst == null || stamp.get("stamp_id") == twistMatchFirst.get("stamp_id")) {
	        		} else {
	        			continue;
	        		}
        		}
    			
    			//トレーニングデータの座標、タッチ座標の回転中に登録データからの距離が指定範囲内に入ったら捺印開始
    			Map<String, Object> result = matchCheck360(LCast.list(stamp.get("coordinates"), PointF.class), currentVectors, Float.parseFloat(stamp.get("tolerance").toString()));
    			// "hit" is the best count over all angles, even when no angle gave a full match.
    			int hitCount = Integer.parseInt(result.get("hit").toString());
    			
    			// ログ用データ
    			if (mCheckStamps.get(Integer.parseInt(stamp.get("stamp_id").toString())) == null || Integer.parseInt(mCheckStamps.get(Integer.parseInt(stamp.get("stamp_id").toString())).get("match_count").toString()) < hitCount ) {
	    			Map<String, Object> map = new HashMap<String, Object>();
					map.put("stamp", stamp);
	    			map.put("match_count", hitCount);
	    			mCheckStamps.put(Integer.parseInt(stamp.get("stamp_id").toString()), map);
	    		}
    			
    			// 判定
    			if (hitCount == LCast.list(stamp.get("coordinates"), PointF.class).size()) {
    				isHit = true;
    				// スタンプのマッチ
    				float angle = Float.parseFloat(result.get("angle").toString());
    	    		// A new map is stored on each matching event, so release uses the latest
    	    		// position and angle.
    	    		mMatchStamped = new HashMap<String, Object>();
    	    		mMatchStamped.put("stamp_id", stamp.get("stamp_id"));
    	    		mMatchStamped.put("url", stamp.get("url"));
    	    		mMatchStamped.put("offset_x", stamp.get("x"));
    	    		mMatchStamped.put("offset_y", stamp.get("y"));
    	    		mMatchStamped.put("point_x", centerX);
    	    		mMatchStamped.put("point_y", centerY);
    	    		mMatchStamped.put("angle", angle);
    	    		if (twistMatch) {
	    	    		if (!twistMatchFail) {
		    	    		// The first full match only records the reference angle; matchStamp is
		    	    		// not called for it.
		    	    		if (twistMatchFirst == null) {
		    	    			// １回目
		    	    			twistMatchFirst = mMatchStamped;
		    	    		} else {
		    	    			if (twistMatchFirst.get("stamp_id") == stamp.get("stamp_id")) {
		    	    				// ２回目
		    	    				float angleFirst = Float.parseFloat(twistMatchFirst.get("angle").toString());
		    	    				
		    	    				float angleDiff = angleFirst - angle;

									// -180 < angle_diff <= 180
									angleDiff = (float) (angleDiff - floor(angleDiff / 360.0) * 360.0);
									if (angleDiff > 180.0) {
										angleDiff = (float) (angleDiff - 360.0);
									}
									// angle_diff が○度以上なら実行
									if (Math.abs(angleDiff) > twistAngle) {
										matchStamp(mMatchStamped);
										isTwistMatch = true;
									}
									
		    	    			}
		    	    		}
	    	    		}
    	    		} else {
    	    			matchStamp(mMatchStamped);
    	    		}
					// The first stamp with a full match wins; later stamps are not checked for
					// this event.
					break;
    			} else if (hitCount == 0) {
    				// A zero count, which includes any different finger count, is not treated as a
    				// failed twist; only a partial fit is.
    				isHit = true;
    			}
    		}
    		// A held first match with neither a full nor a zero count on any checked stamp aborts
    		// the twist for the rest of the gesture.
    		if (!isTwistMatch && twistMatchFirst != null && !isHit) {
    			twistMatchFail = true;
    			twistMatchFirst = null;
    		}
    	} else if (mTouchCount == 0) {
    		// 捺印のオプション処理
    		//////////////////
    		// TouchCount 0
    		//////////////////
    		//スタンプ解除
    		List<Map<String, Object>> checkStamps = new ArrayList<Map<String, Object>>();
    		// The gesture's log is reported when the last finger lifts, whether or not anything
    		// matched.
    		for(int i = 0; i < mCheckStamps.size(); i++) {
    			checkStamps.add(mCheckStamps.valueAt(i));
    		}
    		releaseStamp(checkStamps);
    		
    		if (mMatchStamped != null) {
    			// With twist matching on, a match is placed only if the turn passed twistAngle;
    			// otherwise it is dropped below.
    			if (!twistMatch || (twistMatch && isTwistMatch)) {
	    			//スタンプ処理
	    			mStampedProcess = true;
	    			//スタンプ
	    			Bitmap image = images.get(mMatchStamped.get("url").toString());
	    			//widht, heightの処理(半径なのでdensityなし)
		    		float width = image != null ? image.getWidth() : 0;
		    		float height = image != null ? image.getHeight() : 0;
		    		
		    		float angle = Float.parseFloat(mMatchStamped.get("angle").toString());
	    			float x = Float.parseFloat(mMatchStamped.get("point_x").toString());
	    			float y = Float.parseFloat(mMatchStamped.get("point_y").toString());
		    		float offsetX = Float.parseFloat(mMatchStamped.get("offset_x").toString());
		    		float offsetY = Float.parseFloat(mMatchStamped.get("offset_y").toString());
		    		
					// The stamp's offset is rotated by the negative match angle before it is added
					// to the touch centroid.
					float rotatedOffsetX = (float) (offsetX * cos(
							angle * -1 * PI / 180)
							- offsetY * sin(angle * -1 * PI / 180));
					float rotatedOffsetY = (float) (offsetX * sin(
							angle * -1 * PI / 180)
							+ offsetY * cos(angle * -1 * PI / 180));

	    			// Multiplying by mPercent stores positions on the 320-wide basis; at 0.296 a
	    			// centroid at x = 540 px with no offset becomes about 160.
	    			x = (x + rotatedOffsetX) * mPercent;
	    			y = (y + rotatedOffsetY) * mPercent;
	    			Map<String, Object> beforeStampParams = new HashMap<String, Object>();
	    			beforeStampParams.put("stamp_id", mMatchStamped.get("stamp_id"));
    				beforeStampParams.put("url", mMatchStamped.get("url"));
	    			beforeStampParams.put("x", x);
	    			beforeStampParams.put("y", y);
	    			beforeStampParams.put("width", width);
	    			beforeStampParams.put("height", height);
	    			beforeStampParams.put("angle", angle);
    				// The position the new entry will take in the histories, counted from 1.
    				beforeStampParams.put("index", leonisStampHistories.size() + 1);
    				beforeStamp(beforeStampParams);
    				
    				
    				// Option sizes scale the offsets in proportion to the image; an option width
    				// of 50 for a 100-pixel-wide image halves offset_x.
    				float widthScale = 1.0f, heightScale = 1.0f;
		    		if (stampedOption != null && stampedOption.get("width") != null) {
		    			widthScale =
								Float.parseFloat(stampedOption.get("width")
										.toString()) / width;
		    			width =
								Float.parseFloat(stampedOption.get("width")
										.toString());
		    		}
		    		if (stampedOption != null && stampedOption.get("height") != null) {
		    			heightScale =
								Float.parseFloat(stampedOption.get("height")
										.toString()) / height;
		    			height =
								Float.parseFloat(stampedOption.get("height")
										.toString());
		    		}
		    		if (stampedOption != null && stampedOption.get("angle") != null) {
		    			angle =
								Float.parseFloat(stampedOption.get("angle")
										.toString());
		    		}
		    		// The placement is recomputed from the stored centroid so the option angle and
		    		// scaled offsets replace the values sent to beforeStamp.
		    		x = Float.parseFloat(mMatchStamped.get("point_x").toString());
	    			y = Float.parseFloat(mMatchStamped.get("point_y").toString());
	    			offsetX = Float.parseFloat(mMatchStamped.get("offset_x").toString()) * widthScale;
	    			offsetY = Float.parseFloat(mMatchStamped.get("offset_y").toString()) * heightScale;
	    			
					rotatedOffsetX = (float) (offsetX * cos(
							angle * -1 * PI / 180)
							- offsetY * sin(angle * -1 * PI / 180));
					rotatedOffsetY = (float) (offsetX * sin(
							angle * -1 * PI / 180)
							+ offsetY * cos(angle * -1 * PI / 180));

	    			x = (x + rotatedOffsetX) * mPercent;
	    			y = (y + rotatedOffsetY) * mPercent;
	    			// Option x and y replace the computed position outright and are stored as
	    			// given, so they are read in the same 320-wide units.
	    			if (stampedOption != null && stampedOption.get("x") != null) {
	    				x =
								Float.parseFloat(stampedOption.get("x")
										.toString());
	    			}
	    			if (stampedOption != null && stampedOption.get("y") != null) {
	    				y =
								Float.parseFloat(stampedOption.get("y")
										.toString());
	    			}
    				
    				

	    			// afterStamp receives these final values and appends them to the histories
	    			// that onDraw paints.
	    			Map<String, Object> afterStampParams = new HashMap<String, Object>();
    				afterStampParams.put("stamp_id", mMatchStamped.get("stamp_id"));
    				afterStampParams.put("url", mMatchStamped.get("url"));
	    			afterStampParams.put("image", image);
	    			afterStampParams.put("x", x);
	    			afterStampParams.put("y", y);
	    			afterStampParams.put("width", width);
	    			afterStampParams.put("height", height);
	    			afterStampParams.put("angle", angle);
    				afterStampParams.put("index", leonisStampHistories.size() + 1);
    				afterStamp(afterStampParams);
    				
		    		// Cleared before returning so later events are handled again.
		    		mStampedProcess = false;
    			}
    			// These resets also run when a twist was not completed, so an unfinished twist is
    			// discarded at release.
    			isTwistMatch = false;
    			twistMatchFirst = null;
    			
    			// リセット
    			mMatchStamped = null;
    		}
	    	// A new gesture may start a twist again, with fresh log data.
	    	twistMatchFail = false;
	    	mCheckStamps = new SparseArray<Map<String, Object>>();
    	}
    }
    
    
    /*-----------------------------------------------------------------
	 * Draw
	 ---------------------------------------------------------------*/
    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	// The overlay goes first so the stamps are painted above it.
    	if (debug) {
        	drawDebug(canvas);
    	}
    	
    	for (Map<String, Object> history:leonisStampHistories) {
    		Bitmap image = images.get(history.get("url").toString());
    		// Entries whose url has no cached bitmap are skipped, including their drawStamp
    		// callback.
    		if (image == null) {System.err.println("LeonisStampView.onDraw image null"); continue;}
    		
			//Resize history x and y
    		float w = Float.parseFloat(history.get("width").toString()) / mPercent;
    		// Dividing by mPercent turns stored values back into pixels; with mPercent 320 / 1080
    		// a stored width of 100 is drawn 337.5 pixels wide.
    		float h = Float.parseFloat(history.get("height").toString()) / mPercent;
    		float x = Float.parseFloat(history.get("x").toString()) / mPercent;
    		float y = Float.parseFloat(history.get("y").toString()) / mPercent;
    		float angle = Float.parseFloat(history.get("angle").toString());
    		String stampedAt = history.get("stamped_at").toString();
    		
    		if (draw) {
	    		// The canvas is moved to (x, y) and rotated by angle, and the destination
	    		// rectangle is centered on the origin, so the whole bitmap, scaled to w by h,
	    		// turns about its own center at the stamp point; restore undoes this for the next
	    		// entry.
	    		float imageWidth = image.getWidth();
	    		float imageHeight = image.getHeight();
	            //画像を回転させる場合は以下のように書く
	            canvas.save();
	            //キャンバスを移動させる
	            canvas.translate(x, y);
	            //回転させる
	            canvas.rotate(angle);
	            //Draw image rect for Bitmap
	            Rect src = new Rect(0, 0, (int)imageWidth, (int)imageHeight);
	
	            //Draw image size
	            RectF dst = new RectF(-w / 2, -h / 2, -w / 2 + w, -h / 2 + h);
	
	            //画像描写
	            canvas.drawBitmap(image, src, dst, null);
	            //Canvasのオプションをもとに戻す
	            canvas.restore();
    		}
			// drawStamp is called whether or not draw is set, with pixel values and the current
			// mPercent as "scale".
			Map<String, Object> drawStampParams = new HashMap<String, Object>();
			drawStampParams.put("stamp_id", history.get("stamp_id"));
			drawStampParams.put("url", history.get("url"));
			drawStampParams.put("image", image);
			drawStampParams.put("x", x);
			drawStampParams.put("y", y);
			drawStampParams.put("width", w);
			drawStampParams.put("height", h);
			drawStampParams.put("angle", angle);
			drawStampParams.put("scale", mPercent);
			drawStampParams.put("stamped_at", stampedAt);
			drawStamp(drawStampParams, canvas);

    	}
    }
    
    private void drawDebug(Canvas canvas) {
    	// Divided by density like the touch points in the overlay.
    	float w = getWidth() / mDensity;
    	float h = getHeight() / mDensity;
    	float radius = 3;
    	
    	paint.setColor(Color.argb(100, 0, 0, 0));
    	RectF rect = new RectF(0, 0, w, h);
    	canvas.drawRect(rect, paint);
    	
    	// 登録データ
    	for(int i = 0; i < leonisStampStamps.size(); i++) {
    		Map<String, Object> stamp = leonisStampStamps.get(i);
    		List<PointF> coordinates = LCast.list(stamp.get("coordinates"), PointF.class);
    		// 登録データ
    		int color = colors.get(i);
    		paint.setColor(color);
    		for (PointF coordinate:coordinates) {
    			// Registered points are centered on their own centroid, so half the width and
    			// height is added to show them around the middle.
    			canvas.drawCircle(coordinate.x + w / 2, coordinate.y + h / 2, radius, paint);
    		}
    	}
    	
    	// 現在の座標リスト
    	if (mEvent != null) {
    		// Touch points are not shown once the last finger has lifted.
    		if (mEvent.getAction() == MotionEvent.ACTION_UP) {
    			return;
    		}
    		
            for(int i = 0; i < mEvent.getPointerCount(); i++) {
    			paint.setColor(Color.argb(255, 255, 0, 0));
    			canvas.drawCircle(mEvent.getX(i) / mDensity, mEvent.getY(i) / mDensity, radius, paint);
            }
    	}
    }

    /*-----------------------------------------------------------------
	 * Setter / Getter
	 ---------------------------------------------------------------*/
    
    public void setStampViewListener(LeonisStampViewListener l) {
    	stampViewListener = l;
    }
    
    //Getter leonisStampHistories
    protected List<Map<String, Object>> getHistories() {
    	// Returns the live list, so the caller's changes affect the next draw.
    	return leonisStampHistories;
    }
    
    //Setter leonisStampHistories
    @SuppressWarnings("unchecked")
	public <T> void setHistories(List<T> list) {
    	// null clears all histories.
    	if (list == null) {
    		leonisStampHistories = new ArrayList<Map<String, Object>>();
    	} else {
    		leonisStampHistories = LCast.listMap(list, String.class, Object.class);
    	}
    	for (Map<String, Object> history:leonisStampHistories) {
    		// Bitmaps carried in history entries are cached by url so onDraw can find them.
    		if (history.get("image") != null && history.get("url") != null) {
    			images.put(history.get("url").toString(), (Bitmap)history.get("image"));
    		}
    	}
    	invalidate();
    }
    
    //Setter stampedOption
    public void setStampedOption(Map<String, Object> map) {
    	// Kept by reference and read at each placement, so later changes to the map apply to the
    	// next stamp.
    	stampedOption = map;
    }
    
    //Setter draw
    public void setDraw(boolean b) {
    	// Takes effect on the next draw; no redraw is requested here.
    	draw = b;
    }
    
    
    //Getter GroundStamps
    protected List<Map<String, Object>> getStamps(){
    	// Returns the live list of registered stamps.
    	return leonisStampStamps;
    }
    //Setter GroundStamps
    /**
     *
     *
     * @param list stamp maps (stamp_id, image, url, coordinates list)
     */
    public void setStamps(List<Map<String, Object>> list) {
    	// Rebuilt so its indices line up with the new stamps.
    	colors = new ArrayList<Integer>();
    	
    	for (int i = 0; i < list.size(); i++) {
    		// nextInt(255) yields 0 to 254 for each channel.
    		Random r = new Random();
    		int color = Color.argb(255, r.nextInt(255), r.nextInt(255), r.nextInt(255));
    		colors.add(color);
			Map<String, Object> stamp = list.get(i);
			List<PointF> coordinates = LCast.list(stamp.get("coordinates"), PointF.class);
    		float sumX = 0;
    		float sumY = 0;
    		float stampCenterX = 0;
    		float stampCenterY = 0;
    		for (PointF coordinate : coordinates) {
    			sumX += coordinate.x;
    			sumY += coordinate.y;
    		}
    		
			// Points (0,0), (20,0) and (10,30) have centroid (10,10) and become (-10,-10),
			// (10,-10) and (0,20).
			stampCenterX = sumX / coordinates.size();
			stampCenterY = sumY / coordinates.size();
			List<PointF> newCoordinates = new ArrayList<PointF>();
			for (PointF coordinate : coordinates) {
				newCoordinates.add(new PointF(coordinate.x - stampCenterX, coordinate.y - stampCenterY));
			}
			
			// The caller's map is changed in place, its coordinates replaced by the centered copy.
			stamp.put("coordinates", newCoordinates);
		}
		
		// The list is kept by reference, so the stored stamps are the caller's maps.
		leonisStampStamps = list;
		for(Map<String, Object> stamp:leonisStampStamps) {
    		if (stamp.get("image") != null && stamp.get("url") != null) {
    			// Bitmaps given with the stamps are cached by url for placement and drawing.
    			images.put(stamp.get("url").toString(), (Bitmap)stamp.get("image"));
    		}
    	}
    }
    
    // CallbackForTheUsers
    public void matchStamp(Map<String, Object> stamp) {
    		if (stampViewListener != null) {
    			stampViewListener.matchStamp(stamp);
    		}
    }
    public void releaseStamp(List<Map<String, Object>> list) {
	    	if (stampViewListener != null) {
	    		stampViewListener.releaseStamp(list);
	    	}
    }
    public void beforeStamp(Map<String, Object> stamp) {
    	if (stampViewListener != null) {
    		stampViewListener.beforeStamp(stamp);
    	}
    }
    public void afterStamp(Map<String, Object> stamp) {
    	// Each placement becomes a new history map; "index" is not copied.
    	Map<String, Object> newHistory = new HashMap<String, Object>();
		newHistory.put("stamp_id", stamp.get("stamp_id"));
		newHistory.put("url", stamp.get("url"));
		newHistory.put("image", stamp.get("image"));
		newHistory.put("x", stamp.get("x"));
		newHistory.put("y", stamp.get("y"));
		newHistory.put("width", stamp.get("width"));
		newHistory.put("height", stamp.get("height"));
		newHistory.put("angle", stamp.get("angle"));
		// Local-time stamp written as digits from year to seconds.
		newHistory.put("stamped_at", new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
    	leonisStampHistories.add(newHistory);
    	// Passing the list back in caches the new image by url and invalidates the view so the
    	// stamp appears.
    	setHistories(leonisStampHistories);

    	if (stampViewListener != null) {
    		// The listener hears of the placement after it is already in the histories.
    		stampViewListener.afterStamp(stamp);
    	}
    }
    public void drawStamp(Map<String, Object> stamp, Canvas c) {
    	if (stampViewListener != null) {
    		stampViewListener.drawStamp(stamp, c);
    	}
    }
    
    

}
