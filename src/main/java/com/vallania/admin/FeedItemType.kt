/*
 * The three kinds of entry a FeedItem's type can mark.
 */
package com.vallania.admin

enum class FeedItemType { CRM_AUDIT, CALL, ACTIVITY }
