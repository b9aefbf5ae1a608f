package uk.callevo.holly.app

/** Which library tab is open. */
enum class LibraryTab { CLIPS, SCENES, AUDIO }
