/*
 * ImageView that paints its bitmap drawable cropped to a circle the width of the view. On each
 * draw, onDraw copies the drawable's bitmap and hands it to createCircularBitmap. That method
 * draws a white disc and then draws the source with SRC_IN, so only pixels inside the disc remain.
 * super.onDraw is not called.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context c,AttributeSet attrs){
        super(c, attrs);
    }

    public RoundedImageView(Context c,AttributeSet attrs,int defStyle){
        super(c, attrs, defStyle);
    }

    /**
     * Create a circular bitmap of the given side, with the source scaled
     * to that width and centered vertically inside the circle.
     *
     * @param square
     * The source bitmap
     * @param side
     * Width and height of the resulting bitmap
     *
     * @return A circular cropped bitmap
     */
    public static Bitmap createCircularBitmap(Bitmap square,int side) {

        Paint mPaint = new Paint();
        // Source height after scaling to the given side while keeping the aspect ratio. For
        // example, a 200x100 source at side 100 gives h = 50.
        int h = (int)(((float)side/(float) square.getWidth()) * square.getHeight());
        // Top offset that centres the image vertically. Here (100 - 50) / 2 = 25, so rows 25 to 75
        // are filled. A source taller than it is wide gives a negative offset and is clipped at
        // top and bottom.
        int t = (side - h) / 2;
        final Rect temprect = new Rect(0, t, side, h + t);
        final Rect src = new Rect(0, 0, square.getWidth(), square.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(side,side,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawCircle((side / 2) + 0.7f, (side / 2) + 0.7f,
                (side / 2) + 0.1f, mPaint);
        // SRC_IN keeps the source only where the disc was already drawn.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, src, temprect, mPaint);

        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The drawable must be a BitmapDrawable for this cast to succeed.
        BitmapDrawable b = (BitmapDrawable)drawable;
        Bitmap fullSizeBitmap = b.getBitmap();
        Bitmap bmpCopy= fullSizeBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Only the width sets the circle size, so in a view taller than it is wide the circle sits
        // at the top.
        Bitmap bitmap = createCircularBitmap(bmpCopy, getWidth());

        canvas.drawBitmap(bitmap, 0, 0, null);
    }
}
