package com.evvodex.apps

import org.json.JSONObject

// Asks for confirmation, then deletes the closure on the server
class ClosureRemoveAction(private val edit:(Editor)->Unit,private val store:AppStore,private val closure:JSONObject):()->Unit{override fun invoke()=edit(Editor("Kapanışı kaldır","Bu aralık takvimde yeniden uygun olabilir.",emptyList(),"Kaldır"){store.mutate("closures/${closure.optInt("id")}","DELETE")})}
