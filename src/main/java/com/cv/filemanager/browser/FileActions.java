/*
 * Opens, shares, returns and compresses files on behalf of a FileBrowserFragment, and shows
 * dialogs that create files and folders. Each single-file action asks the fragment's current file
 * system whether the file is accessible. If it is, the action works on a uri or java.io.File
 * directly; if not, it hands the file to CloudDownloadLauncher with an action name string. Pick
 * results go back to the calling app through MainActivity.setResult followed by finish, with uris
 * turned into FileProvider content uris and read permission granted. Compression runs from
 * showCompressDialog through tryCompressLocal to startCompress, which either starts
 * ArchiveIntentService with a progress dialog or stores a pending ArchiveRequest on MainActivity
 * and asks the user for a folder.
 */
package com.cv.filemanager.browser;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.dialogs.ArchiveProgressDialog;
import com.cv.filemanager.files.FileOpener;
import com.cv.filemanager.files.FileProviderUtils;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileDialogs;
import com.cv.filemanager.filemanager.FileTasks;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.FileWrapper;
import com.cv.filemanager.filemanager.MediaScanFinishedEvent;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.operation.ArchiveIntentService;
import com.cv.filemanager.operation.CloudDownloadLauncher;
import com.cv.filemanager.utils.FileManagerUtils;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

import bolts.Continuation;
import bolts.Task;

/**
 * Actions that can be started on files eg. sharing, opening,...
 *
 */
public class FileActions {
    /**
     * The fragment whose current file system (getCurrentState), navigation history and
     * MainActivity the instance methods read on each call; it is set once by the constructor.
     */
    FileBrowserFragment owner;

    public FileActions(FileBrowserFragment owner) {
        this.owner = owner;
    }

    /**
     * Shows a name-input dialog and, on OK, creates the file under parent in fileSystem. The
     * refresh flag picks the event posted on success: true posts MediaScanFinishedEvent, false
     * posts a FileWrapper around the new SFile.
     */
    void showCreateFileDialog(final AbstractFileSystem fileSystem, final SFile parent,
                              final boolean refresh) {
        LayoutInflater factory = owner.getMainActivity().getLayoutInflater();
        final View view = factory.inflate(R.layout.input_dialog_layout, null);
        final EditText editText = (EditText) view.findViewById(R.id.filename);

        final MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(owner.getMainActivity());
        builder.setTitle(owner.getMainActivity().getResources().getString(R.string.create_file_title));
        builder.setPositiveText(owner.getMainActivity().getResources()
                .getString(R.string.ok_action));
        builder.setNegativeText(owner.getMainActivity().getResources()
                .getString(R.string.cancel_action));
        builder.setHeaderColor(R.color.red_500);
        builder.setIcon(Integer.valueOf(R.drawable.ic_content_add_circle_outline_grey600_24dp));
        builder.setCustomView(view);
        builder.withDivider(true);
        builder.withDialogAnimation(true);
        builder.withDarkerOverlay(true);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                final String newFileName = editText.getText().toString();
                // TextUtils.isEmpty rejects only null and "", so a name made only of spaces still
                // reaches createFileAsync.
                if (!TextUtils.isEmpty(newFileName)) {

                    // The continuation runs on Task.UI_THREAD_EXECUTOR, so the error dialog, the
                    // message and the EventBus post all happen on the main thread.
                    FileTasks.createFileAsync(fileSystem, parent,
                            newFileName).continueWith(new Continuation<SFile, Object>() {
                        @Override
                        public Object then(Task<SFile> task) {
                            // Within this branch, task.getError() may be null, and a generic error toast
                            // covers that case.
                            if (task.isFaulted()) {
                                Exception error = task.getError();
                                if (error != null) ErrorReporter.showError(owner.getActivity(), error, fileSystem);
                                else
                                    FileManagerUtils.showMessage(owner.getActivity(), ResourceUtils.getString(R.string.error));


                                return null;
                            } else {
                                if (refresh) {
                                    EventBus.getDefault().post(new MediaScanFinishedEvent());
                                } else {
                                    EventBus.getDefault().post(new FileWrapper(task.getResult()));
                                }
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                } else {
                    StorageDialogs.showMessage(owner.getMainActivity(), owner.getResources().getString(R.string.enter_name), null);

                }
                // Runs right after the async create is started, without waiting for it, and also
                // after the empty-name message, so the dialog closes in both cases and the user
                // must reopen it to try again.
                dialog.dismiss();
            }
        });
        builder.build().show();
    }


    /**
     * Shows the "open as" chooser for a file the current file system can reach. Otherwise it
     * starts a download tagged "FILE_OPEN_WITH_ACTION", passing the folder currently shown in the
     * history. Any exception on either path becomes an error dialog with ErrorReporter's message.
     */
    public void openFileWith(SFile file) {
        try {
            // A LocalFileSystem resolves the path itself. Other file systems that hold the file
            // locally supply their copy of it; both go through toJavaFile.
            if (owner.getCurrentState().isAccessible(file)) {
                if (owner.getCurrentState() instanceof LocalFileSystem) {
                    File openedFile = ((LocalFileSystem) owner.getCurrentState()).toJavaFile(file);
                    FileOpener.showOpenAsDialog(openedFile, owner.getMainActivity());
                } else {
                    File openedFile = owner.getCurrentState().toJavaFile(file);
                    FileOpener.showOpenAsDialog(openedFile, owner.getMainActivity());
                }
            } else {
                CloudDownloadLauncher.downloadFile(owner.getMainActivity(), owner.getCurrentState(), file, owner.getHistory().getCurrentFile(), "FILE_OPEN_WITH_ACTION");
            }
        } catch (Exception e) {
            String message = ErrorReporter.getErrorMessage(e);
            StorageDialogs.showMessage(owner.getMainActivity(), ResourceUtils.getString(R.string.error), message);
        }
    }

    /**
     * Answers a single-file pick request. On a LocalFileSystem the file's uri goes to
     * setPickedUri. Other accessible file systems give a java.io.File, which goes to
     * setPickedFile. An unreachable file is downloaded with the tag "FILE_RETURN_INTENT_ACTION".
     * Both direct paths finish the activity.
     */
    public void returnFile(SFile file) {
        try {
            if (owner.getCurrentState().isAccessible(file)) {
                if (owner.getCurrentState() instanceof LocalFileSystem) {
                    Uri uri = owner.getCurrentState().getUri(file);
                    setPickedUri(owner.getMainActivity(), uri);
                } else {
                    File openedFile = owner.getCurrentState().toJavaFile(file);
                    setPickedFile(owner.getMainActivity(), openedFile);
                }
            } else {
                CloudDownloadLauncher.downloadFile(owner.getMainActivity(), owner.getCurrentState(), file, owner.getHistory().getCurrentFile(), "FILE_RETURN_INTENT_ACTION");
            }

        } catch (Exception e) {
            String message = ErrorReporter.getErrorMessage(e);
            StorageDialogs.showMessage(owner.getMainActivity(), ResourceUtils.getString(R.string.error), message);
        }
    }

    /**
     * Shares one file through the same list-based shareUris call used by shareFiles, so the single
     * uri is wrapped in a one-element list. A file that is not accessible is downloaded under the
     * tag "FILE_SHARE_ACTION".
     */
    public void shareFile(SFile file) {
        try {
            if (owner.getCurrentState().isAccessible(file)) {
                // content:// uri to support >=android N
                ArrayList<Uri> uris = new ArrayList<>();
                uris.add(owner.getCurrentState().getUri(file));
                owner.fileDialogUtils.shareUris(uris, owner.getMainActivity());
            } else {
                CloudDownloadLauncher.downloadFile(owner.getMainActivity(), owner.getCurrentState(), file, owner.getHistory().getCurrentFile(), "FILE_SHARE_ACTION");
            }
        } catch (Exception e) {
            String message = ErrorReporter.getErrorMessage(e);
            StorageDialogs.showMessage(owner.getMainActivity(), ResourceUtils.getString(R.string.error), message);
        }
    }

    /**
     * Mirrors showCreateFileDialog, but calls createDirectoryAsync and uses the folder_empty_name
     * message. On success it also shows a folder_created toast after posting the event. It gets
     * its inflater from the LAYOUT_INFLATER_SERVICE system service, not from the activity.
     */
    void showCreateFolderDialog(final AbstractFileSystem fileSystem, final SFile parent,
                                final boolean refresh) {
        LayoutInflater factory = (LayoutInflater) owner.getMainActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.input_dialog_layout, null);
        final EditText editText = (EditText) view.findViewById(R.id.filename);

        final MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(owner.getMainActivity());
        builder.setTitle(owner.getMainActivity().getResources().getString(R.string.create_folder_title));
        builder.setPositiveText(owner.getMainActivity().getResources()
                .getString(R.string.ok_action));
        builder.setNegativeText(owner.getMainActivity().getResources()
                .getString(R.string.cancel_action));
        builder.setHeaderColor(R.color.red_500);
        builder.setIcon(Integer.valueOf(R.drawable.ic_create_new_folder_grey600_24dp));
        builder.setCustomView(view);
        builder.withDivider(true);
        builder.withDialogAnimation(true);
        builder.withDarkerOverlay(true);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                final String newFolderName = editText.getText().toString();
                if (!TextUtils.isEmpty(newFolderName)) {

                    FileTasks.createDirectoryAsync(fileSystem, parent,
                            newFolderName).continueWith(new Continuation<SFile, Object>() {
                        @Override
                        public Object then(Task<SFile> task) {
                            // A faulted task may carry a null error, which falls back to a generic
                            // error message; either way no event is posted and no toast is shown.
                            if (task.isFaulted()) {
                                Exception error = task.getError();
                                if (error != null) ErrorReporter.showError(owner.getActivity(), error, fileSystem);
                                else
                                    FileManagerUtils.showMessage(owner.getActivity(), ResourceUtils.getString(R.string.error));


                                return null;
                            } else {
                                if (refresh) {
                                    EventBus.getDefault().post(new MediaScanFinishedEvent());
                                } else {
                                    EventBus.getDefault().post(new FileWrapper(task.getResult()));
                                }

                                Toast.makeText(owner.getMainActivity(), ResourceUtils.getString(R.string.folder_created), Toast.LENGTH_SHORT).show();

                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                } else {
                    StorageDialogs.showMessage(owner.getMainActivity(), owner.getResources().getString(R.string.folder_empty_name), null);

                }
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Same flow as openFileWith, but FileOpener.openFile opens the file directly instead of
     * showing a chooser. Its download tag, "FILE_OPEN_ACTION", is the same one that openFileUri
     * uses.
     */
    public void openFile(SFile file) {
        try {
            if (owner.getCurrentState().isAccessible(file)) {
                if (owner.getCurrentState() instanceof LocalFileSystem) {
                    File openedFile = ((LocalFileSystem) owner.getCurrentState()).toJavaFile(file);
                    FileOpener.openFile(openedFile, owner.getMainActivity());
                } else {
                    File openedFile = owner.getCurrentState().toJavaFile(file);
                    FileOpener.openFile(openedFile, owner.getMainActivity());
                }
            } else {
                CloudDownloadLauncher.downloadFile(owner.getMainActivity(), owner.getCurrentState(), file, owner.getHistory().getCurrentFile(), "FILE_OPEN_ACTION");
            }
        } catch (Exception e) {
            String message = ErrorReporter.getErrorMessage(e);
            StorageDialogs.showMessage(owner.getMainActivity(), ResourceUtils.getString(R.string.error), message);
        }
    }

    /**
     * Answers a multi-file pick request, and only on API 16 (JELLY_BEAN) or later; on older
     * versions it does nothing. The loop stops at the first non-local file, and then the whole
     * list, local files included, goes to downloadFiles.
     */
    public void pickFiles(ArrayList<SFile> files) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            boolean allLocal = true;
            ArrayList<Uri> uris = new ArrayList<>();
            for (SFile file : files) {
                if (file.isLocal()) {
                    // If getUri throws, the trace is printed and that file is left out. For
                    // example, if the second of three local files fails, two uris are returned; if
                    // every file fails, setResultUris receives an empty list and cancels.
                    try {
                        uris.add(owner.getCurrentState().getUri(file));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    allLocal = false;
                    break;
                }
            }
            if (allLocal) {
                setResultUris(owner.getMainActivity(), uris);
            } else {
                CloudDownloadLauncher.downloadFiles(owner.getMainActivity(), owner.getCurrentState(), files, owner.getHistory().getCurrentFile(), "FILE_MULTI_RETURN_INTENT_ACTION");
            }

        }
    }

    /**
     * Uses the same all-or-nothing scan as pickFiles, without the API check. An exception from
     * getUri drops just that file from the share. One non-local file sends the whole selection to
     * downloadFiles under "FILE_SHARE_ACTION".
     */
    public void shareFiles(ArrayList<SFile> files) {
        boolean allLocal = true;
        ArrayList<Uri> uris = new ArrayList<>();
        for (SFile file : files) {
            if (file.isLocal()) {
                try {
                    uris.add(owner.getCurrentState().getUri(file));
                } catch (Exception e) {
                }

            } else {
                allLocal = false;
                break;
            }
        }
        if (allLocal) {
            owner.fileDialogUtils.shareUris(uris, owner.getMainActivity());
        } else {
            CloudDownloadLauncher.downloadFiles(owner.getMainActivity(), owner.getCurrentState(), files, owner.getHistory().getCurrentFile(), "FILE_SHARE_ACTION");
        }
    }

    public static void returnFiles(ArrayList<File> files, MainActivity mainActivity) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) {
            try {
                uris.add(Uri.fromFile(f));
            } catch (Exception e) {
            }
        }
        setResultUris(mainActivity, uris);
    }

    /**
     * Ends the picker with every uri in one ClipData, on API 16 or later only. The conversion loop
     * replaces entries in the caller's list in place, so afterwards the list holds content uris.
     */
    public static void setResultUris(MainActivity mainActivity, ArrayList<Uri> uris) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // with no file to return, the caller gets no result
            if (uris.isEmpty()) {
                mainActivity.setResult(Activity.RESULT_CANCELED);
                mainActivity.finish();
                return;
            }
            Intent intent = new Intent();
            // file:// uris go out as the FileProvider's content:// uris, readable by the caller
            for (int i = 0; i < uris.size(); i++)
                uris.set(i, FileProviderUtils.toContentUri(uris.get(i), mainActivity));
            // Lets the receiving app read the content uris carried in the intent's ClipData.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ClipData clipData = new ClipData(null,
                    new String[]{"*/*"},
                    new ClipData.Item(uris.get(0)));
            // Starts at index 1 because the ClipData constructor already took item 0. For example,
            // three uris give the constructor item 0, and this loop adds items 1 and 2.
            for (int i = 1; i < uris.size(); i++)
                clipData.addItem(new ClipData.Item(uris.get(i)));
            intent.setClipData(clipData);

            mainActivity.setResult(Activity.RESULT_OK, intent);
            mainActivity.finish();
        }
    }

    /**
     * Returns true when every file isLocal, and an empty list also gives true. At the first
     * non-local file it stops scanning, starts downloadFiles for the whole list under
     * "FILE_COMPRESS_ACTION" and returns false. Callers then stop, as showCompressDialog does.
     */
    public static boolean tryCompressLocal(FileBrowserFragment owner, ArrayList<SFile> files) {
        boolean allLocal = true;
        ArrayList<Uri> uris = new ArrayList<>();
        for (SFile file : files) {
            if (file.isLocal()) {
                try {
                    uris.add(owner.getCurrentState().getUri(file));
                } catch (Exception e) {
                }

            } else {
                allLocal = false;
                break;
            }
        }
        if (allLocal) {
            return true;
        } else {
            CloudDownloadLauncher.downloadFiles(owner.getMainActivity(), owner.getCurrentState(), files, owner.getHistory().getCurrentFile(), "FILE_COMPRESS_ACTION");
            // allLocal is always false at this point.
            return allLocal;
        }
    }

    /**
     * Holds the compress dialog's input while the user chooses a destination folder. startCompress
     * stores it in MainActivity.pendingArchiveRequest.
     */
    public static class ArchiveRequest {
        public ArrayList<SFile> files;
        public String title;
        public String targetFolder;
    }

    /**
     * Converts the uri to a FileProvider content uri and clears mainActivity.pickerActive before
     * building the result. It then sets RESULT_OK and finishes.
     */
    public static void setPickedUri(MainActivity mainActivity, Uri uri) {
        uri = FileProviderUtils.toContentUri(uri, mainActivity);
        mainActivity.pickerActive = false;
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // ringtone pickers also expect the picked uri as an extra
        if (mainActivity.intentInfo.ringtonePicker) {
            // The MIME type comes from the converted content uri, not from a file path.
            i.setDataAndType(uri, FileManagerUtils.getUriMimeType(uri, mainActivity));
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
            mainActivity.setResult(Activity.RESULT_OK, i);
            mainActivity.finish();
        } else {
            i.setData(uri);
            mainActivity.setResult(Activity.RESULT_OK, i);
            mainActivity.finish();
        }
    }

    /**
     * Builds the content uri from the file's path with getUriForPath instead of converting an
     * existing uri. For ringtone pickers the MIME type is resolved from that path by
     * FileTypeResolver.
     */
    public static void setPickedFile(MainActivity mainActivity, File file) {
        mainActivity.pickerActive = false;
        Intent i = new Intent();
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // ringtone pickers also expect the picked uri as an extra
        if (mainActivity.intentInfo.ringtonePicker) {
            Uri uri = FileProviderUtils.getUriForPath(file.getPath(), mainActivity);
            System.out.println(uri.toString() + "\t" + FileTypeResolver.getInstance().getMimeType(file.getPath()));
            i.setDataAndType(uri, FileTypeResolver.getInstance().getMimeType(file.getPath()));
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
            mainActivity.setResult(Activity.RESULT_OK, i);
            mainActivity.finish();
        } else {
            i.setData(FileProviderUtils.getUriForPath(file.getPath(), mainActivity));
            mainActivity.setResult(Activity.RESULT_OK, i);
            mainActivity.finish();
        }
    }

    /**
     * Passes an accessible file's uri to the extract-folder chooser, casting getActivity() to
     * MainActivity. An unreachable file is downloaded under "FILE_OPEN_ACTION", the same tag that
     * openFile uses.
     */
    public void openFileUri(SFile file) {
        try {
            if (owner.getCurrentState().isAccessible(file)) {
                FileDialogs.showExtractFolderChooser((MainActivity) owner.getActivity(), owner.getCurrentState().getUri(file));
            } else {
                CloudDownloadLauncher.downloadFile(owner.getMainActivity(), owner.getCurrentState(), file, owner.getHistory().getCurrentFile(), "FILE_OPEN_ACTION");
            }
        } catch (Exception e) {
            String message = ErrorReporter.getErrorMessage(e);
            StorageDialogs.showMessage(owner.getMainActivity(), ResourceUtils.getString(R.string.error), message);
        }
    }

    /**
     * Builds an ArchiveTask from files, with the default tab as source and the external tab as
     * target. It stores the task in ArchiveIntentService.getTasks() under a fresh id. The intent
     * carries only that id as "COMPRESS_ID", so the task is put into the map before startService
     * is called. The progress dialog is created with the same id.
     */
    public static void startArchiveService(FileBrowserFragment owner, ArrayList<SFile> files, String title, String targetFolder, SFile location) {
        LocalFileSystem source = StorageTabs.defaultTab();
        FallbackFileSystem target = StorageTabs.externalTab(null);
        ArchiveIntentService.ArchiveTask task = new ArchiveIntentService.ArchiveTask(files, source, target, location, targetFolder, title);
        int id = FileManagerUtils.generateUniqueId();
        Intent intent = new Intent(owner.getMainActivity(), ArchiveIntentService.class);
        intent.putExtra("COMPRESS_ID", id);
        ArchiveIntentService.getTasks().put(id, task);
        owner.getMainActivity().startService(intent);

        FragmentManager supportFragmentManager = owner.getMainActivity().getSupportFragmentManager();
        ArchiveProgressDialog.getInstance(supportFragmentManager, id)
                .showDialog(supportFragmentManager, ArchiveProgressDialog.class.getName());

    }

    private static void startCompress(FileBrowserFragment owner,
                                      ArrayList<SFile> files,
                                      String title,
                                      String targetFolder) {
        // A local or writable current file system archives straight into the folder its own
        // history currently shows. Any other file system saves the request on MainActivity and
        // opens the folder chooser tagged "COMPRESS_FILE_TAG".
        if (owner.getCurrentState().isLocal() || owner.getCurrentState().isWritable()) {
            startArchiveService(owner, files, title, targetFolder, owner.getCurrentState().history.getCurrentFile());
        } else {
            owner.getMainActivity().pendingArchiveRequest = new ArchiveRequest();
            owner.getMainActivity().pendingArchiveRequest.files = files;
            owner.getMainActivity().pendingArchiveRequest.title = title;
            owner.getMainActivity().pendingArchiveRequest.targetFolder = targetFolder;

            FileDialogs.showCompressFolderChooser(owner.getMainActivity(), "COMPRESS_FILE_TAG");
        }
    }

    /**
     * Rejects an empty selection with an error message, then lets tryCompressLocal start downloads
     * and return early if any file is not local. After that it shows a dialog with a suggested
     * archive name and a path field.
     */
    public static void showCompressDialog(final FileBrowserFragment owner,
                                          final ArrayList<SFile> files) {
        if (files.size() == 0) {
            StorageDialogs.showMessage(owner.getMainActivity(), owner.getMainActivity().getString(R.string.error), null);
            return;
        }
        // do nothing if not all files are local
        if (!tryCompressLocal(owner, files)) return;

        LayoutInflater factory = (LayoutInflater) owner.getMainActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.compress_dialog_layout, null);
        final EditText nameInput = (EditText) view.findViewById(R.id.compress_name);
        final EditText pathInput = (EditText) view.findViewById(R.id.path_tv);
        if (nameInput != null) {
            String name = files.get(0).getName();
            // Strips only the last extension, and only when the dot is not the first character.
            // For example, "photo.jpg" becomes "photo.zip", "a.tar.gz" becomes "a.tar.zip", and
            // ".bashrc" becomes ".bashrc.zip".
            if (name.indexOf(".") > 0)
                name = name.substring(0, name.lastIndexOf("."));
            nameInput.setText(name + ".zip");
        }


        final MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(owner.getMainActivity());
        builder.setHeaderColor(R.color.red_500);
        builder.setIcon(Integer.valueOf(R.drawable.ic_compress_white_24dp));
        builder.setCancelable(true);
        builder.withIconAnimation(true);
        builder.withDialogAnimation(true);
        builder.setTitle(owner.getMainActivity().getString(R.string.compress_file_title));
        builder.setCustomView(view);
        builder.setNegativeText(R.string.cancel_action);
        builder.setPositiveText(R.string.ok_action);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog,
                          DialogAction which) {
                String title = null;
                if (nameInput != null && nameInput.getText() != null) {
                    title = nameInput.getText().toString();
                }
                // A name of exactly ".zip", which is what is left after clearing the suggested
                // base name, counts as empty just like "".
                if (TextUtils.isEmpty(title) || TextUtils.equals(title, ".zip")) {
                    StorageDialogs.showMessage(owner.getMainActivity(), ResourceUtils.getString(R.string.name_empty), null);
                    return;
                }
                // The text of the path field goes on as targetFolder. The archive location itself
                // is decided in startCompress.
                FileActions.startCompress(owner, files, title, pathInput.getText().toString());
            }

        });
        builder.build().show();
    }

}
