// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper library),
// written from the app's callers: shows a bitmap with the crop area marked and returns the crop.
// The crop area is fixed to the centre of the picture (no dragging).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Unlike the library's CropImageView, a FrameLayout whose crop window the user drags and resizes,
 * this ImageView crops a fixed area: the whole bitmap, or its largest centred part of the aspect
 * ratio when that ratio is fixed.
 */
public class CropImageView extends AppCompatImageView {

    private Bitmap bitmap;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;
    private final Paint shade = new Paint();
    private final Paint border = new Paint();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        shade.setColor(Color.argb(119, 0, 0, 0));
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * The fixed flag is left as it is, though the library's setAspectRatio also turns it on, so
     * call setFixedAspectRatio(true) for the ratio to count.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            invalidate();
        }
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    /**
     * The largest centred part of the bitmap with the aspect ratio when it is fixed, else the
     * whole bitmap; null without a bitmap.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect crop = cropRect();
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    private Rect cropRect() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (!fixedAspectRatio) {
            return new Rect(0, 0, width, height);
        }
        int cropWidth = width;
        int cropHeight = Math.round((float) width * aspectRatioY / aspectRatioX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round((float) height * aspectRatioX / aspectRatioY);
        }
        cropWidth = Math.max(1, Math.min(cropWidth, width));
        cropHeight = Math.max(1, Math.min(cropHeight, height));
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * Darkens the picture outside the crop area and outlines it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getDrawable() == null) {
            return;
        }
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        Rect c = cropRect();
        float sx = image.width() / bitmap.getWidth();
        float sy = image.height() / bitmap.getHeight();
        RectF crop = new RectF(c.left * sx, c.top * sy, c.right * sx, c.bottom * sy);
        getImageMatrix().mapRect(image);
        getImageMatrix().mapRect(crop);
        image.offset(getPaddingLeft(), getPaddingTop());
        crop.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(image.left, image.top, image.right, crop.top, shade);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, shade);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, shade);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, shade);
        canvas.drawRect(crop, border);
    }
}
