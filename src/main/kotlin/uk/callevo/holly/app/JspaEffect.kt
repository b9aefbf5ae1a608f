package uk.callevo.holly.app

/** One Holly-only effect: its table modules and its rack label. */
data class JspaEffect(val id: String, val label: String, val short: String, val modules: Set<String>)
