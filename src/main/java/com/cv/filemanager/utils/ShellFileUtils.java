/*
 * Builds shell command lines with every path single-quoted and runs them on the root shell held in
 * DrawerController.rootShell. Each public method goes through run, which passes the command to
 * execute and turns a non-zero exit code into an SFMException. execute queues the command, blocks
 * the calling thread on a latch until the shell's callback arrives or the timeout ends, and treats
 * a dead shell as RootNotPermittedException.
 */
package com.cv.filemanager.utils;

import com.cv.filemanager.exceptions.RootNotPermittedException;
import com.cv.filemanager.files.FileItem;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.smb.DrawerController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import eu.chainfire.libsuperuser.Shell;

/**
 * File operations as shell commands on the root shell that DrawerController.initRootShell opens
 * while root mode is on, for places the app can't reach itself. Each method throws when there is
 * no root shell (RootNotPermittedException) or when the command fails.
 */
public final class ShellFileUtils {

    /** How long one command may take before it counts as failed. */
    private static final long COMMAND_TIMEOUT_SECONDS = 60;

    private ShellFileUtils() {
    }

    /** Moves or renames from to the full path to; an existing target is not overwritten. */
    public static void moveFile(String from, String to) throws SFMException {
        // mv without -n would replace an existing target, so existence is checked first as a
        // separate command.
        failIfExists(to);
        run("mv " + quote(from) + " " + quote(to), to);
    }

    /** Creates the folder name in parent. */
    public static void createDirectory(String parent, String name) throws SFMException {
        String path = FileManagerUtils.joinPaths(parent, name);
        // mkdir without -p fails when the folder already exists or the parent is missing, and run
        // reports that as an I/O error.
        run("mkdir " + quote(path), path);
    }

    /** Creates an empty file. */
    public static void createFile(String path) throws SFMException {
        failIfExists(path);
        run("touch " + quote(path), path);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(String path) throws SFMException {
        // rm -rf exits 0 even when the path does not exist, so deleting something that is already
        // gone succeeds.
        run("rm -rf " + quote(path), path);
    }

    public static void copyFile(String from, String to) throws RootNotPermittedException {
        try {
            run("cp -rf " + quote(from) + " " + quote(to), to);
        } catch (RootNotPermittedException e) {
            throw e;
        } catch (SFMException e) {
            throw new RootNotPermittedException(e.getMessage());
        }
    }

    /** Absolute paths of the entries of dir (hidden ones included, "." and ".." not). */
    public static ArrayList<String> listNames(String dir) throws SFMException {
        ArrayList<String> paths = new ArrayList<>();
        // ls -A writes one name per line when its output is not a terminal; blank lines are
        // dropped, and each name is joined to dir with FileManagerUtils.joinPaths.
        for (String name : run("ls -A " + quote(dir), dir)) {
            if (name.length() > 0) {
                paths.add(FileManagerUtils.joinPaths(dir, name));
            }
        }
        return paths;
    }

    /**
     * Size, modification time and kind of one entry, read with stat. A symbolic link is described
     * by what it points to, and carries the target's full path as its link target. Null when stat
     * gives nothing.
     */
    public static FileItem readEntry(String absPath, String parentPath) throws SFMException {
        String q = quote(absPath);
        // stat -L describes the target of a link; for a broken link it fails, and the plain stat
        // then describes the link itself. If neither stat works and the path is not a link, the
        // final if still ends with exit 0, so the empty output gives null instead of an error.
        // readlink -f adds the resolved path as a second line.
        List<String> lines = run("stat -L -c '%s %Y %F' " + q + " 2>/dev/null || stat -c '%s %Y %F' " + q
                + "; if [ -L " + q + " ]; then readlink -f " + q + "; fi", absPath);
        if (lines.isEmpty()) {
            return null;
        }
        // The limit of 3 keeps a type name with spaces whole: "12 30 regular file" gives size 12,
        // time 30 s (stored as 30000 ms) and the type "regular file", which is not a directory.
        String[] fields = lines.get(0).split(" ", 3);
        if (fields.length < 3) {
            return null;
        }
        boolean directory = fields[2].equals("directory");
        FileItem item = new FileItem(absPath, FileManagerUtils.getMimeTypeOrDefault(absPath),
                Long.parseLong(fields[0]), Long.parseLong(fields[1]) * 1000L, directory);
        item.setDisplayName(FileManagerUtils.getFileName(absPath));
        if (lines.size() > 1) {
            item.setLinkTarget(lines.get(1));
        }
        return item;
    }

    /** The path in single quotes for the shell, with its own quotes escaped. */
    static String quote(String path) {
        // The shell expands nothing inside single quotes; a quote in the path closes the string,
        // adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    private static void failIfExists(String path) throws SFMException {
        Shell.Interactive shell = rootShell();
        // Exit 0 from the test means the path exists; any other exit code is taken to mean the
        // path is absent, not that the command failed.
        if (execute(shell, "[ -e " + quote(path) + " ]", path).exitCode == 0) {
            throw SFMException.alreadyExists(null, FileManagerUtils.getFileName(path));
        }
    }

    /** Runs command on the root shell; its output lines, or an error when it fails. */
    private static List<String> run(String command, String path) throws SFMException {
        Result result = execute(rootShell(), command, path);
        if (result.exitCode != 0) {
            throw SFMException.ioError(path, new IOException(command + ": exit " + result.exitCode));
        }
        return result.output;
    }

    private static Result execute(Shell.Interactive shell, String command, String path)
            throws SFMException {
        final Result result = new Result();
        final CountDownLatch done = new CountDownLatch(1);
        // The callback runs once the shell has finished the command, and the latch passes its exit
        // code and output back to this waiting thread.
        shell.addCommand(command, 0, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int commandCode, int exitCode, List<String> output) {
                result.exitCode = exitCode;
                result.output = output;
                done.countDown();
            }
        });
        try {
            if (!done.await(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw SFMException.ioError(path, new IOException(command + ": timed out"));
            }
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller still see the interruption after it
            // receives the exception.
            Thread.currentThread().interrupt();
            throw SFMException.ioError(path, e);
        }
        // libsuperuser reports a shell that ended during the command with this code, so it becomes
        // the same exception as having no shell at all.
        if (result.exitCode == Shell.OnCommandResultListener.SHELL_DIED) {
            throw new RootNotPermittedException("The root shell has ended");
        }
        return result;
    }

    /** DrawerController's open root shell. */
    private static Shell.Interactive rootShell() throws RootNotPermittedException {
        Shell.Interactive shell = DrawerController.rootShell;
        if (shell == null || !shell.isRunning()) {
            throw new RootNotPermittedException("Root access is not available: turn on root mode");
        }
        return shell;
    }

    private static class Result {
        int exitCode;
        List<String> output = new ArrayList<>();
    }
}
