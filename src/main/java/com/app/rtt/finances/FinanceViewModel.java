package com.app.rtt.finances;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared by the finance screens of one activity: the chosen month, the month's charges and
 * top-ups, the invoices, acts and certificates, the organisation's details and the saved finance
 * files. Every server call is a form POST to the finance script with an "act"; its answer is JSON
 * whose "result" is 1000 on success. A call that gets no answer reports -1.
 */
public class FinanceViewModel extends AndroidViewModel {

    private final String Tag = "FinanceViewModel";

    /**
     * Selection state of the saved-files list, kept here so it outlives the list's views.
     */
    public boolean fileSelectMode = false;
    public ArrayList<Integer> fileSelected = new ArrayList<>();
    /**
     * Set by the document list while a further page is requested.
     */
    public boolean isLoading = false;

    private String financePeriod = "";
    private String savedPeriod = "";
    private String invoiceMonth = "";
    private boolean sendFlag = false;

    private final MutableLiveData<ArrayList<Payment>> paymentsData = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Refilling>> refillingsData = new MutableLiveData<>();
    private final MutableLiveData<InvoiceResult> invoicesData = new MutableLiveData<>();
    private final MutableLiveData<ActResult> actsData = new MutableLiveData<>();
    private final MutableLiveData<CertificateResult> certificatesData = new MutableLiveData<>();
    private final MutableLiveData<Integer> deleteInvoiceResult = new MutableLiveData<>();
    private final MutableLiveData<Company> companyInfo = new MutableLiveData<>();
    private final MutableLiveData<SaveResult> saveCompanyData = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<File>> historyFiles = new MutableLiveData<>();
    private final MutableLiveData<Boolean> clearSelectedMode = new MutableLiveData<>();

    public static class InvoiceResult {
        public int result;
        public ArrayList<Invoice> invoices = new ArrayList<>();
    }

    public static class ActResult {
        public int result;
        public ArrayList<Act> acts = new ArrayList<>();
    }

    public static class CertificateResult {
        public int result;
        public ArrayList<Certificate> certificates = new ArrayList<>();
    }

    public static class SaveResult {
        public int result;
    }

    public FinanceViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The folder of saved finance files: "Finance" in the app folder.
     */
    public static File getFinanceFolder(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new File(preferences.getString("pref_app_folder", Commons.getAppPath(context)), "Finance");
    }

    public String getFinancePeriod() {
        return financePeriod;
    }

    public void setFinancePeriod(String financePeriod) {
        this.financePeriod = financePeriod;
    }

    /**
     * Remembers the month before a document or history screen opens; restorePeriod puts it back
     * when that screen goes, whatever month was picked there.
     */
    public void savePeriod() {
        savedPeriod = financePeriod;
    }

    public void restorePeriod() {
        financePeriod = savedPeriod;
    }

    public boolean isSendFlag() {
        return sendFlag;
    }

    public void setSendFlag(boolean sendFlag) {
        this.sendFlag = sendFlag;
    }

    public MutableLiveData<ArrayList<Payment>> getPaymentsData() {
        return paymentsData;
    }

    public MutableLiveData<ArrayList<Refilling>> getRefillingsData() {
        return refillingsData;
    }

    public MutableLiveData<InvoiceResult> getInvoicesData() {
        return invoicesData;
    }

    public MutableLiveData<ActResult> getActsData() {
        return actsData;
    }

    public MutableLiveData<CertificateResult> getCertificatesData() {
        return certificatesData;
    }

    public MutableLiveData<Integer> getDeleteInvoiceResult() {
        return deleteInvoiceResult;
    }

    public MutableLiveData<Company> getCompanyInfo() {
        return companyInfo;
    }

    public MutableLiveData<SaveResult> getSaveCompanyData() {
        return saveCompanyData;
    }

    public MutableLiveData<ArrayList<File>> getHistoryFiles() {
        return historyFiles;
    }

    public MutableLiveData<Boolean> getClearSelectedMode() {
        return clearSelectedMode;
    }

    /**
     * Sums of the loaded charges per currency.
     */
    public HashMap<String, Float> getTotalCost() {
        return total(paymentsData.getValue());
    }

    public HashMap<String, Float> getTotalRefillings() {
        return total(refillingsData.getValue());
    }

    private HashMap<String, Float> total(ArrayList<? extends Payment> list) {
        HashMap<String, Float> total = new HashMap<>();
        if (list != null) {
            for (Payment payment : list) {
                Float sum = total.get(payment.getCurrency());
                total.put(payment.getCurrency(), (sum == null ? 0 : sum) + payment.getSum());
            }
        }
        return total;
    }

    /**
     * Loads the month's charges and top-ups. A failed load gives empty lists.
     */
    public void reload(String month) {
        new Thread(() -> {
            JsonObject payments = request("payments", "month", month);
            JsonObject refillings = request("refillings", "month", month);
            paymentsData.postValue(list(payments, "payments", new TypeToken<ArrayList<Payment>>(){}.getType()));
            refillingsData.postValue(list(refillings, "refillings", new TypeToken<ArrayList<Refilling>>(){}.getType()));
        }).start();
    }

    /**
     * With update set, or for another month, the first page is loaded; otherwise the page after
     * the last one loaded is added to the list. When all pages are there, the list is posted again
     * as it is.
     */
    public void loadInvoice(String month, boolean update) {
        InvoiceResult old = invoicesData.getValue();
        int page = 1;
        if (!update && month.equals(invoiceMonth) && old != null && old.result == 1000 && old.invoices.size() != 0) {
            Invoice last = old.invoices.get(old.invoices.size() - 1);
            if (last.isMonthLoaded()) {
                invoicesData.setValue(old);
                return;
            }
            page = last.getPage() + 1;
        }
        invoiceMonth = month;
        final int loadPage = page;
        new Thread(() -> {
            JsonObject answer = request("invoices", "month", month, "page", String.valueOf(loadPage));
            InvoiceResult result = new InvoiceResult();
            result.result = code(answer);
            if (loadPage > 1 && old != null) {
                result.invoices.addAll(old.invoices);
            }
            ArrayList<Invoice> invoices = list(answer, "invoices", new TypeToken<ArrayList<Invoice>>(){}.getType());
            for (Invoice invoice : invoices) {
                invoice.setPage(loadPage, answer.has("pages") ? answer.get("pages").getAsInt() : loadPage);
            }
            result.invoices.addAll(invoices);
            invoicesData.postValue(result);
        }).start();
    }

    public void loadActs(String month, boolean update) {
        new Thread(() -> {
            JsonObject answer = request("acts", "month", month);
            ActResult result = new ActResult();
            result.result = code(answer);
            result.acts = list(answer, "acts", new TypeToken<ArrayList<Act>>(){}.getType());
            actsData.postValue(result);
        }).start();
    }

    public void loadCertificates(String month, boolean update) {
        new Thread(() -> {
            JsonObject answer = request("certificates", "month", month);
            CertificateResult result = new CertificateResult();
            result.result = code(answer);
            result.certificates = list(answer, "certificates", new TypeToken<ArrayList<Certificate>>(){}.getType());
            certificatesData.postValue(result);
        }).start();
    }

    public void deleteInvoice(Invoice invoice) {
        new Thread(() -> deleteInvoiceResult.postValue(code(request("delinvoice", "number", invoice.getNumber())))).start();
    }

    /**
     * Posts the organisation's details, or null when they could not be loaded.
     */
    public void loadCompanyInfo() {
        new Thread(() -> {
            JsonObject answer = request("company");
            Company company = null;
            if (code(answer) == 1000 && answer.has("company")) {
                company = new Gson().fromJson(answer.get("company"), Company.class);
            }
            companyInfo.postValue(company);
        }).start();
    }

    /**
     * Sends every field of the company under its server key.
     */
    public void saveCompanyInfo(Company company) {
        JsonObject fields = new Gson().toJsonTree(company).getAsJsonObject();
        ArrayList<String> params = new ArrayList<>();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            params.add(field.getKey());
            params.add(field.getValue().getAsString());
        }
        new Thread(() -> {
            SaveResult result = new SaveResult();
            result.result = code(request("savecompany", params.toArray(new String[0])));
            saveCompanyData.postValue(result);
        }).start();
    }

    /**
     * Lists the saved files of the charges (mode 0) or of the top-ups (any other mode), newest
     * first.
     */
    public void getFiles(int mode) {
        String prefix = mode == 0 ? "payments" : "refillings";
        ArrayList<File> files = new ArrayList<>();
        File[] all = getFinanceFolder(getApplication()).listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && file.getName().startsWith(prefix)) {
                    files.add(file);
                }
            }
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        historyFiles.postValue(files);
    }

    /**
     * An app-password account signs finance calls with the account password entered on the way
     * into the finance screen; any other account with its stored password.
     */
    private JsonObject request(String act, String... params) {
        Context context = getApplication().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pass = preferences.getInt("apppass", 0) != 0
                ? preferences.getString("temp_pass_finance", "")
                : preferences.getString("pref_lgt_passwd", "");
        Map<String, String> postData = new HashMap<>();
        postData.put("act", act);
        postData.put("username", preferences.getString("pref_lgt_login", ""));
        postData.put("passmd", CustomTools.getMD5String(pass));
        for (int i = 0; i + 1 < params.length; i += 2) {
            postData.put(params[i], params[i + 1]);
        }
        String answer = HttpTools.get_https_post_response(context, WebApi.getHttpsApiDomainPath(context) + "/finance.php", postData);
        Logger.v(Tag, "Finance " + act + ": " + answer, false);
        try {
            return JsonParser.parseString(answer).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int code(JsonObject answer) {
        try {
            return answer.get("result").getAsInt();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static <T> ArrayList<T> list(JsonObject answer, String key, Type type) {
        if (code(answer) == 1000 && answer.has(key)) {
            return new Gson().fromJson(answer.get(key), type);
        }
        return new ArrayList<>();
    }
}
