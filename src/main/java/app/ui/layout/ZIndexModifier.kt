/*
 * Supplies a layout modifier that measures its child with the incoming constraints unchanged,
 * takes exactly the child's size, and places the child at the origin with the stored z-index, so
 * drawing order among siblings follows that value.
 */
package app.ui.layout

import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.InspectorValueInfo

import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal class ZIndexModifier(
    private val zIndex: Float,
    inspectorInfo: InspectorInfo.() -> Unit
) : LayoutModifier, InspectorValueInfo(inspectorInfo) {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(
            placeable.width,
            placeable.height
        ) {
            placeable.place(0, 0, zIndex)
        }
    }

    /**
     * Equality and hashing ignore the inspector info and compare only zIndex, so two modifiers
     * built with the same value are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ZIndexModifier) return false

        return zIndex == other.zIndex
    }

    override fun hashCode(): Int {
        return zIndex.hashCode()
    }

    override fun toString(): String {
        return "ZIndexModifier(zIndex=$zIndex)"
    }
}
