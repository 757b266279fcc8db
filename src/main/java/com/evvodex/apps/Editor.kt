/*
 * Edit form: title, input fields, button label and a suspend save function taking a JSONObject.
 */
package com.evvodex.apps

import org.json.JSONObject

data class Editor(
    val title: String,
    val description: String = "",
    val fields: List<InputField>,
    val button: String = "Kaydet",
    val save: suspend (JSONObject) -> Unit
)
