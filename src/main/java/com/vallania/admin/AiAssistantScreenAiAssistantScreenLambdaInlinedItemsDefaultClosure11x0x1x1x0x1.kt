package com.vallania.admin

/**
 * Returns null for every item.
 */
object AiAssistantScreenAiAssistantScreenLambdaInlinedItemsDefaultClosure11x0x1x1x0x1 : (Any?) -> Any? {
    /**
     * A null content type puts every item in one shared type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
