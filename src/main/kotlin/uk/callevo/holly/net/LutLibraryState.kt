package uk.callevo.holly.net

// The LUT library the device exposes — what the LUT/file pickers browse, and what picked
// filenames resolve against.
//
// `listed` distinguishes "no listing has arrived" from "it answered, and the library is empty".
data class LutLibraryState(
    val listed: Boolean = false,
    val dir: String = "",
    val names: List<String> = emptyList(),
)
