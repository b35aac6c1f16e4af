/*
 * Keeps one bitmap at left and top, in this view's coordinates. left starts as NaN: onSizeChanged
 * centres the bitmap once, and onDraw draws nothing before that. A touch-down decides the gesture:
 * on the delete circle it calls onDelete, on the bitmap onEdit then bringToFront, and elsewhere it
 * returns false so the touch reaches the views beneath; later moves shift the bitmap by the
 * finger's travel. setBitmap must come before the first sizing and setOperationListener before the
 * first touch, since both are used unchecked.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bitmap over the photo that can be dragged. In edit mode it has a border and, at its top right
 * corner, a delete control. It fills its parent and consumes only the touches that land on it.
 */
public class StickerView extends View implements EditableOverlayView {

    public interface OperationListener {
        void onDelete();

        void onEdit(StickerView view);

        void bringToFront(StickerView sticker);
    }

    /**
     * Radius in pixels of both the drawn circle and its hit area; the X is sized from it, 14 * 1.4
     * = 19.6.
     */
    private static final float DELETE_RADIUS = 14;

    private Bitmap bitmap;
    private boolean inEdit;
    private OperationListener operationListener;
    private float left = Float.NaN;
    private float top;
    private float lastX;
    private float lastY;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deleteWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StickerView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.RED);
        deleteWordPaint.setColor(Color.WHITE);
        deleteWordPaint.setTextAlign(Paint.Align.CENTER);
        deleteWordPaint.setTextSize(DELETE_RADIUS * 1.4f);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bitmap starts in the middle of the parent, which this view fills.
        if (Float.isNaN(left)) {
            // A 200x100 view and a 60x20 bitmap give left 70 and top 40; later size changes keep
            // the dragged position.
            left = (w - bitmap.getWidth()) / 2f;
            top = (h - bitmap.getHeight()) / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Float.isNaN(left)) return;
        canvas.drawBitmap(bitmap, left, top, null);
        if (inEdit) {
            canvas.drawRect(bitmapBounds(), borderPaint);
            float x = left + bitmap.getWidth();
            canvas.drawCircle(x, top, DELETE_RADIUS, deletePaint);
            // Putting the baseline a third of the text size below the corner roughly centres the X
            // on it.
            canvas.drawText("X", x, top + deleteWordPaint.getTextSize() / 3, deleteWordPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Tested before the bounds because the circle's lower-left quarter overlaps the
                // bitmap; a touch there deletes rather than selects.
                if (inEdit && Math.hypot(x - left - bitmap.getWidth(), y - top) <= DELETE_RADIUS) {
                    operationListener.onDelete();
                } else if (bitmapBounds().contains(x, y)) {
                    operationListener.onEdit(this);
                    operationListener.bringToFront(this);
                } else {
                    return false;
                }
                break;
            // Moves arrive only after a consumed down, since returning false on down gives up the
            // rest of the gesture.
            case MotionEvent.ACTION_MOVE:
                left += x - lastX;
                top += y - lastY;
                invalidate();
                break;
        }
        // Every handled event records its point, so each move adds only the step since the
        // previous one: down at x 50 and a move to 30 drop left by 20.
        lastX = x;
        lastY = y;
        return true;
    }

    private RectF bitmapBounds() {
        return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }
}
