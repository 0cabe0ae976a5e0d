/*
 * Exercises the app's Cordova plugin in two ways: through PluginManager and through the JavaScript
 * bridge the page would use. It also checks deep-link and return-URL intents, the policy for which
 * URLs may use the bridge or be requested, and the notification channels created at app start.
 * exec performs the bridge handshake for each call.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.JsPromptResult;

import com.gartalin.concept.advantage.container.model.ConfigSettings;
import com.gartalin.concept.advantage.container.model.User;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Before
    public void start() {
        configure();
    }

    /** The page's JavaScript: the bridge secret from the gap_init prompt, then exec; returns the queued results. */
    static String exec(Host h, String action, String args) throws Exception {
        // The empty handler lets the result keep the text that onJsPrompt confirms. That text is
        // the integer secret that the bridge's exec requires.
        JsPromptResult secret = new JsPromptResult(r -> { });
        shadowOf(h.webView).getWebChromeClient().onJsPrompt(h.webView, START_PAGE, "", "gap_init:0", secret);
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(h.webView).getJavascriptInterface("_cordovaNative");
        return bridge.exec(Integer.parseInt(secret.getStringResult()), "FSIConceptAdvantage", action, "cb1", args);
    }

    @Test
    public void pluginActions() throws Exception {
        Host h = new Host();
        PluginManager plugins = h.activity.appView.getPluginManager();
        // The chosen language is stored on User. Later navigation sends it as the
        // "container-locale" header.
        plugins.exec("FSIConceptAdvantage", "changeLanguage", "cb0", "[\"de-DE\"]");
        assertEquals("de-DE", User.getInstance().getLanguage());
        h.navigate(BASE_URL + "fsi.register.new.user");
        assertEquals("de-DE", shadowOf(h.webView).getLastAdditionalHttpHeaders().get("container-locale"));
        // The action name is used exactly as the plugin registers it. It sends the user to the
        // home screen.
        plugins.exec("FSIConceptAdvantage", "backButonClicked", "cb0", "[]");
        assertTrue(shadowOf(h.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ConfigSettings.getInstance().setKioskLocationType("Ward");
        ConfigSettings.getInstance().setKioskSequenceNo("12");
        // A numeric sequence number comes back as a JSON number, for example 12. "A1" comes back
        // as a quoted string.
        String result = exec(h, "getLocationTypeAndId", "[]");
        assertTrue(result, result.contains("cb1 s{\"locationType\":\"Ward\",\"locationId\":12}"));
        ConfigSettings.getInstance().setKioskSequenceNo("A1");
        assertTrue(exec(h, "getLocationTypeAndId", "[]").contains("\"locationId\":\"A1\""));
    }

    @Test
    public void newIntents() {
        Host h = new Host();
        // A deep link on the server is loaded as is, and the forgot-password link is mapped to
        // ResetPassword.
        h.controller.newIntent(new Intent().putExtra("DEEP_LINK", BASE_URL + "Messages/5"));
        assertEquals(BASE_URL + "Messages/5", h.url());
        h.controller.newIntent(new Intent().putExtra("DEEP_LINK", BASE_URL + "fsi.forgot.password"));
        assertEquals(BASE_URL + "Dashboard/ResetPassword", h.url());
        // A relative return URL is resolved against BASE_URL.
        h.controller.newIntent(new Intent().putExtra("RETURN_URL_STRING", "Dashboard/Index"));
        assertEquals(BASE_URL + "Dashboard/Index", h.url());
        // A return path that climbs out with ".." and a deep link to another host are both
        // ignored, so the page stays on Dashboard/Index.
        h.controller.newIntent(new Intent().putExtra("RETURN_URL_STRING", "../north/Dashboard/Index"));
        h.controller.newIntent(new Intent().putExtra("DEEP_LINK", "https://other.example/page"));
        assertEquals(BASE_URL + "Dashboard/Index", h.url());
    }

    @Test
    public void bridgeAndRequestPolicy() {
        ConfigSettings.getInstance().setSSO(true);
        Host h = new Host();
        // The domain is set after the Host is built, and the bridge check still follows it.
        ConfigSettings.getInstance().setServerDomain("portal.example");
        PluginManager plugins = h.activity.appView.getPluginManager();
        assertTrue(plugins.shouldAllowBridgeAccess(START_PAGE));
        assertTrue(plugins.shouldAllowBridgeAccess(BASE_URL + "Home"));
        assertTrue(plugins.shouldAllowBridgeAccess("http://portal.example/demo/Home"));
        // The same host on another port is refused. For https on the configured domain, the plugin
        // gives null, meaning it gives no answer.
        assertFalse(plugins.shouldAllowBridgeAccess("http://" + SERVER + ":8080/demo/"));
        assertNull(h.activity.getPlugin().shouldAllowBridgeAccess("https://portal.example/demo/"));
        assertTrue(plugins.shouldAllowRequest(BASE_URL + "Scripts/app.js"));
        assertFalse(plugins.shouldAllowRequest("https://other.example/page"));
    }

    @Test
    public void notificationChannelsAreCreatedAtAppStart() {
        // No Host is built here, so the channels must come from application start. Only the
        // ADVANTAGE channel vibrates.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertFalse(manager.getNotificationChannel("NOTIFICATION_CHANNEL_ID_SETTINGS").shouldVibrate());
        assertTrue(manager.getNotificationChannel("NOTIFICATION_CHANNEL_ID_ADVANTAGE").shouldVibrate());
    }
}
