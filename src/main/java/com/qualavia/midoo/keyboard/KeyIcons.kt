/*
 * Resolves function-key icon names to drawable resources and caches the loaded drawables by name;
 * drawable looks up the cache and falls back to resId.
 */
package com.qualavia.midoo.keyboard

import android.content.Context
import android.graphics.drawable.Drawable
import com.qualavia.midoo.R
import java.util.HashMap

/**
 * 功能键图标。
 */
object KeyIcons {
    private val cache = HashMap<String, Drawable?>()

    fun resId(name: String): Int = when (name) {
        "delete.left" -> R.drawable.kb_key_delete_left
        "space" -> R.drawable.kb_key_space
        "globe" -> R.drawable.kb_key_globe
        "shift" -> R.drawable.kb_key_shift
        "shift.fill" -> R.drawable.kb_key_shift_fill
        "capslock.fill" -> R.drawable.kb_key_capslock_fill
        else -> 0
    }

    fun drawable(context: Context, name: String): Drawable? {
        if (name.isEmpty()) return null
        // getOrPut treats a stored null as absent, so an unknown name (resId 0) is resolved again
        // on every call. mutate gives the cached drawable its own state, so changing it does not
        // affect other users of the resource.
        return cache.getOrPut(name) {
            val id = resId(name)
            if (id != 0) context.getDrawable(id)?.mutate() else null
        }
    }
}
