/*
 * Holds one composable lambda that draws the loaded image once an async image request reaches its
 * success state.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope

object `ComposableSingletons$AgentAvatarKt` {
    internal val `lambda$-1987385794`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit =
        { SubcomposeAsyncImageContent() }
}
