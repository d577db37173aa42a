/*
 * Drives MainActivity's navigation. setupDrawer builds the drawer once and refreshDrawerItems
 * fills it, and the list can be rebuilt at any time. onDrawerItemClick turns a click into a
 * fragment switch, an activity start, or a storage opened through openStorage, openBookmark and
 * showFileSystem. Fragment switches go through activity.pendingTransaction, which is committed
 * right after it is set. The code reads and writes other MainActivity fields (exitPending,
 * pendingFilePath, currentState) and the static MainActivity.pendingCopy. The static
 * onUsbTreeResult and onWriteAccessResult handle storage picker results, using the pending values
 * held in SFMApp.
 */
package com.cv.filemanager.smb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.about.AboutScreen;
import com.cv.filemanager.activities.BaseActivity;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.activities.SettingActivity;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.browser.AppFragment;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.FtpFragment;
import com.cv.filemanager.browser.HomeFragment;
import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.database.BrowserHistory;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.dialogs.ExtractProgressDialog;
import com.cv.filemanager.drawer.StorageDrawerItem;
import com.cv.filemanager.files.FileOpener;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.BookmarkManager;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.PasteTask;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.filemanager.zip.ZipStorage;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.filemanager.usb.UsbFileSystem;
import com.cv.filemanager.operation.ArchiveExtractIntentService;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;
import com.cv.filemanager.operation.CopyIntentService.CopyRequest;
import com.cv.filemanager.proApp.InAppActivity;
import com.cv.filemanager.utils.FileDialogUtils;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.view.ExitDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.cv.filemanager.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.DimenHolder;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;
import com.tapadoo.alerter.Alerter;

import eu.chainfire.libsuperuser.Shell;
import jcifs.smb.SmbFile;

/**
 * Owns the navigation drawer for MainActivity: builds its items, routes item clicks, back presses
 * and toolbar actions, and handles the results of storage access requests. Numeric item ids set
 * with withIdentifier(…L) while building are the same ids matched in onDrawerItemClick. Group ids
 * 70 to 73 also serve as preference keys for each group's expanded state.
 */
public class DrawerController {

	/**
	 * Opened by initRootShell and closed by releaseRootShell, and each of them touches it only
	 * when BaseActivity.rootModeEnabled is set.
	 */
	public static Shell.Interactive rootShell;
	/**
	 * Started in initRootShell and quit in releaseRootShell under the same root-mode flag.
	 */
	private static HandlerThread shellThread;
	/**
	 * Created when the class loads, on the thread that loads it; initRootShell gives it to the
	 * shell builder, so shell callbacks are posted through this handler.
	 */
	public static Handler handler = new Handler();
	public boolean drawerOpen = false;
	/**
	 * Guards initCrashlytics so each controller records its crash keys and bumps the launch
	 * counter only once.
	 */
	private boolean statsInitialized = false;
	/**
	 * Reacts to USB attach and detach intents; for any other action only MimeTypes.refresh runs.
	 */
	public BroadcastReceiver usbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs before the action check, so storage volume data is refreshed for every
			// broadcast this receiver gets.
			MimeTypes.refresh();
			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				// Schedules two extra rebuilds, at 2000 ms and at 4000 ms after the attach event,
				// each on its own Timer and posted to the UI thread by refreshDrawerDelayed.
				refreshDrawerDelayed(2000);
				refreshDrawerDelayed(4000);
				try {
					// Any failure while building or showing the alert is swallowed, and the
					// delayed refreshes above are already scheduled either way.
					Bitmap bm =
							BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_drawer_usb);
					Alerter alerter = Alerter.create(activity);
					alerter.setIcon(bm);
					alerter.setBackgroundColorRes(R.color.usb_alert_background);
					alerter.setTitle(R.string.usb_connected_title);
					alerter.setText(R.string.usb_connected_text);
					alerter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Tapping the alert opens the drawer, where the new device appears
								// after the delayed refreshes.
								drawer.openDrawer();
							} catch (Exception e) {
							}
						}
					});
					alerter.show();
				} catch (Exception ex) {
					Log.d("", "");
				}

			} else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				// On detach the drawer is rebuilt at once, with no delay.
				refreshDrawerItems();

				// The home screen refreshes its own device list, and a browser on a USB-backed
				// state is swapped for home below.
				Fragment fragment = activity.getCurrentFragment();
				if (fragment != null) {
					if (fragment instanceof HomeFragment) {
						((HomeFragment) fragment).refreshDevices();
					}
				}
				// A browser still showing a FallbackFileSystem or USB state is replaced by the home
				// screen.
				if (fragment != null && fragment instanceof FileBrowserFragment) {
					FileBrowserFragment fileFragment = (FileBrowserFragment) fragment;
					if ((fileFragment.getCurrentState() instanceof FallbackFileSystem)
							|| (fileFragment.getCurrentState() instanceof UsbFileSystem)) {
						showHomeFragment();
					}
				}
			}
		}
	};
	public Drawer drawer = null;
	private ExpandableDrawerItem mediaGroup = null;
	private MainActivity activity;
	private SharedPreferences prefs;

	/**
	 * Takes its preferences from the activity and records crash-report keys once at construction.
	 */
	public DrawerController(MainActivity activity) {
		this.activity = activity;
		prefs = activity.preferences;
		new PreferenceStore(activity);
		initCrashlytics();
	}

	/**
	 * Returns the activity's answer, so an unhandled item here can still be handled by
	 * MainActivity.
	 */
	private boolean handleDefaultMenuItem(MenuItem item) {
		return activity.handleMenuItem(item);
	}

	/**
	 * Any pendingTransaction is cleared before switching. An existing browser fragment is reused
	 * and only its state is swapped. Returns null when state is null or when opening throws. After
	 * a throw, internal storage is opened (unless it was the one that failed) and
	 * activity.currentState is reset.
	 */
	private FileBrowserFragment showFileSystem(AbstractFileSystem state) {
		// Uses commitAllowingStateLoss, unlike commitPendingTransaction, so a switch started after
		// the activity saved its state does not throw here.
		if (activity.pendingTransaction != null) {
			activity.pendingTransaction.commitAllowingStateLoss();
			activity.pendingTransaction = null;
		}
		if (state != null) {
			try {
				// When a browser is already shown, only its state is swapped, so no new fragment
				// or back stack entry is added.
				FileBrowserFragment browser = activity.getFileBrowserFragment();
				if (browser == null) {
					browser = createFileSystemFragment(state);
					// createFileSystemFragment only calls commit, which runs later; executing
					// pending transactions makes the new browser attach before it is returned.
					activity.getSupportFragmentManager().executePendingTransactions();
				} else {
					browser.setCurrentState(state);
				}
				return browser;
			} catch (Exception ex) {
				// Internal storage stands in for the storage that failed, unless that was it.
				if (!state.getDevice().equals(new UniqueStorageDevice(SType.INTERNAL, StorageTabs.getDefaultPath(), null))) {
					openInternalStorage();
				}
				// The error is logged and currentState cleared whether or not internal storage was
				// opened, and the method then returns null.
				Crashlytics.logException(ex);
				activity.currentState = null;
			}
		}
		// No file system could be opened
		activity.supportInvalidateOptionsMenu();
		// Both the null-state path and the failure path invalidate the options menu before
		// returning null.
		return null;
	}

	/**
	 * Commits pendingTransaction at most once, then clears the field so the same transaction is
	 * never reused.
	 */
	private void commitPendingTransaction() {
		if (activity.pendingTransaction != null) {
			activity.pendingTransaction.commit();
			activity.pendingTransaction = null;
		}
	}

	/**
	 * Two-press exit: the first Back sets exitPending and shows a toast, and a second Back within
	 * 2000 ms finishes the activity.
	 */
	private void confirmExit() {
		if (activity.exitPending) {
			activity.finish();
		} else {
			activity.exitPending = true;
			Toast.makeText(activity, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
			// Clears the flag after 2000 ms, so a Back at 1500 ms exits but a Back at 2500 ms only
			// shows the toast again.
			new Handler().postDelayed(new Runnable() {

				@Override public void run() {
					activity.exitPending = false;
				}
			}, 2000);
		}
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, and returns 0 when the attribute
	 * does not resolve.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight =
					TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * Brightens the accent colour in HSV space by quadrupling its value component, keeping hue and
	 * saturation.
	 */
	private int getLightenedColor() {
		try {
			int accentColor = FileManagerUtils.getAccentColor();
			float[] hsv = new float[3];
			Color.colorToHSV(accentColor, hsv);
			// For example, a value of 0.2 becomes 0.8.
			hsv[2] *= 4f;
			return Color.HSVToColor(hsv);
		} catch (Throwable th) {
			return FileManagerUtils.getAccentColor();
		}
	}

	/**
	 * Header height is twice the action bar height plus the status bar height, or the
	 * drawer_header_height resource when that cannot be measured.
	 */
	private DimenHolder getHeaderBackground() {
		int height = 0;
		try {

			int actionBarHeight = getActionBarHeight();
			if (actionBarHeight > 0) {
				int statusBarHeight = getStatusBarHeight();
				// For example, a 168 px action bar and a 72 px status bar give 168 * 2 + 72 = 408
				// px.
				height = actionBarHeight * 2 + statusBarHeight;
			}
		} catch (Throwable th) {

		}
		// A zero result, from an unresolved action bar size or a caught error, falls back to the
		// dimension resource.
		if (height <= 0) {
			return DimenHolder.fromResource(R.dimen.drawer_header_height);
		} else {
			return DimenHolder.fromPixel(height);
		}
	}

	/**
	 * Inflates the header without a parent and tints its background image with the brightened
	 * accent colour.
	 */
	private View createHeaderView() {
		View v = activity.getLayoutInflater().inflate(R.layout.drawer_header, null);
		try {
			ImageView header = (ImageView) v.findViewById(R.id.bg_image);
			int color = getLightenedColor();
			// MULTIPLY keeps the image's shading while colouring it, and a failure leaves the
			// image untinted.
			header.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		} catch (Throwable e) {
		}

		// The header's add-cloud button starts the same wizard as drawer item 65.
		v.findViewById(R.id.add_cloud_btn).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				openCloudWizard();
			}
		});

		return v;

	}

	/**
	 * Apps (60) and About (68) close the item list; onDrawerItemClick matches these ids.
	 */
	private ArrayList<IDrawerItem> buildFooterItems() {
		ArrayList<IDrawerItem> footerItems = new ArrayList<IDrawerItem>();
		PrimaryDrawerItem appsItem =
				new StorageDrawerItem(ResourceUtils.getString(R.string.drawer_apps),
						"", R.drawable.ic_drawer_apps);
		appsItem.withIdentifier(60L);
		footerItems.add(appsItem);
		PrimaryDrawerItem aboutItem =
				new StorageDrawerItem(ResourceUtils.getString(R.string.drawer_about), "", R.drawable.ic_drawer_about);
		aboutItem.withIdentifier(68L);
		footerItems.add(aboutItem);
		return footerItems;
	}

	/**
	 * Reads the platform's status_bar_height dimension by name and returns 0 when the resource is
	 * not found.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * These become the sticky items in setupDrawer: Premium (67) for non-premium users only, then
	 * Settings (59).
	 */
	private ArrayList<IDrawerItem> buildMainItems() {

		ArrayList<IDrawerItem> mainItems = new ArrayList<IDrawerItem>();

		if (!SFMApp.isPremium()) {
			PrimaryDrawerItem premiumFeatures =
					new StorageDrawerItem(ResourceUtils.getString(R.string.drawer_premium),
									ResourceUtils.getString(R.string.drawer_premium_subtitle), "",
									R.drawable.ic_drawer_premium);
			premiumFeatures.withIdentifier(67L);
			mainItems.add(premiumFeatures);
		}

		PrimaryDrawerItem settingsItem =
				new StorageDrawerItem(ResourceUtils.getString(R.string.drawer_settings), "", R.drawable.ic_drawer_settings);
		settingsItem.withIdentifier(59L);
		mainItems.add(settingsItem);

		return mainItems;
	}

	/**
	 * Sets crash-report keys for premium status, default and chosen language, launch count and
	 * persisted URI grants; every failure is ignored.
	 */
	private void initCrashlytics() {
		if (statsInitialized) {
			return;
		}
		statsInitialized = true;

		try {
			Crashlytics.setBool("PAID_USER", SFMApp.isPremium());
			Crashlytics.setString("LOCALE", Locale.getDefault().getLanguage());
			String language = SFMApp.getInstance().getPreferences().getString("SELECTED_LANGUAGE_KEY", null);
			if (!TextUtils.isEmpty(language)) {
				Crashlytics.setString("CHANGED_LOCALE", language);
			}

			// App frequency count
			long frequencyCount = SFMApp.getInstance().getPreferences().getLong("FREQUENCY_COUNT", 0L);
			// The stored counter goes up by one each time a controller is constructed, from 0 on
			// first run to 1.
			frequencyCount++;
			SFMApp.getInstance().getPreferences().putLong("FREQUENCY_COUNT", frequencyCount);
			Crashlytics.setLong("FREQUENCY_COUNT", frequencyCount);
		} catch (Exception e) {
		}

		try {

			// getPersistedUriPermissions exists from API 19 (KitKat), so older devices skip this
			// part.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				for (UriPermission u : SFMApp.getInstance()
															.getContentResolver()
															.getPersistedUriPermissions()) {
					// Each persisted grant is recorded under its URI string, with true when it
					// includes write access.
					Crashlytics.setBool(u.getUri().toString(), u.isWritePermission());
				}

			}
		} catch (Throwable e) {

		}

	}

	/**
	 * Does nothing unless BaseActivity.rootModeEnabled is set. releaseRootShell checks the same flag,
	 * and that flag must not change between the two calls, or the release step hits null fields.
	 */
	public static void initRootShell() {
		if (BaseActivity.rootModeEnabled) {

			// Prepare the Message handler

			shellThread = new HandlerThread("handler");
			shellThread.start();
			Shell.Builder builder = new Shell.Builder();
			// Asks the builder for a superuser shell rather than a plain one.
			builder.useSU();
			builder.setHandler(handler);
			rootShell = builder.open();
		}
	}

	/**
	 * Shows SmbConnectionsFragment with animations and a back stack entry; it is what the LAN item
	 * (58) opens.
	 */
	private void showDefaultFragment() {
		FragmentTransaction ft =
				activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
		ft.replace(R.id.content_frame, new SmbConnectionsFragment());
		ft.addToBackStack(SmbConnectionsFragment.class.getName());
		// The transaction is parked in the shared field and committed at once, so showFileSystem
		// will not commit it a second time.
		activity.pendingTransaction = ft;
		commitPendingTransaction();
	}

	/**
	 * Waits delay ms on a new Timer, then rebuilds MimeTypes and the drawer; every error is
	 * ignored.
	 */
	public void refreshDrawerDelayed(int delay) {
		try {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// Timer tasks run on a background thread, and drawer views may only be
						// changed on the UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									MimeTypes.refresh();
									refreshDrawerItems();
								} catch (Exception e) {
								}
							}
						});

					} catch (Exception e) {
					}
				}
			}, delay);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the browser view flags, with hidden files off and list view on by default.
	 */
	public void loadPreferences() {
		activity.showHidden = prefs.getBoolean("showHidden", false);
		activity.useListView = prefs.getBoolean("view", true);

	}

	/**
	 * The order of checks matters. With no fragment, popBackStack runs. A file browser handles its
	 * own back press. On Home, premium users get the two-press exit; others see the exit dialog
	 * when its config has content, and otherwise the two-press exit. Any exception opens the home
	 * item (57).
	 */
	public void handleBack() {

		try {
			Fragment fragment = activity.getSupportFragmentManager().findFragmentById(
							R.id.content_frame);

			// With no fragment in the content frame, the back stack is simply popped.
			if (fragment == null) {
				activity.popBackStack();
				return;
			}

			if (fragment instanceof FileBrowserFragment) {
				((FileBrowserFragment) fragment).handleBack();
				return;
			}

			if (fragment instanceof HomeFragment) {
				if (SFMApp.isPremium()) {
					confirmExit();
					return;
				}

				if (activity.exitDialogConfig != null && activity.exitDialogConfig.getContent() != null) {
					ExitDialog.show(activity, activity.exitDialogConfig);
					return;
				} else {
					confirmExit();
					return;
				}
			}

			if (fragment instanceof FtpFragment) {
				// For FtpFragment, selecting drawer position 1 replaces popBackStack only when the
				// back stack holds one entry.
				if (activity.getSupportFragmentManager().getBackStackEntryCount() == 1) {

					drawer.setSelectionAtPosition(1, true);
					return;
				} else {
					activity.popBackStack();
					return;
				}
			}

			// Any other fragment simply pops the back stack.
			activity.popBackStack();
		} catch (Exception ex) {

			// Passing true fires the click for the home item (57), which runs showHomeFragment
			// through onDrawerItemClick.
			selectDrawerItem(57, true);
		}
	}

	/**
	 * Opens AppFragment with animations and its class name as the back stack name; it is what the
	 * Apps item (60) opens.
	 */
	public void showAppFragment() {
		FragmentTransaction ft =
				activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
		ft.replace(R.id.content_frame, new AppFragment());
		ft.addToBackStack(AppFragment.class.getName());
		activity.pendingTransaction = ft;
		commitPendingTransaction();
	}

	public void openCloudWizard() {
		Intent intent = new Intent(activity, CloudWizardActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Does nothing when home is already shown; otherwise it replaces the content with no
	 * animations and an unnamed back stack entry.
	 */
	public void showHomeFragment() {
		Fragment fragment = activity.getCurrentFragment();
		if (fragment != null && fragment instanceof HomeFragment) {
			return;
		}

		FragmentTransaction ft =
				activity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, new HomeFragment());
		ft.addToBackStack(null);
		activity.pendingTransaction = ft;
		commitPendingTransaction();
	}

	/**
	 * Opens FtpFragment; it is what the FTP server item (61) opens.
	 */
	public void showToolsFragment() {
		FragmentTransaction ft =
				activity.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
		ft.replace(R.id.content_frame, new FtpFragment());
		ft.addToBackStack(FtpFragment.class.getName());
		activity.pendingTransaction = ft;
		commitPendingTransaction();
	}

	/**
	 * Rebuilds the whole list on every call, in a fixed order: home, volumes, USB devices, root,
	 * cloud, media, bookmarks, network, add cloud, footer.
	 */
	public void refreshDrawerItems() {
		// The list starts with the home item (57); the drawer receives it only at the end, and
		// only when the drawer exists.
		ArrayList<IDrawerItem> items = new ArrayList<IDrawerItem>();
		PrimaryDrawerItem homeDrawerItem =
				new StorageDrawerItem(activity.getResources().getString(
					R.string.drawer_home), "7", ContextCompat.getDrawable(activity, R.drawable.ic_drawer_home));
		homeDrawerItem.withIdentifier(57L);
		items.add(homeDrawerItem);

		// Others USB devices
		Iterator<UsbDevice> usbDevices = StorageTabs.usbDevices(activity);
		List<FolderScope> volumes = MimeTypes.getStorageVolumes(activity);
		for (FolderScope folderScope : volumes) {
			// A null volume ends the whole refresh here, before setItems, so the drawer keeps its
			// previous items.
			if (folderScope == null) {
				return;
			}
			UniqueStorageDevice device =
					StorageTabs.deviceFromVolume(folderScope);

			// hasNext only tests whether any USB device is attached, and nothing in this loop
			// advances the iterator, so the loop below still lists every device. A removable
			// volume gets a USB or SD subtitle only when some USB device is present.
			if (folderScope.isRemovable() && usbDevices.hasNext()) {
				StorageDrawerItem removableStorage =
						new StorageDrawerItem(device.getName(), getStorageSubtitle(folderScope),
								getStorageIcon(folderScope, usbDevices), device);
				items.add(removableStorage);
			} else {
				StorageDrawerItem removableStorage =
						new StorageDrawerItem(device.getName(),
								getStorageIcon(folderScope, usbDevices), device);
				items.add(removableStorage);
			}
		}

		// Each attached USB device gets its own item, added after all the storage volumes.
		while (usbDevices.hasNext()) {
			UsbDevice usb = usbDevices.next();

			UniqueStorageDevice device = StorageTabs.deviceFromUsb(usb);

			StorageDrawerItem usbDrawerItem =
					new StorageDrawerItem(device.getName(), R.drawable.ic_drawer_usb, device);

			items.add(usbDrawerItem);
		}

		// The root item appears only when the rootmode preference is set; it points at "/" with
		// type ROOT.
		if (SFMApp.getInstance().getPreferences().getBoolean("rootmode", false)) {
			UniqueStorageDevice device =
					new UniqueStorageDevice(SType.ROOT, "/", null);
			device.setName(activity.getString(R.string.drawer_root));
			StorageDrawerItem rootDrawerItem =
					new StorageDrawerItem(device.getName(), R.drawable.ic_drawer_root, device);
			items.add(rootDrawerItem);
		}

		// Cloud connections
		for (UniqueStorageDevice device : activity.databaseHandler.getAllCloudConnections()) {

			int icon = BookmarkManager.getDeviceIcon(device);

			// Cloud items have device options turned on, so a long press opens
			// StorageDialogs.showDeviceOptions through the listener set in setupDrawer.
			StorageDrawerItem drawerItem =
					new StorageDrawerItem(device.getName(), device.getFormattedAccountName(), icon, device);
			drawerItem.withDeviceOptions(true);

			items.add(drawerItem);

		}

		// Start to add media categories drawer group
		addMediaCategories(items);

		// Start to add the bookmarks group
		addBookmarkGroup(items);
		items.add(buildNetworkGroup());

		addCloudGroup(items);

		// Add the footer items
		items.addAll(buildFooterItems());

		// Before setupDrawer has run, the built list is thrown away.
		if (drawer != null) {
			drawer.setItems(items);
			// a group built as expanded is only flagged so: its items are listed here
			for (IDrawerItem item : items) {
				if (item instanceof ExpandableDrawerItem && item.isExpanded()) {
					item.withIsExpanded(false);
					drawer.getExpandableExtension().expand(drawer.getPosition(item));
				}
			}
		}

	}

	/**
	 * Builds the library group (70) from level-1 items: photos 62, videos 63, audio 52, documents
	 * 53, APKs 54, compressed 10, quick access 55 and recent 56. Each has a root-path device of
	 * its own type.
	 */
	private void addMediaCategories(ArrayList<IDrawerItem> items) {
		ArrayList subItems = new ArrayList<>();
		UniqueStorageDevice photos = new UniqueStorageDevice(SType.PHOTO, "/", null);
		StorageDrawerItem drawerItem = new StorageDrawerItem(activity.getString(R.string.drawer_photos), R.drawable.ic_drawer_photos, photos);
		drawerItem.withIdentifier(62L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		UniqueStorageDevice videos = new UniqueStorageDevice(SType.VIDEO, "/", null);
		drawerItem =
				new StorageDrawerItem(activity.getString(R.string.drawer_videos), R.drawable.ic_drawer_videos, videos);
		drawerItem.withIdentifier(63L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		UniqueStorageDevice multimedia = new UniqueStorageDevice(SType.AUDIO, "/", null);
		drawerItem =
				new StorageDrawerItem(activity.getResources().getString(R.string.drawer_audio),
						R.drawable.ic_drawer_audio, multimedia);
		drawerItem.withIdentifier(52L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		UniqueStorageDevice documents =
				new UniqueStorageDevice(SType.DOCUMENTS, "/", null);
		drawerItem =
				new StorageDrawerItem(activity.getResources().getString(R.string.drawer_documents),
						R.drawable.ic_drawer_documents, documents);
		drawerItem.withIdentifier(53L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		UniqueStorageDevice apks = new UniqueStorageDevice(SType.APK, "/", null);
		drawerItem =
				new StorageDrawerItem(activity.getResources().getString(R.string.drawer_apks),
						R.drawable.ic_drawer_apk, apks);
		drawerItem.withIdentifier(54L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		UniqueStorageDevice compressedFiles =
				new UniqueStorageDevice(SType.COMPRESSED, "/", null);
		drawerItem =
				new StorageDrawerItem(activity.getResources().getString(R.string.drawer_compressed),
						R.drawable.ic_drawer_compressed, compressedFiles);
		drawerItem.withIdentifier(10L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		UniqueStorageDevice quickaccess = new UniqueStorageDevice(SType.QUICK_ACCESS, "/", null);
		drawerItem = new StorageDrawerItem(activity.getResources().getString(R.string.drawer_quick_access),
				R.drawable.ic_drawer_quick_access, quickaccess);
		drawerItem.withIdentifier(55L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);
		UniqueStorageDevice recent = new UniqueStorageDevice(SType.RECENT_FILES, "/", null);
		drawerItem =
				new StorageDrawerItem(activity.getResources().getString(R.string.drawer_recent_files),
						R.drawable.ic_drawer_recent, recent);
		drawerItem.withIdentifier(56L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		// The field is replaced on every refresh, so it always holds the group from the latest
		// list.
		mediaGroup = new ExpandableDrawerItem();
		mediaGroup.withName(R.string.drawer_group_library);
		mediaGroup.withIdentifier(70L);
		// Unlike the other groups, the library group is expanded unless a stored false says
		// otherwise.
		mediaGroup.withIsExpanded(readItemPreference(70, true));
		mediaGroup.withSelectable(false);
		mediaGroup.withSubItems(subItems);

		items.add(mediaGroup);
	}

	/**
	 * Copies text as plain clip data, and returns false if any step throws.
	 */
	public boolean copyToClipboard(Context context, String text) {
		try {
			ClipboardManager clipboard =
					(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(context.getString(R.string.clipboard_label), text);
			clipboard.setPrimaryClip(clip);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Paste is shown exactly when a copy is waiting in MainActivity.pendingCopy.
	 */
	public void updatePasteVisibility(MenuItem paste) {

		if (MainActivity.pendingCopy != null) {
			paste.setVisible(true);
		} else {
			paste.setVisible(false);
		}
	}

	/**
	 * For SMB devices, returns the server of the parsed path, or null if parsing throws.
	 * Other devices return their current file path. A bookmark with no device returns "".
	 */
	private String getBookmarkPath(Bookmarks bookmark) {
		String path = null;

		if (bookmark.uniqueStorageDevice != null
						&& bookmark.uniqueStorageDevice.getType() == SType.SMB) {
			try {
				SmbFile smb =
						new SmbFile(bookmark.uniqueStorageDevice.getPath());
				path = smb.getServer();
			} catch (Exception e) {
			}
		} else if (bookmark.uniqueStorageDevice != null) {
			// A bookmark without a history shows its device's path.
			path = bookmark.browserHistory != null && bookmark.browserHistory.getStateSize() > 0
					? bookmark.browserHistory.getCurrentFile().getPath() : bookmark.uniqueStorageDevice.getPath();
		} else
			path = "";

		return path;
	}

	/**
	 * Scrolls the view fully right about 100 ms later. A worker thread waits, then posts the
	 * scroll back through a Handler made here.
	 */
	public void scrollToEnd(final HorizontalScrollView view) {

		// Made on the calling thread, so this must be a thread with a Looper; the scroll is posted
		// back to it.
		final Handler handler = new Handler();
		Thread t = new Thread(new ScrollToEndTask(this, handler, view));
		t.start();

	}

	/**
	 * Replaces the content with a new browser that gets the state as the FILE_SYSTEM_STATE
	 * argument, adds a back stack entry, and handles a file the app was started with.
	 */
	public FileBrowserFragment createFileSystemFragment(AbstractFileSystem state) {
		// Add fragment to activity
		FragmentTransaction ft =
						activity.getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		activity.setToolbarTitle(activity.getString(R.string.app_name));

		FileBrowserFragment browser = new FileBrowserFragment();
		Bundle args = new Bundle();
		args.putParcelable("FILE_SYSTEM_STATE", state);
		browser.setArguments(args);
		ft.replace(R.id.content_frame, browser);
		ft.addToBackStack(FileBrowserFragment.class.getName());
		// commit only schedules the transaction, which is why showFileSystem executes pending
		// transactions right after this returns.
		ft.commit();

		// Check for custom file
		if (activity.openedWithFile) {

			// A pending file is handled once: .zip and .apk paths are browsed as archives, and any
			// other path is opened as a file.
			if (activity.pendingFilePath != null) {
				// For example, a pending path ending in .apk goes to onPathChanged, and one ending
				// in .pdf goes to activity.openFile.
				if (activity.pendingFilePath.endsWith(".zip") || activity.pendingFilePath.endsWith(".apk")) {
					onPathChanged(activity.pendingFilePath);
				} else {
					activity.openFile(activity.pendingFilePath);
				}
				// Cleared here too, for the openFile branch, so the file is not opened again by a
				// later browser.
				activity.pendingFilePath = null;

			}

		}
		return browser;
	}

	/**
	 * The cloud group (72) holds only the add-cloud item (65); it is collapsed unless stored
	 * otherwise.
	 */
	private void addCloudGroup(ArrayList<IDrawerItem> items) {
		ArrayList subItems = new ArrayList<>();
		StorageDrawerItem drawerItem =
				new StorageDrawerItem(ResourceUtils.getString(R.string.drawer_add_cloud),
						"", ContextCompat.getDrawable(activity, R.drawable.ic_drawer_add_cloud));
		drawerItem.withIdentifier(65L);
		drawerItem.withLevel(1);
		subItems.add(drawerItem);

		ExpandableDrawerItem cloudGroup = new ExpandableDrawerItem();
		cloudGroup.withName(R.string.drawer_group_cloud);
		cloudGroup.withSelectable(false);
		cloudGroup.withIdentifier(72L);
		cloudGroup.withIsExpanded(readItemPreference(72, false));
		cloudGroup.withSubItems(subItems);

		items.add(cloudGroup);

	}

	/**
	 * Passing null makes openStorage use internal storage at the default path.
	 */
	public FileBrowserFragment openInternalStorage() {
		return openStorage(null);
	}

	public FileBrowserFragment switchFileSystem(AbstractFileSystem st) {
		return showFileSystem(st);
	}

	/**
	 * Expands the item's group first so the item is listed when setSelection looks for it. With
	 * drawer still null this call throws.
	 */
	public void openDrawerItem(int drawerItemId, boolean fromUser) {
		selectItemById(drawerItemId);
		drawer.setSelection(drawerItemId, fromUser);
	}

	/**
	 * Needs the root-mode flag unchanged since initRootShell, as that is the only place the thread
	 * and shell are created.
	 */
	public void releaseRootShell() {
		if (BaseActivity.rootModeEnabled) {
			// quitSafely exists from API 18; older devices use quit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				shellThread.quitSafely();
			} else {
				shellThread.quit();
			}
			rootShell.close();

		}
	}

	/**
	 * Returns the first storage volume's path, or "/" when the list is empty.
	 */
	public String getDefaultPath() {
		List<FolderScope> list = MimeTypes.getStorageVolumes(activity);
		if (list.size() > 0) {
			return list.get(0).getPath();
		}
		return "/";
	}

	/**
	 * Reads a group's stored expanded state under its id as text. For example, 71 is looked up as
	 * "71", and with no stored value the given default is returned.
	 */
	private boolean readItemPreference(int drawerItem, boolean defaultValue) {
		return SFMApp.getInstance().getPreferences().getBoolean(String.valueOf(drawerItem), defaultValue);
	}

	/**
	 * Registers the operation under a fresh id, starts the service with that id, and shows a
	 * progress dialog bound to the same id.
	 */
	public void startArchiveExtract(ExtractOperation op) {
		try {
			// Execute operation
			int extractId = FileManagerUtils.generateUniqueId();
			Intent intent = new Intent(activity, ArchiveExtractIntentService.class);
			intent.putExtra("EXTRACT_ID", extractId);

			// Add operation to be processed
			ArchiveExtractIntentService.getOperations().put(extractId, op);

			// The operation is put in the map before the service starts, so the service can find
			// it by EXTRACT_ID.
			activity.startService(intent);

			// Show progress
			FragmentManager fm = activity.getSupportFragmentManager();
			ExtractProgressDialog dialog =
					ExtractProgressDialog.newInstance(fm, extractId);

			dialog.show(fm, ExtractProgressDialog.class.getName());
		} catch (Exception e) {
			// Any failure shows a generic toast; a service started before the failure is not
			// stopped.
			Toast.makeText(SFMApp.getInstance(), ResourceUtils.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
							.show();
		}
	}

	/**
	 * Builds the network group (71) with FTP server (61) and LAN (58); LAN is matched in
	 * onDrawerItemClick before the id switch.
	 */
	public ExpandableDrawerItem buildNetworkGroup() {
		ExpandableDrawerItem networkGroup = new ExpandableDrawerItem();
		networkGroup.withName(R.string.drawer_group_network);
		networkGroup.withIdentifier(71L);
		networkGroup.withIsExpanded(readItemPreference(71, false));
		networkGroup.withSelectable(false);

		IDrawerItem[] subItems = new IDrawerItem[2];

		StorageDrawerItem drawerItem =
				new StorageDrawerItem("FTP "
						+ activity.getResources().getString(R.string.drawer_server),
						"100", ContextCompat.getDrawable(activity, R.drawable.ic_drawer_ftp));
		drawerItem.withIdentifier(61L);
		drawerItem.withLevel(1);
		subItems[0] = drawerItem;

		drawerItem =
				new StorageDrawerItem(activity.getResources().getString(R.string.drawer_lan),
						"102", ContextCompat.getDrawable(activity, R.drawable.ic_drawer_lan));

		drawerItem.withIdentifier(58L);
		drawerItem.withLevel(1);
		subItems[1] = drawerItem;

		networkGroup.withSubItems(subItems);
		return networkGroup;
	}

	/**
	 * Returns true when the action is handled here. Actions that need a browser are passed to the
	 * activity's default handler when none is shown. Recent files and sort order do nothing
	 * without a browser.
	 */
	public boolean handleToolbarAction(MenuItem item) {
		// The browser is null when none is shown or the lookup throws; each case below decides
		// whether that is allowed.
		FileBrowserFragment browser = null;
		try {
			browser = activity.getFileBrowserFragment();
			if (browser == null) {
				browser = null;
			}
		} catch (Exception ex) {
			browser = null;
		}
		switch (item.getItemId()) {

			case R.id.extract:
				// Extract: the zip whose inside is browsed goes next to it, into the folder named
				// in the extract dialog.
				if (browser != null && browser.getCurrentState() instanceof ZipStorage) {
					// Only runs while a ZipStorage is browsed, and does nothing otherwise; the
					// folder name is filled in by the dialog.
					SFile archive = ((ZipStorage) browser.getCurrentState()).getArchiveFile();
					showExtractDialog(new ExtractOperation(archive,
							ArchiveExtractIntentService.localFile(new java.io.File(archive.getParentPath())),
							StorageTabs.defaultTab(), StorageTabs.externalTab(null), null));
				}
				break;
			case R.id.paste_option:
				// Paste operation
				if (browser == null) {
					return handleDefaultMenuItem(item);
				}
				// With nothing to paste, a message is shown and the paste item is hidden again.
				CopyRequest op = MainActivity.pendingCopy;
				if (op == null) {
					// Create message nothing to paste
					StorageDialogs.showMessage(activity, ResourceUtils.getString(R.string.nothing_to_paste), null);
					updatePasteVisibility(item);
					return true;
				}
				// The paste target is the browser's current state and folder at the moment of the
				// click.
				op.targetState = browser.getCurrentState();
				op.targetFolder = browser.getHistory().getCurrentFile();
				new PasteTask(activity, op).execute();
				// The copy is taken once: the request is cleared after the task starts, so paste
				// hides until a new copy is made.
				MainActivity.pendingCopy = null;
				updatePasteVisibility(item);

				break;
			case R.id.folder:
				if (browser == null) {
					return handleDefaultMenuItem(item);
				}
				browser.showCreateFolderDialog();

				break;
			case R.id.file:

				if (browser == null) {
					return handleDefaultMenuItem(item);
				}
				browser.showCreateFileDialog();
				break;

			case R.id.hiddenitems:
				if (browser == null) {
					return handleDefaultMenuItem(item);
				}
				activity.fileActions.toggleHiddenFiles(browser);

				break;
			// Recent files, like sort order below, does nothing without a browser and still
			// returns true.
			case R.id.history:
				if (browser != null) {
					activity.fileActions.showRecentFiles(browser);
				}
				break;

			case R.id.view:
				if (browser == null) {
					return handleDefaultMenuItem(item);
				}
				activity.fileActions.chooseViewMode(browser);
				break;

			case R.id.sortby:
				if (browser != null) {
					activity.fileActions.chooseSortOrder(browser);
				}
				break;

			default:
				return handleDefaultMenuItem(item);
		}
		return true;
	}

	/**
	 * Handles the tree picked for a USB device. Only the root of a non-primary volume is accepted;
	 * access is then persisted and stored for SFMApp.pendingUsbDeviceId, and that device is
	 * opened.
	 */
	public static void onUsbTreeResult(Activity activity, Intent data, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				Uri treeUri = data.getData();
				String[] mountInfo = new String[0];
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Below API 21 the array stays empty, and reading mountInfo[0] below throws,
					// which the catch block handles.
					mountInfo = DocumentsContract.getTreeDocumentId(treeUri).split(":");
				}

				// Primary storage cannot be selected, advise to select it
				// properly
				if ("primary".equalsIgnoreCase(mountInfo[0]) || mountInfo.length > 1) {
					// String.split drops a trailing empty part, so an id like ABCD-1234: gives one
					// part and passes. ABCD-1234:Music gives two parts and primary:x starts with
					// primary, and both are rejected.
					FileManagerUtils.showSimpleDialog(activity,
									activity.getString(R.string.wrong_usb_tree));
					return;
				} else if (FileManagerUtils.isValidUsbTree(activity, treeUri)) {
					// Tree selected (Save this information along with the USB key)

					if (TextUtils.isEmpty(SFMApp.getInstance().pendingUsbDeviceId)) {
						// Without a pending device id there is nothing to save the tree for.
						FileManagerUtils.showSimpleDialog(activity, activity.getString(R.string.something_went_wrong));
						return;
					} else {

						// Save the URI Permission

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							// Persisting read and write grants keeps access to the tree after the
							// app restarts.
							activity.getContentResolver()
															.takePersistableUriPermission(treeUri,
																			Intent.FLAG_GRANT_READ_URI_PERMISSION
																							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}

						// The tree URI is stored under the pending USB device id.
						FileManagerUtils.saveUsbTreeUri(
										SFMApp.getInstance().pendingUsbDeviceId, treeUri.toString());

						FileManagerUtils.showDialog(activity,
										activity.getString(R.string.access_granted_title), activity.getString(R.string.access_granted_text));
						// The device may have been detached meanwhile; then nothing is opened, but
						// the grant is still saved.
						UsbDevice usb =
								StorageTabs.findUsbDevice(activity,
										SFMApp.getInstance().pendingUsbDeviceId);
						if (usb != null) {
							UniqueStorageDevice device =
									StorageTabs.deviceFromUsb(usb);
							// refresh UI stuff

							if (activity instanceof MainActivity) {
								((MainActivity) activity).drawerController.openStorage(device);
							}

						}

					}
				} else {
					// A tree that fails isValidUsbTree is rejected with the same message as a
					// primary or subfolder pick.
					FileManagerUtils.showSimpleDialog(activity,
									activity.getString(R.string.wrong_usb_tree));
					return;
				}
			} catch (Exception e) {
				// Any exception, including the short array on old API levels, is logged and
				// reported as a generic error.
				Crashlytics.logException(e);
				FileManagerUtils.showSimpleDialog(activity,
								activity.getString(R.string.something_went_wrong));
			}
		} else {
			// A cancelled or failed picker ends here.
			FileManagerUtils.showSimpleDialog(activity, activity.getString(R.string.something_went_wrong));
		}
		// Reached after success, after a caught exception, or after a non-OK result; the early
		// returns above leave the pending id set.
		SFMApp.getInstance().pendingUsbDeviceId = null;
	}

	/**
	 * Selects the drawer item for the given state, first by matching bookmarks and then by
	 * matching top-level storage items; errors are ignored.
	 */
	public void highlightCurrentItem(AbstractFileSystem currentState) {
		// Identify the drawer item item and select it
		if (drawer == null) {
			return;
		}

		try {
			List<IDrawerItem> drawerItems = drawer.getDrawerItems();
			IDrawerItem drawerItem = findDrawerItem(drawerItems, currentState, false);
			// first we try to highlight the current bookmark
			if (drawerItem == null) {
				drawerItem = findDrawerItem(drawerItems, currentState, true);
			}
			if (drawerItem != null) {
				// False means the click listener is not fired, so highlighting does not reopen the
				// storage.
				drawer.setSelection(drawerItem, false);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * A description containing usb in any case, such as USB drive, gets the USB subtitle; anything
	 * else gets the SD card subtitle.
	 */
	private String getStorageSubtitle(FolderScope scope) {
		if (FileManagerUtils.containsIgnoreCase(scope.getDescription(), "usb")) {
			return ResourceUtils.getString(R.string.usb_storage_subtitle);
		} else {
			return ResourceUtils.getString(R.string.sd_card_subtitle);
		}
	}

	/**
	 * Non-removable volumes get the internal icon. Removable ones get the USB icon only when a USB
	 * device is attached and the description mentions usb, and otherwise the SD card icon.
	 */
	private int getStorageIcon(FolderScope scope, Iterator<UsbDevice> usbDevices) {
		if (!scope.isRemovable()) {
			return R.drawable.ic_drawer_internal_storage;
		}
		if (usbDevices.hasNext() && FileManagerUtils.containsIgnoreCase(scope.getDescription(), "usb")) {
			return R.drawable.ic_drawer_usb;
		} else {
			return R.drawable.ic_drawer_sd_card;
		}
	}

	/**
	 * Each bookmark becomes a level-1 item that carries the bookmark, so click and long press can
	 * tell it apart from a device item.
	 */
	private void addBookmarkGroup(ArrayList<IDrawerItem> items) {
		ArrayList subItems = new ArrayList<>();

		List<Bookmarks> data = BookmarkManager.getBookmarks();

		for (Bookmarks bookmark : data) {
			int resId = BookmarkManager.getBookmarkIcon(bookmark);

			StorageDrawerItem bookmarkItem = new StorageDrawerItem(bookmark.name,
					getBookmarkPath(bookmark), resId, bookmark);
			bookmarkItem.withLevel(1);
			subItems.add(bookmarkItem);
		}

		ExpandableDrawerItem bookmarkGroup = new ExpandableDrawerItem();
		bookmarkGroup.withName(R.string.drawer_group_bookmarks);
		bookmarkGroup.withSelectable(false);
		bookmarkGroup.withIdentifier(73L);
		bookmarkGroup.withIsExpanded(readItemPreference(73, false));
		bookmarkGroup.withSubItems(subItems);

		items.add(bookmarkGroup);
	}

	/**
	 * A null storage means internal storage at StorageTabs.getDefaultPath, named from resources.
	 */
	public FileBrowserFragment openStorage(UniqueStorageDevice storage) {

		if (storage == null) {
			storage =
					new UniqueStorageDevice(SType.INTERNAL, StorageTabs.getDefaultPath(), null);
			storage.setName(ResourceUtils.getString(R.string.internal_storage_name));
		}

		// The returned browser is null when showFileSystem could not open the state.
		AbstractFileSystem state = StorageTabs.getOrCreateTab(storage);
		return switchFileSystem(state);

	}

	/**
	 * Restores a bookmark's saved history into its storage tab. If the top entry is a file, the
	 * browser shows its folder and the file opens in a viewer; a null bookmark or device opens
	 * internal storage.
	 */
	public void openBookmark(Bookmarks bookmark) {
		if (bookmark != null) {
			if (bookmark.uniqueStorageDevice != null) {
				AbstractFileSystem state =
						StorageTabs.getOrCreateTab(bookmark.uniqueStorageDevice);
				// restore previous filesystem state
				BrowserHistory data = bookmark.browserHistory;
				if (data != null && data.getStateSize() > 0) {
					// restore back filesystem state
					state.history.clearState();
					// Clearing first means the tab's history becomes exactly the bookmark's, not
					// the two joined together.
					state.history.state.addAll(bookmark.browserHistory.state);
					SFile currentFile = state.history.getCurrentFile();

					// A file on top is popped so the browser shows its parent; the file itself is
					// opened afterwards.
					if (!currentFile.isDirectory()) {
						// Pop the top item as it is a file
						state.history.popHistory();

						// Open internal storage
						if (state.history.getStateSize() == 0) {
							// When the file was the only entry, nothing is left to browse, so
							// internal storage is shown and the file still opens.
							openInternalStorage();
							openFileInViewer(state, currentFile);
							return;
						} else {
							// Just show the state and the open the file into
							// viewer.
							showFileSystem(state);
							openFileInViewer(state, currentFile);
						}
					} else {
						// Show file browser pointing to directory
						showFileSystem(state);
					}
				} else {
					// Show the bookmarked storage
					showFileSystem(state);
				}
				return;
			}
		}
		// Reached only when the bookmark or its device is null.
		openInternalStorage();
	}

	/**
	 * USB files and others both go through toJavaFile. Nothing happens when isAccessible
	 * is false, and errors are shown as a message.
	 */
	private void openFileInViewer(AbstractFileSystem state, SFile file) {
		try {
			if (state.isAccessible(file)) {
				if (state instanceof UsbFileSystem) {
					FileOpener.openFile(((UsbFileSystem) state).toJavaFile(file), activity);
				} else {
					FileOpener.openFile(state.toJavaFile(file), activity);
				}

			}
		} catch (Exception ex) {
			String msg = ErrorReporter.getErrorMessage(ex);
			StorageDialogs.showMessage(activity, ResourceUtils.getString(R.string.something_went_wrong), msg);
		}
	}

	/**
	 * Builds the drawer once; later calls return at once. Wide screens above 750 dp embed the
	 * drawer in menu_container, and narrower screens get the sliding drawer.
	 */
	public void setupDrawer(Bundle savedInstanceState, final Toolbar toolbar) {

		if (drawer != null) {
			return;
		}
		// Create the drawer

		DrawerBuilder drawerBuilder =
				new DrawerBuilder();
		drawerBuilder.withActivity(activity);
		drawerBuilder.withToolbar(toolbar);
		drawerBuilder.withHeader(createHeaderView());
		drawerBuilder.withActionBarDrawerToggle(true);
		drawerBuilder.withSavedInstance(savedInstanceState);
		drawerBuilder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
			@Override
			public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
				return onDrawerItemClick(view, position, drawerItem);
			}
		});
		// Long press: a bookmark shows its options, and an item with device options shows those.
		// Returning false leaves the press unhandled.
		drawerBuilder.withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
			@Override
			public boolean onItemLongClick(View view, int position, IDrawerItem drawerItem) {
				if (drawerItem instanceof StorageDrawerItem) {
					StorageDrawerItem storageItem = (StorageDrawerItem) drawerItem;
					Bookmarks bookmark = storageItem.bookmark;
					final UniqueStorageDevice device = storageItem.device;

					if (bookmark != null) {
						FileDialogUtils.showBookmarkOptions(activity, bookmark);
						return true;
					} else if (storageItem.hasDeviceOptions()) {
						StorageDialogs.showDeviceOptions(activity, device);
						return true;
					}
				}
				return false;
			}
		});
		drawerBuilder.withSavedInstance(savedInstanceState);
		// Premium and Settings stay pinned at the bottom, outside the list that refreshDrawerItems
		// replaces.
		drawerBuilder.withStickyDrawerItems(buildMainItems());
		drawerBuilder.withHeaderHeight(getHeaderBackground());
		// buildView returns the drawer without attaching it, so its slider is added to the
		// container by hand.
		if (FileManagerUtils.getScreenWidthDp(activity) > 750f) {

			drawer = drawerBuilder.buildView();

			final View container = activity.findViewById(R.id.menu_container);
			setDrawerWidth(container);
			((ViewGroup) container).addView(drawer.getSlider());

			// The panel's visibility is restored from TAB_MENU_EXPANDED, which is shown by
			// default.
			if (SFMApp.getInstance().getPreferences().getBoolean("TAB_MENU_EXPANDED", true)) {
				container.setVisibility(View.VISIBLE);
			} else {
				container.setVisibility(View.GONE);
			}

			// On wide screens the navigation button shows or hides the panel and stores the new
			// state.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (container.getVisibility() == View.VISIBLE) {
						container.setVisibility(View.GONE);
						SFMApp.getInstance().getPreferences().putBoolean("TAB_MENU_EXPANDED", false);
					} else {
						container.setVisibility(View.VISIBLE);
						SFMApp.getInstance().getPreferences().putBoolean("TAB_MENU_EXPANDED", true);
					}
				}
			});

		} else {
			// The embedded panel is unused on narrow screens, so it is hidden before the normal
			// drawer is built.
			activity.findViewById(R.id.menu_container).setVisibility(View.GONE);
			drawer = drawerBuilder.build();
		}
	}

	/**
	 * Sets the container to the library's optimal drawer width; failures such as missing layout
	 * params are ignored.
	 */
	public void setDrawerWidth(View navContainer) {
		try {
			ViewGroup.LayoutParams layoutParams = navContainer.getLayoutParams();
			layoutParams.width = DrawerUIUtils.getOptimalDrawerWidth(activity);
			navContainer.setLayoutParams(layoutParams);
		} catch (Exception ex) {
			// Do nothing
		}

	}

	/**
	 * Handles clicks on drawer items.
	 */
	public boolean onDrawerItemClick(View view, int position, IDrawerItem item) {
		// LAN (58) is matched before the Nameable check, so it opens SMB connections whatever the
		// item type.
		if (item.getIdentifier() == 58L) {
			showDefaultFragment();
		} else if (item instanceof Nameable) {
			int identifer = (int)item.getIdentifier();
			switch (identifer) {
			case 57:
				showHomeFragment();

				break;

			case 68:
				AboutScreen.show(activity);
				break;
			case 67:
				Intent premiumIntent = new Intent(activity, InAppActivity.class);
				activity.startActivity(premiumIntent);
				break;
			case 65:
				openCloudWizard();
				break;
			case 60:
				showAppFragment();
				break;
			case 61:
				showToolsFragment();
				break;
			case 59:
				// Code SETTINGS
				Intent intent = new Intent(activity, SettingActivity.class);
				activity.startActivity(intent);
				break;
			default:
				if (item instanceof StorageDrawerItem) {
					StorageDrawerItem storageItem = (StorageDrawerItem) item;
					Bookmarks bookmark = storageItem.bookmark;
					if (bookmark != null) {
						openBookmark(bookmark);
					} else {
						openStorage(storageItem.device);
					}
				} else if (item instanceof ExpandableDrawerItem) {
					// Remember whether the group is expanded
					try {
						// Stores the group's isExpanded value at click time under its id, where
						// readItemPreference finds it on the next build.
						boolean newValue = item.isExpanded();
						long id = item.getIdentifier();
						SFMApp.getInstance().getPreferences().putBoolean(String.valueOf(id), newValue);
					} catch (Exception ex) {
						// Do nothing
					}
				}
				break;
			}
		} 
		// Always false, so the click is never reported as consumed to the drawer library.
		return false;
	}

	/**
	 * Expands the first group that holds a sub item with this id, then stops.
	 */
	public void selectItemById(int itemId) {
		// Expand the group that contains the item
		if (drawer == null) {
			return;
		}

		try {
			List<IDrawerItem> items = drawer.getDrawerItems();
			for (int i = 0; i < items.size(); i++) {
				IDrawerItem item = items.get(i);
				if (item instanceof ExpandableDrawerItem) {
					boolean selected = false;
					for (IItem subItem : (List<IItem>) item.getSubItems()) {
						if (subItem.getIdentifier() == itemId) {
							selected = true;
						}
						if (selected) {
							break;
						}
					}
					if (selected) {
						// a group built as expanded is only flagged so: its items are not listed yet
						if (drawer.getAdapter().getPosition(itemId) < 0) item.withIsExpanded(false);
						// The position passed to expand is one past the group's list index i.
						drawer.getExpandableExtension().expand(i + 1);
						return;
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * With fallback false, only bookmarks inside groups are compared with the state. With fallback
	 * true, top-level storage items whose device and path equal the state's are matched as well.
	 */
	private IDrawerItem findDrawerItem(List<IDrawerItem> items, AbstractFileSystem currentState,
					boolean fallback) {
		for (IDrawerItem item : items) {
			if (fallback && item instanceof StorageDrawerItem) {
				UniqueStorageDevice device = ((StorageDrawerItem) item).device;
				if (device != null && currentState.getDevice() != null) {
					if (currentState.getDevice().equals(device)
									&& TextUtils.equals(currentState.getDevice().getPath(), device.getPath())) {
						return item;
					}
				}
			} else if (item instanceof ExpandableDrawerItem) {
				// A bookmark matches when its device equals the state's device and its current
				// file equals the state's current file.
				for (IItem subItem : (List<IItem>) item.getSubItems()) {
					if (subItem instanceof StorageDrawerItem) {
						Bookmarks bookmark = ((StorageDrawerItem) subItem).bookmark;
						if (bookmark != null && bookmark.uniqueStorageDevice != null
										&& currentState.getDevice() != null
										&& currentState.getDevice().equals(bookmark.uniqueStorageDevice)) {
							if (isBookmarkCurrent(bookmark, currentState)) {
								return (IDrawerItem) subItem;
							}
						}
					}
				}

			}
		}

		return null;
	}

	/**
	 * Compares the bookmark's current history file with the state's current file. A missing
	 * history or any exception counts as no match.
	 */
	private boolean isBookmarkCurrent(Bookmarks b, AbstractFileSystem currentState) {
		if (b == null) {
			return false;
		}

		try {
			if (b.browserHistory.getCurrentFile().equals(currentState.history.getCurrentFile())) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Passes fromUser on, so true also runs the click handler for that item.
	 */
	public void selectDrawerItem(int drawerItemId, boolean fromUser) {
		if (drawer == null) {
			return;
		}
		drawer.setSelection(drawerItemId, fromUser);
	}

	/**
	 * Starts extraction at once, with no dialog, writing through StorageTabs.externalTab(null).
	 */
	public void extractArchive(SFile selectedFile, SFile extractionPath,
					AbstractFileSystem currentState) {

		FallbackFileSystem requiredOutputFileSystem =
				StorageTabs.externalTab(null);
		startArchiveExtract(new ExtractOperation(selectedFile, extractionPath, currentState,
						requiredOutputFileSystem, null));
	}

	/**
	 * Asks for a folder name and starts the extraction on OK; cancel only closes the dialog.
	 */
	public void showExtractDialog(final ExtractOperation op) {
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = factory.inflate(R.layout.dialog_extract_archive, null);

		// The layout's input_password field holds the folder name, and the input_zip field with
		// its layout is hidden.
		final EditText password = (EditText) dialogView.findViewById(R.id.input_zip);
		final TextInputLayout folderLayout =
				(TextInputLayout) dialogView.findViewById(R.id.input_password_layout);
		final EditText folder = (EditText) dialogView.findViewById(R.id.input_password);

		password.setVisibility(View.GONE);
		dialogView.findViewById(R.id.input_zip_layout).setVisibility(View.GONE);
		folder.setHint(activity.getString(R.string.extract_folder_name));

		folderLayout.setHint(activity.getString(R.string.extract_folder_name));

		MaterialStyledDialog.Builder builder =
				new MaterialStyledDialog.Builder(activity);
		builder.setHeaderColor(R.color.extract_dialog_header);
		builder.setIcon(Integer.valueOf(R.drawable.ic_dialog_extract));
		Boolean enabled = true;
		builder.setCancelable(enabled);
		builder.withIconAnimation(enabled);
		builder.withDialogAnimation(enabled);
		builder.setTitle(activity.getString(R.string.extract_folder_name));
		builder.setCustomView(dialogView);

		builder.setNeutralText(R.string.extract_cancel);
		builder.setPositiveText(R.string.ok_button);
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog f, DialogAction which) {
				// The folder name is taken as typed, and an empty one is passed on unchanged.
				op.folderName = folder.getText().toString();
				startArchiveExtract(op);
			}
		});
		builder.build().show();
	}

	/**
	 * Handles the tree picked to grant write access to external storage, checked against
	 * SFMApp.pendingWriteTarget; the same split rules as onUsbTreeResult reject primary and
	 * subfolder trees.
	 */
	public static void onWriteAccessResult(Activity activity, Intent data, int resultCode) {

		if (resultCode == Activity.RESULT_OK) {
			try {
				Uri treeUri = data.getData();
				String[] mountInfo = new String[0];
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mountInfo = DocumentsContract.getTreeDocumentId(treeUri).split(":");
				}

				// Primary storage cannot be selected, advise to select it
				// properly
				if ("primary".equalsIgnoreCase(mountInfo[0]) || mountInfo.length > 1) {
					// The rejection adds the picker hint to the message.
					FileManagerUtils.showSimpleDialog(activity,
									activity.getString(R.string.wrong_sd_tree) + "\n"
													+ ResourceUtils.getString(R.string.saf_select_hint));
					return;
				} else if (FileManagerUtils.isValidWriteTree(activity, treeUri, SFMApp.pendingWriteTarget)) {
					// Save the URI Permission
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Grants are persisted so write access lasts after a restart.
						activity.getContentResolver().takePersistableUriPermission(data.getData(),
										Intent.FLAG_GRANT_READ_URI_PERMISSION
														| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}

					FileManagerUtils.showDialog(activity,
									activity.getString(R.string.access_granted_title), activity.getString(R.string.access_granted_text));

					// Success shows both the access dialog and a success notice.
					StorageDialogs.showSuccess(activity,
									ResourceUtils.getString(R.string.access_granted_title), null);

				} else {
					FileManagerUtils.showSimpleDialog(activity,
									activity.getString(R.string.something_went_wrong) + "\n"
													+ ResourceUtils.getString(R.string.saf_select_hint));

					// A tree that fails validation is logged with a description of the URI and the
					// target.
					Crashlytics.logException(
									new Exception("Write permission to external storage did not worked, Info:"
													+ FileManagerUtils.describeTreeUri(treeUri, SFMApp.pendingWriteTarget)));
					return;
				}
			} catch (Exception e) {
				// The error message comes from ErrorReporter, which also receives the tree and
				// target description.
				FileManagerUtils.showSimpleDialog(activity, ErrorReporter.getMessageAndLog(e,
						FileManagerUtils.describeTreeUri(data.getData(), SFMApp.pendingWriteTarget)));
			}
		} else {
			// When the picker is cancelled, a device with no external storage gets its own
			// explanation.
			if (!FileManagerUtils.hasExternalStorage(activity)) {
				FileManagerUtils.showDialog(activity, activity.getString(R.string.no_external_storage_title),
								activity.getString(R.string.no_external_storage_text));
			} else {
				FileManagerUtils.showSimpleDialog(activity,
								activity.getString(R.string.something_went_wrong));
			}
			return;
		}
		// Reached only after success or a caught exception; the other paths return before it and
		// keep the pending target.
		SFMApp.pendingWriteTarget = null;
	}

	/**
	 * A zip (or an .apk, a zip too) the app was started with is browsed inside: its storage
	 * replaces the internal storage just opened, which Back returns to.
	 */
	public void onPathChanged(String path) {
		// consumed here, so the browser opened for the zip does not come back to it
		activity.pendingFilePath = null;
		openStorage(ZipStorage.deviceFor(path));
	}

}
