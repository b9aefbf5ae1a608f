package uk.callevo.holly.ui

/**
 * The settings pages. `parent` is the page above this one; null for the root.
 */
enum class SettingsPage(val title: String, val parent: SettingsPage? = null) {
    ROOT("Settings"),
    /**
     * ROOT alone has a null parent; every other page sits directly below it.
     */
    PROFILE("Profile", parent = ROOT),
    AUDIO("Audio", parent = ROOT),
    MIDI("MIDI", parent = ROOT),
    JSPA_FX("JSPA FX", parent = ROOT),
    THEME("Theme", parent = ROOT),
    KEYS("Keys", parent = ROOT),
    ABOUT("About", parent = ROOT),
}
