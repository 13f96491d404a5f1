/*
 * Builds the settings screen as a list of rows, each with a kind number, and sends each tap by
 * kind to a dialog, a preference toggle, another activity or a background task. buildItems fills
 * the adapter from current state: signed-in profile, preferences, selected host, package version
 * and debug flag. reloadItems clears and rebuilds the list after an action changes that state. The
 * shared dialog field holds the open dialog. Logout and log upload run as AsyncTasks stored in
 * asyncTask. onLeave cancels that task and sets destroyed, so their completion callbacks return
 * early.
 */
package com.lanvolio.unixbased.scene.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.ColorResources;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.config.ServerConfig;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.scene.online.Login;
import com.lanvolio.unixbased.scene.online.MemberInfo;
import com.lanvolio.unixbased.scene.online.NotificationSetting;
import com.lanvolio.unixbased.scene.online.Privacy;
import com.lanvolio.unixbased.scene.online.SubAccount;
import com.lanvolio.unixbased.scene.online.Withdrawal;
import com.lanvolio.unixbased.utils.BaseFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SettingFragment extends BaseFragment {
    /**
     * Created once in initViews; each rebuild refills this same instance, so the ListView keeps
     * one adapter.
     */
    private SettingAdapter adapter;
    /**
     * The dialog now shown, or null. While it is non-null, the color, position and control-button
     * dialogs refuse to open a second one.
     */
    private AlertDialog dialog;

    private void showColorDialog() {
        if (dialog != null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        final ColorPickerPopup popup = new ColorPickerPopup(context);

        // A fixed 320 by 560 dp window. It is applied to the window after show(), below, because a
        // layout set before the dialog is shown would be replaced when the dialog lays itself out.
        final int width = (int) UiUtils.dpToPx(320);
        final int height = (int) UiUtils.dpToPx(560);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_setting_color"))
                .setView(popup.getView())
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The context is read again at click time because the fragment may have
                        // been detached since the dialog opened; if so, nothing is saved.
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }

                        popup.saveSettings(context);

                        dialog.dismiss();
                        // Clearing the field lets the setting dialogs open again. The outer class
                        // is named because the click parameter shadows the field.
                        SettingFragment.this.dialog = null;
                    }
                })
                .setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back key or an outside touch lands here; the picker's changes are
                        // dropped just as with the negative button.
                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setCancelable(true)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }

    private void showControlButtonsDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (dialog != null) {
            return;
        }

        View dialogView = View.inflate(context, R.layout.popup_control_buttons, null);

        TextView liveButtonsText1 = dialogView.findViewById(R.id.live_buttons_1_text);
        TextView playButtonsText = dialogView.findViewById(R.id.play_buttons_text);
        liveButtonsText1.setText(Localization.translate("l10n_setting_live_button_text"));
        playButtonsText.setText(Localization.translate("l10n_setting_play_button_text"));

        ViewGroup liveButtonsArea1 = dialogView.findViewById(R.id.live_buttons_1_layer);
        ViewGroup liveButtonsArea2 = dialogView.findViewById(R.id.live_buttons_2_layer);
        ViewGroup liveButtonsArea3 = dialogView.findViewById(R.id.live_buttons_3_layer);
        ViewGroup playButtonsArea1 = dialogView.findViewById(R.id.play_buttons_1_layer);
        ViewGroup playButtonsArea2 = dialogView.findViewById(R.id.play_buttons_2_layer);

        final ControlOptionsPanel panel = new ControlOptionsPanel(context);
        // Live buttons go into three rows and play buttons into two. Each call gets a start and
        // end index, and each range starts where the previous one ended: 0-4, 4-8, 8-12 for live,
        // and 0-4, 4-8 for play.
        panel.attachLiveButtons(liveButtonsArea1, 0, 4);
        panel.attachLiveButtons(liveButtonsArea2, 4, 8);
        panel.attachLiveButtons(liveButtonsArea3, 8, 12);
        panel.attachPlayButtons(playButtonsArea1, 0, 4);
        panel.attachPlayButtons(playButtonsArea2, 4, 8);

        int width = (int) UiUtils.dpToPx(320);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_setting_control_button"))
                .setView(dialogView)
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }

                        // OK saves the panel state and then resets the panel; the Cancel button
                        // resets without saving.
                        panel.saveSettings(context);
                        panel.reset();

                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        panel.reset();

                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setCancelable(true)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            // Only the width is fixed; the height wraps the button rows.
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(getContext(), NotificationSetting.class);
        launch(intent);
    }

    private void showPositionDialog() {
        if (dialog != null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        final PosPickerPopup popup = new PosPickerPopup(context);

        final int width = (int) UiUtils.dpToPx(320);
        final int height = (int) UiUtils.dpToPx(560);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(Localization.translate("l10n_setting_pos"))
                .setView(popup.getView())
                .setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }

                        popup.saveSettings(context);

                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setNegativeButton(Localization.translate("l10n_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setCancelable(true)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }

    private void openDeviceHealth() {
        Intent intent = new Intent(getContext(), DeviceHealth.class);
        launch(intent);
    }

    private void openPrivacy() {
        Intent intent = new Intent(getContext(), Privacy.class);
        // Privacy shares request code 9 with login, so a successful return from either one
        // rebuilds the list in onActivityResult.
        startActivityForResult(intent, 9);
    }

    private void showServerDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // One row per configured host, labelled with its protocol name, so a row's position is the
        // host index later passed to selectHost.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
        for (int i = 0; i < ServerConfig.hosts.length; i++) {
            adapter.add(GlobalState.getProtocolName(i));
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(R.color.dim_lighter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The server row's label comes from getProtocolName(-1) in buildItems, so the list
                // is rebuilt after the host changes and before the picker closes.
                GlobalState.selectHost(position);

                reloadItems();

                // Here dialog is the fragment field, since this listener has no dialog parameter.
                dialog.dismiss();
                dialog = null;
            }
        });

        dialog = new AlertDialog.Builder(getActivity())
                .setView(listView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SettingFragment.this.dialog.dismiss();
                        SettingFragment.this.dialog = null;
                    }
                })
                .setCancelable(true)
                .show();
    }

    private void toggleDeviceSync() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences pref = Prefs.getPrefs(context);
        // A missing preference counts as true, so on a fresh install the first tap stores false
        // and the row then reads l10n_off.
        boolean sync = !pref.getBoolean("deviceSync", true);
        pref.edit().putBoolean("deviceSync", sync).apply();

        reloadItems();
    }

    private void toggleShow24h() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences pref = Prefs.getPrefs(context);
        // The default is true, so on a fresh install the first tap stores false. After reloadItems
        // the time-format row then shows the AM/PM text instead of the 24h text.
        boolean show24h = !pref.getBoolean("show24hForCalendar", true);
        pref.edit().putBoolean("show24hForCalendar", show24h).apply();

        reloadItems();
    }

    private void openWithdrawal() {
        Intent intent = new Intent(getContext(), Withdrawal.class);
        launch(intent);
    }

    private String getTimeFormatLabel() {
        // Without a context this returns null, and buildItems stores that null as the time-format
        // row's meta.
        if (getContext() == null) {
            return null;
        }

        if (Prefs.getPrefs(getContext()).getBoolean("show24hForCalendar", true)) {
            return Localization.translate("l10n_setting_time_format_24h");
        }
        return Localization.translate("l10n_setting_time_format_am_pm");
    }

    private void openLogin() {
        Intent intent = new Intent(getContext(), Login.class);
        startActivityForResult(intent, 9);
    }

    private void logout() {
        // With a profile, LogoutTask rebuilds the list after the server call. Without one there is
        // no session to end, so the list is rebuilt at once.
        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile != null) {
            asyncTask = new LogoutTask().execute(profile);
        } else {
            reloadItems();
        }
    }

    private void openSubAccount() {
        Intent intent = new Intent(getContext(), SubAccount.class);
        // Request code 11 is not checked in onActivityResult, so returning from the sub-account
        // screen does not rebuild the list.
        startActivityForResult(intent, 11);
    }

    private void openMemberInfo() {
        Intent intent = new Intent(getContext(), MemberInfo.class);
        startActivityForResult(intent, 10);
    }

    private void openMarketPage() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        // A market: URI with this app's package id asks a store app to open its listing;
        // FLAG_ACTIVITY_NEW_TASK starts that activity in a task of its own.
        String url = "market://details?id=" + getPackageName();
        marketIntent.setData(Uri.parse(url));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            launch(marketIntent);
        } catch (ActivityNotFoundException e) {
            // No store app on the device: nothing opens, and later launches stay allowed.
            launching = false;
        }
    }

    private void reloadItems() {
        // Clearing first keeps buildItems from appending a second copy of each row; rows then
        // appear in the order buildItems adds them.
        adapter.clear();

        buildItems();
        adapter.notifyDataSetChanged();
    }

    private void sendLog() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The header holds the app info, then, when signed in, the user id, connect token and push
        // token, then a separator line. LogcatTask puts it in front of the captured log.
        String header = AppConfig.getAppInfo(context);

        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile != null) {
            header += "\nUser: " + profile.userId + " (" + profile.connectToken + ")\n";
            header += "FCM : " + GlobalState.getPushToken() + "\n";
        }

        header += "==================================================\n\n";

        asyncTask = new LogcatTask().execute(header);
    }

    private void buildItems() {
        // Each kind number ties a row to a case in setupList's click switch. A new row needs an
        // entry here and a case there, or its taps fall to the default and do nothing.
        SettingAdapter.SettingItem item = new SettingAdapter.SettingItem(1);
        item.label = Localization.translate("l10n_setting_color");
        adapter.addItem(item);

        item = new SettingAdapter.SettingItem(2);
        item.label = Localization.translate("l10n_setting_pos");
        adapter.addItem(item);

        item = new SettingAdapter.SettingItem(3);
        item.label = Localization.translate("l10n_setting_control_button");
        adapter.addItem(item);

        item = new SettingAdapter.SettingItem(4);
        item.label = Localization.translate("l10n_setting_time_format");
        item.meta = getTimeFormatLabel();
        adapter.addItem(item);

        // Account rows follow the signed-in state; the rows below them are always there.
        if (GlobalState.getProfile() == null) {
            // Signed out, only login and sign-up are offered. Signed in, member info, sub-account,
            // logout and withdrawal replace them.
            addItem(101, "l10n_login", null);
            addItem(102, "l10n_sign_up", null);
        } else {
            addItem(103, "l10n_modify_member_info", null);
            addItem(104, "l10n_setting_sub_account", null);
            addItem(106, "l10n_logout", null);
            addItem(107, "l10n_withdrawal_title", null);
        }
        addItem(108, "l10n_push_setting", null);
        // The server row's meta is the current host's protocol name; tapping it opens the host
        // picker.
        addItem(99, "l10n_server_info", GlobalState.getProtocolName(-1));
        addItem(98, "l10n_setting_device_health", null);
        // The meta is the l10n_on or l10n_off text, read from the same deviceSync key and default
        // true that toggleDeviceSync flips. Without a context the meta is null.
        addItem(105, "l10n_setting_device_sync", getContext() == null ? null : Localization.translate(
                Prefs.getPrefs(getContext()).getBoolean("deviceSync", true) ? "l10n_on" : "l10n_off"));

        try {
            Context context = getContext();
            if (context == null) {
                // Returning here also skips the debug-only log row, since that row is added after
                // this block.
                return;
            }

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            item = new SettingAdapter.SettingItem(0);
            item.label = Localization.translate("l10n_version");
            // The version meta joins versionName and the code from ColorResources.getVersionCode
            // with a dot; for example, versionName 2.1 with code 45 gives 2.1.45.
            item.meta = packageInfo.versionName + "." + ColorResources.getVersionCode(packageInfo);
            adapter.addItem(item);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup leaves out only the version row; the log row below is still
            // added when debugging is on.
            e.printStackTrace();
        }

        if (AppConfig.debugEnabled) {
            item = new SettingAdapter.SettingItem(97);
            item.label = Localization.translate("l10n_send_log");
            adapter.addItem(item);
        }
    }

    /**
     * Builds a row from a kind, a label key translated here, and a meta text stored as given,
     * which may be null.
     */
    private void addItem(int kind, String labelKey, String meta) {
        SettingAdapter.SettingItem item = new SettingAdapter.SettingItem(kind);
        item.label = Localization.translate(labelKey);
        item.meta = meta;
        adapter.addItem(item);
    }

    @SuppressLint("StaticFieldLeak")
    private class LogoutTask extends AsyncTask<CloudConnectInfo, Void, Void> {
        @Override
        protected Void doInBackground(CloudConnectInfo... params) {
            // The server call's result is not checked; the local sign-out in onPostExecute follows
            // either way.
            WebApi.logOut(params[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the progress indicator stays up for the
            // whole call.
            showProgress(Localization.translate("l10n_progress_logout"));
        }

        @Override
        protected void onPostExecute(Void result) {
            // After onLeave the callback returns at once and touches neither the view nor the
            // progress indicator.
            if (destroyed) {
                return;
            }

            hideProgress();

            Context context = getContext();
            if (context == null) {
                return;
            }

            // The in-memory profile is cleared before the rebuild, so buildItems shows the login
            // and sign-up rows again. The saved password and token preferences are removed as
            // well.
            GlobalState.setProfile(null);
            GlobalState.reloadItems();

            Prefs.getPrefs(context).edit().remove("securedPw").remove("userToken").apply();

            reloadItems();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LogcatTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            StringBuilder buffer = new StringBuilder();
            try {
                // logcat -d prints the current log buffer and exits, so readLine reaches end of
                // stream instead of waiting for new lines.
                java.lang.Process process = Runtime.getRuntime().exec("logcat -d");

                InputStream inputStream = process.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    buffer.append("\n");
                }

                inputStream.close();
            } catch (Exception e) {
                // A failure while starting or reading the process is only printed, and any lines
                // read before it are still used.
                e.printStackTrace();
            }

            // null signals that no log could be read
            if (buffer.length() < 1) {
                return null;
            }

            // The header goes in front of the log text, so the upload starts with the app and user
            // details.
            buffer.insert(0, params[0]);

            // At most two upload attempts. retryCount passes the check at 2 and becomes 1; after a
            // failure it passes at 1 and becomes 0; after a second failure the check at 0 fails
            // and false is returned. There is a one-second pause after each failure, and a
            // cancelled task stops before its next attempt.
            int retryCount = 2;
            while (retryCount-- > 0 && !isCancelled()) {
                boolean success = WebApi.sendLogText(buffer.toString());
                if (success) {
                    return true;
                }

                try {
                    // cancel(true) interrupts this thread, which cuts the pause short; the
                    // isCancelled check then ends the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                if (AppConfig.debugEnabled) {
                    Log.w("3R_Setting", "Retry count left: " + retryCount + " / 2");
                }
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_default"));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (destroyed) {
                return;
            }

            hideProgress();

            Context context = getContext();
            if (context == null) {
                return;
            }

            // Three outcomes. null means no log text was captured, true means the upload
            // succeeded, and false means both attempts failed. The first two show fixed messages;
            // the last shows the localized network error.
            if (result == null) {
                UiUtils.showToast(context, "로그 데이터 추출에 실패하였습니다", Toast.LENGTH_SHORT);
            } else if (result) {
                UiUtils.showToast(context, "로그가 전송되었습니다", Toast.LENGTH_SHORT);
            } else {
                UiUtils.showToast(context, Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public boolean isBackAllowed() {
        // Pressing back here turns off fake mode and rebuilds the rows before answering false.
        GlobalState.setFakeMode(false);
        reloadItems();
        return false;
    }

    @Override
    public boolean onLeave(BaseFragment fragment) {
        destroyed = true;
        // destroyed is set first so that any task callback that still runs returns early.
        // cancel(true) may interrupt a logout or upload request in progress.
        AsyncTask task = asyncTask;
        if (task != null) {
            task.cancel(true);
        }
        asyncTask = null;
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from login/privacy (9) or member info (10) may change the item list
        if ((requestCode == 9 || requestCode == 10) && resultCode == Activity.RESULT_OK) {
            reloadItems();
        }
    }

    private void setupList(ViewGroup root) {
        ListView listView = root.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the rows in the order buildItems added them; the cast
                // relies on the adapter holding only SettingItem objects.
                SettingAdapter.SettingItem item = (SettingAdapter.SettingItem) adapter.getItem(position);
                switch (item.kind) {
                    case 1:
                        showColorDialog();
                        break;

                    case 2:
                        showPositionDialog();
                        break;

                    case 3:
                        showControlButtonsDialog();
                        break;

                    case 4:
                        toggleShow24h();
                        break;

                    case 0:
                        openMarketPage();
                        break;

                    case 103:
                        openMemberInfo();
                        break;

                    case 104:
                        openSubAccount();
                        break;

                    case 106:
                        logout();
                        break;

                    case 101:
                        openLogin();
                        break;

                    case 102:
                        openPrivacy();
                        break;

                    case 99:
                        showServerDialog();
                        break;

                    case 98:
                        openDeviceHealth();
                        break;

                    case 97:
                        sendLog();
                        break;

                    case 105:
                        toggleDeviceSync();
                        break;

                    case 107:
                        openWithdrawal();
                        break;

                    case 108:
                        openNotificationSettings();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void initViews(ViewGroup root) {
        // Without a context nothing is set up, not even the title text.
        final Context context = getContext();
        if (context == null) {
            return;
        }

        titleText.setText(Localization.translate("l10n_contents_title_setting"));

        // The adapter must exist before setupList attaches it to the ListView and before
        // buildItems fills it.
        adapter = new SettingAdapter(context);

        setupList(root);
        buildItems();
    }

    @Override
    public int getMenuResId() {
        return 5;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_setting;
    }
}
