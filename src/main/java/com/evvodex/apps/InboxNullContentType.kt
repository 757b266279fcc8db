/*
 * Gives every item a null content type, so all rows share one type.
 */
package com.evvodex.apps

internal object InboxNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
