/*
 * Runs the Dropbox sign-in for CloudLoginActivity. startLogin launches the SDK's OAuth flow. When
 * the fragment resumes afterwards, it reads the token, builds a client through DropboxClientHolder
 * and loads the account with AccountInfoTask. An account with an email becomes a DROP_BOX
 * UniqueStorageDevice whose unique ID is the access token, and it is handed to the activity;
 * otherwise the activity is told of failure or cancellation.
 */
package com.cv.filemanager.filemanager.cloud.dropbox;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.CloudLoginActivity;
import com.cv.filemanager.utils.SFMApp;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

public class DropboxLoginFragment extends Fragment implements
		CloudLoginActivity.LoginListener {
	String appKey = "YOUR_DROPBOX_APP_KEY";

	String accessToken = null;

	CloudLoginActivity activity;

    DropboxClientHolder clientHolder = new DropboxClientHolder();

	public DropboxLoginFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a CloudLoginActivity; any other activity makes this cast throw
		// ClassCastException.
		activity = (CloudLoginActivity) getActivity();
	}

	@Override
	public int getIcon() {
		return R.drawable.dropbox_48px;
	}

	@Override
	public String getName() {
		Context context = SFMApp.getInstance();
		return context.getString(R.string.sign_in_dropbox);
	}

    private void storeToken(String token){
        //will fetch account and store
        clientHolder.initialize(token);
        fetchAccount();
    }

	@Override
	public void startLogin() {
        Auth.startOAuth2Authentication(activity, appKey);
	}

	@Override
	public void onResume() {
		super.onResume();

		// With no token from the OAuth flow, the resume is treated as a cancelled login.
		if (accessToken == null) {
			accessToken = Auth.getOAuth2Token();
			if (accessToken != null) {
				storeToken(accessToken);
			} else {
				activity.onLoginCancelled(null);
			}
		} else {
            // Once a token is held, every later resume stores it again and fetches the account
            // anew.
            storeToken(accessToken);
		}

		Auth.getUid();

	}

	protected void fetchAccount() {
		AccountInfoTask.AccountCallback callback = new AccountInfoTask.AccountCallback() {
			@Override
			public void onAccountLoaded(FullAccount account) {
                String userName = null;
                try {
                    // A missing display name leaves the nickname null instead of failing the
                    // login.
                    userName = account.getName().getDisplayName();
                } catch (Exception e) { }

				String accountEmail = account.getEmail();

				if (!TextUtils.isEmpty(accountEmail)
						&& !TextUtils.isEmpty(accessToken)) {

					// Path "" is the Dropbox account root, and the token becomes the unique ID
					// that DropboxFileSystem reads back as its access token.
					UniqueStorageDevice device = new UniqueStorageDevice(
							SType.DROP_BOX, "", accessToken);
					device.setAccountName(accountEmail);
					device.setName(getString(R.string.dropbox));
					device.setPath("");
                    device.setNickName(userName);

					activity.addDevice(device);
				} else {
					activity.showFailure(getString(R.string.something_went_wrong));
				}
			}

			@Override
			public void onError(Exception error) {
				activity.showError(error.getMessage());
			}
		};
		(new AccountInfoTask(clientHolder.getClient(), callback)).execute();
	}
}
