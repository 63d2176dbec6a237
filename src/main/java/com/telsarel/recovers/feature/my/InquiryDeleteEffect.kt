/*
 * Ties a delete request's state to the screen: it closes the confirmation once the request is not
 * busy, and returns to the inquiry list when deletion is done.
 */
package com.telsarel.recovers.feature.my

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

@Composable
internal fun InquiryDeleteEffect(nav: NavHostController, delete: InquiryViewModel.Delete, confirming: MutableState<Boolean>) {
    // Keyed on the Delete value, so the effect reruns each time a different state object is passed
    // in.
    LaunchedEffect(delete) {
        if (!delete.busy) confirming.value = false
        if (delete.done) nav.popBackStack("my/inquiries", false)
    }
}
