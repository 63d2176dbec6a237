/*
 * Board kinds whose serialized names equal their code strings; of maps a raw code back to an
 * entry, returning null when none matches.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BoardCode(val code: String) {
    @SerialName("free") Free("free"),
    @SerialName("column") Column("column"),
    @SerialName("content") Content("content"),
    @SerialName("topic") Topic("topic"),
    @SerialName("recommend") Recommend("recommend");

    val isCommunity: Boolean get() = this == Free

    companion object {
        fun of(code: String): BoardCode? = BoardCode.entries.firstOrNull { it.code == code }

        /**
         * Joins the Column and Content codes with a comma.
         */
        const val EXPERTS_QUERY = "column,content"
    }
}
