/*
 * Runs the app under Robolectric against one shared StubServer and gives tests the helpers to
 * drive it. AppTest's @BeforeClass starts Backend's lazy server, which publishes its URL as system
 * properties. startApp prepares the AWT event thread that Compose tests compose on, then builds
 * MainActivity through its lifecycle and composes the content the activity kept. until and
 * waitForText idle the main looper on every poll, because work posted to the main thread runs only
 * then.
 */
package com.telsarel.recovers.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.os.Looper
import javax.swing.SwingUtilities
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import com.telsarel.recovers.MainActivity
import com.telsarel.recovers.RecoversApp
import com.telsarel.recovers.core.auth.EncryptedPrefsTokenStore
import com.telsarel.recovers.core.auth.SecurePrefs
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.stub.StubServer
import com.telsarel.recovers.stub.stubJson
import com.telsarel.recovers.core.auth.Session
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** One backend replacement for the whole test run; the app's addresses point at it. */
object Backend {
    val server: StubServer by lazy {
        StubServer().start().also {
            // Set inside also, so both properties are in place before the first read of server
            // returns.
            System.setProperty("recovers.apiBase", it.baseUrl)
            System.setProperty("recovers.webBase", it.baseUrl)
        }
    }
}

/**
 * Base of the tests that run the app from [MainActivity] against [Backend]: the backend is up
 * before Robolectric creates the application, so the container reads its address.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = Backend.server
    val app get() = RuntimeEnvironment.getApplication() as RecoversApp

    /** The seed as the test began; a test may replace the seed, and it is put back after. */
    val seeded = server.store.seed

    @After
    fun restoreSeed() {
        // JUnit makes a new AppTest for each test, so seeded is read as that test began. Writing
        // it back keeps a replaced seed from reaching later tests on the shared server.
        server.store.seed = seeded
    }

    fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Starts the app with today's popup hidden, once the session is known. */
    @OptIn(ExperimentalTestApi::class)
    fun ComposeUiTest.start(): MainActivity {
        hideTodaysPopup()
        // Returns only once the session check has settled, so a test's first look at the screen
        // doesn't race it.
        return startApp().also { until { app.container.session.state.value != Session.Unknown } }
    }

    /** Stores a fresh session of the seeded member with [email], as a past sign-in would have. */
    fun signedInAs(email: String): Me {
        // The !! fails the test at once when no seeded member has this email.
        val member = server.store.memberByEmail(email)!!
        EncryptedPrefsTokenStore(SecurePrefs(app), stubJson).save(server.store.signIn(member))
        return member
    }

    /** Hides the seeded home popup for today, as its own "hide for today" does, so it covers nothing. */
    fun hideTodaysPopup() {
        // commit, not apply, so the write is finished before this returns and before any activity
        // reads it.
        app.getSharedPreferences("home_popups", 0).edit()
            .putString("hidden_pp1", com.telsarel.recovers.core.util.KoreanDate.today()).commit()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            Backend.server
        }
    }
}

/** Runs the main looper's due work (coroutines on Dispatchers.Main, posted view work). */
fun pump() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Compose's test runs composition on the AWT event thread while Android's main thread is
 * Robolectric's, which waits for it. Lifecycle's main-thread check would block on the main
 * dispatcher from the event thread, so it is turned off; the event thread gets a looper so that
 * Android calls made from composition (toasts) find one.
 */
private fun shareTheUiThread() {
    // The field is private and static, hence reflection and the null receiver. If a Lifecycle
    // update renames the class or the field, this throws before any test runs.
    Class.forName("androidx.lifecycle.MainDispatcherChecker").getDeclaredField("isMainDispatcherAvailable")
        .apply { isAccessible = true }.setBoolean(null, false)
    // invokeAndWait blocks until the event thread has its looper. The check is needed because
    // Looper.prepare throws on a thread that already has one, and every startApp runs this.
    SwingUtilities.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
    // AWT replaces its event thread after an idle second; the queue gives each new one a looper too
    // (WebViews, created in composition, need it).
    val queue = Toolkit.getDefaultToolkit().systemEventQueue
    // Checked by class name rather than type, so a LooperQueue pushed from another class loader
    // still counts and no second queue is stacked.
    if (queue.javaClass.name != LooperQueue::class.java.name) queue.push(LooperQueue())
}

private class LooperQueue : EventQueue() {
    override fun dispatchEvent(event: AWTEvent) {
        if (Looper.myLooper() == null) Looper.prepare()
        super.dispatchEvent(event)
    }
}

/** Starts [MainActivity] (with [intent]) and renders its content. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(intent: Intent? = null): MainActivity {
    shareTheUiThread()
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
    else Robolectric.buildActivity(MainActivity::class.java, intent)
    // setup() runs create, start, postCreate, resume and visible in order, so whatever onCreate
    // passed to setContent is there on return.
    val activity = controller.setup().get()
    started = controller
    // setContent only stores the content on the activity, so it is composed here, in the test's
    // composition. content!! throws if the activity never called setContent.
    setContent { activity.content!!() }
    return activity
}

/** The controller of the activity the last [startApp] started. */
private var started: ActivityController<MainActivity>? = null

/** Delivers [intent] to the running [MainActivity] (`onNewIntent`), as Android does for a singleTask activity. */
fun newIntent(intent: Intent) {
    started!!.newIntent(intent)
}

/** Pumps until [condition] holds. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.until(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis = timeoutMillis) { pump(); condition() }

/** Pumps until a node shows [text] (a substring). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, timeoutMillis: Long = 10_000) =
    until(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** What a picker hands back: a PNG named after the Uri's last segment (register with `Robolectric.setupContentProvider`). */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    /**
     * One DISPLAY_NAME row whatever the projection asks for. Other columns, such as a size, are
     * absent, so their index is -1.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
