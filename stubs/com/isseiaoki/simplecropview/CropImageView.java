/*
 * Stand-in for the crop view library, which no registry here serves: a small working replacement
 * written from the edit screen's calls only. It keeps the bitmap it is given, turns it by 90
 * degrees either way, and crops to the largest frame of the chosen ratio centred in the turned
 * image. Nothing here moves the frame by touch.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** Each mode's frame ratio, width to height; 0:0 takes the image's own ratio. */
    public enum CropMode {
        FIT_IMAGE(0, 0), SQUARE(1, 1), RATIO_3_4(3, 4), RATIO_4_3(4, 3), RATIO_9_16(9, 16),
        RATIO_16_9(16, 9), FREE(0, 0);

        final int width;
        final int height;

        CropMode(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.FIT_IMAGE;
    private final Paint framePaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        framePaint.setColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
        invalidate();
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees.degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true));
    }

    /**
     * Here the crop is always the centred frame of the mode's ratio, and FREE crops the whole
     * image; the library crops to the frame the user has dragged and resized by touch, which in
     * FREE mode keeps no fixed ratio.
     */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) return null;
        Rect frame = frame();
        return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
    }

    /** The largest frame of the mode's ratio, centred in the bitmap, in bitmap pixels. */
    private Rect frame() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (cropMode.width > 0) {
            if ((long) w * cropMode.height <= (long) h * cropMode.width) {
                h = w * cropMode.height / cropMode.width;
            } else {
                w = h * cropMode.width / cropMode.height;
            }
        }
        int left = (bitmap.getWidth() - w) / 2;
        int top = (bitmap.getHeight() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF frame = new RectF(frame());
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }
}
