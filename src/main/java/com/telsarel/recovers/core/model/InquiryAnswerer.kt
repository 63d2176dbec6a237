/*
 * Serializable enum for the answering side, written as lowercase strings on the wire.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class InquiryAnswerer {
    @SerialName("presenter") Presenter,
    @SerialName("operator") Operator,
}
