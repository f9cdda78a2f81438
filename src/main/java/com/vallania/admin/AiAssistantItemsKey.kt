/*
 * Maps a list index to the non-null key computed from the item at that index.
 */
package com.vallania.admin

class AiAssistantItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
