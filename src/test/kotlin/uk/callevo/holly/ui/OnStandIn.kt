package uk.callevo.holly.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import stubs.engine.startEngine
import uk.callevo.holly.app.AppState
import uk.callevo.holly.net.EngineClient

/**
 * [content] on a client joined to the engine stand-in, which serves [media] and [presets] (both
 * deleted after); [block] runs once [ready] holds. As in the program, the client runs on the main
 * (UI) dispatcher unless [dispatcher] says otherwise; [app] makes the app around the client.
 */
@OptIn(ExperimentalTestApi::class)
internal fun onStandIn(
    media: File? = null,
    presets: File? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    app: (EngineClient) -> AppState = { AppState(it) },
    ready: (AppState) -> Boolean,
    content: @Composable (AppState) -> Unit,
    block: ComposeUiTest.(AppState) -> Unit,
) {
    val port = ServerSocket(0).use { it.localPort }
    val engine = startEngine(port, media, presets)
    // The supervisor keeps one failing child coroutine from cancelling the others in the scope.
    val scope = CoroutineScope(SupervisorJob() + dispatcher)
    try {
        val state = app(EngineClient(scope, "127.0.0.1", port))
        // The run loop is launched and never awaited; it ends when the scope is cancelled.
        scope.launch { state.client.run() }
        runComposeUiTest {
            setContent { content(state) }
            waitUntil(timeoutMillis = 10_000) { ready(state) }
            block(state)
        }
    } finally {
        scope.cancel()
        engine.close()
        media?.deleteRecursively()
        presets?.deleteRecursively()
    }
}
