package uk.callevo.holly

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import uk.callevo.holly.shell.FileUiStore

/**
 * Debounced writer for the user's last-used window size. Only saved while the
 * window is floating.
 */
suspend fun watchWindowSize(windowState: WindowState, store: FileUiStore) {
    // collectLatest cancels the pending delay on each new size, so only a size held for 500 ms is
    // written.
    snapshotFlow { windowState.size }
        .collectLatest { size ->
            delay(500L)
            // Maximized or fullscreen sizes are skipped, so a restore never reopens at screen
            // size.
            if (windowState.placement == WindowPlacement.Floating) {
                store.put("window.width", size.width.value.toString())
                store.put("window.height", size.height.value.toString())
            }
        }
}
