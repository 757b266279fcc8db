/*
 * Renders one location card from a JSON entry: name, address, an optional distance from the
 * current point, optional hours, parking and accessibility lines, and buttons that pass a maps
 * directions URL or a tel: URI to external. The point and mode states are read only when a button
 * is clicked, so the URL uses the latest origin and travel mode.
 */
package com.evvodex.apps

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

// Card content for a single location entry of the locations panel.
@Composable
internal fun ColumnScope.LocationsPanelColumnContent(
    item: JSONObject,
    store: AppStore,
    context: Context,
    point: MutableState<Location?>,
    mode: MutableState<String>
) {
    Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Text(item.text("name"), fontSize = 23.sp, fontFamily = LocalProHeading.current)
        Text(item.text("address"), fontSize = 13.sp)
        point.value?.let {
            val distance = distance(point, item)
            // Values under 1000 are shown whole, cut down by toInt, so 999.7 gives "999 m"; larger
            // values are divided by 1000 with one decimal, so 1534 gives "1.5 km".
            val label = if (distance < 1000) {
                "${distance.toInt()} m"
            } else {
                // Locale.ROOT keeps the decimal separator a dot whatever the device locale is.
                String.format(Locale.ROOT, "%.1f km", distance / 1000)
            }
            Text(
                "$label kuş uçuşu mesafe",
                color = MaterialTheme.colorScheme.secondary
            )
            Text(
                "Yol mesafesi harita uygulamasında hesaplanır.",
                fontSize = 10.sp
            )
        }
        // Each of these fields is shown only when its text is not blank.
        listOf("hours", "parking", "accessibility").forEach { key ->
            if (item.text(key).isNotBlank()) Text(item.text(key), fontSize = 12.sp)
        }
        // A missing location_directions key counts as true, so the button is hidden only when the
        // config sets it to false.
        if (store.config.optBoolean("location_directions", true)) {
            // The remembered lambda is rebuilt only when item or context changes.
            Button(
                onClick = remember(item, context) { { openDirections(item, context, point, mode) } },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Yol tarifi al") }
        }
        if (item.text("phone").isNotBlank()) {
            TextButton(
                onClick = remember(context, item) { { callPhone(context, item) } }
            ) { Text("Ara") }
        }
    }
}

private fun openDirections(
    item: JSONObject,
    context: Context,
    point: MutableState<Location?>,
    mode: MutableState<String>
) {
    val destination = "${item.text("latitude")},${item.text("longitude")}"
    // With no known point, origin is empty and the URL carries only destination and travel mode.
    val origin = point.value?.let { "&origin=${it.latitude},${it.longitude}" }.orEmpty()
    external(
        context,
        "https://www.google.com/maps/dir/?api=1&destination=$destination&travelmode=${mode.value}$origin"
    )
}

private fun callPhone(context: Context, item: JSONObject) {
    // A plus sign is always put before the stored phone text.
    external(context, "tel:+${item.text("phone")}")
}
