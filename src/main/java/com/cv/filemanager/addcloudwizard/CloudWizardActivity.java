/*
 * Runs the cloud wizard as a ViewPager whose pages are the model's current page sequence followed
 * by a summary page. The model calls back when the page tree changes (a service is chosen) or when
 * a page's data changes. Each time, the activity recomputes the cut-off that hides pages past the
 * first unfinished required page, and updates the Next/Save and Back buttons. The model's state is
 * kept in the saved-instance Bundle and restored on recreation. Save on the summary page writes
 * the signed-in device to the database and returns it.
 */
package com.cv.filemanager.addcloudwizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cv.filemanager.R;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.ModelCallbacks;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;
import com.tech.freak.wizardpager.ui.ReviewFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud wizard: adds a cloud account, or edits the one given as extra "UNIQUE_STORAGE_DEVICE".
 * The user picks the service, fills in its pages and signs in on its login page; the summary then
 * lists the account. Save stores it as a cloud connection (the drawer lists those) and hands it to
 * the file browser, which opens it.
 */
public class CloudWizardActivity extends AppCompatActivity implements PageFragmentCallbacks,
        ModelCallbacks, ReviewFragment.Callbacks {

    public static final String UNIQUE_STORAGE_DEVICE = "UNIQUE_STORAGE_DEVICE";

    private CloudWizardModel wizardModel;
    /**
     * Refreshed from the model in onPageTreeChanged. The pager shows one page per entry, plus the
     * summary at index size().
     */
    private List<Page> currentPageSequence = new ArrayList<>();
    private WizardPagerAdapter pagerAdapter;
    private ViewPager pager;
    private Button nextButton;
    private Button prevButton;
    /** The saved device being edited; null when a new account is added. */
    private UniqueStorageDevice editedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Made before super.onCreate, which restores page fragments that look up their pages.
        wizardModel = new CloudWizardModel(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_wizard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        editedDevice = getIntent().getParcelableExtra(UNIQUE_STORAGE_DEVICE);
        // A saved state wins over the edited device, so a rotation keeps the user's edits instead
        // of reloading the device.
        if (savedInstanceState != null) {
            wizardModel.load(savedInstanceState.getBundle("model"));
        } else if (editedDevice != null) {
            wizardModel.loadDevice(editedDevice);
        }
        setTitle(editedDevice != null && !TextUtils.isEmpty(editedDevice.getName())
                ? editedDevice.getName() : getString(R.string.add_cloud_account));
        // Registered after the model is filled, so the onPageTreeChanged that loadDevice raises
        // cannot reach this activity before its pager and adapter exist.
        wizardModel.registerListener(this);

        pager = findViewById(R.id.pager);
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBottomBar();
            }
        });

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index size() is the summary page, where this button saves instead of moving on.
                if (pager.getCurrentItem() == currentPageSequence.size()) {
                    saveDevice();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        prevButton = findViewById(R.id.prev_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        // Called once by hand to build the first sequence, cut-off and button state, because the
        // listener registered above only reports later changes.
        onPageTreeChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model's pages and their data are stored under "model", which onCreate reads back.
        outState.putBundle("model", wizardModel.save());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wizardModel.unregisterListener(this);
    }

    /** The pages the user goes through now, the chosen service's pages included. */
    public List<Page> getPages() {
        return currentPageSequence;
    }

    @Override
    public Page onGetPage(String key) {
        return wizardModel.findByKey(key);
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return wizardModel;
    }

    @Override
    public AbstractWizardModel getWizardModel() {
        return wizardModel;
    }

    @Override
    public void onEditScreenAfterReview(String pageKey) {
        // Searches from the end, so when several pages share a key, the last of them is shown.
        for (int i = currentPageSequence.size() - 1; i >= 0; i--) {
            if (currentPageSequence.get(i).getKey().equals(pageKey)) {
                pager.setCurrentItem(i);
                break;
            }
        }
    }

    /** A tap on the card of a signed-in login page goes on to the next page. */
    public void onStatusCardClicked() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    public void onPageTreeChanged() {
        currentPageSequence = wizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        pagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    @Override
    public void onPageDataChanged(Page page, String key) {
        if (!UNIQUE_STORAGE_DEVICE.equals(key)) {
            // A login page built its device from the values before it; once one of them changes,
            // that device no longer matches and the user signs in again.
            int first = currentPageSequence.indexOf(page) + 1;
            for (int i = first; i > 0 && i < currentPageSequence.size(); i++) {
                currentPageSequence.get(i).getData().remove(UNIQUE_STORAGE_DEVICE);
            }
        }
        // Only a required page can move the cut-off, and the adapter is notified only when the
        // cut-off really moved.
        if (page.isRequired() && recalculateCutOffPage()) {
            pagerAdapter.notifyDataSetChanged();
        }
        updateBottomBar();
    }

    /**
     * Pages after the first required page that is not complete are not shown yet. Returns
     * whether that changed.
     */
    private boolean recalculateCutOffPage() {
        // With no unfinished required page, the cut-off lies past the summary, so getCount shows
        // every page plus the summary. For example, four pages give a cut-off of 5 and a count of
        // 5.
        int cutOffPage = currentPageSequence.size() + 1;
        for (int i = 0; i < currentPageSequence.size(); i++) {
            Page page = currentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }
        if (pagerAdapter.cutOffPage != cutOffPage) {
            pagerAdapter.cutOffPage = cutOffPage;
            return true;
        }
        return false;
    }

    private void updateBottomBar() {
        int position = pager.getCurrentItem();
        if (position == currentPageSequence.size()) {
            nextButton.setText(R.string.wizard_save);
            nextButton.setEnabled(true);
        } else {
            nextButton.setText(R.string.wizard_next);
            // Next is disabled on the cut-off page itself, the last page shown, until that page is
            // completed.
            nextButton.setEnabled(position != pagerAdapter.cutOffPage);
        }
        // Back is hidden on the first page but keeps its space in the layout.
        prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /** The device stored by the last login page of the current pages; null before signing in. */
    public UniqueStorageDevice getSignedInDevice() {
        UniqueStorageDevice device = null;
        // Every page is checked, and a later device replaces an earlier one, so the last page
        // holding a device wins.
        for (Page page : currentPageSequence) {
            UniqueStorageDevice stored = page.getData().getParcelable(UNIQUE_STORAGE_DEVICE);
            if (stored != null) {
                device = stored;
            }
        }
        return device;
    }

    /**
     * Stores the signed-in device as a cloud connection, in place of the edited one, hands it to
     * the file browser and closes the wizard. Before signing in it only says so.
     */
    void saveDevice() {
        UniqueStorageDevice device = getSignedInDevice();
        if (device == null) {
            StorageDialogs.showInfoSnackbar(this, getString(R.string.wizard_no_account), null);
            return;
        }
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        // When editing produced a different device, the old entry is deleted first, so it is
        // replaced rather than kept beside the new one.
        if (editedDevice != null && !editedDevice.equals(device)) {
            databaseHandler.deleteCloudConnection(editedDevice);
        }
        databaseHandler.addUpdateCloudConnection(device);
        databaseHandler.close();
        // Posted sticky so the browser gets the device even if it subscribes only after this
        // activity has finished.
        EventBus.getDefault().postSticky(new StorageDialogs.StorageDeviceHolder(device));
        setResult(RESULT_OK, new Intent().putExtra(UNIQUE_STORAGE_DEVICE, device));
        finish();
    }

    /** The current pages, then the summary; none past the cut-off page. */
    private class WizardPagerAdapter extends FragmentStatePagerAdapter {
        int cutOffPage;
        private Fragment primaryItem;

        WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Any index from size() on yields the summary; getCount never asks for more than one
            // such page.
            if (i >= currentPageSequence.size()) {
                return ReviewFragment.create(getString(R.string.wizard_summary));
            }
            return currentPageSequence.get(i).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // The page on screen stays; the others are made again, as the pages may have changed.
            if (object == primaryItem) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            primaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            // Computed as min(cutOffPage + 1, size + 1). With a cut-off of 2 among four pages, the
            // pager holds pages 0 to 2; with no cut-off, it holds all four pages plus the summary.
            return Math.min(cutOffPage + 1, currentPageSequence.size() + 1);
        }
    }
}
