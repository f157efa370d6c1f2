/*
 * LinearLayout that draws a dimming layer over its children, with a hole cut out around the child
 * whose id is hole. The overlay bitmap is built lazily in dispatchDraw after the children are
 * drawn. Every layout pass drops the bitmap, so it is rebuilt at the new size and hole position.
 * holeType picks a circular or rounded-rectangle hole, and circleRadiusDelta widens the circle.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ge.haierapp.R;
import com.ge.haierapp.resources.StyleableAttributes;

public class OverlayLinearLayout extends LinearLayout
{
    /**
     * 0 cuts a circle and 1 a rounded rectangle. Any other value cuts no hole.
     */
    private int holeType = 0;
    private int circleRadiusDelta = 10;

	public OverlayLinearLayout(Context context) {
		super(context);
	}

	public OverlayLinearLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.OverlayLinearLayout, 0, 0);
		// Index 0 of the styleable array is the hole type and index 1 the radius delta. The
		// defaults match the field initialisers.
		holeType = styledAttrs.getInteger(0, 0);
        circleRadiusDelta = styledAttrs.getInteger(1, 10);

		styledAttrs.recycle();
	}

	public OverlayLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, StyleableAttributes.OverlayLinearLayout, 0, 0);
		holeType = styledAttrs.getInteger(0, 0);
        circleRadiusDelta = styledAttrs.getInteger(1, 10);

		styledAttrs.recycle();
	}

	private Bitmap overlayBitmap;
	protected void buildOverlay()
	{
		// Sized from the current view size, so it only works once layout has given the view a
		// non-zero width and height.
		overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas overlayCanvas = new Canvas(overlayBitmap);
		
		RectF bounds = new RectF(0, 0, getWidth(), getHeight());

		Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(Color.BLACK);
		// Alpha 200 out of 255 lets roughly a fifth of the content show through the black layer.
		bgPaint.setAlpha(200);
		
		overlayCanvas.drawRect(bounds, bgPaint);
		
		// Without a child with the hole id, the whole view stays dimmed.
		View subView = findViewById(R.id.hole);
		if (null != subView)
		{

			Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			
			Rect subviewBounds = new Rect();
			subView.getDrawingRect(subviewBounds);
			
			// Converts the child's own drawing rect into this layout's coordinates, so the cut
			// lands over the child however deeply it is nested.
			offsetDescendantRectToMyCoords(subView, subviewBounds);
			
			if (holeType == 0)
			{
				// The radius is half the child's width plus the delta, so a 100 px wide child with
				// the default delta of 10 gets a 60 px radius. The child's height plays no part.
				overlayCanvas.drawCircle(subviewBounds.centerX(), subviewBounds.centerY(), subView.getWidth() / 2 + circleRadiusDelta, erasePaint);
			} 
			else if (holeType == 1)
			{
				RectF r = new RectF(subviewBounds);
				final float spacing = 20;
				// Grows the rect by 20 px on every side and uses 20 px corners, so a 100 by 40
				// child gets a 140 by 80 cut.
				r.inset(-spacing, -spacing);
				overlayCanvas.drawRoundRect(r, spacing, spacing, erasePaint);

			}
		}
	}
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children are drawn first, so the overlay covers them.
		super.dispatchDraw(canvas);

		if (null == overlayBitmap)
		{
			buildOverlay();
		}

		canvas.drawBitmap(overlayBitmap, 0, 0, null);		
	}

    public int getCircleRadiusDelta() { return circleRadiusDelta; }

    public int getHoleType() { return holeType; }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
    	super.onLayout(changed, l, t, r, b);
    	// Clearing the cache makes the next draw rebuild the overlay. setHoleType and
    	// setCircleRadiusDelta do not clear it, so their changes only show after the next layout.
    	overlayBitmap = null;
    }
    
    public void setCircleRadiusDelta(int circleRadiusDelta) { this.circleRadiusDelta = circleRadiusDelta; }

    public void setHoleType(int holeType) { this.holeType = holeType; }
}
