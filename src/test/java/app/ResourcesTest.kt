/*
 * Checks through Robolectric that the app's packaged resources load. A formatted string must
 * contain its argument, a drawable must decode to a bitmap, and a drawable must be found by name.
 * The button sound must be longer than a minimum byte count, the font must resolve, and both help
 * pages must be reachable as class-path resources.
 */
package app

import android.graphics.BitmapFactory
import androidx.core.content.res.ResourcesCompat
import com.velteno.ixdaza.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * A getter, so each access asks RuntimeEnvironment for the current test's application instead
     * of keeping one from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun stringsDrawablesSoundsAndFontResolve() {
        assertTrue(context.getString(R.string.ABOUT_CONTENT, "3.0.14").contains("3.0.14"))
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.bar_unselected))
        assertTrue(context.resources.getIdentifier("ic_club", "drawable", context.packageName) != 0)
        assertTrue(context.resources.openRawResource(R.raw.button).readBytes().size > 44)
        assertNotNull(ResourcesCompat.getFont(context, R.font.genovast))
    }

    @Test
    fun helpPagesAreOnTheClassPath() {
        // The empty lambda only supplies a class whose loader looks up the absolute /assets paths.
        assertNotNull({}.javaClass.getResource("/assets/help_en.html"))
        assertNotNull({}.javaClass.getResource("/assets/help_fr.html"))
    }
}
