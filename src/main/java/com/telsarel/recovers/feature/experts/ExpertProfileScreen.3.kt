package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.core.util.Introduction
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.di.LocalAppContainer

// Stat draws a number with its label beneath; ExpertAbout draws the expert's about sections.
@Composable
private fun Stat(label: String, value: Int, modifier: Modifier) {
    val colors = RecoversTheme.colors
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Printed with toString, so large numbers get no grouping separators.
        Text(
            value.toString(),
            color = colors.textPrimary,
            style = RecoversType.heading,
        )
        Text(label, color = colors.textMuted, style = RecoversType.small)
    }
}

@Composable
private fun ExpertAbout(label: String, list: List<Introduction.Section>?) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    if (list == null) {
        // No sections: render the raw text as HTML.
        HtmlView(html = label, baseUrl = container.apiBase)
        // Returning here keeps the HTML view and the section cards from both rendering; label is
        // only shown when list is null.
        return
    }
    // An empty list draws an empty column rather than the HTML view, since only null selects that
    // path.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        for (section in list) {
            SectionCard(spacing = 8.dp) {
                // The title is optional; an untitled card starts with its lines.
                section.title?.let { title ->
                    Text(
                        title,
                        color = colors.textPrimary,
                        style = RecoversType.bodyBold.copy(fontWeight = FontWeight.Bold),
                    )
                }
                for (line in section.lines) {
                    Text(line, color = colors.textSoft, style = RecoversType.body)
                }
                // Within a card every line is drawn before any bullet item.
                for (item in section.items) {
                    // Top alignment plus the dot's 8dp top padding keeps the bullet beside the
                    // first line of a wrapped item instead of centred on it.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Bullet dot.
                        Box(
                            Modifier
                                .padding(top = 8.dp)
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(colors.brand.copy(alpha = 0.5f))
                        )
                        Text(item, color = colors.textSoft, style = RecoversType.body)
                    }
                }
            }
        }
    }
}
