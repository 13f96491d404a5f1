/*
 * Base class for the app's screen fragments. It inflates the layout named by getLayoutResId and,
 * once the activity exists, runs bindViews, initViews and onLayoutReady in that order; only
 * onLayoutReady runs again on a configuration change. Subclasses override the empty hooks and
 * defaults, and use the protected helpers to pass navigation, progress, dialogs, permissions and
 * window flags to the host Main activity. Lifecycle state lives in fields: destroyed is set when
 * the view is torn down or the page is left, asyncTask is cancelled in onDestroyView, and
 * launching blocks a second startActivityForResult until onResume clears it.
 */
package com.lanvolio.unixbased.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.common.EscapedSplitter;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.cloud.AlertInfo;

import java.io.File;

/**
 * Many helpers cast getActivity() to Main and do nothing when it returns null. Any other non-null type
 * throws ClassCastException.
 */
abstract public class BaseFragment extends Fragment {
    /**
     * Set by bindViews; stays null if the layout has no title_bar view.
     */
    protected ViewGroup titleBar = null;

    /**
     * Cancelled with interruption allowed when the view is destroyed.
     */
    protected AsyncTask asyncTask	= null;
    /**
     * Set back to null each time the fragment is created.
     */
    protected Handler handler = null;

    protected TextView titleText = null;

    protected ImageButton leftButton = null;
    protected ImageButton rightButton = null;

    protected BaseFragment parentFragment = null;

    /**
     * Set to true by onDestroyView and by the default onLeave; nothing here sets it back to false.
     */
    protected boolean destroyed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters: initViews can rely on fields set by bindViews, and onLayoutReady runs
        // last. All three are skipped when getView() returns null.
        ViewGroup layoutRoot = (ViewGroup) getView();
        if (layoutRoot == null) return;
        bindViews(layoutRoot);
        initViews(layoutRoot);
        onLayoutReady(layoutRoot);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearHandler();
    }

    @Override
    public void onDestroyView() {
        // Marks the fragment destroyed, cancels any task, hides the host's progress indicator when
        // the host is a SupportBaseActivity, and removes the child views of the root.
        super.onDestroyView();

        destroyed = true;

        cancelTask();

        FragmentActivity activity	= getActivity();
        if (activity instanceof SupportBaseActivity)
            ((SupportBaseActivity) activity).hideProgress();

        ViewGroup viewGroup	= (ViewGroup) getView();
        if (viewGroup != null)
            viewGroup.removeAllViews();
    }

    /**
     * Configuration change.
     * */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup viewGroup	= (ViewGroup) getView();
        if (viewGroup == null)
            return;

        // Only onLayoutReady runs again; views bound by bindViews and set up by initViews are kept
        // as they are.
        onLayoutReady(viewGroup);
    }

    protected void onLayoutReady(ViewGroup parent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the launch guard, so the next startActivityForResult goes through once the
        // fragment is in front again.
        launching = false;
        Main activity	= (Main) getActivity();
        if (activity != null) activity.hideSceneBeneath();

        // Localization is initialized lazily, using the application of the activity returned by
        // getActivity().
        if (!Localization.hasStrings()) {
            Activity current  = getActivity();
            if (current != null) Localization.initialize(current.getApplication());
        }
    }

    protected void clearHandler() {
        handler = null;
    }

    protected void cancelTask() {
        // cancel(true) lets the task's thread be interrupted; a null task is skipped.
        if (asyncTask != null)
            asyncTask.cancel(true);
    }

    public void onRefresh() {
    }

    public void onPrepare() {
    }

    public void onPermissionResult(String permission, boolean granted) {
    }

    protected void hideProgress() {
        SupportBaseActivity activity	= (Main) getActivity();
        if (activity != null)
            activity.hideProgress();
    }

    protected void popScene() {
        Main activity	= (Main) getActivity();
        if (activity != null)
            activity.popScene();
    }

    public void onRelease() {
    }

    public void onNetworkChanged(int networkState) {
    }

    protected void bindViews(ViewGroup parent) {
        // A lookup returns null when the layout lacks that id; of these, only leftButton is
        // checked before use here.
        titleBar	= parent.findViewById(R.id.title_bar);
        titleText 	= parent.findViewById(R.id.title_text);

        leftButton	= parent.findViewById(R.id.title_left_btn);
        if (leftButton != null) {
            // The left title button pops the current scene, like popScene but with its own null
            // check.
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Main activity = (Main) getActivity();
                    if (activity != null) activity.popScene();
                }
            });
        }
        rightButton = parent.findViewById(R.id.title_right_btn);
    }

    protected abstract void initViews(ViewGroup parent);

    public int getMenuResId() {
        return 0;
    }

    /**
     * Returns the menu resource id by default, so 0 unless a subclass overrides either method.
     */
    public int getSceneId() {
        return getMenuResId();
    }

    protected abstract int getLayoutResId();

    public boolean isBackAllowed() {
        return true;
    }

    public boolean shouldShowTitleBar() {
        return false;
    }

    protected void setTitleBarVisible(boolean shown) {
        // Requires bindViews to have found a title_bar view in the layout.
        titleBar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    protected void openFile(String fileName) {
        Context context	= getContext();
        if (context == null) return;

        DocumentFile file	= GlobalState.getOrCreateAssetStore(context).getEntry(fileName);
        // Does nothing when getContext() returns null or no file with that name is found.
        if (file != null)
            ColorResources.open(context, file);
    }

    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    public boolean onLeave(BaseFragment next) {
        // By default marks the fragment destroyed and always allows leaving; an override can
        // return false.
        destroyed  = true;
        return true;
    }

    /**
     * pageClass needs an accessible no-arg constructor, and null is returned when reflection
     * fails. The new fragment is still returned when getActivity() is null, even though it was never added.
     */
    protected BaseFragment addPage(Class<? extends BaseFragment> pageClass) {
        try {
            BaseFragment fragment = pageClass.newInstance();
            Main activity = (Main) getActivity();
            if (activity != null) activity.pushScene(fragment);
            return fragment;
        } catch (java.lang.InstantiationException ie) {
            ie.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        return null;
    }

    public void launch(Intent intent) {
        // Request code -1 is passed through to startActivityForResult(Intent, int).
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Example: two fast launches before the fragment resumes send only the first intent; the
        // second is logged and dropped.
        if (launching) {
            Log.i("3R_Fragment", "Avoid duplicated execute");
            return;
        }
        launching = true;
        super.startActivityForResult(intent, requestCode);
    }

    protected BaseFragment replacePage(Class<? extends BaseFragment> pageClass) {
        try {
            // Same reflection rules as addPage, but the host replaces the current scene instead of
            // pushing a new one.
            BaseFragment fragment = pageClass.newInstance();
            Main activity = (Main) getActivity();
            if (activity != null) activity.replaceScene(fragment);
            return fragment;
        } catch (java.lang.InstantiationException ie) {
            ie.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        return null;
    }

    protected void addWindowFlags(int flags) {
        Activity activity = getActivity();
        // Does nothing when the fragment is not attached to an activity.
        if (activity != null) activity.getWindow().addFlags(flags);
    }

    protected void clearWindowFlags(int flags) {
        Activity activity = getActivity();
        if (activity != null) activity.getWindow().clearFlags(flags);
    }

    protected void showProgress(String text) {
        SupportBaseActivity activity = (Main) getActivity();
        if (activity != null) activity.showProgress(text);
    }

    protected void showServerError1009() {
        SupportBaseActivity activity = (Main) getActivity();
        if (activity != null) activity.showServerError1009();
    }

    protected void showServerError1103() {
        SupportBaseActivity activity = (Main) getActivity();
        if (activity != null) activity.showServerError1103();
    }

    protected AlertDialog showMessageDialog(String title, String message) {
        SupportBaseActivity activity = (Main) getActivity();
        // Returns null when detached, so callers must check the dialog before using it.
        if (activity != null) return activity.showMessageDialog(title, message);
        return null;
    }

    protected void requestPermission(String permission, String errorMessage, String preferenceName) {
        SupportBaseActivity activity = (Main) getActivity();
        if (activity != null) activity.requestPermission(permission, errorMessage, preferenceName);
    }

    protected void showToast(String message, int duration) {
        Context context = getContext();
        if (context != null) UiUtils.showToast(context, message, duration);
    }

    protected void openPlayback(AlertInfo alert) {
        Main activity = (Main) getActivity();
        if (activity != null) activity.openAlert(alert);
    }

    protected File getExternalCacheDirectory() {
        Context context = getContext();
        // null when detached; getExternalCacheDir itself can also return null when external
        // storage is unavailable.
        return context != null ? context.getExternalCacheDir() : null;
    }

    protected void showErrorDialog(HttpClient.HttpResult result) {
        SupportBaseActivity activity = (Main) getActivity();
        if (activity != null) activity.showErrorDialog(result);
    }

    protected String getPackageName() {
        Context context = getContext();
        // Returns an empty string instead of null when detached.
        return context != null ? context.getPackageName() : "";
    }

    protected void hideKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) EscapedSplitter.hideKeyboard(activity);
    }

    // Blocks a second launch until the fragment resumes again.
    protected boolean launching = false;
}
