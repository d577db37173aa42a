/*
 * Lets the user type a user name and password for one wizard page and copies every edit into that
 * page's data under "USERNAME_KEY" and "PWD_KEY", telling the page which key changed. The page key
 * travels in the fragment arguments. onAttach checks that the host implements
 * PageFragmentCallbacks, and onCreate uses that host to look up the CredentialsPage. onCreateView
 * then inflates the layout and fills both fields from the stored data. So the page must be
 * resolved in onCreate before setupViews runs.
 */
package com.cv.filemanager.addcloudwizard.common;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

import com.cv.filemanager.R;

public class CredentialsFragment extends Fragment
{
	private static final String EXTRA_KEY = "key";

	private String pageKey;
	public CredentialsPage page;
	public EditText usernameEdit;
	public EditText passwordEdit;

	/**
	 * Stores the field's text once an edit ends, or null if the Editable is null, then names the
	 * changed key to the page.
	 */
	TextWatcher usernameWatcher = new TextWatcher()
	{

		@Override
		public void afterTextChanged(Editable s)
		{
			String username = null;
			if (s != null)
			{
				username = s.toString();
			}

			page.getData().putString("USERNAME_KEY", username);
			page.notifyDataChanged("USERNAME_KEY");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after)
		{
			// Empty stub
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count,
								  int after)
		{
			// Empty stub
		}

	};

	/**
	 * Mirrors the user name watcher, but writes under "PWD_KEY".
	 */
	TextWatcher passwordWatcher = new TextWatcher()
	{

		@Override
		public void afterTextChanged(Editable s)
		{
			String password = null;
			if (s != null)
			{
				password = s.toString();
			}
			page.getData().putString("PWD_KEY", password);
			page.notifyDataChanged("PWD_KEY");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after)
		{
			// Empty stub
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count,
								  int after)
		{
			// Empty stub
		}

	};

	/**
	 * The key is kept in the arguments rather than a field, so onCreate can find the page again
	 * when the fragment is recreated from saved state.
	 */
	public static CredentialsFragment newInstance(String key)
	{
		Bundle args = new Bundle();
		args.putString(EXTRA_KEY, key);

		CredentialsFragment pageFragment = new CredentialsFragment();
		pageFragment.setArguments(args);
		return pageFragment;
	}

	private PageFragmentCallbacks callbacks;

	public void setupViews(View rootView)
	{
		// Set the title view to show the page title
		TextView titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setText(page.getTitle());

		usernameEdit = (EditText) rootView.findViewById(R.id.username);
		// The watcher is detached before setText, so restoring the saved value does not write it
		// back or send a change notification. Detaching also keeps a repeated setupViews call from
		// adding the same watcher twice.
		usernameEdit.removeTextChangedListener(usernameWatcher);
		String username = page.getData().getString("USERNAME_KEY");
		usernameEdit.setText(username);

		passwordEdit = (EditText) rootView.findViewById(R.id.password);
		passwordEdit.removeTextChangedListener(passwordWatcher);
		String password = page.getData().getString("PWD_KEY");
		passwordEdit.setText(password);

		// Both watchers are attached only after both fields hold their restored values.
		usernameEdit.addTextChangedListener(usernameWatcher);
		passwordEdit.addTextChangedListener(passwordWatcher);
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		// Fails at once rather than leaving callbacks null, which onCreate would dereference.
		if (!(activity instanceof PageFragmentCallbacks))
		{
			throw new ClassCastException(
					"Activity must implement PageFragmentCallbacks");
		}

		callbacks = (PageFragmentCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Read the key to retrieve the correct page
		pageKey = args.getString(EXTRA_KEY);

		// The cast assumes the page registered under this key is a CredentialsPage; any other page
		// type throws ClassCastException here.
		page = (CredentialsPage) callbacks.onGetPage(pageKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Inflate the layout resource that defines the UI for this page
		View rootView = inflater.inflate(R.layout.fragment_credentials,
				container, false);

		// Set up the user interface elements for the page
		setupViews(rootView);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// If the view was never created, the fields are null and the catch absorbs the resulting
		// exception.
		try
		{
			usernameEdit.removeTextChangedListener(usernameWatcher);
			passwordEdit.removeTextChangedListener(passwordWatcher);
			passwordEdit = null;
			usernameEdit = null;
		}
		catch (Exception ignored)
		{

		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Releases the host reference once the fragment leaves it.
		callbacks = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

}
