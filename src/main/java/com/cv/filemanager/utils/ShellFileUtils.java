package com.cv.filemanager.utils;

import com.cv.filemanager.exceptions.RootNotPermittedException;
import com.cv.filemanager.filemanager.SFMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File operations through the root shell ("su -c ..."), for places the app can't write to itself.
 * Each method throws when the shell is refused or the command fails.
 */
public final class ShellFileUtils {

    private ShellFileUtils() {
    }

    public static void moveFile(String from, String to) throws SFMException {
        run("mv -f " + quote(from) + " " + quote(to), to);
    }

    /** Creates the folder name in parent. */
    public static void createDirectory(String parent, String name) throws SFMException {
        String path = FileManagerUtils.joinPaths(parent, name);
        run("mkdir -p " + quote(path), path);
    }

    /** Creates an empty file. */
    public static void createFile(String path) throws SFMException {
        run("touch " + quote(path), path);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(String path) throws SFMException {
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

    /** The path in single quotes for the shell, with its own quotes escaped. */
    static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    private static void run(String command, String path) throws SFMException {
        Process process;
        try {
            process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new RootNotPermittedException(e.getMessage());
        }
        try {
            String output = readAll(process.getInputStream());
            int exit = process.waitFor();
            if (exit != 0) {
                throw SFMException.ioError(path, new IOException(command + ": " + output.trim()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw SFMException.ioError(path, e);
        } catch (IOException e) {
            throw SFMException.ioError(path, e);
        } finally {
            process.destroy();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
