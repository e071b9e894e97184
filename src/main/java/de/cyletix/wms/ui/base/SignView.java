/*
 * Captures a finger-drawn signature in an offscreen bitmap and can write it out as a PNG.
 * onSizeChanged creates the bitmap and its canvas filled with white, and does so again on every
 * size change, which discards earlier strokes. Touch events build a smoothed path that is painted
 * onto that canvas, and onDraw copies the bitmap plus a frame outline to the screen. Drawing,
 * clearing and saving all rely on onSizeChanged having created the bitmap first.
 */
package de.cyletix.wms.ui.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.cyletix.wms.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignView extends View {
    /**
     * Moves shorter than 4 pixels on both axes are skipped, which keeps jitter out of the path.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private Bitmap signatureBitmap;
    private Canvas signatureCanvas;
    private Path signaturePath;
    private Paint paint;
    private Rect frame;

    /**
     * Last accepted touch point, used as the control point of the next curve segment.
     */
    private float mX;
    private float mY;
    private int backgroundColor;

    public SignView(final Context context) {
        super(context);

        init();
    }

    public SignView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        backgroundColor = getResources().getColor(R.color.white);

        signaturePath = new Path();
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.black));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        signatureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        signatureCanvas = new Canvas(signatureBitmap);
        signatureCanvas.drawColor(backgroundColor);

        // Frame covering the whole view, drawn with the stroke paint so it appears as an outline.
        frame = new Rect(0, 0, w, h);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(signatureBitmap, 0, 0, null);
        // The frame is drawn only on screen, not into signatureBitmap, so it does not appear in
        // the saved PNG.
        canvas.drawRect(frame, paint);
    }

    private void touchStart(final float x, final float y) {
        signaturePath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touchMove(final float x, final float y) {
        final float dx = Math.abs(x - mX);
        final float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint between the previous and the current point, using the
            // previous point as control. For example, from (10,10) to (20,10), the segment ends at
            // (15,10).
            signaturePath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            // The whole path of the current stroke is painted again on every accepted move.
            signatureCanvas.drawPath(signaturePath, paint);
        }
    }

    private void touchUp() {
        // The path is reset after each stroke so the next one does not repaint it. Finished
        // strokes stay in the bitmap.
        signaturePath.reset();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                break;
        }
        // Consuming every event, including ACTION_DOWN, is what keeps the MOVE and UP events of
        // the gesture coming to this view.
        return true;
    }

    public void clearSignature() {
        signatureCanvas.drawColor(backgroundColor);
        invalidate();
    }

    public File saveSignature() throws IOException {
        // Creates a new file in the default temp directory on each call; the caller owns it.
        final File signatureFile = File.createTempFile("signature", ".png");
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(signatureFile))) {
            // PNG is lossless, so the quality value has no effect.
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return signatureFile;
    }

}
