// The start (a stand-in for a phone): runs MainActivity under Robolectric against the backend
// replacement and shows the app's screen in a desktop window that takes clicks, scrolling and typing,
// until the window closes. Compose and Android stay on Robolectric's main thread: the content renders
// in an ImageComposeScene whose frames are drawn into the window, and the window's input is queued
// and handed to the scene on that thread. It plays the phone's part too: the main looper's clock follows
// real time, toasts are printed, a picker is answered with the file `-Drecovers.pick` names, and the
// backend replacement's Kakao page is followed back to the app. Run by the Maven profile `start` (see the README).
package com.telsarel.recovers.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import com.telsarel.recovers.testing.PickedFiles
import java.awt.Dimension
import kotlinx.coroutines.Dispatchers
import java.awt.Image
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DesktopStart {
    companion object {
        private const val WIDTH = 412
        private const val HEIGHT = 860
        private const val SCALE = 2f
        private lateinit var backendUrl: String

        /** Started before Robolectric creates the application, so the app reads its address. */
        @BeforeClass
        @JvmStatic
        fun backend() {
            // Robolectric runs headless by default; the start needs a window.
            System.setProperty("java.awt.headless", "false")
            val server = StubServer().start()
            backendUrl = server.baseUrl
            System.setProperty("recovers.apiBase", server.baseUrl)
            System.setProperty("recovers.webBase", server.baseUrl)
            println("Backend replacement at ${server.baseUrl}; sign-in codes are printed here.")
        }
    }


    /** Compose's own AWT key conversion is internal to it, so it is reached by name. */
    private val toCompose = Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt")
        .getMethod("toComposeEvent", java.awt.event.KeyEvent::class.java)

    private fun compose(e: java.awt.event.KeyEvent) = KeyEvent(toCompose.invoke(null, e)!!)

    /** The browser's part for a page of the backend replacement: a redirect to `recovers://` is where it leads. */
    private fun appReturn(page: String): Uri? {
        val http = URL(page).openConnection() as HttpURLConnection
        http.instanceFollowRedirects = false
        return try {
            http.getHeaderField("Location")?.takeIf { it.startsWith("recovers://") }?.let(Uri::parse)
        } finally {
            http.disconnect()
        }
    }

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val pick = System.getProperty("recovers.pick")?.let(::File)
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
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
        var toasts = 0
        var last = System.nanoTime()
        while (window.isDisplayable) {
            // As on a phone, the clock moves on: what fell due since the last turn runs (delays, countdowns).
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            while (true) (input.poll() ?: break)(scene)
            // What the app hands to other apps (browser, store, share) is printed, not opened.
            shadowOf(activity).nextStartedActivity?.let {
                if (it !== shown) println("Opened: $it ${it.dataString ?: ""}")
                shown = it
                val page = it.dataString
                if (it.action == Intent.ACTION_VIEW && page != null && page.startsWith(backendUrl)) {
                    appReturn(page)?.let { uri -> controller.newIntent(Intent(Intent.ACTION_VIEW, uri)) }
                }
            }
            // A picker is answered with the named file, served by the tests' provider; without one it waits.
            if (pick != null) shadowOf(activity).nextStartedActivityForResult?.let { request ->
                val uri = Uri.Builder().scheme("content").authority("picked").appendPath(pick.name).build()
                shadowOf(activity.contentResolver).registerInputStream(uri, pick.inputStream())
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val frame = scene.render(System.nanoTime()).toComposeImageBitmap().toAwtImage()
            val icon = ImageIcon(frame.getScaledInstance(WIDTH, HEIGHT, Image.SCALE_SMOOTH))
            SwingUtilities.invokeLater { screen.icon = icon }
            Thread.sleep(16)
        }
        scene.close()
    }
}
