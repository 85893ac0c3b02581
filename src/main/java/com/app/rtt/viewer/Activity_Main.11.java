/*
 * Fetches the signed-in account's data from the server on a background task and applies it to the
 * main screen: server list, cached fallback answer, announcement notes, tariff limits, interface
 * language, title text, navigation menu and balance colour. getBalance starts the request, and all
 * processing happens in its delegate callback, which reads and writes the activity's fields and
 * preferences. A generation counter, the captured credentials and the accountAccessScreenOpen flag
 * make the callback drop stale answers. When the account's country differs from the app's stored
 * country, checkAndChangeCountry either asks the user or quietly saves the account's country code.
 */
package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.AccountAccess;
import com.app.lgtlogin.AccountInfoAccessTask;
import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.profile.ProfileViewModel;
import com.app.rtt.settings.MainSettingsFragment;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.NoteInfo;
import com.lib.customtools.NoteStat;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;

public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopParamsAdapter.OnItemClickListener {

    /**
     * Set from "notrack" of a successful answer and reset to 0 when that key is missing or null.
     */
    private int noTrack = 0;
    /**
     * Set from "chat" of a successful answer; a missing key keeps the previous value rather than
     * resetting it.
     */
    private int chat = 0;
    /**
     * Filled from "start" of a successful answer; a missing key keeps the old text, and likewise
     * for stopDate with "stop".
     */
    private String startDate = "";
    private String stopDate = "";

    private SharedPreferences settings;
    private NavigationView navigationView;
    private AlertDialog loginAlert;
    private TarifParams tarifParams;
    private int tarifType;
    private SharedPreferences.Editor settings_editor;
    private CardView errorCard;
    /**
     * Kept so that a note dialog still on screen is not opened a second time.
     */
    private BottomSheetDialog noteBottomDialog;

    /**
     * Parsed from the server answer; cleared when account access is rejected, and never left null
     * once a non-empty answer has been processed.
     */
    private Connection.Account account;

    /**
     * Title text built from the login, balance and currency; it falls back to the app name when
     * every part is hidden.
     */
    private String titleMessage;

    /**
     * The code here only ever sets this to true, so one activity instance opens at most one note
     * dialog from these answers.
     */
    private boolean isAlreadyShowing;
    /**
     * While true, getBalance starts nothing and callbacks still in flight discard their answers,
     * including the progress hide.
     */
    private boolean accountAccessScreenOpen;
    /**
     * Bumped once per checked request; each callback compares its captured value against it so
     * only the newest checked answer is applied.
     */
    private int accountAccessCheckGeneration;

    /**
     * With checkAccountAccess true it uses AccountInfoAccessTask and applies the access and
     * staleness guards; with false it uses the plain task, skips those guards and leaves the
     * generation counter untouched.
     */
    private void getBalance(boolean checkAccountAccess) {

        if (accountAccessScreenOpen) {

            return;

        }

        // A rejection already on record ends the call before any network request is made.
        if (checkAccountAccess && AccountAccess.isRejected(this)) {

            showAccountAccessFailure();

            return;

        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A request starts only when both credentials are stored and reg_state is at most 0; the
        // default of -1 passes, while reg_state 1 makes the call do nothing at all.
        int reg = sp.getInt("reg_state", -1);

        String login = sp.getString("pref_lgt_login", "");
        String passwd = sp.getString("pref_lgt_passwd", "");

        if (!login.equals("") && !passwd.equals("") && reg <= 0) {

            // Only the bad-request error is hidden, because a new request may resolve it; other
            // error messages stay on screen.
            if (errorCard != null && ((TextView)findViewById(R.id.error_message)).getText().toString().equals(getString(R.string.error_code_bad_request))) {
                errorCard.setVisibility(View.GONE);
            }
            // Example: two quick checked calls capture 1 and 2; if the answer for 1 arrives last,
            // its 1 no longer equals the field's 2 and it is dropped. Unchecked calls capture 0
            // and never reach that comparison.
            int generation = checkAccountAccess ? ++accountAccessCheckGeneration : 0;
            // Platform, login, password and domain are captured now so the callback can tell
            // whether the account was switched while the request was running.
            String platform = AccountAccess.platform(this);
            String domain = sp.getString("pref_domain", "");

            Connection.TaskAccountInfoThread taskAccountRequest = checkAccountAccess
                    ? new AccountInfoAccessTask(getApplicationContext())
                    : new Connection.TaskAccountInfoThread(getApplicationContext());
            taskAccountRequest.delegate = output -> {

                // Views and dialogs must not be touched after the activity is closing, so the
                // answer is dropped without hiding the progress.
                if (isFinishing() || isDestroyed() || accountAccessScreenOpen) {
                    return;
                }

                if (checkAccountAccess) {

                    // Ignore answers of outdated requests or of another account
                    if (generation != accountAccessCheckGeneration
                            || !AccountAccess.matches(this, platform, login, passwd)
                            || !domain.equals(sp.getString("pref_domain", ""))) {

                        return;

                    }

                    // A rejection can be recorded while the request is running, so it is checked
                    // again here and any earlier account object is cleared.
                    if (AccountAccess.isRejected(this)) {

                        account = null;
                        hideMainProgress("load_balance");
                        showAccountAccessFailure();
                        return;

                    }

                    // For checked requests, a JSON answer whose result is not 1000 stops here
                    // without touching the cache; for example {"result":1002} ends here, whereas
                    // the unchecked path would only log it further down.
                    if (output != null && output.trim().startsWith("{")) {

                        try {

                            if (new JSONObject(output).optInt("result", 0) != 1000) {

                                hideMainProgress("load_balance");
                                return;

                            }

                        } catch (JSONException e) {

                            // Malformed JSON is turned into an empty answer so that the cached
                            // copy below is used instead.
                            output = "";

                        }

                    }

                }

                if (output == null) {
                    output = "";
                }

                Logger.i("RTTViewer_Activity_Main", "Output: " + output, false);

                // An empty or non-JSON answer is replaced by the last answer stored for this
                // login; with no cache it stays empty and the bad-request error is shown at the
                // end.
                if (output.equals("") || !output.trim().startsWith("{")) {
                    output = settings.getString("last_req_" + login, "");
                }

                Logger.i("RTTViewer_Activity_Main", "Output after check: " + output, false);

                if (!output.equals("")) {

                    // The server list is taken from the answer before its result code is checked,
                    // so a cached answer also restores it.
                    App_Application.getInstance().setServers(output);
                    App_Application.getInstance().setDefaultServer(output);

                    // The answer is cached under the login, so each login keeps its own last
                    // answer for offline fallback.
                    settings_editor.putString("last_req_" + login, output).apply();

                    try {

                        // If parsing throws, the assignment is skipped and the field keeps the
                        // account from an earlier call, if there was one.
                        account = new Gson().fromJson(output, Connection.Account.class);

                    } catch (JsonSyntaxException e) {

                        Logger.e("RTTViewer_Activity_Main", e.toString(), true);

                    }

                    if (account == null) {

                        Logger.e("RTTViewer_Activity_Main", "Account is null. Create empty object", true);
                        account = new Connection.Account();

                    }

                    saveUpdateAccountCountryIfValid(account);

                    NoteInfo noteInfo = new NoteInfo();

                    // Notes are handled only when the answer carries a note and its app field is
                    // "0" or contains "md".
                    if (noteInfo.loadNote(output)) {

                        if (noteInfo.getApp().equals("0") || noteInfo.getApp().contains("md")) {

                            String notesString = sp.getString("notes_list", "");
                            NoteStat noteStat = null;

                            List<NoteStat> noteStats = new ArrayList<>();

                            if (!notesString.isEmpty()) {

                                // Per-note display stats are stored as a JSON list; an empty
                                // preference leaves the list empty.
                                noteStats.addAll(new Gson().fromJson(notesString, new TypeToken<ArrayList<NoteStat>>() {}.getType()));

                            }

                            if (noteStats.size() != 0) {

                                // Looks up the stats of this note by id; an unseen note starts at
                                // zero shows and a zero last-show time.
                                for (int i = 0; i < noteStats.size(); i++) {

                                    if (noteStats.get(i).getId() == noteInfo.getId()) {

                                        noteStat = noteStats.get(i);
                                        break;

                                    }

                                }

                            }

                            if (noteStat == null) {

                                noteStat = new NoteStat(noteInfo.getId(), 0, 0);

                            }

                            boolean repeat = false;
                            boolean period = false;

                            // The note is shown while its show counter is below the repeat limit
                            if (noteInfo.getRepeat() != 0) {

                                // Example: with a repeat limit of 3, a note shown twice is shown
                                // again and one shown three times is not; a limit of 0 means no
                                // limit.
                                if (noteInfo.getRepeat() == 0 || noteStat.getShowCount() >= noteInfo.getRepeat()) {

                                    repeat = false;

                                } else {

                                    repeat = true;

                                }

                            } else {

                                repeat = true;

                            }

                            if (repeat) {

                                Logger.v("RTTViewer_Activity_Main", "Note repeat state is " + repeat + ". Show counter = " + noteStat.getShowCount() + ". Repeat flag = " + noteInfo.getRepeat(), false);

                                // The period is given in minutes
                                if (noteInfo.getPeriod() != 0) {

                                    // Example: a period of 60 needs 3,600,000 ms since the last
                                    // show; a note never shown has a last-show time of 0, so the
                                    // wait is always met.
                                    if (noteInfo.getPeriod() == 0 || ((System.currentTimeMillis() - noteStat.getLastShowTime()) >= noteInfo.getPeriod() * 60 * 1000)) {

                                        period = true;

                                    }

                                } else {

                                    period = true;

                                }

                                if (period) {

                                    Logger.v("RTTViewer_Activity_Main", "Note period state is " + period + ". Last show time period = " + noteStat.getLastShowTime() + ". Period time flag = " + noteInfo.getPeriod(), false);

                                }

                            }

                            // Both the count limit and the wait must pass, and no note may have
                            // been opened from this activity yet.
                            if (repeat && period && !isAlreadyShowing) {

                                if (noteBottomDialog == null || !noteBottomDialog.isShowing()) {

                                    noteBottomDialog = CustomTools.showNoteMessageDialog(this, noteInfo);

                                    isAlreadyShowing = true;

                                    // Notes of type 6 or 2 close the login dialog
                                    if (noteInfo.getType() == 6 || noteInfo.getType() == 2) {

                                        if (loginAlert != null && loginAlert.isShowing()) {

                                            loginAlert.dismiss();

                                        }

                                    }

                                    // The count and the time are updated before saving so the next
                                    // answer sees this show.
                                    noteStat.incrementShowCount();
                                    noteStat.setNow();

                                    // The stored list is replaced by this note's stats alone, so
                                    // stats of other note ids are not kept in the saved list.
                                    noteStats.clear();
                                    noteStats.add(noteStat);

                                    if (noteStats.size() != 0) {

                                        sp.edit().putString("notes_list", new Gson().toJson(noteStats)).apply();

                                    } else {

                                        sp.edit().putString("notes_list", "").apply();

                                    }

                                } else {

                                    // When a note dialog is already up, the login dialog is shown
                                    // instead of a second note.
                                    if (loginAlert != null) {

                                        loginAlert.show();

                                    }

                                }

                            } else {

                                // A note that is not yet due lets the login dialog appear as
                                // usual.
                                if (loginAlert != null) {

                                    loginAlert.show();

                                }

                            }

                        }

                    }

                    // A JSON error here skips the remaining screen updates but still reaches the
                    // progress hide at the end.
                    try {

                        Logger.d("RTTViewer_Activity_Main", "Load account finished", false);

                        JSONObject object = new JSONObject(output);

                        if (object.getString("result").equals("1000")) {

                            // Created lazily on the first successful answer and reused by later
                            // calls.
                            if (tarifParams == null) {

                                tarifParams = new TarifParams(getApplicationContext());

                            }

                            // The deny flags are read before the new tariff is applied so that
                            // only a switch from allowed to denied changes the locale; if English
                            // was already denied, the preference is rewritten but the activity is
                            // not recreated again.
                            boolean isDenyEnglish = tarifParams.isDenyEnglishLanguage();
                            boolean isDenyRussian = tarifParams.isDenyRussianLanguage();

                            tarifParams.setParamsFromJson(output);

                            String defaultCountry = settings.getString("pref_country", "ru");

                            // Compared without case, so "RU" and "ru" count as the same country.
                            if (!defaultCountry.equalsIgnoreCase(account.getCountry())) {

                                String appCountryList = sp.getString("country_request_list", "");

                                if (!appCountryList.isEmpty()) {

                                    Logger.d("RTTViewer_Activity_Main", "Country list not empty", false);

                                    checkAndChangeCountry(defaultCountry, appCountryList);

                                } else {

                                    Logger.d("RTTViewer_Activity_Main", "Country list is empty", false);

                                    ProfileViewModel profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

                                    // The observer rereads the stored country list rather than
                                    // using the emitted list, and acts only once that preference
                                    // is non-empty.
                                    profileViewModel.getCountryList().observe(this, countries -> {

                                        if (countries != null && countries.size() != 0) {

                                            String appCountries = sp.getString("country_request_list", "");

                                            if (!appCountries.isEmpty()) {

                                                Logger.d("RTTViewer_Activity_Main", "Country list loaded", false);

                                                checkAndChangeCountry(defaultCountry, appCountries);

                                            }

                                        }

                                    });

                                    // The country list is loaded on a separate thread; the
                                    // observer above handles the result.
                                    new Thread(profileViewModel::getCountry).start();

                                }

                            }

                            if (tarifParams.isDenyEnglishLanguage()) {

                                this.getResources().getConfiguration().locale.getLanguage();

                                // Written with commit so the language value is saved before
                                // recreate rebuilds the activity and reads it.
                                sp.edit().putString("pref_language", "2").commit();

                                if (!isDenyEnglish) {

                                    Commons.setLocale(Activity_Main.this, 2);
                                    MainSettingsFragment.set_web_param_table(Activity_Main.this);
                                    setRewriteWebParams();
                                    recreate();

                                }

                            }

                            if (tarifParams.isDenyRussianLanguage()) {

                                this.getResources().getConfiguration().locale.getLanguage();

                                // Same as the English case: the language is saved synchronously
                                // before the locale switch and the recreate.
                                sp.edit().putString("pref_language", "1").commit();

                                if (!isDenyRussian) {

                                    Commons.setLocale(Activity_Main.this, 1);
                                    MainSettingsFragment.set_web_param_table(Activity_Main.this);
                                    setRewriteWebParams();
                                    recreate();

                                }

                            }

                            checkEnabledLanguage();

                            // Logins containing "*" get balance texts without the currency from
                            // "vlt"; other logins get the currency appended.
                            if (!sp.getString("pref_lgt_login", "").equals("") && sp.getString("pref_lgt_login", "").contains("*")) {

                                if (tarifParams.isHideFinance() || tarifParams.isHideAccount()) {

                                    String header = "";

                                    // When the account is hidden, the title holds only the
                                    // balance, and only if finance is shown and the balance is
                                    // visible; if nothing is left, the app name is used.
                                    if (!tarifParams.isHideAccount()) {

                                        header += getString(R.string.nav_account_name) + " " + login;

                                    } else {

                                        if (!tarifParams.isHideFinance()) {

                                            if (tarifParams.isBalanceVisible()) {

                                                header += " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ";

                                            }

                                        }

                                    }

                                    if (header.length() > 0) {

                                        titleMessage = header;

                                    } else {

                                        titleMessage = getString(R.string.app_name);

                                    }

                                } else {

                                    // Example: login "demo" with a visible balance gives account
                                    // label, "demo", balance label and balance value separated by
                                    // spaces.
                                    if (tarifParams.isBalanceVisible()) {

                                        titleMessage = getString(R.string.nav_account_name) + " " + login + " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ";

                                    } else {

                                        titleMessage = getString(R.string.nav_account_name) + " " + login;

                                    }

                                }

                            } else {

                                if (tarifParams.isHideFinance() || tarifParams.isHideAccount()) {

                                    String header = "";

                                    if (!tarifParams.isHideAccount()) {

                                        header += getString(R.string.nav_account_name) + " " + login;

                                    } else {

                                        if (!tarifParams.isHideFinance()) {

                                            if (tarifParams.isBalanceVisible()) {

                                                header += " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " " + object.getString("vlt");

                                            }

                                        }

                                    }

                                    if (header.length() > 0) {

                                        titleMessage = header;

                                    } else {

                                        titleMessage = getString(R.string.app_name);

                                    }

                                } else {

                                    if (tarifParams.isBalanceVisible()) {

                                        titleMessage = getString(R.string.nav_account_name) + " " + login + " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " " + object.getString("vlt");

                                    } else {

                                        titleMessage = getString(R.string.nav_account_name) + " " + login;

                                    }

                                }

                            }

                            Menu menu = navigationView.getMenu();

                            // The name item always shows the login first and is replaced by the
                            // quit text further down when the account is hidden.
                            menu.findItem(R.id.nav_name).setTitle(getString(R.string.nav_account_name) + " " + login);

                            MenuItem item = menu.findItem(R.id.nav_tarif);

                            if (tarifParams.isHideSettings()) {

                                menu.findItem(R.id.nav_device).setVisible(false);

                            }

                            // The tariff item is disabled for hosting accounts and enabled again
                            // otherwise, so a reused menu is reset on every answer.
                            if (isHostingAccount()) {

                                item.setEnabled(false);

                            } else {

                                item.setEnabled(true);

                            }

                            updateVisibleDeviceAlert();

                            if (tarifParams.isHideAccount()) {

                                menu.findItem(R.id.nav_name).setTitle(getString(R.string.quit_account));

                            }

                            // Logins containing "*" show "-" as the tariff name; others show
                            // "tarname" from the answer.
                            if (!sp.getString("pref_lgt_login", "").equals("") && sp.getString("pref_lgt_login", "").contains("*")) {

                                item.setTitle(getString(R.string.nav_account_tarif) + " " + "-");

                            } else {

                                item.setTitle(getString(R.string.nav_account_tarif) + " " + object.getString("tarname"));

                            }

                            item.setVisible(true);

                            // The tariff type is stored before the zone states are refreshed.
                            tarifType = tarifParams.getTarifType();

                            updateZoneTariffState();

                            updateInfoZoneTariffState(getWindow().getDecorView());

                            if (!object.isNull("notrack")) {

                                noTrack = object.getInt("notrack");

                            } else {

                                noTrack = 0;

                            }

                            if (!object.isNull("chat")) {

                                chat = object.getInt("chat");

                            }

                            if (!object.isNull("start")) {

                                startDate = object.getString("start");

                            }

                            if (!object.isNull("stop")) {

                                stopDate = object.getString("stop");

                            }

                            MenuItem balanceItem = menu.findItem(R.id.nav_balance);
                            MenuItem financeItem = menu.findItem(R.id.nav_finance);

                            TextView headerBalance = findViewById(R.id.account_balance_info_text);

                            // The first two branches do the same thing, so the finance item is
                            // visible whenever a login is stored.
                            if (!sp.getString("pref_lgt_login", "").equals("") && sp.getString("pref_lgt_login", "").contains("*")) {

                                financeItem.setVisible(true);

                            } else if (!sp.getString("pref_lgt_login", "").equals("")) {

                                financeItem.setVisible(true);

                            } else {

                                financeItem.setVisible(false);

                            }

                            // The balance is green while it covers more than three days of the tariff
                            if (!sp.getString("pref_lgt_login", "").equals("") && sp.getString("pref_lgt_login", "").contains("*")) {

                                if (!tarifParams.isHideFinance()) {

                                    if (tarifParams.isBalanceVisible()) {

                                        balanceItem.setTitle(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ");
                                        headerBalance.setText(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ");

                                        // Example: a tariff cost of 300 gives 300 / 30 * 3 = 30,
                                        // so a balance of 30 is red and 30.01 is green; the cast
                                        // to double keeps the fraction.
                                        if (tarifParams.getBalance() > ((double) tarifParams.getTarifCost() / 30) * 3) {

                                            headerBalance.setTextColor(getResources().getColor(R.color.colorGreen));

                                        } else {

                                            headerBalance.setTextColor(getResources().getColor(R.color.colorRed));

                                        }

                                        balanceItem.setVisible(true);

                                    } else {

                                        balanceItem.setVisible(false);

                                    }

                                } else {

                                    balanceItem.setVisible(false);

                                }

                            } else {

                                if (!tarifParams.isHideFinance()) {

                                    if (tarifParams.isBalanceVisible()) {

                                        balanceItem.setTitle(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " " + object.getString("vlt"));
                                        headerBalance.setText(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " " + object.getString("vlt"));

                                        // Same three-day threshold as above, with the currency
                                        // from "vlt" added to both texts.
                                        if (tarifParams.getBalance() > ((double) tarifParams.getTarifCost() / 30) * 3) {

                                            headerBalance.setTextColor(getResources().getColor(R.color.colorGreen));

                                        } else {

                                            headerBalance.setTextColor(getResources().getColor(R.color.colorRed));

                                        }

                                        balanceItem.setVisible(true);

                                    } else {

                                        balanceItem.setVisible(false);

                                    }

                                } else {

                                    balanceItem.setVisible(false);

                                }

                            }

                            // Denied payment disables the balance item even when it is visible.
                            if (tarifParams.isDenyPay()) {

                                balanceItem.setEnabled(false);

                            }

                        } else if (object.getString("result").equals("1002")) {

                            // Results 1002, 1003 and 1004 are only logged; the menu and title keep
                            // their earlier state.
                            Logger.i("RTTViewer_Activity_Main", "result is 1002", false);

                        } else if (object.getString("result").equals("1003")) {

                            Logger.i("RTTViewer_Activity_Main", "result is 1003", false);

                        } else if (object.getString("result").equals("1004")) {

                            Logger.i("RTTViewer_Activity_Main", "result is 1004", false);

                        }

                    } catch (JSONException e) {

                        Logger.e("RTTViewer_Activity_Main", e.toString(), true);

                    }

                } else {

                    // Reached only when neither the server nor the cache gave an answer.
                    showErrorMessage(getString(R.string.error_code_bad_request), "RTTViewer_Activity_Main");

                }

                // Runs after every processed answer, including JSON errors and the note handling
                // above.
                hideMainProgress("load_balance");

            };

            // Sends the credentials with the current locale; the callback above runs when the task
            // delivers its output.
            taskAccountRequest.setParams(login, passwd, Commons.getCurrentLocale(getApplicationContext())).start();

        }

    }

    /**
     * Resolves the account's country code and the app's default country code to names in the
     * stored list; if either code is not in the list, nothing happens.
     */
    private void checkAndChangeCountry(String defCountry, String appCountryList) {

        account.getVlt();

        String appCountry = "";
        String appCode = "";
        String defCountryCode = "";
        String defCurrency = "";

        List<Country> countries = Country.getAllCountryFromJson(appCountryList);

        // The loop does not stop at a match, so with duplicate codes the last matching entry wins.
        for (int i = 0; i < countries.size(); i++) {

            if (countries.get(i).getCode().equalsIgnoreCase(account.getCountry())) {

                appCountry = countries.get(i).getCountry();
                appCode = countries.get(i).getCode();

            }

            if (countries.get(i).getCode().equalsIgnoreCase(defCountry)) {

                defCountryCode = countries.get(i).getCountry();
                defCurrency = countries.get(i).getDefaultCurrency();

            }

        }

        if (!defCountryCode.isEmpty() && !appCountry.isEmpty()) {

            // Computed now so the dialog's button handlers use the hosting state at the time of
            // the check.
            boolean hosting = isHostingAccount();

            if (settings.getBoolean("check_country", true)) {

                // The loop reassigns its variables, so final copies are made for the button
                // lambdas to capture.
                String currency = defCurrency;
                String country = appCountry;
                String code = appCode;

                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.warning_title)
                        .setMessage(getString(R.string.country_change_account, defCountryCode, appCountry))
                        .setPositiveButton(R.string.yes, (dialog, which) -> showBalanceDialog(defCountry, currency, country, code, hosting))
                        .setNegativeButton(R.string.no, (dialog, which) -> showAppCountryChangeDialog(country, code))
                        .setCancelable(false)
                        .show();

                // The flag is cleared as soon as the dialog is shown, so the question is asked
                // only once; later mismatches take the silent branch.
                settings_editor.putBoolean("check_country", false).commit();

            } else {

                // Without a prompt, the account's country code becomes the app's stored country.
                settings_editor.putString("pref_country", appCode).commit();

            }

        }

    }

}
