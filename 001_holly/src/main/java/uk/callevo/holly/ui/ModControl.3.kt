package uk.callevo.holly.ui

// Left out of the build: the rest of this fragment's ModPopup body, on COLORS, SelectItem and
// sendUpdateRoute, which exist nowhere. ModControl.kt's ModPopup shows ModPopupContent instead.

                // The params this block exposes, with what drives each — × removes just that one.
                SelectHeader("")
                if (routes.isEmpty()) {
                    Caption("nothing routed", Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                } else {
                    for (route in routes) {
                        // Both callbacks go through sendUpdateRoute; the × click sends a depth of
                        // 0.
                        ModSourceItem(
                            edit = true,
                            routedOnly = true,
                            name = "${names[route.param] ?: route.param} ← ${SOURCE_NAMES[route.sourceId] ?: route.sourceId}",
                            depth = route.depth,
                            color = COLORS.valueText,
                            mapping = null,
                            lastValue = null,
                            flash = null,
                            onClick = { app.client.sendUpdateRoute(at, SlotAddress.GLOBAL, route.param, route.sourceId, 0f) },
                            onDepth = { app.client.sendUpdateRoute(at, SlotAddress.GLOBAL, route.param, route.sourceId, it) },
                        )
                    }
                    // Clears every param of this block in one request, not route by route.
                    SelectItem("Deselect all", { app.client.sendClearActions(at, keys) }, accent = COLORS.deselect, small = true)
                }
                DividerItem()

                // Every available source, grouped; click picks it.
                SelectHeader("sources")
                for ((category, items) in groupSources(sources)) {
                    for (source in items) {
                        val id = source.sourceId
                        // Matches on the jspa key after the dot. A source without jspa looks up ""
                        // instead.
                        val isFlashing = midi[at]?.params?.get(source.jspa?.substringAfter('.') ?: "") != null
                        ModSourceItem(
                            edit = false,
                            routedOnly = false,
                            name = source.sourceId.replace("_", " ").replaceFirstChar { it.uppercase() },
                            depth = null,
                            color = if (id in routed || isFlashing) COLORS.valueText else COLORS.label,
                            mapping = if (isFlashing) "mapping" else null,
                            lastValue = sourceLastValue(app, source),
                            flash = if (id == picked) 0f else 1f,
                            onClick = { picked = id },
                            onDepth = { app.client.sendAddRoute(at, SlotAddress.GLOBAL, picked ?: id, id, it) },
                        )
                    }
                    // Puts a divider between groups but not after the last one. It matches groups
                    // by name, which is safe because each name appears once.
                    if (category != groupSources(sources).last().first) SelectDivider()
                }
                DividerItem()

                // MIDI Learn for the shown params.
                SelectItem("MIDI Learn", { app.client.sendLearnStart(at, keys) })
                SelectItem("Grab last press", { app.client.sendLearnGrab(at, keys) })
