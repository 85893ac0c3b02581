/*
 * Loads and saves the account's operators on background threads and hands the outcome to observers
 * through two LiveData fields. Both calls go through request(), which posts form fields to
 * operator.php with the password sent as an MD5 hash and returns the first object of the answer
 * array. The list field gets null on any code other than 1000 or on a failed parse; the save field
 * gets the raw code, or 0 on failure.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.customtools.retrofits.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's operators (sub-users) on the platform: the list, and the save of a new or an edited
 * one. Both go to operator.php with the account's credentials and are answered with
 * [{"result": code, "data": [...]}]; 1000 is success.
 */
public class OperatorViewModel extends AndroidViewModel {

    /**
     * Null here means failure, so observers need to tell it apart from an empty list.
     */
    private final MutableLiveData<ArrayList<Operator>> operatorsListData = new MutableLiveData<>();
    private final MutableLiveData<Integer> saveOperatorResult = new MutableLiveData<>();

    public OperatorViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ArrayList<Operator>> getOperatorsListData() {
        return operatorsListData;
    }

    /** The answer code of the last save, 0 when the server did not answer. */
    public LiveData<Integer> getSaveOperatorResult() {
        return saveOperatorResult;
    }

    /** Loads the operators of the login; a refused or failed request gives null. */
    public void getOperatorsFromServer(String login, String password) {
        // Each call starts its own thread and posts from it; two overlapping calls may post in
        // either order.
        new Thread(() -> {
            ArrayList<Operator> operators = null;
            try {
                JSONObject answer = request(login, password, "list", null);
                if (answer.getInt("result") == 1000)
                    operators = new Gson().fromJson(answer.getJSONArray("data").toString(),
                            new TypeToken<ArrayList<Operator>>() {}.getType());
            } catch (JSONException | NullPointerException e) {
                operators = null;
            }
            operatorsListData.postValue(operators);
        }).start();
    }

    /** action is Commons.OPERATOR_ACTION_ADD or Commons.OPERATOR_ACTION_EDIT. */
    public void saveOperator(Operator operator, int action) {
        // The preferences are read and the operator turned into JSON on the calling thread, so
        // later changes to the object do not change what is sent.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        String json = new Gson().toJson(operator);
        new Thread(() -> {
            int result;
            try {
                // The credentials come from the stored login, unlike the list call which takes
                // them as arguments; any action other than EDIT is sent as "add".
                result = request(preferences.getString("pref_lgt_login", ""), preferences.getString("pref_lgt_passwd", ""),
                        action == Commons.OPERATOR_ACTION_EDIT ? "edit" : "add", json).getInt("result");
            } catch (JSONException | NullPointerException e) {
                result = 0;
            }
            saveOperatorResult.postValue(result);
        }).start();
    }

    private JSONObject request(String login, String password, String act, String data) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("passmd", CustomTools.getMD5String(password));
        params.put("act", act);
        // Only saves send "data"; the list call passes null.
        if (data != null)
            params.put("data", data);
        String answer = HttpTools.get_https_post_response(getApplication(),
                WebApi.getHttpsApiDomainPath(getApplication()) + "/operator.php", params);
        // The server answers with an array; only its first object is read, and an empty array
        // throws JSONException to the callers.
        return new JSONArray(answer).getJSONObject(0);
    }
}
