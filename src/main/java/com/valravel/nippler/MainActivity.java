/*
 * Start screen that turns two button taps into launches of ImageActivity and opens
 * SettingsActivity from the options menu. Both buttons go through launchImage, which puts
 * "takePhoto" or "pickImage" under the launch extra key. The tests start ImageActivity with that
 * same key.
 */
package com.valravel.nippler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Start screen. Each button opens ImageActivity with the launch action it reads.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookups return null and setting the
        // listeners throws.
        setContentView(R.layout.activity_main);

        findViewById(R.id.photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImage("takePhoto");
            }
        });
        findViewById(R.id.pick_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImage("pickImage");
            }
        });
    }

    /**
     * The action string is passed on unchecked, so a value other than the two the buttons use
     * reaches ImageActivity unchanged.
     */
    private void launchImage(String action) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("com.valravel.nippler.launch", action);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true is what makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Any other item goes to the platform's default handling, which reports it as not
        // consumed.
        return super.onOptionsItemSelected(item);
    }
}
