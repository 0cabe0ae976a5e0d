/*
 * Fetches the tenant's version.txt on a background thread and hands the body to
 * VersionCallback.onResult. The request goes through getWithSsoFallback, so with SSO enabled a
 * handshake failure yields "1.0.0". Any other failure yields null, and onResult still fires.
 */
package app.auth.network;

import android.os.AsyncTask;

import com.gartalin.concept.advantage.container.model.ConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;

public class VersionCheckTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = VersionCheckTask.class.getSimpleName();

    public URL url;
    public VersionCallback callback;

    public VersionCheckTask(VersionCallback callback) {
        this.callback = callback;
        try {
            url = buildVersionUrl();
        } catch (MalformedURLException e) {
            callback.onError(e.getLocalizedMessage());
        }
    }

    public final URL buildVersionUrl() throws MalformedURLException {
        ConfigSettings configSettings = ConfigSettings.getInstance();
        String link = configSettings.getURLProtocol() + "://" + configSettings.getServerDomain() + "/" + configSettings.getTenant() + "/version.txt";
        return new URL(link);
    }

    @Override
    public String doInBackground(Void... args) {
        String response = null;
        try {
            response = HttpClient.INSTANCE.getWithSsoFallback(url);
        } catch (Exception e) {
            // Any exception, including one from a null url, leaves response null.
            e.getLocalizedMessage();
        }

        return response;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // result is null after any failure, so onResult implementations must accept null.
        callback.onResult(result);
    }

    @SuppressWarnings("UnusedParameters")
    public interface VersionCallback {
        void onError(String errorMessage);

        void onResult(String result);
    }
}
