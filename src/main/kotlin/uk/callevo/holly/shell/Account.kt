/*
 * Contract for an account whose observable state changes through signIn, cancelSignIn and signOut.
 */
package uk.callevo.holly.shell

import kotlinx.coroutines.flow.StateFlow

interface Account {
    val state: StateFlow<AccountState>
    fun signIn()
    fun cancelSignIn()
    fun signOut()
}
