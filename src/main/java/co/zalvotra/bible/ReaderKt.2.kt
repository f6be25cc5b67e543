package co.zalvotra.bible

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The reader's footer, with its autoscroll toggle, annotations handle and annotations label.
@Composable
private fun ReaderFooter(modifier: Modifier, running: Boolean, onToggle: () -> Unit, openNotes: () -> Unit) {
  val c = localBibleColors.current
  Box(modifier = modifier.fillMaxWidth().background(c.bg)) {
    Pane {
      Row(
        modifier = Modifier.fillMaxWidth().height(49.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The row's 49 dp height leaves room for this 48 dp touch target.
        IconButton(
          onClick = onToggle,
          modifier = Modifier.size(48.dp).testTag("reader-autoscroll")
            .accessible(if (running) "Pause autoscroll" else "Play autoscroll"),
        ) { autoscrollIcon(running, c) }
        // Handle that opens the annotations pane on an upward drag or a tap.
        Box(
          modifier = Modifier
            .weight(1f)
            .height(48.dp)
            .testTag("notes-handle")
            .accessible("Open annotations")
            .pointerInput(openNotes) {
              // The threshold is compared with each move event's vertical delta in pixels, not the
              // whole drag, so only an upward step of more than 12 px opens the pane. One drag can
              // call openNotes several times, so it must tolerate repeats.
              detectVerticalDragGestures { _, drag -> if (drag < -12f) openNotes() }
            }.clickable(onClick = openNotes),
          contentAlignment = Alignment.Center,
        ) {
          Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            // The small bar is drawn in c.faint to match the label below it.
            Box(
              modifier = Modifier
                .size(31.dp, 3.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(c.faint),
            )
            Spacer(Modifier.height(4.dp))
            Text("Annotations", color = c.faint, fontSize = 11.sp)
          }
        }
        // The pen icon opens the same pane as the handle.
        IconControl(
          g = Glyph.Pen,
          desc = "Open annotations",
          tag = "reader-annotations",
          onClick = openNotes,
        )
      }
    }
  }
}
