package eu.chainfire.libsuperuser;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for Chainfire's libsuperuser {@code Shell} (eu.chainfire:libsuperuser, not on Maven
 * Central), with only the members the app calls: {@code new Shell.Builder().useSU().setHandler(h)
 * .open()}, {@code Interactive.addCommand(command, code, listener)}, {@code waitForIdle()},
 * {@code isRunning()}, {@code close()} and {@link OnCommandResultListener}.
 * <p>
 * A device's {@code su} is this machine's own: the stand-in runs a plain {@code sh} process, never
 * {@code su} ({@link Builder#useSU()} is recorded but asks for nothing), so the commands sent to it
 * really run. Commands run one after the other; STDERR is dropped, as libsuperuser does by
 * default. Results are delivered on the shell's own reader thread, not through the Handler.
 */
public class Shell {

    /** Receives the result of one command added with {@link Interactive#addCommand}. */
    public interface OnCommandResultListener {
        /** The shell is gone (exited or killed) before the command finished. */
        int SHELL_DIED = -2;

        /**
         * @param commandCode the code given to addCommand
         * @param exitCode    the command's exit status, or a negative SHELL_ value
         * @param output      the command's STDOUT lines
         */
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public static class Builder {

        private boolean wantSU;
        private Handler handler;

        /** Asks for a root shell; the stand-in still runs a plain {@code sh}. */
        public Builder useSU() {
            wantSU = true;
            return this;
        }

        /** The handler callbacks would be posted to (the stand-in calls back on its own thread). */
        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        /** Starts the shell process; null when it cannot be started. */
        public Interactive open() {
            try {
                return new Interactive(new ProcessBuilder("sh")
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start());
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** A running shell process that takes commands one at a time. */
    public static class Interactive {

        /** Printed after each command with its exit status, to find where its output ends. */
        private static final String MARKER = "-SHELL-STAND-IN-DONE-";

        private final Process process;
        private final OutputStream stdin;
        private final BufferedReader stdout;
        private final LinkedList<Runnable> queue = new LinkedList<>();
        private boolean busy;
        private boolean closed;

        Interactive(Process process) {
            this.process = process;
            this.stdin = process.getOutputStream();
            this.stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "shell-stand-in");
            worker.setDaemon(true);
            worker.start();
        }

        /** Queues a command; the listener gets its exit status and output once it has run. */
        public void addCommand(final String command, final int code,
                               final OnCommandResultListener listener) {
            synchronized (this) {
                queue.add(new Runnable() {
                    @Override
                    public void run() {
                        execute(command, code, listener);
                    }
                });
                notifyAll();
            }
        }

        /** True while the shell process is alive. */
        public boolean isRunning() {
            return process.isAlive();
        }

        /** Blocks until every queued command has run and its listener returned. */
        public synchronized boolean waitForIdle() {
            try {
                while (busy || !queue.isEmpty()) {
                    wait();
                }
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /** Ends the shell: sends {@code exit}, then stops the process. */
        public void close() {
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            try {
                stdin.write("exit\n".getBytes("UTF-8"));
                stdin.close();
            } catch (IOException ignored) {
                // already gone
            }
            process.destroy();
        }

        private void work() {
            while (true) {
                Runnable next;
                synchronized (this) {
                    while (queue.isEmpty() && !closed) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (queue.isEmpty()) {
                        return;
                    }
                    next = queue.removeFirst();
                    busy = true;
                }
                try {
                    next.run();
                } finally {
                    synchronized (this) {
                        busy = false;
                        notifyAll();
                    }
                }
            }
        }

        private void execute(String command, int code, OnCommandResultListener listener) {
            List<String> output = new ArrayList<>();
            int exitCode = OnCommandResultListener.SHELL_DIED;
            try {
                stdin.write((command + "\necho \"" + MARKER + "$?\"\n").getBytes("UTF-8"));
                stdin.flush();
                String line;
                while ((line = stdout.readLine()) != null) {
                    int at = line.indexOf(MARKER);
                    if (at < 0) {
                        output.add(line);
                        continue;
                    }
                    // output without a final newline shares the marker's line
                    if (at > 0) {
                        output.add(line.substring(0, at));
                    }
                    exitCode = Integer.parseInt(line.substring(at + MARKER.length()).trim());
                    break;
                }
            } catch (IOException | NumberFormatException e) {
                exitCode = OnCommandResultListener.SHELL_DIED;
            }
            if (listener != null) {
                listener.onCommandResult(code, exitCode, output);
            }
        }
    }
}
