package com.cv.filemanager.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.SMBConnection;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.utils.FileDialogUtils;
import com.cv.filemanager.utils.FileManagerUtils;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;

import jcifs.smb.SmbFile;

public class SmbConnectionDialog {

    /**
     * Holds the same object as activity; the constructor's cast means any context that is not a
     * MainActivity throws ClassCastException.
     */
    Context context;
    MainActivity activity;

    View dialogView;
    TextInputLayout nameLayout, ipLayout, domainLayout, usernameLayout;
    AppCompatEditText nameField, ipField, domainField, usernameField, passwordField;
    AppCompatCheckBox anonymousCheckBox;
    /**
     * Built once in the constructor and reused by the text watchers and by both positive-button
     * checks.
     */
    String nameError, domainError, ipError, usernameError;

    /**
     * May be null; every call site checks it before notifying.
     */
    ConnectionListener listener;

    public SmbConnectionDialog(Context context) {
        this.context = context;
        activity = (MainActivity) context;

        ipError = context.getString(R.string.s_smb_err_efm_smb_server) + " " + context.getString(R.string.s_err_empty);
        nameError = context.getString(R.string.s_smb_err_server_name) + " " + context.getString(R.string.s_err_empty);
        domainError = ResourceUtils.getString(R.string.s_smb_err_wrong) + " " + ResourceUtils.getString(R.string.s_domain);
        usernameError = ResourceUtils.getString(R.string.s_smb_err_wrong) + " " + ResourceUtils.getString(R.string.s_username);

    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public SmbFile buildSmbUrl(String[] values, boolean anonymous) {

        try {
            String ip = values[0];
            String domain = values[3];

            StringBuilder sb;
            sb = new StringBuilder();
            sb.append("smb://");

            if (!TextUtils.isEmpty(domain)) {
                // The ";" separator is appended before encoding, so it ends up as %3B. The "+"
                // replacement is needed because URLEncoder uses form encoding, which turns spaces
                // into "+".
                domain = URLEncoder.encode(domain + ";", "UTF-8").replace("+", "%20");
            } else {
                domain = "";
            }

            sb.append(domain);
            // Anonymous URLs carry no user:password@ part at all.
            if (!anonymous) {
                sb.append(URLEncoder.encode(values[1], "UTF-8").replace("+", "%20")).append(':')
                        .append(URLEncoder.encode(values[2], "UTF-8").replace("+", "%20")).append('@');
            }
            // The ip is appended without encoding, and the trailing slash makes the URL point at
            // the server root.
            sb.append(ip).append('/');
            return new SmbFile(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null argument means add mode; a non-null one pre-fills the fields and adds a Delete
     * button. In both modes Save builds a fresh SMBConnection from the fields rather than updating
     * the passed object.
     */
    public void showConnectionDialog(SMBConnection smbConnection) {

        boolean edit = true;
        if (smbConnection == null) {
            edit = false;
            smbConnection = new SMBConnection();
        }
        // A final copy is needed so the Delete callback can capture it, because smbConnection
        // itself is reassigned above.
        final SMBConnection fSmbConnection = smbConnection;

        dialogView = activity.getLayoutInflater().inflate(R.layout.dlg_smb_connection_info, null);
        nameLayout = dialogView.findViewById(R.id.smb_con_name_layout);
        ipLayout = dialogView.findViewById(R.id.smb_con_ip_layout);
        domainLayout = dialogView.findViewById(R.id.smb_con_domain_layout);
        usernameLayout = dialogView.findViewById(R.id.smb_con_username_layout);
        anonymousCheckBox = dialogView.findViewById(R.id.anonymous_checkbox);
        TextView instructions = dialogView.findViewById(R.id.smb_con_instructions);
        instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileDialogUtils.showErrorDialog(context);
            }
        });

        // connection name
        nameField = dialogView.findViewById(R.id.smb_con_name_field);
        nameField.setText(smbConnection.conName);

        // username
        usernameField = dialogView.findViewById(R.id.smb_con_username_field);
        usernameField.setText(smbConnection.getUsername());

        // password
        passwordField = dialogView.findViewById(R.id.smb_con_pwd_field);
        passwordField.setText(smbConnection.getPwd());

        // smb server ip
        ipField = dialogView.findViewById(R.id.smb_con_ip_field);
        ipField.setText(smbConnection.getIpAddr());

        // domain
        domainField = dialogView.findViewById(R.id.smb_con_domain_field);
        domainField.setText(smbConnection.getDomain());

        // Live check: an empty name shows the error, and setError("") clears it once text returns.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = nameField.getText().toString();

                if (name.length() == 0) {
                    nameLayout.setError(nameError);
                } else {
                    nameLayout.setError("");
                }
            }
        });

        ipField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String ip = ipField.getText().toString();

                if (ip.length() == 0) {
                    ipLayout.setError(ipError);
                } else {
                    ipLayout.setError("");
                }
            }
        });

        // A ";" is rejected because buildSmbUrl appends ";" as the separator between the domain
        // and the user.
        domainField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String domain = domainField.getText().toString();

                if (domain.contains(";")) {
                    domainLayout.setError(domainError);
                } else {
                    domainLayout.setError("");
                }
            }
        });

        // A ":" is rejected because ":" separates the user from the password in the built URL.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String username = usernameField.getText().toString();

                if (username.contains(":")) {
                    usernameLayout.setError(usernameError);
                } else {
                    usernameLayout.setError("");
                }
            }
        });

        // Only reacts to clicks, so the fields stay enabled until the box is first toggled.
        anonymousCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anonymousCheckBox.isChecked()) {
                    usernameField.setEnabled(false);
                    passwordField.setEnabled(false);
                } else {
                    usernameField.setEnabled(true);
                    passwordField.setEnabled(true);
                }
            }
        });

        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(activity);
        builder.setTitle(R.string.s_smb_connection);
        builder.setCustomView(dialogView);
        builder.withDivider(false);
        builder.withIconAnimation(true);
        builder.setHeaderColor(R.color.theme_accent);
        builder.withDarkerOverlay(true);
        builder.setStyle(Style.HEADER_WITH_TITLE);
        builder.withDialogAnimation(true);
        builder.setPositiveText(R.string.s_save);
        // Turning off auto-dismiss keeps the dialog open when validation fails, so every button
        // callback must dismiss it explicitly.
        builder.autoDismiss(false);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                String ip = ipField.getText().toString();
                String name = nameField.getText().toString();
                String domain = domainField.getText().toString();
                String username = usernameField.getText().toString();

                // the first invalid field gets the focus
                LinearLayout focusLayout = null;
                // All four checks always run so that every bad field shows its error, but only the
                // first in screen order (name, ip, domain, username) gets the focus.
                if (TextUtils.isEmpty(name)) {
                    nameLayout.setError(nameError);
                    focusLayout = nameLayout;
                }

                if (TextUtils.isEmpty(ip)) {
                    ipLayout.setError(ipError);
                    if (focusLayout == null) {
                        focusLayout = ipLayout;
                    }
                }

                if (domain.contains(";")) {
                    domainLayout.setError(domainError);
                    if (focusLayout == null) {
                        focusLayout = domainLayout;
                    }
                }

                if (username.contains(":")) {
                    usernameLayout.setError(usernameError);
                    if (focusLayout == null) {
                        focusLayout = usernameLayout;
                    }
                }

                if (focusLayout != null) {
                    focusLayout.requestFocus();
                    // Do not proceed
                    return;
                }

                SmbFile smbFile = null;
                String pwd = "";
                String user = "";

                // When anonymous, user and pwd stay "", so the saved connection stores empty
                // credentials whatever the fields contain.
                boolean anonymous = anonymousCheckBox.isChecked();
                if (anonymous) {
                    smbFile = buildSmbUrl(new String[]{ip, "", "", domain}, anonymous);
                } else {
                    user = username.replaceAll(" ", "\\ ");
                    pwd = passwordField.getText().toString();
                    smbFile = buildSmbUrl(new String[]{ip, user, pwd, domain}, anonymous);
                }

                // A null here means buildSmbUrl failed; the dialog stays open and shows no
                // message.
                if (smbFile == null) {
                    // Do not proceed
                    return;
                }

                // The stored domain is the raw field text, not the encoded form used in the URL.
                SMBConnection connection = new SMBConnection();
                connection.setIpAddr(ip);
                connection.setConName(name);
                connection.setUsername(user);
                connection.setPwd(pwd);
                connection.setDomain(domain);
                connection.setAnonym(anonymous);
                connection.setSmbPath(smbFile.getPath());

                // saveConnection swallows its own errors, so the refresh and dismiss below run
                // even if the database write failed.
                saveConnection(connection);
                if (listener != null) {
                    listener.onRefresh();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeText(R.string.s_close);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        // Only edit mode gets Delete, and it removes the original object that was passed in rather
        // than the edited field values.
        if (edit) {
            builder.setNeutralText(R.string.s_delete);
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    deleteConnection(fSmbConnection);
                    if (listener != null) {
                        listener.onDelete(fSmbConnection);
                    }
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }


    /**
     * Asks for credentials for an existing connection, which must be non-null because its ip is
     * read for the title. The name, ip and domain inputs are hidden, no text watchers are added,
     * and the credential fields start empty, so validation happens only on Connect.
     */
    public void showConnectionInfo(SMBConnection smbConnection) {

        // reuse the connection layout, asking only for the credentials
        dialogView = activity.getLayoutInflater().inflate(R.layout.dlg_smb_connection_info, null);
        nameLayout = dialogView.findViewById(R.id.smb_con_name_layout);
        ipLayout = dialogView.findViewById(R.id.smb_con_ip_layout);
        domainLayout = dialogView.findViewById(R.id.smb_con_domain_layout);
        usernameLayout = dialogView.findViewById(R.id.smb_con_username_layout);
        anonymousCheckBox = dialogView.findViewById(R.id.anonymous_checkbox);
        TextView instructions = dialogView.findViewById(R.id.smb_con_instructions);
        instructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileDialogUtils.showErrorDialog(context);
            }
        });

        // Both the layouts and their fields are set to GONE so that none of the hidden inputs
        // takes space.
        nameLayout.setVisibility(View.GONE);
        ipLayout.setVisibility(View.GONE);
        domainLayout.setVisibility(View.GONE);

        dialogView.findViewById(R.id.smb_con_name_field).setVisibility(View.GONE);

        dialogView.findViewById(R.id.smb_con_ip_field).setVisibility(View.GONE);
        dialogView.findViewById(R.id.smb_con_domain_field).setVisibility(View.GONE);

        // username
        usernameField = dialogView.findViewById(R.id.smb_con_username_field);
        usernameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        // password
        passwordField = dialogView.findViewById(R.id.smb_con_pwd_field);
        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        anonymousCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anonymousCheckBox.isChecked()) {
                    usernameField.setEnabled(false);
                    passwordField.setEnabled(false);
                } else {
                    usernameField.setEnabled(true);
                    passwordField.setEnabled(true);
                }
            }
        });

        MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.s_smb_connection_info) + " " + smbConnection.getIpAddr());
        builder.setCustomView(dialogView);
        builder.withDivider(false);
        builder.withIconAnimation(true);
        builder.setHeaderColor(R.color.theme_accent);
        builder.withDarkerOverlay(true);
        builder.setIcon(Integer.valueOf(R.drawable.ic_cancel_black_24dp));
        builder.setStyle(Style.HEADER_WITH_TITLE);
        builder.withDialogAnimation(true);
        builder.setPositiveText(R.string.s_connect);
        builder.autoDismiss(false);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                String username = usernameField.getText().toString();

                // Only the username can be invalid here, so focusLayout is either null or
                // usernameLayout.
                LinearLayout focusLayout = null;
                if (username.contains(":")) {
                    usernameLayout.setError(usernameError);
                    focusLayout = usernameLayout;
                }

                if (focusLayout != null) {
                    focusLayout.requestFocus();
                    // Do not proceed
                    return;
                }

                SmbFile smbFile = null;
                String pwd = "";
                // Reset so that an anonymous connect stores an empty username, just as the add
                // dialog does.
                username = "";

                boolean anonymous = anonymousCheckBox.isChecked();
                if (anonymous) {
                    // The ip and domain come from the stored connection, because their inputs are
                    // hidden.
                    smbFile = buildSmbUrl(new String[]{smbConnection.getIpAddr(), "", "",
                            smbConnection.getDomain()}, anonymous);
                } else {
                    username = usernameField.getText().toString();
                    username = username.replaceAll(" ", "\\ ");
                    pwd = passwordField.getText().toString();
                    String domain = smbConnection.getDomain();
                    smbFile = buildSmbUrl(new String[]{smbConnection.getIpAddr(),
                            username, pwd, domain}, anonymous);
                }

                if (smbFile == null) {
                    // Do not proceed
                    return;
                }

                // Mutates the caller's object in place, so any other reference to it sees the new
                // credentials and path.
                SMBConnection connection = smbConnection;
                connection.setUsername(username);
                connection.setPwd(pwd);
                connection.setAnonym(anonymous);
                connection.setSmbPath(smbFile.getPath());

                saveConnection(connection);
                if (listener != null) {
                    listener.onRefresh();
                    // onSave runs after onRefresh and receives the same mutated object; the
                    // add/edit dialog never calls onSave.
                    listener.onSave(connection);
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeText(R.string.s_close);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Adds or edits the row through the activity's dbHelper. Any exception is shown to the user
     * and printed, and nothing is returned, so callers cannot tell that the write failed.
     */
    public void saveConnection(SMBConnection smbConnection) {

        try {
            activity.dbHelper.addEditSMBConnection(smbConnection);
        } catch (Exception e) {
            FileManagerUtils.showMessage(activity, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }


    /**
     * Same error handling as saveConnection: failures are reported to the user and then swallowed.
     */
    public void deleteConnection(SMBConnection smbConnection) {
        try {
            activity.dbHelper.deleteSMBConnection(smbConnection);

        } catch (Exception e) {
            FileManagerUtils.showMessage(activity, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * onRefresh follows every successful Save or Connect, onSave only Connect in the credentials
     * dialog, and onDelete only the Delete button.
     */
    public interface ConnectionListener {
        void onRefresh();

        void onSave(SMBConnection smbConnection);

        void onDelete(SMBConnection smbConnection);

    }
}
