/*
 * End-to-end tests that launch MainActivity under Robolectric against ClinicServer, with one test
 * per job. Each test types a clinic with setUp, presses remote keys, and polls with await until
 * the screen or the view model reaches the expected state. Every activity launched is closed after
 * the test. Order on screen is checked by comparing the top edge of each text's node.
 */
package io.dorrotec.qtv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.ClinicServer
import stubs.await
import stubs.launchApp
import stubs.setUp
import stubs.shows
import stubs.vm

/** One test a job, each from MainActivity's start against the stub clinic server. */
@RunWith(RobolectricTestRunner::class)
class QtvAppTest {
    /**
     * This is the outer rule, so its before() runs first and its after() last. qtv.apiUrl and
     * qtv.wsUrl are therefore set for as long as any activity runs.
     */
    @get:Rule(order = 0) val server = ClinicServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val apps = mutableListOf<ActivityScenario<MainActivity>>()

    /** The app's activity, closed after the test as the device would. */
    private fun launch() = launchApp().also { apps += it }

    @After fun closeApps() = apps.forEach { it.close() }

    /**
     * Only an ACTION_DOWN event is sent; it reaches MainActivity.onKeyDown, and no ACTION_UP
     * follows.
     */
    private fun ActivityScenario<MainActivity>.press(keyCode: Int) =
        onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) }

    /** Waits for the app's WAMP session and lets its SUBSCRIBEs reach the router. */
    private fun ActivityScenario<MainActivity>.awaitSubscribed() {
        compose.await { vm().connected }
        // Being connected does not mean the subscriptions are registered yet. An event published
        // before the router has registered a subscription reaches no one, so the test waits a
        // little longer.
        Thread.sleep(300)
    }

    /**
     * fetchSemanticsNode fails if the text matches no node or more than one, so every text
     * compared this way must appear exactly once on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Passes only if the texts were given top to bottom. For example, with A006 drawn above A005,
     * sorting by top returns the list unchanged.
     */
    private fun assertOrder(vararg texts: String) =
        assertEquals(texts.toList(), texts.sortedBy { top(it) })

    @Test fun firstSetupResolvesSlugsAndHostsAndShowsMistakes() {
        val app = launch()
        // There are three inputs that fail in different ways: a blank field, a host unknown to the
        // lookup, and a slug with no clinic.
        compose.setUp("")
        assertTrue(compose.shows("Enter a clinic"))
        compose.setUp("nowhere.example.test")
        assertTrue(compose.shows("Clinic not found for nowhere.example.test"))
        compose.setUp("nosuch")
        assertTrue(compose.shows("Clinic \"nosuch\" not found"))

        compose.setUp("sunrise")
        compose.await { compose.shows("A006") }
        app.press(KeyEvent.KEYCODE_MENU)
        // A full URL with a mixed-case host and a path. It passes only if it resolves to the same
        // clinic as the slug harbour.
        compose.setUp("https://Harbour.dorrotec.co/tv")
        compose.await { compose.shows("Chong Wei") }
        app.press(KeyEvent.KEYCODE_MENU)
        compose.setUp("queue.sunrise-clinic.test")
        // The check that Chong Wei is gone makes sure the screen left the previous clinic, rather
        // than just finding A006.
        compose.await { compose.shows("A006") && !compose.shows("Chong Wei") }
    }

    @Test fun restartOpensTheSavedClinic() {
        // use closes the first activity before the second launch, so the second launch can only
        // find the clinic through Prefs.
        launch().use {
            compose.setUp("harbour")
            compose.await { compose.shows("Chong Wei") }
        }
        launch()
        compose.await { compose.shows("Chong Wei") }
        // No Save button means setup was skipped.
        assertFalse(compose.shows("Save"))
    }

    @Test fun queueScreenShowsTheSnapshotByNumberOrNameTheEmptyQueueAndTheRetryLine() {
        val app = launch()
        compose.setUp("sunrise")
        // Only qtv registrations from yesterday on, the five most recently modified, newest first.
        compose.await { compose.shows("A002") }
        assertOrder("A006", "A005", "A004", "A003", "A002")
        // The first argument is the failure message, naming the text that should not be shown.
        listOf("A001", "A007", "A008", "Ahmad").forEach { assertFalse(it, compose.shows(it)) }
        assertTrue(compose.shows("Welcome to Sunrise Clinic"))
        // The weekday follows the clinic's language: English here, and Malay for harbour below.
        assertTrue(compose.shows(SimpleDateFormat("EEEE", Locale.US).format(Date())))

        app.press(KeyEvent.KEYCODE_MENU)
        compose.setUp("harbour")
        compose.await { compose.shows("Chong Wei") }
        assertOrder("Chong Wei", "Nur Aisyah binti Abdullah")
        assertFalse(compose.shows("B011") || compose.shows("Farah"))
        assertTrue(compose.shows(SimpleDateFormat("EEEE", Locale("ms", "MY")).format(Date())))
        app.onActivity { activity ->
            fun View.tree(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.tree() } ?: emptySequence())
            // Walks the whole view tree for the WebView; single() fails if there is none or more
            // than one.
            val web = activity.window.decorView.tree().filterIsInstance<WebView>().single()
            // Passes only if the page loaded is the embed form of this watch link, as
            // youtubeEmbedUrl builds it.
            assertEquals(youtubeEmbedUrl("https://www.youtube.com/watch?v=aqz-KE-bpKQ"), shadowOf(web).lastLoadedUrl)
        }

        app.press(KeyEvent.KEYCODE_MENU)
        compose.setUp("quiet")
        compose.await { compose.shows("No queue available") }
        app.close()

        // The next launch reads the saved quiet clinic, so its first settings request gets the
        // 503.
        server.restDown = true
        launch()
        compose.await { compose.shows("Unable to load queue settings (HTTP 503") && compose.shows("Retrying…") }
        server.restDown = false
        // The looper clock is advanced 10 s so that delayed main-thread work, such as a retry,
        // becomes due. await only idles the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        compose.await { compose.shows("No queue available") }
    }

    @Test fun liveCallsDiscardsAndSettingsApply() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records each MediaPlayer the app creates, so the test can check which sound played and
        // its state.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val app = launch()
        compose.setUp("sunrise")
        compose.await { compose.shows("A002") }
        app.awaitSubscribed()

        // A new patient goes first and the oldest of five cards drops; the card blinks and the bell rings.
        val vm = app.vm()
        // With the Compose clock stopped, the blink cannot end before it is checked.
        compose.mainClock.autoAdvance = false
        server.call("sunrise", 101, 2)
        compose.await { vm.registrations.first().queueNo == "A001" }
        assertTrue(vm.registrations.first().blink)
        compose.mainClock.autoAdvance = true
        // Once the clock runs again, blink must end and the fifth card, A002, must be gone.
        compose.await { compose.shows("A001") && !compose.shows("A002") && !vm.registrations.first().blink }
        assertOrder("A001", "A006", "A005", "A004", "A003")
        // Exactly one player so far: it was made from the bell resource and is still playing,
        // since the media info gives it 300 ms.
        assertEquals(listOf(R.raw.bell), players.map { it.sourceResId })
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)

        // The same patient at the same seat is replaced, not repeated.
        server.call("sunrise", 106, 3)
        // top fails if A006 is shown twice, so this also checks that the card was moved, not
        // duplicated.
        compose.await { top("A006") < top("A001") }

        server.discard("sunrise", 104)
        compose.await { !compose.shows("A004") }

        server.changeSettings("sunrise", mapOf("call_by" to "name"))
        // With call_by set to name, cards show patient names instead of queue numbers.
        compose.await { compose.shows("Tan Ah Kow") && !compose.shows("A006") }

        // Calling by name: the bell, then the patient's voice.
        server.call("sunrise", 105, 2)
        compose.await { compose.shows("Nurul Huda") && top("Nurul Huda") < top("Tan Ah Kow") }
        // 400 ms outlasts the bell's 300 ms duration, so the bell completes and the voice player
        // can be created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val voice = DataSource.toDataSource(System.getProperty("qtv.apiUrl") + "/files/voice.wav")
        // The last player must be playing the clip served from the stub server's files path.
        compose.await { players.last().dataSource == voice && players.last().state == ShadowMediaPlayer.State.STARTED }
    }

    @Test fun reconnectResubscribesAndResyncs() {
        val app = launch()
        compose.setUp("sunrise")
        compose.await { compose.shows("A006") }
        app.awaitSubscribed()

        // The router restarts, so every client socket closes.
        server.dropSockets()
        compose.await { !app.vm().connected }
        // Missed while the socket is down: only a re-sync brings them.
        server.changeSettings("sunrise", mapOf("call_by" to "name"))
        server.discard("sunrise", 106)
        // Advances the looper clock so that delayed main-thread tasks become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Both changes were published while the socket was down, so they can show here only if the
        // app fetched the state again.
        compose.await { compose.shows("Nurul Huda") && !compose.shows("Tan Ah Kow") }
        app.awaitSubscribed()

        server.call("sunrise", 101, 1)
        // Ahmad is not in the snapshot (see the queue screen test), so seeing him proves the new
        // session receives live events.
        compose.await { compose.shows("Ahmad bin Ali") }
    }

    @Test fun remoteOpensSetupWithCancelAndSwitchesClinic() {
        val app = launch()
        compose.setUp("sunrise")
        compose.await { compose.shows("A006") }

        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.await { compose.shows("Cancel") }
        // Setup opened from the queue must be prefilled with the current slug.
        compose.onNode(hasSetTextAction()).assert(hasText("sunrise"))
        compose.onNodeWithText("Cancel").performClick()
        // Cancel keeps the clinic, so the same queue returns and setup is gone.
        compose.await { compose.shows("A006") && !compose.shows("Cancel") }

        app.press(KeyEvent.KEYCODE_MENU)
        compose.setUp("harbour")
        compose.await { compose.shows("Chong Wei") && !compose.shows("A006") }
    }
}
