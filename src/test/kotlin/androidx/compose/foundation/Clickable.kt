// Test fixture named as the Compose foundation function that the visitor matches: it hands its
// onClick to ClickableElement's constructor, whose last argument stands for the marker of a
// synthetic constructor, as the library does.
package androidx.compose.foundation

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

interface Indication

class ClickableElement(val onClickLabel: String?, val onClick: () -> Unit, marker: Any?) : Modifier

/**
 * The test looks this function up by this exact name and sets only enabled, onClickLabel and
 * onClick. Its body passes the label and the lambda straight through, so a recorded wrappedOnClick
 * call can only come from the rewritten call.
 */
fun `clickable-O2vRcR0`(
    modifier: Modifier?,
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean,
    onClickLabel: String?,
    role: Role?,
    onClick: () -> Unit
): Modifier = ClickableElement(onClickLabel, onClick, null)
