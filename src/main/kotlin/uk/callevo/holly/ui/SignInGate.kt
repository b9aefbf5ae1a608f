/*
 * Draws a full-screen sign-in screen that only mirrors the account's published state and holds
 * none of its own. It collects account.state, so each new state value recomposes the screen. It
 * then shows one of three branches: signed in, waiting on the browser, or not started. The buttons
 * hand control back through account.signIn and account.cancelSignIn, and any problem text appears
 * beneath whichever branch is active.
 */
package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.shell.Account

/** The gate shown until the account state holds a pass. */
@Composable
fun SignInGate(account: Account) {
    // The subscription lasts as long as this composable stays in the composition, and each
    // emission re-runs the body with the latest value.
    val state by account.state.collectAsState()
    // Read once into a local so the null check in the when below lets the waiting branch use it as
    // non-null.
    val waiting = state.signingIn

    Box(
        Modifier.fillMaxSize().background(Palette.surface0).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 420dp cap keeps the prose wrapping to a readable column on wide windows while still
        // shrinking on narrow ones.
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BasicText(
                "HOLLY",
                style = Type.body.copy(
                    color = Palette.primary, fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold, letterSpacing = 6.sp,
                ),
            )

            // Branch order sets priority: if a pass and a pending sign-in are both present, the
            // signed-in message wins.
            when {
                state.pass != null -> BasicText("Signed in. Starting.", style = ProseStyle)

                waiting != null -> {
                    BasicText(
                        "Waiting for your browser. Approve the sign-in there and this " +
                            "window carries on.",
                        style = ProseStyle,
                    )
                    // An empty code shows only the URL and the Cancel chip.
                    if (waiting.code.isNotEmpty()) {
                        BasicText(
                            waiting.code,
                            style = Type.mono.copy(
                                color = Palette.primary, fontSize = 22.sp,
                                fontWeight = FontWeight.Bold, letterSpacing = 4.sp,
                            ),
                        )
                    }
                    // Selectable so the URL can be copied.
                    SelectionContainer {
                        BasicText(waiting.url, style = Type.readout.copy(color = Palette.faint))
                    }
                    Chip("Cancel", onClick = { account.cancelSignIn() })
                }

                else -> {
                    BasicText(
                        "Sign in with your Corvane account to start. It is asked once on " +
                            "this machine: after that Holly plays with or without a network.",
                        style = ProseStyle,
                    )
                    Chip("Sign in", primary = true, onClick = { account.signIn() })
                }
            }

            // Drawn after the branch content in every branch, so an error stays visible beside the
            // retry or cancel controls.
            state.problem?.let { BasicText(it, style = ProseStyle.copy(color = Palette.warning, fontSize = 11.sp)) }
        }
    }
}

/**
 * Shared by all prose lines; the problem text derives a smaller warning-coloured copy from it.
 */
private val ProseStyle = Type.body.copy(
    color = Palette.dim,
    lineHeight = 18.sp,
    textAlign = TextAlign.Center,
)
