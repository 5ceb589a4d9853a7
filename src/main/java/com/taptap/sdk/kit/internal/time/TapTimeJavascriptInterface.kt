/*
 * Lets page scripts read the SDK's clock; only methods marked @JavascriptInterface can be called
 * from JavaScript.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.JavascriptInterface

// Added to WebViews as window.TapSDKTime; the page script reads now() with Number(...).
internal class TapTimeJavascriptInterface {
    @JavascriptInterface
    fun now(): Long = TapTime.currentTimeInMillis
}
