/*
 * Read org.json values without throwing: a missing key gives the fallback, an empty object or an
 * empty list. list skips non-object entries, and ints reads non-numeric entries as 0.
 */
@file:JvmName("AppApiKt")

package com.evvodex.apps

import org.json.JSONArray
import org.json.JSONObject

/**
 * The isNull check keeps a JSON null from coming back as the string "null".
 */
fun JSONObject.text(key: String, fallback: String = "") =
    if (isNull(key)) fallback else optString(key, fallback)

fun JSONObject.obj(key: String) = optJSONObject(key) ?: JSONObject()

fun JSONObject.list(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull(array::optJSONObject)
}

fun JSONObject.ints(key: String): List<Int> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map(array::optInt)
}

fun List<JSONObject>.json() = JSONArray(this)

// The same helpers called with the object as their first argument.
@JvmName("textOf") fun text(value: JSONObject, key: String, fallback: String = "") = value.text(key, fallback)
@JvmName("objOf") fun obj(value: JSONObject, key: String) = value.obj(key)
@JvmName("listOf") fun list(value: JSONObject, key: String) = value.list(key)
@JvmName("jsonOf") fun json(rows: List<JSONObject>) = rows.json()
