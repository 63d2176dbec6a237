/*
 * Contract to load, save and clear session tokens; load may return null.
 */
package com.telsarel.recovers.core.auth

import com.telsarel.recovers.core.model.Tokens

interface TokenStore {
    fun load(): Tokens?
    fun save(tokens: Tokens)
    fun clear()
}
