/*
 * Renders the sign-in form as a scrolling column inside the caller's ColumnScope, keeping no state
 * of its own: fields, busy flag, error message and the two navigation flags are all MutableState
 * objects the caller owns. Typing writes straight into email and password, and the submit button
 * hands those same states to loginSignIn in a coroutine. The error text and the button label both
 * follow whatever busy and message hold. The register and forgot links only set showSignUp or
 * showForgot to true and leave the caller to react.
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import ev.mana.core.auth.AuthClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Login form inside the sheet: email, password, submit, register/forgot entry points. */
@Composable
fun ColumnScope.LoginSheetContent(
    scope: CoroutineScope,
    auth: AuthClient,
    onSignedIn: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    showSignUp: MutableState<Boolean>,
    showForgot: MutableState<Boolean>,
) {
    // verticalScroll lets the form scroll when the sheet is shorter than its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Anmelden", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Deine Scans hängen an deinem mana-Konto.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = { Text("E-Mail") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("Passwort") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        // Reading the .value fields here means this recomputes on every change. Submit is blocked
        // while a request is running and while either field is blank or whitespace; for example,
        // email "a@b" with password "   " stays disabled.
        val canSubmit = !busy.value && email.value.isNotBlank() && password.value.isNotBlank()
        // The coroutine runs in the caller's scope, so it keeps running even if this composable
        // leaves the composition.
        Button(
            onClick = { scope.launch { loginSignIn(auth, onSignedIn, busy, message, email, password) } },
            enabled = canSubmit, modifier = Modifier.fillMaxWidth(),
        ) { LoginButtonLabel(busy) }

        // A null message hides both the spacer and the text, so a clear leaves no gap.
        message.value?.let { msg ->
            Spacer(Modifier.height(12.dp))
            Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        // The flag is only ever set to true here; resetting it is up to whoever reads it.
        TextButton(onClick = { showSignUp.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Noch kein Konto? Registrieren")
        }
        TextButton(onClick = { showForgot.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Passwort vergessen?")
        }
        Spacer(Modifier.height(8.dp))
    }
}
