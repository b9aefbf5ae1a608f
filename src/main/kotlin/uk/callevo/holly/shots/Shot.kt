package uk.callevo.holly.shots

import uk.callevo.holly.app.AppState
import uk.callevo.holly.shell.Account

/** One screenshot: its name, canvas size, optional account, gate flag, and how the app state is arranged. */
internal class Shot(
    val name: String,
    val width: Int,
    val height: Int,
    val account: Account? = null,
    val gate: Boolean = false,
    val arrange: (AppState) -> Unit,
)
