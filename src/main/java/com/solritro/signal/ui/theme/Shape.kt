/*
 * Defines the rounded-corner shapes for the UI: a Material 3 Shapes scale from 4 to 24 dp, plus
 * named shapes for specific components.
 */
package com.solritro.signal.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val ItutShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

val CardShape = RoundedCornerShape(24.dp)
val BottomNavShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
val FABShape = RoundedCornerShape(24.dp)
val InputShape = RoundedCornerShape(16.dp)
/**
 * The two chat bubbles mirror each other and differ only in which top corner is tight at 4 dp.
 */
val BubbleShapeMine = RoundedCornerShape(topStart = 20.dp, topEnd = 4.dp, bottomStart = 20.dp, bottomEnd = 20.dp)
val BubbleShapeTheirs = RoundedCornerShape(topStart = 4.dp, topEnd = 20.dp, bottomStart = 20.dp, bottomEnd = 20.dp)
val AvatarShape = RoundedCornerShape(16.dp)
/**
 * A 9999 dp radius is larger than half of any component's height, so Compose clamps the corners to
 * a full pill.
 */
val PillShape = RoundedCornerShape(9999.dp)
val HeaderShape = RoundedCornerShape(0.dp)
