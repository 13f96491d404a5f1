package com.lanvolio.unixbased;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.ServerConfig;
import com.lanvolio.unixbased.cloud.DeviceInfo;
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.stubs.CloudServer;
import com.lanvolio.unixbased.utils.DeviceCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (README): under Robolectric it starts the cloud server stand-in on this
 * machine and points the app at it, sends the launcher intent to Intro under the real DSApplication,
 * runs the main looper, follows each activity that is started and writes a PNG of every screen it
 * reaches under target/screens/. At the home menu it opens a device list file with the app, then
 * each row's scene in turn (-Dstart.rows=1,4 picks rows by id), where a device list's first device
 * is tapped to open the player, and goes back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final File outDir = new File(System.getProperty("start.out", "target/screens"));
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private int shots = 0;

    @Test
    public void start() throws Exception {
        ExitGuard.install();
        ServerConfig.apiBaseUrl = CloudServer.start(0);
        ServerConfig.logUploadUrl = CloudServer.getLogUploadUrl();
        outDir.mkdirs();

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = follow(open(launch).get());
        if (!(current instanceof SelectorList)) throw new AssertionError("home menu not reached: " + current);
        openDeviceFile(app);

        String rows = System.getProperty("start.rows", "");
        ListView menu = current.findViewById(R.id.listview);
        ListAdapter rowAdapter = menu.getAdapter();
        for (int pos = 0; pos < rowAdapter.getCount(); pos++) {
            long id = rowAdapter.getItemId(pos);
            if (!rows.isEmpty() && !("," + rows + ",").contains("," + id + ",")) continue;
            menu.performItemClick(rowAdapter.getView(pos, null, menu), pos, id);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) continue;
            ActivityController<? extends Activity> scene = open(next);
            follow(scene.get());
            // In the device list (live or playback), a tap on the first device opens the player.
            View deviceRow = scene.get().findViewById(R.id.slide_cover_layer);
            if (deviceRow != null) {
                tap(deviceRow);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                screenshot(scene.get());
            }
            scene.pause().stop().destroy();
            // Back on the menu: resuming it clears its launch guard.
            controllers.get(current).pause().resume();
            idle();
        }
        System.out.println("start: " + shots + " screens written to " + outDir.getAbsolutePath());
    }

    /**
     * Opens a device list file with the app, as a file manager would, so that the list holds the
     * recorder stand-in (stubs/recorder.properties: login admin / 1234); the import is confirmed.
     */
    private void openDeviceFile(Application app) throws Exception {
        DeviceInfo recorder = new DeviceInfo();
        recorder.name = "Recorder";
        recorder.setAddress("recorder.example", 9000);
        recorder.user = "admin";
        recorder.password = "1234";
        recorder.ensureDefaults();
        File file = new File(app.getExternalCacheDir(), "recorder.pion");
        Files.write(file.toPath(), DeviceCodec.toJsonList(Collections.singletonList(recorder)).getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        view.setComponent(app.getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
        follow(open(view).get());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 10, 0));
    }

    /** Starts the activity an intent names, runs the looper and writes its screen. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        screenshot(controller.get());
        return controller;
    }

    /**
     * Follows the launch from this activity: a dialog it shows is written and answered with its
     * positive button, an activity of the app that it starts is opened in turn, and a request to
     * another app (a system picker) is answered "cancelled". Returns the last activity reached.
     */
    private Activity follow(Activity current) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int hop = 0; hop < 10; hop++) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                write(dialog.getWindow().getDecorView(), "Dialog");
                View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive != null) positive.performClick();
                else dialog.dismiss();
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) break;
            if (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("start: answered 'cancelled' to " + next);
                shadowOf(current).receiveResult(next, Activity.RESULT_CANCELED, null);
                continue;
            }
            current = open(next).get();
        }
        return current;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void screenshot(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        if (activity instanceof FragmentActivity) {
            for (Fragment scene : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                name += "-" + scene.getClass().getSimpleName();
            }
        }
        write(activity.getWindow().getDecorView(), name);
    }

    private void write(View root, String name) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(outDir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("start: " + name + " -> " + out.getName());
    }
}
