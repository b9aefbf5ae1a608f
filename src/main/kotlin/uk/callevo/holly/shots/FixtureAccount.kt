package uk.callevo.holly.shots

import kotlinx.coroutines.flow.MutableStateFlow
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.AccountState

/** An account held at a fixed state; sign-in and sign-out do nothing. */
internal class FixtureAccount(
    state: AccountState,
) : Account {
    /**
     * The no-op methods never update this flow, so the state never changes here.
     */
    override val state = MutableStateFlow(state)

    override fun signIn() = Unit

    override fun cancelSignIn() = Unit

    override fun signOut() = Unit
}
