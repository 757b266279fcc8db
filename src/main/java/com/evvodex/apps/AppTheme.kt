/*
 * Shared look and small helpers for the salon app. AppTheme wraps content in a Material light
 * colour scheme built from the fixed palette below. It also provides the JSON config and a heading
 * font through composition locals, which EmptyCard, SectionTitle and the screens read back through
 * LocalProHeading.current, so headings use the configured font only inside AppTheme. Card corners
 * come from proRadius applied to each base value. external and copy are plain Context helpers that
 * run outside composition and report with a short Toast.
 */
package com.evvodex.apps

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Accent colour used as the tint for icons, status labels and the filled favourite heart across
 * the screens.
 */
val Gold = Color(0xFFB08D57)
/**
 * Dark text colour; it serves as primary and as every "on" colour except onPrimary and
 * onPrimaryContainer.
 */
val Ink = Color(0xFF121715)
/**
 * Muted colour for secondary text such as kickers, subtitles and history lines.
 */
val PaperDim = Color(0xFF857B6C)

/**
 * The salon's theme: its colours, and the config and heading font that the screens read from
 * LocalProConfig and LocalProHeading.
 */
@Composable
fun AppTheme(config: JSONObject, content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Ink, onPrimary = Color.White, primaryContainer = Color(0xFF2A302D), onPrimaryContainer = Color(0xFFF4EFE6),
        secondary = Gold, onSecondary = Ink, background = Color(0xFFF4EFE6), onBackground = Ink, surface = Color.White, onSurface = Ink,
        surfaceVariant = Color(0xFFE8E0D3), surfaceContainerHighest = Color(0xFFEAE3D7),
    ),
) {
    // The font is chosen on each composition of AppTheme: only the exact value "sans" gives
    // SansSerif, and every other value gives Serif.
    CompositionLocalProvider(
        LocalProConfig provides config,
        LocalProHeading provides if (text(config, "heading") == "sans") FontFamily.SansSerif else FontFamily.Serif,
        content = content,
    )
}

/**
 * A card with a message and, when an action is given, its button.
 */
@Composable
fun EmptyCard(icon: ImageVector, title: String, text: String, action: (() -> Unit)? = null, label: String = "") =
    Card(Modifier.fillMaxWidth().padding(16.dp), RoundedCornerShape(proRadius(24).dp)) {
        // The column centres its content horizontally and spaces icon, title, text and button 12dp
        // apart.
        Column(Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
            Icon(icon, null, tint = Gold)
            Text(title, fontSize = 20.sp, fontFamily = LocalProHeading.current, textAlign = TextAlign.Center)
            Text(text, fontSize = 13.sp, textAlign = TextAlign.Center)
            // The button appears only when action is non-null. label defaults to an empty string,
            // so a caller that passes an action without a label gets a button with no text.
            if (action != null) Button(action) { Text(label) }
        }
    }

/**
 * A two-line heading, with a small spaced kicker over a large title in the heading font, and an
 * optional text button aligned to the bottom on the right.
 */
@Composable
fun SectionTitle(kicker: String, title: String, action: String = "", onAction: () -> Unit = {}) =
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
        // weight(1f) gives the texts all width the button leaves, which pushes the button to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(kicker, fontSize = 9.sp, letterSpacing = 2.sp, color = PaperDim)
            Text(title, fontSize = 26.sp, fontFamily = LocalProHeading.current)
        }
        // The button is drawn only for a non-blank action; onAction defaults to doing nothing.
        if (action.isNotBlank()) TextButton(onAction) { Text(action) }
    }

/**
 * One choice among value-to-label options, shown as chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Choice(label: String, value: String, options: List<Pair<String, String>>, select: (String) -> Unit) = Column {
    Text(label, fontSize = 12.sp, color = PaperDim)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its key equals value, and a tap only calls select with the key.
        // The caller must update value for the selection to move. Two options with the same key
        // would both show as selected.
        options.forEach { (key, text) -> FilterChip(key == value, { select(key) }, { Text(text) }) }
    }
}

/**
 * A tappable card row with a gold icon, a title and a dim subtitle; a tap anywhere on the card
 * calls onClick.
 */
@Composable
fun SettingRow(icon: ImageVector, title: String, text: String, onClick: () -> Unit) =
    Card(onClick, Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(proRadius(18).dp)) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = Gold)
            Column(Modifier.padding(start = 16.dp)) {
                Text(title, fontSize = 16.sp)
                Text(text, fontSize = 11.sp, color = PaperDim)
            }
        }
    }

/**
 * Opens a link, a map or a phone number in the app that handles it.
 */
fun external(context: Context, url: String) = try {
    // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a Context that is not an Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
} catch (e: Exception) {
    // Any failure, such as no installed app handling the URI, is caught and shown as a short toast
    // instead of crashing.
    Toast.makeText(context, "Bağlantı açılamadı.", Toast.LENGTH_SHORT).show()
}

/**
 * Puts text on the clipboard as a plain-text clip labelled "code", then confirms with a short
 * toast.
 */
fun copy(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("code", text))
    Toast.makeText(context, "Kopyalandı.", Toast.LENGTH_SHORT).show()
}
