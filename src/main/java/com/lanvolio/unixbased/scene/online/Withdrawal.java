/*
 * Lets a signed-in user delete their account once they tick an agreement box. The withdraw button
 * stays disabled until the checkbox is checked. With no profile in GlobalState, a click only
 * resets the global state and closes the screen. Otherwise it starts WithdrawTask, which calls
 * WebApi.withdraw in the background and answers with a toast, an error dialog or the success
 * dialog. Only the success dialog's OK button removes the stored sign-in keys from Prefs.
 */
package com.lanvolio.unixbased.scene.online;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;
import com.lanvolio.unixbased.utils.BaseActivity;
import com.lanvolio.unixbased.api.WebApi;

public class Withdrawal extends BaseActivity
{
	/**
	 * Enabled and disabled by the checkbox listener, which fires only on later user taps, after
	 * onCreate has assigned this field.
	 */
	private Button withdrawButton;

	private void showWithdrawnDialog()
	{
		// The dialog cannot be cancelled, so OK is the only way out and the reset below always
		// runs once the withdrawal has succeeded.
		new AlertDialog.Builder(this)
			.setTitle(Localization.translate("l10n_info"))
			.setMessage(Localization.translate("l10n_withdraw_succeed"))
			.setPositiveButton(Localization.translate("l10n_okay"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					GlobalState.setProfile(null);GlobalState.reloadItems();
					GlobalState.setFakeMode(true);
					// Beyond the reset done in the no-profile branch of onCreate, this also drops
					// the securedId, securedPw and userToken keys from the preferences.
					Prefs.getPrefs(getBaseContext()).edit().remove("securedId").remove("securedPw").remove("userToken").apply();
					finish();
				}
			})
			.setCancelable(false)
			.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_withdrawal);
		UiUtils.setupWindow(this);
		UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

		TextView title = findViewById(R.id.title_text);
		title.setText(Localization.translate("l10n_withdrawal_title"));
		ImageButton backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CheckBox agree = findViewById(R.id.agree_checkbox);
		agree.setText(Localization.translate("l10n_withdraw_agreement"));
		agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				withdrawButton.setEnabled(isChecked);
			}
		});

		TextView text = findViewById(R.id.withdraw_text);
		text.setText(Localization.format("l10n_withdraw_text", getString(R.string.app_name)));

		withdrawButton = findViewById(R.id.withdrawal_btn);
		withdrawButton.setText(Localization.translate("l10n_withdrawal"));
		// Starts disabled so the checkbox must be ticked before a withdrawal can be started.
		withdrawButton.setEnabled(false);
		withdrawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CloudConnectInfo profile = GlobalState.getProfile();
				// Without a profile there is nothing to send to the server, so the same global
				// reset as after a successful withdrawal runs, and no network call is made.
				if (profile == null) {
					GlobalState.setProfile(null); GlobalState.reloadItems();
					GlobalState.setFakeMode(true);
					finish();
				} else {
					// Kept in the asyncTask field inherited from BaseActivity.
					asyncTask = new WithdrawTask().execute(profile);
				}
			}
		});
	}

	@SuppressLint("StaticFieldLeak")
	private class WithdrawTask extends AsyncTask<CloudConnectInfo, Void, CloudConnectInfo>
	{
		@Override
		protected void onPreExecute() {
			showProgress(Localization.translate("l10n_progress_default"));
		}

		@Override
		protected CloudConnectInfo doInBackground(CloudConnectInfo... params)
		{
			CloudConnectInfo profile = params[0];

			// Gives at most two attempts. With tries at 2 the loop runs with 1 left and then with
			// 0 left, then stops. A 1 second pause follows each failure, including the last.
			int tries = 2;
			while (tries --> 0) {
				if (isCancelled()) {
					return null;
				}

				// On success the same profile object is returned, and onPostExecute reads its
				// statusCode, success and message.
				if (WebApi.withdraw(profile)) {
					return profile;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore;
				}

				if (AppConfig.debug) Log.w("3R_Withdrawal", "Retry count left: " + tries + " / 2");
			}

			return null;
		}

		@Override
		protected void onPostExecute(CloudConnectInfo result)
		{
			// Stops here if the activity was destroyed while the request ran, so no progress or
			// dialog calls reach a dead screen.
			if (isDestroyed()) {
				return;
			}

			hideProgress();
			// A null result (both attempts failed or cancelled) and any statusCode from 400 up,
			// such as 404, both give the generic network error toast.
			if (result == null || result.statusCode > 399) {
				UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
				return;
			}
			if (result.success) {
				showWithdrawnDialog();
			} else {
				showMessageDialog(Localization.translate("l10n_error"), result.message);
			}
		}
	}
}
