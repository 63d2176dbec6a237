package com.telsarel.recovers.feature.shared

import android.content.Context

/** 在协程中把文件字节渲染为预览结果，实际解码交给 [render]。 */
internal suspend fun renderFileView(context: Context, bytes: ByteArray): FileView = render(context, bytes)
