package com.app.restorepass;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.app.platformconnection.PlatformHostname;
import com.lib.constants.Connection;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the two password-recovery requests of restore.php: act=code sends a confirmation code to
 * the account's e-mail, act=change sets the new password with that code. The answer is a JSON
 * array whose first item holds result, code and username.
 */
public class RestoreViewModel extends AndroidViewModel {
    private static final String Tag = "RestoreViewModel";
    public static final int ACTION_CODE = 1;
    public static final int ACTION_CHANGE = 2;

    private final MutableLiveData<Request> request = new MutableLiveData<>();

    /** The raw answer of a request (data) and which request it was (action). */
    public static class Request {
        public final String data;
        public final int action;

        Request(String data, int action) {
            this.data = data;
            this.action = action;
        }
    }

    /** A request that got no answer. */
    public static class ErrorRequest extends Request {
        ErrorRequest(int action) {
            super(null, action);
        }
    }

    public RestoreViewModel(Application application) {
        super(application);
    }

    public LiveData<Request> getRequest() {
        return request;
    }

    public void getRequestCode(String email, String server) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "code");
        params.put("email", email);
        send(params, server, ACTION_CODE);
    }

    public void changePassword(String code, String confirmCode, String newPassword, String server) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "change");
        params.put("code", code);
        params.put("confirm", confirmCode);
        params.put("passwd", newPassword);
        send(params, server, ACTION_CHANGE);
    }

    /**
     * A typed server (a hosting platform) receives the request; otherwise the account scripts'
     * platform does.
     */
    private void send(Map<String, String> params, String server, int action) {
        Context context = getApplication().getApplicationContext();
        params.put("lang", Connection.getCurrentLocale(context));
        String host = PlatformHostname.parse(server);
        String url = (host != null ? "https://" + host : WebApi.getHttpsApiDomainPath(context)) + "/restore.php";
        new Thread(() -> {
            String answer = HttpTools.get_https_post_response(context, url, params);
            Logger.v(Tag, "Restore answer (" + action + "): " + answer, false);
            request.postValue(answer == null || answer.isEmpty()
                    ? new ErrorRequest(action) : new Request(answer, action));
        }).start();
    }
}
