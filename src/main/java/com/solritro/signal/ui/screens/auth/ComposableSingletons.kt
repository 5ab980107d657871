package com.solritro.signal.ui.screens.auth

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ktlint", "UNCHECKED_CAST", "ObjectPropertyName")
object `ComposableSingletons$SetupProfileScreenKt`
{
    // Held in an object so each lambda is created once and shared across recompositions; false
    // means the lambda is untracked.
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
        -810259236,
        false,
        `ComposableSingletons$SetupProfileScreenKt$1`.INSTANCE
    ) as (Composer, Int) -> Unit

    // Each lambda needs its own distinct key.
    internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(
        -1186976365,
        false,
        `ComposableSingletons$SetupProfileScreenKt$2`.INSTANCE
    ) as (Composer, Int) -> Unit
}
