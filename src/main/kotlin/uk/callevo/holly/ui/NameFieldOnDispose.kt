package uk.callevo.holly.ui

import androidx.compose.runtime.DisposableEffectResult

/** Reports typing as stopped when the name field leaves the composition. */
class NameFieldOnDispose(private val onTyping: (Boolean) -> Unit) :
    DisposableEffectResult {
    /**
     * Always reports false, so typing ends even if the field leaves mid-edit.
     */
    override fun dispose() = onTyping(false)
}
