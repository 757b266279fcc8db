/*
 * Renders one catalog card row from a barber JSON object inside the caller's column: a fixed-size
 * cropped image, then a weighted text column ending in a booking button, then an optional
 * favourite button. Fields are read through the text and list helpers, and the image path goes
 * through store.localUrl. Clicks are delegated to objects built from the passed book callback,
 * scope, fav object and context.
 */
package com.evvodex.apps

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Lays out one barber: image, texts and booking button, plus a favourite toggle only when
 * the feature is on.
 */
@Composable
internal fun ColumnScope.CatalogCardContent(
    barber: JSONObject,
    store: AppStore,
    scope: CoroutineScope,
    fav: JSONObject,
    context: Context,
    book: (Int, Int) -> Unit
) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The name doubles as the image's content description; cropping fills the fixed 82 by 104
        // dp box, whose corners are rounded by proRadius(18).
        AsyncImage(
            store.localUrl(text(barber, "image")),
            text(barber, "name"),
            modifier = Modifier
                .size(82.dp, 104.dp)
                .clip(RoundedCornerShape(proRadius(18).dp)),
            contentScale = ContentScale.Crop
        )
        // Weight 1 gives the text column all the width left after the image, which keeps the
        // favourite button at the row's end.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(
                text(barber, "name"),
                fontFamily = LocalProHeading.current,
                fontSize = 20.sp
            )
            Text(
                text(barber, "specialty"),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 5.dp)
            )
            // Team names are joined with a middle dot, so teams named A and B show as "A · B";
            // with no teams the text is empty.
            Text(
                list(barber, "teams").joinToString(" · ", transform = { team ->
                    text(team, "name")
                }),
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 5.dp)
            )
            // optBoolean yields false when the key is missing, so only profiles flagged true show
            // this label.
            if (barber.optBoolean("representative")) {
                Text(
                    "Temsili profil",
                    fontSize = 9.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The click handler receives the book callback together with this barber.
            TextButton(
                onClick = CatalogBookClick(book, barber),
                content = CatalogBookLabel()
            )
        }
        if (store.feature("barber_favorites")) {
            IconButton(
                onClick = CatalogFavoriteClick(barber, scope, fav, store, context),
                content = CatalogFavoriteIcon(fav, barber)
            )
        }
    }
}
