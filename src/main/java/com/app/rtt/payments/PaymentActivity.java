/*
 * Starts an account top-up and follows it until payment. The pay button checks the sum and the
 * network, then asks payment.php on a worker thread to create an order. On success the order id is
 * kept and the order's url opens in a browser. Each onResume with an order waiting asks
 * payment.php for its status and shows paid, not paid or an error. A paid order clears the id and
 * shows the balance from the answer, and every result reaches the views through runOnUiThread.
 */
package com.app.rtt.payments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Tops up the account balance. The sum goes to the billing as an order, whose payment page opens
 * in the browser; back on this screen the order's state is asked, and the balance changes only
 * once the billing reports the order paid.
 */
public class PaymentActivity extends AppCompatActivity {

    private final String Tag = "PaymentActivity";
    private SharedPreferences preferences;
    private TextView balanceText;
    private TextView statusText;
    private View progress;
    /**
     * Empty means no order is waiting. It is set when an order is made and cleared once that order
     * is paid, so onResume asks only while an order waits.
     */
    private String orderId = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.payment_activity_layout);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.payment_title);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        balanceText = findViewById(R.id.balance_text);
        statusText = findViewById(R.id.status_text);
        progress = findViewById(R.id.progress);
        TextInputLayout sumLayout = findViewById(R.id.sum_layout);
        TextInputEditText sumEdit = findViewById(R.id.sum_edit);
        Button payButton = findViewById(R.id.pay_button);

        TarifParams tarifParams = new TarifParams(this);
        // The balance shown at start comes from TarifParams; only a paid order's answer replaces
        // it.
        balanceText.setText(getString(R.string.my_account_balance, tarifParams.getBalance() + " " + tarifParams.getCurrency()));
        sumLayout.setSuffixText(tarifParams.getCurrency());

        payButton.setOnClickListener(v -> {
            float sum = 0;
            try {
                // An empty or non-numeric field gives 0, which triggers the sum error.
                // Float.parseFloat takes no comma, so "1,5" also fails, and "-5" is stopped by the
                // check below.
                sum = Float.parseFloat(sumEdit.getText().toString().trim());
            } catch (NumberFormatException e) {
                sum = 0;
            }
            if (sum <= 0) {
                sumLayout.setError(getString(R.string.payment_sum_error));
                return;
            }
            sumLayout.setError(null);
            if (!CustomTools.haveNetworkConnection(this, Tag)) {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
                return;
            }
            progress.setVisibility(View.VISIBLE);
            // For example, 100 is sent as "100.0", the float's string form.
            final String sumText = String.valueOf(sum);
            new Thread(() -> {
                JSONObject answer = request("create", "sum", sumText);
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    // Result 1000 means success here and in the status answer.
                    if (answer != null && answer.optInt("result") == 1000) {
                        orderId = answer.optString("id");
                        statusText.setText(R.string.payment_wait);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(answer.optString("url"))));
                    } else {
                        // With no answer the error shows an empty code; otherwise it shows the
                        // answer's result value.
                        statusText.setText(getString(R.string.payment_error, answer == null ? "" : answer.optString("result")));
                    }
                });
            }).start();
        });
    }

    /**
     * Asks the billing for the state of the order made on this screen, each time the screen comes
     * back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // There is nothing to ask when no order was made or the last one was paid, which also
        // covers the screen's first show.
        if (orderId.isEmpty()) return;
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            JSONObject answer = request("status", "id", orderId);
            runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                if (answer == null || answer.optInt("result") != 1000) {
                    statusText.setText(getString(R.string.payment_error, answer == null ? "" : answer.optString("result")));
                } else if (answer.optInt("paid") == 1) {
                    orderId = "";
                    statusText.setText(R.string.payment_done);
                    balanceText.setText(getString(R.string.my_account_balance, answer.optString("balance") + " " + answer.optString("vlt")));
                } else {
                    // The id stays, so the next return to the screen asks again.
                    statusText.setText(R.string.payment_not_paid);
                }
            });
        }).start();
    }

    /**
     * Each call sends the action, the login and the MD5 of the stored password, plus one key: the
     * sum for create, the id for status. Any failure, whether a network error or an answer that
     * isn't JSON, returns null, which both callers show as an error.
     */
    private JSONObject request(String act, String key, String value) {
        Map<String, String> postData = new HashMap<>();
        postData.put("act", act);
        postData.put("username", preferences.getString("pref_lgt_login", ""));
        postData.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        postData.put(key, value);
        try {
            return new JSONObject(HttpTools.get_https_post_response(this, WebApi.getHttpsApiDomainPath(this) + "/payment.php", postData));
        } catch (Exception e) {
            return null;
        }
    }
}
