package com.vallania.admin

/**
 * Returns null for every item.
 */
object CrmListScreenCrmListScreenLambdaInlinedItemsDefaultClosure32x0x0x4x0x1 : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
