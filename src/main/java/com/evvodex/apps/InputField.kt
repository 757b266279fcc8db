/*
 * Immutable description of one form input, with text type and no options by default.
 */
package com.evvodex.apps

data class InputField(val key:String,val label:String,val value:String="",val type:String="text",val options:List<Pair<String,String>> = emptyList(), val required:Boolean=false)
