/*
 * Shows TapWebClock wired into a WebView as the SDK's pages use it: a client that tries the clock
 * script before the main-document rewrite, then install, then load with a callback that performs
 * the actual loadUrl, and prints what Robolectric's WebView recorded. webRequest also builds the
 * requests TapWebClockTest uses.
 */
package com.taptap.sdk.kit.internal.time

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A request as the WebView hands it to shouldInterceptRequest. */
internal fun webRequest(url: String, mainFrame: Boolean = true, method: String = "GET") =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

/** The client an SDK page's WebView gets: the clock script first, then the rewritten main document. */
internal class WebClockClient : WebViewClient() {
    /**
     * If both calls return null, the WebView loads the request itself.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        TapWebClock.intercept(view, request) ?: TapWebClock.rewriteMainDocument(request)
}

/**
 * TapWebClock used as the SDK uses it, on a WebView under Robolectric; prints what came back.
 * Run by the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class WebClockExample {
    @Test
    fun run() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val client = WebClockClient()
        webView.webViewClient = client
        TapWebClock.install(webView)
        // The lambda gets the URL and final headers, the added User-Agent included, and does the
        // real loadUrl, which the shadow records.
        TapWebClock.load(webView, "https://tapsdk.tapapis.com/login", mapOf("X-Tap-Lang" to "zh_CN")) { u, h ->
            webView.loadUrl(u, h)
        }
        val web = shadowOf(webView)
        println("loaded: ${web.lastLoadedUrl}")
        println("headers: ${web.lastAdditionalHttpHeaders}")
        println("TapSDKTime interface: ${web.getJavascriptInterface("TapSDKTime") != null}")
        // The client is called directly, as for a subframe fetch of the clock script.
        val script = client.shouldInterceptRequest(
            webView, webRequest("https://tapsdk.tapapis.com/__tapsdk_web_clock__.js", mainFrame = false)
        )
        println("clock script: ${script?.mimeType}; ${script?.encoding}")
        // Only the script's first line is printed.
        println(script?.data?.bufferedReader()?.readLine())
    }
}
