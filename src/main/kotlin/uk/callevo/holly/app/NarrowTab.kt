package uk.callevo.holly.app

/** The narrow layout's tabs: which page the content area shows. */
enum class NarrowTab(val label: String) { CLIPS("CLIPS"), A("A"), B("B"), MIX("MIX") }
