package app.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.NoInspectorInfo
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled

/**
 * The inspector lambda is built only when isDebugInspectorInfoEnabled is true.
 */
fun Modifier.zIndex(zIndex: Float) = this.then(
    ZIndexModifier(zIndex, if (isDebugInspectorInfoEnabled) {
        {
            this.name = "zIndex"
            this.value = zIndex
        }
    } else {
        NoInspectorInfo
    })
)
