/*
 * Copies bundled assets into a no-backup directory once per install stamp, builds a tab-separated
 * region table of name, path, offset and length, and passes it to NativeEngine.load on the engine
 * thread. Files ending in .pack are not copied; their rows point into the APK instead. loadAsync
 * sets the volatile loaded and failed flags, then drains tasks queued by whenLoaded. The waiters
 * list and warmUpQueued are guarded by the waiters lock.
 */
package com.qualavia.midoo.engine

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 资源落地 + 引擎加载。
 *
 * assets 里的资源拷到 noBackup 下的独立目录；.pack 留在 APK 里，
 * 以 (path, offset, length) 交给 C++ 直接读。
 *
 * ⚠ loaded / failed / loadMs 上 @Volatile：它们在工作线程写、其他线程读。
 */
object EngineLoader {

    /** UserData 目录。 */
    fun userDataDir(ctx: Context): File =
        File(ctx.filesDir, "UserData").also { it.mkdirs() }

    /** 用户词库文件。 */
    fun userLexiconFile(ctx: Context): File =
        File(userDataDir(ctx), "user_lexicon.json")

    /** 引擎要的资源文件。 */
    val files = listOf(
        // 词库 / 词频
        "lexicon.bin",
        "builtin_cloud_floor.tsv", "names.tsv",
        "wetype_order.tsv", "wetype_t9_order.tsv",
        "wetype_t9_readings.bin", "wetype_t9_pinyin.bin",
        "", "english.txt",
        "english_rank.txt", "emoji_panel.tsv",
        // 语言模型
        "bigram.bin", "charlm.bin", "chartri.bin", "charquad.bin",
        "", "", "follow.tsv",
        // 词典注释
        "gloss.tsv", "phrase_gloss.tsv",
        // 英文单词音轨
        "word_audio.pack",
        "",
        // 手写识别
        HANDWRITING_MODEL,
    )

    /** 手写识别模型文件名。 */
    const val HANDWRITING_MODEL = "handwriting-zh_CN.model"

    /**
     * True only after a successful NativeEngine.load in loadAsync; readable from any thread.
     */
    val loaded: Boolean get() = loaded_
    /** 加载失败，等待方别再等。 */
    val failed: Boolean get() = failed_
    /** 最近一次 loadAsync 真正加载耗时 ms。 */
    val loadMs: Long get() = loadMs_

    /**
     * Written on the engine thread inside the waiters lock; whenLoaded reads it both under that
     * lock and without it.
     */
    @Volatile private var loaded_ = false
    @Volatile private var failed_ = false
    @Volatile private var loadMs_ = 0L

    private fun resDir(ctx: Context) = File(ctx.noBackupFilesDir, "midoo_res")

    /** 引擎已加载且资源目录里有这个文件就返回它，否则 null。 */
    fun extractedFile(ctx: Context, name: String): File? {
        // Null before loading finishes even if the file is already on disk, and null for names
        // that are not regular files, such as .pack entries.
        if (loaded) File(resDir(ctx), name).takeIf(File::isFile)?.let { return it }
        return null
    }

    /** 资源是不是留在 APK 里（.pack），不抽出来 */
    private fun inApk(name: String) = name.endsWith(".pack")

    /** 指纹 = 版本号 + lastUpdateTime。 */
    private fun installStamp(ctx: Context): String {
        // The stamp changes whenever the version code or the last update time changes, which
        // forces a fresh extraction.
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode needs API 28; older releases widen the deprecated int versionCode.
        val vc = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        return "$vc-${pi.lastUpdateTime}"
    }

    /** 抽完回目录；失败返回 null 并清目录（下次重试） */
    private fun extract(ctx: Context): File? {
        val dir = resDir(ctx)
        val stamp = installStamp(ctx)
        val marker = File(dir, ".stamp")
        // Reuse the directory only if the marker matches the current stamp and every non-.pack
        // file is present; one missing file triggers a full re-copy.
        if (marker.isFile && marker.readText() == stamp && files.filter { !inApk(it) }.all { File(dir, it).isFile })
            return dir
        val t0 = System.currentTimeMillis()
        // Clears leftovers from an older install or a partial copy before writing.
        dir.deleteRecursively()
        dir.mkdirs()
        try {
            // One 1 MiB buffer (1 shl 20 = 1,048,576 bytes) is reused for every file.
            val buf = ByteArray(1 shl 20)
            for (f in files) {
                if (inApk(f)) continue
                // Writing to a .tmp name and renaming keeps half-written data from appearing under
                // the final name.
                val tmp = File(dir, "$f.tmp")
                ctx.assets.open(f).use { inp ->
                    FileOutputStream(tmp).use { out ->
                        var n: Int
                        while (inp.read(buf).also { n = it } >= 0) out.write(buf, 0, n)
                        // Flushes the bytes to disk before the rename makes the file visible.
                        out.fd.sync()
                    }
                }
                // renameTo reports failure only through its return value, so it is turned into an
                // exception to reach the cleanup below.
                if (!tmp.renameTo(File(dir, f))) throw IOException("rename ${f}")
            }
            // The marker is written last, so a crash during copying leaves no marker and the next
            // call copies everything again.
            marker.writeText(stamp)
            Log.i(TAG, "resources extracted in ${System.currentTimeMillis() - t0}")
            return dir
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            // Deleting the directory makes the next call start from scratch; returning null makes
            // loading fail.
            dir.deleteRecursively()
            return null
        }
    }

    /**
     * 文件名→(path,offset,length) 区域表，每行一条，交给 C++。
     * 抽出来的文件是整文件（offset 0）；.pack 指向 APK 内的位置。
     */
    fun regions(ctx: Context): String? {
        val dir = extract(ctx) ?: return null
        val apk = ctx.applicationInfo.sourceDir
        val sb = StringBuilder()
        for (f in files) {
            if (!inApk(f)) {
                val x = File(dir, f)
                // A copied file always starts at offset 0 and covers its whole length.
                sb.append(f).append('\t').append(x.absolutePath).append('\t').append(0).append('\t').append(x.length()).append('\n')
                continue
            }
            try {
                // openFd throws for compressed assets; that row is then skipped and the table is
                // built without it.
                ctx.assets.openFd(f).use { fd ->
                    sb.append(f).append('\t').append(apk).append('\t')
                        .append(fd.startOffset).append('\t').append(fd.length).append('\n')
                }
            } catch (e: Exception) { Log.e(TAG, "$f 不在安装包里或被压缩了", e) }
        }
        return sb.toString()
    }

    /** 排队等引擎加载完成再跑的任务。 */
    private class Waiter(val block: () -> Unit, val onFailed: (() -> Unit)?)
    private val waiters = ArrayList<Waiter>()
    /**
     * Ensures only one idle warm-up is queued; reset when a load fails.
     */
    private var warmUpQueued = false

    /** 在引擎线程抽资源、加载引擎，完成后跑 then。 */
    fun loadAsync(ctx: Context, then: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        EngineThread.async {
            if (!loaded_) {
                val t0 = System.currentTimeMillis()
                // A null region table yields ok = false without calling NativeEngine.load.
                val ok = regions(app)?.let {
                    NativeEngine.load(it, userLexiconFile(app).absolutePath, app.filesDir.absolutePath)
                } ?: false
                loadMs_ = System.currentTimeMillis() - t0
                Log.i(TAG, "engine loaded in ${loadMs_}$ok")
                // Flags change and waiters are removed under one lock, so whenLoaded cannot
                // enqueue between the two; the tasks run after the lock is released.
                val tasks = synchronized(waiters) {
                    if (ok) {
                        loaded_ = true
                        failed_ = false
                        waiters.toList().also { waiters.clear() }
                    } else {
                        loaded_ = false
                        failed_ = true
                        warmUpQueued = false
                        // Waiters with no onFailed stay queued for a later successful load.
                        waiters.filter { it.onFailed != null }.also { waiters.removeAll(it) }
                    }
                }
                tasks.forEach { if (ok) it.block() else it.onFailed!!.invoke() }
            }
            // Runs whether the load succeeded, failed or had already happened.
            then?.invoke()
        }
        // 空闲预热只排一次；引擎已加载才做。
        val queueWarmUp = synchronized(waiters) {
            // The first caller sees false, sets it to true and queues the warm-up; later callers
            // skip it.
            !warmUpQueued.also { warmUpQueued = true }
        }
        if (queueWarmUp) {
            // Warm-up happens only if the engine is loaded by the time the thread goes idle.
            EngineThread.asyncWhenIdle { if (loaded_) NativeEngine.warmUp() }
        }
    }

    /** 已就绪立刻跑；否则排队等加载成功后跑（加载失败丢任务，调用方用 onFailed 兜底）。
     * onFailed 非空时：已知失败就直接调它，否则连同它一起排队。 */
    fun whenLoaded(onFailed: (() -> Unit)? = null, block: () -> Unit) {
        // Without onFailed, the readiness check and the enqueue happen under the lock on the
        // caller's thread; either way the block ends up running through the engine thread.
        if (onFailed == null) {
            val ready = synchronized(waiters) {
                if (loaded_) true else { waiters += Waiter(block, null); false }
            }
            if (ready) EngineThread.async(job = block)
            return
        }
        EngineThread.async {
            // Once a load has failed, each call with onFailed gets it immediately until a later
            // successful load clears failed_.
            if (loaded_) block() else if (failed_) onFailed() else synchronized(waiters) { waiters += Waiter(block, onFailed) }
        }
    }

    private const val TAG = "Midoo"
}
