/*
 * Lists the fixed set of bottom-navigation tabs, each pairing a distinct route string with a
 * string-resource label and a Material icon.
 */
package com.telsarel.recovers.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector
import com.telsarel.recovers.R

/**
 * Bottom-nav tabs: Home · Stories · Community · Meetups · My.
 */
enum class Tab(val route: String, @StringRes val label: Int, val icon: ImageVector) {
    Home("home", R.string.tab_home, Icons.Filled.Home),
    Stories("stories", R.string.tab_stories, Icons.Filled.PlayArrow),
    /**
     * The auto-mirrored list icon flips horizontally in right-to-left layouts, unlike the other
     * tabs' icons.
     */
    Community("community", R.string.tab_community, Icons.AutoMirrored.Filled.List),
    Meetups("meetups", R.string.tab_meetups, Icons.Filled.DateRange),
    My("my", R.string.tab_my, Icons.Filled.AccountCircle),
}
