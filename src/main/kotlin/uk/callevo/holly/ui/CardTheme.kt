package uk.callevo.holly.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.Color
import uk.callevo.holly.app.UiStore

// Card colours: per-card overrides of the shipped defaults, persisted in the
// UI store under "theme.<key>".
class CardTheme(private val store: UiStore) {

  private val overrides = mutableStateMapOf<String, Color>()

  init {
    CARD_DEFS.forEach { def ->
      store.get("theme.${def.key}")?.toLongOrNull(16)?.let { overrides[def.key] = Color(0xFF000000L or it) }
    }
  }

  // The card's actual colour — the override when set, the shipped default
  // otherwise, FALLBACK for an unknown key.
  fun colour(key: String): Color = overrides[key] ?: CARD_DEFS.firstOrNull { it.key == key }?.shipped ?: FALLBACK

  // Whether the key is overridden.
  fun changed(key: String): Boolean = key in overrides
  val anyChanged: Boolean get() = overrides.isNotEmpty()

  // Set a colour or clear it (null → shipped). A colour matching the shipped
  // default is the default — no override stored. Unknown keys are ignored.
  fun set(key: String, colour: Color?) {
    val def = CARD_DEFS.firstOrNull { it.key == key } ?: return
    if (colour == null || colour == def.shipped) {
      // An empty string is written to clear, which the init parse skips.
      overrides.remove(key); store.put("theme.$key", "")
    } else {
      overrides[key] = colour
      store.put("theme.$key", colour.hex())
    }
  }

  // Back to shipped — drop every override.
  fun reset() { CARD_DEFS.forEach { set(it.key, null) } }

  // The stored format — lowercase 'rrggbb', alpha dropped.
  private fun Color.hex(): String = listOf(red, green, blue)
    .joinToString("") { (it * 255f + 0.5f).toInt().coerceIn(0, 255).toString(16).padStart(2, '0') }
}
