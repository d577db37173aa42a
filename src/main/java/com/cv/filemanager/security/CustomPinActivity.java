/*
 * Runs the PIN screen as a small state machine. The launch type picks the first step; each entry
 * is checked for format and then moves through the current, new and confirm steps. The last step
 * calls PinLock to check, set or clear the PIN, then finishes with RESULT_OK. The ok button and
 * the keyboard's done action both go through submit, which reads and changes the type and step
 * fields. Neither field is saved, so after recreation the screen starts again from the intent's
 * type.
 */
package com.cv.filemanager.security;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.LocaleHelper;

/**
 * Enters a PIN. The int extra "type" says what for: {@link #TYPE_ENABLE} sets a new PIN (asked
 * twice), {@link #TYPE_DISABLE} removes it after the current PIN, {@link #TYPE_CHANGE} asks the
 * current PIN and then the new one twice, {@link #TYPE_UNLOCK} checks the PIN when the app comes
 * back (see {@link PinLock}). The result is RESULT_OK once the operation is done; back cancels,
 * except on the unlock screen, where back only sends the app to the background.
 */
public class CustomPinActivity extends AppCompatActivity {

    public static final String EXTRA_TYPE = "type";
    public static final int TYPE_ENABLE = 0;
    public static final int TYPE_DISABLE = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_UNLOCK = 4;

    /** PINs are 4 to 8 digits. */
    static final int MIN_LENGTH = 4;

    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private int type;
    private int step;
    /**
     * Holds the first entry of the new PIN between the new and confirm steps. It is cleared when
     * the two entries differ.
     */
    private String newPin;

    private TextView titleView;
    private TextView errorView;
    private EditText input;

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the saved app language before any resource is read, so titles and errors show in
        // it.
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_pin);
        titleView = findViewById(R.id.pin_title);
        errorView = findViewById(R.id.pin_error);
        input = findViewById(R.id.pin_input);
        Button ok = findViewById(R.id.pin_ok);

        // With no type given, the screen acts as the unlock screen.
        type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_UNLOCK);
        // Only enabling skips the current-PIN step; disable, change and unlock all begin by
        // checking the stored PIN.
        step = type == TYPE_ENABLE ? STEP_NEW : STEP_CURRENT;
        if (type == TYPE_ENABLE && PinLock.isPinSet()) {
            // Enabling over an existing PIN must prove the old one first, as a change does.
            type = TYPE_CHANGE;
            step = STEP_CURRENT;
        }
        showStep();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(input.getText().toString());
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits. Other editor actions return false so the keyboard
                // handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit(input.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    private void showStep() {
        int title;
        if (step == STEP_NEW) {
            title = R.string.pin_enter_new;
        } else if (step == STEP_CONFIRM) {
            title = R.string.pin_confirm_new;
        } else {
            title = R.string.pin_enter_current;
        }
        titleView.setText(title);
        input.setText("");
    }

    private void showError(int message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        // The field is cleared after an error too. The error stays visible until an entry with a
        // valid format is submitted.
        input.setText("");
    }

    /**
     * Takes the entered PIN for the current step.
     */
    void submit(String pin) {
        // Format is checked before any step. Empty, fewer than four characters or any non-digit
        // all give the same error; e.g. "12a4" is refused without touching the stored PIN.
        if (TextUtils.isEmpty(pin) || pin.length() < MIN_LENGTH || !TextUtils.isDigitsOnly(pin)) {
            showError(R.string.pin_too_short);
            return;
        }
        errorView.setVisibility(View.GONE);
        switch (step) {
            case STEP_CURRENT:
                if (!PinLock.checkPin(pin)) {
                    showError(R.string.pin_wrong);
                    return;
                }
                if (type == TYPE_DISABLE) {
                    PinLock.clearPin();
                    done();
                } else if (type == TYPE_UNLOCK) {
                    PinLock.onUnlocked();
                    done();
                } else {
                    // Only TYPE_CHANGE reaches this branch, including an enable that onCreate
                    // turned into a change.
                    step = STEP_NEW;
                    showStep();
                }
                break;
            case STEP_NEW:
                newPin = pin;
                step = STEP_CONFIRM;
                showStep();
                break;
            case STEP_CONFIRM:
                // A mismatch discards the first entry and returns to the new step, so both entries
                // are asked again.
                if (!pin.equals(newPin)) {
                    newPin = null;
                    step = STEP_NEW;
                    showStep();
                    showError(R.string.pin_mismatch);
                    return;
                }
                PinLock.setPin(pin);
                // Setting a PIN also counts as unlocking, so the lock does not ask for the PIN
                // just set when the previous screen resumes.
                PinLock.onUnlocked();
                done();
                break;
        }
    }

    private void done() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The unlock screen cannot be dismissed: back moves the whole task behind other apps and
        // leaves the lock in place.
        if (type == TYPE_UNLOCK) {
            moveTaskToBack(true);
            return;
        }
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
