package app.ui.layout

import androidx.compose.ui.platform.l1_2

/**
 * The inspector lambda is built only when l1_2.c() returns true.
 */
fun h_2.zIndex(zIndex: Float) = this.then(
    ZIndexModifier(zIndex, if (l1_2.c()) {
        {
            this.b("zIndex")
            this.c(zIndex)
        }
    } else {
        l1_2.a()
    })
)
