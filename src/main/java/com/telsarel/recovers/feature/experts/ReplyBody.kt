package com.telsarel.recovers.feature.experts

import kotlinx.serialization.Serializable

/**
 * The property name reply becomes the serialized field name, so renaming it changes the payload.
 */
@Serializable
private class ReplyBody(val reply: String)
