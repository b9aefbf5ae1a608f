package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.AudioLinkState
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.Pass
import uk.callevo.holly.shell.SignIn

/** The profile card's single row; tapping it calls [onOpen]. */
private fun SettingsRowsScope.profileCardRow(
    onOpen: () -> Unit,
    pass: Pass?,
    account: Account,
    name: String,
    under: String,
    state: State<*>,
) {
    row { profileCardRowBody(onOpen, pass, account, name, under, state) }
}

/** The Profile page's rows: signed out, mid sign-in, or signed in. */
private fun SettingsRowsScope.profilePageRows(account: Account, pass: Pass?, waiting: SignIn?) {
    if (pass != null) {
        row {
            SettingsValueRow(
                label = "Signed in",
                value = pass.name ?: pass.email ?: pass.user,
            )
        }
        // Email gets its own row only when a name exists; otherwise the "Signed in" row above
        // already shows the email.
        if (pass.name != null && pass.email != null) {
            row { SettingsValueRow(label = "Email", value = pass.email) }
        }
        row { SettingsValueRow(label = "ID", value = pass.user) }
        // Only the date part of the issue timestamp is shown.
        pass.issuedAt.take(10).takeIf { it.isNotEmpty() }?.let { day ->
            row { SettingsValueRow(label = "Checked", value = day) }
        }
    }

    // A pending sign-in takes precedence, so an existing pass gets Cancel rather than Sign out
    // until the wait ends.
    if (waiting != null) {
        row { SettingsActionRow("Cancel signing in", Palette.dim, onClick = { account.cancelSignIn() }) }
    } else if (pass != null) {
        row { SettingsActionRow("Sign out", Palette.error, onClick = { account.signOut() }) }
    } else {
        row { SettingsActionRow("Sign in", onClick = { account.signIn() }) }
    }
}

/** The "Off" pick row of the audio link section. */
@Composable
private fun audioLinkOffRow(
    mode: String,
    app: AppState,
) {
    val active = mode == "off"
    SettingsPickRow(
        title = "Off",
        selected = active,
        onClick = remember(app) { { app.followAudio("off") } },
    )
}

/** The "auto" pick row of the audio link section: whichever engine answers. */
@Composable
private fun audioLinkAutoRow(
    mode: String,
    linked: Boolean,
    link: AudioLinkState?,
    app: AppState,
) {
    val active = mode == "auto"
    SettingsPickRow(
        title = "Whichever answers",
        selected = active,
        subtitle = if (active && linked) {
            "${link?.engine} at ${link?.endpoint?.removePrefix("ws://")?.trimEnd('/')}"
        } else {
            "this machine, then a room on this network"
        },
        onClick = remember(app) { { app.followAudio("auto") } },
    )
}
