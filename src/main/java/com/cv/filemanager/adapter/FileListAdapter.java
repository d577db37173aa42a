/*
 * Backs a file browser's RecyclerView, turning a list of SFile entries into rows in one of three
 * layouts (detailed list, small image grid, large grid) that the owning fragment picks, plus a
 * spacer footer and folder/file sticky headers in list layout. onCreateViewHolder inflates a
 * layout for the fragment's current mode, and onBindViewHolder sends each row to bindDetailItem,
 * bindImageItem or bindGridItem, which share helpers for names, icons, Glide thumbnails, click
 * listeners and the per-file bottom-sheet menu. Multi-selection is kept in a position-keyed
 * SparseBooleanArray that the adapter reads while binding and that it syncs with the fragment's
 * action mode and selectionMode flag. Rows play a staggered enter animation once per position
 * until the list is replaced.
 */
package com.cv.filemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cv.filemanager.R;
import com.cv.filemanager.browser.FileActions;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.filemanager.BookmarkManager;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.properties.TaskFactory;
import com.cv.filemanager.filemanager.thumbnail.ThumbnailLoaderFactory;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.view.icons.AudioFiles;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Its view types are 0 for the list-layout footer and 1 for every file row. Headers are served
 * through the sticky-headers interface and have their own holder type.
 */
public class FileListAdapter extends BaseRecyclerAdapter<String, RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Owning screen, read for the layout mode, display flags, action mode, shared icons and the
     * current location state; the adapter also writes its selectionMode and actionMode fields.
     */
    private FileBrowserFragment fragment;
    private List<SFile> files;

    /**
     * Selection flag per adapter position; positions are list indices, so the flags describe
     * whatever file sits at each index.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Positions whose enter animation has already run, so a row that is bound again after
     * scrolling does not replay it.
     */
    private SparseBooleanArray animatedPositions;
    private LayoutInflater inflater;
    /**
     * Refreshed each time a holder is created and read by every bind method to choose light or
     * dark colours.
     */
    private boolean isDarkTheme;
    private final RequestManager requestManager;

    /**
     * When true, bound rows start no enter animation and toggleSelection leaves the fragment's
     * item animations alone.
     */
    public boolean animationsLocked = false;

    /**
     * Start delay in milliseconds for the next enter animation; it grows with each animation
     * started and goes back to 0 in updateFiles.
     */
    private int animationOffset = 0;
    private int footerHeight;

    /**
     * Each position starts unselected and unanimated, so every row animates in on its first bind.
     */
    public FileListAdapter(FileBrowserFragment f, List<SFile> list, RequestManager glide) {
        this.selectedItems = new SparseBooleanArray();
        this.animatedPositions = new SparseBooleanArray();

        this.fragment = f;
        this.files = list;
        for (int i = 0; i < list.size(); i++) {
            selectedItems.put(i, false);
            animatedPositions.put(i, false);
        }

        inflater = (LayoutInflater) f.getMainActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.requestManager = glide;

        // Footer height is 100dp in pixels, which keeps the last real row clear of whatever
        // overlays the bottom of the list.
        footerHeight = f.dpToPx(100);
    }

    @Override
    public int getItemCount() {
        // List layout adds one trailing footer row: 5 files give 6 items, and position 5 is the
        // footer.
        return fragment.isListLayout() ? files.size()+1 : files.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isFooterPosition(position) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, final int position) {
        // Every holder, the footer included, is a FileViewHolder, so this cast holds for all view
        // types.
        final FileViewHolder holder = (FileViewHolder) vh;
        // Binding is skipped while the fragment is detached, since every bind step reads the
        // fragment's activity and resources.
        if (!FileManagerUtils.isFragmentDetached(this.fragment) ) {

            // The footer shows no file; it only gets its minimum height and a blank name, then
            // returns before any file lookup.
            if (fragment.isListLayout() && holder.getAdapterPosition() == getItemCount()-1) {
                holder.rootView.setMinimumHeight(footerHeight);
                holder.nameView.setText("");
                return;
            }

            //---- Check for the animation
            animateItemIfNeeded(holder);
            // Name line limits are applied to every row before the layout-specific binder runs.
            applyLineSettings(holder);
            SFile file = files.get(holder.getAdapterPosition());

            if (fragment.isSmallGridLayout()) { // small grid
                bindImageItem(holder, file);
            }
            else
            if (fragment.isLargeGridLayout()) {
                bindGridItem(holder, file);
            }
            else {
                bindDetailItem(holder, file);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Matches getItemViewType: 0 marks the footer, which needs no layout-specific view.
        if (viewType == 0) { // footer
            View v = inflater.inflate(R.layout.list_footer, parent, false);
            return new FileViewHolder(v);
        }

        View v = null;
        // The row layout follows the fragment's mode when the holder is created, so a mode change
        // needs a full rebind for recycled holders to match.
        if(fragment.isSmallGridLayout()) {
            v = inflater.inflate(R.layout.grid_item_gallery, parent, false);
        } else if(fragment.isLargeGridLayout()) {
            v = inflater.inflate(R.layout.grid_item_large, parent, false);
        } else {
            v = inflater.inflate(R.layout.list_item_file, parent, false);
        }

        isDarkTheme = FileManagerUtils.isDarkTheme();

        return new FileViewHolder(v);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        ((FileViewHolder)holder).rootView.clearAnimation();
        // Clearing the animation first removes the transient state that kept the view from being
        // recycled, then the default decision applies.
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // A row that scrolls off has its enter animation stopped so the view is not still
        // animating when it is reused.
        super.onViewDetachedFromWindow(holder);
        ((FileViewHolder)holder).rootView.clearAnimation();
    }

    private boolean isFooterPosition(int pos) {
        // Only in list layout is there a footer, and it sits one past the last file index.
        return fragment.isListLayout() && pos == files.size();
    }

    public void updateFiles(List<SFile> files) {
        // A new list animates in from zero delay, with animations unlocked again.
        animationOffset = 0;
        animationsLocked = false;

        notifyDataSetChanged();
        this.files = files;
        // No old selection carries over, and every position of the new list is cleared, so no old
        // animated flag carries over to the same index either.
        selectedItems.clear();
        for (int i = 0; i < files.size(); i++) {
            selectedItems.put(i, false);
            animatedPositions.put(i, false);
        }
    }

    /**
     * Network files keep the MIME type they carry and fall back to the resolver only when it is
     * null or empty; local files always go through the resolver.
     */
    public String getMimeType(SFile file) {
        String mime = "";
        if(file.isNetworkFile()) {
            mime = file.getMimeType();
            if(TextUtils.isEmpty(mime))
            {
                mime = FileTypeResolver.getInstance().getMimeType(file);
            }
        } else {
            mime = FileTypeResolver.getInstance().getMimeType(file);
        }
        return mime;
    }

    // 0 image, 2 video, 4 audio, 1 apk, 3 other
    private int getTypeCategory(String type) {
        // A null or empty type gives -1, which matches none of the category checks in the binders,
        // so the row gets the directory or generic icon.
        if (TextUtils.isEmpty(type)) {
            return -1;
        }
        // Matched by substring in this order: "video/mp4" contains "video" and gives 2, while
        // "application/vnd.android.package-archive" reaches the apk check and gives 1.
        if (type.contains("image")) {
            return 0;
        } else if (type.contains("video")) {
            return 2;
        } else if (type.contains("audio")) {
            return 4;
        } else if (type.contains("vnd.android.package-archive")) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Gets the category from the path's extension through the resolver's extension-to-MIME
     * mapping, with no look at file contents; an empty path gives -1.
     */
    public int getPathCategory(String path) {
        if (TextUtils.isEmpty(path))
            return -1;
        String ext = FileManagerUtils.getFileExtension(path, true);
        return getTypeCategory(FileTypeResolver.getInstance().getMimeTypeFromExtension(ext));
    }

    public boolean isAllSelected() {
        // The result is the AND of the stored flags, so one unselected entry makes it false.
        boolean allSelected = true;
        for (int i = 0; i < selectedItems.size(); i++) {
            allSelected = allSelected && selectedItems.get(i);
        }
        return allSelected;
    }

    /**
     * Sets the flag for each current file index and refreshes each row, then updates the subtitle
     * and the action-mode menu.
     */
    public void setAllSelected(boolean selectAll) {
        for (int i = 0; i < files.size(); i++) {
            selectedItems.put(i, selectAll);
            notifyItemChanged(i);
        }
        updateSelectedSize();

        if (fragment.actionMode != null) {
            fragment.actionMode.invalidate();
        }

        // Deselecting everything, or an empty list, leaves selection mode and closes the action
        // mode.
        if (getSelectedPositions().size() == 0) {
            fragment.selectionMode = false;
            if(fragment.actionMode != null)
                fragment.actionMode.finish();
            fragment.actionMode = null;
        }
    }

    /**
     * SELECTION
     * */
    public void selectItems(ArrayList<Integer> list)
    {
        Iterator<Integer> i = list.iterator();
        while(i.hasNext())
        {
            int curPos =  i.next();
            selectedItems.put(curPos, true);
        }

        fragment.selectionMode = true;
        fragment.actionMode = fragment.mainActivity
                .startSupportActionMode(fragment.actionModeCallback);
        notifyDataSetChanged();
        updateSelectedSize();
    }

    /**
     * Shows the total size of the selected items in the action mode.
     */
    public void updateSelectedSize() {

        // Without an action mode there is no subtitle to set.
        if (fragment.actionMode == null)
            return;

        try {
            // Sums sizes over the fragment's own file list at the selected positions, e.g. files
            // of 1000 and 2000 bytes show as the formatted size of 3000 bytes.
            ArrayList<Integer> positions = getSelectedPositions();
            long size = 0;
            for (int i = 0; i < positions.size(); i++) {
                size += fragment.files.get(positions.get(i)).getSize();
                // A selected directory whose size is hidden jumps to the catch block, which shows
                // an empty subtitle rather than a partial total.
                if (fragment.files.get(positions.get(i)).isDirectory()
                        && !fragment.showFolderSize) {
                    throw new Exception("Folder size can not be set");
                }
            }

            fragment.actionMode.setSubtitle(Formatter.formatFileSize(SFMApp.getInstance(), size));
        } catch (Exception e) {
            try {
                fragment.actionMode.setSubtitle("");
            } catch (Exception e1) {

            }
        }
    }

    /**
     * Returns the selected positions in ascending order, which callers use as indices into the
     * file list.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i)) {
                positions.add(i);
            }
        }
        return positions;
    }

    public void toggleSelection(int pos, ImageView img) {
        // Unless animations are locked, the fragment drops its running item animations before the
        // selection redraw.
        if(!animationsLocked)
            fragment.clearItemAnimations();
        // Flips the flag and plays a shrink (deselect) or grow (select) animation on the check
        // icon when one is given.
        if (selectedItems.get(pos)) {
            selectedItems.put(pos, false);
            Animation shrinkAnim = AnimationUtils.loadAnimation(
                    fragment.getMainActivity(), R.anim.check_shrink);
            if (img != null)
                img.setAnimation(shrinkAnim);
        } else {
            selectedItems.put(pos, true);
            Animation growAnim = AnimationUtils.loadAnimation(
                    fragment.getMainActivity(), R.anim.check_grow);
            if (img != null)
                img.setAnimation(growAnim);
            // Selecting an item starts the action mode if none is active or selection mode is off.
            if (fragment.actionMode == null || !fragment.selectionMode) {
                fragment.selectionMode = true;
                fragment.actionMode = fragment.mainActivity
                        .startSupportActionMode(fragment.actionModeCallback);
            }
        }
        // The full redraw lets every visible row pick up the new selection state and overlay.
        notifyDataSetChanged();
        updateSelectedSize();

        if (fragment.actionMode != null && fragment.selectionMode) {
            fragment.actionMode.invalidate();
        }

        // Removing the last selected item ends selection mode and closes the action mode.
        if (getSelectedPositions().size() == 0) {
            fragment.selectionMode = false;
            fragment.actionMode.finish();
            fragment.actionMode = null;
        }
    }

    private void applyLineSettings(FileViewHolder holder) {
        // applying line settings (size) -----------------
        try {
            // Layouts without a name view skip this; full names may wrap to 100 lines, otherwise
            // one line is kept.
            if(holder.nameView != null)
                if (fragment.showFullName) {
                    holder.nameView.setMaxLines(100);
                    holder.nameView.setSingleLine(false);
                } else {
                    holder.nameView.setMaxLines(1);
                    holder.nameView.setSingleLine(true);
                }
        } catch (Exception e) {

        }
    }

    /**
     * Bind large grid item
     * @param holder
     * @param file
     */
    private void bindGridItem(final FileViewHolder holder, final SFile file) {
        int typeCategory;

        // Read by adapter position, so the flag belongs to the index currently bound and not to
        // the file object.
        Boolean selectedItem = selectedItems.get(holder.getAdapterPosition());
        String type = getMimeType(file);
        typeCategory = getTypeCategory(type);

        bindClickListeners(holder, file);

        setFileName(holder, file);

        // The icon binder resets badge, overlay and menu state first; the selection branch below
        // then overrides them.
        bindGridIcon(holder, file, typeCategory);

        //----------------------------------------------- giving color effect when selected
        if (selectedItem) {

            // A selected cell gets a tint, a badge and an overlay, and its menu button is disabled
            // so the per-file sheet cannot open during multi-selection.
            holder.thumbView.setColorFilter(fragment.selectionTint);
            holder.checkBadge.setVisibility(View.VISIBLE);
            holder.gridOverlay.setVisibility(View.VISIBLE);
            holder.menuButton.setEnabled(false);

            if (isDarkTheme)
                holder.gridOverlay.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.selection_overlay_dark));
            else
                holder.gridOverlay.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.selection_overlay_light));

        } else {
            holder.thumbView.clearColorFilter();
            holder.checkBadge.setVisibility(View.INVISIBLE);
            holder.gridOverlay.setVisibility(View.INVISIBLE);
            holder.menuButton.setEnabled(true);

            // Unselected cells get the theme's grid background on both the root and the icon
            // frame.
            if (!isDarkTheme) {
                holder.rootView.setBackgroundResource(R.color.grid_background_light);
                holder.rootView.findViewById(R.id.icon_frame).setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.grid_background_light));
            } else {
                holder.rootView.setBackgroundResource(R.color.grid_background_dark);
                holder.rootView.findViewById(R.id.icon_frame).setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.grid_background_dark));
            }
        }

        if(holder.menuButton != null) {
            bindMenuClick(holder.menuButton, file, holder);
        }
    }

    private void bindDetailItem(final FileViewHolder holder, final SFile file) {
        int typeCategory;
        String type = getMimeType(file);
        typeCategory = getTypeCategory(type);

        bindClickListeners(holder, file);
        setFileName(holder, file);

        bindTypeIcon(holder, file, typeCategory);

        Boolean selectedItem = selectedItems.get(holder.getAdapterPosition());

        // The background is set again on each bind because holders are reused for rows of any
        // state.
        if (!isDarkTheme) {
            holder.rootView.setBackgroundResource(R.drawable.row_background_light);
        } else {
            holder.rootView.setBackgroundResource(R.drawable.row_background_dark);
        }


        // Cleared first so a reused holder does not keep the selected look of its previous row.
        holder.rootView.setSelected(false);

        // A selected row swaps every type or thumbnail icon for the check icon and shows the
        // overlay.
        if (selectedItem) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
            holder.typeIcon.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            holder.thumbView.setVisibility(View.GONE);
            holder.menuButton.setEnabled(false);
            holder.listOverlay.setVisibility(View.VISIBLE);

            if (isDarkTheme)
                holder.listOverlay.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.selection_overlay_dark));
            else
                holder.listOverlay.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.selection_overlay_light));

            holder.rootView.setSelected(true);
        } else {
            holder.checkedIcon.setVisibility(View.INVISIBLE);
            holder.listOverlay.setVisibility(View.INVISIBLE);
            holder.menuButton.setEnabled(true);
        }

        // When the date setting is on, formatModDate shows a placeholder text if the file has no
        // date.
        if (fragment.showLastModified) {
            holder.dateView.setText(formatModDate(file.getFormatedModDate(), file));
        }

        // Files show their size; folders show a size only when the setting is on, the location
        // supports it and a search is not being shown.
        if (fragment.showFileSize && file.isFile()) {
            holder.sizeView.setText(file.getFormatedSize());
            holder.sizeView.setVisibility(View.VISIBLE);
        } else if (fragment.showFolderSize && file.isDirectory()
                && fragment.getCurrentState().supportsFolderSize()
                && !fragment.isAtSearchLocation()) {
            // A missing FOLDER_SIZE extra shows a placeholder string. Folder sizes appear only
            // where the current location supports them and no search is shown there.
            String folderSize = file.getExtra("FOLDER_SIZE", null);
            if (folderSize != null) {
                holder.sizeView.setText(folderSize);
            } else
                holder.sizeView.setText(ResourceUtils.getString(R.string.folder_size_calculating));

            holder.sizeView.setVisibility(View.VISIBLE);
        } else {
            holder.sizeView.setText("");
            holder.sizeView.setVisibility(View.GONE);
        }

        // Outside special locations, the bookmark badge is shown for bookmarked files in the
        // primary colour; an error while checking leaves the badge as it was.
        if (holder.badgeIcon != null && !fragment.getCurrentState().isSpecialLocation()) {
            try {
                if (fragment.getCurrentState().isBookmarked(file)) {
                    holder.badgeIcon.setVisibility(View.VISIBLE);
                    holder.badgeIcon.setColorFilter(FileManagerUtils.getPrimaryColor());
                } else
                    holder.badgeIcon.setVisibility(View.GONE);

            } catch (Exception e) {

            }
        }

        // Drive files with a Google apps MIME type get a status text; all others have it cleared
        // so recycled rows do not keep it.
        if (file.isFile() && file.getLocationType() == SType.GOOGLE_DRIVE
                && FileManagerUtils.isGoogleAppsMimeType(file.getMimeType())) {
            if (holder.statusView != null)
                holder.statusView.setText(ResourceUtils.getString(R.string.google_docs_status));
        } else if (holder.statusView != null) {
            holder.statusView.setText("");
        }
    }

    private void bindImageItem(FileViewHolder holder, SFile file) {
        int typeCategory;
        Boolean selectedItem = selectedItems.get(holder.getAdapterPosition());

        bindClickListeners(holder, file);

        // Also sets the name area's position and colours, which differ between folders and files
        // in this layout.
        bindFileName(holder, file);
        // Starts from the plain-icon state; the media branch below swaps to the thumbnail frame.
        holder.thumbnailFrame.setVisibility(View.INVISIBLE);
        holder.thumbView.setVisibility(View.VISIBLE);

        holder.checkBadge.setVisibility(View.INVISIBLE);
        holder.gridOverlay.setVisibility(View.INVISIBLE);

        holder.menuButton.setEnabled(true);

        // The stored thumbnail path is preferred, with the file path as the fallback.
        String imgPath = file.getThumbNail();

        if (TextUtils.isEmpty(imgPath)) {
            imgPath = file.getPath();
        }

        // Local files get their category from the extension of that path, remote ones from their
        // MIME type.
        if (file.isLocal()) {
            typeCategory = getPathCategory(imgPath);
        } else {
            String type = getMimeType(file);
            typeCategory = getTypeCategory(type);
        }

        // Images, videos and audio load a Glide thumbnail into the frame and hide the plain icon
        // view.
        if(typeCategory == 2 ||
                typeCategory == 0 ||
                typeCategory == 4) {
            holder.thumbView.setVisibility(View.GONE);
            loadThumbnail(holder.thumbnailFrame, file, imgPath, typeCategory);
        }
        else if(typeCategory == 1) { // apk file
            // APK icons go through the fragment's row loader, which is cleared first so a reused
            // view does not show the previous row's icon.
            fragment.rowAdapter.clear(holder.thumbView);
            fragment.rowAdapter.load(holder.thumbView, imgPath,
                    fragment.folderIcon, file);
        }
        else if (file.isDirectory())
        {
            holder.thumbView.setImageResource(R.drawable.folder);
            DrawableCompat.setTint(holder.thumbView.getDrawable(), FileManagerUtils.getAccentColor());
        }
        else  {
            setIcon(holder.thumbView, file);
        }

        // ------------------------------------------------------------------

        if(selectedItem) {
            holder.thumbView.setColorFilter(fragment.selectionTint);
            holder.checkBadge.setVisibility(View.VISIBLE);
            holder.gridOverlay.setVisibility(View.VISIBLE);
            holder.menuButton.setEnabled(false);

            if(isDarkTheme)
                holder.gridOverlay.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.selection_overlay_dark));
            else
                holder.gridOverlay.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.selection_overlay_light));
        } else {
            holder.thumbView.clearColorFilter();
            holder.checkBadge.setVisibility(View.INVISIBLE);
            holder.gridOverlay.setVisibility(View.INVISIBLE);
            holder.menuButton.setEnabled(true);
        }

        // Unlike the list row, folder sizes appear here only in special locations; an empty stored
        // size hides the view, a missing one shows the calculating text.
        if (fragment.showFileSize && file.isFile()) {
            holder.sizeView.setText(file.getFormatedSize());
            holder.sizeView.setVisibility(View.VISIBLE);
        } else if (fragment.showFolderSize && file.isDirectory()
                && fragment.getCurrentState().isSpecialLocation()) {
            String folderSize = file.getExtra("FOLDER_SIZE", null);
            if (folderSize != null && folderSize.equals("")) {
                holder.sizeView.setVisibility(View.GONE);
            } else if(folderSize != null) {
                holder.sizeView.setText(folderSize);
                holder.sizeView.setVisibility(View.VISIBLE);
            } else {
                holder.sizeView.setText(ResourceUtils.getString(R.string.folder_size_calculating));
                holder.sizeView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.sizeView.setText("");
            holder.sizeView.setVisibility(View.GONE);
        }
    }

    public void bindClickListeners(final FileViewHolder holder, SFile file) {
        // Listeners read the holder's current adapter position when clicked, not the position from
        // binding.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An adapter position of -1 after a data change, or the footer index, would point
                // past the list, so the click is ignored.
                if(holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= files.size())
                    return;

                fragment.openFile(files.get(holder.getAdapterPosition()), holder.checkedIcon, holder.getAdapterPosition());
            }
        });
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long click flips selection for this row and consumes the event so no plain
                // click follows.
                toggleSelection(holder.getAdapterPosition(), holder.checkedIcon);
                return true;
            }
        });
        if(holder.menuButton != null) {
            bindMenuClick(holder.menuButton, file, holder);
        }
    }

    private void loadIconBitmap(final ImageView userImage,
                                final SFile file, final int typeCategory) {
        int errorImageRes;
        // The fallback image depends on the category: video and audio have their own icons,
        // anything else the generic error image.
        if (typeCategory == 2) {
            errorImageRes = R.drawable.ic_file_video;
        } else if(typeCategory == 4) {
            errorImageRes = R.drawable.ic_drawer_audio;
        } else {
            errorImageRes = R.drawable.thumbnail_error;
        }

        userImage.setVisibility(View.VISIBLE);
        // The shared file icon shows until Glide delivers the bitmap or the error image.
        userImage.setImageDrawable(fragment.fileIcon);

        // Local non-audio files load straight from their path; audio and remote files go through
        // ThumbnailLoaderFactory, which is given the SFile, the current location state and the
        // category.
        if (typeCategory != 4 && file.isLocal()) {
            BitmapTypeRequest<String> asBitmap = requestManager.load(file.getPath()).asBitmap();
            asBitmap.error(errorImageRes);
            asBitmap.centerCrop();
            asBitmap.into(new BitmapImageViewTarget(userImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    // Each loaded bitmap is wrapped in a circular rounded drawable before it is
                    // shown.
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory
                            .create(fragment.getResources(), resource);
                    drawable.setCircular(true);
                    userImage.setImageDrawable(drawable);
                }
            });
        } else {
            BitmapTypeRequest<SFile> asBitmap = requestManager.using(new ThumbnailLoaderFactory(fragment.getActivity(),
                    fragment.getCurrentState(),
                    typeCategory)).load(file).asBitmap();
            asBitmap.error(errorImageRes);
            asBitmap.centerCrop();
            asBitmap.into(new BitmapImageViewTarget(userImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory
                            .create(fragment.getResources(), resource);
                    drawable.setCircular(true);
                    userImage.setImageDrawable(drawable);
                }

            });
        }
    }

    /**
     * Same source choice and fallback images as loadIconBitmap, but it loads a cross-faded,
     * centre-cropped drawable with no rounding, and local files load from imgPath.
     */
    private void loadThumbnail(ImageView userImage, SFile file,
                               String imgPath, int typeCategory) {
        userImage.setVisibility(View.VISIBLE);
        userImage.setImageDrawable(fragment.fileIcon);
        int errorImageRes;
        if (typeCategory == 2) {
            errorImageRes = R.drawable.ic_file_video;
        } else if(typeCategory == 4) {
            errorImageRes = R.drawable.ic_drawer_audio;
        } else {
            errorImageRes = R.drawable.thumbnail_error;
        }

        if(typeCategory != 4 && file.isLocal()) {
            DrawableTypeRequest<String> requestBuilder = requestManager.load(imgPath);
            requestBuilder.error(errorImageRes);
            requestBuilder.centerCrop();
            requestBuilder.crossFade();
            requestBuilder.into(userImage);
        } else {
            DrawableTypeRequest<SFile> requestBuilder;

            requestBuilder = requestManager.using(new ThumbnailLoaderFactory(fragment.getActivity(),
                    fragment.getCurrentState(),
                    typeCategory)).load(file);

            requestBuilder.error(errorImageRes);
            requestBuilder.centerCrop();
            requestBuilder.crossFade();
            requestBuilder.into(userImage);
        }
    }

    private void loadGridThumbnail(ImageView userImage, SFile file, int typeCategory) {
        // Grid thumbnails always load from the file's own path, not from a stored thumbnail path.
        loadThumbnail(userImage, file, file.getPath(), typeCategory);
    }

    private String formatModDate(String modDate, SFile f) {
        // An empty date is replaced by a folder or file specific text, so the date line is never
        // blank.
        if (TextUtils.isEmpty(modDate)) {
            modDate = ResourceUtils
                    .getString(f.isDirectory() ? R.string.folder_no_date : R.string.file_no_date);
        }
        return modDate;
    }

    //header related methods
    @Override
    public long getHeaderId(int i) {
        // -1 means no header: for an empty list, a position outside the files, and every position
        // outside list layout.
        if (files.size() == 0) {
            return -1;
        }
        if (i < 0 || i >= files.size()) {
            return -1;
        }

        // Folders and files get two different ids, so the sticky-header library groups consecutive
        // rows of one kind under one header.
        return fragment.isListLayout() && !isFooterPosition(i) ? files.get(i).isDirectory() ? 68 : 70 : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_header, parent, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {

        // The last item and negative positions get no title; in list layout the last item is the
        // footer.
        if (position == getItemCount()-1 || position < 0) {
            return;
        }

        HeaderViewHolder holder = (HeaderViewHolder) viewholder;
        SFile file = files.get(position);
        // The title says folders or files, matching the two ids that getHeaderId gives.
        if(file.isDirectory()) {
            holder.title.setText(R.string.header_folders);
        } else {
            holder.title.setText(R.string.header_files);
        }
    }

    private int getTextColor() {
        // The text and menu-icon colour follows the theme last recorded in isDarkTheme.
        if (!isDarkTheme) {
            return Color.parseColor("#ff666666");
        } else {
            return Color.parseColor("#ffffff");
        }
    }


    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.headertext);
        }
    }

    /**
     * Holds the views of whichever row layout was inflated; a field whose id is missing in that
     * layout stays null, which is why some binders check for null.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView statusView;
        public TextView dateView;
        TextView sizeView;
        ImageView typeIcon;
        LinearLayout nameContainer;
        LinearLayout rowBackground;
        TextView extraInfo;
        View rootView;
        ImageView checkBadge;
        RelativeLayout gridOverlay;
        RelativeLayout listOverlay;
        ImageButton menuButton;

        ImageView badgeIcon;
        ImageView thumbnailFrame;
        final ImageView iconView;

        ImageView thumbView;
        ImageView checkedIcon;

        public FileViewHolder(View v) {
            super(v);

            nameView = (TextView) v.findViewById(R.id.firstline);
            iconView = (ImageView) v.findViewById(R.id.picture_icon);
            rootView = v.findViewById(R.id.item_layout);
            statusView = (TextView) v.findViewById(R.id.permis);
            dateView = (TextView) v.findViewById(R.id.date);
            sizeView = (TextView) v.findViewById(R.id.secondLine);
            typeIcon = (ImageView) v
                    .findViewById(R.id.apk_icon);
            extraInfo = (TextView) v.findViewById(R.id.generictext);
            thumbnailFrame = (ImageView) v
                    .findViewById(R.id.icon_thumb);

            gridOverlay = (RelativeLayout) v.findViewById(R.id.multi_selection_grid_layout);
            listOverlay = (RelativeLayout) v.findViewById(R.id.multi_selection_row_layout);
            menuButton = (ImageButton) v.findViewById(R.id.properties);

            badgeIcon = (ImageView) v.findViewById(R.id.is_downloaded);

            // The menu icon is tinted once here with the theme text colour; bindFileName may tint
            // it again per row.
            if(menuButton != null) {
                menuButton.setColorFilter(getTextColor());
            }

            checkedIcon = (ImageView) v.findViewById(R.id.check_icon_list);
            thumbView = (ImageView) v.findViewById(R.id.generic_icon);
            checkBadge = (ImageView) v.findViewById(R.id.check_icon_grid);
            rowBackground = (LinearLayout) v
                    .findViewById(R.id.gallery_details_layout);
            nameContainer = (LinearLayout) v.findViewById(R.id.devider_layout);
        }

    }

    /**
     * Sets only the name text; colours and placement stay as the layout defines them.
     */
    public void setFileName(FileViewHolder holder, SFile file){
        holder.nameView.setText(file.getName());
    }

    private void bindFileName(FileViewHolder holder, SFile file) {
        // Folders place the name above the details bar and use theme colours; files drop that rule
        // and use a fixed background and text colour.
        if(file.isDirectory()) {
            holder.nameView.setText(file.getName());

            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) holder.nameContainer.getLayoutParams();
            rllp.addRule(RelativeLayout.ABOVE, R.id.gallery_details_layout);
            holder.nameContainer.setLayoutParams(rllp);

            if (isDarkTheme)
                holder.rowBackground.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.grid_name_background));
            else
                holder.rowBackground.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.folder_name_background_light));

            holder.nameView.setTextColor(getTextColor());
            holder.sizeView.setTextColor(getTextColor());

            if(holder.menuButton != null) {
                holder.menuButton.setColorFilter(getTextColor());
            }
        } else {
            holder.nameView.setText(file.getName());

            RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) holder.nameContainer.getLayoutParams();
            // A subject of 0 removes the ABOVE rule, undoing what a previous folder row may have
            // set on this reused holder.
            rllp.addRule(RelativeLayout.ABOVE, 0);
            holder.nameContainer.setLayoutParams(rllp);
            holder.rowBackground.setBackgroundColor(ContextCompat.getColor(fragment.getMainActivity(), R.color.grid_name_background));
            holder.nameView.setTextColor(Color.parseColor("#ffffff"));
            holder.sizeView.setTextColor(Color.parseColor("#ffffff"));

            if(holder.menuButton != null) {
                holder.menuButton.setColorFilter(Color.parseColor("#ffffff"));
            }
        }
    }

    /**
     * With thumbnails on, the row loader fetches an icon by path and uses the folder icon as the
     * placeholder; otherwise the folder icon is shown as is.
     */
    private void showPlaceholder(ImageView userImage, SFile file) {
        userImage.setVisibility(View.VISIBLE);
        if (fragment.showThumbs) {
            fragment.rowAdapter.clear(userImage);
            fragment.rowAdapter.load(userImage, file.getPath(),
                    fragment.folderIcon, file);
        } else {
            userImage.setImageDrawable(fragment.folderIcon);
        }
    }

    private void setIcon(ImageView userImage, SFile file) {
        // The icon is picked from the file's MIME type; the last argument is true for the grid
        // layouts.
        userImage.setImageDrawable(
                AudioFiles.getIcon(
                        fragment.resources, getMimeType(file),
                        !fragment.isListLayout()));
        // The transparent background clears any background a thumbnail had left on the reused
        // view.
        userImage.setBackgroundColor(Color.TRANSPARENT);
    }

    private void bindTypeIcon(final FileViewHolder holder, SFile file, final int typeCategory) {
        // Every icon view is reset first, so each branch below starts from the same state whatever
        // the holder showed before.
        holder.extraInfo.setText("");

        holder.thumbView.setVisibility(View.VISIBLE);
        holder.iconView.setVisibility(View.INVISIBLE);
        holder.typeIcon.setVisibility(View.INVISIBLE);
        holder.checkedIcon.setVisibility(View.INVISIBLE);
        holder.listOverlay.setVisibility(View.INVISIBLE);
        holder.menuButton.setEnabled(true);

        if (typeCategory == 0
                || typeCategory == 2
                || typeCategory == 4) {
            // With thumbnails off, media rows keep the plain icon view visible and get no image
            // from this method.
            if (fragment.showThumbs) {
                holder.thumbView.setVisibility(View.GONE);

                // The circular-image setting decides which view gets the round bitmap; the other
                // one is hidden.
                if (fragment.circularImages) {
                    holder.typeIcon.setVisibility(View.GONE);
                    loadIconBitmap(holder.iconView, file, typeCategory);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                    loadIconBitmap(holder.typeIcon, file, typeCategory);
                }
            }
        }
        else if (typeCategory == 1) { // apk file
            // APK rows show only the type icon view, filled by showPlaceholder.
            holder.thumbView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            showPlaceholder(holder.typeIcon, file);
        } else if (file.isDirectory()) {
            holder.thumbView.setImageResource(R.drawable.folder);
            DrawableCompat.setTint(holder.thumbView.getDrawable(), FileManagerUtils.getAccentColor());

            holder.thumbView
                    .setBackgroundColor(Color.TRANSPARENT);
        } else {
            setIcon(holder.thumbView, file);

        }
    }

    /**
     * Resets the grid cell to plain-icon, unselected state before choosing an icon by category.
     */
    public void bindGridIcon(FileViewHolder holder, SFile file, int typeCategory) {
        holder.thumbnailFrame.setVisibility(View.INVISIBLE);
        holder.thumbView.setVisibility(View.VISIBLE);
        holder.checkBadge.setVisibility(View.INVISIBLE);
        holder.gridOverlay.setVisibility(View.INVISIBLE);
        holder.menuButton.setEnabled(true);

        if (typeCategory == 0
                || typeCategory == 2
                || typeCategory == 4) {
            if (fragment.showThumbs) {
                holder.thumbView.setVisibility(View.GONE);
                // On the dark theme the thumbnail frame gets a black background behind images that
                // do not fill it.
                if (isDarkTheme) {
                    holder.thumbnailFrame.setBackgroundColor(Color.BLACK);
                }
                loadGridThumbnail(holder.thumbnailFrame, file, typeCategory);
            }
        } else if (typeCategory == 1) { // apk file
            showPlaceholder(holder.thumbView, file);
        } else if (file.isDirectory()) {
            holder.thumbView.setImageResource(R.drawable.folder);
            DrawableCompat.setTint(holder.thumbView.getDrawable(), FileManagerUtils.getAccentColor());
        } else {
            setIcon(holder.thumbView, file);
        }
    }

    private void bindMenuClick(View menuButton, final SFile file, final FileViewHolder holder) {
        // The menu is built again on every click, so it always shows the bound file's current name
        // and type.
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuBuilder mb = new MenuBuilder(fragment.getMainActivity());
                SupportMenuInflater inflater = new SupportMenuInflater(fragment.getMainActivity());
                inflater.inflate(R.menu.file_row_menu, mb);

                // The lower-cased name makes the archive check ignore case, e.g. "Photos.ZIP"
                // matches ".zip".
                String lCase = file.getName().toLowerCase();

                // open in app, only shown for archives
                mb.findItem(R.id.extr).setVisible(false);

                // Folders cannot be opened with another app or shared, so those items are hidden.
                if (file.isDirectory()) {
                    mb.findItem(R.id.open_with).setVisible(false);
                    mb.findItem(R.id.share).setVisible(false);
                }

                if( lCase.endsWith(".zip") ||
                        lCase.endsWith(".jar") ||
                        lCase.endsWith(".apk") ||
                        lCase.endsWith(".rar") ||
                        lCase.endsWith(".tar") ||
                        lCase.endsWith(".tar.gz") ||
                        lCase.endsWith(".7z") ||
                        lCase.endsWith(".cbr")) {
                    mb.findItem(R.id.extr).setVisible(true);
                }

                // The first section's title becomes the file name, so the sheet names the file it
                // acts on.
                mb.findItem(R.id.first_section).setTitle(file.getName());

                int bgColor;
                int headerColor;
                int iconsColorRes;

                // The sheet text, background and icon tint follow the theme.
                if(isDarkTheme){
                    headerColor = ContextCompat.getColor(fragment.getMainActivity(), R.color.white);
                    bgColor = ContextCompat.getColor(fragment.getMainActivity(), R.color.grid_background_dark);
                    iconsColorRes = R.color.white;
                } else {
                    headerColor = ContextCompat.getColor(fragment.getMainActivity(), R.color.sheet_text_light);
                    bgColor = ContextCompat.getColor(fragment.getMainActivity(), R.color.white);
                    iconsColorRes = R.color.sheet_text_light;
                }

                BottomSheetBuilder sheetBuilder =
                        new BottomSheetBuilder(fragment.getMainActivity());
                sheetBuilder.setMode(BottomSheetBuilder.MODE_LIST);
                sheetBuilder.setMenu(mb);
                sheetBuilder.setItemTextColor(headerColor);
                sheetBuilder.setBackgroundColor(bgColor);
                sheetBuilder.setIconTintColorResource(iconsColorRes);

                sheetBuilder.setItemClickListener(new BottomSheetItemClickListener() {
                    @Override
                    public void onBottomSheetItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.book: // bookmark
                                // The bookmark is made from the current location state and this
                                // file.
                                BookmarkManager.saveBookmark(
                                        BookmarkManager.bookmarkFromFile(fragment.getCurrentState(), file), fragment.getMainActivity()
                                );
                                // the drawer lists the bookmarks: show the new one
                                fragment.getMainActivity().drawerController.refreshDrawerItems();
                                break;
                            case R.id.about: // properties
                                TaskFactory.showProperties(fragment.getContext(), fragment.getCurrentState(), file);
                                break;
                            case R.id.rename: // rename
                                fragment.showRenameDialog(file);
                                break;
                            case R.id.cut: // move
                                // Move and copy both pass a one-file list, with true marking a
                                // move; the activity then rebuilds its options menu.
                                ArrayList<SFile> toMove = new ArrayList<SFile>();
                                toMove.add(file);
                                fragment.startCopy(toMove, true);
                                fragment.mainActivity.supportInvalidateOptionsMenu();
                                break;
                            case R.id.cpy: // copy
                                ArrayList<SFile> toCopy = new ArrayList<SFile>();
                                toCopy.add(file);
                                fragment.startCopy(toCopy, false);
                                fragment.mainActivity.supportInvalidateOptionsMenu();
                                break;
                            case R.id.compres: // compress
                                ArrayList<SFile> toCompress = new ArrayList<SFile>();
                                toCompress.add(file);
                                FileActions.showCompressDialog(fragment, toCompress);
                                break;
                            case R.id.create_shortcut: { // home screen shortcut
                                fragment.createShortcut(fragment.getCurrentState(), file);
                                break;
                            }
                            case R.id.delete:
                            {
                                // The delete confirmation gets the holder's current position as an
                                // index into the fragment's file list.
                                ArrayList<Integer> positions = new ArrayList<Integer>();
                                positions.add(holder.getAdapterPosition());
                                SFMApp.getInstance().getTaskManager().confirmDelete(fragment.files, fragment, positions);
                                break;
                            }
                            case R.id.open_with: { // open with
                                fragment.fileActions.openFileWith(file);
                                break;
                            }
                            case R.id.share: { // share
                                fragment.fileActions.shareFile(file);
                                break;
                            }
                            case R.id.extr: { // open in app
                                fragment.fileActions.openFileUri(file);
                                break;
                            }
                        }
                    }
                });

                sheetBuilder.createDialog().show();
            }
        };
        menuButton.setOnClickListener(action);
    }

    private void animateItemIfNeeded(FileViewHolder holder){
        //----checking for the animation - lets the holder not apply the animation if it is already playing
        if(!animationsLocked && !animatedPositions.get(holder.getAdapterPosition())){
            startItemAnimation(holder);
            animatedPositions.put(holder.getAdapterPosition(), true);
        }
    }

    private void startItemAnimation(final FileViewHolder holder){
        // Any animation still on the reused view is cleared so the new one starts from its
        // beginning.
        holder.rootView.clearAnimation();

        Animation animation = (AnimationUtils.loadAnimation(
                fragment.getMainActivity(), R.anim.row_enter));
        // Offsets grow by 30 ms per started animation, so rows bound in one pass enter one after
        // another: 0, 30, 60 ms and so on.
        animation.setStartOffset(animationOffset);
        holder.rootView.startAnimation(animation);

        animationOffset += 30;
    }

    public void replaceFile(SFile oldfile, SFile newFile) {
        // Found by equality; if the old file is gone but the new one is already in the list, the
        // view is still refreshed.
        int index = files.indexOf(oldfile);
        if (index >= 0) {
            files.set(index, newFile);
            this.notifyDataSetChanged();
        } else if (files.contains(newFile)) {
            this.notifyDataSetChanged();
        }
    }

    public void addFile(SFile file) {
        // Duplicates by equality are not added, but the view refreshes either way.
        if (!files.contains(file)) {
            files.add(file);
        }
        this.notifyDataSetChanged();
    }

    public void removeFile(SFile f) {
        // Removes the first element equal to f; nothing happens when it is absent.
        if (files.contains(f)) {
            files.remove(files.indexOf(f));
            this.notifyDataSetChanged();
            this.notifyDataSetChanged();
        }
    }

}
