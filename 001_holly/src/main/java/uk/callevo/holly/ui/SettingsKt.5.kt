package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import uk.callevo.holly.shell.EngineLog

private const val DESKTOP_URL = "https://desktop.example/"

// ── About: status + diagnostics + desktop pointer ──────────────────────────

@Composable
private fun AboutPage(
    linkState: State<LinkState>,
    facts: List<Pair<String, String?>>,
    engineLog: EngineLog?,
    engineStatus: String,
) {
    val link by linkState
    val uri = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }

    SettingsSection("Desktop") {
        SettingsRows {
            row {
                // A failure to open the link is swallowed, so the tap does nothing instead of
                // crashing.
                SettingsActionRow(
                    headline = "Get the desktop app",
                    supporting = "Mac and Linux, on desktop.example",
                    onClick = {
                        runCatching { uri.openUri(DESKTOP_URL) }
                    },
                )
            }
        }
    }
    SettingsSection("Engine") {
        SettingsRows {
            row { SettingsValueRow("App", "Holly") }
            row {
                SettingsValueRow(
                    "Engine",
                    when {
                        // When disconnected, build and release are ignored and the row uses the
                        // error colour. Otherwise a missing build shows "?" and a "dev" release is
                        // dropped, e.g. build 12 with release "1.4" gives "build 12, 1.4".
                        !link.connected -> "not running"
                        else -> "build ${link.build ?: "?"}" +
                            (link.release?.takeIf { it != "dev" }?.let { ", $it" } ?: "")
                    },
                    Palette.error.takeIf { !link.connected },
                )
            }
            // An empty host counts as absent, so no row appears.
            link.host?.ifEmpty { null }?.let {
                row { SettingsValueRow("On", it) }
            }
            if (engineStatus.isNotEmpty()) {
                row { SettingsValueRow("Started", engineStatus) }
            }

            // Copy-able bug-report details: the facts and the engine log's last lines.
            row {
                SettingsActionRow(
                    headline = "Copy details for a bug report",
                    supporting = if (copied) "copied"
                    else "the build, the engine's facts and its last lines",
                ) {
                    val text = buildString {
                        appendLine("Holly")
                        for ((k, v) in facts) {
                            // Null values print as "-".
                            appendLine("$k: ${v ?: "-"}")
                        }
                        // Only the last 40 lines go in. A null log or an empty list adds no
                        // "Engine log:" heading at all.
                        val recent = engineLog?.lines?.takeLast(40)
                        if (!recent.isNullOrEmpty()) {
                            appendLine()
                            appendLine("Engine log:")
                            recent.forEach { appendLine(it) }
                        }
                    }
                    // Records whether the copy actually succeeded, so a failing clipboard never
                    // shows "copied". The flag is remembered, so it stays "copied" until this page
                    // leaves composition.
                    copied = runCatching { clipboard.setText(AnnotatedString(text)) }.isSuccess
                }
            }
        }
    }
}
