/*
 * Specifies TapWebClock through its public calls: the TapSDKTime interface and date patch, page
 * loads with headers, the served clock script, and fetched or rewritten HTML that gets a script
 * tag after its head. Fetch tests use a local JDK HttpServer whose handlers record request headers
 * and answer with a chosen status, headers and body, while a Jar records cookies in and out.
 * Response tests build WebResourceResponse objects directly and compare bytes decoded in the
 * expected charset.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapWebClockTest {
    /**
     * An https page on an injectable host; used only as the URL of hand-built requests, never
     * fetched.
     */
    private val page = "https://tapsdk.tapapis.cn/login"
    private val tag = "<script src=\"/__tapsdk_web_clock__.js\"></script>"
    /**
     * Port 0 lets the system pick a free port; JUnit makes a new instance, and so a new started
     * server, for each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /** Serves one path; the handler gets the request's headers and answers with status, headers and body. */
    private fun serve(path: String, answer: (Map<String, String>) -> Triple<Int, Map<String, String>, ByteArray>) {
        // Several values of one request header are joined with commas into one string.
        server.createContext(path) { exchange ->
            val (status, headers, body) = answer(exchange.requestHeaders.mapValues { it.value.joinToString() })
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // A length of -1 tells HttpServer there is no body, as for the redirect; 0 would mean
            // a chunked body.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    /**
     * Returns the same cookie for every URL and keeps every Set-Cookie value it is handed.
     */
    private class Jar(val cookie: String?) : TapWebClock.CookieSink {
        val saved = mutableListOf<String>()
        override fun getCookie(url: String) = cookie
        override fun saveFromResponse(url: String, setCookies: List<String>) {
            saved += setCookies
        }
    }

    /**
     * Asks for br encoding and passes a lambda that always returns true; the page test expects
     * identity to be sent instead.
     */
    private fun fetch(path: String, jar: Jar = Jar(null)): WebResourceResponse? =
        TapWebClock.fetchInjectedDocument("$base$path", mapOf("Accept-Encoding" to "br"), { true }, jar)
            ?.toResponse()

    /**
     * Reads the stream to its end, so each response's body can be read only once.
     */
    private fun WebResourceResponse.body() = data.readBytes()

    /** The local server sends header names in its own casing. */
    private fun WebResourceResponse.header(name: String) =
        responseHeaders.entries.firstOrNull { it.key.equals(name, true) }?.value

    private fun html(response: WebResourceResponse, charset: String = "UTF-8") =
        String(response.body(), charset(charset))

    /**
     * Pulls the embedded epoch milliseconds out of a script; !! fails the test when the assignment
     * is missing.
     */
    private fun timeIn(script: String) = Regex("var tapTime = (\\d+);").find(script)!!.groupValues[1].toLong()

    @Test
    fun installAddsTheClockInterfaceOnceAndEvaluatesTheDatePatch() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val before = System.currentTimeMillis()
        TapWebClock.install(webView)
        val clock = shadowOf(webView).getJavascriptInterface("TapSDKTime") as TapTimeJavascriptInterface
        // A second install must keep the first interface object rather than add another.
        TapWebClock.install(webView)
        assertSame(clock, shadowOf(webView).getJavascriptInterface("TapSDKTime"))
        val now = clock.now()
        // The interface reads the live clock, so its value falls between the readings taken around
        // it.
        assertTrue(now >= before && now <= System.currentTimeMillis())

        TapWebClock.inject(webView)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("Date = TapDate;") && script.contains("window.TapSDKTime.now()"))
        // The script embeds the time of injection, which cannot be earlier than before.
        assertTrue(timeIn(script) >= before)

        // Null WebViews are accepted without throwing.
        TapWebClock.install(null)
        TapWebClock.inject(null)
    }

    @Test
    fun loadAddsTheWebViewsUserAgentUnlessTheCallerGaveOne() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        webView.settings.userAgentString = "TapWebView/1"
        val loads = mutableListOf<Pair<String, Map<String, String>>>()
        TapWebClock.load(webView, page, mapOf("X-Lang" to "zh")) { u, h -> loads += u to h }
        // The WebView's own user agent is added as User-Agent next to the caller's headers.
        assertEquals(page to mapOf("X-Lang" to "zh", "User-Agent" to "TapWebView/1"), loads.single())
        assertTrue(shadowOf(webView).getJavascriptInterface("TapSDKTime") is TapTimeJavascriptInterface)

        TapWebClock.load(webView, page, mapOf("user-agent" to "Mine")) { u, h -> loads += u to h }
        // The user-agent check ignores case, so the caller's header stays as given and no second
        // one is added.
        assertEquals(mapOf("user-agent" to "Mine"), loads[1].second)

        TapWebClock.load(webView, " ") { u, h -> loads += u to h }
        TapWebClock.load(webView, null) { u, h -> loads += u to h }
        // A blank or null URL loads nothing, so only the first two loads are recorded.
        assertEquals(2, loads.size)
    }

    @Test
    fun interceptServesTheClockScriptOnlyOnInjectableHttpsHosts() {
        val url = "https://a.tapsdk.xdrnd.cn/__tapsdk_web_clock__.js?v=1"
        val before = System.currentTimeMillis()
        val webView = WebView(RuntimeEnvironment.getApplication())
        // All four intercept forms, by URL or request and with or without a WebView, must give the
        // same uncached script, a subframe request included.
        listOf(
            TapWebClock.intercept(url),
            TapWebClock.intercept(webRequest(url, mainFrame = false)),
            TapWebClock.intercept(webView, url),
            TapWebClock.intercept(webView, webRequest(url, mainFrame = false))
        ).forEach { response ->
            assertEquals("application/javascript", response!!.mimeType)
            assertEquals("utf-8", response.encoding)
            assertEquals(200, response.statusCode)
            assertEquals("no-store", response.responseHeaders["Cache-Control"])
            assertTrue(timeIn(html(response)) >= before)
        }
        // Refused: another path, the name in other case, plain http, a host that shares the ending
        // without a dot boundary, the SDK domain as a prefix of another, and null.
        listOf(
            "https://a.tapsdk.xdrnd.cn/other.js",
            "https://a.tapsdk.xdrnd.cn/__TAPSDK_WEB_CLOCK__.js",
            "http://a.tapsdk.xdrnd.cn/__tapsdk_web_clock__.js",
            "https://xtapsdk.xdrnd.cn/__tapsdk_web_clock__.js",
            "https://tapsdk.xdrnd.cn.evil.example/__tapsdk_web_clock__.js",
            null
        ).forEach { assertNull(it, TapWebClock.intercept(it)) }
    }

    @Test
    fun aFetchedPageGetsTheScriptAfterHeadWithItsStatusHeadersAndCookies() {
        var sent: Map<String, String> = emptyMap()
        serve("/page") { headers ->
            sent = headers
            Triple(
                201,
                mapOf("Content-Type" to "text/html; charset=utf-8", "X-Trace" to "7", "Set-Cookie" to "sid=2; Path=/"),
                "<!DOCTYPE html><html><head><title>登录</title></head><body></body></html>".toByteArray()
            )
        }
        val jar = Jar("sid=1")
        val response = fetch("/page", jar)!!
        // The tag lands right after <head>, and the UTF-8 title survives decoding and re-encoding.
        assertEquals("<!DOCTYPE html><html><head>$tag<title>登录</title></head><body></body></html>", html(response))
        assertEquals(201, response.statusCode)
        assertEquals("7", response.header("X-Trace"))
        // Set-Cookie is taken out of the response and handed to the jar, while other headers and
        // the 201 status pass through.
        assertNull(response.header("Set-Cookie"))
        assertEquals("sid=1", sent["Cookie"])
        // The JDK's Headers class capitalizes only the first letter of a name, hence this
        // spelling; identity replaces the caller's br.
        assertEquals("identity", sent["Accept-encoding"])
        assertEquals(listOf("sid=2; Path=/"), jar.saved)
    }

    @Test
    fun aRedirectBecomesABouncePageWithTheTargetEscaped() {
        // A relative Location holding quotes and angle brackets tests both resolution and
        // escaping.
        serve("/go") { Triple(302, mapOf("Location" to "/next?a=\"<b>\""), ByteArray(0)) }
        val response = fetch("/go")!!
        val body = html(response)
        // The redirect comes back as a 200 page whose meta refresh and script send the WebView on.
        assertEquals(200, response.statusCode)
        // The target is resolved against the fetched URL, HTML-escaped in the attribute and
        // JavaScript-escaped in the script, so no quote or < can end either early.
        assertTrue(body, body.contains("content=\"0;url=$base/next?a=&quot;&lt;b&gt;&quot;\""))
        assertTrue(body, body.contains("location.replace(\"$base/next?a=\\\"\\u003cb\\u003e\\\"\");"))
    }

    @Test
    fun gzipIsDecodedWhileOtherEncodingsAndOversizedBodiesPassThrough() {
        val page = "<html><head></head></html>".toByteArray()
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(page) } }.toByteArray()
        serve("/gz") { Triple(200, mapOf("Content-Type" to "text/html", "Content-Encoding" to "gzip"), zipped) }
        val gz = fetch("/gz")!!
        assertEquals("<html><head>$tag</head></html>", html(gz))
        // The body is now plain, so the gzip Content-Encoding must not be passed on.
        assertNull(gz.header("Content-Encoding"))

        // Bytes labeled br are not decoded: they come back as sent, with their header.
        val brotli = byteArrayOf(0x1b, 0x00, 0x7f, -1, 0x3c)
        serve("/br") { Triple(200, mapOf("Content-Type" to "text/html", "Content-Encoding" to "br"), brotli) }
        val br = fetch("/br")!!
        assertArrayEquals(brotli, br.body())
        assertEquals("br", br.header("Content-Encoding"))

        // The CJK text plus MAX_HTML_BYTES of filler exceeds the limit, so the body passes
        // unchanged while the Content-Type charset still sets the encoding.
        val big = ("<html><head></head>时间" + "x".repeat(TapWebClock.MAX_HTML_BYTES)).toByteArray()
        serve("/big") { Triple(200, mapOf("Content-Type" to "text/html; charset=utf-8"), big) }
        val whole = fetch("/big")!!
        assertEquals("UTF-8", whole.encoding)
        assertArrayEquals(big, whole.body())
    }

    @Test
    fun errorPagesAreNotInjectedAndOnlyMainFrameGetsToInjectableHostsAreFetched() {
        serve("/missing") { Triple(404, mapOf("Content-Type" to "text/html"), "<html><head></head></html>".toByteArray()) }
        // An error page keeps its 404 and gets no tag.
        val missing = fetch("/missing")!!
        assertEquals(404, missing.statusCode)
        assertEquals("<html><head></head></html>", html(missing))

        // rewriteMainDocument declines subframes, POSTs, hosts such as the local server, and null,
        // leaving those loads to the WebView.
        assertNull(TapWebClock.rewriteMainDocument(webRequest(page, mainFrame = false)))
        assertNull(TapWebClock.rewriteMainDocument(webRequest(page, method = "POST")))
        assertNull(TapWebClock.rewriteMainDocument(webRequest("$base/missing")))
        assertNull(TapWebClock.rewriteMainDocument(null))
    }

    private fun response(mime: String, encoding: String?, body: ByteArray) =
        WebResourceResponse(mime, encoding, 200, "OK", mapOf("X-Trace" to "7"), ByteArrayInputStream(body))

    @Test
    fun anHtmlResponseIsInjectedInItsOwnCharset() {
        val gbk = "<html><head><title>时间</title></head></html>"
        // The charset comes from the encoding field here, then from the Content-Type parameter, a
        // byte order mark and a meta tag in turn.
        val fromEncoding = TapWebClock.injectIntoResponse(webRequest(page), response("text/html", "GBK", gbk.toByteArray(charset("GBK"))))!!
        assertEquals("<html><head>$tag<title>时间</title></head></html>", html(fromEncoding, "GBK"))
        assertEquals("7", fromEncoding.responseHeaders["X-Trace"])

        val fromType = response("text/html; charset=Shift_JIS", null, "<head>時間".toByteArray(charset("Shift_JIS")))
        assertEquals("<head>${tag}時間", html(TapWebClock.injectIntoResponse(webRequest(page), fromType)!!, "Shift_JIS"))

        // -2 and -1 are the bytes 0xFE 0xFF, the UTF-16 big-endian byte order mark, which stays at
        // the front of the output.
        val bom = byteArrayOf(-2, -1) + "<head>时".toByteArray(Charsets.UTF_16BE)
        assertEquals("\uFEFF<head>${tag}时", html(TapWebClock.injectIntoResponse(webRequest(page), response("text/html", null, bom))!!, "UTF-16BE"))

        // The meta tag is found in the raw bytes, and the tag still goes before it, right after
        // <head>.
        val meta = "<html><head><meta charset=\"gbk\"></head>时间".toByteArray(charset("GBK"))
        assertEquals("<html><head>$tag<meta charset=\"gbk\"></head>时间", html(TapWebClock.injectIntoResponse(webRequest(page), response("text/html", null, meta))!!, "GBK"))
    }

    @Test
    fun otherResponsesPassThroughUnchanged() {
        val css = response("text/css", "utf-8", "<head>".toByteArray())
        // assertSame shows non-HTML and subframe responses are returned as the very same objects.
        assertSame(css, TapWebClock.injectIntoResponse(webRequest(page), css))
        val sub = response("text/html", "utf-8", "<head>".toByteArray())
        assertSame(sub, TapWebClock.injectIntoResponse(webRequest(page, mainFrame = false), sub))
        assertNull(TapWebClock.injectIntoResponse(webRequest(page), null))

        val big = ("<head>" + "x".repeat(TapWebClock.MAX_HTML_BYTES)).toByteArray()
        // Oversized HTML is returned byte for byte without a tag.
        assertArrayEquals(big, TapWebClock.injectIntoResponse(webRequest(page), response("text/html", "utf-8", big))!!.body())

        val latin = byteArrayOf(0x3c, 0x70, 0x3e, -23, 0x3c, 0x68, 0x65, 0x61, 0x64, 0x3e)
        // With no charset declared anywhere, these bytes come back untouched.
        assertArrayEquals(latin, TapWebClock.injectIntoResponse(webRequest(page), response("text/html", null, latin))!!.body())
    }

    @Test
    fun theTagGoesAfterTheRealHeadOnlyOnce() {
        val done = "<html><head><script src='__tapsdk_web_clock__.js?v=2'></script></head></html>"
        // A page already carrying the clock script, even with a query and single quotes, is left
        // as is.
        assertEquals(done, TapWebClock.injectIntoHtml(done))
        // Only the real head element counts: not one inside a comment, a script string or a title,
        // and not <header>.
        assertEquals(
            "<!-- <head> --><script>var s=\"<head>\"</script><title><head></title><header></header><head>$tag</head>",
            TapWebClock.injectIntoHtml("<!-- <head> --><script>var s=\"<head>\"</script><title><head></title><header></header><head></head>")
        )
        // Without a head, the tag follows the opening html tag; without either, it goes first, and
        // a bare < is not a tag.
        assertEquals("<html lang=\"zh\">$tag<body>", TapWebClock.injectIntoHtml("<html lang=\"zh\"><body>"))
        assertEquals("${tag}a < b", TapWebClock.injectIntoHtml("a < b"))
    }
}
