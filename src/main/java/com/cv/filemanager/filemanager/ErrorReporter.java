/*
 * Turns exceptions from file, cloud, copy and archive work into dialogs or message text, and
 * decides which ones are sent to Crashlytics. showErrorForFile picks a reaction by exception type
 * and stays silent for interrupted work. The getXxxMessage methods return text for the caller to
 * show. An SFMException is reported only when its shouldReport flag is set, while other exceptions
 * are reported whenever they reach a reporting branch. Context strings are logged to Crashlytics
 * before the exception so they go with its report.
 */
package com.cv.filemanager.filemanager;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.exceptions.AuthException;
import com.cv.filemanager.exceptions.SAFPermissionException;
import com.cv.filemanager.operation.ArchiveExtractIntentService;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.utils.FileManagerUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

/**
 * A centralized point for all errors and exception handling stuff.
 */
public class ErrorReporter {

    /**
     * A generic error handler for all errors related to file access,
     * (non)-existance etc. Subclasses of {@link SFMException SFMExceptions}
     * are handled specifically
     *
     * @param c   the {@link Activity} in which executed
     * @param e   the exception
     * @param abs optional {@link AbstractFileSystem} in which the error occurred, if known
     */
    public static void showError(Activity c, Exception e, AbstractFileSystem abs) {
        // Same handling as showErrorForFile, but with no current file, so no file context is
        // logged.
        showErrorForFile(c, e, abs, null);
    }

    /**
     * Passing a null log reports only the exception itself; a null e yields the generic failed
     * string.
     */
    public static String getErrorMessage(Throwable e) {
        return getMessageAndLog(e, null);
    }

    /**
     * Branch order matters: the specific types are tested before the generic SFMException and
     * catch-all branches, so a ContactReadPermissionException gets the permission dialog rather
     * than a plain message.
     */
    public static void showErrorForFile(Activity c, Exception e, AbstractFileSystem abs, SFile currFile) {

        if (e instanceof GooglePlayServicesAvailabilityIOException) {
            FileManagerUtils.showSimpleDialog(c, ResourceUtils.getString(R.string.gms_error));
        } else if ((e instanceof UserRecoverableAuthIOException)
                || (e instanceof AuthException)) {
            // With no known device there is no storage to edit, so only the sign-in failure dialog
            // is shown.
            if (abs != null && abs.getDevice() != null) {
                // let the user edit the storage
                StorageDialogs.showEditStorageDialog(c, abs.getDevice());
            } else {
                FileManagerUtils.showSimpleDialog(c, ResourceUtils.getString(R.string.sign_in_fail));
            }
        } else if (e instanceof SAFPermissionException) {
            // no message is shown for a missing SAF permission
        } else if (e instanceof SFMException.ContactReadPermissionException) {
            showContactPermissionDialog(c, e);
        } else if (e instanceof SFMException) {
            String msg = e.getMessage();

            if (TextUtils.isEmpty(msg)) {
                msg = ResourceUtils.getString(R.string.failed);
            }
            // For an SFMException only its cause is checked; an interrupted cause means no dialog
            // and no report.
            if(isInterruptedException(e.getCause())){
                return;
            }

            FileManagerUtils.showSimpleDialog(c, msg);

            // With shouldReport false the user still sees msg but nothing is sent; when it is
            // true, the context lines are logged first so they accompany the report.
            if (((SFMException) e).shouldReport) {
                // send information to Crashlytics
                if (currFile != null) {
                    Crashlytics.log("currentFile:" + currFile.getLogInfo().toString());
                }
                if (abs != null) {
                    Crashlytics.log(abs.toLogJson().toString());
                }

                Crashlytics.logException(e);
            }

        } else {
            // Unlike the SFMException branch, e itself is checked here; anything not interrupted
            // always gets the generic dialog and a report.
            if(isInterruptedException(e)){
                return;
            }
            FileManagerUtils.showSimpleDialog(c, ResourceUtils.getString(R.string.failed));

            // send information to Crashlytics
            if (currFile != null) {
                Crashlytics.log("currentFile:" + currFile.getLogInfo().toString());
            }
            if (abs != null) {
                Crashlytics.log(abs.toLogJson().toString());
            }

            // dump Exception to Firebase Crashlytics
            Crashlytics.logException(e);
        }

    }

    /**
     * Checks cause for InterruptedException or InterruptedIOException, but its direct cause only
     * for InterruptedException. So an IOException wrapping an InterruptedException gives true, one
     * wrapping an InterruptedIOException gives false, and null gives false.
     */
    public static boolean isInterruptedException(Throwable cause){
           if(cause==null){
               return false;
           }

        if(cause instanceof InterruptedException
                || cause instanceof InterruptedIOException){
         return true;
        }

        if(cause.getCause()!=null
                && cause.getCause() instanceof InterruptedException){
            return true;
        }

        return false;
    }

    /**
     * Reports as a side effect and returns text for the user. Example: an SFMException with
     * shouldReport false and an empty message sends nothing and returns the failed string. A plain
     * IOException with message "x" logs log if it is non-empty, reports the exception and returns
     * "x".
     */
    public static String getMessageAndLog(Throwable e, String log) {
        String msg;
        if ( e == null ) {
            msg = ResourceUtils.getString(R.string.failed);
            return msg;
        }
        if (e instanceof SFMException) {
            msg = e.getMessage();
            if (((SFMException) e).shouldReport) {
                if (!TextUtils.isEmpty(log)) {
                    Crashlytics.log(log);
                }

                Crashlytics.logException(e);
            }
        } else {
            if (!TextUtils.isEmpty(log)) {
                Crashlytics.log(log);
            }
            msg = e.getMessage();
            Crashlytics.logException(e);
        }
        if (TextUtils.isEmpty(msg)) {
            msg = ResourceUtils.getString(R.string.failed);
        }
        return msg;
    }

    /**
     * Reports through SFMException.fromCopyRequest so the copy request is part of the report, with
     * the raw message logged first. The message is returned unchanged.
     */
    public static String getCopyErrorMessage(Exception e, CopyIntentService.CopyRequest cr) {
        String msg;
        if ( e == null ) {
            msg = ResourceUtils.getString(R.string.failed);
            return msg;
        }
        String log = e.getMessage();

        if (e instanceof SFMException) {
            msg = e.getMessage();
            if (((SFMException) e).shouldReport) {
                Crashlytics.log(msg);

                Crashlytics.logException(SFMException.fromCopyRequest(cr, e));
            }
        } else {
            msg = e.getMessage();
            Crashlytics.log(msg);
            Crashlytics.logException(SFMException.fromCopyRequest(cr, e));
        }
        return msg;
    }

    /**
     * Matches the archive library's message text in a fixed order. EOCD and not-a-zip errors are
     * wrapped in an SFMException built with false and returned through getErrorMessage. Encryption
     * and missing-file errors go through getMessageAndLog with op's log info. Too-short, empty and
     * wrong-password archives return text without reporting. Anything else falls through to
     * getMessageAndLog with op's log info.
     */
    public static String getArchiveErrorMessage(Throwable e, ArchiveExtractIntentService.ExtractOperation op) {
        String msg;
        if ( e == null ) {
            msg = ResourceUtils.getString(R.string.failed);
            return msg;
        }
        msg = e.getMessage();

        String understand = ResourceUtils.getString(R.string.understand_zip_file_error_info);

        // No end of central directory signature
        if (FileManagerUtils.containsIgnoreCase(msg, "End Of Central Directory signature not found")
                || FileManagerUtils.containsIgnoreCase(msg, "EOCD")) {
            msg = "Can not find the line of code that signals the end of the archive, so either :\nThe archive is may be corrupted or It is not a archive file." + "\n" + understand;
            SFMException ex = new SFMException(msg, e, false);
            return getErrorMessage(ex);
        }

        if (FileManagerUtils.containsIgnoreCase(msg, "Not a zip archive")) {
            SFMException ex = new SFMException(ResourceUtils.getString(R.string.zip_is_not_correct_format_info), e, false);
            return getErrorMessage(ex);
        }
        // Encrypted ZIP files not supported
        if (FileManagerUtils.containsIgnoreCase(msg, "encrypted ZIP entry not supported")) {
            msg = "The archive's encryption is not supported." + "\n" + understand;
            SFMException ex = new SFMException(msg, e, true);
            return getMessageAndLog(ex, op.getLogInfo().toString());
        }

        // file not found
        if (e instanceof FileNotFoundException) {
            // getArchivePath may return an empty string, so this message still builds when the
            // archive path cannot be read.
            SFMException sfmException = SFMException.fileNotFound(getArchivePath(op), e);
            return getMessageAndLog(sfmException, op.getLogInfo().toString());
        }
        // file too short
        if (FileManagerUtils.containsIgnoreCase(msg, "File too short to be a zip file")
                || FileManagerUtils.containsIgnoreCase(msg, "Empty zip archive")) {

            return ResourceUtils.getString(R.string.zip_is_empty_info) + "\n" + understand;
        }
        if (FileManagerUtils.containsIgnoreCase(msg, "Wrong Password")) {
            return ResourceUtils.getString(R.string.archive_extract_wrong_password);
        }

        return getMessageAndLog(e, op.getLogInfo().toString());
    }

    /**
     * Prefixes the path with a newline so it can be appended to a message. Any failure reading
     * op.archive or its path, such as a null archive, gives an empty string.
     */
    private static String getArchivePath(ArchiveExtractIntentService.ExtractOperation op) {
        try {
            return "\n " + op.archive.getPath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The dialog is non-cancelable, so the user must pick Grant or Cancel. Grant requests
     * READ_CONTACTS with request code 101, which the activity receives in its permission-result
     * callback. Any failure while building or showing the dialog, including a null e, is swallowed
     * and nothing is shown.
     */
    public static void showContactPermissionDialog(final Activity activity, Exception e) {
        if (activity == null) {
            return;
        }
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setMessage(e.getMessage());
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                101);
                    } catch (Exception ignored) {

                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();

        } catch (Exception ignored) {

        }
    }

}
