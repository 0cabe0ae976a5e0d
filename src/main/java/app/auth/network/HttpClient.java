/*
 * Sends HTTP requests over HttpURLConnection and returns the response body as a UTF-8 string.
 * Three request methods share one pattern: open the connection, set 20-second timeouts, send the
 * request, accept only status 200 and throw IOException for anything else, read the body with
 * readString, then close the stream and disconnect in finally. postLogin writes a JSON body of
 * credentials and device fields. getWithSsoFallback turns an SSL handshake failure into a fixed
 * version string when the SSO setting is on.
 */
package app.auth.network;

import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class HttpClient {

    /**
     * The class has no fields besides this one, and each request keeps its state in locals, so
     * callers share this single instance instead of constructing new ones.
     */
    public static final HttpClient INSTANCE = new HttpClient();

    /**
     * Returns the body of a 200 response. Any other status throws IOException, and building the
     * JSON body can throw JSONException. The locale comes from the User singleton twice: once into
     * the body's Language field and once into the container-locale header.
     */
    public String postLogin(URL url, String username, String password, String pushToken, String version) throws IOException, JSONException {
        int len = 1024;
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        String result = null;

        try {
            String language = User.getInstance().getLanguage();
            // The scheme is lower-cased first, so "HTTP" also takes the plain branch. Any other
            // scheme takes the HTTPS branch; the cast only narrows the declared type of what
            // openConnection returned.
            if (url.getProtocol().toLowerCase().equals("http")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            // 20000 ms is 20 seconds, for both connecting and waiting on each read.
            conn.setReadTimeout(20000); /* milliseconds */
            conn.setConnectTimeout(20000); /* milliseconds */
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json; charset=UTF-8");
            conn.setRequestProperty("IS_APP_IN_A_WRAP", "true");
            conn.setRequestProperty("container-locale", User.getInstance().getLanguage());
            conn.setDoInput(true);
            // setDoOutput(true) must be set before getOutputStream, or the connection will not
            // accept a request body.
            conn.setDoOutput(true);
            conn.setDefaultUseCaches(true);
            conn.setUseCaches(true);

            JSONObject params = new JSONObject();

            params.put("UserName", username);
            params.put("Password", password);
            params.put("PushNotificationToken", pushToken);
            params.put("AppVersion", version);
            params.put("PushNotificationSystem", 2);
            params.put("SenderId", "YOUR_SENDER_ID");
            params.put("ServerKey", "YOUR_SERVER_KEY");
            params.put("PackageName", "com.gartalin.concept.advantage.container.advantage");
            params.put("Language", language);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(params.toString());
            // The flush pushes the JSON into the connection before getResponseCode, which
            // completes the request and blocks until the status line arrives.
            wr.flush();

            // Starts the query
            int response = conn.getResponseCode();
            // Only exactly 200 counts as success. For example, a 401 throws "HTTP error code:
            // 401", so LoginTask gets no body and reports a generic error.
            if (response == 200) {
                inputStream = conn.getInputStream();
            } else {
                throw new IOException("HTTP error code: " + response);
            }

            // Convert the InputStream into a string

            if (inputStream != null)
                result = readString(inputStream, len);


        } finally {
            // finally runs on success and on any throw, so the stream is closed and the connection
            // released either way. After a throw, result is never returned.
            if (inputStream != null) {
                inputStream.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;

    }

    /**
     * Plain GET with no extra headers. It follows the same status and cleanup rules as postLogin,
     * but its error message also carries the URL.
     */
    public String get(URL url) throws IOException {
        int len = 1024;
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        String result = null;
        try {
            if (url.getProtocol().toLowerCase().equals("http")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setReadTimeout(20000); /* milliseconds */
            conn.setConnectTimeout(20000); /* milliseconds */
            conn.setRequestMethod("GET");
            conn.setDefaultUseCaches(true);
            conn.setUseCaches(true);
            int response = conn.getResponseCode();

            if (response == 200) {
                inputStream = conn.getInputStream();
            } else {
                throw new IOException("HTTP error code: " + response + " URL: " + url.toString());
            }
            if (inputStream != null)
                result = readString(inputStream, len);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;

    }

    /**
     * Behaves like get, except that an SSLHandshakeException is caught and handled according to
     * ConfigSettings.getSSO().
     */
    public String getWithSsoFallback(URL url) throws IOException {
        int len = 1024;
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        String result = null;
        int response;
        try {
            if (url.getProtocol().toLowerCase().equals("http")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpsURLConnection) url.openConnection();
            }
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setDefaultUseCaches(true);
            conn.setUseCaches(true);
            response = conn.getResponseCode();

            if (response == 200) {
                inputStream = conn.getInputStream();
            } else {
                throw new IOException("HTTP error code: " + response + " URL: " + url.toString());
            }
            if (inputStream != null)
                result = readString(inputStream, len);
        } catch (SSLHandshakeException s) {
            // With SSO enabled a failed handshake is reported as version 1.0.0
            if (ConfigSettings.getInstance().getSSO()) {
                // Returning from the catch still runs finally, so the connection is disconnected.
                // inputStream is still null here, because the handshake fails before a stream is
                // obtained.
                return "1.0.0";
            } else {
                // Without SSO the handshake failure propagates to the caller unchanged.
                throw s;
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;

    }


    /**
     * Reads the stream to end of file in chunks of up to len chars. For example, a 2500-char body
     * with len 1024 can arrive as 1024, 1024 and 452. len must be positive: with 0 each read
     * returns 0 and the loop never reaches -1. The caller closes the stream.
     */
    public final String readString(InputStream stream, int len) throws IOException {
        StringBuilder string = new StringBuilder();
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int count = 0;
        while ((count = reader.read(buffer, 0, len)) != -1) {
            string.append(buffer, 0, count);
        }

        return string.toString();
    }
}
