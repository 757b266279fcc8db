/*
 * Draws one inbox row from a notification JSON object: an icon picked by its event, a column of
 * title, body and due time, and a dot while it is unread. Unread means read_at is null, and that
 * one test both bolds the title and shows the dot, so the two change together.
 */
package com.evvodex.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Keeps only the JSON object and reads its fields each time it composes, so changes to the object
 * appear only when the row recomposes.
 */
internal class InboxItemContent(
    private val notification: JSONObject,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(Modifier.padding(19.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Only an event equal to "reminder" gets the alarm icon, and any other value falls
            // back to the note icon.
            Icon(
                if (notification.text("event") == "reminder") Icons.Outlined.Alarm else Icons.Outlined.EventNote,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary
            )
            // weight(1f) gives the text column all the width left after the icon and the dot,
            // which keeps the dot at the right edge.
            Column(Modifier.weight(1f).padding(start = 15.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(notification.text("title"), fontWeight = if (notification.isNull("read_at")) FontWeight.Bold else FontWeight.Normal)
                Text(notification.text("body"), Modifier.padding(top = 8.dp), fontSize = 12.sp)
                Text(
                    notification.text("due_at"),
                    Modifier.padding(top = 8.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
            // Unread marker dot
            if (notification.isNull("read_at")) Box(
                Modifier.size(7.dp)
                    .background(
                        MaterialTheme.colorScheme.secondary,
                        RoundedCornerShape(proRadius(7).dp)
                    )
            )
        }
    }
}
