/*
 * A property-less serializable object; every reference is the same single instance.
 */
package com.vallania.admin

import kotlinx.serialization.Serializable

@Serializable object CrmContacts
