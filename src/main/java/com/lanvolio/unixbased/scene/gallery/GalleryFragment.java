/*
 * Shows saved media as a grid of thumbnails, grouped by subfolder of an "images" folder, and lets
 * the user open, multi-select, share and delete items. Access comes first: before Android 10 it
 * requests a storage permission, and from Android 10 on it needs a folder grant held by the
 * DeviceSource store; each granted path ends in loadGallery. loadGallery clears the grid and runs
 * LoadGalleryTask, which lists folders and files in the background and adds one section per folder
 * and one thumbnail per image or video. Selection mode is entered from the edit button or a long
 * press, and share and delete act on the grid's selected list. On leaving, ThumbnailCleaner drops
 * database thumbnail rows whose files no longer exist.
 */
package com.lanvolio.unixbased.scene.gallery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.BitmapLoader;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.utils.BaseFragment;
import com.lanvolio.unixbased.utils.CommonUtils;
import com.lanvolio.unixbased.utils.DeviceSource;
import com.lanvolio.unixbased.view.GalleryTableView;
import com.lanvolio.unixbased.view.model.MediaThumb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class GalleryFragment extends BaseFragment {

    /**
     * Serves as the status line: it shows the loading text while the task runs and the
     * empty-gallery text on failure or denial, and it is hidden once content has loaded.
     */
    private TextView messageText;
    private ImageButton editButton;
    private ImageButton deleteButton;
    private ImageButton shareButton;
    private ImageButton cancelButton;

    private GalleryTableView galleryView;
    /**
     * Shared asset store from GlobalState, set in initViews; file lookups, deletes and the
     * folder-access request all go through it.
     */
    private DeviceSource store;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_gallery;
    }

    @Override
    public int getSceneId() {
        return 4;
    }

    @Override
    public int getMenuResId() {
        return 13;
    }

    @Override
    protected void initViews(ViewGroup fragmentLayout) {
        titleText.setText(Localization.translate("l10n_contents_title_gallery"));
        messageText = fragmentLayout.findViewById(R.id.message_text);

        Context context = getContext();
        // Returns before the store and buttons are set up when the fragment has no context, so
        // none of the access or loading steps below run.
        if (context == null)
            return;
        store = GlobalState.getOrCreateAssetStore(context);
        setupButtons();

        // storage permission before Android 10, folder access afterwards
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Localization.translate("l10n_permission_desc_gallery"), "permissionStorage");
        } else {
            // A folder grant the store already holds allows an immediate load; otherwise the
            // dialog asks for one, and loading waits for onActivityResult.
            if (store.isAccessGranted()) {
                loadGallery();
            } else {
                showSafPermissionDialog();
            }
        }
    }

    /**
     * A count mismatch between the grid and the thumbnail table means the table may hold rows for
     * files that are gone, so the cleaner runs in the background before the normal leave handling;
     * equal counts skip it.
     */
    @Override
    public boolean onLeave(BaseFragment currentFragment) {
        // delete thumbnails not used
        if (galleryView.getThumbnailCount() != DeviceDatabase.getThumbnailCount())
            new ThumbnailCleaner().execute(store);
        return super.onLeave(currentFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is the one onItemClick uses to open GalleryDetail, so an OK result from
        // that screen reloads the grid; any other result leaves the grid as it is.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            loadGallery();
        } else if (requestCode == DeviceSource.REQUEST_FOLDER_ACCESS) {
            Context context = getContext();
            if (context == null)
                return;
            // handleActivityResult reports whether folder access was granted; on refusal nothing
            // is loaded and the status line shows the empty message instead.
            if (store.handleActivityResult(context, requestCode, resultCode, data)) {
                loadGallery();
            } else {
                showToast(Localization.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                messageText.setText(Localization.translate("l10n_empty_gallery"));
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Being static, it holds no reference to the fragment; the store is the only execute argument,
     * read as args[0]. It checks each thumbnail name in the database against the store and deletes
     * the row when the entry is missing or no longer exists, counting removals only for the debug
     * log.
     */
    public static class ThumbnailCleaner extends AsyncTask<DeviceSource, Void, Void> {
        @Override
        protected Void doInBackground(DeviceSource... args) {
            DeviceSource store = args[0];
            List<String> names = DeviceDatabase.getThumbnailNames();
            // A null or empty name list means there is nothing to check, so the task ends without
            // touching the store.
            if (names == null || names.isEmpty())
                return null;
            if (AppConfig.debug)
                Log.i("3R_Gallery", "Clean thumbnail from DB: " + names.size());
            int count = 0;
            DocumentFile doc;
            for (String name : names) {
                doc = store.getEntry(name);
                // A null entry and an entry that does not exist are treated alike, and both drop
                // the row. Example: names [a, b] where only a exists keeps a and removes b, giving
                // count 1.
                if (doc == null || !doc.exists()) {
                    DeviceDatabase.removeThumbnail(name);
                    if (AppConfig.debug)
                        Log.v("3R_Gallery", "Thumbnail removed: " + name);
                    count++;
                }
            }
            if (AppConfig.debug)
                Log.i("3R_Gallery", count + " thumbnail data was removed");
            return null;
        }
    }

    @Override
    public void onPermissionResult(String key, boolean enabled) {
        // Only the storage permission key is handled, and results for other keys are ignored. A
        // grant loads the gallery; a denial shows the same toast and empty message as a refused
        // folder grant.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(key)) {
            if (enabled) {
                loadGallery();
            } else {
                showToast(Localization.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                messageText.setText(Localization.translate("l10n_empty_gallery"));
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs both a context and the fragment's root view; without either it returns before any view
     * is bound.
     */
    private void setupButtons() {
        Context context = getContext();
        if (context == null)
            return;
        View view = getView();
        if (view == null)
            return;
        // Reads the column count that onColumnCountChanged saves under the same key, or 3 when
        // none has been saved yet.
        int columnCount = Prefs.getPrefs(context).getInt("galleryColumnCount", 3);
        galleryView = view.findViewById(R.id.gallery_view);
        galleryView.setOnGalleryListener(new GalleryListener());
        galleryView.setColumnCount(columnCount);

        editButton = view.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionMode(true);
            }
        });
        shareButton = view.findViewById(R.id.share_btn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share and delete both need at least one selected item; with none selected they
                // only show a toast.
                if (galleryView.hasSelection())
                    shareSelected();
                else
                    showToast(Localization.translate("l10n_gallery_no_selection"), Toast.LENGTH_SHORT);
            }
        });
        deleteButton = view.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (galleryView.hasSelection())
                    confirmDelete();
                else
                    showToast(Localization.translate("l10n_gallery_no_selection"), Toast.LENGTH_SHORT);
            }
        });
        cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionMode(false);
            }
        });
    }

    /**
     * Selection mode shows share, delete and cancel and hides the left and edit buttons, and
     * normal mode does the reverse. INVISIBLE keeps each button's layout space, so toggling does
     * not shift the bar. The grid's edit mode is switched last to match.
     */
    private void setSelectionMode(boolean selection) {
        leftButton.setVisibility(selection ? View.INVISIBLE : View.VISIBLE);
        editButton.setVisibility(selection ? View.INVISIBLE : View.VISIBLE);
        shareButton.setVisibility(selection ? View.VISIBLE : View.INVISIBLE);
        deleteButton.setVisibility(selection ? View.VISIBLE : View.INVISIBLE);
        cancelButton.setVisibility(selection ? View.VISIBLE : View.INVISIBLE);
        galleryView.setEditMode(selection);
    }

    private void loadGallery() {
        // Clearing first keeps a reload, such as after a delete or a return from the detail
        // screen, from adding sections on top of the old ones.
        galleryView.clear();
        // The running task is kept in the inherited asyncTask field.
        asyncTask = new LoadGalleryTask().execute();
    }

    /**
     * Deletion runs only from the positive button, which then leaves selection mode, while
     * deleteSelected reloads the grid itself. The negative button and a back press both just close
     * the dialog.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(Localization.translate("l10n_delete_selection"))
                .setPositiveButton(Localization.translate("l10n_delete"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelected();
                                setSelectionMode(false);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * The dialog can't be cancelled, so the only way out is OK, which asks the store for a folder
     * grant with this fragment as the caller; onActivityResult handles the reply under
     * DeviceSource.REQUEST_FOLDER_ACCESS.
     */
    private void showSafPermissionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_permission_title"))
                .setMessage(Localization.translate("l10n_permission_saf"))
                .setPositiveButton(Localization.translate("l10n_okay"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Context context = getContext();
                                if (context == null)
                                    return;
                                GlobalState.getOrCreateAssetStore(context).requestFolderAccess(GalleryFragment.this);
                                dialog.dismiss();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * For each selected id, the file is deleted through the store and its thumbnail row is
     * dropped; if the store still resolves an entry for that id, ColorResources also removes it. A
     * single reload follows the whole loop rather than one per item.
     */
    private void deleteSelected() {
        if (getContext() == null)
            return;
        DocumentFile docFile;
        for (String docId : galleryView.getSelectedList()) {
            // delete from SAF
            store.deleteFile(docId);
            // delete from db
            DeviceDatabase.removeThumbnail(docId);
            docFile = store.getEntry(docId);
            if (docFile != null)
                ColorResources.removeDocument(getContext(), docFile);
        }
        loadGallery();
    }

    /**
     * A single item is sent with ACTION_SEND and its own MIME type, while two or more go as
     * ACTION_SEND_MULTIPLE under one generic binary type. File-scheme URIs are converted to
     * content URIs through the FileProvider authority, which is the package name plus ".provider".
     */
    private void shareSelected() {
        Context context = getContext();
        if (context == null)
            return;
        List<String> items = galleryView.getSelectedList();
        if (items.isEmpty()) {
            Log.v("3R_Gallery", "No selected");
            return;
        }
        if (items.size() > 1) {
            ArrayList<Uri> uriList = new ArrayList<>();
            DocumentFile docFile;
            Uri uri;
            Intent shareIntent;
            for (String docId : items) {
                docFile = store.getEntry(docId);
                // One item the store cannot resolve ends the whole share silently, and no partial
                // list is sent.
                if (docFile == null)
                    return;
                uri = docFile.getUri();
                // Only URIs whose string starts with "file" are converted; all others are passed
                // on as they are.
                if (uri.toString().startsWith("file")) {
                    File file = DeviceSource.toFile(uri.toString());
                    // If the URI can't be mapped to a File, the share stops with an error toast.
                    if (file == null) {
                        UiUtils.showToast(context, Localization.translate("l10n_error"), Toast.LENGTH_SHORT);
                        Log.e("3R_Gallery", "Failed to get export media file");
                        return;
                    }
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                }
                uriList.add(uri);
            }
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("application/octet-stream");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            startActivity(Intent.createChooser(
                    shareIntent, Localization.translate("l10n_share_title")));
        } else {
            // items has exactly one element here, because the empty case returned above and the
            // larger case took the other branch.
            DocumentFile docFile = store.getEntry(items.get(0));
            if (docFile == null)
                return;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            String mimeType = docFile.getType();
            shareIntent.setType(mimeType);
            Uri uri = docFile.getUri();
            if (uri.toString().startsWith("file")) {
                File file = DeviceSource.toFile(uri.toString());
                if (file == null) {
                    UiUtils.showToast(context, Localization.translate("l10n_error"), Toast.LENGTH_SHORT);
                    Log.e("3R_Gallery", "Failed to get export media file");
                    return;
                }
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(
                    shareIntent, Localization.translate("l10n_share_title")));
        }
    }

    /**
     * As an inner class it reads the fragment's store, galleryView and messageText directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadGalleryTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs before the background work, so the loading text shows while folders are being
         * listed.
         */
        @Override
        protected void onPreExecute() {
            messageText.setText(Localization.translate("l10n_gallery_loading"));
            messageText.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // null means there is no "images" folder, which ends the task with false and leads to
            // the empty message.
            List<DocumentFile> folders = loadImageFolders();
            if (folders == null)
                return false;
            boolean contentLoaded = false;
            for (DocumentFile category : folders) {
                String displayName = category.getName();
                if (displayName == null)
                    continue;
                List<GalleryItem> entries = buildEntries(category);
                // A folder gets a section header only when it holds at least one image or video,
                // so empty folders leave no heading.
                if (!entries.isEmpty()) {
                    galleryView.addSection(category.getName());
                    for (GalleryItem entry : entries) {
                        MediaThumb thumb = galleryView.addThumbnail();
                        // A null thumb is skipped and does not set contentLoaded.
                        if (thumb == null)
                            continue;
                        long duration = entry.duration;
                        // Only videos with a positive duration get a duration label; images keep
                        // duration 0 and get none.
                        if (duration > 0)
                            thumb.durationText = DataConverter.formatDateTime(duration, 33536513);
                        thumb.filePath = entry.path;
                        contentLoaded = true;
                    }
                }
            }
            // True once any thumbnail was added; false makes onPostExecute show the empty message.
            return contentLoaded;
        }

        // folders under "images", sorted by name in descending order
        private List<DocumentFile> loadImageFolders() {
            DocumentFile imageFolder = store.getEntry("images");
            if (imageFolder == null || !imageFolder.exists())
                return null;
            List<DocumentFile> entries = new ArrayList<>();
            for (DocumentFile file : imageFolder.listFiles()) {
                if (file.isDirectory()) {
                    entries.add(file);
                }
            }
            // reverseOrder flips the name comparison, so "b" is listed before "a". A pair where
            // either name is null compares as equal.
            Collections.sort(entries, Collections.reverseOrder(new Comparator<DocumentFile>() {
                @Override
                public int compare(DocumentFile o1, DocumentFile o2) {
                    String name1 = o1.getName();
                    String name2 = o2.getName();
                    if (name1 != null && name2 != null) {
                        return name1.compareTo(name2);
                    }
                    return 0;
                }
            }));
            return entries;
        }

        private List<GalleryItem> buildEntries(DocumentFile sourceFolder) {
            List<GalleryItem> entries = new ArrayList<>();
            // The loader copies this relative form into thumb.filePath.
            String parentName = "images/" + sourceFolder.getName() + "/";
            for (DocumentFile file : sourceFolder.listFiles()) {
                // skip folders
                if (!file.isDirectory()) {
                    String displayName = file.getName();
                    if (displayName == null || displayName.isEmpty())
                        continue;
                    // The same extension filter as GalleryDetail, so the grid index is the page
                    // index there.
                    String extension = BitmapLoader.getExtension(displayName);
                    GalleryItem item = null;
                    // Files that are neither image nor video by their name's extension produce no
                    // item.
                    if (CommonUtils.isImageExtension(extension)) {
                        // add image files found
                        item = new GalleryItem();
                        item.dateTaken = file.lastModified();
                        item.path = parentName + displayName;
                    } else if (CommonUtils.isVideoExtension(extension)) {
                        // add media files with a duration
                        item = new GalleryItem();
                        item.dateTaken = file.lastModified();
                        item.duration = getVideoDuration(file);
                        item.path = parentName + displayName;
                    }
                    if (item != null)
                        entries.add(item);
                }
            }
            // Sorting uses GalleryItem.compareTo, which puts the newest first.
            if (entries.size() > 1)
                Collections.sort(entries);

            return entries;
        }

        /**
         * Any failure to open or read the video returns 0. The loader treats 0 as having no
         * duration and leaves durationText unset.
         */
        private long getVideoDuration(DocumentFile file) {
            long durationMillis;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(getContext(), file.getUri());
                // Example: a 90 000 ms clip comes out of this method as the instant 00:01:30 local
                // time on the base day, and formatDateTime renders that.
                durationMillis = DataConverter.toLong(retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            } finally {
                try {
                    // release runs in finally on both success and failure, and an exception from
                    // it is ignored, so the returned value is kept.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            // toLong gives -1 when there is no duration metadata
            if (durationMillis < 0)
                return 0;
            // duration counted from 2000-01-01 00:00 in the default time zone, the zone
            // formatDateTime reads it in
            return durationMillis + 946_684_800_000L - TimeZone.getDefault().getOffset(946_684_800_000L);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // destroyed comes from outside this class; when it is true the task returns without
            // touching any view.
            if (destroyed)
                return;
            if (result) {
                messageText.setVisibility(View.GONE);
            } else {
                messageText.setText(Localization.translate("l10n_empty_gallery"));
                messageText.setVisibility(View.VISIBLE);
            }
            // refresh runs on both outcomes, so the grid redraws whatever sections were added.
            galleryView.refresh();
        }

        /**
         * Holds one file's relative path, last-modified time and video duration (0 for images)
         * until it becomes a thumbnail.
         */
        private class GalleryItem implements Comparable<GalleryItem> {
            String path;
            long dateTaken = 0;
            long duration = 0;

            @Override
            public int compareTo(GalleryItem o) {
                // The reversed subtraction sorts newer items first: this at 200 and o at 100 gives
                // diff -100, so this comes before o. Equal times give 0.
                long diff = (o.dateTaken - dateTaken);
                if (diff < 0)
                    return -1;
                if (diff > 0)
                    return 1;
                return 0;
            }
        }
    }

    /**
     * Passes grid events back to the fragment: long presses, taps and column-count changes.
     */
    private class GalleryListener implements GalleryTableView.OnGalleryListener {

        @Override
        public void onItemSelected(MediaThumb item) {
            // A long press enters selection mode and marks the pressed item selected.
            setSelectionMode(true);
            // A null item still enters selection mode, just without marking anything.
            if (item != null)
                item.selected = true;
        }

        @Override
        public void onItemClick(MediaThumb item, int index) {
            // The index goes to GalleryDetail as "selectedIndex", and request code 3 makes an OK
            // result from that screen reload the grid in onActivityResult.
            Intent showFile = new Intent(getContext(), GalleryDetail.class);
            showFile.putExtra("selectedIndex", index);
            startActivityForResult(showFile, 3);
        }

        @Override
        public void onColumnCountChanged(int columnCount) {
            Context context = getContext();
            if (context == null)
                return;
            // apply saves the value in the background, and setupButtons reads it on the next init.
            Prefs.getPrefs(context).edit().putInt("galleryColumnCount", columnCount).apply();
        }
    }
}
