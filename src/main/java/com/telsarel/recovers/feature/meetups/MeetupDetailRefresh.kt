/*
 * Wraps the view model's refresh in a function object remembered per view model, so callers get a
 * stable () -> Unit.
 */
package com.telsarel.recovers.feature.meetups

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun meetupDetailRefresh(viewModel: MeetupDetailViewModel) = remember(viewModel) { MeetupDetailRefresh(viewModel) }

/** Refreshes the meetup detail. */
internal class MeetupDetailRefresh(private val vm: MeetupDetailViewModel) : () -> Unit {
    override fun invoke() = vm.refresh()
}
