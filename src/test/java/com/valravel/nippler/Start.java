/*
 * Runs the app once on a real picture and prints what it found, using the same steps the tests
 * use. It clicks the photo button, builds ImageActivity from the intent that click produced, and
 * copies the picture named by -Dpicture to the camera output path. It waits for the search, then
 * counts the boxes that pass the filter at 0.9. Finally it saves the image and copies the JPEG out
 * of the emulated storage.
 */
package com.valravel.nippler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric on the picture that -Dpicture names, doing only the host's
 * part: the storage is mounted and the camera copies that picture to the file the app asked for.
 * Run: mvn -q test -Dtest=Start -Dpicture=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void takePhotoAndSave() throws Exception {
        // Without this the photo folder cannot be made and ImageActivity finishes at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.photo_button).performClick();
        Intent launch = shadowOf(main).getNextStartedActivity();
        // Uses the intent the click produced, so the launch extra is the one MainActivity writes.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, launch).setup().get();

        Intent camera = shadowOf(image).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Replaces a file already at the output path instead of failing.
        Files.copy(Paths.get(System.getProperty("picture")), Paths.get(output.getPath()),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(image).receiveResult(camera, Activity.RESULT_OK, null);
        ImageActivityTest.waitForSearch();

        // The boxes that drawLinesOnBitmap draws at the default threshold, with the filter on.
        Field rects = ImageActivity.class.getDeclaredField("probRects");
        rects.setAccessible(true);
        int drawn = 0;
        // Filtering first and then keeping prob >= 0.9 follows the default settings: filter on,
        // threshold 90 %.
        for (ProbRectangle r : image.filterRects((List<ProbRectangle>) rects.get(image))) {
            if (r.prob >= 0.9F) drawn++;
        }
        System.out.println(drawn + " boxes drawn at 90 %");

        shadowOf(image).clickMenuItem(R.id.save_image);
        // The device's storage goes with the run, so the saved JPEG is copied to target/.
        Path saved = Paths.get(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        // The copy goes to target/ under the working directory, so running from the project root
        // puts it in the build folder.
        Path copy = Paths.get("target", saved.getFileName().toString()).toAbsolutePath();
        Files.copy(saved, copy, StandardCopyOption.REPLACE_EXISTING);
        System.out.println(ShadowToast.getTextOfLatestToast() + ": " + saved + ", copied to " + copy);
    }
}
