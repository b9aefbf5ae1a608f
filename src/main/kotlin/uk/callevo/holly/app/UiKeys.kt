/*
 * Defines the constant string keys for UI settings, each a dotted name under a prefix such as
 * audio, panes, show or window.
 */
package uk.callevo.holly.app

/** Flat [UiStore] keys the UI settings persist under. Centralised so they can't collide. */
object UiKeys {
    /**
     * Renaming a constant keeps stored values, but changing a key string leaves anything saved
     * under the old string unread.
     */
    const val AUDIO_ENDPOINT = "audio.endpoint"
    const val AUDIO_TRIM = "audio.trimMs"
    const val AUDIO_INPUT = "audio.input"
    const val AUDIO_LISTEN = "audio.listen"
    const val MEDIA_ROOT = "media.root"
    const val PANE_FPS = "panes.fps"
    const val PANE_WIDTH = "panes.width"
    const val FOLDED = "settings.folded"
    const val BUS_OPEN = "bus.open"
    const val SHOW_CLIPS = "show.clips"
    const val SHOW_BUS = "show.bus"
    const val SHOW_PROGRAM = "show.program"
    const val SHOW_STUDIO = "show.studio"
    const val LIBRARY_TAB = "library.tab"
    const val WINDOW_W = "window.width"
    const val WINDOW_H = "window.height"
    const val ZOOM = "view.zoom"
}
