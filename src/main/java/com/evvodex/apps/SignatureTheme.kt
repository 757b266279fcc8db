/*
 * Renders a welcome card whose look is chosen by the "layout" string from LocalProConfig. That
 * string is sorted into hero, center and inverse flags, which, with checks on single layouts, pick
 * the background, text color, corner radius, a Canvas decoration drawn behind the text, and text
 * sizes. store.staff switches the content: staff get a calendar heading and store.actor's
 * "barber_name", while other users get a button that calls book. A layout not listed anywhere gets
 * surface colors, 22dp corners, no border, no decoration and start alignment.
 */
package com.evvodex.apps

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SignatureWelcome(store: AppStore, book: () -> Unit) {
    val config = LocalProConfig.current
    val layout = config.text("layout")
    val scheme = MaterialTheme.colorScheme
    // Hero layouts get a larger extra-bold headline with tighter letter spacing and a square
    // button.
    val hero = layout in listOf("rouge", "kinetic")
    // Centered layouts align the column and their text to the center, and get 42dp corners unless
    // the radius list below catches them first.
    val center = layout in listOf("aura", "vault", "sanctuary")
    // Only monolith and vault end up on container colors, because kinetic is tested before inverse
    // in the bg and ink chains.
    val inverse = layout in listOf("monolith", "vault", "kinetic")
    // Order matters: kinetic is tested before inverse, so it gets secondary and not
    // primaryContainer.
    val bg = if (layout == "kinetic") scheme.secondary else if (layout == "sanctuary") scheme.primary else if (inverse) scheme.primaryContainer else scheme.surface
    // Mirrors the bg chain branch for branch so text always matches its background.
    val ink = if (layout == "kinetic") Color(0xFF121715) else if (layout == "sanctuary") scheme.onPrimary else if (inverse) scheme.onPrimaryContainer else scheme.onSurface
    // vault is both centered and in this list; the list is checked first, so vault is square while
    // aura and sanctuary get 42dp.
    val radius = if (layout in listOf("rouge", "kinetic", "journal", "gallery", "vault")) 0.dp else if (center) 42.dp else 22.dp
    // Clipping before background keeps the fill inside the rounded shape; the border reuses the
    // same radius, and other layouts get an empty Modifier.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(radius)).background(bg).then(if (layout in listOf("vault", "journal", "gallery")) Modifier.border(1.dp, scheme.secondary.copy(alpha = .55f), RoundedCornerShape(radius)) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Layout-specific background decoration
        Canvas(Modifier.matchParentSize()) {
            // rouge, monolith and chrome pick their own colors and do not use this accent.
            val accent = scheme.secondary.copy(alpha = if (layout == "kinetic") .12f else .15f)
            // The when has no else, so layouts such as journal draw nothing. For kinetic, x =
            // width*(i+1)/7 for i in 0..6, so the last line sits on the right edge and none at
            // zero. vault draws a frame inset 12dp plus a short rule from 40% to 60% of the width.
            when (layout) {
                "aura" -> drawCircle(accent, size.width * .5f, Offset(size.width, size.height * .22f))
                "monolith" -> drawRect(Brush.verticalGradient(listOf(scheme.primaryContainer, scheme.background.copy(.7f))))
                "kinetic" -> repeat(7) { i -> val x = size.width * (i+1) / 7f; drawLine(accent, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx()) }
                "gallery" -> drawRect(accent, Offset(size.width * .8f, 0f), Size(size.width * .2f, size.height))
                "chrome" -> drawRect(Brush.linearGradient(listOf(Color.White.copy(.65f), Color.Transparent, scheme.secondary.copy(.15f))))
                "vault" -> { val p = 12.dp.toPx(); drawRect(accent, Offset(p, p), Size(size.width - p*2, size.height - p*2), style = Stroke(1.dp.toPx())); drawLine(scheme.secondary, Offset(size.width * .4f, 22.dp.toPx()), Offset(size.width * .6f, 22.dp.toPx()), 1.dp.toPx()) }
                "sanctuary" -> { drawOval(accent, Offset(size.width * .62f, -size.height * .1f), Size(size.width * .5f, size.height * 1.2f)); drawCircle(accent, size.width * .4f, Offset(-10f, size.height)) }
                "rouge" -> drawCircle(scheme.secondary.copy(alpha = .13f), size.width * .3f, Offset(size.width, size.height))
                "maison" -> drawLine(accent, Offset(size.width * .74f, 0f), Offset(size.width * .74f, size.height), 1.dp.toPx())
            }
        }
        // vault's 30dp padding keeps the content inside its 12dp inset frame.
        Column(Modifier.fillMaxWidth().padding(if (layout == "vault") 30.dp else 24.dp), horizontalAlignment = if (center) Alignment.CenterHorizontally else Alignment.Start, verticalArrangement = Arrangement.spacedBy(if (layout == "journal") 14.dp else 18.dp)) {
            if (layout == "journal") { Text("THE GROOMING JOURNAL", color = ink, fontSize = 18.sp, fontFamily = LocalProHeading.current); HorizontalDivider(color = scheme.secondary.copy(alpha = .4f)) }
            Text(if (store.staff) "PRO / KİŞİSEL TAKVİM" else "01 / SİZE AYRILAN ZAMAN", color = ink.copy(alpha = .65f), fontSize = 9.sp, letterSpacing = 2.sp)
            // staff is tested first, so staff never see a layout-specific headline; size is 37sp
            // for hero, 28sp for chrome and 32sp otherwise.
            Text(if (store.staff) "Gününüz,\nsizin ritminiz." else if (layout == "kinetic") "KENDİ\nTARZINIZ." else if (layout == "rouge") "İYİ STİL.\nSİZE AİT." else if (layout == "journal") "Yeni bir gün.\nİyi bir kesim." else "İyi hissetmek\nbir randevu uzağınızda.", color = ink, fontSize = if (hero) 37.sp else if (layout == "chrome") 28.sp else 32.sp, fontWeight = if (hero) FontWeight.ExtraBold else FontWeight.Normal, fontFamily = LocalProHeading.current, letterSpacing = if (hero) (-1.8).sp else (-.6).sp, textAlign = if (center) TextAlign.Center else TextAlign.Start, lineHeight = if (hero) 39.sp else 37.sp)
            Text(if (store.staff) store.actor.text("barber_name") else "Hizmetinizi ve kuaförünüzü seçin. Zamanınızı birlikte planlayalım.", color = ink.copy(alpha = .75f), fontSize = 12.sp, textAlign = if (center) TextAlign.Center else TextAlign.Start, lineHeight = 19.sp)
            // Non-staff only. kinetic swaps the usual pairing: a fixed dark container with
            // secondary content.
            if (!store.staff) Button(book, shape = RoundedCornerShape(if (hero || layout == "vault") 0.dp else 24.dp), colors = ButtonDefaults.buttonColors(if (layout == "kinetic") Color(0xFF121715) else scheme.primary, if (layout == "kinetic") scheme.secondary else scheme.onPrimary)) { Text("Randevu Planla") }
            // The step trail appears only for these four layouts.
            if (layout in listOf("maison", "journal", "gallery", "chrome")) { HorizontalDivider(color = ink.copy(alpha = .18f)); Text("HİZMET  /  KUAFÖR  /  TARİH", color = ink.copy(alpha = .6f), fontSize = 9.sp, letterSpacing = 1.3.sp) }
        }
    }
}
