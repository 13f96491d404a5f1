/*
 * Hosts the app's scenes, fragments shown one at a time in main_contents_layer, and opens with the
 * menu index sent in the "selectedIndex" extra. Scenes form a stack: currentScene is on top and
 * sceneStack holds the ones beneath in order. pushScene adds a scene above, popScene removes the
 * top one and restores the scene beneath, and replaceScene clears the stack first. Each change
 * asks the leaving scene through onLeave, calls onPrepare on the new current scene and applies its
 * screen orientation. Network messages reach the current scene and set a stream mode on every
 * device in GlobalState, and the back key, permission results and session resets go through the
 * current scene.
 */
package com.lanvolio.unixbased.scene;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.callback.DraConnectionManager;
import com.lanvolio.unixbased.net.NetworkStateReceiver;
import com.lanvolio.unixbased.scene.device.DeviceManagerFragment;
import com.lanvolio.unixbased.scene.eventlog.EventLogFragment;
import com.lanvolio.unixbased.scene.gallery.GalleryFragment;
import com.lanvolio.unixbased.scene.player.PlaybackScene;
import com.lanvolio.unixbased.scene.setting.ManualFragment;
import com.lanvolio.unixbased.scene.setting.SettingFragment;
import com.lanvolio.unixbased.utils.BaseFragment;
import com.lanvolio.unixbased.utils.SupportBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class Main extends SupportBaseActivity {
    /**
     * Registered in onCreate and given this activity's handler there; onDestroy unregisters it.
     */
    private NetworkStateReceiver connectionHub = null;
    /**
     * Holds the scenes beneath currentScene, oldest first. The last element is the one popScene
     * restores and hideSceneBeneath hides.
     */
    private ArrayList<BaseFragment> sceneStack = new ArrayList<>();
    /**
     * Null until onResume opens the first scene, and onResume opens scenes only while it is null.
     */
    private BaseFragment currentScene = null;
    private DraConnectionManager sessionManager = null;

    /**
     * Sets the same stream mode on each device from GlobalState.getItems() for the given network
     * state. With no devices it returns before sessionManager is used.
     */
    private void applyModeToDevices(int networkState) {
        List<DeviceInfo> deviceItems = GlobalState.getItems();
        if (deviceItems.isEmpty()) return;

        // Pick the stream mode that matches the current network state
        int streamMode = 0;
        // For example, state 54787 gives mode 2, state 54785 or 54786 gives mode 1, and any other
        // state, 54793 included, keeps mode 0.
        switch (networkState) {
            case 54785:
            case 54786:
                streamMode = 1;
                break;
            case 54787:
                streamMode = 2;
                break;
            default:
                break;
        }
        for (DeviceInfo deviceInfo : deviceItems) {
            sessionManager.setStreamMode(deviceInfo, streamMode);
        }
    }

    /**
     * Builds the first scene from the "selectedIndex" extra sent by SelectorGrid or SelectorList.
     * Indices 1 and 2 both open the device manager, and 3 to 6 each open one scene.
     */
    private void openInitialScene() {
        Intent startIntent = getIntent();
        int menuId = startIntent.getIntExtra("selectedIndex", -1);

        Class sceneClass = null;
        switch (menuId) {
            case 1:
            case 2:
                sceneClass = DeviceManagerFragment.class;
                break;
            case 3:
                sceneClass = EventLogFragment.class;
                break;
            case 4:
                sceneClass = GalleryFragment.class;
                break;
            case 5:
                sceneClass = SettingFragment.class;
                break;
            case 6:
                sceneClass = ManualFragment.class;
                break;
        }

        // A missing extra reads as -1. That value, or any index outside 1 to 6, leaves sceneClass
        // null, so the activity closes instead of showing an empty container.
        if (sceneClass == null) {
            Log.e("3R_Main", "Invalid menu ID: " + menuId);
            finish();
            return;
        }

        Bundle sceneArgs = new Bundle();
        // Passed on as an argument, the index is the only thing that tells menu entries 1 and 2
        // apart, since both map to DeviceManagerFragment.
        sceneArgs.putInt("selectedIndex", menuId);

        try {
            // Class.newInstance needs an accessible no-argument constructor. If it fails, the
            // stack trace is printed, no scene opens and the activity stays open.
            BaseFragment fragmentInstance = (BaseFragment) sceneClass.newInstance();
            fragmentInstance.setArguments(sceneArgs);
            replaceScene(fragmentInstance);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes newScene the only scene. A scene with the current scene's id is ignored, and every
     * stacked scene is popped before the current scene is asked to allow the change.
     * A scene that refuses to be popped stops the change there.
     */
    public void replaceScene(BaseFragment newScene) {
        if (currentScene != null && currentScene.getSceneId() == newScene.getSceneId())
            return;

        // Each allowed popScene call removes one stacked scene, so a stack of two takes two
        // passes. The loop stops on an empty stack, so popScene's finish branch is never reached
        // from here.
        while (!sceneStack.isEmpty()) {
            int stacked = sceneStack.size();
            popScene();
            // An unchanged size means the current scene refused to leave, and the rest of the
            // stack stays in place.
            if (sceneStack.size() == stacked)
                return;
        }

        if (currentScene != null && !currentScene.onLeave(newScene))
            return;

        // Cleared on every scene change, so full screen set by an earlier scene does not carry
        // over.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
        // replace removes every fragment in the container, stacked ones included, unlike the add
        // in pushScene.
        fragmentTx.replace(R.id.main_contents_layer, newScene);
        fragmentTx.commit();
        currentScene = newScene;
        currentScene.onPrepare();
        setRequestedOrientation(currentScene.getScreenOrientation());
    }

    @Override
    protected boolean onHandleMessage(Message msg) {
        int what = msg.what;
        // Only message 54784 is handled. The new state is read from NetworkStateReceiver's static
        // field, not from msg.
        if (what == 54784) {
            int networkState = NetworkStateReceiver.networkState;
            // State 54793 shows a toast and skips the scene's onNetworkChanged, but device stream
            // modes are still updated below.
            if (networkState == 54793) {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_disconnect"), Toast.LENGTH_LONG);
            } else if (currentScene != null) {
                currentScene.onNetworkChanged(networkState);
            }
            applyModeToDevices(NetworkStateReceiver.networkState);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so no view receives it while touchBlocked is set or
        // the progress indicator is showing.
        if (touchBlocked) {
            Log.i("3R_Main", "Touch disabled");
            return true;
        } else if (isProgressVisible()) {
            Log.i("3R_Main", "Progressing, touch disabled");
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onSessionReset() {
        // A session reset closes the activity only if no scene is open or the current scene allows
        // going back.
        if (currentScene == null || currentScene.isBackAllowed()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);
        connectionHub = NetworkStateReceiver.register(this);
        connectionHub.setHandler(handler);
        sessionManager = DraConnectionManager.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the connection manager fetched in onCreate, then unregisters the network
        // receiver if registration returned one.
        sessionManager.release();

        if (connectionHub != null)
            connectionHub.unregister(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the scene's onRelease when the scene shows a title bar. Otherwise it
            // pops the current scene, which finishes the activity when the stack is empty. The key
            // is consumed either way.
            if (currentScene.shouldShowTitleBar()) {
                currentScene.onRelease();
            } else {
                popScene();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scene gets each result once, through onPermissionResult. Without a scene it is
        // dropped, with a log in debug builds.
        if (currentScene == null && AppConfig.DEBUG) {
            Log.w("3R_Main", "Request permission result ignored");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentScene == null) {
            // Runs only while no scene exists, so coming back to this activity does not reopen
            // scenes.
            openInitialScene();
            // A pending push alert opens playback at its event, once, in place of the default device.
            if (GlobalState.getPendingAlert() != null) {
                openAlert(GlobalState.getPendingAlert());
                GlobalState.setPendingAlert(null);
            }
            // The default device is selected and then cleared, so it opens once. A PlaybackScene
            // is then pushed above whatever is current.
            DeviceInfo defaultItem = GlobalState.getDefaultItem();
            if (defaultItem != null) {
                GlobalState.setSelected(defaultItem);
                GlobalState.setDefaultItem(null);
                PlaybackScene playerFragment = new PlaybackScene();
                pushScene(playerFragment);
            }
        }
    }

    /**
     * Hides the top stacked scene, the one just beneath currentScene, with INVISIBLE so it keeps
     * its layout. popScene makes it visible again.
     */
    public void hideSceneBeneath() {
        if (sceneStack.isEmpty())
            return;

        BaseFragment sceneFragment = sceneStack.get(sceneStack.size() - 1);
        View sceneView = sceneFragment.getView();
        if (sceneView != null) {
            sceneView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pops only if the current scene agrees through onLeave(null). With nothing stacked, the
     * current scene is the last one, so the whole activity finishes instead.
     */
    public void popScene() {
        if (currentScene != null && currentScene.onLeave(null)) {
            if (sceneStack.isEmpty()) {
                finish();
                return;
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
            fragmentTx.remove(currentScene);
            fragmentTx.commit();
            // The scene beneath becomes current again. Its view may have been hidden by
            // hideSceneBeneath, so it is made visible.
            currentScene = sceneStack.remove(sceneStack.size() - 1);
            currentScene.onPrepare();
            View sceneView = currentScene.getView();
            if (sceneView != null) {
                sceneView.setVisibility(View.VISIBLE);
            }
            setRequestedOrientation(currentScene.getScreenOrientation());
        }
    }

    /**
     * Asks the device manager to refresh its list only when it is the current scene; otherwise
     * nothing happens.
     */
    public void refreshDeviceScene() {
        if (currentScene instanceof DeviceManagerFragment) {
            ((DeviceManagerFragment) currentScene).refreshList();
        }
    }

    @Override
    protected void onPermissionResult(String permission, boolean granted) {
        if (currentScene != null)
            currentScene.onPermissionResult(permission, granted);
    }

    /**
     * Shows newScene above the current scene, which gets onRefresh and is kept on sceneStack. A
     * scene with the current scene's id is ignored, and unlike replaceScene, the current scene is
     * not asked through onLeave.
     */
    public void pushScene(BaseFragment newScene) {
        if (currentScene != null && currentScene.getSceneId() == newScene.getSceneId())
            return;

        if (currentScene != null) {
            currentScene.onRefresh();
            sceneStack.add(currentScene);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
        // add keeps the stacked scene's fragment attached under the new one, so popScene can
        // return to it by removing only the top fragment.
        fragmentTx.add(R.id.main_contents_layer, newScene);
        fragmentTx.commit();
        currentScene = newScene;
        currentScene.onPrepare();
        setRequestedOrientation(currentScene.getScreenOrientation());
    }

    /**
     * Opens playback at the alert's event by pushing a PlaybackScene built from the alert's bundle.
     */
    public void openAlert(AlertInfo alert) {
        // Goes through pushScene, so nothing opens when the current scene has the same scene id as
        // the new PlaybackScene.
        PlaybackScene playerFragment = new PlaybackScene();
        playerFragment.setArguments(alert.toBundle());
        pushScene(playerFragment);
    }
}
