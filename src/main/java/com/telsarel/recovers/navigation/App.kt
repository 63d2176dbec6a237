/*
 * Hosts the whole app: a NavHost fills the space above a bottom navigation bar, and each tab's
 * routes come from its graph builder. The bar's selection is derived from the current back stack
 * entry, and tapping a tab navigates to its route with state saving. A start route, if given, is
 * pushed once after the host is composed. The sign-in flow is composed after everything else while
 * the session's signInShown flow is true, and closing it tells the session to hide it.
 */
package com.telsarel.recovers.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.auth.SignInFlow
import com.telsarel.recovers.feature.community.communityGraph
import com.telsarel.recovers.feature.home.homeGraph
import com.telsarel.recovers.feature.meetups.meetupsGraph
import com.telsarel.recovers.feature.my.myGraph
import com.telsarel.recovers.feature.stories.storiesGraph

/**
 * The app shell: one NavHost over the five tab graphs, the bottom bar over [Tab.entries], and the
 * sign-in flow while the session asks for it. [startRoute], when given, is opened over the start
 * tab once.
 */
@Composable
fun App(startTab: Tab, startRoute: String?) {
    val container = LocalAppContainer.current
    // The controller is remembered, so it and its back stack survive recomposition.
    val nav = rememberNavController()
    // While this is true, SignInFlow is composed below.
    val signInShown by container.session.signInShown.collectAsStateWithLifecycle()
    // The entry is read as state, so every navigation recomposes the bar and updates which tab is
    // selected.
    val entry by nav.currentBackStackEntryAsState()
    val colors = RecoversTheme.colors
    Column(Modifier.fillMaxSize()) {
        // The weight gives the NavHost all the height the bar does not take.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // startTab.route must be a route that one of the five graphs registers.
            NavHost(nav, startDestination = startTab.route) {
                homeGraph(nav)
                storiesGraph(nav)
                communityGraph(nav)
                meetupsGraph(nav)
                myGraph(nav)
            }
        }
        // The bar draws one item for each Tab entry, in declaration order.
        NavigationBar(containerColor = colors.surface) {
            Tab.entries.forEach { tab ->
                NavigationBarItem(
                    // A tab is selected while the current destination sits in its graph.
                    selected = entry?.destination?.hierarchy?.any { it.route == tab.route } == true,
                    onClick = {
                        nav.navigate(tab.route) {
                            // Everything above the graph's start destination is popped, with its
                            // state saved, so switching tabs does not grow the back stack.
                            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                            // Tapping the tab that is already on top does not push a second copy.
                            launchSingleTop = true
                        }
                    },
                    icon = { Icon(tab.icon, contentDescription = null) },
                    label = { Text(stringResource(tab.label)) },
                    modifier = Modifier.testTag("tab_${tab.route}"),
                )
            }
        }
    }
    // Keyed on the route, this navigates once per distinct value. It runs after composition, when
    // the NavHost has set up its graph.
    if (startRoute != null) LaunchedEffect(startRoute) { nav.navigate(startRoute) }
    // Closing only flips the session flag; the flow is removed by the next recomposition when
    // signInShown turns false.
    if (signInShown) SignInFlow(onClose = { container.session.showSignIn(false) })
}
