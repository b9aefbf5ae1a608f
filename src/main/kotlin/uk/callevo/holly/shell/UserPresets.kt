package uk.callevo.holly.shell

// Per-user preset area (~/.callevo/holly/presets), seeded from the shipped
// presets/ without overwriting files the user already has. Returns null if
// anything fails.
fun userPresetDir(repoRoot: java.io.File?, home: java.io.File = java.io.File(System.getProperty("user.home"))): java.io.File? =
  runCatching {
    // Everything below runs inside runCatching, so any failure makes the whole call return null
    // instead of a partial directory.
    val dir = java.io.File(home, ".callevo/holly/presets")
    java.io.File(dir, "chains").mkdirs()
    java.io.File(dir, "luts").mkdirs()
    val shipped = repoRoot?.let { java.io.File(it, "presets") }?.takeIf { it.isDirectory }
    if (shipped != null) {
      // An empty subfolder name means the top level of presets/ itself.
      listOf("" to ".json", "chains" to ".json", "luts" to ".cube").forEach { (sub, ext) ->
        val from = if (sub.isEmpty()) shipped else java.io.File(shipped, sub)
        val to = if (sub.isEmpty()) dir else java.io.File(dir, sub)
        to.mkdirs()
        from.listFiles { f -> f.isFile && f.name.endsWith(ext) }?.forEach { f ->
          val target = java.io.File(to, f.name)
          // Existing files are skipped, so user edits survive every reseed; copyTo would otherwise
          // throw and turn the call into null.
          if (!target.exists()) f.copyTo(target)
        }
      }
      // The fx map is a user file too.
      val map = java.io.File(shipped, "maps/jspa-fx.json")
      val mine = java.io.File(home, ".callevo/holly/jspa-fx.json")
      if (map.isFile && !mine.exists()) map.copyTo(mine)
    }
    dir
  }.getOrNull()
