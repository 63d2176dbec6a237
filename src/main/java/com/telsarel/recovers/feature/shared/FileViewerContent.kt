/*
 * Renders a file preview in one of two forms. When the file can't be shown, a muted info icon sits
 * above a "cannot show" message, 48dp from the top. Otherwise each page bitmap is laid out in a
 * vertically scrolling lazy list with 16dp side padding and 12dp between pages. FileViewerContent
 * picks the form and hands each bitmap to FileViewerPage, which draws it full width with rounded
 * corners. Colours come from the caller's RecoversColors, and no state is held here.
 */
package com.telsarel.recovers.feature.shared

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.R
import com.telsarel.recovers.designsystem.RecoversColors
import com.telsarel.recovers.designsystem.components.EmptyState

/**
 * 文件预览内容；按 [FileView] 分支渲染，穷举以便 `when` 强制处理新增分支：
 * - [FileView.Pages]     → 逐页列表（LazyColumn）
 * - [FileView.Unsupported] → 提示固定顶部
 */
@Composable
internal fun FileViewerContent(view: FileView, colors: RecoversColors) {
    // Unsupported is a data object, so it is matched by equality, while Pages carries a list and
    // is matched by type.
    when (view) {
        FileView.Unsupported -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The content description is null, so screen readers skip the icon; the message below
            // carries the meaning.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = colors.textMuted,
            )
            EmptyState(stringResource(R.string.me_file_cannotShow))
        }
        is FileView.Pages -> LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // No key is given, so rows are identified by position, and an empty page list renders
            // an empty area with no message.
            items(view.pages) { page -> FileViewerPage(page) }
        }
    }
}

/** One decoded page, full width. */
@Composable
internal fun FileViewerPage(page: Bitmap) {
    // FillWidth keeps the aspect ratio, so a 1000×1400 bitmap on a 360dp-wide row is drawn 504dp
    // tall.
    Image(
        bitmap = page.asImageBitmap(),
        contentDescription = null,
        contentScale = ContentScale.FillWidth,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
    )
}
