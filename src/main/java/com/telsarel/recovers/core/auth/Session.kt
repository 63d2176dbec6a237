/*
 * A session is either undetermined, signed out, or signed in with a Me.
 */
package com.telsarel.recovers.core.auth

import com.telsarel.recovers.core.model.Me

sealed interface Session {
    data object Unknown : Session
    data object SignedOut : Session
    data class SignedIn(val me: Me) : Session
}
