/*
 * Sends AI prompts over OkHttp to two endpoints, a streaming relay and a Dify workflow, and
 * delivers results to callers on the main thread. chat checks MemberGate first. It then either
 * streams through relayStream, rerunning the same prompt through blocking difyChat on any relay
 * failure, or goes straight to difyChat. streamChat instead streams Dify events and returns an
 * AITask whose cancelled flag suppresses later callbacks. OkHttp callbacks run on its own threads,
 * so every result, partial or error is posted through the shared main-thread Handler, and gate
 * refusals never reach Analytics.
 */
package com.qualavia.midoo.keyboard

import android.os.Handler
import android.os.Looper
import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.core.Analytics
import com.qualavia.midoo.core.L
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.NativeAI
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Native AI client: a streaming relay endpoint plus a Dify workflow endpoint. */
object AIClient {

    private const val DIFY_URL = "https://api.example/v1/ai/workflow"
    private const val RELAY_URL = "https://api.example/v1/ai/responses"
    private const val API_KEY = "YOUR_API_KEY"
    private val JSON = "application/json".toMediaType()
    /**
     * Every callback to callers goes through this main-looper Handler, because OkHttp invokes
     * Callback methods on its worker threads.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Stable per-install id sent as the Dify user. */
    val userID: String by lazy {
        // Runs on first read only; mode 0 is Context.MODE_PRIVATE.
        val p = MidooApp.instance.getSharedPreferences("midoo_ai", 0)
        p.getString("difyUserID", null) ?: run {
            // A new id is "android-" plus the first 8 characters of a random UUID, such as
            // android-1f3a9c2e. apply() writes it asynchronously, and the lazy value holds it for
            // this process either way.
            val id = "android-" + UUID.randomUUID().toString().take(8).lowercase()
            p.edit().putString("difyUserID", id).apply()
            id
        }
    }

    /** Whether smart paths may use the direct relay. Off if "route AI through
     *  Dify" is forced or no key is baked in. */
    val relayEnabled: Boolean
        get() = !Settings.prefs.getBoolean("aiViaDify", false) && API_KEY.isNotEmpty()

    /**
     * http(code, msg) keeps at most 80 characters of msg and puts the status code where the
     * returned string has %lld, so a 502 yields a message containing 502.
     */
    class AIError(message: String) : Exception(message) {
        companion object {
            fun http(code: Int, msg: String) = AIError(L("请求失败(%lld)：%@", msg.take(80)).replace("%lld", code.toString()))
            fun empty() = AIError(L("没有返回内容"))
        }
    }

    /** One-shot. The fast relay path streams and reports partials; otherwise
     *  Dify blocking. Falls back to Dify silently if the relay fails. */
    fun chat(
        system: String, user: String,
        temperature: Double = 0.7, feature: String = "chat",
        translation: Boolean = false, stream: Boolean = false,
        onPartial: ((String) -> Unit)? = null,
        onComplete: (Result<String>) -> Unit
    ) {
        // A translation is metered and recorded as one, whichever feature asked for it.
        val kind = if (translation) "translate" else feature
        val completion = onComplete
        // A refused gate sends no request; its failure is posted rather than called directly, so
        // callers get it asynchronously like every other result.
        if (!MemberGate.take(kind)) {
            main.post { completion(Result.failure(AIError(MemberGate.message(MemberGate.featureOf(kind))))) }
            return
        }
        // Passed to Analytics.noteAI with each outcome; it is taken after the gate, so refusals
        // are never timed.
        val started = System.currentTimeMillis()
        // The relay is used only when the caller asked for streaming and relayEnabled is true, and
        // relayEnabled is re-read on every call.
        if (stream && relayEnabled) {
            // Relay success is recorded here. A relay failure is not recorded but handed to
            // difyChat, which records its own outcome, so one chat call notes Analytics once.
            relayStream(system, user, onPartial) { res ->
                if (res.isSuccess) {
                    Analytics.noteAI(kind, true, started)
                    completion(res)
                } else {
                    difyChat(system, user, kind, started, completion)   // safe fallback
                }
            }
        } else {
            difyChat(system, user, kind, started, completion)
        }
    }

    /** Streaming relay; partial text is throttled to one post per 50 ms. */
    private fun relayStream(
        system: String, user: String,
        onPartial: ((String) -> Unit)?,
        completion: (Result<String>) -> Unit
    ) {
        val body = JSONObject()
            .put("input", user)
            .put("stream", true)
            .put("max_output_tokens", 1024)
            .apply { if (system.isNotEmpty()) put("instructions", system) }
        val req = Request.Builder().url(RELAY_URL)
            .header("Authorization", "Bearer $API_KEY")
            .post(body.toString().toRequestBody(JSON)).build()
        // enqueue runs these callbacks on an OkHttp worker thread, so the blocking line reads
        // below stay off the main thread.
        AIHttp.client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { completion(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val out: Result<String> = try {
                    // use closes the response whether the block returns or throws.
                    Result.success(response.use { r ->
                        if (r.code != 200) throw AIError.http(r.code, "")
                        val source = r.body?.source() ?: throw AIError.empty()
                        val full = StringBuilder()
                        // lastEmit starts at 0, so the first chunk always emits; later ones emit
                        // only after more than 50 ms. Chunks at t, t+20 and t+60 ms post at t and
                        // t+60, each carrying all the trimmed text so far.
                        var lastEmit = 0L
                        var sawCompleted = false
                        while (true) {
                            // readUtf8Line blocks until a line arrives and returns null at end of
                            // body, which ends the loop without a Finished event.
                            val line = source.readUtf8Line() ?: break
                            when (val ev = SSE.relay(line)) {
                                is SSE.Text -> {
                                    full.append(ev.text)
                                    if (onPartial != null && System.currentTimeMillis() - lastEmit > 50) {
                                        lastEmit = System.currentTimeMillis()
                                        // Partials are cumulative and trimmed; whitespace-only
                                        // text is never posted.
                                        val text = full.toString().trim()
                                        if (text.isNotEmpty()) main.post { onPartial(text) }
                                    }
                                }
                                is SSE.Finished -> {
                                    // A Finished event carrying an error fails the whole reply,
                                    // even if partials were already shown.
                                    if (ev.error != null) throw AIError.empty()
                                    sawCompleted = true; break
                                }
                                SSE.Other -> {}
                            }
                        }
                        val text = full.toString().trim()
                        // A stream that ends without Finished, or holds only whitespace, fails,
                        // which makes chat fall back to Dify.
                        if (!sawCompleted || text.isEmpty()) throw AIError.empty()
                        text
                    })
                } catch (e: Exception) {
                    // Any exception, whether an AIError thrown inside use or a stream IO error,
                    // becomes a failure result instead of escaping the callback.
                    Result.failure(e)
                }
                main.post { completion(out) }
            }
        })
    }

    // MARK: Dify

    private fun difyRequest(system: String, user: String, stream: Boolean): Request {
        // System and user text reach Dify only as the single input_prompt built by
        // NativeAI.difyPrompt, and user carries the persistent userID.
        val body = JSONObject()
            .put("inputs", JSONObject().put("input_prompt", NativeAI.difyPrompt(system, user)))
            .put("response_mode", if (stream) "streaming" else "blocking")
            .put("user", userID)
        return Request.Builder().url(DIFY_URL)
            .header("Authorization", "Bearer $API_KEY")
            .post(body.toString().toRequestBody(JSON)).build()
    }

    private fun difyChat(
        system: String, user: String, kind: String, started: Long,
        completion: (Result<String>) -> Unit
    ) {
        // Blocking mode: the whole reply arrives as one body, which is read fully below.
        val req = difyRequest(system, user, stream = false)
        AIHttp.client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Analytics.noteAI(kind, false, started)
                main.post { completion(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val result: Result<String> = try {
                    response.use { r ->
                        val raw = r.body?.string() ?: ""
                        // A 200 whose body SSE.difyOutput cannot turn into text becomes the
                        // empty-reply error.
                        if (r.code != 200) Result.failure(AIError.http(r.code, raw))
                        else SSE.difyOutput(raw)?.let { Result.success(it) }
                            ?: Result.failure(AIError.empty())
                    }
                } catch (e: Exception) {
                    Result.failure(e)
                }
                // Recorded on the worker thread before the post, exactly once per response.
                Analytics.noteAI(kind, result.isSuccess, started)
                main.post { completion(result) }
            }
        })
    }

    /** Streaming (Dify SSE). Posts cumulative text through [onText], then the
     *  full reply once through [completion]. */
    fun streamChat(
        system: String, user: String,
        temperature: Double = 0.7, kind: String = "chat",
        onText: (String) -> Unit,
        completion: (Result<String>) -> Unit
    ): AITask {
        // The task is returned at once; after a gate refusal it has no call attached.
        val task = AITask()
        if (!MemberGate.take(kind)) {
            main.post { completion(Result.failure(AIError(MemberGate.message(MemberGate.featureOf(kind))))) }
            return task
        }
        val req = difyRequest(system, user, stream = true)
        val started = System.currentTimeMillis()
        val call = AIHttp.client.newCall(req)
        // Stored on the task before enqueue, so it is set by the time any callback fires.
        task.call = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancellation is checked before recording and again inside each posted block,
                // because the task may be cancelled between a post and its run on the main thread.
                if (task.isCancelled) return
                Analytics.noteAI(kind, false, started)
                main.post { if (!task.isCancelled) completion(Result.failure(e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { r ->
                        if (r.code != 200) throw AIError.http(r.code, "")
                        val source = r.body?.source() ?: throw AIError.empty()
                        val full = StringBuilder()
                        // The loop stops at the next line once cancelled. Unlike relayStream, a
                        // Finished event ends it whether or not it carries an error, and end of
                        // body counts as completion.
                        while (!task.isCancelled) {
                            val line = source.readUtf8Line() ?: break
                            when (val ev = SSE.dify(line)) {
                                is SSE.Text -> {
                                    full.append(ev.text)
                                    // Copied per event because the builder keeps growing after the
                                    // post. Partials are cumulative and untrimmed: chunks "Hel"
                                    // and "lo" post "Hel", then "Hello".
                                    val soFar = full.toString()
                                    main.post { if (!task.isCancelled) onText(soFar) }
                                }
                                is SSE.Finished -> break
                                else -> {}
                            }
                        }
                        // Leaves onResponse from inside the inline use block after closing the
                        // response, with no Analytics call and no completion.
                        if (task.isCancelled) return
                        val reply = full.toString()
                        // An empty reply is recorded as a failure and delivered as the empty-reply
                        // error.
                        Analytics.noteAI(kind, reply.isNotEmpty(), started)
                        main.post {
                            if (!task.isCancelled)
                                completion(if (reply.isEmpty()) Result.failure(AIError.empty())
                                          else Result.success(reply))
                        }
                    }
                } catch (e: Exception) {
                    // A cancelled task swallows the exception silently, so nothing is recorded or
                    // delivered.
                    if (!task.isCancelled) {
                        Analytics.noteAI(kind, false, started)
                        main.post { if (!task.isCancelled) completion(Result.failure(e)) }
                    }
                }
            }
        })
        return task
    }

    /** Human-readable message for an AI failure. */
    fun describe(e: Throwable): String = when (e) {
        is AIError -> e.message ?: L("没有返回内容")
        is SocketTimeoutException -> L("请求超时")
        is IOException -> L("连不上服务器，请检查网络")
        else -> e.message ?: L("没有返回内容")
    }
}
