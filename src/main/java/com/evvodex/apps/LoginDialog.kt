/*
 * Two-step phone sign-in in an AlertDialog, where whether challenge is blank decides the step. The
 * first press POSTs the phone to auth/otp through store.request and keeps the reply's challenge,
 * which switches the field to a six-digit code. The second press sends the challenge and code to
 * auth/verify through store.mutate, then closes the dialog. Errors from either step stay in the
 * dialog as message, and busy disables the button while a request runs. LoginPage is a lock card
 * whose button calls done.
 */
package com.evvodex.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sign-in by phone: the number first, then the SMS code sent with the server's challenge. The
 * verified answer's auth is stored by the store, which then reloads.
 */
@Composable
fun LoginDialog(store: AppStore, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // A blank challenge means the phone step. It is never cleared in this dialog, so once the code
    // step is reached the dialog stays there.
    var challenge by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Giriş yap") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (challenge.isBlank()) {
                    Text("Telefon numaranızı girin; size bir SMS kodu gönderelim.")
                    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Telefon") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                } else {
                    Text("$phone numarasına gönderilen 6 haneli kodu girin.")
                    // Only digits are kept, up to six, so pasting "12 34 56 78" leaves "123456".
                    OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), label = { Text("SMS kodu") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(enabled = !busy, onClick = {
                scope.launch {
                    busy = true; message = ""
                    try {
                        // If the reply's challenge is blank, the dialog stays on the phone step
                        // and the next press asks for a code again.
                        if (challenge.isBlank()) challenge = text(store.request("auth/otp", "POST", JSONObject().put("phone", phone)), "challenge")
                        else { store.mutate("auth/verify", "POST", JSONObject().put("challenge", challenge).put("code", code)); dismiss() }
                    } catch (e: Exception) {
                        message = e.message ?: "Giriş yapılamadı."
                    }
                    // busy is reset after either outcome, including after dismiss has been called.
                    busy = false
                }
            }) { Text(if (challenge.isBlank()) "Kod gönder" else "Giriş yap") }
        },
        dismissButton = { TextButton(dismiss) { Text("Vazgeç") } },
    )
}

/**
 * The staff's gate: signing in opens the same phone sign-in through done.
 */
@Composable
fun LoginPage(store: AppStore, done: () -> Unit) =
    EmptyCard(Icons.Outlined.Lock, text(store.config, "business", "Personel girişi"), "Takviminizi görmek için telefonunuzla giriş yapın.", done, "Giriş yap")
