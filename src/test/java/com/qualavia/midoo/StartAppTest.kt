package com.qualavia.midoo

import android.graphics.Bitmap
import android.graphics.Canvas
import com.qualavia.midoo.app.MainActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start command: opens the companion app and saves what it shows to target/start-app.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h720dp")
class StartAppTest {
    @Test fun startsMainActivityAndSavesScreenshot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start-app.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Not blank: more than one colour on screen.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertTrue(px.distinct().size > 10)
    }
}
