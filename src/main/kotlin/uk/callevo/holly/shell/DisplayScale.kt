package uk.callevo.holly.shell

import java.awt.GraphicsEnvironment
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The factor to multiply Compose's `Density` by so Holly tracks the *desktop's* HiDPI scale.
 *
 * Only Linux is examined. The desktop's scale comes from the compositor's reported monitor scale
 * (Hyprland `hyprctl monitors`) or else the `GDK_SCALE` environment variable, and is divided by the
 * scale AWT already reports. Detection is best-effort: if it can't tell, the result is [NONE],
 * whose `factor` is 1.0.
 */
data class DisplayScale(
    /** Extra multiplier the desktop applies on top of what the JVM reports; 1.0 when unknown/identical. */
    val factor: Float,
    /** A short label for diagnostics — which source answered — or null when undetected. */
    val from: String?,
) {
    companion object {
        val NONE = DisplayScale(1f, null)

        /** Best-effort detection of the desktop scale. */
        fun detect(): DisplayScale {
            // A missing os.name counts as not Linux.
            if ("linux" !in (System.getProperty("os.name") ?: "").lowercase()) return NONE

            // The scale the JVM already applies to its reported densities.
            val jvm = awtScale()

            // The desktop's actual scale: Hyprland's reported scale first, then the GDK_SCALE env
            // var. Both are rejected outside 0.5–4.
            val (desktop, from) = hyprlandScale()?.let { it to "Hyprland" }
                ?: System.getenv("GDK_SCALE")?.toFloatOrNull()?.takeIf { it in 0.5f..4f }
                    ?.let { it to "GDK_SCALE" }
                ?: return NONE

            val factor = factorOf(desktop, jvm) ?: return NONE
            return DisplayScale(factor, from)
        }

        /**
         * The residual multiplier to apply: `desktop / awt`, or null when within 1% of 1.0.
         */
        internal fun factorOf(desktop: Float, awt: Float): Float? {
            // For example, desktop 2.0 over AWT 1.0 gives 2.0, and 1.5 over 1.5 gives 1.0. The
            // floor of 0.1 keeps a zero or negative AWT scale from dividing by zero.
            val factor = desktop / awt.coerceAtLeast(0.1f)
            // A factor such as 1.005 yields null, so detect returns NONE rather than a near-1
            // factor.
            return if (abs(factor - 1f) > 0.01f) factor else null
        }

        /** The scale the JVM/AWT already reports (horizontal transform of the default device). */
        private fun awtScale(): Float = try {
            if (GraphicsEnvironment.isHeadless()) 1f
            else GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX.toFloat()
        } catch (_: Throwable) {
            1f
        }

        /** The focused Hyprland monitor's scale via `hyprctl monitors -j`, or null if not on
         *  Hyprland / unavailable. */
        private fun hyprlandScale(): Float? = try {
            // Without this signature hyprctl is never run.
            if (System.getenv("HYPRLAND_INSTANCE_SIGNATURE").isNullOrBlank()) null
            else {
                val proc = ProcessBuilder("hyprctl", "monitors", "-j")
                    .redirectErrorStream(true)
                    .start()
                // readText blocks until hyprctl closes its output, so the 2-second limit only
                // bounds the wait for it to exit after that.
                val out = proc.inputStream.bufferedReader().readText()
                if (proc.waitFor(2, TimeUnit.SECONDS) && proc.exitValue() == 0) {
                    hyprlandScaleFrom(out)
                } else null
            }
        } catch (_: Throwable) {
            null
        }

        /** Pure: pull the scale of the focused (else first) monitor out of `hyprctl monitors -j`. */
        internal fun hyprlandScaleFrom(json: String): Float? {
            // Malformed JSON throws here, and hyprlandScale's catch turns that into null.
            val monitors = Json.parseToJsonElement(json) as? JsonArray ?: return null
            val objects = monitors.filterIsInstance<JsonObject>()
            // An entry whose "focused" is missing or not a boolean counts as unfocused. Entries
            // that aren't objects are ignored.
            val chosen = objects.firstOrNull { it["focused"]?.jsonPrimitive?.booleanOrNull == true }
                ?: objects.firstOrNull()
                ?: return null
            // A missing or out-of-range scale gives null, which makes detect fall back to
            // GDK_SCALE.
            return chosen["scale"]?.jsonPrimitive?.floatOrNull?.takeIf { it in 0.5f..4f }
        }
    }
}
