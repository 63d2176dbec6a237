package com.telsarel.recovers.feature.shared

import android.graphics.Bitmap

/** 预览渲染结果。 */
internal sealed interface FileView {
    /** 按页渲染的位图，单页或多页都在 LazyColumn 中逐页显示。 */
    data class Pages(val pages: List<Bitmap>) : FileView
    /** 不可显示。 */
    data object Unsupported : FileView
}
