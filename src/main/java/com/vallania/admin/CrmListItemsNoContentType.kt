/*
 * Content type function that returns null for every item given.
 */
package com.vallania.admin

object CrmListItemsNoContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
