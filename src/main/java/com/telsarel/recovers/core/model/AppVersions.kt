package com.telsarel.recovers.core.model

import kotlinx.serialization.Serializable

/**
 * Minimum/latest supported app version per platform plus its store URL.
 */
@Serializable
data class AppVersions(val ios: Platform, val android: Platform) {
    /**
     * Both platforms share this shape, and versions stay strings that are not parsed here.
     */
    @Serializable
    data class Platform(val minVersion: String, val latestVersion: String, val storeUrl: String)
}
