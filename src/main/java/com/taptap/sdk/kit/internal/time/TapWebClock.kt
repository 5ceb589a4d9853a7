/*
 * Injects a JavaScript clock patch into WebView pages served over HTTPS from the hosts in
 * INJECTABLE_HOST_SUFFIXES, so that page code calling Date starts from the TapTime value and is
 * refreshed through a native bridge. A page gets the patch in one of two ways: install or inject
 * evaluates it in the current document, or injectIntoHtml adds a script tag pointing at
 * CLOCK_JS_PATH, which the intercept overloads then answer with the generated script.
 * rewriteMainDocument fetches a main-frame document itself over HttpURLConnection, without
 * following redirects and with cookies synced through a CookieSink, and returns it as a
 * WebResourceResponse; injectIntoResponse edits a response obtained elsewhere. Bodies are read
 * only up to MAX_HTML_BYTES, and a body that is too large, encoded in a way it can't decode, or
 * has no resolvable charset is replayed byte for byte.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

/**
 * The only mutable state is javascriptInterfaceInstalled; everything else is constants, the
 * network fetch and helpers that work on their arguments.
 */
internal object TapWebClock {
    /**
     * The patch script looks for window.TapSDKTime.now, so this name and the script text must stay
     * equal for native time syncing to happen.
     */
    private const val JS_INTERFACE_NAME = "TapSDKTime"
    /**
     * injectIntoHtml points a script tag at this path, clockScriptResponse answers requests for
     * it, and scanHtml treats a script whose src resolves to it as an earlier injection.
     */
    const val CLOCK_JS_PATH = "/__tapsdk_web_clock__.js"
    // HTML 读取上限。
    // 超过上限的响应不二次请求，按原响应透传。
    const val MAX_HTML_BYTES = 2 * 1024 * 1024
    /**
     * Both timeouts are in milliseconds and apply only to the document fetch; a timeout throws
     * inside fetchInjectedDocument, which returns null so the WebView loads the page itself.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000
    /**
     * A host matches when it equals a suffix or ends with a dot plus the suffix, so a sub-domain
     * of a listed host matches but a host that only shares the trailing letters without the dot
     * does not.
     */
    private val INJECTABLE_HOST_SUFFIXES = listOf(
        "tapsdk.xdrnd.cn",
        "tapsdk.xdrnd.com",
        "tapsdk.tapapis.cn",
        "tapsdk.tapapis.com",
        "tapsdk.api.xdrnd.cn",
        "tapsdk.api.xdrnd.com",
        "tapsdk.api.tapapis.cn",
        "tapsdk.api.tapapis.com"
    )
    /**
     * The src is a root-relative path, so the browser requests it from the page's own host; that
     * host already passed isInjectableDocumentUrl, which shouldServeClockScript also requires.
     */
    private const val CLOCK_SCRIPT_TAG = "<script src=\"$CLOCK_JS_PATH\"></script>"
    /**
     * Only these statuses become a bounce page; any other 3xx, such as 304, goes on as an ordinary
     * response and is later reported as 200 by statusCodeForWebResourceResponse.
     */
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    /**
     * Group 1 captures a plain charset attribute, group 2 the charset inside an http-equiv
     * content-type declaration; charsetFromMeta takes whichever is non-empty.
     */
    private val META_CHARSET = Regex(
        """<meta\b[^>]*?(?:charset\s*=\s*["']?([A-Za-z0-9._-]+)|http-equiv\s*=\s*["']?content-type["'][^>]*charset=([A-Za-z0-9._-]+))""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * Exactly one of the three groups is non-empty on a match: double-quoted, single-quoted or
     * unquoted value.
     */
    private val SRC_ATTR = Regex("""src\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE)
    /**
     * Weak keys let WebViews be collected without removal from the map; the value is true once the
     * bridge was added and false after a failed attempt, so only a true entry stops a retry.
     */
    private val javascriptInterfaceInstalled =
        Collections.synchronizedMap(WeakHashMap<WebView, Boolean>())

    // 主文档抓取结果，可转为 WebResourceResponse。
    data class InjectedDocument(
        val url: String,
        val body: ByteArray,
        val charset: String,
        val mime: String = "text/html",
        val headers: Map<String, String> = emptyMap(),
        val statusCode: Int = 200,
        val reason: String = "OK",
        val data: InputStream? = null
    ) {
        // Decodes body with the stored charset name, or ISO-8859-1 when that name is not a known
        // charset; for a streamed document body also holds the overflow byte, so it is the first
        // MAX_HTML_BYTES plus one bytes.
        val html: String
            get() = String(body, charsetFromName(charset) ?: StandardCharsets.ISO_8859_1)

        // Case-insensitive lookup, so header("content-type") finds a "Content-Type" key; with
        // several matches the first in map order wins.
        fun header(name: String): String? = headers.entries
            .firstOrNull { it.key.equals(name, ignoreCase = true) }
            ?.value

        // When data is set the same stream is returned on every call, so only one response built
        // from this document can read it; otherwise each call wraps body afresh.
        fun openBody(): InputStream = data ?: ByteArrayInputStream(body)

        // The copy keeps the document's own header map untouched; a Content-Type header is added
        // only when none is present, e.g. mime "text/html" and charset "UTF-8" give "text/html;
        // charset=UTF-8".
        fun toResponse(): WebResourceResponse {
            val headers = LinkedHashMap(headers)
            if (headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                headers["Content-Type"] = "$mime; charset=$charset"
            }
            return webResponse(
                mimeType = mime,
                encoding = charset,
                statusCode = statusCode,
                reason = reason,
                headers = headers,
                data = openBody()
            )
        }
    }

    /**
     * Registers the bridge first so that the patch evaluated right after can already call it; the
     * patch affects only the document loaded at the time of the call.
     */
    @JvmStatic
    fun install(webView: WebView?) {
        if (webView == null) return
        addJavascriptInterface(webView)
        inject(webView)
    }

    /**
     * Never blocks the load: every early exit inside run still reaches loadUrl, and a blank url is
     * the only case where loadUrl is not called.
     */
    @JvmStatic
    @JvmOverloads
    fun load(
        webView: WebView?,
        url: String?,
        headers: Map<String, String> = emptyMap(),
        loadUrl: (String, Map<String, String>) -> Unit
    ) {
        if (url.isNullOrBlank()) return
        // Copied so the caller's map is never modified when the User-Agent is added.
        val mergedHeaders = LinkedHashMap(headers)
        // 只失败到普通 loadUrl，不影响用户页面打开。
        run {
            if (webView == null) return@run
            addJavascriptInterface(webView)
            // Reading WebView settings can throw a RuntimeException; that case, like a blank
            // agent, just skips the header.
            val userAgent = try {
                webView.settings.userAgentString
            } catch (_: RuntimeException) {
                null
            }
            if (userAgent.isNullOrBlank()) return@run
            // A User-Agent given by the caller, in any letter case, is kept and not overwritten.
            val setUserAgent = mergedHeaders.keys.none { it.equals("User-Agent", ignoreCase = true) }
            if (setUserAgent) {
                mergedHeaders["User-Agent"] = userAgent
            }
        }
        loadUrl(url, mergedHeaders)
    }

    /**
     * Errors from evaluateJavascript are swallowed so a broken WebView state never reaches the
     * caller.
     */
    @JvmStatic
    fun inject(webView: WebView?) {
        if (webView == null) return
        try {
            // The script is regenerated on each call, so it embeds the TapTime value of this
            // moment.
            webView.evaluateJavascript(webClockPatchScript(), null)
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Every intercept overload answers only the clock script URL and returns null otherwise, which
     * lets the WebView load the request normally; the WebView argument is not used.
     */
    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? = intercept(null, request)

    @JvmStatic
    fun intercept(url: String?): WebResourceResponse? = clockScriptResponse(url)

    @JvmStatic
    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        clockScriptResponse(request?.url?.toString())

    @JvmStatic
    fun intercept(view: WebView?, url: String?): WebResourceResponse? =
        clockScriptResponse(url)

    /**
     * Returns null, meaning the WebView should fetch the page itself, for anything but a
     * main-frame GET to an injectable host and whenever the fetch fails.
     */
    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        if (!shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method)) return null
        // The WebView's request headers are forwarded, except Accept-Encoding and Cookie, which
        // openDocumentConnection replaces.
        val document = fetchInjectedDocument(url ?: return null, request?.requestHeaders.orEmpty())
            ?: return null
        return document.toResponse()
    }

    @JvmStatic
    fun injectIntoResponse(
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ): WebResourceResponse? {
        // Unlike rewriteMainDocument this never returns null for a non-null response: responses it
        // does not handle come back as the same instance.
        if (response == null) return null
        if (!shouldRewriteDocument(request?.url?.toString(), request?.isForMainFrame == true, request?.method)) {
            return response
        }
        val mime = response.mimeType ?: ""
        // Substring match, so "application/xhtml+xml" is edited too, while a missing mime type
        // counts as non-HTML.
        if (!isHtmlMime(mime)) return response
        val original = response.data ?: return response
        // Passed to readAtMost as its prefix so that the catch below still has every byte already
        // taken from original.
        val buffer = ByteArrayOutputStream()
        return try {
            // 超过上限的响应体不整体缓冲；
            // 已读字节与剩余原始流拼回透传，保持原 body/headers/status。
            val bounded = readAtMost(original, MAX_HTML_BYTES, buffer)
            if (!bounded.complete) {
                copyResponse(response, replayUnread(bounded, original))
            } else {
                // Without a resolvable charset the page can't be decoded safely, so the buffered
                // bytes are passed on unchanged.
                val charset = resolveHtmlCharset(response.encoding, mime, bounded.bytes)
                    ?: return copyResponse(response, ByteArrayInputStream(bounded.bytes))
                val html = String(bounded.bytes, charset)
                copyResponse(response, ByteArrayInputStream(injectIntoHtml(html).toByteArray(charset)))
            }
        } catch (_: Exception) {
            // 最佳努力：异常时把已读字节与未消费的原始响应流拼回，保持 headers/status。
            copyResponse(response, SequenceInputStream(ByteArrayInputStream(buffer.toByteArray()), original))
        }
    }

    /**
     * Flow: URL check, connection with no redirects, cookies saved, redirect to bounce page, body
     * decoded and read up to MAX_HTML_BYTES, then either a streamed pass-through document or a
     * fully read document from buildDocument. Returns null when the URL is not allowed, the
     * redirect target is unusable, or any step throws.
     */
    internal fun fetchInjectedDocument(
        url: String,
        headers: Map<String, String>?,
        isAllowedUrl: (String) -> Boolean = { isInjectableDocumentUrl(it) },
        cookies: CookieSink = AndroidCookieSink
    ): InjectedDocument? {
        if (!isAllowedUrl(url)) return null
        var connection: HttpURLConnection? = null
        // Cleared only once the connection is handed to a DisconnectingInputStream, which then
        // owns disconnecting it.
        var shouldDisconnect = true
        return try {
            val current = openDocumentConnection(url, headers, cookies) ?: return null
            connection = current
            val statusCode = current.responseCode
            // 不跟随重定向：3xx 返回跳转页，由 WebView 重新请求目标地址。
            cookies.saveFromResponse(url, setCookieValues(current))
            if (statusCode in REDIRECT_CODES) {
                val target = resolveRedirect(url, current.getHeaderField("Location"))
                    ?: return null
                // Built from the original URL so the WebView stays on this request and then
                // navigates to target through the bounce page.
                return bounceDocument(url, target)
            }
            val contentType = current.contentType
            val action = contentEncodingAction(current.getHeaderField("Content-Encoding"))
            val responseStream = try {
                // For 4xx and 5xx the body comes from errorStream, which can be null; inputStream
                // is tried next, and if that throws the body is treated as empty.
                if (statusCode >= 400) {
                    current.errorStream ?: current.inputStream
                } else {
                    current.inputStream
                }
            } catch (_: Exception) {
                null
            }
            // A missing stream becomes an empty body, so a response with no body is still returned
            // with its status and headers.
            val stream = decodeContent(responseStream, action) ?: ByteArrayInputStream(ByteArray(0))
            val result = readAtMost(stream, MAX_HTML_BYTES)
            // Content-Encoding is dropped when the body is decoded here (IDENTITY or DECODE_GZIP)
            // and kept only when the raw bytes are passed through.
            val responseHeaders = copyResponseHeaders(
                source = current,
                skipContentEncoding = action != ContentEncodingAction.PASSTHROUGH
            )
            // A blank server reason becomes "OK" for 2xx and "Error" otherwise; e.g. 404 with no
            // message gives "Error".
            val message: String = current.responseMessage?.takeIf { it.isNotBlank() }
                ?: if (statusCode in 200..299) "OK" else "Error"
            if (!result.complete || action == ContentEncodingAction.PASSTHROUGH) {
                // 超限或不解码时原样透传：不在此关闭连接，把已读字节与剩余流拼回，
                // 流关闭时再断开连接。
                shouldDisconnect = false
                // body only feeds the html getter. The response itself reads data, which replays
                // the consumed bytes and then the rest of the stream. The charset labels the page
                // as resolved from its headers and bytes; ISO-8859-1, which maps every byte, is
                // the fallback.
                InjectedDocument(
                    url = url,
                    body = result.bytes + result.overflow,
                    charset = (resolveHtmlCharset(null, contentType, result.bytes)
                        ?: StandardCharsets.ISO_8859_1).name(),
                    mime = mimeOf(contentType),
                    headers = responseHeaders,
                    statusCode = statusCodeForWebResourceResponse(statusCode),
                    reason = message,
                    data = replayUnread(result, DisconnectingInputStream(stream, current))
                )
            } else {
                // 完整读取：交给 buildDocument 注入或原样返回。
                buildDocument(
                    url = url,
                    statusCode = statusCodeForWebResourceResponse(statusCode),
                    reason = message,
                    contentType = contentType,
                    bytes = result.bytes,
                    complete = true,
                    headers = responseHeaders
                )
            }
        } catch (_: Exception) {
            // 注入是最佳努力；失败时返回 null。
            null
        } finally {
            // 透传结果由 DisconnectingInputStream 断开连接，其余情况在此断开。
            if (shouldDisconnect) connection?.disconnect()
        }
    }

    /**
     * Injects only into a complete 2xx body with a resolvable charset that is HTML by mime type or
     * by its first bytes; any other body, such as a 404 HTML page, is returned unchanged.
     */
    private fun buildDocument(
        url: String,
        statusCode: Int,
        reason: String,
        contentType: String?,
        bytes: ByteArray,
        complete: Boolean,
        headers: Map<String, String>
    ): InjectedDocument {
        val mime = mimeOf(contentType)
        val charset = resolveHtmlCharset(
            encoding = null,
            contentType = contentType,
            bytes = bytes
        )
        if (
            complete &&
            statusCode in 200..299 &&
            charset != null &&
            (isHtmlMime(mime) || looksLikeHtml(bytes, charset))
        ) {
            // The edited text is encoded back with the charset it was decoded with, so the bytes
            // outside the inserted tag keep the page's encoding.
            val injectedBytes = injectIntoHtml(String(bytes, charset)).toByteArray(charset)
            return InjectedDocument(
                url = url,
                body = injectedBytes,
                charset = charset.name(),
                mime = mime,
                headers = headers,
                statusCode = statusCode,
                reason = reason
            )
        }
        // Used only to label the unchanged body: BOM, then content-type charset, then UTF-8 if the
        // bytes decode cleanly, else ISO-8859-1, which accepts any byte sequence.
        val responseCharset = charset
            ?: charsetFromContentType(contentType)
            ?: charsetFromBom(bytes)
            ?: if (isValidUtf8(bytes)) StandardCharsets.UTF_8 else StandardCharsets.ISO_8859_1
        return InjectedDocument(
            url = url,
            body = bytes,
            charset = responseCharset.name(),
            mime = mime,
            headers = headers,
            statusCode = statusCode,
            reason = reason
        )
    }

    /**
     * Compares only the path, so the script is recognized with any query or fragment; an
     * unparseable URL gives false.
     */
    internal fun isClockScriptUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            URI(url).path == CLOCK_JS_PATH
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The host check makes the script available only on hosts where documents are injected, not on
     * any site requesting that path.
     */
    internal fun shouldServeClockScript(url: String?): Boolean =
        isClockScriptUrl(url) && isInjectableDocumentUrl(url)

    internal fun shouldRewriteDocument(
        url: String?,
        isForMainFrame: Boolean,
        method: String?
    ): Boolean {
        // isGet treats a null or empty method as GET, so requests without a method still qualify.
        return isForMainFrame && isGet(method) && isInjectableDocumentUrl(url)
    }

    /**
     * Same origin, path and query with the fragment ignored, e.g. two URLs differing only after
     * "#" match; the exact string check spares the parsing when both are identical.
     */
    internal fun isSameDocumentUrl(left: String?, right: String?): Boolean {
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        if (left == right) return true
        return try {
            val first = URI(left)
            val second = URI(right)
            isSameOrigin(left, right) &&
                first.path.orEmpty() == second.path.orEmpty() &&
                first.query.orEmpty() == second.query.orEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Scheme and host compare case-insensitively and a missing port is taken as the scheme
     * default, so an https URL without a port and one with port 443 are the same origin.
     */
    internal fun isSameOrigin(left: String?, right: String?): Boolean {
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        return try {
            val first = URI(left)
            val second = URI(right)
            effectiveScheme(first) == effectiveScheme(second) &&
                first.host.orEmpty().lowercase(Locale.US) == second.host.orEmpty().lowercase(Locale.US) &&
                effectivePort(first) == effectivePort(second)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only https qualifies; an http URL, a URL without a host, or an unparseable string gives
     * false.
     */
    internal fun isInjectableDocumentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            if (uri.scheme?.lowercase(Locale.US) != "https") return false
            val host = uri.host?.lowercase(Locale.US) ?: return false
            INJECTABLE_HOST_SUFFIXES.any { suffix ->
                host == suffix || host.endsWith(".$suffix")
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the input unchanged when the tag is already present, so repeated calls insert once.
     * E.g. "<html><head></head>" has headTagEnd 12, and the tag is inserted between "<head>" and
     * "</head>".
     */
    internal fun injectIntoHtml(html: String): String {
        val scan = scanHtml(html)
        if (scan.alreadyInjected) return html
        val insertAt = scan.headTagEnd.takeIf { it >= 0 }
            ?: scan.htmlTagEnd.takeIf { it >= 0 }
            ?: 0
        // head 开标签结束后插入。若 <head> 缺失，退到 <html> 之后或文档起始。
        return html.substring(0, insertAt) + CLOCK_SCRIPT_TAG + html.substring(insertAt)
    }

    /**
     * Inside the script, now() returns the native bridge time when nothing was synced yet or more
     * than 250 ms of performance time passed since the last sync; otherwise it extrapolates. E.g.
     * synced to T at performance 1000, a call at 1100 returns T+100 and one at 1300 asks the
     * bridge again. Re-running the script resets the state but the flag keeps Date from being
     * wrapped twice; Date() called as a function returns a string.
     */
    internal fun webClockPatchScript(
        tapTimeMillis: Long = TapTime.currentTimeInMillis
    ): String = """
            (function(){
              try {
                var tapTime = $tapTimeMillis;
                var originPerf = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                window.__TAPSDK_WEB_CLOCK__ = {
                  tapTime: tapTime,
                  originPerf: originPerf,
                  nativeSynced: false
                };
                if (window.__TAPSDK_WEB_CLOCK_PATCHED__) return;
                window.__TAPSDK_WEB_CLOCK_PATCHED__ = true;
                var NativeDate = Date;
                function now() {
                  var state = window.__TAPSDK_WEB_CLOCK__;
                  var p = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                  try {
                    if (window.TapSDKTime && window.TapSDKTime.now) {
                      if (!state.nativeSynced || (p - state.originPerf) > 250) {
                        var nativeNow = Number(window.TapSDKTime.now());
                        if (!isNaN(nativeNow)) {
                          state.tapTime = nativeNow;
                          state.originPerf = p;
                          state.nativeSynced = true;
                          return nativeNow;
                        }
                      }
                    }
                  } catch (e) {}
                  return state.tapTime + (p - state.originPerf);
                }
                function TapDate(a, b, c, d, e, f, g) {
                  var date;
                  if (this instanceof TapDate || this instanceof NativeDate) {
                    switch (arguments.length) {
                      case 0: date = new NativeDate(now()); break;
                      case 1: date = new NativeDate(a); break;
                      case 2: date = new NativeDate(a, b); break;
                      case 3: date = new NativeDate(a, b, c); break;
                      case 4: date = new NativeDate(a, b, c, d); break;
                      case 5: date = new NativeDate(a, b, c, d, e); break;
                      case 6: date = new NativeDate(a, b, c, d, e, f); break;
                      default: date = new NativeDate(a, b, c, d, e, f, g);
                    }
                    return date;
                  }
                  return (new NativeDate(now())).toString();
                }
                TapDate.now = now;
                TapDate.parse = NativeDate.parse;
                TapDate.UTC = NativeDate.UTC;
                TapDate.prototype = NativeDate.prototype;
                Date = TapDate;
              } catch (e) {}
            })();
        """.trimIndent()

    /**
     * put returns the previous value, so a second call for a WebView already marked true returns
     * immediately.
     */
    private fun addJavascriptInterface(webView: WebView) {
        if (javascriptInterfaceInstalled.put(webView, true) == true) return
        try {
            webView.addJavascriptInterface(TapTimeJavascriptInterface(), JS_INTERFACE_NAME)
        } catch (_: RuntimeException) {
            // Marked false rather than removed, which still lets the next call try again.
            javascriptInterfaceInstalled[webView] = false
        }
    }

    /**
     * Each response carries a freshly built script with the current time, and no-store keeps the
     * WebView from reusing an older copy.
     */
    private fun clockScriptResponse(url: String?): WebResourceResponse? {
        if (!shouldServeClockScript(url)) return null
        val script = webClockPatchScript()
        val bytes = script.toByteArray(StandardCharsets.UTF_8)
        return webResponse(
            mimeType = "application/javascript",
            encoding = "utf-8",
            statusCode = 200,
            reason = "OK",
            headers = mapOf(
                "Content-Type" to "application/javascript; charset=utf-8",
                "Cache-Control" to "no-store"
            ),
            data = ByteArrayInputStream(bytes)
        )
    }

    // 有界读取结果：overflow 保存超出 maxBytes 的已读字节。
    internal class BoundedRead(
        val bytes: ByteArray,
        val complete: Boolean,
        val overflow: ByteArray = ByteArray(0)
    )

    // 最多读取 maxBytes 字节；超限时多读的字节放入 overflow，调用方可拼回 source 原样透传。
    // IOException 上抛。
    internal fun readAtMost(
        source: InputStream,
        maxBytes: Int,
        prefix: ByteArrayOutputStream = ByteArrayOutputStream()
    ): BoundedRead {
        /**
         * Asks for at most maxBytes + 1 - total bytes, so total never exceeds maxBytes + 1. E.g.
         * maxBytes 10 with an endless source stops at 11 bytes: bytes holds 10 and overflow 1.
         */
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = prefix.size()
        while (total <= maxBytes) {
            val count = source.read(buffer, 0, minOf(buffer.size, maxBytes + 1 - total))
            // End of stream within the limit: every byte read, including any prefix content, forms
            // a complete result with empty overflow.
            if (count < 0) return BoundedRead(prefix.toByteArray(), complete = true)
            prefix.write(buffer, 0, count)
            total += count
        }
        /**
         * Exceeding the limit by one byte is what shows the body is too large without reading the
         * rest of it.
         */
        val collected = prefix.toByteArray()
        return BoundedRead(
            collected.copyOf(maxBytes),
            complete = false,
            overflow = collected.copyOfRange(maxBytes, collected.size)
        )
    }

    // 把已读字节与剩余原始流拼回。
    private fun replayUnread(read: BoundedRead, source: InputStream): InputStream =
        SequenceInputStream(ByteArrayInputStream(read.bytes + read.overflow), source)

    /**
     * Keeps mime type, encoding, status and headers of the original and swaps only the body
     * stream.
     */
    private fun copyResponse(
        response: WebResourceResponse,
        data: InputStream?
    ): WebResourceResponse = webResponse(
        mimeType = response.mimeType,
        encoding = response.encoding,
        statusCode = response.statusCode,
        reason = response.reasonPhrase?.takeIf { it.isNotBlank() } ?: "OK",
        headers = response.responseHeaders ?: emptyMap(),
        data = data
    )

    /**
     * A blank mime type becomes "text/html" and a blank reason "OK", and the status passes through
     * statusCodeForWebResourceResponse, so every response built here has a status in 100..599 that
     * is never 3xx.
     */
    private fun webResponse(
        mimeType: String?,
        encoding: String?,
        statusCode: Int,
        reason: String,
        headers: Map<String, String>,
        data: InputStream?
    ): WebResourceResponse = WebResourceResponse(
        mimeType?.takeIf { it.isNotBlank() } ?: "text/html",
        encoding,
        data
    ).apply {
        setStatusCodeAndReasonPhrase(
            statusCodeForWebResourceResponse(statusCode),
            reason.ifBlank { "OK" }
        )
        responseHeaders = headers
    }

    /**
     * A missing method counts as GET, as a request without a method can't be told apart from one.
     */
    private fun isGet(method: String?): Boolean =
        method.isNullOrEmpty() || method.equals("GET", ignoreCase = true)

    private fun openDocumentConnection(
        url: String,
        requestHeaders: Map<String, String>?,
        cookies: CookieSink
    ): HttpURLConnection? {
        // Redirects are left for fetchInjectedDocument to turn into a bounce page, and useCaches
        // is off so each fetch reaches the server.
        return (URL(url).openConnection() as HttpURLConnection).also { connection ->
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.useCaches = false
            // Caller values for Accept-Encoding and Cookie are dropped because both are set below
            // from fixed sources.
            requestHeaders?.forEach { (name, value) ->
                if (!name.equals("Accept-Encoding", ignoreCase = true) &&
                    !name.equals("Cookie", ignoreCase = true)
                ) {
                    connection.setRequestProperty(name, value)
                }
            }
            // 只请求 identity；服务器仍返回的编码由 contentEncodingAction 处理。
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Cookie 只取自 CookieSink，调用方传入的 Cookie 头被忽略。
            val cookie = cookies.getCookie(url)
                ?.takeIf { it.isNotBlank() }
            if (cookie != null) connection.setRequestProperty("Cookie", cookie)
        }
    }

    /**
     * Header names with several values are joined with ", "; the null-named entry, which
     * HttpURLConnection uses for the status line, is skipped.
     */
    private fun copyResponseHeaders(
        source: HttpURLConnection,
        skipContentEncoding: Boolean
    ): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        source.headerFields.orEmpty().forEach { (name, values) ->
            if (name.isNullOrBlank() || values.isNullOrEmpty() || isSkippedResponseHeader(name, skipContentEncoding)) {
                return@forEach
            }
            headers[name] = values.joinToString(", ")
        }
        return headers
    }

    /**
     * Content-Encoding is removed only when the body was decoded, so a passed-through body keeps
     * the header describing its encoding.
     */
    private fun isSkippedResponseHeader(name: String, skipContentEncoding: Boolean): Boolean =
        when (name.lowercase(Locale.US)) {
            "content-encoding" -> skipContentEncoding
            // 长度、逐跳头与 Set-Cookie（已交给 CookieSink）不转发。
            "content-length", "set-cookie", "set-cookie2",
            "connection", "transfer-encoding", "keep-alive", "proxy-connection" -> true
            else -> false
        }

    /**
     * Collects every Set-Cookie value in any letter case, dropping blank ones; an empty list makes
     * AndroidCookieSink do nothing.
     */
    private fun setCookieValues(source: HttpURLConnection): List<String> =
        source.headerFields.orEmpty()
            .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
            .values
            .flatten()
            .filter { it.isNotBlank() }

    // 解析 Content-Encoding：空或全为 identity 直读，单一 gzip/x-gzip 解码，其余原样透传。
    internal fun contentEncodingAction(contentEncoding: String?): ContentEncodingAction {
        // E.g. " X-GZIP " gives DECODE_GZIP, "identity, identity" gives IDENTITY, and "gzip,
        // identity" or "br" give PASSTHROUGH because only a single gzip token is decoded.
        val encodings = contentEncoding
            ?.split(",")
            ?.map { token -> token.trim().lowercase(Locale.US) }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
        if (encodings.isEmpty() || encodings.all { it == "identity" }) {
            return ContentEncodingAction.IDENTITY
        }
        val singleEncoding = encodings.singleOrNull()
        return if (singleEncoding == "gzip" || singleEncoding == "x-gzip") {
            ContentEncodingAction.DECODE_GZIP
        } else {
            ContentEncodingAction.PASSTHROUGH
        }
    }

    /**
     * IDENTITY and DECODE_GZIP lead to a readable body that may be injected; PASSTHROUGH sends the
     * raw body through unchanged.
     */
    enum class ContentEncodingAction {
        IDENTITY,
        DECODE_GZIP,
        PASSTHROUGH
    }

    /**
     * E.g. 302 gives 200, 42 gives 100 and 700 gives 599.
     */
    internal fun statusCodeForWebResourceResponse(statusCode: Int): Int {
        val bounded = statusCode.coerceIn(100, 599)
        // WebResourceResponse 不接受 3xx 状态码，映射为 200。
        return if (bounded in 300..399) 200 else bounded
    }

    internal fun resolveRedirect(current: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val target = try {
            // Relative locations resolve against the current URL, e.g. "next" on a page at path
            // /a/b gives path /a/next on the same host.
            URL(URL(current), location.trim()).toString()
        } catch (_: Exception) {
            return null
        }
        // Only http and https targets are returned; any other scheme, or a malformed location,
        // gives null and fetchInjectedDocument then returns null too.
        return when (target.substringBefore("://", "").lowercase(Locale.US)) {
            "http", "https" -> target
            else -> null
        }
    }

    /**
     * The refresh meta tag navigates even when scripts don't run, and location.replace keeps the
     * bounce page out of history; each copy of the target is escaped for its own context.
     */
    internal fun redirectBounceHtml(target: String): String {
        val encodedLocation = jsStringLiteral(target)
        val encodedHref = htmlAttribute(target)
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta http-equiv=\"refresh\" content=\"0;url=$encodedHref\">" +
            "<script>location.replace($encodedLocation);</script></head><body></body></html>"
    }

    /**
     * Status 200 because WebResourceResponse can't carry a 3xx; no-store keeps the bounce page
     * from being cached for this URL.
     */
    private fun bounceDocument(from: String, to: String): InjectedDocument =
        InjectedDocument(
            url = from,
            body = redirectBounceHtml(to).toByteArray(StandardCharsets.UTF_8),
            charset = StandardCharsets.UTF_8.name(),
            mime = "text/html",
            headers = mapOf(
                "Content-Type" to "text/html; charset=utf-8",
                "Cache-Control" to "no-store"
            ),
            statusCode = 200,
            reason = "OK"
        )

    /**
     * Escapes <, > and & as Unicode escapes so the string can't close or open markup inside the
     * surrounding script element; U+2028 and U+2029 are escaped because JavaScript strings may not
     * hold them raw in older engines.
     */
    private fun jsStringLiteral(value: String): String {
        val builder = StringBuilder()
        value.forEach { character ->
            when (character) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\'' -> builder.append("\\'")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\u2028' -> builder.append("\\u2028")
                '\u2029' -> builder.append("\\u2029")
                '<' -> builder.append("\\u003c")
                '>' -> builder.append("\\u003e")
                '&' -> builder.append("\\u0026")
                else -> {
                    if (character.code < 0x20) {
                        builder.append("\\u")
                        builder.append(character.code.toString(16).padStart(4, '0'))
                    } else {
                        builder.append(character)
                    }
                }
            }
        }
        return "\"$builder\""
    }

    /**
     * Ampersands are replaced first so the entities added after them are not escaped again, e.g.
     * a&"b becomes a&amp;&quot;b.
     */
    private fun htmlAttribute(value: String): String =
        value.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    private fun decodeContent(stream: InputStream?, action: ContentEncodingAction): InputStream? {
        if (stream == null) return null
        return when (action) {
            // Building GZIPInputStream reads the gzip header at once, so a broken header throws
            // here and fetchInjectedDocument returns null.
            ContentEncodingAction.DECODE_GZIP -> GZIPInputStream(stream)
            ContentEncodingAction.IDENTITY, ContentEncodingAction.PASSTHROUGH -> stream
        }
    }

    /**
     * E.g. "text/html; charset=utf-8" gives "text/html", and a null or blank type falls back to
     * "text/html".
     */
    private fun mimeOf(contentType: String?) =
        contentType?.takeIf { it.isNotBlank() }?.split(";")?.first()?.trim()
            ?.takeIf { it.isNotBlank() } ?: "text/html"

    private fun isHtmlMime(mime: String?) =
        mime != null && (mime.lowercase(Locale.US).contains("text/html") ||
                mime.lowercase(Locale.US).contains("application/xhtml"))

    /**
     * Checks only the first 256 bytes after leading whitespace, case-insensitively, for a doctype,
     * html or head start.
     */
    private fun looksLikeHtml(bytes: ByteArray, charset: Charset): Boolean {
        val head = String(bytes, 0, minOf(bytes.size, 256), charset).trimStart()
            .lowercase(Locale.US)
        return head.startsWith("<!doctype html") ||
            head.startsWith("<html") ||
            head.startsWith("<head")
    }

    /**
     * Order: explicit encoding, content-type charset, BOM, meta tag within the first 4096 bytes,
     * then UTF-8 only for bytes that decode cleanly and start like HTML; null tells callers to
     * leave the body unchanged.
     */
    internal fun resolveHtmlCharset(encoding: String?, contentType: String?, bytes: ByteArray): Charset? {
        charsetFromName(encoding)?.let { return it }
        charsetFromContentType(contentType)?.let { return it }
        charsetFromBom(bytes)?.let { return it }
        charsetFromMeta(bytes)?.let { return it }
        if (isValidUtf8(bytes) && looksLikeHtml(bytes, StandardCharsets.UTF_8)) {
            return StandardCharsets.UTF_8
        }

        return null
    }

    /**
     * E.g. "text/html; charset=\"utf-8\"" yields UTF-8; an unknown name yields null.
     */
    private fun charsetFromContentType(contentType: String?): Charset? =
        contentType?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
            ?.substringAfter("=")?.trim()
            ?.removeSurrounding("\"")
            ?.removeSurrounding("'")
            ?.let(::charsetFromName)

    /**
     * Only UTF-8 and the two UTF-16 byte orders are detected; the BOM bytes themselves stay in the
     * body.
     */
    private fun charsetFromBom(bytes: ByteArray): Charset? = when {
        bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte() -> StandardCharsets.UTF_8
        bytes.size >= 2 &&
            bytes[0] == 0xFE.toByte() &&
            bytes[1] == 0xFF.toByte() -> StandardCharsets.UTF_16BE
        bytes.size >= 2 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xFE.toByte() -> StandardCharsets.UTF_16LE
        else -> null
    }

    private fun charsetFromMeta(bytes: ByteArray): Charset? {
        // ISO-8859-1 maps each byte to one character, so an ASCII meta tag can be read before the
        // page's real encoding is known.
        val prefix = String(bytes, 0, minOf(bytes.size, 4096), StandardCharsets.ISO_8859_1)
        // 取第一处 meta 声明的编码。
        val match = META_CHARSET.find(prefix) ?: return null
        val declared = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return charsetFromName(declared)
    }

    /**
     * Unknown or illegal names make Charset.forName throw, which becomes null, as does a blank or
     * null name.
     */
    private fun charsetFromName(name: String?): Charset? {
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return try {
            Charset.forName(trimmed)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * REPORT makes the decoder throw on the first malformed or unmappable sequence instead of
     * substituting, so any exception means invalid UTF-8; an empty array counts as valid.
     */
    private fun isValidUtf8(bytes: ByteArray): Boolean = try {
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
        true
    } catch (_: Exception) {
        false
    }

    private fun effectiveScheme(uri: URI): String =
        uri.scheme.orEmpty().lowercase(Locale.US)

    /**
     * An explicit port wins; otherwise https maps to 443, http to 80, and any other scheme to -1.
     */
    private fun effectivePort(uri: URI): Int =
        if (uri.port != -1) {
            uri.port
        } else {
            when (effectiveScheme(uri)) {
                "https" -> 443
                "http" -> 80
                else -> -1
            }
        }

    /**
     * Each offset is the index just past the opening tag's closing '>', or -1 when that tag was
     * not seen.
     */
    private data class HtmlScan(
        val headTagEnd: Int,
        val htmlTagEnd: Int,
        val alreadyInjected: Boolean
    )

    // 词法扫描，只判 script src 与定位插入点，不重写 HTML。
    private fun scanHtml(html: String): HtmlScan {
        /**
         * Walks the markup from left to right, skipping comments, CDATA, doctype and processing
         * instructions, closing tags, and the raw text of script, style, textarea, title and
         * noscript, so markup-like text inside them is never taken for a tag.
         */
        val len = html.length
        var i = 0
        var headEnd = -1
        var htmlEnd = -1
        var already = false
        while (i < len) {
            // Text between tags is skipped one character at a time until the next '<'.
            if (html[i] != '<') { i++; continue }
            when {
                html.startsWith("<!--", i) -> {
                    val close = html.indexOf("-->", i + 4)
                    if (close < 0) { i = len; break }
                    i = close + 3
                }
                html.startsWith("<![CDATA[", i, ignoreCase = true) -> {
                    val close = html.indexOf("]]>", i + 9)
                    if (close < 0) { i = len; break }
                    i = close + 3
                }
                html.startsWith("<!", i) || html.startsWith("<?", i) -> {
                    val close = findTagClose(html, i + 2)
                    if (close < 0) { i = len; break }
                    i = close + 1
                }
                else -> {
                    var cursor = i + 1
                    val isClosing = cursor < len && html[cursor] == '/'
                    if (isClosing) cursor++
                    val nameStart = cursor
                    cursor = skipTagName(html, nameStart)
                    // A '<' not followed by a tag name, e.g. "< " or "<=", is plain text, so only
                    // that character is skipped.
                    if (cursor == nameStart) {
                        i++
                        continue
                    }
                    val tag = html.substring(nameStart, cursor).lowercase(Locale.US)
                    val close = findTagClose(html, cursor)
                    // An opening tag without a closing '>' ends the scan; offsets found so far are
                    // kept.
                    if (close < 0) break
                    val afterTag = close + 1
                    when {
                        isClosing -> i = afterTag
                        else -> {
                            // A '/' just before '>' marks the tag as self-closing, so no raw-text
                            // body is skipped after it.
                            val selfClosing = close > i && html[close - 1] == '/'
                            when (tag) {
                                "head" -> {
                                    // Only the first head tag counts, so a later stray head tag
                                    // doesn't move the insertion point.
                                    if (headEnd < 0) headEnd = afterTag
                                    i = afterTag
                                }
                                "html" -> {
                                    if (htmlEnd < 0) htmlEnd = afterTag
                                    i = afterTag
                                }
                                "script" -> {
                                    if (scriptSrcIsClock(html, cursor, close)) already = true
                                    i = if (selfClosing) afterTag else skipRawTextEnd(html, afterTag, "script")
                                }
                                "textarea", "style", "title", "noscript" -> {
                                    i = if (selfClosing) afterTag else skipRawTextEnd(html, afterTag, tag)
                                }
                                else -> i = afterTag
                            }
                        }
                    }
                }
            }
        }
        return HtmlScan(headEnd, htmlEnd, already)
    }

    // 返回标签名结束位置（字母、数字、'-'、':'）。
    private fun skipTagName(html: String, from: Int): Int {
        // Stops at the first character that isn't a letter, digit, '-' or ':', so "<my-tag x>"
        // yields the name "my-tag".
        var j = from
        while (j < html.length && (html[j].isLetterOrDigit() || html[j] == '-' || html[j] == ':')) {
            j++
        }
        return j
    }

    /**
     * A '>' inside a quoted attribute value is ignored, e.g. in <a title="x>y"> the tag closes at
     * the last '>'; returns -1 when no closing '>' follows.
     */
    private fun findTagClose(html: String, from: Int): Int {
        var j = from
        var open: Char? = null
        while (j < html.length) {
            val ch = html[j]
            if (open != null) {
                if (ch == open) open = null
            } else if (ch == '"' || ch == '\'') {
                open = ch
            } else if (ch == '>') {
                return j
            }
            j++
        }
        return -1
    }

    // 跳过 script/style 原始正文到闭标签，避免内部伪标签被误判。
    private fun skipRawTextEnd(html: String, start: Int, tag: String): Int {
        // A match counts only when followed by '>' or whitespace, so "</scripts" inside a script
        // body doesn't end it; with no valid closing tag the rest of the document is skipped.
        val needle = "</$tag"
        var j = start
        while (j < html.length) {
            val index = html.indexOf(needle, j, ignoreCase = true)
            if (index < 0) return html.length
            val after = index + needle.length
            if (after < html.length && (html[after] == '>' || html[after].isWhitespace())) {
                val close = findTagClose(html, after)
                return if (close < 0) html.length else close + 1
            }
            j = after
        }
        return html.length
    }

    /**
     * Reads only the first src attribute between the tag name and its closing '>'.
     */
    private fun scriptSrcIsClock(html: String, start: Int, end: Int): Boolean {
        if (start >= end) return false
        val attrs = html.substring(start, end)
        val match = SRC_ATTR.find(attrs) ?: return false
        val src = match.groupValues[1].ifEmpty { match.groupValues[2] }
            .ifEmpty { match.groupValues[3] }
        return clockSrcPath(src) == CLOCK_JS_PATH
    }

    private fun clockSrcPath(src: String): String? {
        val trimmed = src.trim()
        if (trimmed.isEmpty()) return null
        return try {
            val resolved = if (trimmed.startsWith("http://") ||
                trimmed.startsWith("https://") ||
                trimmed.startsWith("/")
            ) {
                URI(trimmed)
            } else {
                // Relative sources are resolved under a placeholder https origin so the path gains
                // a leading slash, e.g. "__tapsdk_web_clock__.js" gives CLOCK_JS_PATH.
                URI("https://local.invalid/$trimmed")
            }
            resolved.path
        } catch (_: Exception) {
            // When parsing fails, query and fragment are cut by hand so the remaining text can
            // still be compared as a path.
            trimmed.substringBefore('?').substringBefore('#')
        }
    }

    /**
     * fetchInjectedDocument reads cookies for the request and hands back every Set-Cookie value
     * through this interface; AndroidCookieSink is the default.
     */
    internal interface CookieSink {
        fun getCookie(url: String): String?
        fun saveFromResponse(url: String, setCookies: List<String>)
    }

    internal object AndroidCookieSink : CookieSink {
        /**
         * Any failure reaching CookieManager gives null, so the request is sent without a Cookie
         * header.
         */
        override fun getCookie(url: String): String? =
            runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()

        override fun saveFromResponse(url: String, setCookies: List<String>) {
            if (setCookies.isEmpty()) return
            runCatching {
                val manager = CookieManager.getInstance()
                setCookies.forEach { manager.setCookie(url, it) }
                // flush writes the stored cookies to persistent storage; failures anywhere in this
                // block are swallowed.
                manager.flush()
            }
        }
    }

    // 关闭时同时断开对应的网络连接。
    private class DisconnectingInputStream(
        input: InputStream,
        private val connection: HttpURLConnection
    ) : FilterInputStream(input) {
        /**
         * disconnect sits in finally so the connection is released even when closing the wrapped
         * stream throws.
         */
        override fun close() {
            try {
                super.close()
            } finally {
                connection.disconnect()
            }
        }
    }
}
