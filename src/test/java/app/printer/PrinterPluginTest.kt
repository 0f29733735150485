/*
 * Checks that a method the plugin does not handle, here openDrawer, answers with the UNSUPPORTED
 * error code instead of going unanswered or succeeding.
 */
package app.printer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrinterPluginTest {

    @Test
    fun unknownMethodAnswersUnsupported() {
        val answer = FlutterHost(RuntimeEnvironment.getApplication()).call("openDrawer")
        assertEquals("UNSUPPORTED", answer.code)
    }
}
