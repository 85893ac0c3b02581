/*
 * Tests the updater from the server's version.php answer to the dialog. UpdateChecker compares the
 * answer with an installed version code. WorkManager jobs run these checks and keep their result
 * in the default preferences. The dialog then offers the update either as a list of stores or as a
 * site message for APK mode. The static helpers are shared with UpdateScreenTest:
 * startWorkAndServer must run before any check, serve changes the version the server answers with,
 * and closeDialogs runs after each test.
 */
package com.lorvito.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;
import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * One day in milliseconds, used in the checks on the five-day interval, timestamp and snooze.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = startWorkAndServer();
    }

    /**
     * Shared with UpdateScreenTest, it returns the default preferences that the assertions read.
     */
    static SharedPreferences startWorkAndServer() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric starts no manifest provider, so WorkManager is initialised here, running
        // each request as it is enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        StandInServer.start(new File("."));
        // The running server's state is reloaded at every setup, before any test changes it
        // through serve.
        StandInServer.running().state().reload();
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /** The version that the stand-in server's version.php answers with. */
    private static JsonObject heldVersion() {
        // Returns the live object inside the server's data, so properties added to it change the
        // answers that follow.
        return StandInServer.running().state().data().getAsJsonObject("version");
    }

    static void serve(String versionName, int versionCode) {
        State state = StandInServer.running().state();
        // Both properties are set while holding the State's lock, so the name and the code change
        // together for any reader that takes the same lock.
        synchronized (state) {
            heldVersion().addProperty("versionName", versionName);
            heldVersion().addProperty("versionCode", versionCode);
        }
    }

    @After
    public void tearDown() {
        closeDialogs();
    }

    static void closeDialogs() {
        // UpdateDialog shows one dialog at a time, counted in a static flag that its dismissal
        // clears.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        idle();
    }

    /**
     * Runs every task queued on the main looper, so posted dialogs and broadcasts are handled
     * before assertions.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog posted to the main looper is showing before the latest one is
     * taken.
     */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private Activity host() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Parses a four-part params string into a STORE-mode result that offers the default markets,
     * for the dialog tests to show.
     */
    private static UpdateResult storeUpdate() {
        UpdateResult r = UpdateResult.fromParamsString("3.6.0|https://api.example/rtt.apk|1000|77");
        r.setUpdateMode(UpdateMode.STORE);
        r.setMarkets(Updater.defaultMarkets());
        return r;
    }

    /**
     * Starts Activity_Main from its launcher intent with WorkManager as the app configures it. It
     * waits until the automatic check's worker has stored version 3.6.0 and its dialog shows the
     * new-version title, then closes that dialog.
     */
    @Test
    public void automaticCheckOnStartShowsANewerVersionUntilItsDialogIsClosed() throws Exception {
        serve("3.6.0", 77);
        // WorkManager as the app configures it, running the work in the app's process.
        Configuration config = ((Configuration.Provider) ctx).getWorkManagerConfiguration();
        // setDelegate replaces the synchronous instance from setUp, so the check no longer
        // finishes on enqueue and the test has to wait for its dialog.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(ctx, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
        AccountScreens.forgetEarlierApplication();
        prefs.edit().putBoolean("first_alert", false).putBoolean("first_request", false)
                .putString("pref_country", "de").putString("pref_domain", ".com").apply();
        long now = System.currentTimeMillis();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        ActivityController<Activity_Main> main = Robolectric.buildActivity(Activity_Main.class, launcher).setup();
        // Activity_Main's start checks, the worker stores the answer and its broadcast brings the dialog.
        AccountScreens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && (ctx.getString(R.string.new_version) + " 3.6.0").equals(text(ShadowDialog.getLatestDialog(), R.id.alertTitle)));
        // The work that ran is the automatic one-time check kept for the app name md, and
        // WorkManager reports it as SUCCEEDED.
        UUID work = Updater.getOneTimeWorkId(ctx, "md", UpdateCheckType.AUTO);
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(work).get().getState());
        // An automatic check moves update_timestamp at least five days past the start of the test.
        assertTrue(prefs.getLong("update_timestamp", 0) >= now + 5 * DAY);
        // update_params keeps the answer in the params-string form that fromParamsString reads
        // back.
        assertEquals(77, UpdateResult.fromParamsString(prefs.getString("update_params", "")).getVersionCode());

        // Closing snoozes it for 5 days.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(prefs.getLong(Constants.UPDATE_PROMPT_SNOOZE_UNTIL, 0) >= now + 5 * DAY);
        // Closing also clears the flag that marks a stored result as not yet shown.
        assertFalse(prefs.getBoolean("update_result_pending_display", true));
        main.pause().stop().destroy();
    }

    /**
     * Shows the store-mode dialog twice from a plain activity: first with a Russian country, then
     * with a German one. For each, it checks the offered stores and the intent that a click
     * starts.
     */
    @Test
    public void updateDialogOffersRuStoreOnlyInRussiaAndOpensTheChosenStore() {
        Activity activity = host();
        // The spaces and upper case still give a Russian region, so pref_country is trimmed and
        // compared without regard to case.
        prefs.edit().putString("pref_country", " RU ").apply();
        Updater.showResultDialog(activity, "New version: 3.6.0", ctx.getPackageName(), "", storeUpdate(), false, 1,
                Updater.resolveUserRegion(ctx, true, ""));
        ListView stores = dialog().getListView();
        // With the region allowing it, three stores are listed, and the region-only one comes last
        // at index 2.
        assertEquals(3, stores.getAdapter().getCount());
        assertEquals("RuStore", stores.getAdapter().getItem(2));
        shadowOf(stores).performItemClick(2);
        // No store app is installed: its web page opens.
        assertEquals("https://www.rustore.ru/catalog/app/com.app.rtt.viewer",
                shadowOf(activity).getNextStartedActivity().getDataString());
        idle();

        // Once com.android.vending is installed, clicking its entry starts an intent aimed at that
        // package with a market details link, not a web page.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(ctx.getPackageManager()).installPackage(play);
        prefs.edit().putString("pref_country", "de").apply();
        Updater.showResultDialog(activity, "New version: 3.6.0", ctx.getPackageName(), "", storeUpdate(), false, 1,
                Updater.resolveUserRegion(ctx, true, ""));
        stores = dialog().getListView();
        // Outside Russia only two stores remain.
        assertEquals(2, stores.getAdapter().getCount());
        shadowOf(stores).performItemClick(0);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.app.rtt.viewer", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    /**
     * Schedules periodic checks, forces one run, then cancels them. It next runs a one-time check
     * for another app name and finally opens the store page.
     */
    @Test
    public void periodicChecksOneTimeChecksAndTheStoreLink() throws Exception {
        serve("3.6.0", 77);
        WorkManager manager = WorkManager.getInstance(ctx);
        // The unique work name is periodic_updates_ followed by the app name.
        Updater.start_periodic_updates(ctx, "rtt");
        WorkInfo periodic = manager.getWorkInfosForUniqueWork("periodic_updates_rtt").get().get(0);
        assertEquals(5 * DAY, periodic.getPeriodicityInfo().getRepeatIntervalMillis());
        // setPeriodDelayMet runs the periodic work at once. With 3.6.0 served, the run leaves a
        // result waiting to be shown.
        WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(periodic.getId());
        assertTrue(prefs.getBoolean("update_result_pending_display", false));
        // Cancelling under the same app name ends the periodic work, which WorkManager then
        // reports as CANCELLED.
        Updater.cancelAutomaticUpdates(ctx, "rtt");
        assertEquals(WorkInfo.State.CANCELLED, manager.getWorkInfoById(periodic.getId()).get().getState());

        serve("3.5.0", 76);
        // start_onetime_update returns the unique work name, and getOneTimeWorkId maps the app
        // name back to that same work's id.
        String name = Updater.start_onetime_update(ctx, "hmd");
        WorkInfo manual = manager.getWorkInfosForUniqueWork(name).get().get(0);
        assertEquals(Updater.getOneTimeWorkId(ctx, "hmd"), manual.getId());
        // With 3.5.0 served, the output reports no update; the default true means the key must be
        // present and false.
        assertFalse(manual.getOutputData().getBoolean(Constants.UPDATE_AVAILABLE, true));
        assertFalse(prefs.getBoolean("is_updating", true));

        // openStore starts an activity from the application context with the store's web address
        // for this package.
        Updater.openStore(ctx);
        assertEquals("https://play.google.com/store/apps/details?id=com.app.rtt.viewer",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /**
     * Calls UpdateChecker.check directly. An answer that does not split into four parts gives
     * invalid_response, and an update exists only for a version code above the installed one
     * passed as the third argument.
     */
    @Test
    public void answerNeedsFourPartsAndAHigherVersionCode() {
        // A pipe inside the version name breaks the four-part answer, so check reports
        // invalid_response and no update.
        serve("3.6|beta", 77);
        UpdateResult r = UpdateChecker.check(ctx, "rtt", 76, UpdateMode.STORE, "", 0);
        assertEquals("invalid_response", r.getError());
        assertFalse(r.isUpdateAvailable());

        serve("3.5.0", 76);
        // Equal codes, 76 against 76, give no update.
        assertFalse(UpdateChecker.check(ctx, "rtt", 76, UpdateMode.STORE, "", 0).isUpdateAvailable());
        // A test version code stands in for the server's.
        r = UpdateChecker.check(ctx, "rtt", 76, UpdateMode.APK, "", 80);
        assertTrue(r.isUpdateAvailable());
        // The result carries 80, the code passed as the last argument, rather than the served 76.
        assertEquals(80, r.getVersionCode());

        serve("3.6.0", 77);
        r = UpdateChecker.check(ctx, "rtt", 76, UpdateMode.APK, "", 0);
        assertTrue(r.isUpdateAvailable());
        // A valid answer leaves the error as an empty string.
        assertEquals("", r.getError());
        // The APK size comes straight from the server's version object.
        assertEquals(heldVersion().get("apkSize").getAsLong(), r.getApkSize());
        assertTrue(r.getApkUrl().endsWith(".apk"));
    }

    /**
     * Shows the dialog in APK mode, where the site message is added under the given text and no
     * store list appears. Closing it with the neutral button leaves no snooze, unlike the
     * automatic check's dialog.
     */
    @Test
    public void apkModeShowsTheSiteMessageAndSnoozesOnlyWhenAsked() {
        UpdateResult apk = storeUpdate();
        apk.setUpdateMode(UpdateMode.APK);
        Updater.showResultDialog(host(), "New version: 3.6.0", ctx.getPackageName(), "", apk, false, 1);
        AlertDialog d = dialog();
        // getListView is null because APK mode offers no stores to pick from.
        assertNull(d.getListView());
        assertEquals("New version: 3.6.0\n\n" + ctx.getString(R.string.update_site_message),
                text(d, android.R.id.message));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(0L, prefs.getLong(Constants.UPDATE_PROMPT_SNOOZE_UNTIL, 0));
    }

    /**
     * Checks which update mode each app name gets, and how the user region decides whether the
     * region-only store is allowed.
     */
    @Test
    public void marketChoiceFollowsModeAndConfirmedRegion() {
        // Names match without regard to case: MD and lgta give STORE, while hrtt and null give
        // APK.
        assertEquals(UpdateMode.STORE, UpdateModeResolver.resolve("MD"));
        assertEquals(UpdateMode.STORE, UpdateModeResolver.resolve("lgta"));
        assertEquals(UpdateMode.APK, UpdateModeResolver.resolve("hrtt"));
        assertEquals(UpdateMode.APK, UpdateModeResolver.resolve(null));

        // An account's country counts only for the account that saved it.
        Updater.saveAccountCountry(ctx, " 42 ", "RU");
        assertTrue(Updater.resolveUserRegion(ctx, false, "42").isRuStoreAllowed());
        // Another account does not get account 42's saved country.
        assertFalse(Updater.resolveUserRegion(ctx, false, "43").isRuStoreAllowed());
        // A guest's region follows pref_country, also when it changes later.
        prefs.edit().putString("pref_country", "de").apply();
        UpdateUserRegion guest = Updater.resolveUserRegion(ctx, true, "");
        assertFalse(MarketUpdater.isMarketAllowed(ctx, UpdateMarket.RUSTORE, guest));
        prefs.edit().putString("pref_country", "ru").apply();
        // refreshUserRegion re-reads pref_country for a guest region made earlier, so changing it
        // to ru now allows the store.
        assertTrue(Updater.refreshUserRegion(ctx, guest).isRuStoreAllowed());
    }
}
