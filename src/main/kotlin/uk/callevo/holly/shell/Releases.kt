package uk.callevo.holly.shell

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// Holly updates itself from a `releases.json` manifest that lists the per-platform assets.
// The pure decision below answers "should the shell offer an update?" -- kept separate from
// the networking/IO.

/** Parsing of the release manifest and the update decision built on it. */
object Releases {

    /** The parsed `releases.json` -- what the updater needs, nothing more. */
    data class Manifest(
        /** Release counter; compared to the installed `build`. */
        val build: Int,
        /** The full version, or "0.<build>" when the manifest has no string `name`. */
        val name: String,
        /** Per-platform assets, keyed by release-asset id. */
        val assets: Map<String, Asset>,
    )

    data class Asset(
        val sha256: String,
        val bytes: Long,
        /** The release file name; parsed assets always match [FILE_NAME]. */
        val file: String = "",
    )

    /** What the shell shows -- one value, rendered in one place. */
    sealed interface State {
        /** Unknown installed build -- nothing to compare, so no update UI. */
        data object Unknown : State

        data class Current(val build: Int) : State
        data class Available(val build: Int, val name: String, val asset: String, val sha256: String, val bytes: Long, val file: String = asset) : State
        /** A newer build exists but not for this machine's platform. */
        data class NotForThisMachine(val build: Int) : State
        data class Failed(val why: String) : State
    }

    /**
     * Parses `releases.json`. Tolerant per asset (one malformed asset drops only that platform);
     * `null` when the manifest itself is unusable.
     */
    fun parse(text: String): Manifest? {
        return try {
            val root = Json.parseToJsonElement(text) as? JsonObject ?: return null
            // A missing, fractional or out-of-Int `build` rejects the whole manifest.
            val build = (root["build"] as? JsonPrimitive)?.intOrNull ?: return null
            val assets = (root["assets"] as? JsonObject).orEmpty().mapNotNull { (id, el) ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val sha = (o["sha256"] as? JsonPrimitive)?.stringOrNull?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                // A missing or rejected `file` drops the asset, so parsed assets never use the
                // empty default.
                val file = (o["file"] as? JsonPrimitive)?.stringOrNull?.takeIf { FILE_NAME.matches(it) }
                    ?: return@mapNotNull null
                // A missing or non-integer `bytes` becomes 0 instead of dropping the asset.
                id to Asset(sha256 = sha, bytes = (o["bytes"] as? JsonPrimitive)?.longOrNull ?: 0L, file = file)
            }.toMap()
            Manifest(
                build = build,
                name = (root["name"] as? JsonPrimitive)?.stringOrNull ?: "0.$build",
                assets = assets,
            )
        } catch (e: Throwable) {
            // Malformed JSON ends here too, so callers see null rather than an exception.
            null
        }
    }

    /**
     * The decision. Pure and total over (installed, manifest, platform). A null [installed]
     * build yields [State.Unknown] rather than a comparison.
     */
    fun decide(installed: Int?, manifest: Manifest?, platform: String?): State {
        // A missing manifest yields Failed even when the installed build is unknown.
        if (manifest == null) return State.Failed("no release published")
        if (installed == null) return State.Unknown
        // Checked before the platform, so an up-to-date machine with no asset of its own still
        // shows Current.
        if (installed >= manifest.build) return State.Current(manifest.build)
        if (platform == null) return State.NotForThisMachine(manifest.build)
        val asset = manifest.assets[platform] ?: return State.NotForThisMachine(manifest.build)
        return State.Available(manifest.build, manifest.name, platform, asset.sha256, asset.bytes, asset.file)
    }

    /** The macOS arm64 release-asset id. */
    const val MACOS_ARM64 = "macos-arm64"

    /** The Linux x64 release-asset id. */
    const val LINUX_X64 = "linux-x64"

    /**
     * The current platform's release asset, or null when Holly ships no build for it. Pure over
     * the JVM's `os.name`/`os.arch` -- call it with the live properties or test it with fixtures.
     * macOS arm64 and Linux x64 have builds; any other machine gets null, so the update UI stays
     * hidden.
     */
    fun assetFor(osName: String, arch: String): String? {
        val os = osName.lowercase()
        val a = arch.lowercase()
        return when {
            // E.g. os.name "Mac OS X" with os.arch "aarch64" gives "macos-arm64".
            os.contains("mac") && (a.contains("aarch64") || a.contains("arm")) -> MACOS_ARM64
            // E.g. os.name "Linux" with os.arch "amd64" gives "linux-x64".
            os.contains("linux") && (a.contains("amd64") || a.contains("x86_64")) -> LINUX_X64
            else -> null
        }
    }

    // Accepted `file` values (path-traversal guard: no separators, no leading dot).
    private val FILE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

    /**
     * An absent or non-object `assets` leaves the map empty, so every platform gets
     * NotForThisMachine.
     */
    private fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()
    /**
     * Only JSON strings count, so a numeric `name` falls back to "0.<build>" and a numeric
     * `sha256` or `file` drops the asset.
     */
    private val JsonPrimitive.stringOrNull: String? get() = if (isString) content else null
}
