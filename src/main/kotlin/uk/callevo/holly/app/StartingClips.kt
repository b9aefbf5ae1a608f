package uk.callevo.holly.app

import kotlin.random.Random
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import uk.callevo.holly.net.Clip
import uk.callevo.holly.net.EngineClient

/**
 * Load two random clips onto the first channels and play them, once the engine is connected and,
 * if it offers a clip library, that library is listed. Skipped if any source is already loaded.
 */
suspend fun startWithRandomClips(client: EngineClient, random: Random = Random.Default) {
    // Both are caches; only judge once we can actually see the engine's state.
    val (_, sources, library) = combine(client.link, client.sources, client.clips) { link, s, c -> Triple(link, s, c) }
        .first { (link, _, clips) -> link.connected && (!link.can("clipLibrary") || clips.listed) }
    // If any source already reports loaded, the whole start-up is skipped; nothing is replaced or
    // played.
    if (sources.any { it.loaded }) return
    val picks = pickTwo(library.clips, random)
    // Bounded by both rack channels and picks, so an empty or one-clip library loads fewer
    // channels.
    val channels = minOf(client.rack.value.channels, picks.size)
    for (ch in 0 until channels) {
        client.loadClip(ch, picks[ch].path, false)
        client.play(ch)
    }
}

/** Pick two distinct clips, preferring different collections (the leading folder). */
fun pickTwo(clips: List<Clip>, random: Random): List<Clip> {
    if (clips.isEmpty()) return emptyList()
    val first = clips.random(random)
    // A path with no '/' yields an empty collection, so all top-level clips count as one
    // collection.
    val bank = clips.filter { it.path.substringBefore('/', "") != first.path.substringBefore('/', "") }
    // Only one collection known (or the library is flat): any other clip will do.
    val others = bank.ifEmpty { clips.filter { it != first } }
    return if (others.isEmpty()) listOf(first) else listOf(first, others.random(random))
}
