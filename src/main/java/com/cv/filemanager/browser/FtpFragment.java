/*
 * Lets the user start and stop an FTP server reachable over Wi-Fi or the device hotspot, and set
 * the server's port and root folder. Buttons only send start or stop broadcasts limited to this
 * app's package; the screen changes when one of three receivers (server state, connectivity,
 * hotspot state) calls updateUi, which picks one of several button layouts. The receivers are
 * registered in onResume and unregistered in onPause, and EventBus registration runs from onStart
 * to onStop. The port and root live in the default SharedPreferences through FTPService helpers. A
 * first-run flag in PreferenceStore shows the help dialog once.
 */
package com.cv.filemanager.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.FtpIntroActivity;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.smb.PreferenceStore;
import com.cv.filemanager.filemanager.FileDialogs;
import com.cv.filemanager.filemanager.MessageEvent;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.hitspotutility.HotspotManager;
import com.cv.filemanager.operation.DocumentFileManager;
import com.cv.filemanager.services.ftphandlerservice.FTPService;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.utils.FileManagerUtils;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Assumes its host activity is a MainActivity, because onCreate casts getActivity() to that type.
 */
public class FtpFragment extends Fragment
{

	TextView statusText;
	TextView urlText;
	TextView wifiText;
	PreferenceStore prefsHelper;
	/**
	 * Key for the first-run flag. A missing value reads as true, so the first visit shows the help
	 * dialog.
	 */
	String firstRunKey = "FTP_FIRST_KEY";
	/**
	 * Read once in onCreate. onCreateView uses it to tint the hint text and the status icon.
	 */
	boolean isDarkTheme;

	/**
	 * On Wi-Fi, the primary button starts or stops the server. Without Wi-Fi, the secondary button
	 * opens Wi-Fi settings and the tertiary button goes through the hotspot path.
	 */
	Button primaryButton;
	Button secondaryButton;
	Button tertiaryButton;
	ImageView statusIcon;
	HotspotManager hotspotManager;
	TextView passwordText;
	TextView hintText;
	private ProgressDialog progressDialog;
	/**
	 * Set in onCreate before any other callback uses it. The toolbar calls and the dialog builders
	 * depend on it.
	 */
	private MainActivity mainActivity;

	private String getFtpUrl()
	{
		InetAddress address = FTPService.getLocalAddress(getContext());
		if (address != null)
		{
			return "ftp://" + address.getHostAddress() + ":" + FTPService.getPort();
		}

		return "";
	}

	/**
	 * Called only after the write-settings check passes. A running server is stopped and an active
	 * hotspot is switched off with it. A stopped server starts at once if the hotspot is already
	 * on; otherwise the hotspot is turned on first.
	 */
	private void toggleServer()
	{
		if (FTPService.isRunning())
		{
			stopServer();
			if (hotspotManager.isHotspotEnabled())
			{
				hotspotManager.setHotspotEnabled(null, false);
			}
		}
		else
		{
			if (hotspotManager.isHotspotEnabled())
			{
				startServer();
			}
			else
			{
				startServerAfterHotspot();
			}
		}
	}




	/**
	 * The result of the start is not returned here. The screen changes only when a later broadcast
	 * reaches one of the receivers below.
	 */
	private void startServer()
	{
		// Sent with the app's context: the start delayed after the hotspot may come when the
		// fragment has already left its activity.
		SFMApp.getAppContext().sendBroadcast(new Intent("com.cv.filemanager.services.ftpservice.FTPReceiver.ACTION_START_FTPSERVER").setPackage(SFMApp.getAppContext().getPackageName()));
	}

	/**
	 * Returns without sending when the fragment is detached, because getContext() would then have
	 * no context to send from.
	 */
	private void stopServer()
	{
		if (FileManagerUtils.isFragmentDetached(this))
		{
			return;
		}

		getContext().sendBroadcast(new Intent("com.cv.filemanager.services.ftpservice.FTPReceiver.ACTION_STOP_FTPSERVER").setPackage(getContext().getPackageName()));
	}

	/**
	 * Uses the same view fields as onCreateView, so call it only after the view exists. The Wi-Fi
	 * branch shows the primary button. The non-Wi-Fi branch chooses, in order: hotspot on with the
	 * server running, hotspot on alone, or neither. The last case offers Wi-Fi settings plus a
	 * start-hotspot button.
	 */
	private void updateUi()
	{

		if (FTPService.isConnectedToWifi(getContext()))
		{
			secondaryButton.setVisibility(View.GONE);
			tertiaryButton.setVisibility(View.GONE);
			wifiText.setVisibility(View.VISIBLE);
			// The SSID usually comes back wrapped in double quotes. The replace turns "\"Home\""
			// into Home; the fallback "WiFi" passes through unchanged.
			wifiText.setText(getWifiSsid(getContext()).replaceAll("\"", ""));
			if (FTPService.isRunning())
			{
				statusText.setText(getResources().getString(R.string.ftp_on));
				primaryButton.setVisibility(View.VISIBLE);
				primaryButton.setText(getResources().getString(R.string.tap_to_stop));
				urlText.setText(getFtpUrl());

			}
			else
			{
				statusText.setText(getResources().getString(R.string.ftp_off));
				primaryButton.setText(getResources().getString(R.string.tap_to_start));
				primaryButton.setVisibility(View.VISIBLE);
				urlText.setText("");
			}
		}
		else
		{
			primaryButton.setVisibility(View.GONE);
			// The combined check has to come before the hotspot-only check. Otherwise a running
			// server on the hotspot would be shown as off.
			if (hotspotManager.isHotspotEnabled() && FTPService.isRunning())
			{
				statusText.setText(getResources().getString(R.string.ftp_on));

				tertiaryButton.setVisibility(View.VISIBLE);
				tertiaryButton.setText(getResources().getString(R.string.tap_to_stop));
				urlText.setText(getFtpUrl());
				secondaryButton.setVisibility(View.GONE);
				wifiText.setVisibility(View.VISIBLE);
				wifiText.setText(R.string.hotspot);
			}
			else if (hotspotManager.isHotspotEnabled())
			{
				statusText.setText(getResources().getString(R.string.ftp_off));

				primaryButton.setVisibility(View.GONE);
				tertiaryButton.setVisibility(View.VISIBLE);
				tertiaryButton.setText(R.string.tap_to_start);
				secondaryButton.setVisibility(View.GONE);
				urlText.setText("");
				wifiText.setVisibility(View.VISIBLE);
				wifiText.setText(R.string.hotspot);
			}
			else
			{
				statusText.setText(getResources().getString(R.string.ftp_off));

				secondaryButton.setVisibility(View.VISIBLE);
				tertiaryButton.setVisibility(View.VISIBLE);
				tertiaryButton.setText(R.string.tap_to_start_hotspot);
				urlText.setText("");
				wifiText.setVisibility(View.GONE);
				wifiText.setText("");

			}
		}

	}

	/**
	 * Fills a single-choice list from a string array, with nothing preselected (-1). Proceed
	 * passes the chosen index, as text under the extra "key", to FtpIntroActivity. Cancel only
	 * closes the dialog.
	 */
	public void showFirstRunDialog()
	{
		String[] links = getContext().getResources().getStringArray(R.array.ftp_playstore_arrays);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.items(links);
		builder.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice()
		{
			@Override
			public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
			{

				// Returning true lets the tapped item become the selection, so getSelectedIndex in
				// onPositive sees it.
				return true;
			}
		});

		builder.positiveText(R.string.proceed);
		builder.negativeText(R.string.cancel);
		builder.callback(new MaterialDialog.ButtonCallback()
		{
			@Override
			public void onNegative(MaterialDialog dialog)
			{
				super.onNegative(dialog);
				dialog.dismiss();
			}

			@Override
			public void onPositive(MaterialDialog dialog)
			{
				super.onPositive(dialog);
				int selected = dialog.getSelectedIndex();

				Intent intent = new Intent(getActivity(), FtpIntroActivity.class);
				intent.putExtra("key", Integer.toString(selected));
				getActivity().startActivity(intent);
				dialog.dismiss();

			}
		});

		builder.title(ResourceUtils.getString(R.string.ftp_desc) + " " + getString(R.string.ftp_root));

		builder.build().show();
	}

	/**
	 * From Android 6.0, toggling needs permission to change system settings. Without it, the
	 * system screen for this package opens with request code 12345, and onActivityResult carries
	 * on from there. Older versions toggle directly.
	 */
	public void checkWriteSettingsAndToggle()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (android.provider.Settings.System.canWrite(getContext()))
			{
				toggleServer();
			}
			else
			{
				Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				permIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				startActivityForResult(permIntent, 12345);
			}
		}
		else
		{
			toggleServer();
		}
	}

	/**
	 * Opens the Settings app's Wi-Fi screen by explicit component name. If that component cannot
	 * be started, the exception is caught and an error dialog is shown.
	 */
	public void openWifiSettings()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (Exception e)
		{
			StorageDialogs.showError(mainActivity, getString(R.string.wifi_settings_error), null);
		}
	}

	/**
	 * Shows a progress dialog and asks the hotspot manager to enable the hotspot. If that call
	 * fails, the dialog is dismissed at once and no server start is sent. If it succeeds, after
	 * 2000 ms the dialog is dismissed and the server starts, but only if the hotspot now reports
	 * itself enabled.
	 */
	public void startServerAfterHotspot()
	{
		final MaterialDialog loadingDialog = FileManagerUtils.showProgressDialog(getActivity());
		boolean success = hotspotManager.setHotspotEnabled(null, true);

		if (success)
		{
			// Handler() binds to the calling thread's looper. Here that is the main thread, so the
			// delayed run can touch the dialog.
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{

					if (loadingDialog != null)
					{
						loadingDialog.dismiss();
					}

					if (hotspotManager.isHotspotEnabled())
					{
						startServer();
					}
				}
			}, 2000);
		}
		else if (loadingDialog != null)
		{
			loadingDialog.dismiss();
		}
	}


	/**
	 * mainActivity is already set by onCreate here. Invalidating the menu makes the activity
	 * rebuild it, which runs this fragment's onCreateOptionsMenu and onPrepareOptionsMenu.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mainActivity.setToolbarTitle(getResources().getString(R.string.optional));
		mainActivity.setToolbarOption(false);
		mainActivity.supportInvalidateOptionsMenu();
	}

	/**
	 * Only request 12345 from checkWriteSettingsAndToggle is handled. RESULT_OK goes straight to
	 * startServerAfterHotspot without toggleServer's running check; any other result changes
	 * nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 12345)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				startServerAfterHotspot();
			}
		}

	}

	/**
	 * The first-run flag is cleared right after the dialog is shown. The dialog therefore never
	 * appears automatically again, even if it is cancelled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mainActivity = (MainActivity) getActivity();
		isDarkTheme = FileManagerUtils.isDarkTheme();
		hotspotManager = new HotspotManager(getActivity());
		prefsHelper = new PreferenceStore(getActivity());

		if (prefsHelper.getBoolean(firstRunKey, true))
		{
			showFirstRunDialog();
			prefsHelper.putBoolean(firstRunKey, false);
		}

	}

	private boolean menuInflated;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is inflated once per menu (each invalidation builds a new menu). The help title
		// is set on every call.
		if (menu.findItem(R.id.action_ftp_root) == null)
		{
			inflater.inflate(R.menu.ftp_menu, menu);
			menuInflated = true;
		}

		// Uses the same text as the first-run dialog's title.
		MenuItem helpItem = menu.findItem(R.id.action_ftp_help);
		if (helpItem != null)
		{
			helpItem.setTitle(ResourceUtils.getString(R.string.ftp_desc) + " " + getString(R.string.ftp_root));
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The activity hides its toolbar items outside the file browser; the FTP items stay.
		for (int id : new int[]{R.id.action_ftp_update_port, R.id.action_ftp_root, R.id.action_ftp_help})
		{
			MenuItem item = menu.findItem(id);
			if (item != null)
			{
				item.setVisible(true);
			}
		}
	}

	/**
	 * Enables the options menu and binds every view that the other methods use. The button
	 * visibility set here is only a first guess from Wi-Fi state; onResume calls updateUi for the
	 * full layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_ftp, parent, false);

		statusText = (TextView) view.findViewById(R.id.status_text);
		passwordText = (TextView) view.findViewById(R.id.password_text);
		urlText = (TextView) view.findViewById(R.id.url_text);
		wifiText = (TextView) view.findViewById(R.id.wifi_text);
		primaryButton = (Button) view.findViewById(R.id.primary_button);
		secondaryButton = (Button) view.findViewById(R.id.secondary_button);
		statusIcon = (ImageView) view.findViewById(R.id.status_icon);
		tertiaryButton = (Button) view.findViewById(R.id.tertiary_button);

		if (FTPService.isConnectedToWifi(getContext()))
		{
			secondaryButton.setVisibility(View.GONE);
			tertiaryButton.setVisibility(View.GONE);
			primaryButton.setVisibility(View.VISIBLE);
		}
		else
		{
			secondaryButton.setVisibility(View.VISIBLE);
			tertiaryButton.setVisibility(View.VISIBLE);
			primaryButton.setVisibility(View.GONE);
		}

		hintText = (TextView) view.findViewById(R.id.hint_text);
		// Both the hint colour and the status icon tint are applied only when the layout contains
		// the hint view.
		if (hintText != null)
		{
			if (isDarkTheme)
			{
				hintText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_light));
				statusIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_light));
			}
			else
			{
				hintText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
				statusIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_color));
			}

		}


		secondaryButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				openWifiSettings();
			}
		});

		// Does not call updateUi. The label changes only when a broadcast arrives. Without Wi-Fi
		// it writes a notice into passwordText and starts nothing.
		primaryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!FTPService.isRunning())
				{
					if (FTPService.isConnectedToWifi(getContext()))
					{
						startServer();
					}
					else
					{
						// passwordText is used here only as a place for this notice.
						passwordText.setText(getResources().getString(R.string.ap_required));
					}
				}
				else
				{
					stopServer();
				}

			}
		});

		// Posting the work 10 ms later lets the progress dialog appear before
		// checkWriteSettingsAndToggle runs on the main thread. The dialog is dismissed right after
		// the check returns.
		tertiaryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final MaterialDialog dialog = FileManagerUtils.showProgressDialog(getActivity());
				new Handler().postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						checkWriteSettingsAndToggle();
						if (dialog != null)
						{
							dialog.dismiss();
						}

					}
				}, 10);

			}
		});

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Delivered on the main thread, and only between onStart and onStop while this fragment is
	 * registered. Every MessageEvent shows the same generic error.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event)
	{
		StorageDialogs.showError(getActivity(), ResourceUtils.getString(R.string.error), ResourceUtils.getString(R.string.problem_with_files_wait));
	}

	/**
	 * Every item id, handled or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		switch (item.getItemId())
		{
			case R.id.action_ftp_update_port:
			{
				// Reuses a generic dialog layout. Its field with id username holds the port,
				// pre-filled with the saved value.
				final int ftpPort = FTPService.getPortFromPreferences(prefs);

				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogLayout = inflater.inflate(R.layout.dialog_space_details, null);
				final EditText portField = (EditText) dialogLayout.findViewById(R.id.username);
				portField.setHint(R.string.ftp_port_hint);
				portField.setText(Integer.toString(ftpPort));

				MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(mainActivity);
				builder.setTitle(mainActivity.getResources().getString(R.string.ftp_port_desc));
				builder.setPositiveText(mainActivity.getResources().getString(R.string.save));
				builder.setNegativeText(mainActivity.getResources().getString(R.string.cancel));
				builder.setStyle(Style.HEADER_WITH_TITLE);
				builder.setDescription(mainActivity.getResources().getString(R.string.ftp_port_restart_changes));
				builder.setHeaderColor(R.color.check_blue);

				builder.setCustomView(dialogLayout);
				builder.withDivider(true);
				builder.withDialogAnimation(true);
				builder.withDarkerOverlay(true);
				builder.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						int newPort = ftpPort;
						String port = portField.getText().toString();

						try
						{
							// Text that is not a number, including empty input, shows an error and
							// returns. The dialog's positive action still closes it.
							newPort = Integer.parseInt(port);
						}
						catch (Exception e)
						{
							StorageDialogs.showError(getActivity(), getResources().getString(R.string.invalid_port), null);
							return;
						}

						// Accepts ports 1024 through 65535 inclusive. For example 2121 is saved,
						// while 21 and 70000 are rejected. Ports below 1024 are privileged on
						// Linux, so an unprivileged app generally cannot bind them.
						if (newPort >= 1024 && newPort <= 65535)
						{
							FTPService.savePort(prefs, newPort);
							if (FTPService.isConnectedToWifi(getContext()))
							{
								// Stop and then start are sent in that order to apply the new
								// port. updateUi runs right away, so it may show the old state
								// until the server's broadcasts arrive.
								stopServer();
								startServer();
								updateUi();
							}
							else if (HotspotManager.getActiveConfiguration() != null)
							{
								stopServer();
								startServer();
								updateUi();
							}

							// The success message appears even when neither Wi-Fi nor a hotspot
							// configuration is active and no restart was sent.
							StorageDialogs.showSuccess(getActivity(), getResources().getString(R.string.ftp_save_success), null);
						}
						else
						{
							StorageDialogs.showError(getActivity(), getResources().getString(R.string.invalid_port), null);
						}


					}
				});

				builder.build().show();


				return true;
			}
			case R.id.action_ftp_root:
			{
				// Hands the currently saved root to a shared dialog, which does the picking.
				FileDialogs.showFtpShareDialog((MainActivity) getActivity(), FTPService.getPathFromPreferences(prefs));

				return true;
			}
			// Takes a typed path. An existing directory is saved as is. Otherwise its parent is
			// saved if that is a directory, for example "/sdcard/Music/a.mp3" saves
			// "/sdcard/Music". Unlike setFtpRoot, this path does not restart the server.
			case -123:
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dialogLayout = inflater.inflate(R.layout.dialog_space_details, null);
				final EditText rootField = (EditText) dialogLayout.findViewById(R.id.username);
				rootField.setHint(R.string.ftp_setroot_hint);
				rootField.setText(FTPService.getPathFromPreferences(prefs));

				MaterialStyledDialog.Builder builder = new MaterialStyledDialog.Builder(mainActivity);
				builder.setTitle(mainActivity.getResources().getString(R.string.ftp_setroot));
				builder.setPositiveText(mainActivity.getResources().getString(R.string.save));
				builder.setNegativeText(mainActivity.getResources().getString(R.string.cancel));
				builder.setHeaderColor(R.color.check_blue);
				builder.setStyle(Style.HEADER_WITH_TITLE);
				builder.setDescription(mainActivity.getResources().getString(R.string.ftp_reset_desc));
				builder.setCustomView(dialogLayout);
				builder.withDivider(true);
				builder.withDialogAnimation(true);
				builder.withDarkerOverlay(true);
				builder.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						String ftpRoot = rootField.getText().toString();

						File f = new File(ftpRoot);
						if (f.exists() && f.isDirectory())
						{
							FTPService.savePath(prefs, f.getPath());
							StorageDialogs.showSuccess(getActivity(), getResources().getString(R.string.ftp_root_changed), null);
						}
						else
						{
							// a bare name or empty input has no parent
							String parentPath = f.getParent();
							File parent = parentPath != null ? new File(parentPath) : null;
							if (parent != null && parent.exists() && parent.isDirectory())
							{
								FTPService.savePath(prefs, parent.getPath());
								StorageDialogs.showSuccess(getActivity(), getResources().getString(R.string.ftp_root_changed), null);
							}
							else
							{
								StorageDialogs.showError(getActivity(), getResources().getString(R.string.ftp_root_error_change), null);
							}
						}
					}
				});
				builder.build().show();

				return true;
			}
			case R.id.action_ftp_help:
			{
				showFirstRunDialog();
				return true;
			}
		}
		return true;
	}

	/**
	 * Every server state broadcast refreshes the screen first. Only the failed-to-start action
	 * adds an error dialog.
	 */
	private BroadcastReceiver serverStateReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			updateUi();

			if (action.equals("com.cv.filemanager.services.ftpservice.FTPReceiver.FTPSERVER_STARTED"))
			{
			}
			else if (action.equals("com.cv.filemanager.services.ftpservice.FTPReceiver.FTPSERVER_FAILEDTOSTART"))
			{
				StorageDialogs.showError(getActivity(),
						ResourceUtils.getString(R.string.starting_ftp_server_error), null);
			}
			else if (action.equals("com.cv.filemanager.services.ftpservice.FTPReceiver.FTPSERVER_STOPPED"))
			{

			}
		}
	};

	/**
	 * AppWidgetProvider is a BroadcastReceiver subclass, so onResume can register it for
	 * WIFI_AP_STATE_CHANGED. onUpdate just calls super.onUpdate, so this receiver's own work is in
	 * onReceive.
	 */
	AppWidgetProvider hotspotReceiver = new AppWidgetProvider()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateUi();
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}

			// Checks again 1000 ms after the hotspot change. A running server is stopped only if
			// there is then neither Wi-Fi nor an enabled hotspot.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!FTPService.isConnectedToWifi(getContext()))
					{
						if (!hotspotManager.isHotspotEnabled())
						{
							if (FTPService.isRunning())
							{
								stopServer();
							}
						}
					}
				}
			}, 1000);
		}


		@Override
		public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
		{
			super.onUpdate(context, appWidgetManager, appWidgetIds);
		}
	};

	/**
	 * Refreshes the screen on each connectivity change, so the layout follows Wi-Fi joining or
	 * dropping.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateUi();
		}
	};

	/**
	 * Has to mirror onResume. Unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		getContext().unregisterReceiver(connectivityReceiver);
		getContext().unregisterReceiver(serverStateReceiver);
		getActivity().unregisterReceiver(hotspotReceiver);
	}

	/**
	 * updateUi runs before the receivers are registered, so the screen reflects the current state
	 * even if no broadcast comes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		updateUi();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getContext().registerReceiver(connectivityReceiver, intentFilter);

		// register broadcast listener to get server state information
		IntentFilter serverStateFilter = new IntentFilter();
		serverStateFilter.addAction("com.cv.filemanager.services.ftpservice.FTPReceiver.FTPSERVER_STARTED");
		serverStateFilter.addAction("com.cv.filemanager.services.ftpservice.FTPReceiver.FTPSERVER_STOPPED");
		serverStateFilter.addAction("com.cv.filemanager.services.ftpservice.FTPReceiver.FTPSERVER_FAILEDTOSTART");
		getContext().registerReceiver(serverStateReceiver, serverStateFilter);

		IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
		getContext().registerReceiver(hotspotReceiver, filter);
	}

	/**
	 * Pairs with onStop. Registering the same subscriber twice with EventBus throws an exception.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}


	/**
	 * Returns "WiFi" unless Wi-Fi is enabled and the supplicant state maps to CONNECTED or
	 * OBTAINING_IPADDR. Only in those two states does the quoted SSID from WifiInfo come back.
	 */
	public String getWifiSsid(Context context)
	{
		String ssid = "WiFi";
		WifiManager wifiManager = (WifiManager) SFMApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled())
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo != null)
			{
				NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
				if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
				{
					ssid = wifiInfo.getSSID();
				}
			}
		}
		return ssid;
	}

	/**
	 * Walks the storage volumes and acts only on the first external one whose path is a string
	 * prefix of the file's path. For example, volume "/storage/ABCD" matches
	 * "/storage/ABCD/Music". Any exception is swallowed, so a failure leaves the saved root
	 * untouched.
	 */
	public void forgetSharedFolder(File file)
	{
		try
		{
			Context context = SFMApp.getInstance();
			List<FolderScope> volumes = MimeTypes.getStorageVolumes(context);
			for (FolderScope sharedFolder : volumes)
			{
				if (sharedFolder.isExternalStorage())
				{
					if (file.getPath().startsWith(sharedFolder.getPath()))
					{
						DocumentFileManager.getInstance().resolveFromPath(sharedFolder.getPath());
						return;
					}
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Validates the root the same way as the typed-path dialog. It also calls forgetSharedFolder
	 * for whichever folder was saved.
	 */
	public void setFtpRoot(File file)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (file.exists() && file.isDirectory())
		{
			FTPService.savePath(prefs, file.getPath());
			forgetSharedFolder(file);
			StorageDialogs.showSuccess(getActivity(), getResources().getString(R.string.ftp_root_changed), null);
		}
		else
		{
			// Falls back to the parent when the given file is not an existing directory. For
			// example, "/sdcard/Music/a.mp3" saves "/sdcard/Music".
			File parent = new File(file.getParent());
			if (parent.exists() && parent.isDirectory())
			{
				FTPService.savePath(prefs, parent.getPath());

				StorageDialogs.showSuccess(getActivity(), getResources().getString(R.string.ftp_root_changed), null);
				forgetSharedFolder(parent);
			}
			else
			{
				StorageDialogs.showError(getActivity(), getResources().getString(R.string.ftp_root_error_change), null);
			}
		}

		// A running server is stopped and restarted whichever branch above was taken, even when the
		// root was not changed; a stopped one stays stopped. The start broadcast is delayed 1000 ms
		// so the stop can go out first.
		if (!FTPService.isRunning())
		{
			return;
		}
		stopServer();
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				startServer();
			}
		}, 1000);
	}

}
