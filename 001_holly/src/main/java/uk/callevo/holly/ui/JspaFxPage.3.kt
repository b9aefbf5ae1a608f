package uk.callevo.holly.ui

// Left out of the build: the rest of this fragment's LayerEditor, on DataChip, app.modules and
// app.jspaEffectEdit, which exist nowhere. JspaFxPage.kt's LayerEditor uses layerEditorContent,
// layerEditorChips and layerEditorAloneChips.

            l.layers.forEach { m ->
                val on = m == layer
                Chip("${m.uppercase()}  ·  ${e.label}".lowercase(), on, { layer = m }, app)
            }
            Chip("+ add", adding, { adding = !adding }, app)

                app.modules.filterNot { it in l.layers }.forEach { m ->
                    DataChip("+ ${m.uppercase()}", {
                        // Finds this track's link inside the edit, creating and appending one if
                        // it is missing, then adds the layer.
                        app.jspaEffectEdit(e.id) { x ->
                            (x.links.firstOrNull { it.track == l.track }
                                ?: JspaFxLink(track = l.track).also { x.links.add(it) }).layers.add(m)
                        }
                        // The new layer is selected and the picker closed so its dials show
                        // straight away.
                        layer = m
                        adding = false
                    }, app)
                }

                    alone.forEach { p ->
                        DataChip("+ ${p.label}".lowercase(), {
                            app.jspaEffectEdit(e.id) { x ->
                                x.links.forEach { nl ->
                                    if (nl.sets.none { it.first == p.key })
                                        // The default goes to every link of the effect lacking
                                        // this key, not just this one; it is midway between the
                                        // dial's min and max, so 20 and 80 give 50.
                                        nl.sets.add(p.key to ((p.min + p.max) / 2))
                                }
                            }
                        }, app)
