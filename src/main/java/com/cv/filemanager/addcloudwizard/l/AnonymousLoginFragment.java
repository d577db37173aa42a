/*
 * Adds an anonymous-login checkbox to the credentials form inherited from CredentialsFragment,
 * keeping its state as the "ANONIMOUS" boolean in the page's data. Checking it clears and disables
 * the username and password fields, and unchecking re-enables them. Either change is reported
 * through page.notifyDataChanged. On view creation the saved state is restored first, and the
 * listener is attached only afterwards through a one-second delayed post.
 */
package com.cv.filemanager.addcloudwizard.l;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.common.CredentialsFragment;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.SFMCheckBox;

public class AnonymousLoginFragment extends CredentialsFragment {

    SFMCheckBox anonymousCheckBox;

    /**
     * Any exception in either branch goes to ErrorReporter.getErrorMessage and is swallowed, so
     * notifyDataChanged at the end still runs whether the box was checked or unchecked.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new
            CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    if (isChecked) {
                        try {
                            // The text is wiped before the fields are disabled, so unchecking
                            // later re-enables empty fields that must be typed again.
                            usernameEdit.setText("");
                            passwordEdit.setText("");

                            usernameEdit.setEnabled(false);
                            passwordEdit.setEnabled(false);

                            page.getData().putBoolean("ANONIMOUS", true);
                        } catch (Exception ex) {

                            ErrorReporter.getErrorMessage(ex);

                        }
                    } else {
                        try {
                            usernameEdit.setEnabled(true);
                            passwordEdit.setEnabled(true);

                            page.getData().putBoolean("ANONIMOUS", false);
                        } catch (Exception ex) {
                            ErrorReporter.getErrorMessage(ex);
                        }


                    }
                    // Runs outside both try blocks; AnonymousLoginPage.isCompleted reads the same
                    // "ANONIMOUS" flag.
                    page.notifyDataChanged("ANONIMOUS");
                }
            };

    /**
     * Stores the page key under "key" in the fragment arguments; AnonymousLoginPage passes its own
     * getKey().
     */
    public static AnonymousLoginFragment newInstance(String key) {

        Bundle args = new Bundle();
        args.putString("key", key);
        AnonymousLoginFragment fragment = new AnonymousLoginFragment();
        fragment.setArguments(args);
        return fragment;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);
        anonymousCheckBox = (SFMCheckBox) root.findViewById(R.id.anonymous_checkbox);
        anonymousCheckBox.setVisibility(View.VISIBLE);

        // The listener is not attached yet, so this restore does not clear the fields or notify
        // the page.
        anonymousCheckBox.setChecked(page.getData().getBoolean("ANONIMOUS", false));

        // Because the listener did not run for the restore, the disabled state must be applied
        // here by hand.
        if (page.getData().getBoolean("ANONIMOUS",false)) {
            usernameEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
        }

        // The null checks cover onDestroy having already set anonymousCheckBox to null before this
        // runnable runs after 1000 ms.
        anonymousCheckBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (anonymousCheckBox != null && checkedChangeListener != null) {
                    anonymousCheckBox.setOnCheckedChangeListener(checkedChangeListener);
                }
            }
        }, 1000);


        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception here, such as a NullPointerException when onCreateView never assigned the
        // checkbox, is ignored.
        try {
            anonymousCheckBox.setOnCheckedChangeListener(null);
            anonymousCheckBox = null;

        } catch (Exception ex) {

        }
    }
}
