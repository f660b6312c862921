/*
 * Keeps the downloaded cloud lexicon current. refresh waits for the engine, then asks UpdateCheck
 * for a newer release. It downloads the release with OkHttp, checks its size and SHA-256, writes
 * it to a cache file and hands it to NativeApp.cloudLexiconInstall, then reloads the engine's
 * cloud data on the main thread. checkNotice turns a build number from a notice file into a forced
 * refresh, and records success or a backoff time in Settings.prefs. The running flag keeps one
 * refresh in flight, and installedVersion is cached from the words.tsv header and reread after
 * every install attempt.
 */
package com.qualavia.midoo.core

import android.util.Log
import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.engine.EngineLoader
import com.qualavia.midoo.engine.NativeApp
import com.qualavia.midoo.engine.NativeEngine
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * 云词库自更新：按间隔或按通知文件去问更新接口，下载校验通过的新版后交给引擎安装，
 * 装好再让引擎重新加载云词库。
 *
 * 版本一律用构建号（yyyyMMddHHmm），只要比手里的新就更新。
 */
object CloudLexiconSync {

    /**
     * lastCheck and interval are stored in seconds; the notice keys all refer to the single build
     * last read from the notice file.
     */
    private const val lastCheckKey = "cloudLexicon.lastCheck"
    private const val intervalKey = "cloudLexicon.interval"
    private const val noticeBuildKey = "cloudLexicon.noticeBuild"
    private const val noticeDoneKey = "cloudLexicon.noticeDone"
    private const val noticeFailuresKey = "cloudLexicon.noticeFailures"
    private const val noticeRetryAtKey = "cloudLexicon.noticeRetryAt"
    /**
     * The first tab field of the words.tsv header must equal this before its third field is
     * trusted as the build number.
     */
    private const val marker = "#midoo-lexicon"

    /** 下载上限 20 MB，超过的发布一律不下。 */
    private const val maxSize = 20L shl 20

    /** 当前装着的那一版构建号，读自 words.tsv 文件头，缓存住。 */
    @Volatile
    private var cachedVersion: Long? = null

    /**
     * The file is read only on the first access; after that the cache is replaced only by
     * refresh's finally block, so other changes to words.tsv are not seen.
     */
    val installedVersion: Long
        get() = cachedVersion ?: readInstalledVersion().also { cachedVersion = it }

    /**
     * For a header of marker, any field, then 123, the result is 123; a missing file, fewer than
     * three fields, a wrong marker or a non-numeric third field all give 0, so any release counts
     * as newer.
     */
    private fun readInstalledVersion(): Long = try {
        val first = File(directory, "words.tsv").bufferedReader().use { it.readLine() }.orEmpty()
        val fields = first.split('\t')
        if (fields.size >= 3 && fields[0] == marker) fields[2].trim().toLongOrNull() ?: 0L
        else 0L
    } catch (_: Exception) {
        0L
    }

    /** 一个构建号 yyyyMMddHHmm，排成人读得懂的样子。 */
    fun versionText(version: Long): String {
        // Values that are not 12 digits, such as 0, come back as plain digits; "123456789012"
        // becomes "1234-56-78 90:12".
        val s = version.toString()
        if (s.length != 12) return s
        return "${s.substring(0, 4)}-${s.substring(4, 6)}-${s.substring(6, 8)} " +
            "${s.substring(8, 10)}:${s.substring(10, 12)}"
    }

    /**
     * readInstalledVersion reads from this folder, and it is passed to the native installer as the
     * install target.
     */
    val directory: File get() = File(MidooApp.instance.filesDir, "UserData/CloudLexicon")

    /** 上回去问的那一刻（毫秒）。 */
    val lastCheck: Long? get() = Settings.prefs.getLong(lastCheckKey, 0L).takeIf { it > 0L }?.let { it * 1000 }

    /**
     * Set before asking and cleared only inside finish's main-thread post, so every path after
     * this point must end in finish or later refreshes are blocked.
     */
    @Volatile
    private var running = false

    private fun isDue(): Boolean {
        // A missing or non-positive interval falls back to 21,600 s; with no stored check the
        // last-check value is 0, so the first call is always due.
        val interval = Settings.prefs.getLong(intervalKey, 0L).takeIf { it > 0 } ?: (6 * 60 * 60L)
        return System.currentTimeMillis() / 1000 - Settings.prefs.getLong(lastCheckKey, 0L) >= interval
    }

    /**
     * The parsed notice is cached and reread only when the file's modification time changes; -1
     * makes sure the first existing file is read.
     */
    private var noticeBuild = 0L
    private var noticeModified = -1L

    /**
     * 读 Analytics/lexicon_notice.txt 里的构建号：比手里的新、又还没成功换过，就强制去换一次。
     * 失败后按失败次数退避重试，间隔最长半小时。
     */
    fun checkNotice() {
        val file = File(MidooApp.instance.filesDir, "Analytics/lexicon_notice.txt")
        // lastModified is 0 for a missing file, so the previously parsed build is kept.
        val modified = file.lastModified()
        if (modified > 0 && modified != noticeModified) {
            noticeModified = modified
            noticeBuild = runCatching { file.readText().trim().toLong() }.getOrDefault(0L)
        }
        val build = noticeBuild
        if (!Settings.cloudLexiconAuto || build <= installedVersion || build <= 0 || running) return
        val prefs = Settings.prefs
        // A new build resets the failure count and the retry time, so backoff from an older notice
        // does not carry over.
        if (prefs.getLong(noticeBuildKey, 0) != build) {
            prefs.edit().putLong(noticeBuildKey, build).putLong(noticeRetryAtKey, 0)
                .putInt(noticeFailuresKey, 0).apply()
        }
        // Nothing happens if this build already succeeded or its backoff has not run out.
        if (prefs.getLong(noticeDoneKey, 0) == build || System.currentTimeMillis() < prefs.getLong(noticeRetryAtKey, 0)) return
        refresh(force = true) { outcome ->
            if (installedVersion >= build || outcome == Outcome.UP_TO_DATE) {
                // UP_TO_DATE also marks the build done, so a notice the server has no release for
                // is not retried.
                prefs.edit().putLong(noticeDoneKey, build).remove(noticeRetryAtKey).remove(noticeFailuresKey).apply()
            } else if (outcome == Outcome.FAILED) {
                val failures = (prefs.getInt(noticeFailuresKey, 0) + 1).coerceAtMost(6)
                // Failure n waits 60 s shifted by n-1: 1, 2, 4, 8 and 16 minutes, then 32 minutes
                // capped to 30.
                val delay = (60_000L shl (failures - 1)).coerceAtMost(30 * 60_000L)
                prefs.edit().putInt(noticeFailuresKey, failures)
                    .putLong(noticeRetryAtKey, System.currentTimeMillis() + delay).apply()
            }
        }
    }

    fun refresh(force: Boolean = false, completion: ((Outcome) -> Unit)? = null) {
        if (!EngineLoader.loaded) {
            // 等引擎加载好再回到主线程重来；加载失败就按失败收尾
            EngineLoader.whenLoaded(
                { UpdateCheck.main.post { completion?.invoke(Outcome.FAILED) } },
            ) { UpdateCheck.main.post { refresh(force, completion) } }
            return
        }
        // The early UP_TO_DATE is reported on the caller's thread, while every later outcome
        // arrives through finish on the main thread.
        if (!(force || Settings.cloudLexiconAuto && isDue()) || running) {
            completion?.invoke(Outcome.UP_TO_DATE)
            return
        }
        running = true
        fun finish(outcome: Outcome) {
            UpdateCheck.main.post {
                running = false
                if (outcome == Outcome.INSTALLED) {
                    Analytics.count("lexicon.updated")
                    // 装好之后让引擎重新读取云词库
                    EngineLoader.whenLoaded { NativeEngine.reloadCloud() }
                }
                completion?.invoke(outcome)
            }
        }
        // This snapshot is sent in the request and also compared against the offered build.
        val installed = installedVersion
        UpdateCheck.ask("lexicon", installed, "1.0.22", MidooAnalytics.deviceID, MidooAnalytics.osVersion) { result ->
            if (result !is UpdateCheck.Outcome.Answered) {
                finish(Outcome.FAILED)
                return@ask
            }
            // Only answered checks update the time and interval; failed checks leave the last
            // check as it was, so the next due test still passes.
            Settings.prefs.edit()
                .putLong(lastCheckKey, System.currentTimeMillis() / 1000)
                .putLong(intervalKey, result.interval.toLong())
                .apply()
            val release = result.release
            // A missing release, one that is not newer, a digest that is not 64 characters, or a
            // size outside 1 to maxSize is reported as UP_TO_DATE, not FAILED.
            if (release == null || release.build <= installed || release.sha256.length != 64 || release.size <= 0 || release.size > maxSize) {
                finish(Outcome.UP_TO_DATE)
                return@ask
            }
            val request = Request.Builder().url(release.url).build()
            // 下载的读超时放宽到一分钟
            UpdateCheck.http.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.w("Midoo", "云端词库 下载失败", e)
                        finish(Outcome.FAILED)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // A connection lost while the body is read counts as a failed download.
                        val data = try {
                            // A non-200 status or a missing body yields null and ends as FAILED
                            // below.
                            response.use { if (it.code == 200) it.body?.bytes() else null }
                        } catch (e: IOException) { null }
                        val sha = data?.let {
                            // The digest is formatted as lowercase hex, two characters per byte.
                            MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) }
                        }
                        if (data == null || data.size.toLong() != release.size || sha != release.sha256) {
                            Log.w("Midoo", "云端词库 校验不对 size=${data?.size} want=${release.size}")
                            finish(Outcome.FAILED)
                            return
                        }
                        val tmp = File(MidooApp.instance.cacheDir, "lexicon-${release.build}.txt")
                        val code = try {
                            tmp.writeBytes(data)
                            // A positive return counts as installed, and any throw is mapped to 0,
                            // which counts as failed.
                            NativeApp.cloudLexiconInstall(tmp.absolutePath, directory.absolutePath)
                        } catch (err: Throwable) {
                            Log.w("Midoo", "云端词库 安装出错", err)
                            0L
                        } finally {
                            tmp.delete()
                            // 不论成败都重新读一遍已装版本，刷新缓存
                            cachedVersion = readInstalledVersion()
                        }
                        Log.i("Midoo", "云端词库 安装结果 version=$code")
                        finish(if (code > 0) Outcome.INSTALLED else Outcome.FAILED)
                    }
                })
        }
    }

    enum class Outcome { INSTALLED, UP_TO_DATE, FAILED }
}
