// The start (a stand-in for a phone): runs MainActivity under Robolectric against the backend
// replacement and shows the app's screen in a desktop window that takes clicks, scrolling and typing,
// until the window closes. Compose and Android stay on Robolectric's main thread: the content renders
// in an ImageComposeScene whose frames are drawn into the window, and the window's input is queued
// and handed to the scene on that thread. Run by the Maven profile `start` (see the README).
package com.telsarel.recovers.start

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.telsarel.recovers.MainActivity
import com.telsarel.recovers.stub.StubServer
import java.awt.Dimension
import kotlinx.coroutines.Dispatchers
import java.awt.Image
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFrame
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DesktopStart {
    companion object {
        private const val WIDTH = 412
        private const val HEIGHT = 860
        private const val SCALE = 2f

        /** Started before Robolectric creates the application, so the app reads its address. */
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Robolectric runs headless by default; the start needs a window.
            System.setProperty("java.awt.headless", "false")
            val server = StubServer().start()
            System.setProperty("recovers.apiBase", server.baseUrl)
            System.setProperty("recovers.webBase", server.baseUrl)
            println("Backend replacement at ${server.baseUrl}; sign-in codes are printed here.")
        }
    }


    /** Compose's own AWT key conversion is internal to it, so it is reached by name. */
    private val toCompose = Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt")
        .getMethod("toComposeEvent", java.awt.event.KeyEvent::class.java)

    private fun compose(e: java.awt.event.KeyEvent) = KeyEvent(toCompose.invoke(null, e)!!)

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The composition's coroutines run on Android's main thread, as on a phone.
        val scene = ImageComposeScene(
            (WIDTH * SCALE).toInt(), (HEIGHT * SCALE).toInt(), Density(SCALE), coroutineContext = Dispatchers.Main,
        ) { activity.content!!() }
        val input = ConcurrentLinkedQueue<(ImageComposeScene) -> Unit>()
        val screen = JLabel().apply { preferredSize = Dimension(WIDTH, HEIGHT); isFocusable = true }
        fun at(e: MouseEvent) = Offset(e.x * SCALE, e.y * SCALE)
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { screen.requestFocusInWindow(); input += { it.sendPointerEvent(PointerEventType.Press, at(e)) } }
            override fun mouseReleased(e: MouseEvent) { input += { it.sendPointerEvent(PointerEventType.Release, at(e)) } }
            override fun mouseDragged(e: MouseEvent) { input += { it.sendPointerEvent(PointerEventType.Move, at(e)) } }
            override fun mouseMoved(e: MouseEvent) { input += { it.sendPointerEvent(PointerEventType.Move, at(e)) } }
            override fun mouseWheelMoved(e: MouseWheelEvent) {
                input += { it.sendPointerEvent(PointerEventType.Scroll, at(e), scrollDelta = Offset(0f, e.wheelRotation.toFloat())) }
            }
        }
        screen.addMouseListener(mouse)
        screen.addMouseMotionListener(mouse)
        screen.addMouseWheelListener(mouse)
        screen.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: java.awt.event.KeyEvent) { input += { it.sendKeyEvent(compose(e)) } }
            override fun keyReleased(e: java.awt.event.KeyEvent) { input += { it.sendKeyEvent(compose(e)) } }
            override fun keyTyped(e: java.awt.event.KeyEvent) { input += { it.sendKeyEvent(compose(e)) } }
        })
        val window = JFrame("Recovers")
        SwingUtilities.invokeAndWait {
            window.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            window.contentPane.add(screen)
            window.pack()
            window.isVisible = true
        }
        val looper = shadowOf(Looper.getMainLooper())
        var shown: Any? = null
        while (window.isDisplayable) {
            looper.idle()
            while (true) (input.poll() ?: break)(scene)
            // What the app hands to other apps (browser, store, share) is printed, not opened.
            shadowOf(activity).nextStartedActivity?.let { if (it !== shown) println("Opened: $it ${it.dataString ?: ""}"); shown = it }
            val frame = scene.render(System.nanoTime()).toComposeImageBitmap().toAwtImage()
            val icon = ImageIcon(frame.getScaledInstance(WIDTH, HEIGHT, Image.SCALE_SMOOTH))
            SwingUtilities.invokeLater { screen.icon = icon }
            Thread.sleep(16)
        }
        scene.close()
    }
}
