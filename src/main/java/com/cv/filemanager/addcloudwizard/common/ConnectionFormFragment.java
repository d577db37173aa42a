/*
 * onAttach ties the fragment to both the page callbacks and the wizard model, and onDetach removes
 * it from the model. bindViews fills each field from the page bundle before watchInputs attaches
 * the listeners, so the restored text does not trigger notifyDataChanged. After that, every edit
 * goes through a watcher into the page. When the protocol page changes, onPageDataChanged writes a
 * default port into portField, and the port watcher then copies it into PORT.
 */
package com.cv.filemanager.addcloudwizard.common;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.filemanager.ResourceUtils;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import com.cv.filemanager.R;

/**
 * Form for host, port and connection name. Each edit is written to the page at once under
 * HOST_NAME, PORT and CONNECTION_NAME. It also listens to the activity's wizard model so it can
 * set a default port when the protocol choice changes.
 */
public class ConnectionFormFragment extends Fragment implements ModelCallbacks {

    private String pageKey;

    private PageFragmentCallbacks callbacks;
    private ConnectionPage page;

    /**
     * Set in bindViews; onPageDataChanged writes to portField.
     */
    EditText hostField,portField, nameField;
    private com.tech.freak.wizardpager.model.AbstractWizardModel wizardModel;

    public void watchInputs(){
        // Each watcher only acts in afterTextChanged, storing the full current text, or null for a
        // null Editable. The before and on callbacks are empty.
        hostField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                page.getData().putString("HOST_NAME",
                        editable != null ? editable.toString() : null);
                // After writing, notifyDataChanged is called with the key, as for PORT and the name.
                page.notifyDataChanged("HOST_NAME");
            }
        });

        portField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                page.getData().putString("PORT",
                        editable != null ? editable.toString() : null);
                page.notifyDataChanged("PORT");
            }
        });

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                page.getData().putString("CONNECTION_NAME",
                        editable != null ? editable.toString() : null);
                page.notifyDataChanged("CONNECTION_NAME");
            }
        });

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) activity;

        // The activity must also implement ModelCallbacks, or a ClassCastException follows. This pairs
        // with unregisterListener in onDetach.
        wizardModel = ((ModelCallbacks)activity).getWizardModel();
        wizardModel.registerListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageKey = getArguments().getString("key");
        // The page found for this key must be a ConnectionPage, or the cast throws
        // ClassCastException.
        page = (ConnectionPage) callbacks.onGetPage(pageKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_connection_form, container, false);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        // Undoes the registerListener made in onAttach.
        wizardModel.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void bindViews(View rootView){
        //title
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(page.getTitle());

        hostField = (EditText) rootView.findViewById(R.id.host_field);
        // Fields are filled before watchInputs runs, so these setText calls write nothing back to
        // the page.
        hostField.setText(page.getData().getString("HOST_NAME"));
        portField = (EditText) rootView.findViewById(R.id.port_field);
        portField.setText(page.getData().getString("PORT"));
        nameField = (EditText) rootView.findViewById(R.id.name);
        nameField.setText(page.getData().getString("CONNECTION_NAME"));
        watchInputs();
    }

    @Override
    public com.tech.freak.wizardpager.model.AbstractWizardModel getWizardModel() {
        // Returns the model taken from the activity in onAttach.
        return wizardModel;
    }

    @Override
    public void onPageTreeChanged() {

    }

    @Override
    public void onPageDataChanged(Page changedPage, String key) {
        // Reacts only to the page whose title is R.string.transport_protocol.
        if (TextUtils.equals(changedPage.getTitle(), ResourceUtils.getString(R.string.transport_protocol))){
            // Reads the value stored under the changed key. "HTTP" gives 80 and "HTTPS" gives 443;
            // any other value leaves the port as typed. Because the watcher is attached, this
            // setText also updates PORT in the page.
            String selected = changedPage.getData().getString(key);
            //default port for the selected protocol
            if (TextUtils.equals(selected, "HTTP")){
                portField.setText("80");
            }else if (TextUtils.equals(selected, "HTTPS")){
                portField.setText("443");
            }
        }
    }
}
