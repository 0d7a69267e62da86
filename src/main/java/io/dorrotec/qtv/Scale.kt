package io.dorrotec.qtv

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Converts sizes from a 1080-high template into device units, scaled by [height].
 */
internal class Scale(
    val height: Dp,
    private val density: Density,
) {
    /** A template px value -> a device Dp. */
    fun px(v: Float): Dp = height * (v / 1080f)

    /** A template viewport-height value -> a device TextUnit. */
    fun vh(v: Float): TextUnit = with(density) { (height * (v / 100f)).toSp() }
}
