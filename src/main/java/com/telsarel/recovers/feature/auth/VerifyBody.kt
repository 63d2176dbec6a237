/*
 * Serializable payload that holds an email and a code as two string fields.
 */
package com.telsarel.recovers.feature.auth

import kotlinx.serialization.Serializable

@Serializable internal class VerifyBody(val email: String, val code: String)
