/*
 * Base fragment for a cloud sign-in wizard page. onAttach requires an activity that implements
 * PageFragmentCallbacks, and onCreate uses the "key" argument to look up this page. onCreateView
 * inflates the layout, builds a CloudStatusPanel in bindViews and restores a device already stored
 * on the page. A tap on the status card either reports to CloudWizardActivity when signed in, or
 * waits one second and calls startLogin, which checks the network before calling the subclass's
 * performLogin. Subclasses report back through setDevice and the error helpers, which write
 * results into the page's data bundle.
 */
package com.cv.filemanager.addcloudwizard.common;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import bolts.Continuation;
import bolts.Task;

import com.cv.filemanager.addcloudwizard.CloudStatusPanel;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.addcloudwizard.onedrive.OneDriveSetupFragment;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileTasks;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.utils.FileManagerUtils;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import com.cv.filemanager.R;

public abstract class CloudLoginFragment extends Fragment {
    private String pageKey;
    private Page page;

    private PageFragmentCallbacks callbacks;

    /**
     * The last device given to setDevice; null until a sign-in succeeds or a stored device is
     * restored.
     */
    public UniqueStorageDevice device;
    CloudStatusPanel statusPanel;
    /**
     * Made visible only for OneDriveSetupFragment after setDevice, and hidden again by its own
     * click handler.
     */
    Button resetButton;

    public void setDevice(UniqueStorageDevice device){
        // Uses statusPanel, so it must run after bindViews; calling it before onCreateView throws
        // NullPointerException.
        this.device = device;
        // showSignedIn sets the title from R.string.cloud_connected. The status card click compares
        // against that same string, so after this a click goes to onStatusCardClicked instead of
        // starting a new login.
        statusPanel.showSignedIn(device.getAccountName());
        // The value is written first, then notifyDataChanged is called with the same key.
        page.getData().putParcelable("UNIQUE_STORAGE_DEVICE", device);
        page.notifyDataChanged("UNIQUE_STORAGE_DEVICE");
        if (this instanceof OneDriveSetupFragment){
            if (resetButton != null){
                resetButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public String getStoredString(String key) {
        // Casts to CloudWizardActivity, so any other host activity throws ClassCastException.
        CloudWizardActivity wizardActivity = (CloudWizardActivity)getActivity();

        // Pages are checked in order and the first page holding the key wins. The method returns
        // "" when no page has the key or the stored value is null. MediaFireLoginFragment reads
        // USERNAME_KEY and PWD_KEY this way.
        for (Page page : wizardActivity.getPages()) {
            if (page.getData().containsKey(key)) {
                return page.getData().getString(key, "");
            }
        }
        return "";
    }

    public void showErrorMessage(String errorMessage){

        statusPanel.showStatus(errorMessage);
        // Both error helpers set OPERATION_FAILED to true on this page; this class never sets it
        // back to false.
        page.getData().putBoolean("OPERATION_FAILED", true);


    }

    public void showFailureMessage(String errorMessage){

        statusPanel.showFailure(errorMessage);
        page.getData().putBoolean("OPERATION_FAILED", true);

    }


    public void showSuccessMessage(String successMessage){
        statusPanel.showSuccess(successMessage);
    }

    public void dismissProgress(){
        // Exceptions from closing the dialog are swallowed.
        try{
            statusPanel.dismissProgress();
        }catch (Exception err){}
    }



    public void showProgress(){
        statusPanel.showProgress();
    }

    /**
     * Hooks for subclasses: the page's logo, the sign-in action run by startLogin, and clearing
     * the form when reset is pressed.
     */
    public abstract int getIcon();
    public abstract void performLogin();
    public abstract void resetForm();


    public void startLogin() {
        // When offline, shows the no-network text in the error state and does not call
        // performLogin.
        if (!FileManagerUtils.isNetworkConnected()){
            statusPanel.showStatus(ResourceUtils.getString(R.string.no_network_connection));
        }else{
            performLogin();
        }

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the "key" argument set by the page's createFragment. onAttach must have run first,
        // or callbacks is null.
        pageKey = getArguments().getString("key");
        page = callbacks.onGetPage(pageKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_cloud_login, container, false);
        bindViews(rootView);

        //load an existing device for reviewing
        UniqueStorageDevice uniqueStorageDevice =
                page.getData().getParcelable("UNIQUE_STORAGE_DEVICE");
        // Restores the signed-in look when the page already holds a valid device, for example when
        // the view is rebuilt after the pager moves back to this page.
        if (isValidStorageDevice(uniqueStorageDevice)) {
            setDevice(uniqueStorageDevice);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        try {
            super.setMenuVisibility(visible);
            // A non-null statusPanel means the views are bound. When the page becomes hidden in
            // the pager, the soft keyboard is closed. Any exception, for example from a missing
            // view, is ignored.
            if (statusPanel != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                //hide all keyboards if page is not visible
                if (!visible) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        }catch (Exception err){}
    }

    /**
     * Calls startLogin on the UI thread after the given delay.
     */
    public void awaitThenStart(int millis) {
        // continueWith runs whether the sleep task succeeds or fails, so startLogin always runs,
        // on the UI thread.
        FileTasks.sleepAsync(millis).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) {
                startLogin();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    public void bindViews(View rootView) {


        final TextView titleView = (TextView) rootView.findViewById(R.id.cloud_setup_title);
        final CardView statusCard = (CardView) rootView.findViewById(R.id.card);
        resetButton = (Button) rootView.findViewById(R.id.reset_button);
        final TextView messageView = (TextView) rootView.findViewById(R.id.cloud_setup_details);
        ImageView iconView = (ImageView) rootView.findViewById(R.id.icon);
        iconView.setImageResource(getIcon());

        TextView cloudName = (TextView) rootView.findViewById(R.id.title);
        cloudName.setText(page.getTitle());

        statusPanel = new CloudStatusPanel(getActivity(), titleView, statusCard,
                messageView, ResourceUtils.getString(R.string.sign_in));

        statusCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusCard.setEnabled(false);
                // The title equals cloud_connected only after showSignedIn. Otherwise the card
                // shows the connecting text and a login starts after 1000 ms.
                if (TextUtils.equals(titleView.getText(), getString(R.string.cloud_connected))) {
                    ((CloudWizardActivity) getActivity()).onStatusCardClicked();
                } else {
                    titleView.setText(getString(R.string.connecting));
                    messageView.setText("");
                    awaitThenStart(1000);
                }
                statusCard.setEnabled(true);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the subclass form, returns the panel to idle with sign_in as the message
                // and hides the button. The device stored in the page data is left in place.
                resetForm();
                statusPanel.showSuccess(ResourceUtils.getString(R.string.sign_in));
                resetButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Like getStoredString, but only looks at pages whose getTitle() equals title. Returns "" when there
     * is no match.
     */
    public String getPageString(String key, String title) {
        CloudWizardActivity wizardActivity = (CloudWizardActivity)getActivity();

        for (Page page : wizardActivity.getPages()) {
            if (TextUtils.equals(title, page.getTitle())) {
                if (page.getData().containsKey(key)) {
                    return page.getData().getString(key, "");
                }
            }
        }
        return "";
    }

    public boolean getPageBoolean(String key, boolean defaultValue) {
        // Boolean version of getStoredString across all pages. Any exception, such as a host
        // activity that is not CloudWizardActivity, returns defaultValue.
        try {
            CloudWizardActivity wizardActivity = (CloudWizardActivity) getActivity();

            for (Page page : wizardActivity.getPages()) {

                if (page.getData().containsKey(key)) {
                    return page.getData().getBoolean(key, defaultValue);
                }

            }

        } catch (Exception err) {
        }
        return defaultValue;
    }

    /**
     * A stored device can be shown as signed in when it has a type and a unique id (token,
     * password, session or URL).
     */
    static boolean isValidStorageDevice(UniqueStorageDevice device) {
        return device != null && device.getType() != null
                && !TextUtils.isEmpty(device.getUniqueID());
    }

}
