/*
 * Maps a list index to the content type of that item.
 */
package com.vallania.admin

class AiAssistantItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws.
        return contentType(items[index])
    }
}
