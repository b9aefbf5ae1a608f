package uk.callevo.holly.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Dvr
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.AudioLinkState
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.AudioInputDevice
import uk.callevo.holly.shell.ClipsFolder

/**
 * A null default means the profile card and account subtitle are left out when nothing is
 * provided.
 */
internal val LocalAccount = staticCompositionLocalOf<Account?> { null }

internal val LocalClipsFolder = staticCompositionLocalOf<ClipsFolder?> { null }

internal val LocalAudioInput = staticCompositionLocalOf<AudioInputDevice?> { null }

@Composable
private fun SettingsRoot(app: AppState) {
    val link by app.client.link.collectAsState()
    val midi by app.client.midi.collectAsState()
    val audio by app.client.audioLink.collectAsState()

    // Opens a page of the settings.
    fun go(page: SettingsPage) = app.openSettings(page)

    val account = LocalAccount.current
    account?.let { ProfileCard(it) { go(SettingsPage.PROFILE) } }
    SettingsRows {
        SettingsRow(
            Icons.Outlined.Videocam,
            "Video function",
            "Allow designers to draw graphics from scope and sensor data",
        ) { SettingsToggle(midi, audio) { app.client.setLink(it) } }
        SettingsNavigationRow(
            Icons.Outlined.GraphicEq,
            "Audio",
            subtitle = audioSummary(app, audio),
            onClick = { app.openAudioSettings() },
        )
        SettingsNavigationRow(
            Icons.Outlined.Dvr,
            "Clipping",
            subtitle = "Recordings to JCMP library",
            onClick = { app.openClippingSettings() },
        )
        SettingsNavigationRow(
            Icons.Outlined.Medication,
            "Pharmacy",
            subtitle = "Install JPM modules",
            onClick = { app.openPharmacySettings() },
        )
    }
    val clips = LocalClipsFolder.current
    val zoom = LocalAppZoom.current
    // The device preferences: the window size and where clips are written to.
    SettingsRowsLabel("This device")
    SettingsRows {
        SettingsNavigationRow(
            Icons.Outlined.ZoomIn,
            "Text size",
            subtitle = "${zoom.label}  •  ctrl/cmd - / +",
            onClick = { app.openTextSizeSettings() },
        )
        val clipFolder = clips?.initial
        SettingsNavigationRow(
            Icons.Outlined.Folder,
            "Clip folder",
            subtitle = if (clipFolder != null && clipFolder.first.isNotEmpty())
                shortPath(clipFolder.first) else "Set up JCMP",
            onClick = { app.openClipFolderSettings() },
        )
    }
    // Shown only when there is a clips folder and its note is not null.
    clips?.note?.collectAsState()?.value?.let { SettingsNote(it) }
    // The account mechanics.
    SettingsRows {
        SettingsNavigationRow(
            Icons.Outlined.Person,
            "Your JCMP account",
            subtitle = account?.nameLine(),
            onClick = { app.openProfile() },
        )
    }
}

/** Whether audio-in is the instrument clock right now, and what it is listening to. */
@Composable
private fun audioSummary(app: AppState, a: AudioLinkState?): String {
    val t = app.client.telemetry
    // Keyed on the telemetry object, so a replaced object gets a fresh derivation.
    val live by remember(t) { derivedStateOf { t.input?.live ?: false } }
    val heard = LocalAudioInput.current?.listening?.collectAsState()?.value
    // Order matters here. A link that is up or stalled wins over whatever is being heard, and
    // "looking for JSPA" shows only when nothing is heard or live.
    return when {
        a != null && (a.state == "up" || a.state == "stalled") ->
            "${a.engine}, ${fmt(a.bpm, 0)} bpm"
        heard == "tab" -> if (live) "a tab" else "a tab, silent"
        // A live signal with no known source also reads as "listening".
        heard == "input" || live -> if (live) "listening" else "input, silent"
        a?.mode == "auto" -> "looking for JSPA"
        else -> "off"
    }
}

/** The account at the head of the settings: who you are, as one tappable card. */
@Composable
private fun ProfileCard(account: Account, onOpen: () -> Unit) {
    val state by account.state.collectAsState()
    val pass = state.pass
    // Falls back from name to email to user.
    val name = pass?.let { it.name ?: it.email ?: it.user } ?: "Not signed in"
    // The detail under the name: the identity where there is one, otherwise what signing in
    // will do here, so the card is never a blank the user has to decode.
    val under = when {
        // The email is shown only when it differs from the name, so it never appears twice. When
        // they match, the line is null.
        pass != null -> pass.email?.takeIf { it != name }
        state.signingIn != null -> "waiting for your browser"
        else -> "sign in to play a release"
    }
    SettingsRows {
        SettingsRow(
            Icons.Outlined.Person,
            name,
            under,
            modifier = Modifier.clickable(onClick = onOpen),
            trailing = {
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
                    Modifier.size(22.dp), tint = Mist,
                )
            },
        ) {
            Avatar(initialsOf(name), size = AvatarSize.Badge)
        }
    }
}

/** Shortens a path longer than [max] to its last two parts, so it still says where it sits. */
internal fun shortPath(path: String, max: Int = 34): String {
    // A path of 34 characters or fewer is returned as is. For example,
    // "/data/projects/sessions/recordings/clips" (40 characters) becomes "…/recordings/clips". The
    // result can still be longer than max.
    if (path.length <= max) return path
    val parts = path.trimEnd('/').split('/').filter { it.isNotEmpty() }
    // With two parts or fewer there is nothing to drop, so the whole path is kept.
    return if (parts.size <= 2) path else "…/" + parts.takeLast(2).joinToString("/")
}

/** Up to two letters to stand in for a photo, from a name or an address. */
internal fun initialsOf(name: String): String {
    // For an address only the part before '@' is used. "jo-ann smith" splits into three words and
    // gives "JS".
    val words = name.substringBefore('@').split(' ', '.', '-', '_').filter { it.isNotBlank() }
    return when (words.size) {
        // A name with no usable letters, such as an empty one, shows "?".
        0 -> "?"
        // A single word gives its first two letters, so "holly" becomes "HO".
        1 -> words[0].take(2).uppercase()
        else -> "${words.first().first()}${words.last().first()}".uppercase()
    }
}
