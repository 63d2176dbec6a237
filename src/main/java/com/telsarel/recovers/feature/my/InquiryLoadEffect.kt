/*
 * Starts loading the inquiry once, when this composable first enters composition.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun InquiryLoadEffect(vm: InquiryViewModel) {
    LaunchedEffect(Unit) { vm.load() }
}
