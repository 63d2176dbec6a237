package com.telsarel.recovers.feature.my

import kotlinx.serialization.Serializable

/** Body of `POST /api/me/withdraw`: the reason code, then a free text that is only filled in
 *  for [WithdrawReason.Other] (empty otherwise). */
@Serializable
internal class WithdrawBody(
    val reasonCode: String,
    val reason: String,
)
