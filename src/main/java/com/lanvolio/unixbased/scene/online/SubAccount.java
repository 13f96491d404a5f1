/*
 * Shows the signed-in profile's sub-accounts in a list and opens screens to add one or to edit a
 * tapped one. onCreate wires the buttons and the list adapter, then starts LoadAccountTask with
 * the profile from GlobalState. The task calls WebApi.getUserAccount on a background thread, at
 * most twice. Its onPostExecute either reports an error or hands the returned list to
 * AccountListAdapter and redraws it. Both child screens are started with request code 8, and a
 * RESULT_OK from either one runs the same load again.
 */
package com.lanvolio.unixbased.scene.online;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SubAccount extends BaseActivity {
    private AccountListAdapter accountAdapter;

    private void openAddAccount() {
        Intent intent = new Intent(getBaseContext(), AddUserAccount.class);
        // Uses the same request code 8 that onActivityResult checks, so a RESULT_OK from this
        // screen reloads the list.
        startActivityForResult(intent, 8);
    }

    private void setupButtons() {
        ImageButton buttonBack = findViewById(R.id.back_btn);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageButton buttonAdd = findViewById(R.id.add_btn);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddAccount();
            }
        });
    }

    private void setupListView() {
        // The adapter has to exist before onItemClick or LoadAccountTask use it, which is why
        // onCreate calls this before it starts the first load.
        accountAdapter = new AccountListAdapter();
        ListView list = findViewById(R.id.listview);
        list.setAdapter(accountAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CloudConnectInfo account = (CloudConnectInfo)accountAdapter.getItem(position);
                if (account != null) {
                    // SubMemberInfo reads this bundle back under the "accountBundle" key with
                    // restoreFromBundle. Without the bundle that screen logs an error and
                    // finishes.
                    Bundle bundle = account.toBundle();
                    Intent intent = new Intent(getBaseContext(), SubMemberInfo.class);
                    intent.putExtra("accountBundle", bundle);
                    startActivityForResult(intent, 8);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a child screen that was cancelled or did not report success,
        // leaves the current list as it is.
        if (requestCode != 8 || resultCode != RESULT_OK) {
            return;
        }

        // The sub-account list changed: reload it.
        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile != null) {
            asyncTask = new LoadAccountTask().execute(profile);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_sub_account);
        UiUtils.setupWindow(this);
        UiUtils.setStatusBarColor(this, R.color.indicator_color_light);

        // When the state check fails the app is restarted and nothing below runs, so no views are
        // wired and no load starts.
        if (!isStateValid()) {
            restartApp();
            return;
        }

        TextView title = findViewById(R.id.title_text);
        title.setText(Localization.translate("l10n_setting_sub_account"));

        setupButtons();
        setupListView();

        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile != null) {
            asyncTask = new LoadAccountTask().execute(profile);
        }
    }

    /**
     * The inner class holds a reference to the activity, so onPostExecute checks isDestroyed
     * before it touches any view.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAccountTask extends AsyncTask<CloudConnectInfo, Void, HttpClient.HttpResult> {

        @Override
        protected HttpClient.HttpResult doInBackground(CloudConnectInfo... infos) {
            CloudConnectInfo info = infos[0];
            HttpClient.HttpResult httpResult = new HttpClient.HttpResult();

            // This list travels to WebApi.getUserAccount inside httpResult. onPostExecute later
            // casts data back to List<CloudConnectInfo>.
            httpResult.data = new ArrayList<CloudConnectInfo>();

            // retryCount takes the values 2 and then 1, so there are at most two calls. Each
            // failed call is followed by a one-second sleep, the second one included, and the
            // debug log prints "1 / 2" and then "0 / 2".
            for (int retryCount = 2; retryCount > 0; retryCount--) {
                if (isCancelled()) {
                    return null;
                }

                if (WebApi.getUserAccount(info, httpResult)) {
                    return httpResult;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
                if (AppConfig.DEBUG) {
                    Log.w("3R_Setting", "Retry count left: " + (retryCount - 1) + " / 2");
                }
            }

            // Reached when both attempts fail. onPostExecute treats null as a network error.
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_get_user_info"));
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult result) {
            // Once the activity is destroyed the result is dropped: there is no hideProgress, no
            // toast and no list update.
            if (SubAccount.this.isDestroyed()) {
                return;
            }

            hideProgress();
            // The order matters. A null result or a status of 400 or above is handled first, then
            // result codes 1103 and 1009, and only then success. A result with success set but one
            // of those codes therefore goes to that code's handler.
            if (result == null || result.statusCode > 399) {
                UiUtils.showToast(getBaseContext(), Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);

            } else if (result.resultCode == 1103) {
                showServerError1103();

            } else if (result.resultCode == 1009) {
                showServerError1009();

            } else if (result.success) {
                // Replaces the adapter's list reference with the list that doInBackground created
                // and WebApi filled.
                accountAdapter.accounts = (List<CloudConnectInfo>)result.data;
                accountAdapter.notifyDataSetChanged();

            } else {
                showErrorDialog(result);
            }
        }
    }

    private class AccountListAdapter extends BaseAdapter {
        private List<CloudConnectInfo> accounts = null;

        @Override
        public int getCount() {
            // accounts stays null until the first successful load and counts as empty. ListView
            // asks getView only for positions below this count, so getView never reads the null
            // list.
            return (accounts == null) ? 0 : accounts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null while nothing has loaded, which onItemClick checks for before opening a
            // screen.
            return (accounts == null) ? null : accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so an id names a different account after a reload
            // that changes the order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses the row view when ListView passes one in. The cast below needs the root
                // of item_simple_text to be a TextView.
                convertView = View.inflate(getBaseContext(), R.layout.item_simple_text, null);
            }

            CloudConnectInfo account = accounts.get(position);
            // For example, userName "alpha" and userId "a01" give the label "alpha (a01)".
            String name = account.userName + " (" + account.userId + ")";

            TextView view = (TextView)convertView;
            view.setText(name);
            view.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

            return convertView;
        }
    }
}
