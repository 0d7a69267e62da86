/*
 * Shows a setup form that collects an address or slug and a server choice, then hands both to
 * vm.resolveAndSave. The text, chosen Env, busy flag and error message live in remembered local
 * state. The keyboard's Done action and the Save button both go through save(), which runs the
 * call in a coroutine, calls onDone on success and shows the failure message otherwise. When
 * onDone is null, no Cancel button appears and a successful save leaves the form on screen.
 */
package io.dorrotec.qtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Lets the user enter the clinic slug or address and pick a server. */
@Composable
fun SetupScreen(vm: QtvViewModel, onDone: (() -> Unit)?) {
    val scope = rememberCoroutineScope()
    // The initial value comes from vm.config only on first composition, because remember does not
    // re-read it. A later config change will not reset what the user typed; with no config the
    // field starts empty and the server defaults to Env.PROD.
    var input by remember { mutableStateOf(vm.config?.slug ?: "") }
    var env by remember { mutableStateOf(vm.config?.env ?: Env.PROD) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val fieldFocus = remember { FocusRequester() }

    // The Unit key makes this run once when the screen enters composition. Typing then goes
    // straight into the field without first moving focus there.
    LaunchedEffect(Unit) { fieldFocus.requestFocus() }

    fun save() {
        // Guards against a second request while one is pending. The Save button is disabled while
        // busy, but the keyboard Done action has no such gate, so this check is what stops
        // overlapping calls from it.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            val result = vm.resolveAndSave(input, env)
            // On success onDone runs before busy is cleared. With a null onDone nothing navigates,
            // and the form simply returns to its idle state with no error.
            if (result.isSuccess) onDone?.invoke()
            result.onFailure {
                // A failure whose exception has no message still shows text, using this fixed
                // fallback.
                error = it.message ?: "Unable to connect"
            }
            busy = false
        }
    }

    MaterialTheme {
        Box(
            modifier = Modifier.fillMaxSize().background(Neutral300),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.width(560.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Queue TV", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color(0xFF333333))
                Text(
                    "Enter the clinic slug or its QTV address, e.g. \"myclinic\", " +
                        "\"myclinic.queue.example\" or a custom domain.",
                    fontSize = 14.sp,
                    color = Neutral500,
                )
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text("Slug or address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    modifier = Modifier.focusRequester(fieldFocus),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Server", fontSize = 14.sp, color = Color(0xFF333333))
                    // Shows one toggle per Env entry, in declaration order. Tapping a toggle only
                    // updates local state; nothing is saved until save() runs.
                    Env.entries.forEach { candidate ->
                        Choice(candidate.label, selected = env == candidate) { env = candidate }
                    }
                }
                // Appears only after a failed attempt. save() clears it at the start of every new
                // attempt.
                error?.let { Text(it, fontSize = 14.sp, color = Color(0xFFC82F2F)) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(
                        onClick = { save() },
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF333333)),
                    ) {
                        Text(if (busy) "Connecting…" else "Save")
                    }
                    // Cancel calls onDone directly without saving, so the typed input and the
                    // chosen server are discarded.
                    onDone?.let {
                        Button(
                            onClick = it,
                            colors = ButtonDefaults.buttonColors(containerColor = Neutral500),
                        ) { Text("Cancel") }
                    }
                }
                Text(
                    "Press OK or Menu on the remote while the queue is showing to return here.",
                    fontSize = 12.sp,
                    color = Neutral500,
                )
            }
        }
    }
}

/**
 * A pill-shaped toggle button whose colours swap when selected. Focus is tracked through its own
 * interaction source, and a blue border is drawn while the button holds focus, so keyboard or
 * remote navigation shows which option is current. RoundedCornerShape(50) means fifty percent
 * corners, which rounds both ends fully.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // This value is state, so the button recomposes and adds or removes the border whenever focus
    // enters or leaves it.
    val focused by source.collectIsFocusedAsState()
    Button(
        onClick = onClick,
        interactionSource = source,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) Color(0xFF333333) else Neutral300,
            contentColor = if (selected) Color.White else Color(0xFF333333),
        ),
        modifier = if (focused) Modifier.border(3.dp, Color(0xFF0C6DFF), RoundedCornerShape(50)) else Modifier,
    ) { Text(label) }
}
