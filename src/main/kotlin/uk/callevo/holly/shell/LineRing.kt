package uk.callevo.holly.shell

/** Bounded line buffer: keeps the last [capacity] lines added, while [total] counts every
 * line ever added.
 */
class LineRing(val capacity: Int = 500) {
    private val buf = ArrayDeque<String>(capacity)
    var total = 0L
        private set

    fun add(line: String) {
        if (buf.size == capacity) buf.removeFirst()
        buf.addLast(line)
        total++
    }

    fun lines(): List<String> = buf.toList()
    /**
     * total is not reset.
     */
    fun clear() = buf.clear()
}
