/*
 * Wraps file system calls, a pause and one web request in bolts tasks so callers get their outcome
 * off the calling thread. Each helper creates a TaskCompletionSource, runs its work with
 * Task.callInBackground, and settles the source with a result or with the caught exception. All
 * helpers except computeFolderSize hand back the source's task. A null from createDirectory or
 * createFile is turned into an SFMException error. computeFolderSize returns the completion source
 * itself, so the caller can cancel it and the worker checks that state between steps.
 */
package com.cv.filemanager.filemanager;

import com.cv.filemanager.database.SFile;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

/**
 * Predefined asynchronous tasks built with {@link bolts.Task}.
 */
public class FileTasks {

    /**
     * Each helper runs its work through Task.callInBackground and reports either a result or the caught
     * exception to taskCompletionSource. Here move and notify are both true, so the 600 ms
     * pause in rename happens on that worker.
     */
    public static bolts.Task<Boolean> renameAsync(final AbstractFileSystem fs,
                                                final SFile a, final SFile b) {
        final bolts.TaskCompletionSource<Boolean> taskCompletionSource = new bolts.TaskCompletionSource<>();
        bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // A false from rename, which happens when renameImpl refuses, becomes a false
                    // result rather than an error; only thrown exceptions reach setError.
                    boolean renamed = fs.rename(a, b, true, true);
                    taskCompletionSource.setResult(renamed);
                } catch (Exception e) {
                    taskCompletionSource.setError(e);
                }
                return null;
            }
        });
        return taskCompletionSource.getTask();
    }

    public static bolts.Task<SFile> createDirectoryAsync(final AbstractFileSystem fs,
                                                final SFile parent, final String name) {
        final bolts.TaskCompletionSource<SFile> taskCompletionSource = new bolts.TaskCompletionSource<>();
        bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // createDirectory returns null when the one-argument createDirectory reports
                    // false, and that case is reported as a createDirectoryFailed error named
                    // after the requested folder.
                    SFile file = fs.createDirectory(parent, name, true);
                    if (file != null) {
                        taskCompletionSource.setResult(file);
                    } else {
                        taskCompletionSource.setError(SFMException.createDirectoryFailed(name, null));
                    }
                } catch (Exception e) {
                    taskCompletionSource.setError(e);
                }
                return null;
            }
        });
        return taskCompletionSource.getTask();
    }

    public static bolts.Task<SFile> createFileAsync(final AbstractFileSystem fs,
                                                     final SFile parent, final String name) {
        final bolts.TaskCompletionSource<SFile> taskCompletionSource = new bolts.TaskCompletionSource<>();
        bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // The parent is checked first: a missing parent gives a createFileFailed error
                    // with an empty name, while a false from createFileImpl gives one with the
                    // requested name.
                    if (parent.exists()) {
                        SFile file = fs.createFile(parent, name, true);
                        if (file != null) {
                            taskCompletionSource.setResult(file);
                        } else {
                            taskCompletionSource.setError(SFMException.createFileFailed(name, null));
                        }
                    } else {
                        taskCompletionSource.setError(SFMException.createFileFailed("", null));
                    }
                } catch (Exception e) {
                    taskCompletionSource.setError(e);
                }
                return null;
            }
        });
        return taskCompletionSource.getTask();
    }


    /**
     * Lets a caller chain work after a fixed pause; the sleep runs on a background worker, so the
     * calling thread is not blocked.
     */
    public static bolts.Task<Boolean> sleepAsync(final int millis) {
        final bolts.TaskCompletionSource<Boolean> taskCompletionSource = new bolts.TaskCompletionSource<>();
        bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Thread.sleep(millis);
                }catch(InterruptedException e){
                    taskCompletionSource.setError(e);
                }
                taskCompletionSource.setResult(true);
                return null;
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Returns the completion source itself rather than its task. The loop stops early once
     * taskCompletionSource.getTask().isCancelled() is true.
     */
    public static bolts.TaskCompletionSource<SFile> computeFolderSize(final AbstractFileSystem fs, final List<SFile> files) {
        final bolts.TaskCompletionSource<SFile> taskCompletionSource = new bolts.TaskCompletionSource<>();
        bolts.Task.callInBackground(new Callable<SFile>() {
            @Override
            public SFile call() {
                // total is a blank SFile that only holds the summed size and the file count; it
                // has no name or path.
                SFile total = new SFile();
                try {
                    // A stack gives a depth-first walk without recursion: each directory popped is
                    // replaced by its listed children, and each file adds its size and counts one
                    // toward childCount. For a folder holding files of 10 and 5 bytes plus a
                    // separate 7-byte file, the total is size 22 with childCount 3; directories
                    // themselves add nothing.
                    Stack<SFile> pending = new Stack<>();
                    pending.addAll(files);
                    // Cancellation is checked once per popped entry, so a cancel stops the walk
                    // before the next listing starts.
                    while (!pending.isEmpty() && !taskCompletionSource.getTask().isCancelled()) {
                        SFile sFile = pending.pop();
                        if (sFile != null && sFile.isDirectory()) {
                            try {
                                // listFiles also stores each listing in the file system's cache; a
                                // folder that cannot be listed is skipped and the walk continues
                                // with the rest.
                                pending.addAll(fs.listFiles(sFile));
                            } catch (Exception e) {
                                // continue
                            }
                        } else if (sFile != null && sFile.isFile()) {
                            total.setSize(total.getSize() + sFile.getSize());
                            total.setChildCount(total.getChildCount() + 1);
                        }
                    }
                    taskCompletionSource.setResult(total);
                } catch (Exception e) {
                    // Ignore
                }
                return total;
            }
        });
        return taskCompletionSource;
    }

    public static bolts.Task<String> fetchMicrosoftUserName(final String accessToken) {
        final bolts.TaskCompletionSource<String> taskCompletionSource = new bolts.TaskCompletionSource<>();
        bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // The request goes to the host named by the live.host system property, or its
                    // built-in default, with the access token as a query parameter.
                    HttpURLConnection conn =
                            (HttpURLConnection) new URL(System.getProperty("live.host", "https://apis.live.net") + "/v5.0/me?access_token=" + accessToken).openConnection();

                    String json = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");
                    com.google.gson.JsonObject root = new Gson().fromJson(json, com.google.gson.JsonObject.class);
                    // The user name is the string member name of the returned JSON object; a
                    // missing member or a non-JSON body throws and becomes the task's error.
                    String userName = root.get("name").getAsString();
                    try {
                        // Disconnect failures are ignored so they cannot replace a name that was
                        // already read.
                        conn.disconnect();
                    } catch (Exception e) {
                        // Ignore
                    }
                    taskCompletionSource.setResult(userName);
                } catch (Exception e) {
                    taskCompletionSource.setError(e);
                }
                return null;
            }
        });
        return taskCompletionSource.getTask();
    }

}
