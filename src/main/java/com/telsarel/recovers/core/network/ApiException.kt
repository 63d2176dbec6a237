/*
 * Wraps a failed call's status, code and word, with status 0 for network or decode failures.
 */
package com.telsarel.recovers.core.network

/**
 * An HTTP error response, or a transport/decode failure (status 0).
 */
class ApiException(val status: Int, val code: String, val word: String, val field: String? = null) :
    Exception("HTTP $status $code: $word") {
    val isUnauthorized get() = status == 401
    val isForbidden get() = status == 403
    val isNotFound get() = status == 404

    companion object {
        /**
         * Status 0 makes isUnauthorized, isForbidden and isNotFound all false.
         */
        fun network() = ApiException(0, "NETWORK", "network")
        fun undecodable() = ApiException(0, "DECODE", "decode")
    }
}
