package com.telsarel.recovers.feature.my

import kotlinx.serialization.Serializable

/** Payload of the withdraw response; the local session is logged out regardless of the flag,
 *  so it is not acted on. */
@Serializable
internal class Withdrawn(val withdrawn: Boolean)
