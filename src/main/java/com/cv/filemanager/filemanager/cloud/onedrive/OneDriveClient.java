package com.cv.filemanager.filemanager.cloud.onedrive;

import android.app.Activity;

import com.onedrive.sdk.authentication.ClientAuthenticatorException;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.DriveRequestBuilder;
import com.onedrive.sdk.extensions.IDriveRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.generated.BaseOneDriveClient;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.serializer.ISerializer;

/**
 * OneDrive service client.
 */
public class OneDriveClient extends BaseOneDriveClient implements IOneDriveClient {

    /**
     * The drive path is whatever getServiceRoot() returns with "/drive" appended.
     */
    @Override
    public IDriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(getServiceRoot() + "/drive", this, null);
    }

    /**
     * OneDrive Client Builder.
     */
    public static class Builder {

        /**
         * Every with* call changes this one instance, so a builder only ever produces one client.
         */
        private final OneDriveClient client = new OneDriveClient();

        public Builder withSerializer(ISerializer serializer) {
            client.setSerializer(serializer);
            return this;
        }

        /**
         * Sets the HTTP provider for the builder
         *
         * @param httpProvider the HTTP provider
         * @return the builder
         */
        public Builder withHttpProvider(IHttpProvider httpProvider) {
            client.setHttpProvider(httpProvider);
            return this;
        }

        public Builder withAuthenticator(IAuthenticator authenticator) {
            client.setAuthenticator(authenticator);
            return this;
        }

        public Builder withExecutors(IExecutors executors) {
            client.setExecutors(executors);
            return this;
        }

        /**
         * Sets the logger for the builder
         *
         * @param logger the logger
         * @return the builder
         */
        private Builder withLogger(final ILogger logger) {
            client.setLogger(logger);
            return this;
        }

        /**
         * Takes all client components from the given configuration.
         *
         * @param configuration the configuration to take the components from
         * @return the builder
         */
        public Builder fromConfig(final IClientConfig configuration) {
            // Components from the configuration replace any set earlier through the with* methods.
            // They are applied in this order, with the serializer set last.
            this.withAuthenticator(configuration.getAuthenticator());
            this.withExecutors(configuration.getExecutors());
            this.withHttpProvider(configuration.getHttpProvider());
            this.withLogger(configuration.getLogger());
            this.withSerializer(configuration.getSerializer());
            return this;
        }

        /**
         * Authenticates on the client's executors and reports the result to the callback
         *
         * @param activity the context activity
         * @param callback the callback to handle success and failure
         */
        public void authenticateAsync(final Activity activity, final ICallback<IOneDriveClient> callback) {
            // validate() runs on the caller's thread before any work is queued. authenticate()
            // calls it again on the executor.
            client.validate();

            // The work runs on the client's own executor. Only ClientException reaches the
            // callback's failure path; other exceptions are not caught here.
            client.getExecutors().performOnBackground(new Runnable() {
                @Override
                public void run() {
                    IExecutors executors = client.getExecutors();
                    try {
                        executors.performOnForeground(Builder.this.authenticate(activity), callback);
                    } catch (ClientException e) {
                        executors.performOnForeground(e, callback);
                    }
                }
            });
        }

        /**
         * Authenticates the client, silently if possible, otherwise interactively
         *
         * @param activity the context activity
         */
        public IOneDriveClient authenticate(final Activity activity) {
            client.validate();

            // If the first check yields null, a second call with null is tried. Only when both
            // yield null does this throw with AuthenticationFailure.
            client.getAuthenticator().init(client.getExecutors(), client.getHttpProvider(), activity, client.getLogger());
            if (client.getAuthenticator().loginSilent() == null) {
                if (client.getAuthenticator().login(null) == null) {
                    throw new ClientAuthenticatorException("Unable to authenticate silently or interactively",
                            OneDriveErrorCodes.AuthenticationFailure);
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
