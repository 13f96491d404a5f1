/*
 * Runs the event log screen: a paged list of events with a slide-in filter panel for devices,
 * event types and a date range. initViews builds the three filter controllers and the list, then
 * starts InitialLoadTask, which fetches the event types, initializes every filter and calls
 * reloadLogs. reloadLogs empties the list and starts PageLoadTask for the first page, and later
 * pages start when the adapter draws its footer row. Both tasks are stored in the single asyncTask
 * field, and its status decides whether another page may be requested.
 */
package com.lanvolio.unixbased.scene.eventlog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.api.WebApi;
import com.lanvolio.unixbased.cloud.AlertInfo;
import com.lanvolio.unixbased.cloud.CloudConnectInfo;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.config.GlobalState;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.net.HttpClient;
import com.lanvolio.unixbased.utils.BaseFragment;

import java.util.List;

public class EventLogFragment extends BaseFragment {
    private EventLogAdapter logAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private View filterShadow;
    private ViewGroup filterPanel;

    private DeviceFilterController deviceFilter;
    private EventFilterController eventFilter;
    private DateRangeController dateFilter;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_event_log;
    }

    @Override
    public int getMenuResId() {
        return 3;
    }

    @Override
    protected void initViews(final ViewGroup parent) {
        titleText.setText(Localization.translate("l10n_contents_title_event"));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterPanel();
            }
        });
        // Without a context nothing below is built, so the controllers, the list and the panel
        // stay null.
        Context context = getContext();
        if (context == null)
            return;

        // The controllers are created before the list and the panel are wired, since the panel's
        // close handler and the first load both use them.
        deviceFilter = new DeviceFilterController(context, parent);
        eventFilter = new EventFilterController(context, parent);
        dateFilter = new DateRangeController(context, parent);

        setupList(parent);
        setupFilters(parent);

        // With no profile, no load starts and the list stays empty.
        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile != null)
            asyncTask = new InitialLoadTask().execute(profile);
    }

    private void setupList(final ViewGroup parent) {
        Context context = getContext();
        if (context == null)
            return;
        logAdapter = new EventLogAdapter(context);
        logAdapter.setLoadMoreListener(new EventLogAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                CloudConnectInfo profile = GlobalState.getProfile();
                // Paging starts only after some task has been assigned, so the footer row cannot
                // request a page before the initial load has begun; while a load runs, further
                // draws of the footer row are ignored, so each page is requested once.
                if (profile != null && asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.FINISHED)
                    asyncTask = new PageLoadTask().execute(profile);
            }
        });
        ListView eventList = parent.findViewById(R.id.listview);
        eventList.setAdapter(logAdapter);
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is the footer row, which is not an event.
                AlertInfo alert = (AlertInfo) logAdapter.getItem(position);
                if (alert == null) {
                    if (AppConfig.DEBUG)
                        Log.e("3R_Fragment", "Invalid event");
                    return;
                }

                // Playback needs both the event time and the device index; if either is missing,
                // the event's title is shown as a toast instead.
                if (alert.alertTime == null || alert.alertTime.isEmpty() ) {
                    if (AppConfig.DEBUG)
                        Log.w("3R_Fragment", "Event time missed");
                    showToast(alert.alertTitle, Toast.LENGTH_SHORT);
                    return;
                }

                if (alert.deviceIndex == null) {
                    if (AppConfig.DEBUG)
                        Log.w("3R_Fragment", "Event device index missed");
                    showToast(alert.alertTitle, Toast.LENGTH_SHORT);
                    return;
                }

                openPlayback(alert);
            }
        });
        swipeRefresh = parent.findViewById(R.id.swipe_refresh_layer);
        // All four colors are transparent, so the pull gesture shows no visible spinner but still
        // fires onRefresh.
        swipeRefresh.setColorSchemeColors(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadLogs();
            }
        });
    }

    private void setupFilters(ViewGroup parent) {
        filterPanel = parent.findViewById(R.id.event_filter_layer);
        // Consuming every touch keeps taps on the open panel from reaching the list underneath.
        filterPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        filterShadow = parent.findViewById(R.id.event_filter_shadow);
        // Closing the panel is the only point where the checked devices and event types become the
        // query values; the date range is read directly by each page load. A fresh first page is
        // then loaded.
        filterShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceFilter.commitSelection();
                eventFilter.commitSelection();
                filterShadow.setVisibility(View.INVISIBLE);
                filterPanel.setVisibility(View.INVISIBLE);
                reloadLogs();
            }
        });
    }

    /**
     * Devices and event types start fully selected, and the dates return to the default span,
     * before the first page load reads them.
     */
    private void initFilters(List<AlertInfo> eventTypes) {
        deviceFilter.selectAllDevices();
        eventFilter.applyEvents(eventTypes);
        dateFilter.resetToDefault();
    }

    @Override
    public void onRelease() {
        // Same as tapping the shadow outside the filter panel
        filterShadow.performClick();
    }

    @Override
    public boolean shouldShowTitleBar() {
        // The title bar is shown only while the filter panel is open.
        return filterPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Emptying the list and dropping the footer brings getCount to 0, so the new task computes
     * page 1 and shows the progress dialog. Any running task is cancelled before its field is
     * replaced.
     */
    private void reloadLogs() {
        logAdapter.clear();
        logAdapter.setHasMore(false);
        logAdapter.notifyDataSetChanged();

        CloudConnectInfo profile = GlobalState.getProfile();
        if (profile != null) {
            cancelTask();
            asyncTask = new PageLoadTask().execute(profile);
        }
    }

    private void showFilterPanel() {
        filterPanel.setVisibility(View.VISIBLE);
        filterShadow.setVisibility(View.VISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    private class InitialLoadTask extends AsyncTask<CloudConnectInfo, Void, HttpClient.HttpResult> {

        @Override
        protected void onPreExecute() {
            showProgress(Localization.translate("l10n_progress_get_event_log"));
        }

        @Override
        protected HttpClient.HttpResult doInBackground(CloudConnectInfo... profiles) {
            CloudConnectInfo profile = profiles[0];
            HttpClient.HttpResult httpResult = new HttpClient.HttpResult();

            // At most two attempts are made, with a one-second pause after each failure, the last
            // one included; cancellation is checked before each attempt.
            int triesLeft = 2;
            while (triesLeft-- > 0) {
                if (isCancelled())
                    return null;

                // The call fills httpResult and reports success through its return value.
                if (WebApi.getBaseEvent(profile, httpResult))
                    return httpResult;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                if (AppConfig.DEBUG)
                    Log.w("3R_Fragment", "Retry count left: " + triesLeft + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult httpResult) {
            // The fragment may be gone by the time the request ends, so no view is touched then.
            if (destroyed)
                return;
            hideProgress();
            // No result after both attempts, or any HTTP status of 400 or above, is reported as a
            // network error before the result codes are checked.
            if (httpResult == null || httpResult.statusCode > 399) {
                showToast(Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
                return;
            }

            // These two result codes each have their own handler and end processing before the
            // success flag is looked at.
            if (httpResult.resultCode == 1103) {
                showServerError1103();
                return;
            }

            if (httpResult.resultCode == 1009) {
                showServerError1009();
                return;
            }

            if (httpResult.success) {
                List<AlertInfo> events = (List<AlertInfo>) httpResult.data;
                // A successful reply without a list leaves the filters and the log untouched.
                if (events != null) {
                    initFilters(events);
                    reloadLogs();
                }
                return;
            }

            showErrorDialog(httpResult);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class PageLoadTask extends AsyncTask<CloudConnectInfo, Void, HttpClient.HttpResult> {
        /**
         * Fixed once per task in onPreExecute, so every retry asks for the same page.
         */
        private int pageNumber;

        @Override
        protected void onPreExecute() {
            // getCount includes the footer row, but integer division absorbs it: 40 items plus
            // footer gives 41 / 20 + 1 = page 3. It is read here, on the thread that changes the
            // list.
            pageNumber = (logAdapter.getCount() / 20 + 1);
            // Only an empty list shows the progress dialog; later pages rely on the footer row's
            // loading text.
            if (logAdapter.getCount() < 1)
                showProgress(Localization.translate("l10n_progress_get_event_log"));
        }

        @Override
        protected HttpClient.HttpResult doInBackground(CloudConnectInfo... profiles) {
            CloudConnectInfo profile = profiles[0];
            HttpClient.HttpResult httpResult = new HttpClient.HttpResult();
            int triesLeft = 2;

            while (triesLeft-- > 0) {
                if (isCancelled())
                    return null;

                // The filter ids and the date range are read on each attempt, 20 rows per page,
                // the same size used for pageNumber and hasMore.
                if (WebApi.searchEventLog(profile, deviceFilter.getSelectedIdsForQuery(), eventFilter.getSelectedIds(), dateFilter.getStartTime(), dateFilter.getEndTime(), pageNumber, 20, httpResult))
                    return httpResult;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }

                if (AppConfig.DEBUG)
                    Log.w("3R_Fragment", "Retry count left: " + triesLeft + " / 2");
            }

            return null;
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResult httpResult) {
            if (destroyed)
                return;
            hideProgress();
            // Ends any pull-to-refresh, whatever the outcome below.
            swipeRefresh.setRefreshing(false);
            if (httpResult == null || httpResult.statusCode > 399) {
                showToast(Localization.translate("l10n_network_error_occur"), Toast.LENGTH_SHORT);
                return;
            }

            if (httpResult.resultCode == 1103) {
                showServerError1103();
                return;
            }

            if (httpResult.resultCode == 1009) {
                showServerError1009();
                return;
            }

            if (httpResult.success) {
                List<AlertInfo> events = (List<AlertInfo>) httpResult.data;
                if (events != null && !events.isEmpty()) {
                    logAdapter.addItems(events);
                    // A full page of 20 means another page may follow, so the footer stays; e.g.
                    // 13 rows end paging. Hiding the footer also stops further onLoadMore calls.
                    logAdapter.setHasMore( events.size() == 20 ? true : false );
                    logAdapter.notifyDataSetChanged();
                } else {
                    // An empty or missing page removes the footer, so paging stops.
                    logAdapter.setHasMore(false);
                    logAdapter.notifyDataSetChanged();
                }
                return;
            }

            showErrorDialog(httpResult);
        }
    }
}
