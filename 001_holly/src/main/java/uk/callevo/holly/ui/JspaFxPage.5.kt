package uk.callevo.holly.ui

// Left out of the build: the rest of this fragment's DialRow, on setJspaFxDepth, setJspaFxRoute,
// Route and a row's slot, which exist nowhere. JspaFxPage.kt's DialRow uses dialRowApply and
// dialRowItems.

        onDrag = { at ->
          if (routes.size == 1) {
            picked = routes.first().index
            // the depth is the drag position less the base, kept within -1..1; with base 0.3, a
            // drag to 0.9 gives 0.6 and a drag to 0.0 gives -0.3.
            app.client.setJspaFxDepth(e.id, p.key, (at - base).coerceIn(-1.0, 1.0))
          } else {
            picked = null
          }

      routes.forEach { (ri, r) ->
        Route(r, table, picked = ri == picked,
          onPick = { picked = if (picked == ri) null else ri },
          onClear = { app.client.setJspaFxRoute(e.id, r.key, r.slot, 0.0); if (picked == ri) picked = null })
      }
      if (!adding) {
        BasicText(if (routes.isEmpty()) "route" else "+", Modifier
          .clip(RectangleShape).border(1.dp, Palette.lane.copy(0.5f), RectangleShape).clickable { adding = true }
          .padding(horizontal = 5.dp, vertical = 1.dp),
          style = Type.readout.copy(color = Palette.lane.copy(0.85f)))
      } else {
        table.forEach { src ->
          val taken = routes.any { it.value.slot == src.id }
          val free = !taken
          BasicText(src.short + if (taken) "*" else "", Modifier
            .clip(RectangleShape).border(1.dp, if (taken) Palette.lane else Palette.faint, RectangleShape)
            .then(if (free) Modifier.clickable {
              // a new route starts at depth 0, so adding it does not move the value, and the
              // picker closes.
              app.client.setJspaFxRoute(e.id, p.key, src.id, depth = 0.0); adding = false
            } else Modifier)
            .padding(horizontal = 5.dp, vertical = 1.dp),
            style = Type.readout.copy(color = if (taken) Palette.lane else if (free) Palette.ink else Palette.dim))
        }
        BasicText("×", Modifier.clickable { adding = false }.padding(horizontal = 3.dp),
          style = Type.readout.copy(color = Palette.faint))
      }
