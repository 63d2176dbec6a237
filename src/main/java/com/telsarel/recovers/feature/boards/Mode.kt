package com.telsarel.recovers.feature.boards

/**
 * Private top-level, so only this file can use it.
 */
private enum class Mode { View, Edit, Reply, ConfirmDelete }
