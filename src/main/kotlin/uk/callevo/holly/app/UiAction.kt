package uk.callevo.holly.app

/** A transport action the UI can dispatch. */
sealed interface UiAction {
    /** Toggle playback. */
    data object TogglePlay : UiAction
    /** Make this channel the selected one. */
    data class SelectChannel(val channel: Int) : UiAction
    /** Fire the clip at `index`. */
    data class FireClip(val index: Int) : UiAction
}
