/*
 * Defines the app's fixed text styles as Compose TextStyle values; every style but error leaves
 * its colour unset, so the caller or theme supplies it.
 */
package com.telsarel.recovers.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's text roles; [RecoversTheme] maps them onto Material's typography. */
object RecoversType {
    /**
     * Sizes step down from 22sp for titles to 12sp for small text, each with its own line height;
     * only title and heading are bold.
     */
    val title = TextStyle(fontSize = 22.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold)
    val heading = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold)
    val bodyBold = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
    val caption = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val small = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val button = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
    /** Field error text; the colour is the light palette's destructive red, readable on both palettes. */
    val error = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, color = LightColors.destructive)
}
