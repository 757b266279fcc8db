/*
 * Renders one weekday row of the weekly availability list inside a Column: the Turkish day name,
 * the opening range or a closed label, an optional break range, and an edit icon on the right.
 * Each instance holds one day's hours object and is invoked as an extension on ColumnScope, so it
 * can only be called from within a Column's content.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditCalendar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class AvailabilityDayContent(private val day: Int, private val dayHours: JSONObject) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(Modifier.fillMaxWidth().padding(19.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // day is 1-based with Monday first, so day 3 picks index 2, Çarşamba; a day
                // outside 1..7 throws IndexOutOfBoundsException.
                Text(listOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")[day - 1], fontSize = 19.sp, fontFamily = LocalProHeading.current)
                // A day counts as closed when closed is the number 1 or true, so either JSON form
                // works; otherwise take(5) trims each time to HH:MM, so 09:00:00 shows as 09:00,
                // with 09:00 and 20:00 passed as fallbacks.
                Text(if (dayHours.optInt("closed") == 1 || dayHours.optBoolean("closed")) "Kapalı" else text(dayHours, "opens", "09:00").take(5) + " — " + text(dayHours, "closes", "20:00").take(5), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                // The break line appears only when break_start is non-blank, and break_end is
                // shown as stored, trimmed to five characters.
                if (text(dayHours, "break_start").isNotBlank()) Text("Mola ${text(dayHours, "break_start").take(5)}–${text(dayHours, "break_end").take(5)}", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(Icons.Outlined.EditCalendar, "Düzenle", Modifier.size(20.dp))
        }
    }
}
