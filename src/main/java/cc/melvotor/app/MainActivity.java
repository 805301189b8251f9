/*
 * Extends the Capacitor bridge activity so that the first resume with a bridge WebView available
 * tunes that WebView. It enables scripts, DOM storage and autoplay without a gesture, allows mixed
 * content in compatibility mode, accepts cookies including third-party ones, and turns off zoom.
 * On television devices it also swaps in a bridge WebView client that injects a D-pad navigation
 * script after pages on two hosts finish loading.
 */
package cc.melvotor.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Set only once the bridge WebView exists, so a resume that comes before the bridge is ready
     * retries on the next resume. It is a plain instance field, so a recreated activity configures
     * its WebView again.
     */
    private boolean fibConfigured = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configure the WebView once, as soon as the bridge has created it.
        if (fibConfigured || getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        fibConfigured = true;

        WebView webView = getBridge().getWebView();
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        // Writes the cookie store to persistent storage now rather than at some later point.
        cookieManager.flush();

        // Ensure WebView can receive navigation keys on Android TV.
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Takes focus so the first remote key presses reach the page instead of other views.
        webView.requestFocus();

        // Evaluated once here and captured by the client, so a later UI mode change does not alter
        // injection.
        final boolean isTv = isTelevision();
        // Subclassing BridgeWebViewClient and calling super keeps Capacitor's own page handling,
        // which a plain WebViewClient would drop.
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This runs on every page finish, so a page on the two allowed hosts can receive
                // the script more than once; the window flag inside the script keeps a second run
                // from installing twice.
                if (!isTv || url == null) return;
                if (!url.startsWith("https://streamsite.example") && !url.startsWith("https://www.streamsite.example")) return;

                // Adds focus styling and arrow-key spatial navigation for D-pad remotes.
                String js = "(function(){\n" +
                        "if(window.__FIB_TV_NAV__)return;window.__FIB_TV_NAV__=true;\n" +
                        "var style=document.createElement('style');style.id='fib-tv-focus-style';" +
                        "style.textContent='a:focus,button:focus,input:focus,select:focus,textarea:focus,[role=\"button\"]:focus,[tabindex]:focus{" +
                        "outline:3px solid #ff35cd!important;outline-offset:4px!important;" +
                        "box-shadow:0 0 0 2px #28d9ff88,0 0 22px #ff35cd66!important;border-radius:8px!important}';" +
                        "document.head.appendChild(style);\n" +
                        "function items(){return Array.from(document.querySelectorAll('a[href],button,input,select,textarea,[role=\"button\"],[tabindex]'))" +
                        ".filter(function(e){var r=e.getBoundingClientRect(),s=getComputedStyle(e);" +
                        "return !e.disabled&&s.visibility!=='hidden'&&s.display!=='none'&&r.width>1&&r.height>1;});}\n" +
                        "function prep(){items().forEach(function(e){if(!e.hasAttribute('tabindex'))e.setAttribute('tabindex','0');});}\n" +
                        "function nav(key){var a=document.activeElement,all=items();if(!all.length)return false;" +
                        "if(!a||a===document.body||!all.includes(a)){all[0].focus();return true;}" +
                        "if(/INPUT|TEXTAREA|SELECT/.test(a.tagName))return false;" +
                        "var r=a.getBoundingClientRect(),cx=r.left+r.width/2,cy=r.top+r.height/2,b=null,bs=1e12;" +
                        "all.forEach(function(e){if(e===a)return;var q=e.getBoundingClientRect(),x=q.left+q.width/2,y=q.top+q.height/2,dx=x-cx,dy=y-cy,ok=(key==='ArrowRight'&&dx>6)||(key==='ArrowLeft'&&dx<-6)||(key==='ArrowDown'&&dy>6)||(key==='ArrowUp'&&dy<-6);if(!ok)return;var primary=(key==='ArrowRight'||key==='ArrowLeft')?Math.abs(dx):Math.abs(dy),secondary=(key==='ArrowRight'||key==='ArrowLeft')?Math.abs(dy):Math.abs(dx),score=primary*3+secondary;if(score<bs){bs=score;b=e;}});" +
                        "if(b){b.focus({preventScroll:false});b.scrollIntoView({block:'nearest',inline:'nearest',behavior:'smooth'});return true;}return false;}\n" +
                        "document.addEventListener('keydown',function(e){if(['ArrowRight','ArrowLeft','ArrowDown','ArrowUp'].includes(e.key)&&nav(e.key)){e.preventDefault();e.stopPropagation();}},true);\n" +
                        "new MutationObserver(function(){prep();}).observe(document.documentElement,{subtree:true,childList:true});prep();setTimeout(function(){if(document.activeElement===document.body){var a=items()[0];if(a)a.focus();}},600);\n" +
                        "})();";

                // The script gives every visible focusable element tabindex 0, repeating this
                // whenever the DOM changes. It catches arrow keys in the capture phase, except
                // inside form fields. A candidate must lie more than 6px in the key's direction,
                // and its score is three times the distance along that axis plus the offset across
                // it; the lowest score wins. For ArrowRight, a candidate at dx 100, dy 20 scores
                // 320 and one at dx 40, dy 90 scores 210, so focus moves to the second.
                view.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Checks the UiModeManager mode type first, then falls back to the resource configuration; a
     * match on either counts as a television.
     */
    private boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        // Masking drops the night-mode bits in uiMode, so a television in night mode still
        // compares equal.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
