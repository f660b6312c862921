/*
 * Sets up shared singletons in a fixed order when the process starts: settings, membership,
 * clipboard store and localization. It then loads the engine in the background and starts
 * analytics, and it re-syncs the UI language whenever the system configuration changes.
 */
package com.qualavia.midoo

import android.app.Application
import android.content.res.Configuration
import com.qualavia.midoo.core.ClipboardStore
import com.qualavia.midoo.core.L10n
import com.qualavia.midoo.core.Membership
import com.qualavia.midoo.core.MidooAnalytics
import com.qualavia.midoo.core.Settings
import com.qualavia.midoo.engine.EngineLoader

class MidooApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The instance is published before any init call runs, so code running during startup can
        // already reach the application.
        instance = this
        Settings.init(this)
        Membership.bootstrap()
        ClipboardStore.init(this)
        L10n.init(this)
        // 内核在后台加载，不阻塞启动。
        EngineLoader.loadAsync(this)
        MidooAnalytics.start()
    }

    /** 系统配置（如语言）变化时重新同步界面语言。 */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        L10n.sync(true)
    }

    companion object {
        lateinit var instance: MidooApp
            private set
    }
}
