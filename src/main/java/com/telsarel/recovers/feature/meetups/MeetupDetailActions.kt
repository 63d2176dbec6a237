/*
 * Draws the actions for a meetup detail: a bookmark toggle and a share button, and nothing at all
 * when loaded is null. The bookmark button calls the view model's toggleBookmark and turns its
 * Boolean? result into one of three caller-supplied toast texts. The bookmarking and bookmarked
 * states set whether the button is enabled and which icon, label and tint it shows. The share
 * button builds a plain-text send intent and opens the system chooser.
 */
package com.telsarel.recovers.feature.meetups

import android.content.Context
import android.content.Intent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.components.RecoversIcons
import com.telsarel.recovers.di.AppContainer

@Composable
internal fun MeetupDetailActions(
    loaded: MeetupDetail?,
    vm: MeetupDetailViewModel,
    toast: (String) -> Unit,
    failedText: String,
    addedText: String,
    removedText: String,
    container: AppContainer,
    context: Context,
    bookmarking: androidx.compose.runtime.State<Boolean>,
    colors: RecoversColors,
    bookmarked: androidx.compose.runtime.State<Boolean?>
) {
    if (loaded != null) {
        IconButton(
            onClick = remember(vm, toast, failedText, addedText, removedText) {
                {
                    vm.toggleBookmark { added ->
                        toast(
                            when (added) {
                                true -> addedText
                                false -> removedText
                                null -> failedText
                            },
                        )
                    }
                }
            },
            enabled = !bookmarking.value,
            modifier = Modifier.testTag("meetupBookmark"),
        ) {
            Icon(
                imageVector = if (bookmarked.value == true) RecoversIcons.bookmark else RecoversIcons.bookmarkBorder,
                contentDescription = stringResource(
                    if (bookmarked.value == true) R.string.meetups_detail_bookmarked else R.string.meetups_detail_bookmark,
                ),
                tint = if (bookmarked.value == true) colors.brand else colors.textSoft,
            )
        }
        // Shares the meetup title followed by its web path.
        val onShare = remember(loaded, container, context) {
            {
                val path = "/meetups/${loaded.slug}"
                // Trailing slashes are trimmed because the path already starts with one; for
                // example, "a/" joined with "/meetups/abc" gives "a/meetups/abc".
                val shareBase = container.webBase.trimEnd('/')
                context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(
                                Intent.EXTRA_TEXT,
                                "${loaded.title}\n$shareBase$path",
                            ),
                        null,
                    ),
                )
            }
        }
        IconButton(
            onClick = onShare,
        ) {
            Icon(
                imageVector = Icons.Filled.Share,
                contentDescription = stringResource(R.string.common_share),
                tint = colors.textPrimary,
            )
        }
    }
}
