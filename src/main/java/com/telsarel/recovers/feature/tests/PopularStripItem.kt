/*
 * Draws one card of the popular tests strip for a given index. It reads that test summary from the
 * list and stacks two columns. The upper one holds a theme stripe and a thumbnail, and the lower
 * one holds the title and the question count. A click reports only the test's id through the open
 * callback. The colors passed in set only the two text colors.
 */
package com.telsarel.recovers.feature.tests

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.TestSummary
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.ThemeStripe
import com.telsarel.recovers.designsystem.components.Thumbnail

// Item content of the popular strip's lazy row: a clickable card per test.
class PopularStripItem(
    private val items: List<TestSummary>,
    private val open: (String) -> Unit,
    private val colors: RecoversColors,
) {
    /**
     * The index must lie within items' bounds, because items[index] throws otherwise.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        // The fixed 200dp width gives every card in the row the same width. The click lambda
        // captures this item's id, so each card opens its own test.
        SectionCard(Modifier.width(200.dp).clickable { open(t.id) }, false) {
            Column {
                ThemeStripe(t.themeColor)
                // 16:9 thumbnail.
                Thumbnail(t.thumbnailUrl, Modifier.fillMaxWidth().aspectRatio(16f / 9f), Icons.Filled.Check)
            }
            // The padding leaves out the top edge, so the text sits directly below the thumbnail
            // while keeping 12dp margins on the other three sides.
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                // The title is held to one line and cut with an ellipsis, so long titles don't
                // change the card's height.
                Text(t.title, style = RecoversType.caption, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The question count is formatted into the string resource as its argument.
                Text(stringResource(R.string.tests_list_questionCount, t.questionCount),
                    style = RecoversType.small, color = colors.textMuted)
            }
        }
    }
}
