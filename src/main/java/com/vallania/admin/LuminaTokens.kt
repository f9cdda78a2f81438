/*
 * Gives Material 3 components the app's corner radii by building each shape size from a
 * LuminaRadius token; extraLarge takes the xxl token.
 */
package com.vallania.admin

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes

val LuminaShapes =
    Shapes(
        extraSmall = RoundedCornerShape(LuminaRadius.xs),
        small = RoundedCornerShape(LuminaRadius.sm),
        medium = RoundedCornerShape(LuminaRadius.md),
        large = RoundedCornerShape(LuminaRadius.lg),
        extraLarge = RoundedCornerShape(LuminaRadius.xxl)
    )
