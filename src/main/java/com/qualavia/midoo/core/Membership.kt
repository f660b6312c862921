/*
 * Keeps an in-memory mirror of membership state that reload rebuilds from prefs. Member expiry
 * comes from a signed token checked against an EC public key. Trial quota is the server total,
 * minus the server's used count, minus uses counted locally but not yet reported. consume adds to
 * the local pending counters, reportUse posts them, and refresh and refreshIfDue pull fresh data
 * from /v1/member; every POST goes through request, which stores a verified token and the member
 * JSON, then reloads on the main thread before its callback. Observers run on the main looper only
 * when a mirrored value actually changed.
 */
package com.qualavia.midoo.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.qualavia.midoo.MidooApp
import com.qualavia.midoo.engine.EngineLoader
import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.math.min
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会员状态的本地镜像：会员到期时间来自验签通过的 token；试用配额 = 服务器下发的总量
 * 减去服务器记的用量，再减去本机累计、尚未上报的用量。服务器数据经 /v1/member 刷新。
 */
object Membership {
    private const val useURL = "https://app.service.example/v1/member/use"
    private const val referURL = "https://app.service.example/v1/member/refer"

    /** 会员信息接口；成员中心 ticket 也挂在它下面。 */
    private const val memberURL = "https://app.service.example/v1/member"

    /** 宽限期时长（秒）。 */
    private const val PENDING_LIFE = 259200L

    /** 试用天数（服务器下发后缓存在 prefs）。 */
    val TRIAL_DAYS: Int get() = Settings.prefs.getInt("member.trialDays", 7)
    /** 邀请奖励天数（服务器下发后缓存在 prefs）。 */
    val INVITE_DAYS: Int get() = Settings.prefs.getInt("member.inviteDays", 15)

    /** 邀请说明页。 */
    const val INVITE_HELP_URL = "https://app.service.example/invite/"
    /** 下载地址（邀请码分享文案里）。 */
    const val DOWNLOAD_URL = "https://app.service.example/"

    /** 用浏览器打开邀请说明页；打不开时静默忽略。 */
    fun openInviteHelp(ctx: Context) {
        Analytics.count("member.open_group")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(INVITE_HELP_URL))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching swallows the exception startActivity throws when no activity can handle the
        // view intent.
        runCatching { ctx.startActivity(intent) }
    }

    private const val PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEppVjh4DWaFrQsqvudrUaa9lG9j4KUiudD9RPWFzS41rxJIWpewRlh2NPTLMQsQx0LfrWJPgSxtKZUm6vc44/aA=="
    private const val appKey = "YOUR_APP_KEY"
    /** 替换默认服务器的本地基址；当前恒为 null。 */
    internal val localBase: String?
        get() = null
    /**
     * The prefs override is consulted only when localBase is non-null; since localBase returns
     * null, this resolves to PUBLIC_KEY.
     */
    private val publicKey: String
        get() =
            // 有本地基址时可用 prefs 里的测试公钥覆盖
            (if (localBase != null) Settings.prefs.getString("member.testPublicKey", null) else null)
                ?: PUBLIC_KEY
    /**
     * Hashes a fixed prefix plus the analytics device ID with SHA-256 and keeps the first 16 bytes
     * as 32 lowercase hex characters; lazy, so the digest is computed once per process.
     */
    private val realHardwareID: String by lazy {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("midoo-invite:${MidooAnalytics.deviceID}".toByteArray())
        d.take(16).joinToString("") { "%02x".format(it) }
    }
    /** 硬件 ID；prefs 里的测试值优先。 */
    val hardwareID: String get() =
        Settings.prefs.getString("member.testHW", null)
            ?: realHardwareID
    /** 上报的设备 id：用测试硬件 ID 时传空。 */
    private val reportedDeviceID: String
        get() = if (Settings.prefs.contains("member.testHW")) "" else MidooAnalytics.deviceID

    // —— 内存镜像（prefs 持久化）——
    @Volatile private var until: Long? = null
    /**
     * True while reload finds no valid token but a pendingSince inside the grace window;
     * refreshIfDue reads it to pick a poll interval.
     */
    @Volatile private var pending: Boolean = false
    @Volatile var codes: List<Code> = emptyList(); private set
    /**
     * Read from the same top-level "invited" field that parse also puts into info.invited.
     */
    @Volatile var invited: Int = 0; private set
    /** 自己的邀请码及是否已被使用。 */
    data class Code(val code: String, val used: Boolean)

    /** 服务器下发的权益快照。 */
    @Volatile var info: Info = Info(); private set
    /**
     * The defaults apply before any server data arrives and fill any field parse finds missing;
     * reload falls back to a plain Info() when the cached JSON can't be parsed.
     */
    data class Info(
        val total: Map<Usage, Int> = mapOf(Usage.TRANSLATE to 100, Usage.REPLY to 100, Usage.SPEAK to 5),
        val used: Map<Usage, Int> = emptyMap(),
        val inviteCode: String = "",
        val invited: Int = 0,
        val pendingInvites: Int = 0,
        val goal: Int = 5,
        val monthGoal: Int = 3,
        val yearGoal: Int = 5,
        val lifetime: Boolean = false,
        val referred: String = "",
        val referUntil: Long = 0,
        val bonusTranslate: Int = 10,
        val bonusReply: Int = 5,
        val friendTranslate: Int = 20,
        val friendReply: Int = 10,
        val referDays: Int = 7,
        val features: Map<String, String> = emptyMap()
    )

    /** 配额类型，key 是服务器里的名字。 */
    enum class Usage(val key: String) { TRANSLATE("translate"), REPLY("reply"), SPEAK("speak") }

    /** 受会员/配额控制的功能。 */
    enum class Feature(private val zh: String) {
        TRANSLATE("翻译"), SCREENSHOT("截图翻译"), REPLY("帮我回复"),
        ASK("问 AI"), SPEAK("朗读"), CLIP("跨设备粘贴");

        val title: String
            get() = L(zh)

        /** 该功能计到哪种配额；null = 不计量。 */
        val usage: Usage?
            get() = when (this) {
                // SPEAK is fixed to the SPEAK quota before the server map is looked at, so the
                // features map cannot change it.
                SPEAK -> Usage.SPEAK
                else -> {
                    // 服务器的 features 映射优先（映射到未知配额则不计量），没有映射时用内置表
                    val k = info.features[name.lowercase()]
                    // A mapping to an unknown key gives null from firstOrNull, leaving that
                    // feature unmetered; a mapping of "ask" to "translate" would make ASK draw on
                    // the TRANSLATE quota.
                    if (k != null) Usage.values().firstOrNull { it.key == k }
                    else when (this) {
                        TRANSLATE, SCREENSHOT -> Usage.TRANSLATE
                        REPLY, ASK -> Usage.REPLY
                        SPEAK -> Usage.SPEAK
                        // CLIP is unmetered unless the server's features map names a quota for it.
                        CLIP -> null
                    }
                }
            }
    }

    /** 会员到期时间（秒）；没有有效 token 时为 0。 */
    val memberUntil: Long
        get() = until ?: 0L

    /**
     * Compares against wall-clock seconds, so changing the device clock changes the result; with
     * no valid token memberUntil is 0 and this is false.
     */
    val isMember: Boolean
        get() = memberUntil > System.currentTimeMillis() / 1000

    val canAutoSpeak: Boolean
        get() = isMember

    /** 会员剩余天数，不足一天按一天算。 */
    val daysLeft: Int
        get() {
            val l = memberUntil - System.currentTimeMillis() / 1000
            // Rounds up: 86401 seconds left gives (86401 + 86399) / 86400 = 2 days, and 1 second
            // gives 1 day.
            return if (l > 0L) ((l + 86399) / 86400).toInt() else 0
        }

    val unusedCodes: List<Code>
        get() = codes.filter { !it.used }

    /** 剩余次数（含本机未上报的用量）；会员返回 null 表示不限。 */
    fun left(u: Usage): Int? {
        if (isMember) return null
        val total = info.total[u] ?: 0
        val pending = Settings.prefs.getInt(pendingKey(u), 0)
        // Clamped at 0, so total 100, used 98 and 5 pending gives 0 rather than -3.
        return maxOf(0, total - (info.used[u] ?: 0) - pending)
    }

    private fun pendingKey(u: Usage) = when (u) {
        Usage.TRANSLATE -> K.pendingTranslate
        Usage.REPLY -> K.pendingReply
        Usage.SPEAK -> K.pendingSpeak
    }

    /**
     * Unmetered features (usage null) and members (left returns null) both fall back to 1 and
     * pass; metered non-members pass only while left is positive.
     */
    fun canUse(f: Feature): Boolean = (f.usage?.let { left(it) } ?: 1) > 0

    /** 用一次：本机累计到对应配额，通知观察者并尝试上报。 */
    fun consume(f: Feature) {
        val u = f.usage ?: return   // 不计量的功能
        if (isMember) return  // 会员不计量
            val key = pendingKey(u)
            val prefs = Settings.prefs
            // The counter lives in prefs, so uses survive process death until a successful
            // reportUse subtracts them.
            prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
            // Listeners are called on the main looper over a copy of the list, so one can
            // unobserve during its own callback without breaking the iteration.
            main.post { synchronized(listeners) { listeners.toList() }.forEach { it() } }
        reportUse()
    }

    /** 把本机累计的用量报给服务器；成功后扣掉已报的量，失败保留待重试。 */
    fun reportUse() {
        // 单次每类最多报 100
        val t = min(100, Settings.prefs.getInt(K.pendingTranslate, 0))
        val r = min(100, Settings.prefs.getInt(K.pendingReply, 0))
        val s = min(100, Settings.prefs.getInt(K.pendingSpeak, 0))
        // Returns early while a report is already in flight or when all three capped counts are
        // zero.
        if (reporting || (t == 0 && r == 0 && s == 0)) return
        reporting = true
        val base = localBase?.let { "$it/v1/member/use" } ?: useURL
        val body = JSONObject().put("translate", t).put("reply", r).put("speak", s)
        // request's first callback argument is the error text, so null here means the server
        // accepted the batch and sent a token that verified.
        request(base, body) { token, _ ->
            reporting = false
            if (token == null) {
                // 报成了：扣本次报的量（之后新累计的留着）
                val prefs = Settings.prefs
                // Subtracts exactly what was sent instead of zeroing, because consume may add more
                // while the request is in flight: 120 pending sends 100, 3 more arrive, and the
                // counter ends at 23.
                prefs.edit()
                    .putInt(K.pendingTranslate, maxOf(0, prefs.getInt(K.pendingTranslate, 0) - t))
                    .putInt(K.pendingReply, maxOf(0, prefs.getInt(K.pendingReply, 0) - r))
                    .putInt(K.pendingSpeak, maxOf(0, prefs.getInt(K.pendingSpeak, 0) - s))
                    .apply()
                reload()
            }
        }
    }
    /**
     * Set before the request and cleared in its main-thread callback, even on failure, so the next
     * consume or refreshIfDue can retry the report.
     */
    @Volatile private var reporting = false

    // —— 填好友的邀请码 ——
    fun refer(code: String, completion: (String?) -> Unit) {
        val c = normalize(code)
        // Input is normalized first, so "abcd-1234" becomes "ABCD1234"; input with no ASCII
        // letters or digits fails locally without a network call.
        if (c.isEmpty()) return completion(L("请输入好友的邀请码"))
        val base = localBase?.let { "$it/v1/member/refer" } ?: referURL
        val body = JSONObject().put("code", c)
        // The caller gets null on success or the message to show; the server error code is dropped
        // here.
        request(base, body) { message, _ -> completion(message) }
    }

    /** 还没填过别人的码，且仍在可填期限内。 */
    val canRefer: Boolean
        get() = info.referred.isEmpty() && info.referUntil > System.currentTimeMillis() / 1000

    /** 会员状态或剩余配额的一行摘要。 */
    val summary: String
        get() {
            // The lifetime text shows only while the token still marks the user as a member.
            if (info.lifetime && isMember) return L("终身会员")
            if (isMember) return L("会员还剩 %@ 天", daysLeft)
            // left can't return null here because members returned above; the ?: 0 only satisfies
            // the type.
            val t = left(Usage.TRANSLATE) ?: 0
            val r = left(Usage.REPLY) ?: 0
            val s = left(Usage.SPEAK) ?: 0
            return L("翻译剩 %@ 次 · 回复剩 %@ 次 · 朗读剩 %@ 次", t, r, s)
        }

    /** 邀请奖励说明。 */
    val rewardText: String
        get() {
            // A goal of 0 means the tier is absent (parse sets 0 when the tier's days are not
            // positive), so only existing tiers are listed, and the text is empty when neither
            // exists.
            if (info.monthGoal > 0 && info.yearGoal > 0) return L("邀满 %@ 位送月度会员、%@ 位送年度会员", info.monthGoal, info.yearGoal)
            if (info.monthGoal > 0) return L("邀满 %@ 位送月度会员", info.monthGoal)
            if (info.yearGoal > 0) return L("邀满 %@ 位送年度会员", info.yearGoal)
            return ""
        }

    /** 邀请进度。 */
    val progressText: String
        get() {
            // The nearest unmet tier is shown first: with monthGoal 3, yearGoal 5 and 4 invited,
            // the month branch is skipped and the year branch asks for 1 more; the denominator is
            // info.goal.
            if (info.monthGoal > 0 && info.invited < info.monthGoal)
                return L("已邀请 %@ / %@ 位，再邀请 %@ 位送月度会员", info.invited, info.goal, info.monthGoal - info.invited)
            if (info.yearGoal > 0 && info.invited < info.yearGoal)
                return L("已邀请 %@ / %@ 位，再邀请 %@ 位送年度会员", info.invited, info.goal, info.yearGoal - info.invited)
            return L("已邀请 %@ 位好友，邀请奖励都已送出", info.invited)
        }

    /** 分享给朋友的文案。 */
    fun shareText(code: String): String =
        L("我在用 Midoo翻译输入法，打中文同时看英文，还能一键翻译、帮我回复。装好后在「会员与邀请」页填我的邀请码 %@，多送你翻译 %@ 次、帮我回复 %@ 次。下载：%@", display(code), info.friendTranslate, info.friendReply, DOWNLOAD_URL)

    /** 8 位码展示成 XXXX-XXXX。 */
    fun display(code: String): String =
        if (code.length == 8) "${code.take(4)}-${code.drop(4)}" else code

    /** 规整用户输入的码：只留 ASCII 字母和数字，转大写。 */
    fun normalize(code: String): String =
        code.filter { it.isLetterOrDigit() && it.code < 128 }.uppercase()

    // —— 状态变化观察者 ——
    private val listeners = mutableListOf<() -> Unit>()
    fun observe(listener: () -> Unit) { synchronized(listeners) { listeners.add(listener) } }
    fun unobserve(listener: () -> Unit) { synchronized(listeners) { listeners.remove(listener) } }
    /**
     * All observer notifications and network callbacks in this object are posted through this
     * main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** 首次运行：已有用户词库但没有 token 的老用户进入宽限期。 */
    fun bootstrap() {
        val prefs = Settings.prefs
        // The check runs once per install, because the bootstrapped flag is set even when no grace
        // period is granted.
        if (!prefs.getBoolean(K.bootstrapped, false)) {
            // An existing user lexicon with no stored token starts a grace window at the current
            // time.
            if (EngineLoader.userLexiconFile(MidooApp.instance).exists() &&
                prefs.getString(K.token, null) == null) {
                prefs.edit().putLong(K.pendingSince, System.currentTimeMillis() / 1000).apply()
            }
            prefs.edit().putBoolean(K.bootstrapped, true).apply()
        }
        // reload runs on every call, so bootstrap also performs the first load of the mirror.
        reload()
    }

    /** 从 prefs 重建内存镜像；状态变了才通知观察者。 */
    fun reload() {
        val prefs = Settings.prefs
        val now = System.currentTimeMillis() / 1000
        // A stored token that fails verify gives null, just as having no token does.
        val verified = prefs.getString(K.token, null)?.let { verify(it) }
        // pendingSince = now - 100000 is still inside the 259200-second window; a value more than
        // 86400 seconds ahead of the local clock is rejected.
        val pendingSince = prefs.getLong(K.pendingSince, 0)
        // 宽限期：没有有效 token，且 pendingSince 在有效期内（超前本机时钟一天以上不算）
        val nextPending = verified == null && pendingSince > 0 &&
            now - pendingSince < PENDING_LIFE && pendingSince - now < 86_400
        // A missing or unparsable cached JSON gives empty codes, 0 invited and a default Info.
        val (nextCodes, nextInvited, nextInfo) = prefs.getString(K.info, null)?.let { s ->
            try {
                val obj = JSONObject(s)
                val arr = obj.optJSONArray("codes") ?: JSONArray()
                // mapNotNull skips array entries that are not objects.
                val items = (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { Code(it.optString("code"), it.optBoolean("used")) }
                }
                // 权益解析失败时码清单照收，权益回落默认值
                Triple(items, obj.optInt("invited", 0), try { parse(obj) } catch (e: Exception) { Info() })
            } catch (e: Exception) { Triple(emptyList<Code>(), 0, Info()) }
        } ?: Triple(emptyList<Code>(), 0, Info())

        // Compared before overwriting; data-class equality on Info and on the Code lists means a
        // reload with identical data notifies nobody.
        val changed = verified != until || nextPending != pending ||
            nextCodes != codes || nextInvited != invited || nextInfo != info
        until = verified
        pending = nextPending
        codes = nextCodes
        invited = nextInvited
        info = nextInfo
        if (changed) main.post { synchronized(listeners) { listeners.toList() }.forEach { it() } }
    }

    /** 把 /v1/member 回包的权益字段解析成 Info；没下发的字段用默认值。 */
    private fun parse(obj: JSONObject): Info {
        val quota = obj.optJSONObject("quota")
        // A missing invite_month_days or invite_year_days counts as 1, so a tier stays on unless
        // the server sends a value of 0 or less.
        val bonus = obj.optJSONObject("bonus")
        return Info(
            total = Usage.values().associateWith { u ->
                parsePart(quota, u, "total") ?: (Info().total[u] ?: 0)
            },
            used = Usage.values().associateWith { u -> parsePart(quota, u, "used") ?: 0 },
            inviteCode = obj.optString("invite_code"),
            invited = obj.optInt("invited", 0),
            pendingInvites = obj.optInt("invite_pending", 0),
            goal = obj.optInt("invite_goal", Info().goal),
            // 月度/年度档的天数不大于 0 时视为没有该档
            monthGoal = if ((bonus?.optInt("invite_month_days", 1) ?: 1) > 0) (bonus?.optInt("invite_month_goal", Info().monthGoal) ?: Info().monthGoal) else 0,
            yearGoal = if ((bonus?.optInt("invite_year_days", 1) ?: 1) > 0) (bonus?.optInt("invite_year_goal", Info().yearGoal) ?: Info().yearGoal) else 0,
            lifetime = obj.optBoolean("lifetime", false),
            referred = obj.optString("referred"),
            referUntil = obj.optLong("refer_until", 0),
            bonusTranslate = bonus?.optInt("invite_bonus_translate", Info().bonusTranslate) ?: Info().bonusTranslate,
            bonusReply = bonus?.optInt("invite_bonus_reply", Info().bonusReply) ?: Info().bonusReply,
            friendTranslate = bonus?.optInt("invitee_bonus_translate", Info().friendTranslate) ?: Info().friendTranslate,
            friendReply = bonus?.optInt("invitee_bonus_reply", Info().friendReply) ?: Info().friendReply,
            referDays = obj.optInt("refer_days", Info().referDays),
            features = obj.optJSONObject("features")?.let { f ->
                f.keys().asSequence().associateWith { f.optString(it) }
            } ?: emptyMap())
    }

    /** 取某配额的 total/used；服务器没下发返回 null。 */
    private fun parsePart(quota: JSONObject?, u: Usage, part: String): Int? {
        // has(part) tells an absent field from an explicit 0, so a total of 0 sent by the server
        // is kept rather than replaced by the default.
        val obj = quota?.optJSONObject(u.key)?.takeIf { it.has(part) } ?: return null
        return obj.optInt(part)
    }

    // —— 验签 token（payload.signature），返回会员到期时间；无效返回 null ——
    private fun verify(token: String): Long? {
        return try {
            val parts = token.split(".")
            // A token must have exactly two dot-separated parts: the payload, then the signature.
            if (parts.size != 2) return null
            val key = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))
            )
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(key)
            // The signature covers the payload's base64 text as received, not its decoded bytes.
            sig.update(parts[0].toByteArray())
            if (!sig.verify(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))) return null
            // The payload is decoded as URL-safe base64 JSON only after the signature checks out;
            // any exception along the way returns null.
            val p = JSONObject(String(Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
            // The payload must be version 1, be bound to this hardwareID, and carry a non-empty
            // code and an iat; a missing until gives 0, which isMember treats as expired.
            if (p.optInt("v") != 1 || p.optString("hw") != hardwareID
                || p.optString("code").isEmpty() || !p.has("iat")) null
            else p.optLong("until", 0)
        } catch (e: Exception) { null }
    }

    /** 从服务器刷新会员信息；服务器报 revoked 时清掉本地 token 和宽限期。 */
    fun refresh(completion: ((String?) -> Unit)? = null) {
        // lastCheck is stamped before sending, so even a failed refresh delays the next
        // refreshIfDue by a full interval.
        Settings.prefs.edit().putLong(K.lastCheck, System.currentTimeMillis() / 1000).apply()
        val base = localBase?.let { "$it/v1/member" } ?: memberURL
        // The body starts empty; request adds the identity fields.
        request(base, JSONObject()) { message, err ->
            if (err == "revoked") {
                Settings.prefs.edit().remove(K.token).remove(K.pendingSince).apply()
                reload()
            }
            completion?.invoke(message)
        }
    }

    /** 成员中心页 URL：先申请一次性 ticket 拿到 url，再拼上 embed、语言和明暗主题。
     *  回调 (url, 错误文案) 二者只有一个非 null。 */
    fun centerURL(dark: Boolean, completion: (String?, String?) -> Unit) {
        // Posts directly rather than through request, so this reply is not checked for a token or
        // trial days and reload is not called.
        val body = JSONObject().put("app_key", appKey).put("hw", hardwareID)
            .put("device_id", reportedDeviceID).put("platform", "android")
        val req = Request.Builder().url("${localBase?.let { "$it/v1/member" } ?: memberURL}/ticket")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        UpdateCheck.http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { completion(null, L("连不上服务器，请检查网络后重试")) }
            }
            override fun onResponse(call: Call, response: Response) {
                // An empty or non-JSON body gives a null root and the HTTP status is not checked;
                // only a non-empty url field counts as success.
                val root = response.use { runCatching { JSONObject(it.body?.string() ?: "") }.getOrNull() }
                val url = root?.optString("url").orEmpty()
                val theme = if (dark) "dark" else "light"
                // 有本地基址时把默认服务器地址换成它
                val finalURL = localBase?.let { url.replace("https://app.service.example", it) } ?: url
                // The parameters are joined with & rather than ?; on failure the server's message,
                // passed through L, is preferred over the generic network text.
                main.post { completion(if (url.isEmpty()) null else "$finalURL&embed=1&lang=${L10n.resolved}&theme=$theme",
                    if (url.isEmpty()) (root?.optString("message")?.takeIf { it.isNotEmpty() }?.let { L(it) } ?: L("连不上服务器，请检查网络后重试")) else null) }
            }
        })
    }

    /** 节流刷新：先上报用量，到了间隔（或本机时钟回拨）才真的请求。 */
    fun refreshIfDue() {
        // Reports first, so pending uses are flushed on every call whether or not the refresh
        // itself is due.
        reportUse()
        val now = System.currentTimeMillis() / 1000
        val last = Settings.prefs.getLong(K.lastCheck, 0)
        // Intervals are in seconds: an expired token polls hourly and a member daily, and a
        // lastCheck later than now also triggers a refresh, so a clock set back cannot stall it.
        val interval = when { until == null -> 300L; pending -> 600L; isMember -> 86_400L; else -> 3_600L }
        if (now - last >= interval || last > now) refresh(null)
    }

    // —— 通用 POST：回调 (错误文案, 服务器错误码)，成功时错误文案为 null ——
    private fun request(url: String, body: JSONObject, completion: (String?, String?) -> Unit) {
        // Stamps app_key, hardwareID, the reported device id, platform and app version into the
        // caller's JSONObject, changing that object.
        body.put("app_key", appKey).put("hw", hardwareID).put("device_id", reportedDeviceID)
            .put("platform", "android").put("app_version", "1.0.22")
        val req = Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        UpdateCheck.http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { completion(L("连不上服务器，请检查网络后重试"), null) }
            }
            override fun onResponse(call: Call, response: Response) {
                // token holds the message passed back to the caller; it starts as the network
                // error and becomes null only when a verified token is saved.
                var token: String? = L("连不上服务器，请检查网络后重试")
                var error: String? = null
                // A non-200 reply is treated like an unreadable body and leaves the generic
                // network message.
                val body = runCatching { response.use { if (it.code == 200) it.body?.string() else null } }.getOrNull()
                val root = try { body?.let(::JSONObject) } catch (e: Exception) { null }
                if (root != null) {
                    // 试用/邀请天数随回包更新
                    val member = root.optJSONObject("member") ?: root
                    if (member.has("trial_days") && member.has("invite_days")) {
                        Settings.prefs.edit()
                            .putInt("member.trialDays", member.optInt("trial_days", 7))
                            .putInt("member.inviteDays", member.optInt("invite_days", 15))
                            .apply()
                    }
                    if (root.optBoolean("ok")) {
                        // token 验签通过才保存
                        val tok = root.optString("token")
                        // Saving a verified token also removes pendingSince, which ends any grace
                        // period, and caches the member object for reload to parse.
                        if (verify(tok) != null) {
                            token = null
                            Settings.prefs.edit().putString(K.token, tok).remove(K.pendingSince).let { e ->
                                root.optJSONObject("member")?.let { e.putString(K.info, it.toString()) }
                                e
                            }.apply()
                        } else token = L("激活凭证校验没通过，请更新到最新版本后重试")
                    } else {
                        // error carries the server's code, such as "revoked", which refresh
                        // checks; the message is what the user sees.
                        error = root.optString("error")
                        token = L(root.optString("message").ifEmpty { "激活失败" })
                    }
                }
                // reload runs before completion on the main thread, so callbacks already see the
                // updated mirror.
                main.post { reload(); completion(token, error) }
            }
        })
    }

    /**
     * Prefs keys shared by every reader and writer above; renaming one would leave existing stored
     * values unread.
     */
    private object K {
        const val token = "invite.token"
        const val lastCheck = "member.lastCheck"
        const val pendingSince = "member.pendingSince"
        const val bootstrapped = "member.bootstrapped"
        const val pendingTranslate = "member.pendingUse.translate"
        const val pendingReply = "member.pendingUse.reply"
        const val pendingSpeak = "member.pendingUse.speak"
        const val info = "member.info"
    }
}
