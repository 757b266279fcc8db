/*
 * A content-type function that returns null for every value passed.
 */
package com.evvodex.apps

internal object CatalogItemNullType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
