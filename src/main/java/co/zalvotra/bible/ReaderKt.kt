package co.zalvotra.bible

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar of the reader: home control, the current passage label that opens the finder,
// the finder control, the translation button with its dropdown menu and the settings control,
// above a hairline divider.
@Composable
private fun ReaderToolbar(app: BibleModel, code: String, menu: Boolean, showMenu: (Boolean) -> Unit, settings: () -> Unit) {
    val t = LocalBibleColors.current
    val ref = app.anchor.ref
    Column(Modifier.fillMaxWidth().background(t.bg)) { Pane {
        Row(Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconControl(Glyph.Left, "Home", "reader-home") { app.tab(Screen.Home) }
            // The whole passage label opens the finder, like the find control, and its minimum
            // height of 48dp keeps the tap target usable.
            Column(Modifier.weight(1f).heightIn(min = 48.dp).clickable { app.show(Screen.Finder) }, verticalArrangement = Arrangement.Center) {
                // One line only, so a long passage label cannot grow the 60dp row.
                Text(ref.label, color = t.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("Find scripture", color = t.faint, fontSize = 11.sp, maxLines = 1)
            }
            IconControl(Glyph.Find, "Find scripture", "reader-finder") { app.show(Screen.Finder) }
            // The Box holds the button and the menu together so the dropdown opens anchored to the
            // translation button.
            Box {
                TextButton(onClick = { showMenu(true) }, modifier = Modifier.testTag("reader-translation"), contentPadding = PaddingValues(horizontal = 9.dp, vertical = 4.dp)) { ReaderToolbarLabel(code, t)
                }
                // The open state lives with the caller, and dismissing the menu reports false back
                // through showMenu, so this bar keeps no menu state of its own.
                DropdownMenu(expanded = menu, onDismissRequest = { showMenu(false) }) { ReaderToolbarMenuItems(app, showMenu, code, t) }
            }
            IconControl(Glyph.Settings, "Reader controls", "reader-controls", onClick = settings)
        }
    }
    // The Hairline comes after Pane closes but stays inside the Column, so it sits on the same
    // background.
    Hairline()
    }
}
