/*
 * Shows a modal form dialog for an Editor, with one input per entry in its fields list, and saves
 * the result through the editor's save function. Edits go into a local string map seeded from each
 * field's value, and each field's type picks its widget: switch, dropdown, platform date or time
 * picker, or text box. On confirm the map becomes a JSONObject with one string per field key, and
 * save runs in a coroutine. While it runs, a saving flag blocks every way of closing the dialog; a
 * thrown exception keeps the dialog open and shows its message.
 */
package com.evvodex.apps

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun EditorDialog(editor: Editor, onDismiss: () -> Unit) {
    // Keyed on editor, so passing a different Editor re-seeds the map from its fields, while
    // recompositions with the same one keep the user's edits.
    val values = remember(editor) { mutableStateMapOf<String, String>().apply { editor.fields.forEach { put(it.key, it.value) } } }
    // While true, the confirm button, the cancel button and outside taps are all inert, so a save
    // that is under way cannot be abandoned halfway.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The platform date and time picker dialogs below need an Android Context, not a Compose
    // scope.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            Button(enabled = !saving, onClick = {
                scope.launch {
                    saving = true
                    // Clears the previous failure message so a retry starts with no error text.
                    error = ""
                    try {
                        // Keys come from editor.fields, not from the map, so every field is sent
                        // and a key with no entry in the map is sent as an empty string; toggles
                        // go out as the strings "1" or "0".
                        editor.save(JSONObject(editor.fields.associate { it.key to (values[it.key] ?: "") }))
                        // Runs only when save returns without throwing.
                        onDismiss()
                    } catch (e: Exception) {
                        // An exception with no message gets the fixed fallback text instead.
                        error = e.message ?: "İşlem tamamlanamadı."
                    }
                    // Reached after both results. On failure the dialog stays open with the
                    // message, and the buttons are enabled again.
                    saving = false
                }
            }) {
                // The spinner replaces the button label for as long as saving is true.
                if (saving) CircularProgressIndicator(strokeWidth = 2.dp) else Text(editor.button)
            }
        },
        dismissButton = { TextButton(onClick = { if (!saving) onDismiss() }) { Text("Vazgeç") } },
        title = { Text(editor.title) },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()).imePadding(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // A blank description adds no empty text row.
                if (editor.description.isNotBlank()) Text(editor.description, style = MaterialTheme.typography.bodyMedium)
                // Any type not matched below, including "number", "email", "phone", "password" and
                // "multiline", gets a text field. Only "multiline" allows up to 4 lines. A
                // required field only gets " *" added to its label; nothing here checks it before
                // saving.
                editor.fields.forEach { field ->
                    when (field.type) {
                        // Toggle values are stored as "1" / "0".
                        "toggle" -> Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                            // The weight lets the label take the free width and wrap, which keeps
                            // the switch at the row's end.
                            Text(field.label, Modifier.weight(1f))
                            Switch(checked = values[field.key] == "1", onCheckedChange = { values[field.key] = if (it) "1" else "0" })
                        }
                        "select" -> {
                            // Each select field remembers its own open flag, so opening one menu
                            // leaves the others closed.
                            var expanded by remember { mutableStateOf(false) }
                            Box {
                                // Shows the label of the option whose value matches; otherwise the
                                // field's label.
                                OutlinedButton({ expanded = true }, Modifier.fillMaxWidth()) { Text(field.options.firstOrNull { it.first == values[field.key] }?.second ?: field.label) }
                                DropdownMenu(expanded, { expanded = false }) {
                                    // The stored value is the option's first element; its second
                                    // is only shown.
                                    field.options.forEach { option -> DropdownMenuItem(text = { Text(option.second) }, onClick = { values[field.key] = option.first; expanded = false }) }
                                }
                            }
                        }
                        "date", "time" -> OutlinedButton({
                            if (field.type == "date") {
                                // A missing value, or one that is not ISO yyyy-MM-dd, opens the
                                // picker on today's date.
                                val date = try { LocalDate.parse(values[field.key]) } catch (_: Exception) { LocalDate.now() }
                                // The platform picker counts months from zero, so month 3 goes in
                                // as 2 and the callback's 2 is turned back into 3; the result is
                                // stored as yyyy-MM-dd.
                                DatePickerDialog(context, { _, y, m, d -> values[field.key] = LocalDate.of(y, m + 1, d).toString() }, date.year, date.monthValue - 1, date.dayOfMonth).show()
                            } else {
                                // A missing value opens at 09:00.
                                val parts = (values[field.key] ?: "09:00").split(':')
                                // A part that is missing or not a number falls back to hour 9 or
                                // minute 0. The picker is in 24-hour mode, and the result is
                                // zero-padded, so hour 7 and minute 5 are stored as "07:05";
                                // Locale.ROOT keeps the digits ASCII.
                                TimePickerDialog(context, { _, h, m -> values[field.key] = "%02d:%02d".format(Locale.ROOT, h, m) }, parts.getOrNull(0)?.toIntOrNull() ?: 9, parts.getOrNull(1)?.toIntOrNull() ?: 0, true).show()
                            }
                        }, Modifier.fillMaxWidth()) { Text(values[field.key].orEmpty().ifBlank { field.label }) }
                        else -> OutlinedTextField(
                            value = values[field.key].orEmpty(), onValueChange = { values[field.key] = it },
                            modifier = Modifier.fillMaxWidth(), singleLine = field.type != "multiline", maxLines = if (field.type == "multiline") 4 else 1,
                            keyboardOptions = KeyboardOptions(keyboardType = when (field.type) { "number" -> KeyboardType.Number; "email" -> KeyboardType.Email; "phone" -> KeyboardType.Phone; else -> KeyboardType.Text }),
                            visualTransformation = if (field.type == "password") PasswordVisualTransformation() else VisualTransformation.None,
                            label = { Text(field.label + if (field.required) " *" else "") }
                        )
                    }
                }
                // The error sits at the end of the scrolling column, below the last field.
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    )
}
