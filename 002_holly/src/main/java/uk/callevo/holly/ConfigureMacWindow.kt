package uk.callevo.holly

import androidx.compose.ui.window.FrameWindowScope

/**
 * On macOS, lets the content run under a transparent title bar with the title
 * hidden. Sets the dock icon on every platform.
 */
fun configureMacWindow(windowScope: FrameWindowScope) {
    if (isMac) {
        with(windowScope.window.rootPane) {
            // Without this, content starts below the title bar instead of under it.
            putClientProperty("apple.awt.fullWindowContent", true)
            putClientProperty("apple.awt.transparentTitleBar", true)
            putClientProperty("apple.awt.windowTitleVisible", false)
        }
    }
    // This sits outside the isMac check, so it runs on every platform.
    setDockIcon()
}
