/*
 * Hosts the screen that takes or picks a photo, scans it with a CNN through CaffeMobile, and draws
 * the hits as colored rectangles. A chosen image path goes to makePrediction, which starts a
 * CNNTask: in the background it scales the image into bmpCrop, slides windows over it and fills
 * probRects, then onTaskCompleted draws them through drawLinesOnBitmap into mutableBitmap. The
 * seek bar sets the drawing threshold, and preferences choose filtering, filled boxes and deep
 * search. bmpCrop and probRects survive recreation through the saved state and a private temp
 * file, while mSearching keeps half-built results out of that state.
 */
package com.valravel.nippler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements CNNListener so its own CNNTask can report back: result 1 means rectangles are ready,
 * 0 means the image could not be loaded.
 */
public class ImageActivity extends Activity implements CNNListener {

    static {
        // Both native libraries load when the class initializes, before setUpModel or any CNNTask
        // can make a CaffeMobile call.
        System.loadLibrary("caffe");
        System.loadLibrary("caffe_jni");
    }
    /**
     * Tag used for every log line written by this activity.
     */
    private static final String LOG_TAG = "ImageActivity";
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    private static final int REQUEST_IMAGE_SELECT = 200;
    /**
     * Seek progress 40 maps to a threshold of (40 + 50) / 100 = 0.90.
     */
    private static final int DEFAULT_SEEK_PROGRESS = 40;
    /**
     * The window step is the window size divided by this, truncated: 48→21, 64→29, 100→45, 200→90
     * pixels, so neighbouring windows overlap by more than half.
     */
    private static final double WIN_SLIDE = 2.2;
    /**
     * Passed to predictWindow as skin_percent on a normal search; a deep search passes -1 instead.
     */
    private static final double SKIN_FILTER_PERCENT = 0.5;

    /**
     * Windows scoring at or below this are dropped during the search, so every stored rectangle
     * has a prob above 0.5.
     */
    private static final double MIN_RESULT_PROB = 0.5;

    /**
     * Target length in pixels of the longer side of bmpCrop; see scaledResize.
     */
    private static final int CROP_SIZE = 800;

    // Image save
    private static final int JPEG_QUALITY = 90;
    /**
     * Private-storage file that holds bmpCrop between instances; written in onSaveInstanceState,
     * read in restoreData and by onResume for a new search.
     */
    private static final String TEMP_BITMAP_FILENAME = "temp.png";
    /**
     * Destination handed to the camera app; onActivityResult reads the photo back from this path.
     */
    private Uri fileUri;
    /**
     * The only type for which getOutputMediaFile builds a file name.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    // Preference state
    private boolean mFilterRects, mFillRects, mDeepSearch;

    // Image state
    private boolean mCurrentlyFilled, mCurrentlyFiltered, mCurrentlyDeep, mSaved;
    // Set while a CNNTask fills probRects and bmpCrop off the UI thread.
    private boolean mSearching;

    // UI Elements
    private ImageView ivCaptured;
    /**
     * Shows the threshold as a whole number (50 upward) while the seek bar is being dragged.
     */
    private TextView mProgressView;


    // Slider
    private SeekBar seekBar;

    // CNN
    private ProgressDialog dialog;
    /**
     * Set up by setUpModel on every onCreate and shared with CNNTask's background thread.
     */
    private CaffeMobile caffeMobile;

    // Storage
    private List<ProbRectangle> probRects;
    /**
     * Copy of bmpCrop with the rectangles drawn on it; this is what the view shows and what
     * saveImage writes. It stays null until the first draw, which onActivityResult and takePhoto
     * read as having no image yet.
     */
    private Bitmap mutableBitmap;
    /**
     * The scaled image without annotations, so every redraw starts from a clean copy. CNNTask
     * writes it off the UI thread and sets it to null after a failed load.
     */
    private Bitmap bmpCrop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Must run before the calls below, which use seekBar and mProgressView.
        initVariables();

        // Because no image to show yet.
        seekBar.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        // Names the first action to start; any other value, or no extra, opens the screen without
        // starting one.
        String message = intent.getStringExtra("com.valravel.nippler.launch");
        loadPrefs();

        // On recreation the earlier results and bmpCrop come back from the bundle and the temp
        // file, while a fresh start sets the default threshold. Either setProgress call fires
        // onProgressChanged when the value changes, which updates the label and the bar color.
        if (savedInstanceState != null) {
            restoreData(savedInstanceState);
        } else {
            seekBar.setProgress(DEFAULT_SEEK_PROGRESS);
        }

        // Runs on every creation, but the raw model files are copied only the first time.
        setUpModel();

        if (message != null) {
            if (message.equals("takePhoto")) {
                takePhoto();
            } else if (message.equals("pickImage")) {
                pickImage();
            }
            // Removed so that the same intent does not start the camera or the picker a second
            // time.
            intent.removeExtra("com.valravel.nippler.launch");
        }
    }

    /**
     * Defaults are filtering on, filled boxes off and deep search off. Called from onCreate and
     * from each onResume, so changes made in SettingsActivity take effect on return.
     */
    private void loadPrefs() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mFilterRects = sharedPref.getBoolean("pref_filter", true);
        mFillRects = sharedPref.getBoolean("pref_censor", false);
        mDeepSearch = sharedPref.getBoolean("pref_deep_search", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadPrefs();


        // check if parameter settings changed from preferences
        if (mFilterRects != mCurrentlyFiltered || mFillRects != mCurrentlyFilled) {
            mSaved = false;
        }

        // A running search is left alone: it draws when it completes.
        if (mSearching) {
            return;
        }

        // A change to deep search needs a new search, which reads bmpCrop back from the temp file;
        // filter or fill changes only need a redraw.
        if (bmpCrop != null && mDeepSearch != mCurrentlyDeep) {
            // repredict with new deep/shallow search setting.
            makePrediction(getFilesDir() + File.separator + TEMP_BITMAP_FILENAME);
            mSaved = false;
        } else if (bmpCrop != null) {
            // Draw results with new settings
            drawLinesOnBitmap(bmpCrop, (seekBar.getProgress() + 50) / 100F);
        }

    }

    /**
     * Binds the views and the seek bar listener. The listener's progress field holds the threshold
     * in hundredths, the seek value plus 50.
     */
    private void initVariables() {
        seekBar = findViewById(R.id.prediction_threshold);
        ivCaptured = findViewById(R.id.ivCaptured);
        mProgressView = findViewById(R.id.progressView);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Example: a seek value of 40 gives 90, shown as the label and later used as the
                // 0.90 threshold.
                this.progress = progress + 50;
                mProgressView.setText(Integer.toString(this.progress));

                // The +1 shifts the color up one hundredth: at 89 this gives 0.90, so the bar
                // already shows the band for 0.9 and above.
                int color = probToColorInt((this.progress + 1) / 100F);

                setProgressBarColor(seekBar, color);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mProgressView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mProgressView.setVisibility(View.INVISIBLE);
                // Redraws only once the finger lifts, so a drag costs one bitmap copy and repaint,
                // not one per step.
                drawLinesOnBitmap(bmpCrop, progress / 100F);
                // The drawing has changed, so the save action will write again.
                mSaved = false;
            }
        });

    }

    /**
     * Tints only the layer with id progressshape. The casts require the progress drawable to be a
     * LayerDrawable whose layer is a ClipDrawable; otherwise a ClassCastException is thrown.
     */
    public void setProgressBarColor(SeekBar seekBar, int newColor){
        LayerDrawable layers = (LayerDrawable) seekBar.getProgressDrawable();
        ClipDrawable shape = (ClipDrawable) layers.findDrawableByLayerId(R.id.progressshape);
        shape.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

        // Every key written here is read back under the same name in restoreData.
        savedInstanceState.putBoolean("saved", mSaved);
        savedInstanceState.putInt("progress", seekBar.getProgress());
        // probRects is only ever created as an ArrayList, so this cast holds. It is null before
        // any search, and left out while a search is still filling it.
        savedInstanceState.putParcelableArrayList("probRects",
                mSearching ? null : (ArrayList) probRects);
        savedInstanceState.putBoolean("currentlyDeep", mCurrentlyDeep);
        savedInstanceState.putBoolean("currentlyFiltered", mCurrentlyFiltered);
        savedInstanceState.putBoolean("currentlyFilled", mCurrentlyFilled);
        // The camera may still be open, and its result needs the file it writes to.
        savedInstanceState.putParcelable("fileUri", fileUri);

        // bmpCrop goes to a private file, not into the bundle, and restoreData decodes it again.
        // mutableBitmap is not kept; onResume redraws it from bmpCrop and probRects.
        if (bmpCrop != null) {
            writeImageLocal(bmpCrop, TEMP_BITMAP_FILENAME);
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Defaults match a fresh start: not saved, progress 40, filter on. probRects is null when
     * state was saved before any search or while one ran, and drawLinesOnBitmap then draws
     * nothing.
     */
    private void restoreData(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mSaved = savedInstanceState.getBoolean("saved", false);
            seekBar.setProgress(savedInstanceState.getInt("progress", DEFAULT_SEEK_PROGRESS));
            probRects = savedInstanceState.getParcelableArrayList("probRects");
            mCurrentlyDeep = savedInstanceState.getBoolean("currentlyDeep", false);
            mCurrentlyFiltered = savedInstanceState.getBoolean("currentlyFiltered", true);
            mCurrentlyFilled = savedInstanceState.getBoolean("currentlyFilled", false);
            fileUri = savedInstanceState.getParcelable("fileUri");
        }

        // bmpCrop is always null on a new instance, so this always tries the file. A missing file
        // throws FileNotFoundException, which is logged and leaves bmpCrop null.
        if (bmpCrop == null) {
            try {
                FileInputStream fileInputStream = openFileInput(TEMP_BITMAP_FILENAME);
                bmpCrop = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "Can't read bitmap");
            }
        }


    }


    /**
     * The model and weights must be on disk because loadModel takes file paths;
     * copyRawResourceToFile puts them in private storage.
     */
    private void setUpModel() {
        File model_file = copyRawResourceToFile(getString(R.string.model_file),
                R.raw.nip_full_mobile);
        File weights_file = copyRawResourceToFile(getString(R.string.weights_file),
                R.raw.nip_full_iter_70000);

        caffeMobile = new CaffeMobile();
        caffeMobile.loadModel(model_file.getAbsolutePath(), weights_file.getAbsolutePath());
        caffeMobile.enableLog(false);
    }

    /**
     * Makes a new dialog for each search that the user cannot cancel. slidingWindow replaces the
     * max of 100 with the window count, and onTaskCompleted dismisses the dialog.
     */
    private void loadingBar() {

        dialog = new ProgressDialog(this);

        dialog.setMessage(randomMessage());
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();

    }

    private void makePrediction(String imgPath) {

        CNNTask cnnTask = new CNNTask(this);
        // Each call starts a new task whose results replace probRects and bmpCrop, so the new
        // picture can be saved even when the last one was.
        mSaved = false;
        // Cleared only in onTaskCompleted. While it is set, onResume skips redrawing and
        // onSaveInstanceState leaves out probRects.
        mSearching = true;
        cnnTask.execute(imgPath);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imgPath;

        // Both requests lead to a search. Anything else, including a cancelled camera or picker,
        // closes the screen if nothing has been drawn yet.
        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_SELECT)
                && resultCode == RESULT_OK) {

            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The camera wrote to the file named in takePhoto; fileUri is kept in the saved
                // state in case the activity was recreated meanwhile.
                imgPath = fileUri.getPath();
            } else /* (requestCode == REQUEST_IMAGE_SELECT) */ {
                // Gallery results arrive as a content Uri; the DATA column gives the file path
                // that decodeFile and the native loader take.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                // Only the first row of the query is read.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                imgPath = cursor.getString(columnIndex);
                cursor.close();
            }

            makePrediction(imgPath);

        } else if (mutableBitmap == null) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTaskCompleted(int result) {
        // Runs on the UI thread, called from onPostExecute.
        mSearching = false;

        if (result == 1) {
            // A new result always starts from the default threshold of 0.90, whatever the bar
            // showed before.
            setSeekDefault();
            drawLinesOnBitmap(bmpCrop, (seekBar.getProgress() + 50F) / 100F);
        }

        // Undoes the orientation lock set in onPreExecute.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (dialog != null) {
            dialog.dismiss();
        }

        // Result 0 means the image could not be decoded or loaded natively, so the screen closes.
        if (result == 0) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_load_error),
                    Toast.LENGTH_SHORT)
                    .show();
            finish();
        }

    }

    /**
     * Returns null when getOutputMediaFile gives no file; takePhoto checks for that.
     */
    private Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile(int type){
        // Stays null if storage is not mounted, the folder cannot be made, or type is not
        // MEDIA_TYPE_IMAGE.
        File mediaFile = null;

        if (isExternalStorageWritable()) {

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    Log.d(LOG_TAG, getString(R.string.error_directory_create_failed));
                    return mediaFile;
                }
            }
            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // Names have one-second resolution, so two files made in the same second share a name
            // and the later write replaces the earlier one.
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "IMG_"+ timeStamp + ".jpg");
            }
        }
        return mediaFile;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true; only unknown ids fall through to the superclass.
        int id = item.getItemId();

        boolean retVal;

        if (id == R.id.take_photo) {
            retVal = takePhoto();
        } else if (id == R.id.pick_image) {
            retVal = pickImage();
        } else if (id == R.id.save_image) {
            retVal = saveImage();
        } else if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    private void setSeekDefault() {
        // Fires onProgressChanged only when the value differs, which updates the label and the
        // color.
        seekBar.setProgress(DEFAULT_SEEK_PROGRESS);
    }

    private boolean pickImage() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The result comes back in onActivityResult under REQUEST_IMAGE_SELECT.
        startActivityForResult(i, REQUEST_IMAGE_SELECT);

        return true;
    }

    private boolean takePhoto() {
        // create Intent to take a picture and return control to the calling application
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        if (fileUri == null) {
            // No picture folder to write to (storage unmounted or not creatable): like a cancelled
            // camera, this closes the screen when it has no image yet.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_directory_create_failed),
                    Toast.LENGTH_SHORT)
                    .show();
            if (mutableBitmap == null) {
                finish();
            }
            return true;
        }
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name

        startActivityForResult(i, REQUEST_IMAGE_CAPTURE);
        return true;

    }

    /**
     * Save image to device.
     *
     * @return always true.
     */
    private boolean saveImage() {

        // mSaved is cleared by a new search, a released threshold and a changed setting, so a
        // second press on an unchanged image only shows a toast.
        if (mSaved) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_already_saved),
                    Toast.LENGTH_SHORT)
                    .show();
        } else if (bmpCrop != null) {
            // Writes the annotated image, not the clean bmpCrop.
            writeImageExternal(mutableBitmap);
        }

        return true;
    }

    /**
     * Write image/bitmap to local file
     *
     * @param bmp image to save
     * @param fileName to save bitmap with
     * @return true for success
     */
    private boolean writeImageLocal(Bitmap bmp, String fileName) {
        FileOutputStream outputStream = null;
        try {
            outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 has no effect. The method returns
            // false only when opening or compressing throws; an error while closing is just
            // logged.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error saving bitmap.");
            e.printStackTrace();
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Error closing output stream.");
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Write image to external (pictures) directory. Shows a toast on success or prints stack trace
     * on failure.
     *
     * @param finalBitmap to save
     */
    private void writeImageExternal(Bitmap finalBitmap) {
        // If getOutputMediaFile returns null, opening the stream throws and the catch prints the
        // trace; no toast is shown and mSaved is left unchanged.
        File file = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        FileOutputStream out = null;

        try {
                out = new FileOutputStream(file);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                out.flush();
                out.close();

                // Done saving, but no notification unless we do this:
                MediaScannerConnection.scanFile(this,
                        new String[] {file.getPath()},
                        new String[] { "image/jpeg" },
                        null);

                Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_saved),
                        Toast.LENGTH_SHORT)
                        .show();
                // Set only after the stream has closed and the scan has been requested.
                mSaved = true;

        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    Log.d(LOG_TAG, "Error closing output stream.");
                }
            }
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Counts as writable only when storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Also true when storage is mounted read-only.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Intersection over union of two rectangles. Edges count as inclusive pixels (the +1), and a
     * negative overlap width or height is clamped to zero. Example: x of 0 and 20, y of 0 and 0,
     * both 48 wide and high: iw = min(48, 68) + 1 − 20 = 29 and ih = 48 + 1 − 0 = 49, giving an
     * intersection of 1421; the union is the two area() values minus that.
     */
    public float overLapRatio(ProbRectangle mainRect, ProbRectangle otherRect) {
        float iw = Math.min(mainRect.x+mainRect.width, otherRect.x + otherRect.width) + 1 -
                Math.max(mainRect.x, otherRect.x);
        float ih = Math.min(mainRect.y+mainRect.height, otherRect.y + otherRect.height) + 1 -
                Math.max(mainRect.y, otherRect.y);
        // intersection over union
        float a1 = Math.max(0, iw) * Math.max(0, ih);
        float a2 = mainRect.area() + otherRect.area() - a1;
        return a1 / a2;
    }

    /**
     * Keeps a rectangle unless some other one has a strictly higher prob and overlaps it at a
     * ratio of 0.3 or more, so equal probabilities never suppress each other. Every pair is
     * compared, so the cost is quadratic. Input order is kept, the input list is not changed, and
     * an empty list gives an empty list.
     */
    public List<ProbRectangle> filterRects(List<ProbRectangle> inList) {
        List<ProbRectangle> outList = new ArrayList<>();
         for (int i = 0; i < inList.size(); i++) {

            boolean skip = false;
            ProbRectangle rect_i = inList.get(i);

            for (int j = 0; j < inList.size(); j++) {
                if (i == j) continue;
                ProbRectangle rect_j = inList.get(j);

                // Rectangles that are themselves suppressed still suppress others: a weaker box is
                // checked against every stronger one, whether kept or not.
                if (rect_j.prob > rect_i.prob && overLapRatio(rect_i, rect_j) >= 0.3) {
                    skip = true;
                }
            }

            if (!skip) {
                outList.add(rect_i);
            }

        }


        return outList;

    }

    /**
     * Does nothing when probRects is null. Each call copies the clean bitmap, so boxes from an
     * earlier threshold never remain. It records the filter and fill settings it used, which
     * onResume compares against the preferences.
     */
    private void drawLinesOnBitmap(Bitmap bitmap, float threshold) {

        if (probRects != null) {
            // A Canvas can only draw into a mutable bitmap, hence the mutable ARGB_8888 copy.
            mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3F);
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            mCurrentlyFiltered = mFilterRects;

            // Set the rects to draw depending on if filter is used or not.
            List<ProbRectangle> filteredRects;
            if (mFilterRects) {
                filteredRects = filterRects(probRects);
            } else {
                filteredRects = probRects;
            }

            mCurrentlyFilled = mFillRects;
            // Set draw style based on settings
            if (mFillRects) {
                p.setStyle(Paint.Style.FILL);
            } else {
                p.setStyle(Paint.Style.STROKE);
            }

            // Sorts probRects by ascending prob. When not filtering, filteredRects is that same
            // list, so stronger boxes are drawn later and on top.
            sortList();

            for (int i = 0; i < filteredRects.size(); i++) {

                ProbRectangle pr = filteredRects.get(i);
                // The threshold is inclusive. Every stored rectangle exceeds 0.5, so a threshold
                // of 0.50 shows them all.
                if (pr.prob >= threshold) {
                    p.setColor(probToColorInt(pr.prob));
                    canvas.drawRect(pr.x, pr.y, pr.x + pr.width, pr.y + pr.height, p);
                }
            }
            ivCaptured.setImageBitmap(mutableBitmap);
            seekBar.setVisibility(View.VISIBLE);

        }

    }

    private void sortList() {
        Collections.sort(probRects, new ProbComparator());
    }


    /**
     * Orders by ascending prob; Float.compare also gives NaN a consistent place.
     */
    class ProbComparator implements Comparator<ProbRectangle> {
        @Override
        public int compare(ProbRectangle p1, ProbRectangle p2) {
            return Float.compare(p1.prob, p2.prob);
        }
    }

    /**
     * Scales so the longer side equals size, keeping the aspect ratio with the shorter side
     * truncated, and enlarges smaller images. Example with size 800: 4000×3000 gives a ratio of 5
     * and so 800×600; 400×300 gives a ratio of 0.5 and also 800×600; a square becomes 800×800.
     */
    private Bitmap scaledResize(Bitmap bitmap, int size) {
        int bmphgt = bitmap.getHeight();
        int bmpwid = bitmap.getWidth();

        float ratio;
        int h = 0, w = 0;
        if (bmphgt > bmpwid) {
            ratio = (float) bmphgt / size;
            h = size;
            w = (int) (bmpwid / ratio);
        } else if (bmpwid > bmphgt) {
            ratio = (float) bmpwid / size;
            w = size;
            h = (int) (bmphgt / ratio);
        } else {
            h = size;
            w = size;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);

    }


    /**
     * Maps a probability to one of seven color bands, checked from the top: 0.99 and above gets
     * the first and anything below 0.6 gets the last. Used for both the boxes and the seek bar.
     */
    private int probToColorInt(float prob) {
        int colorInt;
        if (prob >= 0.99) {
            colorInt = 0xFFFF00FF;
        } else if (prob >= 0.95) {
            colorInt = 0xFFFF0000;
        } else if (prob >= 0.9) {
            colorInt = 0xFFFFA500;
        } else if (prob >= 0.8) {
            colorInt = 0xFFFFFF00;
        } else if (prob >= 0.7) {
            colorInt = 0xFF0000FF;
        } else if (prob >= 0.6) {
            colorInt = 0xFF808080;
        } else {
            colorInt = 0xFF00FFFF;
        }

        return colorInt;
    }

    /**
     * An r above 0.9 gives message1 and each lower 0.1 band the next numbered message. An r at or
     * below 0.3, about 30% of draws, gives the default message.
     */
    private String randomMessage() {
        double r = Math.random();

        String message;

        if (r > 0.9) {
            message = getString(R.string.message1);
        } else if (r > 0.8) {
            message = getString(R.string.message2);
        } else if (r > 0.7) {
            message = getString(R.string.message3);
        } else if (r > 0.6) {
            message = getString(R.string.message4);
        } else if (r > 0.5) {
            message = getString(R.string.message5);
        } else if (r > 0.4) {
            message = getString(R.string.message6);
        } else if (r > 0.3) {
            message = getString(R.string.message7);
        } else {
            message = getString(R.string.message);
        }

        return message;
    }


    /**
     * Copies raw file from binaries to the file system so the CNN can use it properly.
     *
     * @param filename name of file to save function as.
     * @param id of resource to copy.
     * @return file with the model or weights
     */
    private File copyRawResourceToFile(String filename, int id) {
        // Copies only when the file is missing, so an existing copy is reused as it is. Returns
        // null if the directory can't be made; after a failed copy the partial file is deleted,
        // so the next launch copies again, and the path is still returned.
        File dstDir = getDir(getString(R.string.raw_write_directory), Context.MODE_PRIVATE);
        File myFile = null;

        if (!dstDir.exists()) {
            if (!dstDir.mkdirs()) {
                Log.d(LOG_TAG, getString(R.string.error_directory_create_failed));
                return myFile;
            }
        }

        myFile = new File(dstDir, filename);

        if (!myFile.exists()) {
            try {
                myFile = copyRawResource(getResources(), id, myFile);
            } catch (IOException e) {
                Log.d(LOG_TAG, getString(R.string.error_file_not_found));
                Log.d(LOG_TAG, filename);
                e.printStackTrace();
                myFile.delete();
                return myFile;
            }
        }

        return myFile;
    }

    /**
     * Streams the raw resource into dstFile in 4 KiB chunks, replacing any earlier content. Once
     * both streams are open, both are closed even if a read or write throws, and the IOException
     * passes to the caller.
     */
    private File copyRawResource(Resources resources, int resourceId, File dstFile) throws IOException {
        int BUFFER_SIZE = 4 * 1024;
        InputStream inputStream = resources.openRawResource(resourceId);
        FileOutputStream outputStream = new FileOutputStream(dstFile);
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;

        try {
            while ( (length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }

        return dstFile;
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker. The
     * worker writes the activity's bmpCrop, probRects and mCurrentlyDeep directly.
     */
    private class CNNTask extends AsyncTask<String, Void, Integer> {

        private CNNListener listener;

        public CNNTask(CNNListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Locks the current orientation so a rotation cannot recreate the activity mid-search.
            // Any orientation other than portrait is locked as landscape.
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            loadingBar();

        }

        @Override
        protected Integer doInBackground(String... params) {

            // Decodes the full-size file; this is null if the file is not a readable image, and
            // the result is then 0.
            Bitmap bmp = BitmapFactory.decodeFile(params[0]);

            if (bmp == null) {
                bmpCrop = null;
                return 0;
            }
            bmpCrop = scaledResize(bmp, CROP_SIZE);

            if (bmpCrop == null) {
                return 0;
            }

            // The native side gets the path again along with bmpCrop's size, and slidingWindow
            // then works in bmpCrop's pixel coordinates.
            boolean loadResult = caffeMobile.loadImage(params[0],
                    bmpCrop.getWidth(),
                    bmpCrop.getHeight());

            if (loadResult) {
                slidingWindow(bmpCrop);
                // Recorded only on success, so onResume can tell whether the deep-search setting
                // has changed since the last search.
                mCurrentlyDeep = mDeepSearch;
                return 1;
            }

            // Cleared so that a failed load leaves no image for onResume or for saving.
            bmpCrop = null;
            return 0;
        }


        @Override
        protected void onPostExecute(Integer result) {
            // Hands 0 or 1 to the activity on the UI thread.
            listener.onTaskCompleted(result);
            super.onPostExecute(result);
        }

        /**
         * Runs every window size over the whole bitmap and keeps the windows that score above
         * MIN_RESULT_PROB.
         */
        private void slidingWindow(Bitmap bmp) {

            int[] winSizes = {48, 64, 100, 200};
            int totalWin = 0;
            int countWin = 0;

            // probRects gets a new list at the start of each search rather than being cleared.
            probRects = new ArrayList<>();

            // This first pass only counts windows to size the progress dialog; the second pass
            // does the work.
            for (int winSize : winSizes) {

                int winOffset = (int) (winSize / WIN_SLIDE);
                int numYShifts = (bmp.getHeight() - winSize) / winOffset;
                int numXShifts = (bmp.getWidth() - winSize) / winOffset;
                totalWin += (numXShifts * numYShifts);
            }

            dialog.setMax(totalWin);

            for (int winSize : winSizes) {

                int winOffset = (int) (winSize / WIN_SLIDE);

                // i is the top edge (y) and j the left edge (x). A window is used only while it
                // fits fully inside the bitmap: for width 800, window 200 and step 90, the last x
                // is 540, so columns 740 to 799 get no 200-pixel window.
                for (int i = 0; i + winSize <= bmp.getHeight(); i += winOffset) {

                    for (int j = 0; j + winSize <= bmp.getWidth(); j += winOffset) {

                        float skin_threshold;
                        if (mDeepSearch) {
                            skin_threshold = -1F;
                        } else {
                            skin_threshold = (float) SKIN_FILTER_PERCENT;
                        }

                        float prob = caffeMobile.predictWindow(j, i, winSize, skin_threshold);

                        if (prob > (float) MIN_RESULT_PROB) {
                            // A square at (j, i) with side winSize, in bmpCrop coordinates.
                            ProbRectangle pr = new ProbRectangle(prob, j, i, winSize, winSize);
                            probRects.add(pr);
                        }

                        // The progress value is the number of windows finished so far.
                        dialog.setProgress(countWin);
                        countWin++;

                    }
                }

            }

        }
    }

}
