/*
 * Receives JSON messages from the member web page through a JavaScript interface and dispatches
 * each one by its action field. Text that is not valid JSON is dropped. An unknown action does
 * nothing. The value field feeds copy, open and share.
 */
package com.qualavia.midoo.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import com.qualavia.midoo.core.Membership

import org.json.JSONObject

/** 会员页网页向原生发消息的桥：按 action 分派到主线程执行 */
internal class MemberBridge(private val ctx: Context, private val reload: () -> Unit) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun post(message: String) {
        val obj = try { JSONObject(message) } catch (e: Exception) { return }
        val value = obj.optString("value")
        // WebView calls interface methods on a background thread, so the work is posted to the
        // main looper. The lambda captures the parsed object and value.
        main.post {
            when (obj.optString("action")) {
                "copy" -> copy(ctx, value)
                "open" -> openLink(ctx, value)
                "share" -> share(ctx, Membership.shareText(value))
                "reload" -> reload()
                "account" -> AppState.push(Route.ACCOUNT)
                "changed" -> Membership.refresh()
            }
        }
    }
}
