/*
 * Picks the screen from two inputs: the view model's saved config and a local editing flag. A null
 * config always means setup with no way back. Once a clinic exists, a remote key sets the flag to
 * reopen setup, and the onDone callback clears it to return to the queue.
 */
package io.dorrotec.qtv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shows setup until a clinic is saved, then the queue; OK or Menu on the remote returns to setup. */
class MainActivity : ComponentActivity() {
    private val vm: QtvViewModel by viewModels()
    /**
     * Held in Compose state, so setting it recomposes the content and switches screens.
     */
    private var editing by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            when {
                // This case is checked before editing, so with no config setup never gets an
                // onDone and cannot be left without saving.
                vm.config == null -> SetupScreen(vm, onDone = null)
                editing -> SetupScreen(vm, onDone = { editing = false })
                else -> QtvScreen(vm)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val remoteKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_MENU
        // The key is consumed only when it actually opens setup. While editing, or before any
        // clinic is saved, it goes to the default handling.
        if (remoteKey && !editing && vm.config != null) {
            editing = true
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
