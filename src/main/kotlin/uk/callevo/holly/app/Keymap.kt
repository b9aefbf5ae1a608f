package uk.callevo.holly.app

/**
 * The keymap: 1-0 fire clips, a/b select channels, Space toggles play.
 * The renderer calls [resolveKey] per key event.
 */
val KEYMAP: Map<Char, UiAction> = buildMap {
    "1234567890".forEachIndexed { i, c -> put(c, UiAction.FireClip(i)) } // '1' → clip 0, '0' → clip 9
    put('a', UiAction.SelectChannel(0))
    put('b', UiAction.SelectChannel(1))
    put(' ', UiAction.TogglePlay)
}

/**
 * Resolve a key event to a UI action, or null for anything unmapped. Command
 * chords, auto-repeat and keys typed into a text field ([typing]) resolve to nothing.
 */
fun resolveKey(key: Char, chord: Boolean = false, repeat: Boolean = false, typing: Boolean = false): UiAction? {
    // These guards run before the lookup, so a chord, auto-repeat or typing never fires an action,
    // even on a mapped key.
    if (chord || repeat || typing) return null
    // Lowercasing makes Shift+A select channel 0 like `a`. Digits and Space are unchanged by it.
    return KEYMAP[key.lowercaseChar()]
}

/**
 * The shortcut label for a FireClip slot, by reverse lookup over [KEYMAP]; null if no key
 * fires that slot.
 */
fun fireKeyLabel(index: Int): String? = KEYMAP.entries.firstOrNull { (it.value as? UiAction.FireClip)?.index == index }?.key?.toString()
