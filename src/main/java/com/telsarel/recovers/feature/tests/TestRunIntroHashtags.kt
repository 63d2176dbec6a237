/*
 * Renders each hashtag of a test as a pill-shaped label prefixed with "#", using the muted
 * background and soft text colors.
 */
package com.telsarel.recovers.feature.tests

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.core.model.TestDetail
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.RecoversType

internal class TestRunIntroHashtags(
  private val test: TestDetail,
  private val colors: RecoversColors,
) {
  /**
   * Being an extension on FlowRowScope, this can only be called from a FlowRow's content, which
   * wraps labels onto new lines. The 999.dp radius exceeds half of any label's height, so the ends
   * come out fully round. Padding comes after background so the colored area includes it.
   */
  @Composable
  operator fun FlowRowScope.invoke(): Unit =
    test.hashtags.forEach { hashtag ->
      Text(
        text = "#$hashtag",
        modifier =
          Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(colors.muted)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = RecoversType.small,
        color = colors.textSoft,
      )
    }
}
