package com.qualavia.midoo

import android.graphics.Bitmap
import android.graphics.Canvas
import com.qualavia.midoo.keyboard.Kbd
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Start command for the keyboard: MidooIME on a field at a phone's size, drawn to target/start-keyboard.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartKeyboardTest {
    @Test fun keyboardOnAField() {
        val k = Kbd()
        k.type("nihao")
        val screen = k.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start-keyboard.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(k.kb.height > 0 && k.top.candidates.isNotEmpty())
    }
}
