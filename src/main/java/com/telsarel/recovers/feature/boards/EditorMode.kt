package com.telsarel.recovers.feature.boards

/** Where the compose screen files the post. */
enum class EditorMode { Community, Column }
