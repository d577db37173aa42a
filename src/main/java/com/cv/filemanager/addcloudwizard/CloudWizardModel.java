/*
 * Builds the cloud wizard's page tree: a required branch page whose choices are the services, each
 * choice leading to that service's own required pages. The wizard library calls onNewRootPageList
 * from the model's constructor to make the tree. The service names are kept by type so that a
 * saved device can be mapped back to its choice. loadDevice uses that mapping to preselect the
 * service and copy the device's settings into the pages of its branch, then tells listeners the
 * tree changed.
 */
package com.cv.filemanager.addcloudwizard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.box.BoxPage;
import com.cv.filemanager.addcloudwizard.common.ConnectionPage;
import com.cv.filemanager.addcloudwizard.common.CredentialsPage;
import com.cv.filemanager.addcloudwizard.f.StorageSummaryPage;
import com.cv.filemanager.addcloudwizard.gdrive.GoogleDrivePage;
import com.cv.filemanager.addcloudwizard.l.AnonymousLoginPage;
import com.cv.filemanager.addcloudwizard.l.WebDavEditPage;
import com.cv.filemanager.addcloudwizard.m.YandexPage;
import com.cv.filemanager.addcloudwizard.mediafire.MediaFirePage;
import com.cv.filemanager.addcloudwizard.mega.MegaPage;
import com.cv.filemanager.addcloudwizard.onedrive.OneDrivePage;
import com.cv.filemanager.addcloudwizard.owncloud.OwnCloudPage;
import com.cv.filemanager.addcloudwizard.sugarsync.SugarSyncPage;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.BranchPage;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.model.PageList;
import com.tech.freak.wizardpager.model.SingleFixedChoicePage;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;

/**
 * The pages of the cloud wizard. The first page picks the cloud service; that service's pages
 * follow and end with its login page, which stores the signed-in device under
 * "UNIQUE_STORAGE_DEVICE". WebDAV and ownCloud first ask for the server, the protocol (HTTP or
 * HTTPS) and the credentials, which may be left out; MEGA, MediaFire, SugarSync and Yandex Disk ask
 * for the credentials; the others sign in through their own screens. Every page is required.
 */
public class CloudWizardModel extends AbstractWizardModel {

    /** Devices whose unique id is the password the user typed. */
    private static final EnumSet<SType> PASSWORD_IS_UNIQUE_ID = EnumSet.of(SType.WEB_DAV,
            SType.OWN_CLOUD, SType.YANDEX, SType.MEDIA_FIRE, SType.SUGAR_SYNC);

    // Set by onNewRootPageList, which runs in the super constructor (so no initializers here).
    private BranchPage servicePage;
    /**
     * Maps each device type to its localized choice text; as an EnumMap, it iterates in the enum
     * order of SType.
     */
    private EnumMap<SType, String> serviceChoices;

    public CloudWizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        serviceChoices = new EnumMap<>(SType.class);
        servicePage = new BranchPage(this, text(R.string.cloud_service));
        String credentials = text(R.string.user_account);

        addService(SType.GOOGLE_DRIVE, R.string.google_drive,
                new GoogleDrivePage(this, text(R.string.google_drive)));
        addService(SType.DROP_BOX, R.string.dropbox,
                new StorageSummaryPage(this, text(R.string.dropbox)));
        addService(SType.ONE_DRIVE, R.string.onedrive_cloud_default_name,
                new OneDrivePage(this, text(R.string.onedrive_cloud_default_name)));
        addService(SType.BOX_DRIVE, R.string.box, new BoxPage(this, text(R.string.box)));
        // Pages are given in display order, with the login page last.
        addService(SType.MEGA_CLOUD, R.string.mega, new CredentialsPage(this, credentials),
                new MegaPage(this, text(R.string.mega)));
        addService(SType.MEDIA_FIRE, R.string.mediafire, new CredentialsPage(this, credentials),
                new MediaFirePage(this, text(R.string.mediafire)));
        addService(SType.SUGAR_SYNC, R.string.sugarsync_default_name,
                new CredentialsPage(this, credentials),
                new SugarSyncPage(this, text(R.string.sugarsync_default_name)));
        addService(SType.YANDEX, R.string.cmn_yandex, new CredentialsPage(this, credentials),
                new YandexPage(this, text(R.string.cmn_yandex)));
        // ownCloud and WebDAV each get their own protocol page instance from newProtocolPage, so a
        // choice made in one branch does not carry over to the other.
        addService(SType.OWN_CLOUD, R.string.owncloud,
                new ConnectionPage(this, text(R.string.wizard_server)), newProtocolPage(),
                new AnonymousLoginPage(this, credentials), new OwnCloudPage(this, text(R.string.owncloud)));
        addService(SType.WEB_DAV, R.string.webdav,
                new ConnectionPage(this, text(R.string.wizard_server)), newProtocolPage(),
                new AnonymousLoginPage(this, credentials), new WebDavEditPage(this, text(R.string.webdav)));

        servicePage.setRequired(true);
        return new PageList(servicePage);
    }

    private void addService(SType type, int nameId, Page... pages) {
        for (Page page : pages) {
            // Marking every page required keeps the activity's cut-off logic from letting the user
            // past an unfinished page.
            page.setRequired(true);
        }
        serviceChoices.put(type, text(nameId));
        // The same text serves as the branch's choice and the map value, so getServiceChoice
        // returns exactly what setValue on the service page expects.
        servicePage.addBranch(text(nameId), pages);
    }

    /**
     * The page the login fragments find by its title (string transport_protocol); the server page sets
     * the port 80 or 443 from its choice.
     */
    private Page newProtocolPage() {
        // HTTPS is preselected, so the page already has a value when first shown.
        return new SingleFixedChoicePage(this, text(R.string.transport_protocol))
                .setChoices("HTTP", "HTTPS").setValue("HTTPS");
    }

    private String text(int id) {
        return mContext.getString(id);
    }

    /** The choice of the service page for a device type, or null when the wizard has none. */
    public String getServiceChoice(SType type) {
        return serviceChoices.get(type);
    }

    /**
     * Fills the pages of the device's service from a saved device, so that it can be edited: the
     * server, port, name and protocol, the credentials and, on the login page, the device itself,
     * which shows it as signed in.
     */
    public void loadDevice(UniqueStorageDevice device) {
        // A type with no branch here, such as one the wizard does not offer, leaves the pages
        // untouched.
        String choice = getServiceChoice(device.getType());
        if (choice == null) {
            return;
        }
        // The service is chosen first because the current page sequence follows the branch picked
        // on the service page; without it, the loop below would see only the service page.
        servicePage.setValue(choice);
        boolean anonymous = device.isAnonimous();
        for (Page page : getCurrentPageSequence()) {
            Bundle data = page.getData();
            if (page == servicePage) {
                continue;
            } else if (page instanceof ConnectionPage) {
                data.putString("HOST_NAME", device.getServer());
                // Stored as text, so port 443 becomes "443".
                data.putString("PORT", String.valueOf(device.getPort()));
                data.putString("CONNECTION_NAME", device.getName());
            } else if (page instanceof SingleFixedChoicePage) {
                if (!TextUtils.isEmpty(device.getTransportProtocol())) {
                    // Uppercased to match the choices "HTTP" and "HTTPS", so a stored "https"
                    // selects HTTPS; an empty protocol keeps the preset value.
                    data.putString(Page.SIMPLE_DATA_KEY,
                            device.getTransportProtocol().toUpperCase(Locale.ROOT));
                }
            } else if (page instanceof CredentialsPage) {
                data.putString("USERNAME_KEY", device.getAccountName());
                data.putBoolean("ANONIMOUS", anonymous);
                // The password is restored only for types whose unique id is the password, and
                // only for a non-anonymous device; otherwise no password is put in.
                if (!anonymous && PASSWORD_IS_UNIQUE_ID.contains(device.getType())) {
                    data.putString("PWD_KEY", device.getUniqueID());
                }
            } else {
                // Every remaining page, the login page among them, gets the device. This makes the
                // login page show as signed in, and it is what getSignedInDevice finds.
                data.putParcelable("UNIQUE_STORAGE_DEVICE", device);
            }
        }
        // Notifies the registered listeners, so an activity that is already listening rebuilds its
        // page list.
        onPageTreeChanged();
    }
}
