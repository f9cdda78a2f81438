/*
 * Callable reference to PhoneHubViewModel.take with one argument: invoke casts the receiver to
 * PhoneHubViewModel, failing with ClassCastException for any other receiver, and forwards the
 * event.
 */
package com.vallania.admin.feature.phone.impl

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CallLogTabOnEvent internal constructor(
  receiver: Any?,
) : FunctionReferenceImpl(1, receiver, PhoneHubViewModel::class.java, "take", "take(Lcom/vallania/admin/feature/phone/impl/PhoneHubEvent;)V", 0), (PhoneHubEvent) -> Any? {
  override fun invoke(event: PhoneHubEvent) {
    (receiver as PhoneHubViewModel).take(event)
  }
}
