/*
 * Names the four call log filters: every call, or only missed, incoming or outgoing ones.
 */
package com.vallania.admin.feature.phone.impl

enum class CallLogFilter { All, Missed, Incoming, Outgoing }
