/*
 * Performs the login request on a background thread and reports the outcome through LoginCallback.
 * The constructor builds the Authenticate URL from ConfigSettings. execute expects four arguments:
 * username, password, push token and app version. doInBackground posts them through HttpClient and
 * yields the body or null. onPostExecute then parses the JSON and routes it to onSuccess,
 * onUnauthorized, onServerError or onError.
 */
package app.auth.network;

import android.os.AsyncTask;

import com.gartalin.concept.advantage.container.model.ConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, String> {
    public static final String TAG = LoginTask.class.getSimpleName();
    public LoginCallback callback;
    public URL url;
    public String userName;
    public String password;

    public LoginTask(LoginCallback callback) {
        this.callback = callback;
        try {
            ConfigSettings configSettings = ConfigSettings.getInstance();
            // For example, tenant "acme" gives the path "/acme/Account/Authenticate" on the
            // configured host and protocol.
            url = new URL(configSettings.getURLProtocol(), configSettings.getServerDomain(), String.format("/%s/Account/Authenticate", configSettings.getTenant()));
        } catch (MalformedURLException e) {
            // On a malformed URL, url stays null. A later execute then fails inside postLogin and
            // also ends in onError.
            callback.onError(e.getLocalizedMessage());
        }
    }

    @Override
    public String doInBackground(String... args) {
        String response = null;
        try {
            // All four arguments must be non-null. If any is null, no request is sent and
            // onPostExecute reports the generic request error. Fewer than four arguments throw,
            // which the catch below turns into a null response.
            if (args[0] != null && args[1] != null && args[2] != null && args[3] != null) {
                // URL-decoding turns "%40" into "@" and "+" into a space before trimming. The
                // decoded values are kept in fields so onPostExecute can pass them to onSuccess.
                userName = URLDecoder.decode(args[0], "UTF-8").trim();
                password = URLDecoder.decode(args[1], "UTF-8").trim();
                String pushToken = args[2];
                String version = args[3];
                response = HttpClient.INSTANCE.postLogin(url, userName, password, pushToken, version);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return response;
    }

    @Override
    public void onPostExecute(String response) {
        if (response == null) {
            callback.onError("Error while making http request");
        } else {
            super.onPostExecute(response);
            try {
                JSONObject responseObject = new JSONObject(response);
                // Token is checked before ErrorCode, so a body with both counts as success.
                // ErrorCode arrives inside a 200 response, because any other status already threw
                // in HttpClient.
                if (responseObject.has("Token")) {
                    String token = responseObject.getString("Token");
                    callback.onSuccess(userName, password, token);
                } else if (responseObject.has("ErrorCode")) {
                    // A non-numeric ErrorCode makes getInt throw JSONException, which leads to the
                    // parsing error below.
                    int errorCode = responseObject.getInt("ErrorCode");
                    switch (errorCode) {
                        case 401:
                            callback.onUnauthorized();
                            break;
                        case 500:
                            callback.onServerError();
                            break;
                        default:
                            // For example, an ErrorCode of 403 yields "HTTP error code: 403".
                            callback.onError("HTTP error code: " + errorCode);
                    }
                } else {
                    callback.onError("Error while parsing http response");
                }
            } catch (JSONException e) {
                callback.onError("Error while parsing http response");
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground starts, so onStart always comes before the
        // result callbacks of an executed task.
        callback.onStart();
    }

    public interface LoginCallback {

        void onStart();

        void onServerError();

        void onError(String errorMessage);

        void onUnauthorized();

        void onSuccess(String userName, String password, String token);
    }
}
