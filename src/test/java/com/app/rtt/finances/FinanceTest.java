/*
 * Exercises the finance screens for the alice account against the server state: month totals and
 * period, organisation details, invoice and act lists, saved charge files, a top-up, a tariff
 * change, and the checks before a top-up. Before each test, the earlier application is dropped, a
 * new server State is taken, and the login and password are stored. Tests act on views, run the
 * main looper, then wait on views or view model fields; account JSON is changed inside
 * synchronized(state), the lock alice() also takes.
 */
package com.app.rtt.finances;

import static com.app.lgtlogin.AccountScreens.prefs;
import static com.app.lgtlogin.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.AccountScreens;
import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;


import java.io.File;

import standin.server.State;

@RunWith(RobolectricTestRunner.class)
public class FinanceTest {
    /**
     * Server state for this test; account data is reached through alice().
     */
    private State state;

    @Before
    public void signIn() {
        AccountScreens.forgetEarlierApplication();
        state = AccountScreens.server();
        prefs("pref_lgt_login", "alice", "pref_lgt_passwd", "alice-pass");
    }

    private JsonObject alice() {
        // Takes the same lock the tests hold while changing the account's JSON.
        synchronized (state) {
            return state.account("alice");
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void positive(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The current month's (empty) load ends first, so it can't overwrite a month chosen later. */
    private static FinanceActivity finances() {
        FinanceActivity activity = Robolectric.buildActivity(FinanceActivity.class).setup().get();
        // no_debit is the text once the current month's load has finished empty.
        waitFor(() -> text(activity, R.id.debit_text).equals(activity.getString(R.string.no_debit)));
        return activity;
    }

    /** The finance documents and the month picker's "yyyy-MM" period: the month's totals, the organisation saved, an invoice deleted. */
    @Test
    public void financeDocuments() {
        FinanceActivity activity = finances();
        activity.findViewById(R.id.debit_credit_button).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup pickers = (ViewGroup) shadowOf(picker).getView();
        ((NumberPicker) pickers.getChildAt(0)).setValue(5);
        ((NumberPicker) pickers.getChildAt(1)).setValue(2025);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ViewModelProvider with the activity as owner returns the model instance the activity
        // uses.
        assertEquals("2025-06", new ViewModelProvider(activity).get(FinanceViewModel.class).getFinancePeriod());
        // Sums are written in the app language's number format.
        waitFor(() -> text(activity, R.id.debit_text).equals(String.format("%.2f RUB", 1000f)));
        assertEquals(String.format("%.2f RUB", 10f), text(activity, R.id.credit_text));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 1 is the organisation form, filled from the server when loaded.
        waitFor(() -> text(activity, R.id.org_name_edit).equals("Alice Logistics LLC"));
        ((TextView) activity.findViewById(R.id.city_edit)).setText("Kazan");
        // The agreement box is ticked before save is pressed.
        activity.findViewById(R.id.agree_check).performClick();
        activity.findViewById(R.id.save_button).performClick();
        // Waits until the server's company record holds the new city.
        waitFor(() -> State.str(alice().getAsJsonObject("company"), "city").equals("Kazan"));

        synchronized (state) {
            // the billing's word that the first invoice is paid, its sum counted already
            JsonObject paid = alice().getAsJsonArray("invoices").get(0).getAsJsonObject();
            paid.addProperty("paid", 1);
            paid.addProperty("credited", 1);
        }
        activity.findViewById(R.id.invoice_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.payments_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Measure and layout make the list create view holders for positions 0 and 1.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Only the unpaid invoice (the second) offers delete.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menu).performClick();
        // Menu item id 2 is the delete entry; the paid invoice's menu has none.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the delete item, then confirms the dialog.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        positive(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The server's invoice array lost the deleted one.
        assertEquals(1, alice().getAsJsonArray("invoices").size());

        // The receipt opens without the login and password hash in its address.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView receipt = activity.findViewById(R.id.webview);
        // String.valueOf keeps the check working if no URL was loaded.
        assertFalse(String.valueOf(shadowOf(receipt).getLastLoadedUrl()).contains("passmd"));
    }

    /** A month's acts come whole: an invoice list seen before, with pages to come, asks them for no further page. */
    @Test
    public void actsListIsNotPagedByTheInvoiceList() {
        synchronized (state) {
            // Adds ten copies of the first invoice (numbers 200 to 209) and ten of the first act
            // (60 to 69, dated 2025-06-30).
            JsonArray invoices = alice().getAsJsonArray("invoices"), acts = alice().getAsJsonArray("acts");
            for (int i = 0; i < 10; i++) {
                JsonObject invoice = invoices.get(0).getAsJsonObject().deepCopy();
                invoice.addProperty("number", String.valueOf(200 + i));
                invoices.add(invoice);
                JsonObject act = acts.get(0).getAsJsonObject().deepCopy();
                act.addProperty("number", String.valueOf(60 + i));
                act.addProperty("date", "2025-06-30");
                acts.add(act);
            }
        }
        FinanceActivity activity = finances();
        FinanceViewModel model = new ViewModelProvider(activity).get(FinanceViewModel.class);
        // Sets the period directly rather than through the picker.
        model.setFinancePeriod("2025-06");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.invoice_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The invoice list shows 10 of the 11 invoices, so a further page remains.
        waitFor(() -> model.getInvoicesData().getValue() != null && model.getInvoicesData().getValue().invoices.size() == 10);
        // Leaves the invoice list before opening the acts.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.act_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.payments_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.measure(0, 0);
        // A 5000-pixel height binds all ten rows at once, so the list reaches its end as it would
        // on scrolling.
        list.layout(0, 0, 1000, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // isLoading false: showing the acts started no further page load.
        assertFalse(model.isLoading);
    }

    /**
     * The month's charges saved as CSV are listed by the history screen; a row deleted
     * from its menu while another is selected leaves the selection on the chosen file.
     */
    @Test
    public void savedChargesAreListed() {
        FinanceActivity activity = finances();
        new ViewModelProvider(activity).get(FinanceViewModel.class).setFinancePeriod("2025-06");
        activity.findViewById(R.id.credit_history_card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = activity.findViewById(R.id.payments_recycler_view);
        // The history screen shows the two charges of June.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        activity.findViewById(R.id.save_button).performClick();
        SystemClock.sleep(10); // a later save, another file name
        activity.findViewById(R.id.save_button).performClick();
        activity.findViewById(R.id.filter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView files = activity.findViewById(R.id.files_recycle_view);
        waitFor(() -> files.getAdapter() != null && files.getAdapter().getItemCount() == 2);
        // Saved files are named after the period.
        assertTrue(((HistoryAdapter) files.getAdapter()).getItem(0).getName().startsWith("payments_2025-06_"));
        files.measure(0, 0);
        files.layout(0, 0, 1000, 2000);
        // The file at position 1 is the one selected below.
        File chosen = ((HistoryAdapter) files.getAdapter()).getItem(1);
        // A long click selects the file at position 1.
        files.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menu).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
        positive(AlertDialog.BUTTON_POSITIVE);
        // delete_button deletes the selected files, after a confirmation.
        activity.findViewById(R.id.delete_button).performClick();
        positive(AlertDialog.BUTTON_POSITIVE);
        assertFalse("the selected file is deleted", chosen.exists());
    }

    /** The order stays unpaid and the balance as it was, until test code marks it paid. */
    @Test
    public void topUpTakesNoMoneyUntilTheBillingSaysPaid() {
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class).setup();
        PaymentActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.sum_edit)).setText("250");
        activity.findViewById(R.id.pay_button).performClick();
        waitFor(() -> text(activity, R.id.status_text).equals(activity.getString(R.string.payment_wait)));
        // The pay button opens the billing page; its address is checked by prefix.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("https://billing.example/devgetbill.php?l=103"));
        // A pause and resume makes the screen check the order again.
        controller.pause().resume();
        waitFor(() -> text(activity, R.id.status_text).equals(activity.getString(R.string.payment_not_paid)));
        // The balance is held in hundredths: 50000 is 500.00, unchanged while unpaid.
        assertEquals(50000, alice().getAsJsonObject("info").get("balance").getAsLong());

        synchronized (state) {
            // Index 2 is the invoice this top-up created, after the two already on the account.
            alice().getAsJsonArray("invoices").get(2).getAsJsonObject().addProperty("paid", 1);
        }
        controller.pause().resume();
        waitFor(() -> text(activity, R.id.status_text).equals(activity.getString(R.string.payment_done)));
        assertTrue(text(activity, R.id.balance_text).contains("750.0 RUB"));
        // 50000 plus 250 × 100 gives 75000, shown as 750.0 RUB.
        assertEquals(75000, alice().getAsJsonObject("info").get("balance").getAsLong());
    }

    /** The tariffs are listed with the current one checked; the chosen one becomes the account's. */
    @Test
    public void tariffChange() {
        TariffChangeActivity activity = Robolectric.buildActivity(TariffChangeActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.tariff_group);
        // Three tariffs are listed; each radio button's id is its tariff id, so 6 is the current
        // one.
        waitFor(() -> group.getChildCount() == 3);
        assertEquals(6, group.getCheckedRadioButtonId());
        // Chooses tariff 7, confirmed by the dialog after change_button.
        group.check(7);
        activity.findViewById(R.id.change_button).performClick();
        positive(AlertDialog.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Business", State.str(alice().getAsJsonObject("info"), "tarname"));
        // The chosen tariff id is stored locally as well.
        assertEquals(7, new TarifParams(activity).getTarifId());
    }

    /** The balance card's top-up gates: no login, a "*" login and an app-password account are refused. */
    @Test
    public void topUpGates() {
        // With no login stored, the card shows the adddevice_answ_1003 toast.
        prefs("pref_lgt_login", "", "pref_lgt_passwd", "");
        FinanceActivity activity = Robolectric.buildActivity(FinanceActivity.class).setup().get();
        View card = activity.findViewById(R.id.balance_card);
        card.performClick();
        assertEquals(activity.getString(R.string.adddevice_answ_1003), ShadowToast.getTextOfLatestToast());
        // A login containing "*" gets a dialog instead.
        prefs("pref_lgt_login", "alice*bob");
        card.performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        // An app-password account starts nothing from the card.
        prefs("pref_lgt_login", "alice", "apppass", 1);
        card.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With apppass 0 the card opens PaymentActivity.
        prefs("apppass", 0);
        card.performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An app-password account enters finances with the account password it just typed: kept with
     * its time for the drawer's ten minutes, and used for the finance calls.
     */
    @Test
    public void appPasswordAccountUsesTheEnteredPassword() {
        // The stored password "app-only" is not the account password that is typed.
        prefs("apppass", 1, "pref_lgt_passwd", "app-only");
        ComponentActivity main = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        // Opens finances with the typed password through a launcher registered on main's registry.
        FinanceActivity.startActivity(main, "alice-pass", main.getActivityResultRegistry()
                .register("finance", new ActivityResultContracts.StartActivityForResult(), result -> { }));
        // The typed password is kept under temp_pass_finance.
        assertEquals("alice-pass", AccountScreens.pref("temp_pass_finance"));
        // A model built outside the activity still gets company info while the stored password is
        // "app-only".
        FinanceViewModel model = new FinanceViewModel(RuntimeEnvironment.getApplication());
        model.loadCompanyInfo();
        waitFor(() -> model.getCompanyInfo().getValue() != null);
    }
}
