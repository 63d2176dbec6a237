/*
 * Turns a JSON object into one of two sign-in results, chosen by its status field.
 */
package com.telsarel.recovers.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

sealed interface SignInOutcome {
    data class SignedIn(val tokens: Tokens, val user: Me, val created: Boolean) : SignInOutcome
    data class SignupRequired(val ticket: SignupTicket) : SignInOutcome

    companion object {
        /**
         * A missing status, tokens, user or created key makes getValue throw
         * NoSuchElementException, and created must be exactly true or false or toBooleanStrict
         * throws.
         */
        fun from(json: Json, element: JsonObject): SignInOutcome {
            // For signup_required, the whole object (not a nested field) is decoded as the ticket;
            // any other status throws IllegalArgumentException.
            return when (val status = element.getValue("status").jsonPrimitive.content) {
                "signed_in" -> SignedIn(
                    tokens = json.decodeFromJsonElement(element.getValue("tokens")),
                    user = json.decodeFromJsonElement(element.getValue("user")),
                    created = element.getValue("created").jsonPrimitive.content.toBooleanStrict(),
                )
                "signup_required" -> SignupRequired(json.decodeFromJsonElement(element))
                else -> throw IllegalArgumentException("unknown sign-in status $status")
            }
        }
    }
}
