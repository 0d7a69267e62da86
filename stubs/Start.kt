// The start command: runs the app as the host does here, Robolectric standing in for the device and ClinicServer for the clinic's server.
package stubs

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.dorrotec.qtv.MainActivity
import io.dorrotec.qtv.QtvViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Launches MainActivity as the device would: MediaPlayer's media info is the device's part. */
fun launchApp(): ActivityScenario<MainActivity> {
    // A device starts each run in a new process; Robolectric keeps androidx's static factory, which would
    // hand an earlier test's Application to the new ViewModel.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Lets the app's main thread and Compose run until [condition] holds. */
fun ComposeTestRule.await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out; the screen shows:\n" + onRoot().printToString() }
        Thread.sleep(20)
    }
}

/** The activity's QtvViewModel, as its ViewModel provider hands it out. */
fun ActivityScenario<MainActivity>.vm(): QtvViewModel {
    lateinit var vm: QtvViewModel
    onActivity { vm = ViewModelProvider(it)[QtvViewModel::class.java] }
    return vm
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Types a clinic into the setup screen, picks the server by its label if given, and presses Save. */
fun ComposeTestRule.setUp(clinic: String, server: String? = null) {
    await { shows("Save") }
    onNode(hasSetTextAction()).performTextReplacement(clinic)
    server?.let { onNodeWithText(it).performClick() }
    onNodeWithText("Save").performClick()
    await { !shows("Connecting…") && !shows("Loading…") }
}

/** `mvn test -Dtest=Start -Dclinic=sunrise [-Dserver=Staging]` */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule(order = 0) val server = ClinicServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun print(step: String) = println("== $step\n" + compose.onRoot().printToString() + "\n")

    @Test fun run() {
        val app = launchApp()
        compose.await { compose.shows("Save") }
        print("Start")
        compose.setUp(System.getProperty("clinic") ?: "sunrise", System.getProperty("server"))
        // Give the queue a moment to arrive (an empty queue never does).
        runCatching { compose.await(3_000) { compose.shows("Save") || app.vm().registrations.isNotEmpty() } }
        print("After Save")
    }
}
