/*
 * The theme settings screen, with a dark-theme checkbox and two rows of round colour swatches.
 * Every choice is written to the PreferenceStore under the FileManagerUtils keys and is followed
 * by restart, so the screen is rebuilt in the new theme at once. Other activities notice the
 * change on their next resume through getThemeKey, which BaseActivity compares. applyTheme,
 * getThemeKey, setupToolbar and restart are static helpers that other screens share.
 */
package com.cv.filemanager.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cv.filemanager.R;
import com.cv.filemanager.smb.PreferenceStore;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

/**
 * The theme screen: dark theme on or off, the primary and the accent colour. The choices are
 * stored under the FileManagerUtils theme keys; each change restarts this screen so that it
 * shows the new theme. The static helpers apply the stored theme to any activity.
 */
public class ColorSettingsPreferences extends BaseActivity {

    /**
     * Stored as plain ARGB ints; a swatch gets the ring only when its value equals the stored
     * colour, so a stored colour missing from this list shows no ring.
     */
    static final int[] PRIMARY_COLORS = {
            0xFF3F51B5, 0xFF1976D2, 0xFF00796B, 0xFF388E3C, 0xFFE64A19,
            0xFFD32F2F, 0xFF7B1FA2, 0xFF455A64, 0xFF5D4037, 0xFF212121};
    /**
     * Offered in the accent row in the same way as the primary colours.
     */
    static final int[] ACCENT_COLORS = {
            0xFFFF4081, 0xFFFFC107, 0xFF00BCD4, 0xFF8BC34A, 0xFFFF5722,
            0xFF536DFE, 0xFFE040FB, 0xFF1DE9B6};


    /**
     * Restarts the activity (same intent, no animation), e.g. after the language or the theme
     * changed, so that it is built again with the new configuration.
     */
    public static void restart(Activity activity) {
        // The intent is read before finish so the new instance starts with the same action and
        // extras.
        Intent intent = activity.getIntent();
        activity.finish();
        // A zero transition around both finish and start suppresses the exit and enter animations,
        // so the swap looks like a redraw instead of leaving and returning.
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Sets the light or dark app theme; to be called before the activity's views are made.
     */
    public static void applyTheme(Activity activity) {
        // Only dark or light is chosen here; the primary and accent colours are applied by code
        // such as setupToolbar.
        activity.setTheme(FileManagerUtils.isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    /**
     * The stored theme choices as one string, to tell whether they changed since an activity was
     * made.
     */
    public static String getThemeKey() {
        // For dark on with primary p and accent a the key reads "true/p/a"; changing any one of
        // the three changes the string.
        return FileManagerUtils.isDarkTheme() + "/" + FileManagerUtils.getPrimaryColor() + "/"
                + FileManagerUtils.getAccentColor();
    }

    /**
     * Makes the toolbar the action bar, with an up arrow and the chosen primary colour.
     */
    public static void setupToolbar(final AppCompatActivity activity, Toolbar toolbar, int title) {
        int primary = FileManagerUtils.getPrimaryColor();
        toolbar.setBackgroundColor(primary);
        toolbar.setTitleTextColor(Color.WHITE);
        activity.setSupportActionBar(toolbar);
        // getSupportActionBar is checked for null before the up arrow and title are set on it.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setTitle(title);
        }
        // the up arrow closes the screen
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float[] hsv = new float[3];
            Color.colorToHSV(primary, hsv);
            // Index 2 is the HSV value (brightness); scaling it by 0.8 keeps the hue, so a value
            // of 1.0 becomes 0.8 and the status bar is a darker shade of the toolbar.
            hsv[2] *= 0.8f;
            activity.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_settings);
        setupToolbar(this, (Toolbar) findViewById(R.id.settings_toolbar), R.string.pref_theme_title);

        // Final so the listeners below can write through it.
        final PreferenceStore store = SFMApp.getInstance().getPreferenceStore();
        CheckBox dark = (CheckBox) findViewById(R.id.theme_dark);
        dark.setChecked(FileManagerUtils.isDarkTheme());
        dark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written before restart, because the new instance reads the choice in applyTheme
                // during its onCreate.
                store.putBoolean(FileManagerUtils.PREF_DARK_THEME, isChecked);
                restart(ColorSettingsPreferences.this);
            }
        });

        // Each row is passed its own key and the current stored colour, which decides where the
        // ring goes.
        addSwatches((LinearLayout) findViewById(R.id.theme_primary_colors), PRIMARY_COLORS,
                FileManagerUtils.PREF_PRIMARY_COLOR, FileManagerUtils.getPrimaryColor());
        addSwatches((LinearLayout) findViewById(R.id.theme_accent_colors), ACCENT_COLORS,
                FileManagerUtils.PREF_ACCENT_COLOR, FileManagerUtils.getAccentColor());

        findViewById(R.id.theme_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two colour keys are removed, so they fall back to whatever
                // FileManagerUtils returns with nothing stored; the dark-theme choice is kept.
                store.remove(FileManagerUtils.PREF_PRIMARY_COLOR);
                store.remove(FileManagerUtils.PREF_ACCENT_COLOR);
                restart(ColorSettingsPreferences.this);
            }
        });
    }

    /**
     * One round swatch per colour; the current one has a ring. A tap stores the colour.
     */
    private void addSwatches(LinearLayout row, int[] colors, final String key, int current) {
        // 40 dp in pixels: at density 2.0 this is 80 px, giving a 16 px margin and an 8 px ring.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        int margin = size / 5;
        for (final int color : colors) {
            View swatch = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            if (color == current) {
                // The ring colour contrasts with the background: white on the dark theme, black on
                // the light one.
                shape.setStroke(margin / 2, FileManagerUtils.isDarkTheme() ? Color.WHITE : Color.BLACK);
            }
            swatch.setBackground(shape);
            swatch.setTag(color);
            // A square of equal width and height makes the OVAL shape a circle.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped colour is stored under the row's key, so the same method serves
                    // both the primary row and the accent row.
                    SFMApp.getInstance().getPreferenceStore().putInt(key, color);
                    restart(ColorSettingsPreferences.this);
                }
            });
        }
    }
}
