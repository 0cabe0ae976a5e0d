/*
 * Sends a GET to the tenant's startup/wakeup endpoint on a background thread and ignores the
 * reply. The callback is stored, but WakeupCallback declares no methods and nothing here calls it.
 * Whether the request succeeds or fails, the outcome is not passed to the caller.
 */
package app.auth.network;

import android.os.AsyncTask;

import com.gartalin.concept.advantage.container.model.ConfigSettings;

import java.net.MalformedURLException;
import java.net.URL;

public class WakeupTask extends AsyncTask<Void, Void, String> {
    public static final String TAG = WakeupTask.class.getSimpleName();

    public URL url;
    public WakeupCallback callback;

    public WakeupTask(WakeupCallback callback) {
        this.callback = callback;
        try {
            url = buildWakeupUrl();
        } catch (MalformedURLException e) {
            // On a malformed URL, url stays null. The later get(null) throws inside
            // doInBackground, which returns null.
            e.getLocalizedMessage();
        }
    }

    public final URL buildWakeupUrl() throws MalformedURLException {
        ConfigSettings configSettings = ConfigSettings.getInstance();
        String wakeupUrl = configSettings.getURLProtocol() + "://" + configSettings.getServerDomain() + "/" + configSettings.getTenant() + "/startup/wakeup";
        return new URL(wakeupUrl);
    }


    @Override
    public String doInBackground(Void... args) {
        String response = null;
        try {
            response = HttpClient.INSTANCE.get(url);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        return response;
    }

    @Override
    public void onPostExecute(String result) {
        // The result is not forwarded anywhere.
        super.onPostExecute(result);
    }

    public interface WakeupCallback {
    }
}
