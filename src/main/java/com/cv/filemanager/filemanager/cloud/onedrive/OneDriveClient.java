package com.cv.filemanager.filemanager.cloud.onedrive;

import android.app.Activity;

import c.f.a.a.j;
import c.f.a.a.p;
import c.f.a.a.x;
import c.f.a.b.u;

import com.onedrive.sdk.authentication.ClientAuthenticatorException;
import com.onedrive.sdk.concurrency.h_2;
import com.onedrive.sdk.concurrency.i;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.l;

/**
 * OneDrive service client.
 */
public class OneDriveClient extends u implements x {

    /**
     * The drive path is whatever f() returns with "/drive" appended.
     */
    @Override
    public p e() {
        return new j(f() + "/drive", this, null);
    }

    /**
     * OneDrive Client Builder.
     */
    public static class Builder {

        /**
         * Every with* call changes this one instance, so a builder only ever produces one client.
         */
        private final OneDriveClient client = new OneDriveClient();

        public Builder withSerializer(c.f.a.e.e_2 serializer) {
            client.a(serializer);
            return this;
        }

        /**
         * Sets the HTTP provider for the builder
         *
         * @param httpProvider the HTTP provider
         * @return the builder
         */
        public Builder withHttpProvider(l httpProvider) {
            client.a(httpProvider);
            return this;
        }

        public Builder withAuthenticator(com.onedrive.sdk.authentication.d_2 authenticator) {
            client.a(authenticator);
            return this;
        }

        public Builder withExecutors(i executors) {
            client.a(executors);
            return this;
        }

        /**
         * Sets the logger for the builder
         *
         * @param logger the logger
         * @return the builder
         */
        private Builder withLogger(final c.f.a.c.b_2 logger) {
            client.a(logger);
            return this;
        }

        /**
         * Takes all client components from the given configuration.
         *
         * @param configuration the configuration to take the components from
         * @return the builder
         */
        public Builder fromConfig(final com.onedrive.sdk.core.d_2 configuration) {
            // Components from the configuration replace any set earlier through the with* methods.
            // They are applied in this order, with the serializer set last.
            this.withAuthenticator(configuration.d());
            this.withExecutors(configuration.a());
            this.withHttpProvider(configuration.c());
            this.withLogger(configuration.b());
            this.withSerializer(configuration.e());
            return this;
        }

        /**
         * Authenticates on the client's executors and reports the result to the callback
         *
         * @param activity the context activity
         * @param callback the callback to handle success and failure
         */
        public void authenticateAsync(final Activity activity, final h_2<x> callback) {
            // g() runs on the caller's thread before any work is queued. authenticate() calls it
            // again on the executor.
            client.g();

            // The work runs on the client's own executor. Only ClientException reaches the
            // callback's failure path; other exceptions are not caught here.
            client.a().a(new Runnable() {
                @Override
                public void run() {
                    i executors = client.a();
                    try {
                        executors.a(Builder.this.authenticate(activity), callback);
                    } catch (ClientException e) {
                        executors.a(e, callback);
                    }
                }
            });
        }

        /**
         * Authenticates the client, silently if possible, otherwise interactively
         *
         * @param activity the context activity
         */
        public x authenticate(final Activity activity) {
            client.g();

            // If the first check yields null, a second call with null is tried. Only when both
            // yield null does this throw with AuthenticationFailure.
            client.d().a(client.a(), client.c(), activity, client.b());
            if (client.d().b() == null) {
                if (client.d().a(null) == null) {
                    throw new ClientAuthenticatorException("Unable to authenticate silently or interactively",
                            com.onedrive.sdk.core.e_2.AuthenticationFailure);
                }
            }

            // The builder's single client is returned, so repeated calls all return the same
            // instance.
            return client;
        }

    }

    /**
     * Instances are created through {@link Builder}.
     */
    protected OneDriveClient() {
    }
}
