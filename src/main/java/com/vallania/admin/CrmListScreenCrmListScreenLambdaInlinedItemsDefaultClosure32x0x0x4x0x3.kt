package com.vallania.admin

class CrmListScreenCrmListScreenLambdaInlinedItemsDefaultClosure32x0x0x4x0x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
