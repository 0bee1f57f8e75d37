/*
 * Robolectric tests that drive ImageActivity end to end. A generated 400 x 300 PNG plays the
 * camera's or the gallery's picture, and each test waits for the search to end by polling its
 * progress dialog. The tests then count pixels of the band colours in the shown bitmap. Most tests
 * use the same helpers: launch starts the activity with a launch extra, photographed answers the
 * camera intent it started and waits, and shown reads the ImageView's bitmap. Settings change
 * through a real pause, stop and restart, so the activity only sees them when it resumes.
 */
package com.valravel.nippler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    /**
     * Its green channel, 172, is what the save test looks for in the JPEG.
     */
    static final int SKIN = Color.rgb(224, 172, 138);
    static final int BACKGROUND = Color.rgb(40, 90, 160);
    /** Skin-coloured, but the network gives it only about 0.75. */
    static final int PALE_SKIN = Color.rgb(200, 160, 154);
    /** Not skin-coloured, but the network scores it high: only the deep search finds it. */
    static final int DEEP_RED = Color.rgb(250, 20, 10);
    // Box colours of the probability bands 0.99, 0.95, 0.9, 0.7 and 0.6.
    static final int MAGENTA_BAND = 0xFFFF00FF;
    static final int RED_BAND = 0xFFFF0000;
    static final int ORANGE_BAND = 0xFFFFA500;
    static final int BLUE_BAND = 0xFF0000FF;
    static final int GREY_BAND = 0xFF808080;

    /**
     * Runs before every test. With unmounted storage, a takePhoto launch only shows an error and
     * finishes, as the closing-screen test shows.
     */
    @Before
    public void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A 400 x 300 picture: background, a skin-coloured, a pale skin and a deep red square. */
    static File writePicture(File file) throws IOException {
        // The tests expect the shown bitmap at 800 x 600, twice this size. For example, the deep
        // red square 260..360 x 100..200 covers 520..720 x 200..400 on screen, with its centre at
        // (620, 300).
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        Paint paint = new Paint();
        paint.setColor(SKIN);
        canvas.drawRect(40, 100, 140, 200, paint);
        paint.setColor(PALE_SKIN);
        canvas.drawRect(160, 20, 240, 100, paint);
        paint.setColor(DEEP_RED);
        canvas.drawRect(260, 100, 360, 200, paint);
        // The output folder may not exist yet. mkdirs returns false when it already does, and that
        // is ignored.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so each square keeps its exact colour. The quality argument has no
        // effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Runs the main looper until the search's progress dialog is gone, for 60 s at most. */
    static void waitForSearch() throws InterruptedException {
        // Each pass sleeps so the background search can go on, then idles the main looper so
        // posted callbacks, such as closing the dialog, run. 3000 passes of 20 ms give the 60 s
        // limit.
        for (int i = 0; ShadowDialog.getLatestDialog().isShowing(); i++) {
            assertTrue("the search ends", i < 3000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ActivityController<ImageActivity> launch(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("com.valravel.nippler.launch", action);
        // setup runs the lifecycle through resume, so the camera or picker intent has already been
        // started when this returns.
        return Robolectric.buildActivity(ImageActivity.class, intent).setup();
    }

    /** Plays the camera that the activity asked for and waits for the search. */
    static ImageActivity photographed(ImageActivity activity) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so a later call sees the next
        // one.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes to the path the activity named in EXTRA_OUTPUT before the result
        // arrives, as a real camera would write it.
        writePicture(new File(output.getPath()));
        // The result data is null, as with a camera that was given EXTRA_OUTPUT. The activity has
        // to read the file itself.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitForSearch();
        return activity;
    }

    static Bitmap shown(Activity activity) {
        ImageView view = (ImageView) activity.findViewById(R.id.ivCaptured);
        // The cast only holds once a picture is shown. Before that, the drawable may be of another
        // type or null.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Only exact ARGB matches count, so blended edge pixels of a box are left out.
     */
    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    /** Leaves the screen for the settings, changes one there and comes back. */
    static void changeSetting(ActivityController<ImageActivity> controller, String key,
            boolean value) {
        // The preference is written while the activity is stopped, so only a read in onResume can
        // pick it up.
        controller.pause().stop().saveInstanceState(new Bundle());
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putBoolean(key, value).commit();
        controller.restart().resume();
    }

    /** Drags the threshold bar to progress and lifts the finger. */
    static SeekBar drag(Activity activity, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.prediction_threshold);
        // The touch calls wrap setProgress as a real drag would. The redraw is tied to the
        // release.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        return bar;
    }

    @Test
    public void takePhotoSearchesThePictureAndDrawsItsBoxes() throws Exception {
        ActivityController<ImageActivity> controller = launch("takePhoto");
        // peek leaves the intent queued so that photographed can take it.
        Intent camera = shadowOf(controller.get()).peekNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Nippler"), taken.getParentFile());
        assertTrue(taken.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

        ImageActivity activity = photographed(controller.get());
        // A maximum above 100 means the dialog does not count in percent.
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).getMax() > 100);
        Bitmap shown = shown(activity);
        assertEquals(800, shown.getWidth());
        assertEquals(600, shown.getHeight());
        // At the default threshold, boxes of the 0.95 band show but none of the 0.7 band.
        assertTrue(count(shown, RED_BAND) > 0);
        assertEquals(0, count(shown, BLUE_BAND));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prediction_threshold).getVisibility());
    }

    /** The gallery's media store: a query for the DATA column answers the picture's path. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickImageResolvesTheContentUriAndSearchesThePicture() throws Exception {
        ImageActivity activity = launch("pickImage").get();
        Gallery.path = writePicture(new File(activity.getCacheDir(), "picked.png")).getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitForSearch();
        assertEquals(800, shown(activity).getWidth());
        assertTrue(count(shown(activity), RED_BAND) > 0);
    }

    @Test
    public void aFileThatIsNoPictureACancelledPickOrNoPictureFolderClosesTheScreen()
            throws Exception {
        ImageActivity activity = launch("takePhoto").get();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // Text bytes no image decoder accepts, to reach the load-error path.
        FileOutputStream out = new FileOutputStream(
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.write("no picture".getBytes());
        out.close();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        waitForSearch();
        assertEquals(activity.getString(R.string.toast_load_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        ImageActivity picking = launch("pickImage").get();
        shadowOf(picking).receiveResult(shadowOf(picking).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        assertTrue(picking.isFinishing());

        // With storage unmounted, the photo folder cannot be created, so the activity shows the
        // error and finishes before starting any camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ImageActivity unmounted = launch("takePhoto").get();
        assertEquals(unmounted.getString(R.string.error_directory_create_failed),
                ShadowToast.getTextOfLatestToast());
        assertTrue(unmounted.isFinishing());
    }

    @Test
    public void thresholdBarShowsTintsAndRedrawsOnReleaseInclusively() throws Exception {
        ImageActivity activity = photographed(launch("takePhoto").get());
        // A box exactly at the threshold that the bar is dragged to.
        Field rects = ImageActivity.class.getDeclaredField("probRects");
        rects.setAccessible(true);
        ((List<ProbRectangle>) rects.get(activity)).add(new ProbRectangle(0.6F, 700, 20, 48, 48));
        assertEquals(0, count(shown(activity), BLUE_BAND));
        assertEquals(0, count(shown(activity), GREY_BAND));

        // Progress 10 means 60 %. That brings in the 0.7 band (blue) and the 0.6 band (grey).
        SeekBar bar = drag(activity, 10);
        TextView value = (TextView) activity.findViewById(R.id.progressView);
        assertEquals("60", value.getText().toString());
        Drawable shape = ((LayerDrawable) bar.getProgressDrawable())
                .findDrawableByLayerId(R.id.progressshape);
        assertEquals(GREY_BAND, ((PorterDuffColorFilter) shape.getColorFilter()).getColor());
        assertTrue(count(shown(activity), BLUE_BAND) > 0);
        // (700, 44) lies on the added box's left edge, in the coordinates of the 800-pixel-wide
        // bitmap. It is grey, so a box whose probability equals the threshold is drawn.
        assertEquals(GREY_BAND, shown(activity).getPixel(700, 44));
    }

    @Test
    public void saveWritesTheShownPictureOnceUntilANewOne() throws Exception {
        ImageActivity activity = photographed(launch("takePhoto").get());
        Bitmap shown = shown(activity);
        shadowOf(activity).clickMenuItem(R.id.save_image);
        assertEquals(activity.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
        // The media scanner shadow records the paths it was asked to scan. Its first entry is the
        // saved file.
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Nippler"), saved.getParentFile());
        assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // The boxes are in the JPEG: where they are drawn, the skin's green (172) is gone.
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        long green = 0;
        int boxPixels = 0;
        for (int y = 0; y < shown.getHeight(); y++) {
            for (int x = 0; x < shown.getWidth(); x++) {
                if (shown.getPixel(x, y) == RED_BAND) {
                    green += Color.green(jpeg.getPixel(x, y));
                    boxPixels++;
                }
            }
        }
        // Asks that the average green under the box pixels be below 80. Skin would give 172. The
        // margin allows for JPEG blurring.
        assertTrue(green < 80L * boxPixels);

        // With no new picture since the last save, a second save only reports that the picture is
        // already saved.
        shadowOf(activity).clickMenuItem(R.id.save_image);
        assertEquals(activity.getString(R.string.toast_already_saved),
                ShadowToast.getTextOfLatestToast());

        // Taking a new photo resets the saved state, so the next save writes again.
        shadowOf(activity).clickMenuItem(R.id.take_photo);
        photographed(activity);
        shadowOf(activity).clickMenuItem(R.id.save_image);
        assertEquals(activity.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedSettingsRedrawOrSearchAgainOnReturn() throws Exception {
        ActivityController<ImageActivity> controller = launch("takePhoto");
        ImageActivity activity = photographed(controller.get());
        // With the filter on by default, every 0.9 band box is overlapped by a more probable one.
        assertEquals(0, count(shown(activity), ORANGE_BAND));

        // Unfiltered, the boxes that a more probable one overlaps are drawn too.
        changeSetting(controller, "pref_filter", false);
        assertTrue(count(shown(activity), ORANGE_BAND) > 0);

        int outlined = count(shown(activity), SKIN);
        changeSetting(controller, "pref_censor", true);
        // With censoring on, fewer than a quarter of the outlined picture's skin pixels remain.
        assertTrue(count(shown(activity), SKIN) < outlined / 4);

        // The deep search sends the deep red windows, which aren't skin, through the network.
        assertEquals(0, count(shown(activity), MAGENTA_BAND));
        changeSetting(controller, "pref_deep_search", true);
        // The screen turns off and on again during the search.
        controller.pause().resume();
        waitForSearch();
        // (620, 300) is the deep red square's centre in the doubled bitmap. A magenta outline must
        // cross it.
        assertEquals(MAGENTA_BAND, shown(activity).getPixel(620, 300));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void recreatingKeepsPictureBoxesAndThresholdWithoutANewSearch() throws Exception {
        ActivityController<ImageActivity> controller = launch("takePhoto");
        ImageActivity activity = photographed(controller.get());
        drag(activity, 0);
        Bitmap before = shown(activity);
        // The dialog count is kept so the test can show that recreating opens no new progress
        // dialog, and so starts no search.
        int dialogs = ShadowDialog.getShownDialogs().size();

        ImageActivity recreated = controller.recreate().get();
        // sameAs compares size and pixels, so the restored picture must match the one before
        // exactly.
        assertTrue(before.sameAs(shown(recreated)));
        assertEquals(0, ((SeekBar) recreated.findViewById(R.id.prediction_threshold)).getProgress());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // The camera app turns the screen while it is open.
        shadowOf(recreated).clickMenuItem(R.id.take_photo);
        // The camera result reaches the recreated instance. A new picture resets the bar to its
        // default of 40.
        ImageActivity returned = photographed(controller.recreate().get());
        assertEquals(40, ((SeekBar) returned.findViewById(R.id.prediction_threshold)).getProgress());
    }
}
