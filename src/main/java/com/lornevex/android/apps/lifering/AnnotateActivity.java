/*
 * Loads the photo of the "path" extra into a mutable bitmap that DrawingView both shows and draws
 * into. Save compresses that bitmap to a JPEG beside the temp photo and returns its path and the
 * caption; cancel, or a photo that can't be read, returns RESULT_CANCELED. DrawingView keeps a
 * matrix fitting the bitmap into the view and its inverse mapping touches back to bitmap pixels,
 * so strokes land at full resolution whatever the view's size.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the photo of the "path" extra, lets the user draw on it by touch and write a caption,
 * and saves the edited copy beside the temp photo: the result carries its "path" and the
 * "caption".
 */
public class AnnotateActivity extends BaseActivity implements View.OnClickListener {

    private DrawingView drawing;
    private EditText caption;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.annotate);
        drawing = (DrawingView) findViewById(R.id.annotate_drawing);
        caption = (EditText) findViewById(R.id.annotate_caption);
        caption.setText(getIntent().getStringExtra("caption"));
        findViewById(R.id.annotate_save).setOnClickListener(this);
        findViewById(R.id.annotate_cancel).setOnClickListener(this);
        String path = getIntent().getStringExtra("path");
        Bitmap bitmap = null;
        // A null path makes FileInputStream throw NullPointerException, which is caught here and
        // ends in the same cancel as an unreadable file.
        try (FileInputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | NullPointerException e) {
            Log.w(Constants.LOG_TAG, "Can't read " + path, e);
        }
        // decodeStream returns null for data it can't decode; returning here leaves photo unset
        // while the screen closes.
        if (bitmap == null) {
            Toast.makeText(this, R.string.the_file_was_not_accessible, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        photo = new File(path);
        // Decoded bitmaps may be immutable and a Canvas needs a mutable one, so the view gets an
        // ARGB_8888 copy it can draw into.
        drawing.setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.annotate_save) {
            String name = photo.getName();
            // For IMG_7.jpg the copy is IMG_7_annotated.jpg, and a name without a dot just gets
            // the suffix; it goes in the temp photo's folder, not the source's.
            File edited = new File(LifeRingApplication.getInstance().getTempPhotoFile().getParentFile(),
                    (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + "_annotated.jpg");
            edited.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(edited)) {
                drawing.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.w(Constants.LOG_TAG, "Can't save " + edited, e);
                Toast.makeText(this, R.string.the_file_was_not_accessible, Toast.LENGTH_SHORT).show();
                // On a failed write the screen stays open with no result set, so the user can try
                // Save again.
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("path", edited.getPath())
                    .putExtra("caption", caption.getText().toString()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Shows a bitmap fitted to its size; each touch stroke is drawn into the bitmap. */
    public static class DrawingView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix toView = new Matrix();
        private final Matrix toBitmap = new Matrix();
        private Bitmap bitmap;
        private Canvas canvas;
        private float[] last;

        public DrawingView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.RED);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            canvas = new Canvas(bitmap);
            // Stroke width is in bitmap pixels and scales with the photo: a 4000 by 3000 photo
            // gets 4000 / 100 + 1 = 41.
            paint.setStrokeWidth(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 100f + 1);
            // The view may already be laid out when the bitmap arrives, so the matrices are
            // computed now from the current size.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (bitmap != null) {
                toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
                toView.invert(toBitmap);
            }
        }

        @Override
        protected void onDraw(Canvas viewCanvas) {
            if (bitmap != null) {
                viewCanvas.drawBitmap(bitmap, toView, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) {
                return false;
            }
            float[] point = {event.getX(), event.getY()};
            toBitmap.mapPoints(point);
            // A down event starts a new stroke, so no line joins it to the end of the previous
            // one; each later event draws from the last point to this one.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN && last != null) {
                canvas.drawLine(last[0], last[1], point[0], point[1], paint);
                invalidate();
            }
            last = point;
            // Returning true on the down event is what makes Android deliver the rest of the
            // gesture to this view.
            return true;
        }
    }
}
