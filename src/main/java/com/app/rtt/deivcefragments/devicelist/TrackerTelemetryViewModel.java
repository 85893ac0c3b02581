/*
 * Loads telemetry for the trackers selected in the checked_items preference and publishes it, with
 * loading and connection flags, as a State on the main thread. onResume reads the cache on the
 * executor and then calls refresh. refresh goes to the network when forced, when a selected code
 * is unknown, when there is no received time, or when the cache needs refreshing. Executor results
 * are posted back to the main-thread handler and dropped if the view model was cleared, or if a
 * version counter or the account scope changed since they started. Network callbacks and selection
 * changes re-check the state and may start a refresh.
 */
package com.app.rtt.deivcefragments.devicelist;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.deivcefragments.telemetry.TrackerTelemetry;
import com.app.rtt.viewer.App_Application;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TrackerTelemetryViewModel extends AndroidViewModel {
    private final SharedPreferences preferences;
    private final MutableLiveData<State> state = new MutableLiveData<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TrackerTelemetry.Snapshot snapshot = TrackerTelemetry.Snapshot.empty();
    private String selection;
    /**
     * True between onResume and onPause; refresh does nothing while it is false.
     */
    private boolean active;
    private boolean loading;
    /**
     * refreshAgain records a forced request that arrived while one was loading, replayed by
     * finish. forcePending keeps a force flag given while inactive or offline until a request
     * actually starts.
     */
    private boolean refreshAgain;
    private boolean forcePending;
    private boolean cleared;
    private boolean networkRegistered;
    private boolean connectionProblem;
    private boolean lastNetworkAvailable;
    /**
     * selectionVersion rises only when codes are added to the selection, which invalidates
     * in-flight requests. cacheVersion rises on each cache read, pause and clear, so stale reads
     * are ignored.
     */
    private long selectionVersion;
    private long cacheVersion;
    private ConnectivityManager connectivityManager;

    /**
     * Any other preference key is ignored; registered in the constructor and unregistered in
     * onCleared.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener selectionListener =
            (changedPreferences, key) -> {
                if ("checked_items".equals(key))
                    selectionChanged();
            };

    /**
     * All three events go to networkChanged, which posts to the handler and acts only when
     * availability actually flips.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    networkChanged();
                }

                @Override
                public void onLost(Network network) {
                    networkChanged();
                }

                @Override
                public void onCapabilitiesChanged(Network network,
                                                  NetworkCapabilities capabilities) {
                    networkChanged();
                }
            };

    public static final class State {
        public final TrackerTelemetry.Snapshot snapshot;
        public final boolean loading;
        public final boolean connectionAvailable;

        private State(TrackerTelemetry.Snapshot snapshot, boolean loading,
                      boolean connectionAvailable) {
            this.snapshot = snapshot;
            this.loading = loading;
            this.connectionAvailable = connectionAvailable;
        }
    }

    public TrackerTelemetryViewModel(@NonNull Application application) {
        super(application);
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        selection = TrackerTelemetry.selectedCodes(application);
        preferences.registerOnSharedPreferenceChangeListener(selectionListener);
        // Publishes an empty snapshot at once, so observers get a State before onResume reads the
        // cache.
        publish();
    }

    public LiveData<State> getState() {
        return state;
    }

    public void onResume() {
        // Picks up selection changes made while paused. active is still false here, so any refresh
        // this triggers only sets forcePending.
        selectionChanged();
        active = true;
        lastNetworkAvailable = CustomTools.haveNetworkConnection(getApplication(), "TrackerTelemetry");
        connectionProblem = !lastNetworkAvailable;
        startNetworkMonitoring();
        // The captured version and scope let the posted callback drop the cached snapshot if
        // onPause, onCleared, another onResume or an account change happened in between.
        long version = ++cacheVersion;
        String scope = scope();
        App_Application.getInstance().getExecutorService().execute(() -> {
            TrackerTelemetry.Snapshot cached = readCache();
            handler.post(() -> {
                if (cleared || version != cacheVersion || !scope.equals(scope()))
                    return;
                snapshot = cached;
                publish();
                // Not forced, but a force left pending from a selection change still applies.
                refresh(false);
            });
        });
    }

    public void onPause() {
        active = false;
        // Discards any cache read started by onResume or finish that has not yet been posted back.
        cacheVersion++;
        stopNetworkMonitoring();
    }

    private void selectionChanged() {
        String currentSelection = TrackerTelemetry.selectedCodes(getApplication());
        if (selection.equals(currentSelection))
            return;
        // Only added codes matter: going from A;B to A;B;C adds C, bumps selectionVersion and
        // forces a request, while going to A alone just republishes. The empty string is dropped
        // because splitting an empty selection yields it.
        Set<String> added = new HashSet<>(Arrays.asList(currentSelection.split(";")));
        added.removeAll(Arrays.asList(selection.split(";")));
        added.remove("");
        selection = currentSelection;
        if (!added.isEmpty())
            selectionVersion++;
        publish();
        if (!added.isEmpty())
            refresh(true);
    }

    public void refresh(boolean forceRequest) {
        forcePending |= forceRequest;
        if (!active || cleared || selection.isEmpty())
            return;
        boolean force = forcePending;
        // A request in flight is not duplicated; a force is remembered for finish to replay, but a
        // non-forced call is dropped.
        if (loading) {
            refreshAgain |= force;
            return;
        }
        String[] selected = selection.split(";");
        boolean allKnown = true;
        for (String code : selected) {
            if (snapshot.find(code) == null) {
                allKnown = false;
                break;
            }
        }
        // Skips the network only when not forced, every selected code is in the snapshot, the
        // snapshot has a received time, and needsRefresh reports the cache fresh for this
        // selection.
        if (!force && allKnown && snapshot.receivedAtMillis > 0
                && !TrackerTelemetry.needsRefresh(preferences, selection, System.currentTimeMillis())) {
            return;
        }
        // Without a network the force stays pending and the connection is shown as unavailable;
        // networkChanged calls refresh again when availability flips back.
        if (!CustomTools.haveNetworkConnection(getApplication(), "TrackerTelemetry")) {
            connectionProblem = true;
            publish();
            return;
        }
        loading = true;
        forcePending = false;
        publish();
        // Selection, scope and selectionVersion are captured so finish can tell whether the answer
        // still fits the current state.
        String requestedSelection = selection;
        String requestedScope = scope();
        long requestVersion = selectionVersion;
        App_Application.getInstance().getExecutorService().execute(() -> {
            String answer = null;
            try {
                // A RuntimeException leaves the answer null before it is posted to finish.
                answer = TrackerTelemetry.request(getApplication(), requestedSelection, null);
            } catch (RuntimeException exception) {
                Logger.e("TrackerTelemetry", "Ошибка разового запроса", exception, false);
            }
            String result = answer;
            handler.post(() -> finish(result, requestedSelection, requestedScope,
                    requestVersion));
        });
    }

    private void finish(String answer, String requestedSelection, String requestedScope,
                        long requestVersion) {
        // Cleared even for stale answers, so later refreshes are not blocked.
        loading = false;
        boolean valid = active && !cleared && !selection.isEmpty()
                && requestVersion == selectionVersion && requestedScope.equals(scope());
        // The answer is saved and then re-read as a cache snapshot on the executor, so the shown
        // data comes from the cache format. The posted check drops it if the account, the
        // selection or a later read has moved on.
        if (valid && TrackerTelemetry.isSuccessfulResponse(answer)) {
            TrackerTelemetry.saveSuccessfulResponse(getApplication(), answer, requestedSelection);
            long version = ++cacheVersion;
            App_Application.getInstance().getExecutorService().execute(() -> {
                TrackerTelemetry.Snapshot cached = readCache();
                handler.post(() -> {
                    if (cleared || version != cacheVersion || requestVersion != selectionVersion
                            || !requestedScope.equals(scope())) {
                        return;
                    }
                    snapshot = cached;
                    connectionProblem = false;
                    publish();
                });
            });
        } else if (valid) {
            // A failed but still current request marks a connection problem; a stale one changes
            // only loading.
            connectionProblem = true;
        }
        publish();
        // Replays a forced refresh that arrived during loading.
        if (refreshAgain && active && !cleared) {
            refreshAgain = false;
            refresh(true);
        }
    }

    /**
     * A failing cache read becomes an empty snapshot, so callers need no error path.
     */
    private TrackerTelemetry.Snapshot readCache() {
        try {
            return TrackerTelemetry.readCache(getApplication());
        } catch (RuntimeException exception) {
            Logger.e("TrackerTelemetry", "Ошибка чтения кеша", exception, false);
            return TrackerTelemetry.Snapshot.empty();
        }
    }

    // Identifies the account and server, so results for an older one are discarded.
    private String scope() {
        // Uses an MD5 of the stored password rather than the password itself, plus the server path
        // from WebApi, so a change of login, password or server alters the scope.
        String credentials = preferences.getString("pref_lgt_login", "")
                + ':' + CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", ""))
                + ':' + WebApi.getViewDevicePositionPhpPath(getApplication());
        return credentials;
    }

    private void startNetworkMonitoring() {
        if (networkRegistered)
            return;
        connectivityManager = (ConnectivityManager) getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return;
        try {
            // From API 24 the default network is followed; older versions watch any network with
            // internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
            // Set only after registration succeeds, so a failed attempt is retried on the next
            // onResume.
            networkRegistered = true;
        } catch (RuntimeException exception) {
            Logger.e("TrackerTelemetry", "Ошибка наблюдения за сетью", exception, false);
        }
    }

    private void stopNetworkMonitoring() {
        if (!networkRegistered || connectivityManager == null)
            return;
        // Cleared before unregistering, so an unregister that throws is not retried.
        networkRegistered = false;
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException exception) {
            Logger.e("TrackerTelemetry", "Ошибка отключения наблюдения за сетью", exception, false);
        }
    }

    private void networkChanged() {
        handler.post(() -> {
            if (!active || cleared)
                return;
            boolean available = CustomTools.haveNetworkConnection(getApplication(),
                    "TrackerTelemetry");
            // Repeated callbacks with unchanged availability, such as capability updates, are
            // ignored.
            if (lastNetworkAvailable == available)
                return;
            lastNetworkAvailable = available;
            connectionProblem = !available;
            publish();
            if (available)
                refresh(false);
        });
    }

    private void publish() {
        if (!cleared) {
            // Counts as available only if no problem is recorded and the device currently reports
            // a network, so a failed request reports it unavailable even while online.
            state.setValue(new State(snapshot, loading,
                    !connectionProblem
                            && CustomTools.haveNetworkConnection(getApplication(), "TrackerTelemetry")));
        }
    }

    @Override
    protected void onCleared() {
        // After this, posted callbacks, refresh and publish do nothing, and the selection listener
        // is removed from the preferences.
        cleared = true;
        active = false;
        cacheVersion++;
        stopNetworkMonitoring();
        preferences.unregisterOnSharedPreferenceChangeListener(selectionListener);
    }
}
