/*
 * Robolectric tests checking that MainActivity loads the site into Capacitor's bridge WebView and
 * sets up that WebView once, on its first resume. They also check that after a page finishes
 * loading, a navigation script runs only on a TV, and only for URLs that start with the bare or
 * the www form of the site. Each test gets its own controller, and start() must run before any
 * WebView is read. A test marks the device as a TV either through the television resource
 * qualifier or through the UiModeManager mode type.
 */
package cc.melvotor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.getcapacitor.CapacitorWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://streamsite.example";

    /**
     * A new controller per test instance, so pause/resume in one test cannot affect another.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private WebView start() {
        // setup() drives the activity through create, start and resume, so the first-resume
        // configuration has already happened here.
        return controller.setup().get().getBridge().getWebView();
    }

    private static String scriptAfter(WebView webView, String url) {
        // Evaluating null clears the shadow's recorded script, so a null result below means the
        // page-finished callback evaluated nothing.
        webView.evaluateJavascript(null, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsTheSiteInTheBridgeWebView() {
        WebView webView = start();
        assertTrue(webView instanceof CapacitorWebView);
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void firstResumeConfiguresTheWebView() {
        WebView webView = start();
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertFalse(settings.supportZoom());
        assertFalse(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(webView.isFocusable());
        assertTrue(webView.isFocusableInTouchMode());
    }

    @Test
    public void laterResumesLeaveTheSetUp() {
        WebView webView = start();
        Object client = shadowOf(webView).getWebViewClient();
        // Changing a setting before resuming shows whether resume re-applies the configuration; it
        // must stay false.
        webView.getSettings().setJavaScriptEnabled(false);
        controller.pause().resume();
        assertSame(client, shadowOf(webView).getWebViewClient());
        assertFalse(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void uiModeManagerReportingTelevisionMakesATv() {
        UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        // No television qualifier in this test, so only the UiModeManager report makes the
        // activity treat the device as a TV.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertNotNull(scriptAfter(start(), SITE));
    }

    @Test
    @Config(qualifiers = "television")
    public void tvGetsTheNavigationScriptOnBothSitePrefixesOnly() {
        WebView webView = start();
        assertNull(scriptAfter(webView, null));
        // The site appears inside this URL but not at its start, so it must not match the prefix
        // check.
        assertNull(scriptAfter(webView, "https://other.example/" + SITE));
        assertTrue(scriptAfter(webView, SITE + "/watch").contains("__FIB_TV_NAV__"));
        assertTrue(scriptAfter(webView, "https://www.streamsite.example/").contains("ArrowRight"));
    }

    @Test
    public void phoneGetsNoScript() {
        assertNull(scriptAfter(start(), SITE));
    }
}
