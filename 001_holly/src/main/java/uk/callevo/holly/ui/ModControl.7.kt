package uk.callevo.holly.ui

// Left out of the build: the rest of this fragment. Its tabs, effect rows and grouping repeat
// ModControl.kt's SourceTab, EffectRow and groupSources (ModSource has no kind), and its source
// chips call app.addRoute, which exists nowhere; ModControl.kt's sourceChips do that job.

/**
 * This small rounded shape is shared by tabs, effect rows and route rows so their highlights
 * match.
 */
private val ModButton = RoundedCornerShape(2.dp)

/** Groups the sources into the popup's tabs, each tab named by the family its sources belong to. */
private fun groupSources(sources: List<ModSource>): List<Pair<String, List<ModSource>>> =
    sources
        .groupBy { s ->
            when (s.kind) {
                "jspa" -> "jspa"
                "lfo" -> "lfo"
                "envelope" -> "env"
                "external" -> "midi"
                "analysis" -> "analysis"
                "clock", "grid", "process" -> "live"
                "note" -> "mpe"
                else -> "other"
            }
        }
        .toList()

@Composable
private fun SourceTab(
    name: String,
    selected: Boolean,
    holds: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(ModButton)
            .background(if (selected) Palette.rim else Color.Unspecified)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(name, style = Type.label.merge(TextStyle(color = if (selected) Palette.ink else Palette.dim)))
        if (holds) {
            Canvas(Modifier.size(5.dp).align(Alignment.TopEnd).offset(x = 2.dp, y = (-1).dp)) {
                drawCircle(Palette.accent)
            }
        }
    }
}

@Composable
private fun EffectRow(
    label: String,
    selected: Boolean,
    holds: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ModButton)
            .background(if (selected) Palette.rim else Color.Unspecified)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            label,
            modifier = Modifier.weight(1f),
            style = Type.readout.merge(TextStyle(color = if (selected) Palette.ink else Palette.text)),
        )
        if (holds) {
            Canvas(Modifier.size(6.dp).offset(x = 3.dp)) { drawCircle(Palette.accent) }
        }
    }
}

                        for (source in group.filter { s -> s.jspa?.let { jspaEffectOf(it) } == effect }) {
                            val id = source.id
                            val onRoute = picked.value == id
                            Chip(
                                if (id in routed) "\u25cf " + source.menuLabel else source.menuLabel,
                                onRoute,
                                Modifier.testTag("mod-source-" + id),
                                onClick = {
                                    if (onRoute) {
                                        picked.value = null
                                    } else {
                                        // The pressed source becomes the picked one, so its route
                                        // highlights above. The route applies to the modulatable
                                        // parameters only.
                                        picked.value = id
                                        app.addRoute(id, modulatable, at)
                                    }
                                },
                            )
                        }

                for (source in group) {
                    val id = source.id
                    val onRoute = picked.value == id
                    Chip(
                        if (id in routed) "\u25cf " + source.menuLabel else source.menuLabel,
                        onRoute,
                        Modifier.testTag("mod-source-" + id),
                        onClick = {
                            if (onRoute) {
                                // Pressing the picked source only unpicks it. The route stays.
                                picked.value = null
                            } else {
                                // The pressed source becomes the picked one. The route applies to
                                // the modulatable parameters only.
                                picked.value = id
                                app.addRoute(id, modulatable, at)
                            }
                        },
                    )
                }
