/*
 * Snapshot of an account: pass, pending sign-in and problem message, each null when absent.
 */
package uk.callevo.holly.shell

data class AccountState(
    val pass: Pass? = null,
    val signingIn: SignIn? = null,
    val problem: String? = null,
)
