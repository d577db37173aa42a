/*
 * Shows the instructions for one way of reaching the FTP server. The string extra "key" is parsed
 * into an index that selects both the title from one array and the step text from another. The
 * text is shown in a scrolling TextView that is built in code, with no layout file.
 */
package com.cv.filemanager.activities;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cv.filemanager.R;

/**
 * How to reach the FTP server from another device: the steps for the way chosen in the FTP
 * screen's help dialog, whose index comes as the String extra "key" (the first way when absent).
 */
public class FtpIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] ways = getResources().getStringArray(R.array.ftp_playstore_arrays);
        String[] steps = getResources().getStringArray(R.array.ftp_intro_steps);
        // The index is bounded by the number of steps, so the ways array must have at least as
        // many entries for setTitle to stay in range.
        int index = stepIndex(getIntent().getStringExtra("key"), steps.length);
        setTitle(ways[index]);

        TextView text = new TextView(this);
        // 16 dp of padding converted to pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(16);
        text.setText(steps[index]);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    /** The chosen index, or 0 when the key is missing, not a number or out of range (-1: nothing chosen). */
    static int stepIndex(String key, int count) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing extra falls into
            // the catch and gives 0.
            int index = Integer.parseInt(key);
            // With 5 steps, "2" gives 2, while "7" and "-1" give 0.
            return index >= 0 && index < count ? index : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
