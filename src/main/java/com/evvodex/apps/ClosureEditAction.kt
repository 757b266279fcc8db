package com.evvodex.apps

import org.json.JSONObject

/**
 * Same editor as the title's add action, but given the existing closure.
 */
class ClosureEditAction(private val closure:JSONObject,private val store:AppStore,private val edit:(Editor)->Unit):()->Unit{override fun invoke()=availabilityScreenClosure(store,edit,closure)}
