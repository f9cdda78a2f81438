package com.vallania.admin.core.data.phone

/** Build-variant marker for the prod phone flavor. */
internal const val PHONE_FLAVOR_PROD = "prod"
