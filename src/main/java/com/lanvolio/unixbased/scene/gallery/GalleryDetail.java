/*
 * Shows the media under the asset store's "images" folder as swipeable gallery pages, with a
 * caption, share and delete buttons, and video playback either in another app or inside this
 * screen. onCreate reads the start index from the intent, wires the buttons, fills the GalleryView
 * through loadPages and addFolderPages, then jumps to that page. GalleryPageListener sets the
 * caption when a page is selected and starts the video when one is tapped. The videoView field is
 * the shared state: it is non-null only while a video plays in the overlay layer, and the gallery
 * renderer stays paused for that time. stopVideo clears it, and the back key, pause and resume
 * handlers all check it.
 */
package com.lanvolio.unixbased.scene.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.DeviceDatabase;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.BitmapLoader;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.common.DataConverter;
import com.lanvolio.unixbased.common.EscapedSplitter;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.utils.CommonUtils;
import com.lanvolio.unixbased.utils.DeviceSource;
import com.lanvolio.unixbased.view.GalleryView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryDetail extends BaseActivity
{
    private GalleryView galleryView;
    private TextView filenameText;

    private ViewGroup videoLayer;
    /**
     * Set by playEmbeddedVideo and reset by stopVideo, so null means no video is playing in the
     * overlay.
     */
    private VideoView videoView = null;

    private DeviceSource mediaStore;

    private class GalleryPageListener extends GalleryView.PageSelectionListener
    {
        private GalleryPageListener()
        {
            super(GalleryDetail.this);
        }

        @Override
        public void onPageSelected(int index)
        {
            // Returns early when no page is stored at the index, so the caption keeps its old
            // text.
            GalleryView.PageItem page = galleryView.getPage(index);
            if (page == null)
            {
                return;
            }

            // Keeps only the last path piece, so "images/a/ch1_x.jpg" gives "ch1_x.jpg"; a path
            // with no separator is used whole.
            String[] pathParts = page.path.split(File.separator);
            String basename = pathParts[pathParts.length - 1];

            // This is the fallback caption for names that match none of the patterns in
            // buildCaption.
            String timestamp = DataConverter.formatDateTime(page.timestamp, 33536546);
            String caption = buildCaption(basename, timestamp);

            filenameText.setText(caption);
        }

        @Override
        public void onPageTapped(float x, float y, GalleryView.PageItem page)
        {
            // The page chooses between an external player and the overlay, which shows the video
            // over the gallery.
            if (page.playsExternally())
            {
                // play external
                openVideoExternally(page.path);
            }
            else
            {
                // play inline
                playEmbeddedVideo(page.path);
            }
        }
    }

    /**
     * Lists only the direct subfolders of "images", sorts them by name in descending order and
     * adds each folder's pages in turn. Pages are grouped by folder, and each group is ordered by
     * its own file sort. A missing "images" folder leaves the gallery empty.
     */
    private void loadPages()
    {
        DocumentFile folder = this.mediaStore.getEntry("images");

        if (folder == null || !folder.exists())
        {
            return;
        }

        ArrayList<DocumentFile> folders = new ArrayList<>();
        DocumentFile[] curFolder = folder.listFiles();

        for (DocumentFile it : curFolder)
        {
            if (it.isDirectory())
            {
                folders.add(it);
            }
        }

        // Sort folders by name, descending
        Collections.sort(folders, Collections.reverseOrder(new Comparator<DocumentFile>()
        {
            @Override
            public int compare(DocumentFile a, DocumentFile b)
            {
                String s1 = a.getName(), s2 = b.getName();

                // A null name counts as equal to any other name, so it never fails the sort.
                if (s1 == null || s2 == null)
                {
                    return 0;
                }

                // The order is lexicographic by character, so ascending would put "10" before "9";
                // reversed, "9" comes first.
                return s1.compareTo(s2);
            }
        }));

        // Add the pages of each folder
        for (DocumentFile it : folders)
        {
            addFolderPages(it);
        }
    }

    /**
     * Playing to the end closes the overlay and gives control back to the gallery.
     */
    private class CompletionListener implements MediaPlayer.OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            stopVideo();
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            stopVideo();
            // Returning false reports the error as not handled by this listener; the overlay is
            // already closed by then.
            return false;
        }
    }

    /**
     * Placed on the video layer, it consumes every touch so swipes and taps don't reach the
     * gallery under it.
     */
    public static class TouchBlocker implements View.OnTouchListener
    {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event)
        {
            return true; // Prevent clicking events from clicking through
        }
    }

    /**
     * Asks before deleting the current page, with a message worded for a video or an image.
     * Confirming stops playback, removes the page from the view and then deletes the file, its
     * thumbnail and its related document.
     */
    private void confirmDelete()
    {
        // This page only picks the message; the delete itself acts on whatever page is current
        // when the button is pressed.
        final GalleryView.PageItem page = this.galleryView.getCurrentPage();
        if (page == null)
        {
            return;
        }

        String message;

        if (page.isVideo)
        {
            // video
            message = Localization.translate("l10n_delete_video");
        }
        else
        {
            // image
            message = Localization.translate("l10n_delete_image");
        }

        new AlertDialog.Builder(this)
                .setTitle(Localization.translate("l10n_info"))
                .setMessage(message)
                .setPositiveButton(Localization.translate("l10n_delete"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stop playback
                        stopVideo();

                        // Storage is touched only when the view actually removed a page.
                        GalleryView.PageItem removed = galleryView.removeCurrentPage();
                        if (removed != null)
                        {
                            mediaStore.deleteFile(removed.path);
                            DeviceDatabase.removeThumbnail(removed.path);

                            DocumentFile localAsset = mediaStore.getEntry(removed.path);
                            if (localAsset != null)
                            {
                                ColorResources.removeDocument(getBaseContext(), localAsset);
                            }

                            // Mark the gallery as modified
                            GalleryDetail.this.setResult(RESULT_OK);
                        }

                        // Close when no pages are left
                        if (galleryView.getTotalPageCount() < 1)
                        {
                            // Closes the screen once the last page is deleted, since no page is
                            // left to show.
                            finish();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Sends the current page's entry through a chooser as ACTION_SEND, with the entry's MIME type.
     * It returns quietly when there is no page or no entry.
     */
    private void shareCurrent()
    {
        GalleryView.PageItem page = this.galleryView.getCurrentPage();
        if (page == null)
        {
            return;
        }

        DocumentFile asset = this.mediaStore.getEntry(page.path);
        if (asset == null)
        {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(asset.getType());

        Uri uri = asset.getUri();

        if (uri.toString().startsWith("file"))
        {
            // Share file URIs through the content provider
            File exportFile = DeviceSource.toFile(uri.toString());

            if (exportFile == null)
            {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_error"), Toast.LENGTH_SHORT);
                Log.e("3R_Gallery", "Failed to get export media file");
                return;
            }

            final String CONTENT_PROVIDER_TAG = getPackageName() + ".provider";
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // set up for this provider authority.
            uri = FileProvider.getUriForFile(getBaseContext(), CONTENT_PROVIDER_TAG, exportFile);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(shareIntent, Localization.translate("l10n_share_title")));
    }

    /**
     * Ends inline playback and shows the gallery again. It also runs when no video is active, and
     * then it only hides the layer and resumes the renderer.
     */
    private void stopVideo()
    {
        if (this.videoView != null)
        {
            this.videoView.stopPlayback();
            // Clearing the field first makes every later check see that playback is over.
            this.videoView = null;

            this.videoLayer.removeAllViews();
        }

        this.videoLayer.setVisibility(View.GONE);

        this.galleryView.onResume();      // Resume gallery renderer
    }

    /**
     * Sets up the screen. The "selectedIndex" extra is required: the default of -1 fails the check
     * below and closes the screen at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Rotate in any direction the user allows
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        // Configure system UI
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        final int selected_index = getIntent().getIntExtra("selectedIndex", -1);

        if (selected_index < 0)
        {
            if (AppConfig.DEBUG)
            {
                Log.w("3R_Gallery", "Invalid index");
            }

            finish();
            return;
        }

        // Get reference to media store
        mediaStore = GlobalState.getOrCreateAssetStore(getBaseContext());

        ((TextView)findViewById(R.id.title_text)).setText(Localization.translate("l10n_contents_title_gallery"));

        ImageButton close_btn = findViewById(R.id.close_btn);
        close_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        ImageButton share_btn = findViewById(R.id.share_btn);
        share_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                shareCurrent();
            }
        });

        // Pauses before the dialog, so a video does not keep playing behind it. Cancel leaves it
        // paused, and confirm stops it.
        ImageButton delete_btn = findViewById(R.id.delete_btn);
        delete_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pause playback (if any)
                if (videoView != null)
                {
                    videoView.pause();
                }

                confirmDelete();
            }
        });

        filenameText = findViewById(R.id.filename_text);

        videoLayer = findViewById(R.id.video_player_layer);
        videoLayer.setOnTouchListener(new TouchBlocker());      // Prevent page switching

        // Gallery view
        galleryView = findViewById(R.id.renderview);
        // The listener is set before pages are loaded, and the index is shown only after
        // loadPages, because it counts the loaded pages.
        galleryView.setOnGalleryViewListener(new GalleryPageListener());

        // Fill list with assets
        loadPages();

        // Jump to the selected page
        galleryView.showPage(selected_index, true);
    }

    /**
     * Tries three filename patterns in order and returns the first match as a caption, or
     * defaultText when none match. The code reads element 0 of a match as the first capture group.
     * For example, "ch3_" plus 14 digits plus ".jpg" fails the first two patterns and matches the
     * third, giving "CH3 " followed by the formatted time. The channel is kept as written, so
     * "ch03" shows as "CH03". The trailing ".+" needs at least one character after the timestamp.
     * The 19-character Live/Search timestamp is parsed with a different format code than the
     * 14-digit ones.
     */
    private String buildCaption(String filename, String defaultText)
    {
        // "[name] chNN_<14 digit timestamp>..."
        String[] labeled_filename = EscapedSplitter.match("^\\[(.+)] ch([0-9]{1,2})_([0-9]{14}).+", filename, true);

        if (labeled_filename != null)
        {
            long ms = DataConverter.parseDateTime(labeled_filename[2], 33536547);

            return "[" + labeled_filename[0] + "] CH" + labeled_filename[1] + " " +
                    DataConverter.formatDateTime(ms, 33536546);
        }

        // "Live_NNCh_<timestamp>..." or "Search_NNCh_<timestamp>..."
        String[] custom_filename = EscapedSplitter.match("^(Live|Search)_([0-9]{1,2})Ch_([0-9_]{19}).+", filename, true);

        if (custom_filename != null)
        {
            long ms = DataConverter.parseDateTime(custom_filename[2], 33536546);
            return "CH" + custom_filename[1] + " " + DataConverter.formatDateTime(ms, 33536546);
        }

        // "chNN_<14 digit timestamp>..."
        String[] camera_filename = EscapedSplitter.match("^ch([0-9]{1,2})_([0-9]{14}).+", filename, true);

        if (camera_filename != null)
        {
            long ms = DataConverter.parseDateTime(camera_filename[1], 33536547);
            return "CH" + camera_filename[0] + " " + DataConverter.formatDateTime(ms, 33536546);
        }

        return defaultText;
    }

    private void addFolderPages(DocumentFile folder)
    {
        String rootAssetPath = "images" + "/" + folder.getName() + "/";

        // Process each asset
        List<DocumentFile> viableAssets = new ArrayList<>();
        DocumentFile[] curFolder = folder.listFiles();

        for (DocumentFile cur : curFolder)
        {
            // Skip subfolders
            if (cur.isDirectory())
            {
                continue;
            }

            String filename = cur.getName();
            if (filename == null || filename.isEmpty())
            {
                continue;
            }

            // Filter by file extension
            String ext = BitmapLoader.getExtension(filename);

            if (CommonUtils.isImageExtension(ext) || CommonUtils.isVideoExtension(ext))
            {
                viableAssets.add(cur);
            }
        }

        // Sort by date-modified
        if (viableAssets.size() > 1)
        {
            // Larger lastModified() values come first. The long difference is reduced to its sign,
            // not cast to int, so the high bits are never dropped.
            Collections.sort(viableAssets, new Comparator<DocumentFile>()
            {
                @Override
                public int compare(DocumentFile a, DocumentFile b)
                {
                    // For example, with a at 1000 and b at 2000, delta is 1000 and the result is
                    // 1, so b is placed first.
                    long delta = b.lastModified() - a.lastModified();

                    if (delta < 0)
                    {
                        return -1;
                    }

                    return (delta > 0) ? 1 : 0;
                }
            });
        }

        // Add items
        for (DocumentFile cur : viableAssets)
        {
            String filename = cur.getName();
            if (filename == null || filename.isEmpty())
            {
                continue;
            }

            String ext = BitmapLoader.getExtension(filename);

            // The extension is checked again here to set isVideo, since the first loop kept both
            // kinds in one list.
            if (CommonUtils.isImageExtension(ext))
            {
                // add pages to display
                GalleryView.PageItem page = galleryView.addPage();
                page.isVideo = false;
                page.path = rootAssetPath + filename;
                // The modified time is the caption fallback when the name matches no pattern.
                page.timestamp = cur.lastModified();
            }
            else if (CommonUtils.isVideoExtension(ext))
            {
                // add pages to display
                GalleryView.PageItem page = galleryView.addPage();
                page.isVideo = true;
                page.path = rootAssetPath + filename;
                page.timestamp = cur.lastModified();
            }
        }
    }

    /**
     * The first back press closes an inline video and consumes the key; only a press with no video
     * playing reaches the default handling, which closes the screen.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Close embedded media
            if (this.videoView != null)
            {
                stopVideo();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The renderer is paused every time, whether or not a video is showing.
        this.galleryView.onPause();

        if (this.videoView != null)
        {
            // Pausing keeps the VideoView and its position, so the overlay is still there when the
            // screen comes back.
            this.videoView.pause();      // Pause playback
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // While a video is open the renderer stays paused; stopVideo resumes it later.
        if (this.videoView == null)
        {
            this.galleryView.onResume();
        }
    }

    private void openVideoExternally(String localAssetPath)
    {
        // Other apps need the entry's own Uri (a provider Uri for files), not the store path
        DocumentFile videoAsset = this.mediaStore.getEntry(localAssetPath);
        if (videoAsset == null)
        {
            return;
        }

        Uri videoUrl = videoAsset.getUri();

        if (videoUrl.toString().startsWith("file"))
        {
            File videoFile = DeviceSource.toFile(videoUrl.toString());
            if (videoFile == null)
            {
                return;
            }
            videoUrl = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".provider", videoFile);
        }

        Intent movieIntent = new Intent(Intent.ACTION_VIEW);
        movieIntent.setDataAndType(videoUrl, "video/*");
        // The read grant lets the receiving app open a content URI from this app's provider.
        movieIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(movieIntent);
    }

    /**
     * Plays the video in a new VideoView with a media controller, centered in the overlay layer.
     * It does nothing when the entry is missing or doesn't exist.
     */
    private void playEmbeddedVideo(String localAssetPath)
    {
        DocumentFile videoAsset = this.mediaStore.getEntry(localAssetPath);

        if (videoAsset != null && videoAsset.exists())
        {
            // Paused only once the video is there, so a missing file leaves the gallery running
            this.galleryView.onPause();      // Pause gallery renderer for media play

            // Initialize media controller
            MediaController targetMediaController = new MediaController(this);

            // Create player view
            videoView = new VideoView(getBaseContext());
            videoView.setMediaController(targetMediaController);
            // Both listeners call stopVideo, so the overlay closes when the video ends or fails.
            videoView.setOnCompletionListener(new CompletionListener());
            videoView.setOnErrorListener(new ErrorListener());

            // Attach selected video asset
            videoView.setVideoURI(videoAsset.getUri());

            // Start playback
            videoView.start();

            targetMediaController.setAnchorView(videoView);

            // Full width and natural height, centered, so the video keeps its own height in the
            // middle of the layer.
            FrameLayout.LayoutParams centerLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            centerLayout.gravity = Gravity.CENTER;

            // Attach view in center
            this.videoLayer.addView(videoView, centerLayout);
            this.videoLayer.setVisibility(View.VISIBLE);
        }
    }
}
