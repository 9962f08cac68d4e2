package app.ui.layout

import androidx.compose.ui.platform.m1_2
import androidx.compose.ui.platform.n1_2

import h1.a0_2
import h1.i0_2
import h1.l0_2
import h1.n0_2

internal class ZIndexModifier(
    private val zIndex: Float,
    inspectorInfo: m1_2.() -> Unit
) : a0_2, n1_2(inspectorInfo) {
    override fun v(
        measureScope: n0_2,
        measurable: i0_2,
        constraints: Long
    ): l0_2 {
        val placeable = measurable.k0(constraints)
        return measureScope.layout(
            placeable.Q0(),
            placeable.L0()
        ) {
            // Placed at the origin, so this modifier adds no offset of its own.
            placeable.m(0, 0, zIndex)
        }
    }

    /**
     * Equality ignores inspectorInfo, so two modifiers with the same zIndex are equal; hashCode
     * uses zIndex alone to stay consistent with this.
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
