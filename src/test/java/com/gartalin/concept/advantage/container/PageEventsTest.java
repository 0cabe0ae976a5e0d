/*
 * Checks how the activity handles WebView events. These include showing and hiding the loading
 * image as progress and finish events arrive, clearing cookies when the start page loads, and the
 * page-content check that sends a login form back to the start page. It also covers the back
 * button, and downloads that pass through DownloadManager and open finished PDFs. Each test gets a
 * fresh configuration and Host.
 */
package com.gartalin.concept.advantage.container;

import static com.gartalin.concept.advantage.container.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;

import app.container.ui.DialogController;

import com.gartalin.concept.advantage.container.activity.PDFViewer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {
    Host h;

    @Before
    public void start() {
        configure();
        h = new Host();
    }

    @Test
    public void pageEventsShowAndDismissTheLoadingScreenAndCheckTheContent() throws Exception {
        DialogController d = h.activity.dialogController;
        // Creates a file at the WebView cookie store path and sets a cookie. Loading the start
        // page is expected to delete the file and clear the cookie.
        File cookies = new File("/data/data/" + h.activity.getPackageName() + "/app_webview/Cookies");
        cookies.getParentFile().mkdirs();
        assertTrue(cookies.createNewFile());
        CookieManager.getInstance().setCookie(BASE_URL, "session=1");
        try {
            h.load(START_PAGE);
            assertFalse(cookies.exists());
        } finally {
            cookies.delete();
            // Walks up the tree deleting each parent while the deletion succeeds, so it stops at
            // the first directory that still has contents.
            for (File f = cookies.getParentFile(); f.delete(); f = f.getParentFile()) ;
        }
        assertNull(CookieManager.getInstance().getCookie(BASE_URL));
        assertFalse(d.isLoggingShown());
        String page = BASE_URL + "Home";
        WebChromeClient chrome = shadowOf(h.webView).getWebChromeClient();
        h.webView.loadUrl(page);
        h.client().onPageStarted(h.webView, page, null);
        // onPageStarted shows the loading image. Progress at 60 keeps it shown, and 100 hides it
        // on an ordinary page.
        idle();
        assertTrue(d.isImageShown());
        chrome.onProgressChanged(h.webView, 60);
        idle();
        assertTrue(d.isImageShown());
        chrome.onProgressChanged(h.webView, 100);
        idle();
        assertFalse(d.isImageShown());
        h.client().onPageFinished(h.webView, page);
        idle();
        // Answers the script the activity evaluated after onPageFinished with text that looks like
        // a login form. The activity then loads the start page.
        shadowOf(h.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<h1>User Login</h1>User name password\"");
        assertEquals(START_PAGE, h.url());
        h.client().onPageStarted(h.webView, START_PAGE, null);
        // On the start page, full progress leaves the image up, and only onPageFinished hides it.
        chrome.onProgressChanged(h.webView, 100);
        idle();
        assertTrue(d.isImageShown());
        h.client().onPageFinished(h.webView, START_PAGE);
        idle();
        assertFalse(d.isImageShown());
    }

    @Test
    public void backButton() {
        // On the start page, back goes to the home screen. On the login page, it loads the start
        // page.
        h.activity.onBackPressed();
        assertTrue(shadowOf(h.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        h.webView.loadUrl(LOGIN_PAGE);
        h.activity.onBackPressed();
        assertEquals(START_PAGE, h.url());
        h.webView.loadUrl(BASE_URL + "Home");
        // On other pages, back hands the event to the page's script and starts no activity.
        h.activity.onBackPressed();
        assertEquals("javascript: document.dispatchEvent(eventBack);", h.url());
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    @Test
    public void downloadsCarryTheCookiesAndAFinishedPdfOpensTheViewer() {
        String file = BASE_URL + "Reports/report.pdf";
        CookieManager.getInstance().setCookie(file, "session=1");
        DownloadListener listener = shadowOf(h.webView).getDownloadListener();
        // The download request must carry the page's cookie as a header.
        listener.onDownloadStart(file, "UA", "attachment; filename=report.pdf", "application/pdf", 10);
        ShadowDownloadManager manager = shadowOf((DownloadManager) h.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = manager.getRequest(0);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "session=1")));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast for id 0 opens PDFViewer with the downloaded file's path as
        // "fileUrl".
        h.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent viewer = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(shadowOf(request).getDestination().getPath(), viewer.getStringExtra("fileUrl"));
        // A finished CSV download starts no activity.
        listener.onDownloadStart(BASE_URL + "list.csv", "UA", "", "text/csv", 10);
        shadowOf(manager.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        h.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        assertNull(shadowOf(h.activity).getNextStartedActivity());
        h.navigate(BASE_URL + "Reports");
        // An offline download shows the "l" dialog and enqueues nothing, so the count stays at 2.
        h.activity.isOffline = true;
        listener.onDownloadStart(file, "UA", "attachment; filename=report.pdf", "application/pdf", 10);
        idle();
        assertNotNull(h.fragment("l"));
        assertEquals(2, manager.getRequestCount());
    }
}
