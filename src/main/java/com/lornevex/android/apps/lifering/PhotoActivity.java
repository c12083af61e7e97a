/*
 * Shows one photo taken from a file path, a content URI, a gallery pick or a camera capture, lets
 * the user caption, annotate or drop it, and hands the chosen file's path, size, name and caption
 * back to the caller as the activity result. onCreate picks one of three button layouts from the
 * msg and camera extras. When the destination extra is MARKER_ATTACH it instead skips the UI and
 * forwards the photo straight to AnnotateActivity. Results return through onActivityResult under
 * request codes 127 and 128 (gallery), 129 (camera) and 150 (annotation), and onBackPressed
 * reopens the source that matches the current mode. The fromMessage, fromCamera and isMarkerAttach
 * flags steer onClick, onBackPressed and the 150 handler, while photoFile and bitmap track the
 * photo on screen.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.util.FileChecks;
import com.lornevex.android.apps.lifering.util.PhotoListValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.squareup.picasso.Picasso;

public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Both views stay null on the marker-attach path, because onCreate returns before
     * setContentView.
     */
    private ImageView photoView;
    private EditText  captionEdit;

    /**
     * Set only when the photo came through a content URI, either the pathUri extra or a gallery
     * pick; it is cleared once an annotated file replaces the photo.
     */
    private Uri    photoUri;
    /**
     * Filled only from a "path" extra, or from the resolved URI in readPhotoExtras. The camera
     * retry in onBackPressed relies on it being non-empty.
     */
    private String photoPath;
    /**
     * This is the file that the results and annotation requests actually use. Gallery picks,
     * camera captures and annotation results replace it.
     */
    private File   photoFile;

    private LifeRingApplication app;

    /**
     * When true, onBackPressed reopens the gallery under request 128, and onCreate keeps the
     * caption footer visible.
     */
    private boolean fromMessage;
    /**
     * Selects the camera button layout and the camera branch of onClick. It also decides which
     * buttons applyTheme styles as active.
     */
    private boolean fromCamera;
    private boolean own;
    /**
     * Defaults to -1 when the hookIdx extra is absent. A negative value hides the retry button in
     * camera mode.
     */
    private int     hookIndex;
    /**
     * Makes request 150 results go to handleMultiPickResult instead of replacing the displayed
     * photo.
     */
    private boolean isMarkerAttach;
    /**
     * Holds only the bitmaps this activity decodes itself. The image Picasso loads in onCreate is
     * not tracked here, so the first annotation result finds this field null and has nothing to
     * recycle.
     */
    private Bitmap  bitmap;

    public PhotoActivity() {
        super();
        // The application instance is fetched at construction time, before onCreate, so every
        // method can use the field.
        app = LifeRingApplication.getInstance();
    }

    /**
     * Picks the colour for a system bar. On a light, non-monospace theme whose bar cannot draw
     * dark icons, it returns textColor so the light icons stay visible; otherwise it returns
     * barColor. applyTheme passes API 23 as the cutoff for the status bar and API 26 for the
     * navigation bar, the same levels at which it sets the light-bar flags.
     */
    private int resolveBarColor(ThemeSettings settings, boolean darkIconsSupported) {
        boolean darkOrMonospace = settings.isDarkTheme() || settings.isMonospace();
        return !darkOrMonospace && !darkIconsSupported ? settings.textColor : settings.barColor;
    }

    /**
     * Decodes the file scaled down to roughly screen size and rotated upright according to its
     * EXIF orientation. Any failure shows a toast, logs the error and finishes the activity. A
     * null decode result is not checked here, so the following getWidth call throws and ends up in
     * the generic catch.
     */
    private Bitmap loadRotatedBitmap(File file) {
        Bitmap bitmap = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            int inSampleSize = 1;
            // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the
            // scale can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;

            // Each pass opens a fresh stream because the first decode has already consumed its
            // stream.
            try (FileInputStream fStream = new FileInputStream(file)) {
                BitmapFactory.decodeStream(fStream, null, options);
            }

            // Get the target size for the compressed image
            int widthTarget = Math.max(getWindowManager().getDefaultDisplay().getWidth(),
                    getWindowManager().getDefaultDisplay().getHeight());

            // The target is the longer screen side, so it works the same in portrait and
            // landscape. The sample is 2 raised to the rounded base-0.5 log of target/longest
            // side. For example, a target of 1920 and a 4000 px image give 0.48, log ratio about
            // 1.06, which rounds to 1, so the sample is 2 and the result is 2000 px. An 8000 px
            // image gives a sample of 4. Rounding can leave the result slightly larger than the
            // target.
            if (options.outHeight > widthTarget || options.outWidth > widthTarget) {

                // Get the needed power of 2 for the subsample
                inSampleSize = (int)Math.pow(2,
                        (int)Math.round(Math.log(widthTarget /
                                (double)Math.max(options.outHeight, options.outWidth)) /
                                Math.log(0.5)));
            }

            // A new Options object drops inJustDecodeBounds so that the second pass decodes real
            // pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            // On KitKat and later, RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha
            // channel, which halves the memory cost of the bitmap.
            options.inPreferredConfig = (Build.VERSION.SDK_INT<
                    Build.VERSION_CODES.KITKAT) ?
                    Bitmap.Config.ARGB_8888 :
                    Bitmap.Config.RGB_565;

            options.inPurgeable = true;

            try (FileInputStream fStream = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(fStream, null, options);
            }

            ExifInterface ei = new ExifInterface(file.getPath());
            String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag counts as normal. Flipped or transposed orientations also
            // fall through to a rotation angle of 0.
            int orientation = (orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = 270;

            // Rotate the bitmap
            Matrix matrix = new Matrix();
            // The rotation pivots on the centre. createBitmap with the matrix returns a bitmap
            // whose width and height are swapped for 90 and 270 degrees.
            matrix.setRotate(rotationAngle, (float)bitmap.getWidth() / 2,
                    (float)bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

            return bitmap;
        }
        catch(OutOfMemoryError memErr) {

            Toast.makeText(PhotoActivity.this,
                    "Failed to get image from gallery -- not enough free memory.", Toast.LENGTH_SHORT).show();

            Log.w(Constants.LOG_TAG,
                    "PhotoActivity -- OutOfMemory loading image.", memErr);

            // The result is set to cancelled only on out-of-memory errors; other exceptions just
            // finish the activity.
            setResult(RESULT_CANCELED);
        }
        catch(Exception e) {

            Toast.makeText(PhotoActivity.this, "Failed to get image from gallery.",
                    Toast.LENGTH_SHORT).show();

            Log.w(Constants.LOG_TAG,
                    "PhotoActivity -- Failed to get image from gallery.", e);
        }

        // This line is reached only after a catch, because the try block returns on success, so
        // any load failure closes the activity.
        finish();

        return bitmap;
    }

    /**
     * Handles the annotation result in marker-attach mode and always finishes the activity. It
     * accepts either the "paths"/"captions" lists or the single "path"/"caption" extras, and
     * returns both forms so the caller can read either one.
     */
    private void handleMultiPickResult(int resultCode, Intent data) {

        if (resultCode != RESULT_OK || data == null) {

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ArrayList<String> selectedPaths =
                data.getStringArrayListExtra("paths");

        ArrayList<String> selectedCaptions =
                data.getStringArrayListExtra("captions");

        // If either list is missing, both lists are rebuilt from the single-photo extras, and a
        // null caption becomes an empty string. This keeps the two lists the same length.
        if (selectedPaths == null || selectedCaptions == null) {

            selectedPaths = new ArrayList<String>();
            selectedCaptions = new ArrayList<String>();
            selectedPaths.add(data.getStringExtra("path"));
            String legacyCaption = data.getStringExtra("caption");
            selectedCaptions.add(legacyCaption != null ? legacyCaption : "");
        }

        // The predicate accepts a path only when it is non-null and names a readable regular file
        // longer than zero bytes.
        if (!PhotoListValidator.validate(selectedPaths, selectedCaptions,
                new PhotoListValidator.PathPredicate() {
                    @Override
                    public boolean accept(String path) {

                        File candidate = (path != null ? new File(path) : null);
                        return candidate != null &&
                                candidate.isFile() &&
                                candidate.canRead() &&
                                candidate.length() > 0;
                    }
                })) {

            Toast.makeText(this, R.string.the_file_was_not_accessible,
                    Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The first entry becomes the primary photo that is reported through the single-value
        // extras.
        String primaryPath = selectedPaths.get(0);
        if (!FileChecks.isAccessible(true, primaryPath)) {

            Toast.makeText(this, R.string.the_file_was_not_accessible,
                    Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        File primaryFile = new File(primaryPath);
        String primaryCaption = selectedCaptions.get(0);
        // The sizes and filenames are filled by index, so they stay parallel to selectedPaths.
        long[] sizes = new long[selectedPaths.size()];
        ArrayList<String> filenames = new ArrayList<String>();
        for (int index = 0; index < selectedPaths.size(); index++) {

            File selectedFile = new File(selectedPaths.get(index));
            sizes[index] = selectedFile.length();
            filenames.add(selectedFile.getName());
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("path", primaryFile.getAbsolutePath());
        returnIntent.putExtra("size", primaryFile.length());
        returnIntent.putExtra("filename", primaryFile.getName());
        returnIntent.putExtra("caption", primaryCaption);
        returnIntent.putStringArrayListExtra("paths", selectedPaths);
        returnIntent.putStringArrayListExtra("captions", selectedCaptions);
        returnIntent.putExtra("sizes", sizes);
        returnIntent.putStringArrayListExtra("filenames", filenames);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Before KitKat the bitmap is set directly. Later versions wrap it in a BitmapDrawable built
     * with the activity's Resources so it scales for screen density, with alpha 255 for full
     * opacity.
     */
    private void showBitmap(Bitmap edited) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            photoView.setImageBitmap(edited);
        }
        else {

            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), edited);
            bitmapDrawable.setAlpha(255);
            photoView.setImageDrawable(bitmapDrawable);
        }
    }

    /**
     * Recycles the old bitmap unless it is the same object as the new one or has already been
     * recycled. Callers must run this only after the view shows the new bitmap; otherwise the view
     * would draw a recycled bitmap.
     */
    private void recycleIfDifferent(Bitmap previous, Bitmap current) {
        if (previous != null &&
                previous != current &&
                !previous.isRecycled()) {

            previous.recycle();
        }
    }

    private void applyRoundedBackground(View target,
                                        int fillColor,
                                        int strokeColor,
                                        float radiusDp) {
        if (target == null) {
            return;
        }
        // The corner radius is given in dp and converted to pixels. The stroke is one dp rounded
        // to whole pixels, with a minimum of 1. For example, density 0.75 gives a 1 px stroke and
        // density 2.625 gives 3 px.
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(fillColor);
        background.setCornerRadius(radiusDp * density);
        background.setStroke(Math.max(1, Math.round(density)), strokeColor);
        target.setBackground(background);
    }

    /**
     * Puts the drawable above the text at its intrinsic size and clears the other three sides.
     */
    private void setTopDrawable(TextView target, int drawableRes) {
        target.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
    }

    /**
     * secondary overrides active. Active buttons use the accent fill with white text, or
     * barColor text when monospace. Idle buttons use the button fill, the border stroke and accent
     * text.
     */
    private void styleTextView(TextView target,
                               ThemeSettings settings,
                               boolean active,
                               boolean secondary) {
        if (target == null) {
            return;
        }
        int fillColor = secondary ? settings.highlightColor :
                (active ? settings.accentColor : settings.buttonColor);
        int strokeColor = secondary ? settings.highlightTextColor :
                (active ? settings.accentColor : settings.borderColor);
        int textColor = secondary ? settings.highlightTextColor :
                (active ? (settings.isMonospace() ? settings.barColor : Color.WHITE) : settings.accentColor);
        applyRoundedBackground(target, fillColor, strokeColor, settings.buttonCornerRadius);
        target.setTextColor(textColor);
        target.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.buttonTextSize);
        Typeface baseTypeface = settings.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD;
        target.setTypeface(baseTypeface, Typeface.BOLD);
        target.setAllCaps(settings.isMonospace());
        // The padding is 4 dp horizontally and 5 dp vertically; at density 3 that is 12 px and 15
        // px.
        int horizontal = Math.round(4 * getResources().getDisplayMetrics().density);
        int vertical = Math.round(5 * getResources().getDisplayMetrics().density);
        target.setPadding(horizontal, vertical, horizontal, vertical);
        // Icons are tinted to the text colour. mutate() gives each button its own drawable state,
        // so the tint does not spread to other users of the same drawable resource.
        for (Drawable drawable : target.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(textColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Returns false for null extras, so an activity started without extras always uses the normal
     * UI path.
     */
    private boolean isMarkerRequest(Bundle extras) {
        return extras != null &&
                "MARKER_ATTACH".equals(
                        extras.getString("photo_composer_destination"));
    }

    /**
     * Decodes the file the same way as loadRotatedBitmap, but returns null instead of showing a
     * toast or finishing. This lets the 150 handler keep the current photo when the annotated file
     * cannot be read.
     */
    private Bitmap decodeEditedImage(File file) {

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int inSampleSize = 1;
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;

            try (FileInputStream fStream =
                         new FileInputStream(file)) {
                BitmapFactory.decodeStream(fStream, null, options);
            }

            int widthTarget = Math.max(getWindowManager().getDefaultDisplay().getWidth(),
                    getWindowManager().getDefaultDisplay().getHeight());
            if (options.outHeight > widthTarget || options.outWidth > widthTarget) {
                inSampleSize = (int)Math.pow(2,
                        (int)Math.round(Math.log(widthTarget /
                                (double)Math.max(options.outHeight, options.outWidth)) /
                                Math.log(0.5)));
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = (Build.VERSION.SDK_INT <
                    Build.VERSION_CODES.KITKAT) ?
                    Bitmap.Config.ARGB_8888 :
                    Bitmap.Config.RGB_565;
            options.inPurgeable = true;

            try (FileInputStream fStream =
                         new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(fStream, null, options);
            }

            // A stream that cannot be decoded gives null here, and the method returns null before
            // the EXIF step.
            if (bitmap == null) {
                return null;
            }

            ExifInterface ei = new ExifInterface(file.getPath());
            String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = (orientString != null ? Integer.parseInt(orientString) :
                    ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle, (float)bitmap.getWidth() / 2,
                    (float)bitmap.getHeight() / 2);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // createBitmap can return the source bitmap itself, for example when no rotation is
            // needed. The source is recycled only when a new bitmap was made, so the returned
            // bitmap stays usable.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        }
        catch(OutOfMemoryError memErr) {
            // The isRecycled check avoids recycling a second time when the error happens after the
            // source has already been recycled.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            Log.w(Constants.LOG_TAG,
                    "PhotoActivity -- OutOfMemory loading edited image.", memErr);
        }
        catch(Exception e) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            Log.w(Constants.LOG_TAG,
                    "PhotoActivity -- Failed to decode edited image.", e);
        }
        return null;
    }

    /**
     * Fills photoPath, photoFile and photoUri for the marker-attach path. A "path" key takes
     * precedence over "pathUri". A blank path, a missing URI or a URI that does not resolve throws
     * IOException, which onCreate turns into a cancelled result.
     */
    private void readPhotoExtras(Bundle extras) throws IOException {

        if (extras == null) {
            throw new IOException("Missing photo extras");
        }
        if (extras.containsKey("path")) {
            photoPath = extras.getString("path");
            if (photoPath == null || photoPath.trim().length() == 0) {
                throw new IOException("Missing photo path");
            }
            photoFile = new File(photoPath);
            photoUri = null;
        }
        else {
            photoUri = (Uri) extras.getParcelable("pathUri");
            if (photoUri == null) {
                throw new IOException("Missing photo URI");
            }
            photoPath = app.getPathFromUri(this, photoUri);
            if (photoPath == null || photoPath.trim().length() == 0) {
                throw new IOException("Unable to resolve photo URI");
            }
            photoFile = new File(photoPath);
        }
    }

    /**
     * Mode 0 is a gallery photo, 1 comes from a message and 2 comes from the camera; onCreate
     * derives the mode from the flags. The four buttons first get the default labels, then the
     * mode-specific changes below override or hide some of them. Every button reports to onClick.
     */
    private void configureButtons(int mode) {

        // This local variable shadows the field, but both refer to the same application instance.
        LifeRingApplication app = LifeRingApplication.getInstance();

        TextView takeThisPhotoButton =
                ((TextView)findViewById(R.id.photo_from_camera_take_this));

        TextView sendMsgButton =
                (TextView)findViewById(R.id.photo_from_camera_send);
        TextView createMarkerButton =
                ((TextView)findViewById(R.id.photo_from_camera_marker));
        TextView tryAgainButton =
                ((TextView)findViewById(R.id.photo_from_camera_try_again));
        takeThisPhotoButton.setText("Accept");
        sendMsgButton.setText("Annotate");
        createMarkerButton.setText(app.getResources().getString(R.string.marker_attach));
        tryAgainButton.setText("Remove");

        takeThisPhotoButton.setOnClickListener(this);
        sendMsgButton.setOnClickListener(this);
        createMarkerButton.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);

        switch(mode) {

            // With no file path, for example when the photo came through pathUri, the annotate and
            // remove buttons are hidden.
            case 0: {
                // Picture from gallery

                if (photoPath == null || photoPath.length() <= 0) {
                    sendMsgButton.setVisibility(View.GONE);

                    tryAgainButton.setVisibility(View.GONE);
                }

                break;
            }

            case 1: {
                // coming from msg

                tryAgainButton.setVisibility(View.GONE);

                break;
            }

            // Camera mode relabels each button and changes its icon. The take-this button receives
            // the marker-attach label, and the retry button is labelled "Marker Attach".
            case 2: {
                // coming from camera

                setTopDrawable(takeThisPhotoButton, R.drawable.lifering_attach_browse);
                takeThisPhotoButton.setText(app.getResources().getString(R.string.marker_attach));

                setTopDrawable(sendMsgButton, R.drawable.lifering_annotate);
                sendMsgButton.setText("Send Message");

                setTopDrawable(tryAgainButton, R.drawable.lifering_close);
                tryAgainButton.setText("Marker Attach");

                setTopDrawable(createMarkerButton, R.drawable.lifering_attach_marker);
                createMarkerButton.setText("Create Marker");
                ((TextView)findViewById(R.id.photo_from_camera_txt_take_photo_from_camera_2))
                        .setText(R.string.photo_options);

                setTitle("Photo Options");

                // The retry button stays visible only when a hook index was supplied and the own
                // extra was true.
                if (hookIndex<0 || !own)
                    tryAgainButton.setVisibility(View.GONE);

                if (app.isMessagingDisabled())
                    sendMsgButton.setVisibility(View.GONE);

                break;
            }
        }
    }

    /**
     * Applies ThemeSettings colours, sizes and fonts to the panels, title, caption field and
     * buttons, then colours the system bars. It runs from both onCreate and onResume, so theme
     * changes made while the activity is paused are picked up.
     */
    private void applyTheme() {
        ThemeSettings settings = ThemeSettings.forContext(this);
        View rootPanel = findViewById(R.id.photo_from_camera_relative_layout_photo_panel);
        View controlPanel = findViewById(R.id.photo_from_camera_linear_panel);
        View footerPanel = findViewById(R.id.photo_from_camera_relative_layout_footer);
        TextView titleView = (TextView)findViewById(R.id.photo_from_camera_txt_take_photo_from_camera_2);
        TextView markerButton = (TextView)findViewById(R.id.photo_from_camera_marker);
        TextView tryAgainButton = (TextView)findViewById(R.id.photo_from_camera_try_again);
        TextView sendMsgButton = (TextView)findViewById(R.id.photo_from_camera_send);
        TextView takeThisPhotoButton = (TextView)findViewById(R.id.photo_from_camera_take_this);

        rootPanel.setBackgroundColor(Color.BLACK);
        applyRoundedBackground(controlPanel, settings.panelColor, settings.borderColor, settings.panelCornerRadius);
        applyRoundedBackground(footerPanel, settings.footerColor, settings.borderColor, settings.buttonCornerRadius);

        titleView.setTextColor(settings.textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.titleTextSize);
        titleView.setTypeface(settings.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD,
                Typeface.BOLD);

        captionEdit.setTextColor(settings.textColor);
        captionEdit.setHintTextColor(settings.hintColor);
        captionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.inputTextSize);
        captionEdit.setTypeface(settings.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT);

        findViewById(R.id.linearLayout_caption_user_msg).setBackgroundColor(settings.borderColor);
        // In camera mode the marker button is drawn as active. Otherwise the take-this button is
        // active and the retry button uses the secondary highlight style.
        styleTextView(markerButton, settings, fromCamera, false);
        styleTextView(tryAgainButton, settings, false, !fromCamera);
        styleTextView(sendMsgButton, settings, false, false);
        styleTextView(takeThisPhotoButton, settings, !fromCamera, false);

        Window window = getWindow();
        window.setStatusBarColor(resolveBarColor(settings,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M));
        window.setNavigationBarColor(resolveBarColor(settings,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));
        // Light-bar flags are set only on a light, non-monospace theme and only at the API level
        // that supports each flag. Otherwise flags stays 0, which clears any light-bar flags set
        // earlier.
        int flags = 0;
        if (!settings.dark && !settings.isMonospace()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Request code 150 sends the result back to onActivityResult. Because isMarkerAttach is set,
     * that result goes to handleMultiPickResult. The caption from the launching intent is passed
     * through when present.
     */
    private void startMarkerComposer() {
        Intent annotateIntent = new Intent(this, AnnotateActivity.class);
        annotateIntent.putExtra("path", photoFile.getAbsolutePath());
        annotateIntent.putExtra("photo_composer_destination",
                "MARKER_ATTACH");
        String marker = getIntent().getStringExtra("caption");
        if (marker != null) {
            annotateIntent.putExtra("caption", marker);
        }
        startActivityForResult(annotateIntent, 150);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch shows toasts and logs errors for its own failures. A gallery or camera
        // cancel closes the screen, but a cancelled annotation leaves the current photo in place.
        switch (requestCode) {
            case 150: {
                try {
                    // In marker-attach mode no layout exists, so the result is passed on to the
                    // caller instead of being displayed.
                    if (isMarkerAttach) {
                        handleMultiPickResult(resultCode, data);
                        return;
                    }
                    if (resultCode == RESULT_OK && data != null &&
                            data.getStringExtra("path") != null) {
                        String path = data.getStringExtra("path");
                        if (!FileChecks.isAccessible(true, path)) {
                            Toast.makeText(this, R.string.the_file_was_not_accessible,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File edited = new File(path);
                        Bitmap editedBitmap = decodeEditedImage(edited);
                        if (editedBitmap == null) {
                            Toast.makeText(this, R.string.the_file_was_not_accessible,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The old bitmap is kept until the new one is on screen. If displaying the
                        // new one fails, the new bitmap is recycled and the state stays unchanged.
                        Bitmap previousBitmap = bitmap;
                        try {
                            showBitmap(editedBitmap);
                        }
                        catch(RuntimeException e) {
                            editedBitmap.recycle();
                            Toast.makeText(this, R.string.the_file_was_not_accessible,
                                    Toast.LENGTH_SHORT).show();
                            Log.w(Constants.LOG_TAG,
                                    "PhotoActivity -- Failed to display edited photo.", e);
                            return;
                        }
                        // The edited file becomes the photo that later clicks return, and the URI
                        // is cleared because it no longer describes that file.
                        photoFile = edited;
                        photoUri = null;
                        bitmap = editedBitmap;
                        recycleIfDifferent(previousBitmap, editedBitmap);
                        return;
                    }
                    // An OK result without a path extra is reported as an inaccessible file; the
                    // activity stays open.
                    if (resultCode == RESULT_OK) {
                        Toast.makeText(this, R.string.the_file_was_not_accessible,
                                Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                catch(OutOfMemoryError memErr) {
                    Toast.makeText(PhotoActivity.this,
                            "Failed to get image from gallery -- not enough free memory.",
                            Toast.LENGTH_SHORT).show();
                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- OutOfMemory loading image.", memErr);
                }
                catch(Exception e) {
                    Toast.makeText(PhotoActivity.this,
                            "Failed to get image from gallery.",
                            Toast.LENGTH_SHORT).show();
                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- Failed to get image from gallery.", e);
                }
                // This line is reached only through the catches above, because every path in the
                // try block returns.
                finish();
                break;
            }
            case 127: {

                // This is the code to retrieve a photo from a gallery
                try {
                    // Check if result was ok
                    if (resultCode == RESULT_OK) {

                        // A null data intent or an unresolvable URI throws here, and the generic
                        // catch shows a toast and closes the screen.
                        photoUri = data.getData();

                        photoFile =
                                new File(app.getPathFromUri(this, photoUri));

                        bitmap = null;
                        bitmap = loadRotatedBitmap(photoFile);

                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {

                            photoView.setImageBitmap(bitmap);
                        }
                        else {

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                                    bitmap);
                            bitmapDrawable.setAlpha(255);
                            photoView.setImageDrawable(bitmapDrawable);
                        }

                        // After a plain gallery pick, back reopens the picker under 127 instead of
                        // 128.
                        fromMessage = false;
                    }
                    else if (resultCode == RESULT_CANCELED) {

                        finish();
                    }
                }
                catch(OutOfMemoryError memErr) {

                    Toast.makeText(PhotoActivity.this,
                            "Failed to get image from gallery -- not enough free memory.",
                            Toast.LENGTH_SHORT).show();

                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- OutOfMemory loading image.", memErr);

                    finish();
                }
                catch(Exception e) {

                    Toast.makeText(PhotoActivity.this, "Failed to get image from gallery.",
                            Toast.LENGTH_SHORT).show();

                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- Failed to get image from gallery.", e);

                    finish();
                }
            }
            break;

            case 128: {

                // This is the code to retrieve a photo from a gallery
                try {
                    // Check if result was ok
                    if (resultCode == RESULT_OK) {

                        photoUri = data.getData();

                        photoFile =
                                new File(app.getPathFromUri(this, photoUri));

                        bitmap = null;
                        bitmap = loadRotatedBitmap(photoFile);

                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {

                            photoView.setImageBitmap(bitmap);
                        }
                        else {

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                                    bitmap);
                            bitmapDrawable.setAlpha(255);
                            photoView.setImageDrawable(bitmapDrawable);
                        }

                        // After this pick, back reopens the picker under 128 again.
                        fromMessage = true;
                    }
                    else if (resultCode == RESULT_CANCELED) {

                        finish();
                    }
                }
                catch(OutOfMemoryError memErr) {

                    Toast.makeText(PhotoActivity.this,
                            "Failed to get image from gallery -- not enough free memory.",
                            Toast.LENGTH_SHORT).show();

                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- OutOfMemory loading image.", memErr);

                    finish();
                }
                catch(Exception e) {

                    Toast.makeText(PhotoActivity.this, "Failed to get image from gallery.",
                            Toast.LENGTH_SHORT).show();

                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- Failed to get image from gallery.", e);

                    finish();
                }
            }
            break;

            case 129: {

                // This is the code to retrive an action from the camera
                try {
                    if (resultCode == RESULT_OK) {

                        // The temporary photo is resized to screen size before the flag check, so
                        // the resize happens even when the photo is not displayed.
                        app.resizeTempPhoto(true, getWindowManager().getDefaultDisplay().getWidth(),
                                getWindowManager().getDefaultDisplay().getHeight());

                        // The captured photo is loaded only in camera mode; otherwise the result
                        // leaves the screen as it was.
                        if (fromCamera) {

                            photoFile = app.getTempPhotoFile();
                            if (photoFile != null) {

                                bitmap = loadRotatedBitmap(photoFile);

                                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {

                                    photoView.setImageBitmap(bitmap);
                                }
                                else {

                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                                            bitmap);
                                    bitmapDrawable.setAlpha(255);
                                    photoView.setImageDrawable(bitmapDrawable);
                                }
                            }
                        }
                    }
                    else if (resultCode == RESULT_CANCELED) {

                        finish();
                    }
                }
                catch(OutOfMemoryError memErr) {

                    Toast.makeText(PhotoActivity.this,
                            "Failed to get image from gallery -- not enough free memory.",
                            Toast.LENGTH_SHORT).show();

                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- OutOfMemory loading image.", memErr);

                    finish();
                }
                catch(Exception e) {

                    Toast.makeText(PhotoActivity.this, "Failed to get image from gallery.",
                            Toast.LENGTH_SHORT).show();

                    Log.w(Constants.LOG_TAG,
                            "PhotoActivity -- Failed to get image from gallery.", e);

                    finish();
                }
            }
            break;
        }
    }

    /**
     * super is never called, so back does not close this screen while it can reopen the source
     * instead: the picker under 128 for message mode, the camera under 129 for camera mode, or the
     * picker under 127 otherwise. Any exception, such as no app handling the intent, closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        try {
            // In camera mode with no photoPath, neither branch below runs, so pressing back does
            // nothing.
            if (fromMessage) {
                // coming from a gallery select
                // Start new activity
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                intent.putExtra("msg", true);
                startActivityForResult(intent, 128);
            } else if (fromCamera) {
                // coming from camera -- try again
                File tempPhotoFile;

                if (photoPath != null && photoPath.length() > 0) {
                    // The temporary photo is prepared from the current file before its location is
                    // taken, so the camera output goes to the temporary file.
                    app.prepareTempPhoto(new File(photoPath));

                    // Start the activity to capture a new photo
                    tempPhotoFile = app.getTempPhotoFile();

                    // The parent folder and the file are created before the camera is handed the
                    // Uri. A failure only prints a stack trace, and the camera is started anyway.
                    try {
                        // Attempt to create the folder if necessary
                        if (!tempPhotoFile.getParentFile().exists())
                            tempPhotoFile.getParentFile().mkdirs();

                        // Attempt to create the file if necessary
                        tempPhotoFile.createNewFile();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                    // Save photo to temp location
                    Intent cameraIntent =
                            new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempPhotoFile));
                    startActivityForResult(cameraIntent, 129);
                }
            } else {
                // Start new activity
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 127);
            }
        }
        catch (Exception e) {

            finish();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        Intent returnIntent;
        int nId = v.getId();
        // The camera branch and the other branch read the same button ids differently, because
        // configureButtons relabels the buttons in camera mode. Branches that set a result fall
        // through to finish(); the early returns keep the screen open.
        if (fromCamera) {

            if (nId == R.id.photo_from_camera_marker) {

                if (photoFile==null || photoFile.isDirectory()) {

                    return;
                }

                long size = photoFile.length();
                // Files over 1,536,000 bytes are refused unless the client settings allow large
                // uploads. An inactive group also blocks marker creation.
                if (size > 1536000 &&
                        !LifeRingApplication.getInstance().getClientSettings().allowsLargeUploads()) {
                    Toast.makeText(this, "Too large to xmit", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!app.getGroupManager().isActive()) {

                    Toast.makeText(this,
                            "You must be active in a group before you can create a marker",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                else {

                    returnIntent = new Intent();
                    returnIntent.putExtra("path", photoFile.getPath());
                    returnIntent.putExtra("size", size);
                    returnIntent.putExtra("filename", photoFile.getName());
                    // The id extra tells the caller which button produced the result, because the
                    // buttons share the same extras.
                    returnIntent.putExtra("id", R.id.photo_from_camera_marker);
                    setResult(RESULT_OK, returnIntent);
                }
            }
            else if (nId == R.id.photo_from_camera_try_again ||
                    nId == R.id.photo_from_camera_send) {

                // Both the retry ("Marker Attach") and send buttons need a non-empty regular file.
                // The chosen button's id goes into the result.
                if (photoFile == null || photoFile.isDirectory() || photoFile.length() <= 0) {
                    Toast.makeText(this, "Unable to attach photo", Toast.LENGTH_SHORT).show();
                    return;
                }

                returnIntent = new Intent();
                returnIntent.putExtra("id", (nId == R.id.photo_from_camera_try_again
                        ? R.id.photo_from_camera_try_again
                        : R.id.photo_from_camera_send));

                returnIntent.putExtra("path", photoFile.getPath());
                returnIntent.putExtra("size", photoFile.length());
                setResult(RESULT_OK, returnIntent);
            }
            else if (nId == R.id.photo_from_camera_take_this) {

                // The take-this button, labelled with the marker-attach text in camera mode,
                // closes the screen with a cancelled result.
                setResult(RESULT_CANCELED);
            }
            else {

                return;
            }
        }
        else {

            if (nId == R.id.photo_from_camera_marker) {

                // Outside camera mode the marker button only cancels.
                setResult(RESULT_CANCELED);
            }
            else if (nId == R.id.photo_from_camera_take_this || nId == R.id.photo_from_camera_try_again) {

                if (photoFile == null || photoFile.isDirectory()) {

                    return;
                }

                long size = photoFile.length();

                if (size > 1536000 && nId == R.id.text_share_share_destination_share &&
                        !LifeRingApplication.getInstance().getClientSettings().allowsLargeUploads()) {

                    Toast.makeText(this, "Too large to xmit", Toast.LENGTH_LONG).show();

                    return;
                }

                // Accepting copies the photo into the temporary slot and resizes it to the screen,
                // then returns the temporary file's path, size and name with the typed caption.
                // The retry button, labelled "Remove", returns an empty path.
                if (nId == R.id.photo_from_camera_take_this) {
                    // Send the photo back to the caller
                    app.prepareTempPhoto(photoFile);
                    app.resizeTempPhoto(false, getWindowManager().getDefaultDisplay().getWidth(),
                            getWindowManager().getDefaultDisplay().getHeight());
                    returnIntent = new Intent();
                    returnIntent.putExtra("path", app.getTempPhotoFile().getPath());
                    returnIntent.putExtra("size", app.getTempPhotoFile().length());
                    returnIntent.putExtra("filename", app.getTempPhotoFile().getName());
                    returnIntent.putExtra("caption", captionEdit.getText().toString());
                }
                else {

                    returnIntent = new Intent();
                    returnIntent.putExtra("path", "");
                }

                setResult(RESULT_OK, returnIntent);
            }
            else if (nId == R.id.photo_from_camera_send) {

                // Annotate opens AnnotateActivity under request 150 and returns without finishing,
                // so the edited photo can replace the shown one.
                if (photoFile == null) {

                    Toast.makeText(LifeRingApplication.getInstance(), "Please select a photo to annotate.",
                            Toast.LENGTH_SHORT).show();

                    return;
                }

                Intent intent =
                        new Intent(getApplicationContext(),
                                AnnotateActivity.class);
                intent.putExtra("path", photoFile.getPath());
                startActivityForResult(intent, 150);

                return;
            }
            else {

                return;
            }
        }

        finish();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A marker-attach request never shows this screen. It validates the photo, opens the
        // composer and waits for that result.
        isMarkerAttach = isMarkerRequest(extras);
        if (isMarkerAttach) {
            try {
                readPhotoExtras(extras);
                if (photoFile == null || !photoFile.isFile() || !photoFile.canRead()) {

                    throw new IOException("Marker photo is not readable");
                }
                // When the activity is recreated, the composer from the first launch is still
                // pending, so it is not started a second time.
                if (savedInstanceState == null) {
                    startMarkerComposer();
                }
            }
            catch(Exception e) {

                Toast.makeText(PhotoActivity.this, R.string.the_file_was_not_accessible,
                        Toast.LENGTH_SHORT).show();
                Log.w(Constants.LOG_TAG,
                        "PhotoActivity -- Unable to open marker photo composer.", e);
                setResult(RESULT_CANCELED);
                finish();
            }
            // The return skips setContentView, so every view field stays null for the rest of this
            // activity's life.
            return;
        }

        setContentView(R.layout.take_photo_from_camera);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        photoView = (ImageView)findViewById(R.id.photo_from_camera_photo_view);
        captionEdit =
                (EditText)findViewById(R.id.photo_from_camera_edit_txt_message);

        fromMessage = false;
        fromCamera = false;

        if (extras != null) {
            try {
                fromMessage = extras.getBoolean("msg", false);
                // The caption footer is shown only in message mode.
                if (!fromMessage)
                    findViewById(R.id.photo_from_camera_relative_layout_footer).setVisibility(View.GONE);

                fromCamera = extras.getBoolean("camera", false);
                hookIndex = extras.getInt("hookIdx", -1);
                own = extras.getBoolean("own", false);

                // Without a "path" extra the file comes from pathUri, and photoPath stays null.
                // configureButtons then hides the annotate and remove buttons in gallery mode.
                if (!extras.containsKey("path")) {

                    photoFile = new File(app.getPathFromUri(this,
                            (Uri)extras.getParcelable("pathUri")));
                    photoUri = (Uri)extras.getParcelable("pathUri");
                }
                else {

                    photoPath = extras.getString("path");
                    photoFile = new File(photoPath);
                }

                // Picasso loads the image into the view asynchronously and does not fill the
                // bitmap field.
                Picasso.with(this).load(photoFile).into(photoView);
            }
            catch(Exception e) {

                Toast.makeText(PhotoActivity.this, "Failed to get image from gallery.",
                        Toast.LENGTH_SHORT).show();

                Log.w(Constants.LOG_TAG,
                        "PhotoActivity -- Failed to get image from gallery.", e);

                // finish() does not stop this method. Button setup and theming still run on the
                // closing activity.
                finish();
            }
        }

        // Message mode takes precedence over camera mode when both extras are true.
        int mode = (fromMessage ? 1 : (fromCamera ? 2 : 0));

        // Wire up buttons
        configureButtons(mode);
        applyTheme();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        // The bitmap reference is dropped without recycling, and the view is cleared so it no
        // longer holds the image.
        if (bitmap != null)
            bitmap = null;

        if (photoView != null)
            photoView.setImageBitmap(null);

        photoView = null;
        photoFile = null;

        super.onDestroy();

        // The garbage collector is requested after super.onDestroy, once the references above have
        // been released.
        System.gc();
    }

    @Override
    protected void onResume() {

        // The catch also absorbs the failure of applyTheme on the marker-attach path, where no
        // layout was set and the view lookups return null.
        try {

            super.onResume();

            applyTheme();
        }
        catch(Exception e) {

            // Ignore any exceptions
        }
    }

}
