/*
 * Draws a rounded button in brand colours that navigates to the new-inquiry route when tapped.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors

class NewInquiryButton(
    private val nav: NavHostController,
    private val colors: RecoversColors,
) {
    @Composable
    operator fun invoke() {
        // Navigates without popping anything, so the new-inquiry screen is pushed above the
        // current one and back returns here.
        Button(
            onClick = { nav.navigate("my/inquiries/new") },
            shape = RoundedCornerShape(10.dp),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = colors.brand,
                    contentColor = colors.onBrand,
                ),
        ) { Text(stringResource(R.string.me_inquiries_new)) }
    }
}
