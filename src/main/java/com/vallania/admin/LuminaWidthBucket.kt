/*
 * Three width classes used to size the app's layouts.
 */
package com.vallania.admin

enum class LuminaWidthBucket {
    Compact,
    Medium,
    Expanded
}
