/*
 * Square view that draws a ring and, while spinning is true, a dot circling it with a blurred
 * trail. Each onDraw while spinning draws the dot at the current angle and the trail at the
 * previous frame's position. advanceAngle then moves the angle on and schedules the next redraw,
 * so the animation drives itself from onDraw. onSizeChanged sets up the arc bounds and all three
 * paints.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ge.haierapp.R;

public class SpinningCircleView extends View {

	public SpinningCircleView(Context context) {
		super(context);
	}

	public SpinningCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinningCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected int viewWidth, viewHeight;
	protected RectF arcBounds = new RectF();
	protected Paint dotPaint = new Paint();
    protected Paint ringPaint = new Paint();
    protected Paint trailPaint = new Paint();
	/**
	 * Base size unit. The ring stroke is twice this value and the arc is inset by four times it.
	 */
	protected int strokeUnit = 5;
	/**
	 * Dot angle in degrees. 0 is the rightmost point, and angles grow clockwise on screen because
	 * y points down.
	 */
	protected int angle = 0;

	protected boolean spinning = false;
	/**
	 * Degrees added each frame. frameDelay is the number of milliseconds before the next frame is
	 * requested.
	 */
	protected int angleStep = 3;
	protected int frameDelay = 0;
	protected int arcSweep = 180;
    protected boolean showRing = false;
	
	//
	// Dot animation state
	//
    private double dotX;
    private double dotY;

	//
	// Trail animation state
	//
    private double lastDotX = -1;
    private double lastDotY = -1;
	
	
	/*----------------------------------*/
	/* Angle Animation
	 */

	private void advanceAngle() {
		angle += angleStep;
		// Wraps only after passing 360. With step 3 the angle goes 357, 360, then 363 becomes 0,
		// so the dot is drawn at the same point twice.
		if (angle > 360) {
			angle = 0;
		}
		
		
		// This redraw request keeps the loop going. Once spinning is false, onDraw stops calling
		// here and the animation ends.
		postInvalidateDelayed(frameDelay);
	}
	
	/*----------------------------------*/
	/* Get/Set
	 */

	private int circleColor = Color.WHITE;
	public int getCircleColor(){
		return circleColor;
	}
	/*----------------------------------*/
	/* Draw
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        //
        // Draw the reference ring
        //
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);

		//
		// Draw the dot
		//
		if (spinning) {
            // Dot centre on the ring. For example, bounds 100 wide centred at (60, 60) with angle
            // 90 give (60, 110), the bottom of the ring.
            dotX = arcBounds.centerX() + arcBounds.width()/2 * Math.cos(angle * Math.PI / 180);
            dotY = arcBounds.centerY() + arcBounds.width()/2 * Math.sin(angle * Math.PI / 180);

			canvas.drawCircle((float)dotX, (float)dotY, 20, dotPaint);

			//
			// Draw a trail for a bit
			//
			if( lastDotX != -1 && lastDotY != -1 ) {
				// The trail sits where the dot was on the previous frame, at half the dot's radius
				// and blurred.
				canvas.drawCircle((float)lastDotX, (float)lastDotY, 10, trailPaint);
			}
			// Saved after drawing, so the next frame's trail uses this position.
			lastDotX = dotX;
			lastDotY = dotY;
			
			advanceAngle();
		} else if(showRing) {
			// When idle with showRing set, the full 360-degree arc is drawn again with the
			// fill-style dot paint.
			canvas.drawArc(arcBounds, 0, 360, false, dotPaint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		int pleft = getPaddingLeft();
		int pright = getPaddingRight();
		int ptop = getPaddingTop();
		int pbottom = getPaddingBottom();

		int widthWithoutPadding = w - pleft - pright;
		int heightWithoutPadding = h - ptop - pbottom;
		// Both sides shrink to the smaller inner size. For example, 300x200 with 10 px padding all
		// round gives inner sizes 280 and 180, so the view measures 200x200.
		int minWithoutPadding = (widthWithoutPadding <= heightWithoutPadding) ? widthWithoutPadding : heightWithoutPadding;
		
		int size = minWithoutPadding;
		int width = size + pleft + pright;
		int height = size + ptop + pbottom;
		setMeasuredDimension(width, height);
	}

	private Rect tempRect = new Rect();
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		viewWidth = w;
		viewHeight = h;
		
		int smallestDimension = (viewWidth < viewHeight) ? viewWidth : viewHeight;
		// Bounds start at the top-left and take the smaller side, without adding padding.
		arcBounds = new RectF(0, 0, smallestDimension, smallestDimension);
		// The default inset of 20 px per side matches the dot radius of 20, so the dot stays
		// inside the view.
		arcBounds.inset(strokeUnit * 4, strokeUnit * 4);

		dotPaint.setColor(circleColor);
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);

        trailPaint.setColor(circleColor);
        trailPaint.setAntiAlias(true);
        trailPaint.setStyle(Paint.Style.FILL);

        // add blur mask to trail
        trailPaint.setMaskFilter(new BlurMaskFilter(
                10,
                BlurMaskFilter.Blur.NORMAL));

        ringPaint.setColor(getResources().getColor(R.color.white));
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the arc, so at the default unit it extends 5 px on each side of
        // the dot's path.
        ringPaint.setStrokeWidth(strokeUnit * 2);
		
		tempRect.set(0, 0, 0, 0);
		
		invalidate();
	}
	
	/**
	 * Only stores the colour. The paints read it in onSizeChanged, so it must be set before the
	 * view is sized.
	 */
	public void setCirclePaint(int circleColor){
		this.circleColor = circleColor;
	}
}
