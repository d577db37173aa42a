package eu.chainfire.libsuperuser;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for Chainfire's libsuperuser {@code Shell} (eu.chainfire:libsuperuser, not on Maven
 * Central), with only the members the app calls: {@code new Shell.Builder().useSU().setHandler(h)
 * .open()} and {@code Interactive.close()}. It runs a plain {@code sh} process, never {@code su}:
 * {@link Builder#useSU()} is recorded but does not ask for root.
 */
public class Shell {

    public static class Builder {

        private boolean wantSU;
        private Handler handler;

        /** Asks for a root shell; the stand-in still runs a plain {@code sh}. */
        public Builder useSU() {
            wantSU = true;
            return this;
        }

        /** The handler callbacks would be posted to (the stand-in has no callbacks). */
        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        /** Starts the shell process; null when it cannot be started. */
        public Interactive open() {
            try {
                return new Interactive(new ProcessBuilder("sh").redirectErrorStream(true).start());
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** A running shell process. */
    public static class Interactive {

        private final Process process;

        Interactive(Process process) {
            this.process = process;
        }

        /** Ends the shell: sends {@code exit}, then stops the process. */
        public void close() {
            try {
                OutputStream in = process.getOutputStream();
                in.write("exit\n".getBytes("UTF-8"));
                in.close();
            } catch (IOException ignored) {
                // already gone
            }
            process.destroy();
        }
    }
}
