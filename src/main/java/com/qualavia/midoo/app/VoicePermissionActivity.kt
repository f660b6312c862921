/*
 * Asks for consent to cloud speech recognition, then requests the microphone permission. The
 * consent choice is kept in shared preferences, so the dialog appears only until it is accepted.
 * The asked flag survives recreation through the saved state. Each outcome ends the activity: a
 * confirmation toast, a quiet close, or a jump to the app details screen.
 */
package com.qualavia.midoo.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import com.qualavia.midoo.core.L

/**
 * 语音识别的首次同意与麦克风权限申请。
 *
 * 先征得云端识别的同意，再请求 RECORD_AUDIO；授权后提示并关闭本页，
 * 永久拒绝时引导进应用详情。
 */
class VoicePermissionActivity : Activity() {
    private var asked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is recreated after the permission request was sent, step is skipped, so
        // the request is not made twice.
        asked = savedInstanceState?.getBoolean("asked") ?: false
        if (!asked) step()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState); outState.putBoolean("asked", asked)
    }

    private fun step() {
        val prefs = getSharedPreferences("voice.security", MODE_PRIVATE)
        // 首次使用前告知音频会发往云端识别，须同意后才继续
        if (!prefs.getBoolean("cloudConsent", false)) {
            AlertDialog.Builder(this)
                .setTitle(L("豆包语音识别"))
                .setMessage(L("按住说话的音频会经国内服务器发送至豆包进行识别，不保存录音。豆包不可用时，将使用手机自带的语音识别，可能由系统服务商在线处理。松手或取消后停止录音。"))
                .setPositiveButton(L("同意并开启")) { _, _ ->
                    prefs.edit().putBoolean("cloudConsent", true).apply(); step()
                }
                .setNegativeButton(L("取消")) { _, _ -> finish() }
                .setOnCancelListener { finish() }.show()
            // Returning here waits for the dialog. Agreeing saves consent and re-enters step to
            // reach the permission check. Cancelling finishes the page.
            return
        }
        // When the permission is already granted, the page confirms and closes without setting
        // asked.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { done(); return }
        asked = true
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    @Deprecated("只有一个权限，用老接口就够")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) { done(); return }
        // After a denial, a false rationale means the system will not show the request again.
        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            // 普通拒绝：之后仍可再次请求，直接关闭本页
            finish(); return
        }
        // 永久拒绝：系统不再弹，只能进应用详情打开
        Toast.makeText(this, L("请在「权限」里允许 Midoo 使用麦克风"), Toast.LENGTH_LONG).show()
        // If the settings screen cannot be opened, the error is ignored and the page still closes.
        try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) } catch (e: Exception) {}
        finish()
    }

    private fun done() {
        Toast.makeText(this, L("麦克风权限已开启，回到输入框长按空格就能说话"), Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Zero enter and exit animations let the page vanish without a transition on every close path.
     */
    override fun finish() { super.finish(); @Suppress("DEPRECATION") overridePendingTransition(0, 0) }

    private companion object {
        const val REQ_MIC = 7302
    }
}
