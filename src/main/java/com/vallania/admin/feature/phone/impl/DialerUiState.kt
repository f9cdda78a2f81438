package com.vallania.admin.feature.phone.impl

import com.vallania.admin.core.common.Async
import com.vallania.admin.core.model.phone.CallPrep
import com.vallania.admin.core.model.phone.ContactMatch

/**
 * Dialer UI state: the typed [digits], the contacts that [matches] them and an optional
 * [callPrep].
 */
data class DialerUiState(
  val digits: String = "",
  val matches: Async<List<ContactMatch>> = Async.Success(emptyList()),
  val callPrep: Async<CallPrep>? = null,
)
