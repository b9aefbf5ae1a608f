package uk.callevo.holly.ui

 /** A feed source with its display label. */
 data class FeedChoice(val jspaChannel: Int?, val label: String)
