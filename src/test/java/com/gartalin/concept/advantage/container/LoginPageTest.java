/*
 * Tests login from the login page, automatic login with stored credentials, LoginTask's routing of
 * each server answer, and HttpClient's status handling. The server is started and stopped around
 * the whole class by Served. Its requests list, which stores entries like "POST /path", shows
 * whether the authenticate endpoint was reached. submit builds a login form submission as a URL,
 * and message reads the text of any shown MessageDialog.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;

import app.auth.network.HttpClient;
import app.auth.network.LoginTask;
import app.dialog.MessageDialog;

import com.gartalin.concept.advantage.container.model.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest extends Served {
    /**
     * A pattern with the server's dots escaped. It matches a token login URL with a 36-character
     * token of hex digits and dashes, and an empty returnUrl.
     */
    static final String TOKEN_LOGIN = "http://" + SERVER.replace(".", "\\.")
            + "/demo/Account/TokenLogin\\?token=[-0-9a-f]{36}&returnUrl=";
    static final String AUTHENTICATE = "POST /demo/Account/Authenticate";

    /**
     * Puts the form fields into the login page URL as query parameters. The password is inserted
     * just as given.
     */
    static String submit(String password) {
        return LOGIN_PAGE + "?username=alice&password=" + password + "&submit=Log+in";
    }

    /**
     * Scans the attached fragments and returns the "message" argument of the first MessageDialog.
     * It returns null when there is none.
     */
    static String message(Host host) {
        for (android.support.v4.app.Fragment f : host.activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialog) {
                return f.getArguments().getString("message");
            }
        }
        return null;
    }

    @Test
    public void logsInFromTheLoginPage() throws Exception {
        configure();
        Host host = new Host();
        User user = User.getInstance();
        // While offline, loading the login page shows the snackbar. The submit is intercepted
        // (navigate returns true), and no authenticate request reaches the server.
        host.activity.isOffline = true;
        host.load(LOGIN_PAGE);
        assertTrue(host.activity.dialogController.isSnackbarShown());
        server.requests.clear();
        assertTrue(host.navigate(submit("offline")));
        assertFalse(server.requests.contains(AUTHENTICATE));

        host.activity.isOffline = false;
        // The test expects the server to reject this password. That shows the credentials message
        // and leaves automatic login off.
        host.navigate(submit("wrong"));
        assertEquals(host.activity.getString(R.string.alert_loadingError_login_message_credentials), message(host));
        assertFalse(user.isAutoLogin());

        // With the server down, the attempt must not leave the loading dialog up or store
        // credentials. The finally block restarts the server so that the rest of the class still
        // has one.
        stopServer();
        try {
            host.navigate(submit("secret"));
            assertFalse(host.activity.dialogController.isLoadingShown());
            assertFalse(user.isAutoLogin());
        } finally {
            startServer();
        }
        // A good password ends on the token login URL and stores both credentials.
        host.navigate(submit("secret"));
        assertTrue(host.url(), host.url().matches(TOKEN_LOGIN));
        assertEquals("alice", user.getUsername());
        assertEquals("secret", user.getPassword());
    }

    @Test
    public void logsInWithStoredCredentialsWhenTheStartPageLoadsUnlessTheDeviceIsRooted() {
        configure();
        User user = User.getInstance();
        user.setUsername("alice");
        user.setPassword("secret");
        Host host = new Host();
        // Credentials stored before launch make the start-page load go straight to token login.
        host.load(START_PAGE);
        assertTrue(host.url(), host.url().matches(TOKEN_LOGIN));

        // The "test-keys" build tag makes the device count as rooted. The stored login is then
        // dropped, the rooted-device message is shown, and no authenticate request is sent.
        ShadowBuild.setTags("test-keys");
        server.requests.clear();
        host = new Host();
        host.load(START_PAGE);
        assertFalse(user.isAutoLogin());
        assertEquals(host.activity.getString(R.string.alert_rootedDeviceError_message), message(host));
        assertFalse(server.requests.contains(AUTHENTICATE));
    }

    @Test
    public void loginTaskDecodesTheCredentialsAndHandsEachAnswerToItsCallback() {
        configure();
        StringBuilder calls = new StringBuilder();
        LoginTask task = new LoginTask(new LoginTask.LoginCallback() {
            public void onStart() {
            }

            public void onServerError() {
                calls.append("500 ");
            }

            public void onError(String message) {
                calls.append("error ");
            }

            public void onUnauthorized() {
                calls.append("401 ");
            }

            public void onSuccess(String userName, String password, String token) {
                calls.append(userName).append(':').append(password).append(':').append(token).append(' ');
            }
        });
        // A null third argument gives no answer. The second call expects a token reply for these
        // encoded credentials with an empty third argument.
        assertNull(task.doInBackground("alice", "secret", null, "1.9.6"));
        assertTrue(task.doInBackground("alice+", "s%65cret", "", "1.9.6").startsWith("{\"Token\":"));
        // The expected string shows the token answer passed to onSuccess with plain credentials
        // and "t1", ErrorCode 401 and 500 sent to their own callbacks, and both the non-JSON
        // answer and null sent to onError.
        for (String answer : new String[]{"{\"Token\":\"t1\"}", "{\"ErrorCode\":401}", "{\"ErrorCode\":500}", "<html>", null}) {
            task.onPostExecute(answer);
        }
        assertEquals("alice:secret:t1 401 500 error error ", calls.toString());
    }

    @Test
    public void httpClientReturnsTheBodyOf200AndThrowsForOtherCodes() throws Exception {
        configure();
        HttpClient http = HttpClient.INSTANCE;
        assertEquals("2.5.0", http.get(new URL(BASE_URL + "version.txt")));
        String longToken = "{\"Token\":\"" + "t".repeat(1500) + "\"}";
        // The whole body, which is over 1500 characters, comes back even though 1024 is passed, so
        // that argument does not cap the result's length.
        assertEquals(longToken, http.readString(new ByteArrayInputStream(longToken.getBytes()), 1024));
        URL missing = new URL(BASE_URL + "missing");
        // Each of the three request methods turns a non-200 status into an IOException whose
        // message includes the code.
        assertTrue(assertThrows(IOException.class, () -> http.get(missing)).getMessage().contains("404"));
        assertTrue(assertThrows(IOException.class, () -> http.getWithSsoFallback(missing)).getMessage().contains("404"));
        assertTrue(assertThrows(IOException.class, () -> http.postLogin(missing, "alice", "secret", "", "1")).getMessage().contains("404"));
    }
}
