/*
 * Builds the app's settings screen from the preferences XML and wires each entry to a dialog, an
 * activity, a service or an EventBus event. onCreate looks up every preference by key and attaches
 * click or change listeners. Display options post sticky OptionFlags, while root mode and language
 * post their own sticky events. The columns and recent-files pickers write their choice straight
 * to SharedPreferences or the app's prefs wrapper. PIN lock changes go to CustomPinActivity with
 * request codes 1241, 1242 and 1243, and onActivityResult then updates the lock checkbox through
 * setCheckedSilently, whose event flag tells the checkbox's change listener not to launch the PIN
 * screen again.
 */
package com.cv.filemanager.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.activities.BaseActivity;
import com.cv.filemanager.activities.ColorSettingsPreferences;
import com.cv.filemanager.activities.InternalSettingsActivity;
import com.cv.filemanager.smb.DrawerController;
import com.cv.filemanager.feedback.FeedbackDialog;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.FileDialogs;
import com.cv.filemanager.filemanager.LocaleChangedEvent;
import com.cv.filemanager.filemanager.LocaleHelper;
import com.cv.filemanager.filemanager.OptionFlags;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.RootModeChangedEvent;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.operation.CacheHandlerIntentService;
import com.cv.filemanager.security.CustomPinActivity;
import com.cv.filemanager.security.PinLock;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.PrefsHelper;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.view.prefview.CheckBx;
import com.cv.filemanager.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the state shared between onCreate's listeners and onActivityResult: the default
 * SharedPreferences, the version tap counter and the lock checkbox.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Assigned in onCreate after the XML is loaded. Only the columns dialog reads and commits
     * through it; the other settings go through SFMApp's prefs wrapper.
     */
    SharedPreferences sharedPrefs;
    /**
     * Counts clicks on the version entry. It lives with the fragment instance, so it starts again
     * from 0 whenever the fragment is recreated.
     */
    int versionTapCount = 0;

    /**
     * Null until onCreate finds "enable_lock"; onActivityResult checks for null before updating
     * it.
     */
    CheckBx lockCheckBox;


    /**
     * Returns the position of key in arr, or 0 when key is null, empty or not present. For
     * example, "fr" in {"en", "fr"} gives 1, while "xx" gives 0, the same as a match on the first
     * entry. It also returns 0 for an empty array, which is why getLanguageSummary still checks
     * the index before using it.
     */
    public int findIndex(String key, String[] arr) {
        if (!TextUtils.isEmpty(key)) {
            int index = Arrays.asList(arr).indexOf(key);
            return index >= 0 ? index : 0;
        }
        return 0;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        final boolean succeeded = resultCode == Activity.RESULT_OK;

        switch (requestCode) {
            case 1242:
                if (succeeded) {
                    StorageDialogs.showInfoSnackbar(getActivity(),
                            ResourceUtils.getString(R.string.pin_enabled),null);

                    // The checkbox is set silently, so if its change listener fires it sees the
                    // flag and returns early instead of opening the PIN screen a second time.
                    if (lockCheckBox != null)
                        setCheckedSilently(lockCheckBox, true);

                    // Only the enable path calls enablePinLock; the disable path here changes just
                    // the checkbox.
                    FileManagerUtils.enablePinLock(SFMApp.getInstance());
                }
                break;

            case 1241:
                if (succeeded) {
                    StorageDialogs.showInfoSnackbar(getActivity(),
                            ResourceUtils.getString(R.string.pin_disabled),null);

                    // Unchecking goes through the same silent path as checking, so the listener
                    // ignores it as well.
                    if (lockCheckBox != null)
                        setCheckedSilently(lockCheckBox, false);
                }
                break;
            case 1243:
                if (succeeded) {
                    StorageDialogs.showInfoSnackbar(getActivity(),
                            ResourceUtils.getString(R.string.pin_changed),null);
                }
                break;
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefsHelper.init();

        // The XML must be loaded before any findPreference call. Every key looked up below must
        // exist in it, or the chained listener call throws NullPointerException.
        addPreferencesFromResource(R.xml.preferences);
        final Activity activity = getActivity();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Replaces the stock list with a single-choice dialog that stores the chosen item's text
        // under "columns".
        Preference listPreference = findPreference("columns");
        listPreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        final String[] columnArray = getResources()
                                .getStringArray(R.array.grid_columns);

                        final MaterialDialog.Builder cBuilder = new MaterialDialog.Builder(
                                getActivity());
                        cBuilder.title(R.string.pref_columns_title);

                        // A stored value N is shown at index N - 1; "-1" and 0 select the first item
                        int colunm_selected = Integer
                                .parseInt(sharedPrefs.getString("columns",
                                        "-1"));
                        // For example, a stored "3" becomes index 2. The stored string must parse
                        // as an integer, or parseInt throws NumberFormatException and the dialog
                        // is never shown.
                        if (colunm_selected == -1)
                            colunm_selected = 0;
                        else if (colunm_selected != 0)
                            colunm_selected = colunm_selected - 1;

                        cBuilder.items(columnArray);

                        cBuilder.itemsCallbackSingleChoice(colunm_selected, new MaterialDialog.ListCallbackSingleChoice() {

                            public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                                                      CharSequence text) {

                                // The first item is saved as "-1" rather than as its text, so
                                // reopening maps it back to index 0. Any other item saves its
                                // text, which the reading code above expects to equal its position
                                // plus one. commit writes synchronously, so the value is stored
                                // before the dialog is dismissed.
                                sharedPrefs
                                        .edit()
                                        .putString(
                                                "columns",
                                                "" + (which == 0 ? "-1" : columnArray[which]))
                                        .commit();

                                dialog.dismiss();
                                return true;
                            }
                        });

                        cBuilder.build().show();
                        return true;
                    }
                });

        Preference themeButton = findPreference("theme");
        themeButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        Intent intent = new Intent(getActivity(), ColorSettingsPreferences.class);
                        startActivity(intent);
                        return true;
                    }
                });

        final Preference versionButton = findPreference("version");
        versionButton.setTitle(getString(R.string.pref_version_title) + ":- 3.3.4");
        versionButton
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        // Every click is counted. The thirtieth click resets the count to 0 before
                        // opening the internal screen, so another thirty clicks are needed to open
                        // it again.
                        versionTapCount++;
                        if (versionTapCount == 30) {
                            versionTapCount = 0;
                            Intent intent = new Intent(getActivity(), InternalSettingsActivity.class);
                            getActivity().startActivity(intent);
                        }

                        // Returning false reports the click as not handled by this listener.
                        return false;
                    }
                });


        findPreference("feedback")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        FeedbackDialog.show(getActivity());
                        return false;
                    }
                });


        findPreference("feedback_via_email")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        sendFeedbackEmail(getActivity());
                        return false;
                    }
                });


        findPreference("website")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        try {
                            // Starting the VIEW intent can throw, for example
                            // ActivityNotFoundException when no app can handle it. The exception
                            // goes to ErrorReporter.getErrorMessage and the click has no other
                            // effect.
                            Intent Linkintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
                            startActivity(Linkintent);
                        } catch (Exception ex) {
                            ErrorReporter.getErrorMessage(ex);
                        }
                        return false;
                    }
                });

        findPreference("privacy")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        try {
                            // Same handling as the website entry: a failure to open the page goes
                            // only to ErrorReporter.
                            Intent Linkintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.vendor.example/"));
                            startActivity(Linkintent);
                        } catch (Exception ex) {
                            ErrorReporter.getErrorMessage(ex);
                        }
                        return false;
                    }
                });

        findPreference("terms_cond")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        FileDialogs.showTermsDialog(getActivity());
                        return false;
                    }
                });

        // Each display-option listener posts a fresh sticky OptionFlags with one field set.
        // Because the event is sticky, it is kept for subscribers that register later, and each
        // post replaces the previously kept OptionFlags. Returning true lets the preference save
        // the new value.
        findPreference("showHidden")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        OptionFlags op = new OptionFlags();
                        op.hidden = true;
                        EventBus.getDefault().postSticky(op);
                        return true;
                    }
                });

        // The file-size and folder-size entries both set the same sizes field, so subscribers
        // receive an identical event for either one.
        findPreference("showFileSize")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        OptionFlags op = new OptionFlags();
                        op.sizes = true;
                        EventBus.getDefault().postSticky(op);
                        return true;
                    }
                });

        findPreference("showFolderSize")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        OptionFlags op = new OptionFlags();
                        op.sizes = true;
                        EventBus.getDefault().postSticky(op);
                        return true;
                    }
                });

        findPreference("showDividers")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        OptionFlags op = new OptionFlags();
                        op.dividers = true;
                        EventBus.getDefault().postSticky(op);
                        return true;
                    }
                });

        findPreference("clear_cache")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {


                        // startService returns at once, so the snackbar below appears before the
                        // service has finished deleting the cache.
                        Intent intent = new Intent(getActivity(), CacheHandlerIntentService.class);
                        intent.putExtra("DELETE_ALL_CACHE", true);
                        getActivity().startService(intent);

                        StorageDialogs.showInfoSnackbar(getActivity(),
                                ResourceUtils.getString(R.string.cache_cleared),null);

                        return false;
                    }
                });

        findPreference("cache_limit")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        FileDialogs.showCacheSizeDialog(getActivity());
                        return false;
                    }
                });


        // Updates the static BaseActivity.rootModeEnabled only when newValue is a Boolean. It then
        // posts a RootModeChangedEvent and rebuilds the root shell whether or not that update
        // happened.
        findPreference("rootmode")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue != null && newValue instanceof Boolean) {
                            BaseActivity.rootModeEnabled = (Boolean) newValue;
                        }

                        RootModeChangedEvent ev = new RootModeChangedEvent();
                        EventBus.getDefault().postSticky(ev);

                        //If user changes the root option, then it is require to
                        //reinitialize shell and it's belonging objects
                        DrawerController.initRootShell();

                        return true;
                    }
                });


        // The stored code is null when no language has been chosen, and getLanguageSummary shows
        // that as the default language. The two arrays are expected to line up index by index,
        // because a position found in language_codes is used to read language_names.
        final String selectedLanguageStr = SFMApp.getInstance().getPrefs()
                .get("SELECTED_LANGUAGE_KEY", (String) null);
        final String[] languageValues = getResources()
                .getStringArray(R.array.language_codes);
        String[] languageArray = getResources()
                .getStringArray(R.array.language_names);
        String languageSummary = getLanguageSummary(selectedLanguageStr, languageValues, languageArray);

        Preference preference_locale_settings = findPreference("language_settings");
        preference_locale_settings.setSummary(languageSummary);
        preference_locale_settings
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(
                            final Preference preference) {
                        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

                        builder.title(R.string.pref_language_title);
                        builder.items(R.array.language_names);

                        //Highlight the currently selected language
                        final int selectedLanguageIndex = findIndex(selectedLanguageStr, languageValues);

                        // onSelection stores nothing and returns false. The choice is read only
                        // when the apply button is pressed, through getSelectedIndex.
                        builder.itemsCallbackSingleChoice(selectedLanguageIndex, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                return false;
                            }
                        });

                        builder.positiveText(R.string.language_apply);

                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                try {
                                    // A position outside language_codes skips the whole block, and
                                    // the dialog closes with no change.
                                    int pos = dialog.getSelectedIndex();
                                    if (FileManagerUtils
                                            .isValidArrayIndex(languageValues, pos)) {
                                        String langCode = languageValues[pos];
                                        // An empty code in the array falls back to
                                        // SFMApp.defaultLanguage. If that is empty too, nothing is
                                        // saved, but the saved locale is still reapplied, the
                                        // event is posted and the activity is restarted.
                                        if (TextUtils.isEmpty(langCode)) {
                                            langCode = SFMApp.defaultLanguage;
                                        }

                                        if (!TextUtils.isEmpty(langCode)) {
                                            //Set sharedpreferences to remember the user selection
                                            SFMApp.getInstance()
                                                    .getPrefs()
                                                    .put("SELECTED_LANGUAGE_KEY", langCode);
                                            //Change the locale
                                            LocaleHelper.setLocale(getActivity(), langCode);
                                        }


                                        //Apply the saved locale
                                        LocaleHelper.applySavedLocale(SFMApp.getInstance());
                                        //Notify via EventBus
                                        LocaleChangedEvent localeChangedEvent = new LocaleChangedEvent();
                                        // The event is posted sticky, so it remains available to
                                        // subscribers that register after the restart below.
                                        EventBus.getDefault().postSticky(localeChangedEvent);

                                        ColorSettingsPreferences.restart(getActivity());
                                    }
                                } catch (Exception ex) {
                                    // Any failure in the apply path is logged to Crashlytics and
                                    // reported with a generic snackbar instead of escaping the
                                    // click callback.
                                    Crashlytics.logException(ex);
                                    StorageDialogs.showInfoSnackbar(getActivity(),
                                            ResourceUtils.getString(R.string.something_went_wrong),null);
                                }

                            }
                        });

                        builder.negativeText(R.string.language_cancel);

                        builder.show();

                        return false;
                    }
                });


        // The cast throws ClassCastException if the "enable_lock" entry in the XML is not a
        // CheckBx.
        lockCheckBox = (CheckBx) findPreference("enable_lock");
        lockCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                //If this event is fired because of programatically setting the value, no operation should be done.
                if (!TextUtils.isEmpty(lockCheckBox.getEventFlag())) {
                    lockCheckBox.setEventFlag(null);
                    return true;
                }


                // The flag is also cleared on a genuine user change, so a leftover value cannot
                // cause a later real click to be ignored.
                lockCheckBox.setEventFlag(null);

                final boolean isChecked = (Boolean) newValue;
                Intent passcode_switch_intent = new Intent(getActivity(), CustomPinActivity.class);
                // Checking starts the enable flow with request 1242, and unchecking starts the
                // disable flow with 1241. Returning false means the click itself never saves the
                // new value.
                if (isChecked) {
                    passcode_switch_intent.putExtra(CustomPinActivity.EXTRA_TYPE, CustomPinActivity.TYPE_ENABLE);
                    startActivityForResult(passcode_switch_intent, 1242);
                } else {
                    //Disable pin
                    passcode_switch_intent.putExtra(CustomPinActivity.EXTRA_TYPE, CustomPinActivity.TYPE_DISABLE);
                    startActivityForResult(passcode_switch_intent, 1241);
                }
                //The checkbox is updated in onActivityResult once the pin operation succeeds
                return false;
            }
        });

        //Change pin
        findPreference("change_password")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Uses request 1243, whose success only shows a snackbar and never touches
                        // the lock checkbox.
                        Intent passcode_switch_intent = new Intent(getActivity(), CustomPinActivity.class);
                        passcode_switch_intent.putExtra(CustomPinActivity.EXTRA_TYPE, CustomPinActivity.TYPE_CHANGE);
                        startActivityForResult(passcode_switch_intent, 1243);
                        return false;
                    }
                });


        // The summary is set once here from the stored duration. The dialog below receives the
        // preference together with the activity.
        final Preference preference_lock_time = findPreference("lock_time");

        // The default lock time is used when none has been stored.
        preference_lock_time.setSummary(FileDialogs.formatDuration(SFMApp.getInstance().getPrefs()
                .get("lock_time", PinLock.DEFAULT_LOCK_TIME)));

        preference_lock_time.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FileDialogs.showLockTimeDialog(getActivity(), preference_lock_time);
                return false;
            }
        });

        //Show full name
        findPreference("show_full_name")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Posts the same kind of OptionFlags as the showHidden listener, with
                        // hidden set.
                        OptionFlags op = new OptionFlags();
                        op.hidden = true;
                        EventBus.getDefault().postSticky(op);
                        return true;
                    }
                });


        findPreference("recent_files_count")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // These seven values are the only offered choices. A stored count is
                        // preselected only if it equals one of them, because indexOf returns -1
                        // otherwise.
                        final List<Integer> counts = new ArrayList<>();
                        counts.add(20);
                        counts.add(50);
                        counts.add(100);
                        counts.add(200);
                        counts.add(300);
                        counts.add(500);
                        counts.add(1000);


                        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                        builder.title(R.string.pref_recent_files_count_title);

                        // Defaults to 100 when nothing is stored, which preselects index 2.
                        int currentCount = SFMApp.getInstance().getPrefs()
                                .get("recent_files_count", 100);
                        builder.items(counts);

                        builder.itemsCallbackSingleChoice(counts.indexOf(currentCount), new MaterialDialog.ListCallbackSingleChoice() {

                            public boolean onSelection(MaterialDialog dialog, View itemView, int which,
                                                      CharSequence text) {

                                // which indexes counts directly because the dialog's items are
                                // built from this same list, so picking item 3 saves 200. The new
                                // value is saved before the cached count is cleared.
                                SFMApp.getInstance().getPrefs().put("recent_files_count", counts.get(which).intValue());
                                dialog.dismiss();

                                //Clear the cached value
                                FileManagerUtils.cachedRecentFilesCount = null;

                                return true;
                            }
                        });

                        builder.build().show();

                        return true;
                    }
                });

    }


    /**
     * Builds the summary as the language name, two dashes, then the stored code. Because findIndex
     * returns 0 for an unknown code, a code missing from language_codes shows the first language
     * name followed by "--" and that code. An index outside language_names uses default_language
     * as the name, still followed by the code. Null or empty input, and any exception, return
     * default_language alone.
     */
    public String getLanguageSummary(String selectedLanguageStr, String[] languageValues, String[] languageArray) {
        try {
            String languageSummary;
            if (TextUtils.isEmpty(selectedLanguageStr)) {
                languageSummary = ResourceUtils.getString(R.string.default_language);
            } else {
                int selectedLanguageIndex = findIndex(selectedLanguageStr, languageValues);
                String language;
                if (FileManagerUtils
                        .isValidArrayIndex(languageArray, selectedLanguageIndex))
                    language = languageArray[selectedLanguageIndex];
                else
                    language = ResourceUtils.getString(R.string.default_language);

                languageSummary = language + "--" + selectedLanguageStr;
            }

            return languageSummary;
        } catch (Exception ex) {
            return ResourceUtils.getString(R.string.default_language);
        }
    }


    /**
     * Opens a chooser for a mailto intent. The subject combines the subject prefix, the app name
     * and the current date-time. The body lists SDK level, release, manufacturer, model, language
     * and, when available, the app's versionCode. If building or starting the intent throws, for
     * example when no activity can handle it, a long toast with no_mail_app is shown instead.
     */
    public void sendFeedbackEmail(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@vendor.example", null));
            String subject = getString(R.string.email_chooser_title);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_prefix) + " " + getString(R.string.app_name) + " (" + getCurrentDateTime() + ")");

            // Each line ends with the system line separator read from the "line.separator"
            // property.
            String body = "SDK: " + Build.VERSION.SDK_INT + System.getProperty("line.separator")
                    + "RELEASE: " + Build.VERSION.RELEASE + System.getProperty("line.separator")
                    + "MANUFACTURER: " + Build.MANUFACTURER + System.getProperty("line.separator")
                    + "MODEL: " + Build.MODEL + System.getProperty("line.separator")
                    + "LOCALE: " + Locale.getDefault().getLanguage() + System.getProperty("line.separator");
            try {
                // A failed package lookup drops only the version line; the rest of the body is
                // still sent.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                body += "APP VERSION: " + pInfo.versionCode + System.getProperty("line.separator");
            } catch (Exception ex) {

            }

            // This separator line ends with two "\n" characters rather than the system line
            // separator used above.
            body += "------------------------\n\n";
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(intent, subject));
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.no_mail_app, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Formats the current time with the default date and time styles of the default locale, so the
     * subject text varies with the device locale.
     */
    public String getCurrentDateTime() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(new Date());
    }


    /**
     * Wraps setChecked between setting and clearing the event flag. If the lock checkbox's change
     * listener is called during setChecked, it sees a non-empty flag and returns true without
     * starting CustomPinActivity. Clearing the flag afterwards keeps it from lingering into a
     * later user click.
     */
    public void setCheckedSilently(CheckBx checkBox, boolean isChecked) {
        // Flag the change so that the change listener ignores it
        checkBox.setEventFlag("DO_NOT_FIRE_EVENT");
        checkBox.setChecked(isChecked);
        checkBox.setEventFlag(null);
    }
}
