/*
 * Lets the user pick a gallery image, zoom, pan and rotate it inside a crop view, and saves what
 * the view shows as the wallpaper, an owner or guest picture, or a custom icon, according to the
 * "which" extra. onCreate first makes sure the external-storage permission is held; setupCropView
 * then picks the layout and mode, waits for the first layout to learn the view size, checks free
 * space and opens the gallery. The picked bitmap sits in the static cropBitmap; updateMatrix fits
 * it to the view, and onTouch applies gestures through the shared scale, offset and rotation
 * fields. onCropImageButton captures the view on a worker thread, applyResult stores it, and a
 * CropCallback reports back on the UI thread.
 */
package app.gl.launcher;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragItem;
import g.app.gl.al.gesture.TwoFingerGesture;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperSet extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Holds the picked image and, during a crop, the captured result. It is static, so it outlives
     * this instance until the crop worker or onDestroy clears it.
     */
    private static Bitmap cropBitmap;
    /**
     * Image size as drawn after rotation: at 90 and 270 degrees the bitmap's width and height
     * swap.
     */
    private int rotatedHeight;
    private int rotatedWidth;
    private ScaleGestureDetector scaleDetector;
    private TwoFingerGesture moveDetector;
    private SharedPreferences prefs;
    /**
     * Lower zoom bound set by updateMatrix; onTouch never lets scale drop below it.
     */
    private float minScale;
    private CropCallback cropCallback;
    /**
     * Set by setupCropView to "wallpaper", "owner", "guest" or "DIY"; while it stays empty,
     * applyResult matches no case and saves nothing.
     */
    private String cropMode = "";
    private int imageHeight;
    private int imageWidth;
    private ImageView cropImage;
    private Matrix imageMatrix = new Matrix();
    private Rect getVisibleRect(View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return r;
    }
    /**
     * Any failure, including a null array, whose NullPointerException lands in the catch, yields
     * null instead of an exception.
     */
    private Drawable decodeDrawable(byte[] b) {
        try {
            Bitmap m = BitmapFactory.decodeByteArray(b, 0, b.length);
            if (m == null)
                return null;
            return new BitmapDrawable(getResources(), m);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * offsetX and offsetY are the pan position in view pixels, which onTouch keeps between its
     * negative bound and 0.
     */
    private float scale = 1, offsetX = 0, offsetY = 0;
    private int viewHeight, viewWidth;
    private boolean isRotated = false;
    /**
     * translateX and translateY are the offsets plus the rotation correction, and are what is
     * actually applied to the matrix.
     */
    private float rotation = 0, translateY, translateX;

    private void setViewSize(int height, int width) {
        viewHeight = height;
        viewWidth = width;
    }

    private ProgressDialog progressDialog;
    private ConfirmDialog dialog;

    /**
     * The tag routes a positive answer: "wallpaper_permission" asks the system again, and any
     * other tag opens this app's details screen in system settings. A negative answer leaves
     * through onBackPressed.
     */
    private void showPermissionDialog(String message, String title, String tag) {
        if (dialog != null)
            dialog.cancel();
        dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog, boolean response, String which) {
                if (response) {
                    if (which.equals("wallpaper_permission"))
                        requestStoragePermission();
                    else {
                        Uri uri = Uri.parse("package:"+getPackageName());
                        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
                    }
                } else
                    onBackPressed();
            }
        }, message, title, tag);
        // Not cancelable, so the user must pick one of the two answers.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showMessageDialog(int message) {
        String title = getString(R.string.info);
        String msg = getString(message);
        // Only the decode-failure message keeps the activity open, so another image can be chosen;
        // every other message finishes the activity when confirmed.
        String which = message == R.string.cant_decode_img_select_less_size ? "wallpaper_not_exit" : "wallpaper_exit";

        if (dialog != null)
            dialog.cancel();

        dialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog, boolean response, String which) {
                // A negative answer, or any answer on the decode-failure dialog, leaves the
                // activity on screen.
                if (response && which.equals("wallpaper_exit"))
                    finish();
            }
        }, msg, title, which);
        dialog.show();
    }

    /**
     * MODE_PRIVATE makes each save overwrite the previous file of that name.
     */
    private void saveBitmapToFile(String fileName) throws IOException {
        FileOutputStream fos = this.openFileOutput(fileName, MODE_PRIVATE);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect. The finally block
            // closes the stream even if compress throws; the exception still reaches applyResult's
            // caller.
            cropBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    private void displayBitmap() {
        // A null bitmap here means the chosen image could not be loaded, so the user is asked for
        // a smaller one.
        if (cropBitmap == null)
            showMessageDialog(R.string.cant_decode_img_select_less_size);
        else {
            cropImage.setImageBitmap(cropBitmap);
            updateMatrix();
        }
    }

    private byte[] getBitmapBytes() {
        if (cropBitmap == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Used only for DIY icons; the bytes are what saveDragIcon stores in the database.
        cropBitmap.compress(Bitmap.CompressFormat.PNG, 100 , stream);
        return stream.toByteArray();
    }

    private int getStatusBarHeight() {
        int result = 0;
        Resources r = getResources();
        // Looks up the platform dimension by name; if it is missing the result stays 0 and the
        // controls sit just 5 pixels from the top.
        int resourceId = r.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = r.getDimensionPixelSize(resourceId);
        return result;
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    private void setupCropView() {

        // Without mounted external storage nothing else is set up: no crop layout, listeners or
        // gesture detectors.
        if (!Environment.getExternalStorageState().equals("mounted")) {
            showMessageDialog(R.string.mount_media_if_not_mounted);
            return;
        }

        Bundle b = getIntent().getExtras();

        if (b != null) {
            // The "which" extra selects the layout and mode; missing extras or any other value
            // fall back to the wallpaper layout and mode.
            if ("OWNER".equals(b.getString("which"))) {
                setContentView(R.layout.activity_crop_face);
                cropMode = "owner";
            } else if ("GUEST".equals(b.getString("which"))) {
                setContentView(R.layout.activity_crop_face);
                cropMode = "guest";
            } else if ("DIYicon".equals(b.getString("which"))) {
                setContentView(R.layout.activity_crop_face);
                findViewById(R.id.crop_face_text).setVisibility(View.GONE);
                cropMode = "DIY";
                // DIY mode records the target item; "from" decides later whether the home-screen
                // row or the drawer row is updated.
                dragItem.packageName = b.getString("packageName");
                dragItem.className = b.getString("className");
                dragItem.label = b.getString("currentLabel");
                from = b.getString("from");
                shortcutLabel = b.getString("label");
                // Defaults to 0 when the extra is absent.
                dragItem.id = b.getInt("id", 0);
            } else {
                setContentView(R.layout.activity_crop);
                cropMode = "wallpaper";
            }
        } else {
            setContentView(R.layout.activity_crop);
            cropMode = "wallpaper";
        }

        // onCreate makes the status bar translucent on these versions, so content draws beneath
        // it; the margin moves the controls below it plus 5 pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout controls = findViewById(R.id.controls_host);
            RelativeLayout.LayoutParams parms =
                    (RelativeLayout.LayoutParams) controls.getLayoutParams();
            parms.setMargins(0, getStatusBarHeight()+5, 0, 0);
            controls.setLayoutParams(parms);
        }

        cropImage = findViewById(R.id.cp_img);

        // The view's size is only known after layout, so sizing, the space check and the gallery
        // launch wait for the first global layout. The listener then removes itself, so this block
        // runs once.
        cropImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = getVisibleRect(cropImage);
                setViewSize(r.height(), r.width());
                // Asks for 5 MiB (1024 * 1024 * 5 = 5,242,880 bytes). The method returns a string:
                // "true" opens the gallery, "false" asks the user to free space, and any other
                // value shows the mount message.
                switch (LauncherState.freeSpaceStatus(WallpaperSet.this, 1024 * 1024 * 5)) {
                    case "false":
                        showMessageDialog(R.string.free_memory_and_try_again);
                        break;
                    case "true":
                        onChangeImageButton(null);
                        break;
                    default:
                        showMessageDialog(R.string.mount_internal_if_not_mounted);
                        break;
                }
                cropImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        cropImage.setOnTouchListener(this);
        // The two detectors do not touch the matrix themselves; their listeners change scale and
        // the offsets, which onTouch then clamps and applies.
        scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
        moveDetector = new TwoFingerGesture(getApplicationContext(), new PanListener());
    }

    private float centerOffset;
    private float negatedOffset;

    private boolean isFromHome() {
        // from stays "" unless DIY extras set it, so every other mode reads as not from home.
        return from.equals("HOME");
    }

    private String from = "";
    private DragItem dragItem = new DragItem();

    private String shortcutLabel = "[!]";

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(WallpaperSet.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
    }

    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION = 500;

    private void updateMatrix() {
            // Needs a non-null cropBitmap and the view size from the first layout; both callers
            // check cropBitmap first.
            imageHeight = cropBitmap.getHeight();
            imageWidth = cropBitmap.getWidth();

            isRotated = rotation == 90 || rotation == 270;
            rotatedHeight = isRotated ? imageWidth : imageHeight;
            rotatedWidth = isRotated ? imageHeight : imageWidth;

            // Smallest scale at which the image fills the view in both directions
            minScale = (float) (Math.max(((Double.parseDouble("" + viewWidth) - Double.parseDouble("" + rotatedWidth))
                    / (Double.parseDouble("" + rotatedWidth) / Double.parseDouble("100")) / Double.parseDouble("100")),
                    (((Double.parseDouble("" + viewHeight) - Double.parseDouble("" + rotatedHeight))
                            / (Double.parseDouble("" + rotatedHeight) / Double.parseDouble("100")) / Double.parseDouble("100"))))
                    + 1);
            // The arithmetic above reduces to max(viewWidth / rotatedWidth, viewHeight /
            // rotatedHeight). Example: a 1080x1920 view and an unrotated 2000x1500 image give
            // max(0.54, 1.28) = 1.28. Every rotation or new image resets zoom and pan to this.
            scale = minScale;
            imageMatrix.reset();
            imageMatrix.postScale(scale, scale);
            // The pivot is the centre of the scaled, still unrotated image.
            imageMatrix.postRotate(rotation, imageWidth * scale / 2,
                    imageHeight * scale / 2);
            offsetX = offsetY = 0;
            if (isRotated) {
                // Shift back the displacement caused by rotating around the centre
                centerOffset = (imageHeight * scale - imageWidth * scale) / 2;
                negatedOffset = -centerOffset;
                imageMatrix.postTranslate(-negatedOffset, -centerOffset);
            } else
                imageMatrix.postTranslate(0, 0);
            cropImage.setImageMatrix(imageMatrix);
    }

    private void applyResult() throws IOException {
        // Runs on the worker thread. By now cropBitmap holds the captured view, not the original
        // image.
        switch (cropMode) {
            case "wallpaper":
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                // The crop view's size is suggested as the wallpaper's size.
                wallpaperManager.suggestDesiredDimensions(viewWidth, viewHeight);
                wallpaperManager.setBitmap(cropBitmap);
                break;
            case "owner":
                saveBitmapToFile("ownerimg");
                // The flag records that an owner picture has been saved; the early return only
                // skips writing it again, and the file is saved either way.
                if (prefs.getBoolean("OWNERIMG", false))
                    return;
                else
                    prefs.edit().putBoolean("OWNERIMG", true).apply();
                break;
            case "guest":
                saveBitmapToFile("guestimg");
                // Same pattern as the owner case, with its own file name and flag.
                if (prefs.getBoolean("GUESTIMG", false))
                    return;
                else
                    prefs.edit().putBoolean("GUESTIMG", true).apply();
                break;
            case "DIY":
                saveDragIcon();
                break;
        }
    }

    private void saveDragIcon() {
        // Nothing is written when there is no bitmap to encode.
        dragItem.customIcon = getBitmapBytes();
        if (dragItem.customIcon == null)
            return;
        SQLiteDatabase database = DragDropDatabase.getDatabase();
        // Home items update the icon of the row with dragItem.id. Drawer items are keyed by
        // package and class: the row is updated first and inserted only when no row matched.
        if (isFromHome()) {
            ContentValues values = new ContentValues();
            values.put("current_icon", dragItem.customIcon);
            database.update("drag_drop_table", values,
                    "id=?", new String[]{String.valueOf(dragItem.id)});
        } else {
            // The package is marked DIY-enabled before its row is written.
            DragDropDatabase.setDiyEnabled(dragItem.packageName, true);
            ContentValues values = new ContentValues();
            values.put("pname", dragItem.packageName);
            values.put("cname", dragItem.className);
            values.put("icon", dragItem.customIcon);
            values.put("label", shortcutLabel);
            int rows = database.update("drawer_edit_table", values,
                    "pname=? AND cname=?",
                    new String[]{dragItem.packageName, dragItem.className});
            // update returns the count of changed rows; below 1 means this component has no edit
            // row yet.
            if (rows < 1)
                database.insert("drawer_edit_table", null, values);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than OK, such as backing out of the gallery or permission screens,
        // finishes the activity because there is no image to crop.
        if (resultCode == RESULT_OK) {
            // Code 1 is the gallery pick started by onChangeImageButton.
            if (requestCode == 1) {
                try {
                    Uri filePath = intent.getData();
                    // Loads the full-size image; any exception here is logged and reported to the
                    // user instead of crashing.
                    cropBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                    displayBitmap();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    showMessageDialog(R.string.cant_operate_inform_us);
                }
            }
        } else
            finish();
    }

    public void onChangeImageButton(View v) {
        // Also wired as a button handler, hence the unused View argument; the first pick is
        // launched from the layout listener with null.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
    }

    private static final String OWNER_MODE = "owner";
    private static final String GUEST_MODE = "guest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // A placeholder layout shows until the permission is settled; setupCropView replaces it.
        setContentView(R.layout.plain);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Already granted goes straight to setup. If the system suggests a rationale, an
        // explanation dialog comes first; otherwise the system prompt is shown at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(String.format(getString(R.string.request_permission_with_detail), getString(R.string.reason_permission_storage)), getString(R.string.permission_needed), "wallpaper_permission");
            else
                requestStoragePermission();
        } else
            setupCropView();
    }

    public void onCropImageButton(View v) {

        // Both callbacks are invoked from the worker thread, so they hop to the UI thread before
        // touching dialogs or the activity.
        cropCallback = new CropCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // DIY hands the new icon to the home screen by id, or to the drawer by
                        // package and class; owner and guest close the open folder. Every success
                        // path then finishes the activity.
                        if (cropMode.equals("DIY")) {
                            if (isFromHome())
                                LauncherState.homeCallbacks.applyIconData(dragItem.id, dragItem.customIcon, dragItem.label);
                            else
                                LauncherState.homeCallbacks.updateDrawerItem(dragItem.packageName, dragItem.className, decodeDrawable(dragItem.customIcon), dragItem.label);
                        } else if (cropMode.equals(OWNER_MODE) || cropMode.equals(GUEST_MODE)) {
                            closeFolder();
                        }
                        finish();
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        showMessageDialog(R.string.try_again_please);
                    }
                });
            }
        };

        // A non-cancelable spinner blocks the screen until a callback dismisses it.
        progressDialog = new ProgressDialog(v.getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.just_a_moment));
        progressDialog.show();

        // The drawing cache holds exactly what the view shows, the scaled, rotated and panned
        // image clipped to the view's bounds, and that capture is the crop.
        cropImage.buildDrawingCache(true);
        cropImage.setDrawingCacheEnabled(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cropBitmap = cropImage.getDrawingCache(true);
                    applyResult();
                    cropImage.setDrawingCacheEnabled(false);
                    // Dropped once saved, so the static field stops holding the capture.
                    cropBitmap = null;
                    cropCallback.onSuccess();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    cropCallback.onFailure();
                }
            }
        }).start();
    }

    interface  CropCallback {
        void onSuccess();
        void onFailure();
    }

    @Override
    protected void onDestroy() {
        // Clears the static bitmap too, which would otherwise stay reachable after the activity is
        // gone.
        cropBitmap = null;
        scaleDetector = null;
        moveDetector = null;
        imageMatrix = null;
        super.onDestroy();
    }

    private void closeFolder() {
        LauncherState.homeCallbacks.closeFolder();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see its extras.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION) {
            // grantResults can be empty when the request is interrupted. A denial shows a dialog
            // whose tag is not "wallpaper_permission", so confirming it opens the app's settings.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setupCropView();
            else
                showPermissionDialog(getString(R.string.storage_deny_toast), getString(R.string.no_permission), "wallpaper_permission_allow");
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detectors' listeners change scale and the offsets; the clamps below then bring them
        // back into range.
        scaleDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);

        // Zoom is capped at 10x and floored at minScale.
        if (scale > 10)
            scale = 10;

        scale = Math.max(minScale, scale);

        // Both are capped at 0, so an image that fits needs no movement.
        int boundY = viewHeight - (int) (rotatedHeight * scale);
        int boundX = viewWidth - (int) (rotatedWidth * scale);
        boundY = boundY > 0 ? 0 : boundY;
        boundX = boundX > 0 ? 0 : boundX;

        if (offsetX < boundX)
            offsetX = boundX;
        else if (offsetX > 0)
            offsetX = 0;

        if (offsetY < boundY)
            offsetY = boundY;
        else if (offsetY > 0)
            offsetY = 0;

        if (isRotated) {
            // Recomputes updateMatrix's rotation correction, since scale may have changed since
            // then.
            Double tmp = Double.parseDouble("" + imageHeight)
                    * Double.parseDouble("" + scale)
                    - Double.parseDouble("" + imageWidth)
                    * Double.parseDouble("" + scale);
            centerOffset = (float) (tmp / Double.parseDouble("2"));
            negatedOffset = -centerOffset;

            translateX = offsetX - negatedOffset;
            translateY = offsetY - centerOffset;
        } else {
            translateX = offsetX;
            translateY = offsetY;
        }
        // The matrix is rebuilt from scratch on each event, so it depends only on the current
        // fields.
        imageMatrix.reset();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postRotate(rotation, imageWidth * scale / 2,
                imageHeight * scale / 2);

        imageMatrix.postTranslate(translateX, translateY);
        cropImage.setImageMatrix(imageMatrix);
        return true;

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors multiply, so zoom compounds across events; onTouch applies the limits.
            scale *= detector.getScaleFactor();
            return true;
        }
    }

    private class PanListener extends TwoFingerGesture.ListenerAdapter {
        @Override
        public boolean onGestureCheck(TwoFingerGesture detector) {
            PointF delta = detector.getDelta();
            // Deltas accumulate into the pan offsets, which onTouch then clamps.
            offsetX += delta.x;
            offsetY += delta.y;
            return true;
        }
    }

    public void rotateImage(View v) {
        // Nothing to rotate before an image is loaded.
        if (cropBitmap == null)
            return;
        rotation += 90;
        // Cycles through 0, 90, 180 and 270. updateMatrix then refits the image and resets zoom
        // and pan.
        rotation = rotation >= 360 ? 0 : rotation;
        updateMatrix();
    }
}
