/*
 * Drives the status card on a cloud sign-in page. Each show method sets the card colour, the title
 * text and colour, and the message line for one state: error with a retry title, idle, or signed
 * in. A single ProgressDialog built in the constructor is shown by showProgress, closed by
 * dismissProgress and hidden by showSignedIn. The caller passes in views that are already
 * inflated, so the panel owns no layout and can only be built once those views exist.
 */
package com.cv.filemanager.addcloudwizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ResourceUtils;

public class CloudStatusPanel{

        ProgressDialog progressDialog;
        Activity activity;
        TextView titleView, messageView;
        String idleTitle;
        CardView statusCard;

        public CloudStatusPanel(Activity activity, TextView titleView, CardView statusCard,
                          TextView messageView, String idleTitle){
            this.activity = activity;
            this.titleView = titleView;
            this.statusCard = statusCard;
            this.messageView = messageView;
            this.idleTitle = idleTitle;

            // The dialog is built once per panel and reused by showProgress, dismissProgress and
            // showSignedIn.
            progressDialog  = new ProgressDialog(activity);
            progressDialog.setMessage(ResourceUtils.getString(R.string.connecting));
        }

        public void dismissProgress(){
            progressDialog.dismiss();
        }

        /**
         * Error state. The title becomes R.string.retry, so a later click on the card in
         * CloudLoginFragment does not match cloud_connected and starts a new login.
         */
        public void showStatus(String statusMessage){
            titleView.setText(R.string.retry);
            statusCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cloud_card_error));
            messageView.setText(statusMessage);
            titleView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }

        public void showFailure(String failureMessage) {
            // Reuses the error styling of showStatus with an empty message, then the next line
            // puts the generic something_went_wrong text in the message view.
            showStatus("");
            messageView.setText(R.string.something_went_wrong);
        }

        public void showSuccess(String successMessage) {
            // Returns the card to the idle look, with titleView showing idleTitle, the string
            // given to the constructor.
            statusCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cloud_card_idle));
            titleView.setTextColor(ContextCompat.getColor(activity, R.color.white));
            titleView.setText(idleTitle);
            messageView.setText(successMessage);
        }

        public void showSignedIn(String accountName) {
            if (progressDialog != null){
                // hide keeps the dialog object, so a later showProgress can show it again.
                progressDialog.hide();
            }
            // For an account "alex" the message is the signed_in_as text, one space, then "alex".
            String accountMsg = ResourceUtils.getString(R.string.signed_in_as) + " " + accountName;
            messageView.setText(accountMsg);
            statusCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.cloud_card_connected));
            titleView.setText(ResourceUtils.getString(R.string.cloud_connected));
            titleView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }

        public void showProgress(){
            try{
                // Clears the message first. Any exception from showing the dialog is swallowed, so
                // a progress display failure does not stop the login that follows.
                messageView.setText("");
                progressDialog.show();
            }catch(Exception err){}
        }


    }
