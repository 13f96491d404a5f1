package com.lanvolio.unixbased;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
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
import com.lanvolio.unixbased.scene.SelectorList;
import com.lanvolio.unixbased.stubs.CloudServer;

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
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (README): under Robolectric it starts the cloud server stand-in on this
 * machine and points the app at it, sends the launcher intent to Intro under the real DSApplication,
 * runs the main looper, follows each activity that is started and writes a PNG of every screen it
 * reaches under target/screens/. From the home menu it then opens each row's scene in turn
 * (-Dstart.rows=1,4 picks rows by id) and goes back.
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
            scene.pause().stop().destroy();
            // Back on the menu: resuming it clears its launch guard.
            controllers.get(current).pause().resume();
            idle();
        }
        System.out.println("start: " + shots + " screens written to " + outDir.getAbsolutePath());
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
