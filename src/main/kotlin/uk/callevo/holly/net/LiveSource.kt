package uk.callevo.holly.net

// Where a slot's value comes from when it isn't a knob in our hand: the slot is being driven
// rather than edited, so it shows that and refuses a write.
data class LiveSource(
    val state: String? = null,            // the driving state reported for the slot
    val action: String? = null,           // "feed" when a feeder is driving it
    val endpoint: String? = null,         // the feeder's endpoint
    val panel: String? = null,            // the feeder's source panel, when it has one
    val jspaChannel: Int? = null,         // the controller channel driving it
    val device: String? = null,           // which device drives it, for the label
) {
    /**
     * Only an action of exactly "feed" counts; a null or any other action means no feeder is
     * driving the slot.
     */
    val isFeed get() = action == "feed"
}
