/*
 * Content-type function that gives null for every item, whatever it is.
 */
package com.vallania.admin

object AiAssistantItemsNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}
