@file:JvmName("SettingsKt")

package uk.callevo.holly.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.callevo.holly.shell.Account
import uk.callevo.holly.shell.AccountState
import uk.callevo.holly.shell.Pass

/**
 * One account entry: avatar, name with an optional second line, an action chip and a chevron.
 * Tapping anywhere on the row calls onOpen.
 */
@Composable
private fun AccountRow(
  account: Account,
  name: String,
  under: String?,
  pass: Pass?,
  onOpen: () -> Unit,
  state: State<AccountState>,
) {
  val s by state
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .clickable(onClick = onOpen)
        .padding(horizontal = ROW_PAD_H, vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Without a pass, the circle is fainter and shows "?" instead of initials.
    Box(
      modifier =
        Modifier.size(34.dp)
          .clip(CircleShape)
          .background(Palette.primary.copy(alpha = if (pass != null) 0.22f else 0.08f)),
      contentAlignment = Alignment.Center,
    ) {
      BasicText(
        text = if (pass != null) initialsOf(name) else "?",
        style =
          Type.body.copy(
            color = Palette.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
          ),
      )
    }
    // The text column takes the leftover width, so the chip and chevron keep their room and long
    // text is cut with an ellipsis.
    Column(modifier = Modifier.weight(1f)) {
      BasicText(
        text = name,
        style =
          Type.body.copy(
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
          ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      if (under != null) {
        BasicText(
          text = under,
          style = Note,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // While a sign-in is in progress, no chip is shown, so a second sign-in or a sign-out can't be
    // started on top of it.
    if (s.signingIn == null) {
      if (pass != null) {
        // Two-step sign-out: the first tap only arms the confirmation chip.
        var sure by remember { mutableStateOf(false) }
        if (sure) {
          Chip(
            label = "Really sign out?",
            outlined = true,
            selected = true,
            tint = Palette.error,
            onClick = {
              account.signOut()
              sure = false
            },
          )
        } else {
          Chip(
            label = "Sign out",
            outlined = true,
            selected = false,
            onClick = { sure = true },
          )
        }
      } else {
        Chip(
          label = "Sign in",
          outlined = true,
          selected = true,
          onClick = {
            account.signIn()
            onOpen()
          },
        )
      }
    }
    Chevron(ChevronWay.RIGHT)
  }
}
