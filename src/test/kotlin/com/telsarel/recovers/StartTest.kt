/*
 * Robolectric Compose tests for the app's start from MainActivity. They cover restoring a stored
 * session, signing out when the refresh token is dead, and the update gate in its blocking and
 * optional forms. Each test seeds the fake server's store, starts the app with startApp, then
 * polls with until or waitForText. The versions helper replaces the store's seed so both platforms
 * report the same minimum version, latest version and store link.
 */
package com.telsarel.recovers

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.AppVersions
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The app's start from MainActivity: session, update gate and visit. */
@OptIn(ExperimentalTestApi::class)
class StartTest : AppTest() {

    /**
     * One Platform value fills both fields of AppVersions. The seed copy changes only appVersions.
     */
    private fun versions(min: String, latest: String) = AppVersions.Platform(min, latest, "market://details?id=com.telsarel.recovers")
        .let { server.store.seed = seeded.copy(appVersions = AppVersions(it, it)) }

    @Test
    fun coldStartRefreshesTheStoredTokenAndReadsTheMember() = runComposeUiTest {
        val me = signedInAs("member@recovers.example")
        // The grant count before start lets the test check that refreshing replaces a grant rather
        // than adding one.
        val before = server.store.grants.size
        // With access tokens expired, the cold start has to refresh before it can read the member.
        server.store.expireAccessTokens()
        startApp()
        until { app.container.session.state.value is Session.SignedIn }
        assertEquals(me.id, app.container.session.me!!.id)
        // The refresh rotated the session: its new tokens are stored, and a visit was counted.
        assertEquals(before, server.store.grants.size)
        // The client's current refresh token must match a grant the server holds.
        assertTrue(server.store.grants.any { it.refresh == app.container.api.refreshToken })
        // The visit is recorded asynchronously after sign-in, so it is polled rather than asserted
        // at once.
        until { server.store.visits.any { it.memberId == me.id } }
        // The home tab label shows that the shell was reached past any gate.
        waitForText(app.getString(R.string.tab_home))
    }

    @Test
    fun deadRefreshTokenSignsOut() = runComposeUiTest {
        signedInAs("member@recovers.example")
        // Ending the server's sessions makes the stored refresh token fail at start.
        server.store.endSessions()
        startApp()
        until { app.container.session.state.value == Session.SignedOut }
        // The client's API no longer reports a signed-in state once the session is SignedOut.
        assertFalse(app.container.api.isSignedIn)
    }

    @Test
    fun updateGateBlocksBelowTheMinimumAndOpensTheStore() = runComposeUiTest {
        // The test expects the installed version to be below 9.0.0, so the gate blocks.
        versions(min = "9.0.0", latest = "9.0.0")
        val activity = startApp()
        waitForText(app.getString(R.string.update_required))
        onNodeWithText(app.getString(R.string.update_action)).performClick()
        // Robolectric records the started intent instead of launching it, so its action and data
        // can be checked.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("market://details?id=com.telsarel.recovers", opened.dataString)
    }

    @Test
    fun updateGateOffersTheUpdateBelowTheLatest() = runComposeUiTest {
        // The minimum is met but the latest is not, so the optional prompt appears.
        versions(min = "0.1.0", latest = "2.0.0")
        hideTodaysPopup()
        val activity = startApp()
        waitForText(app.getString(R.string.update_optional))
        onNodeWithText(app.getString(R.string.update_action)).performClick()
        // peek polls without consuming the intent; nextStartedActivity then takes it for the
        // check.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("market://details?id=com.telsarel.recovers", shadowOf(activity).nextStartedActivity.dataString)
        // Unlike the blocking gate, the app still reaches the home tab after the store is opened.
        waitForText(app.getString(R.string.tab_home))
    }
}
