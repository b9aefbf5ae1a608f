package uk.callevo.holly.ui

import androidx.compose.runtime.DisposableEffectResult

import uk.callevo.holly.net.EngineClient

 class PaneMirrorDisposable(
    private val client: EngineClient,
    private val stream: Int,
) : DisposableEffectResult {
    /**
     * Leaving composition switches mirroring off for this stream.
     */
    override fun dispose() { client.setMirror(stream, false) }
}
