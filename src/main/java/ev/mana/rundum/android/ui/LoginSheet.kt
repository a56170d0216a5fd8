package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ev.mana.core.auth.AuthClient
import kotlinx.coroutines.launch

/** Sign-in sheet, with sign-up and password reset as views of their own. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginSheet(auth: AuthClient, onDismiss: () -> Unit, onSignedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val showSignUp = remember { mutableStateOf(false) }
    val showForgot = remember { mutableStateOf(false) }
    // A message belongs to the view that showed it.
    LaunchedEffect(showSignUp.value, showForgot.value) { message.value = null }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        when {
            showSignUp.value -> SheetForm(
                title = "Registrieren",
                fields = listOf("Name (optional)" to name, "E-Mail" to email, "Passwort" to password),
                secret = password,
                canSubmit = !busy.value && email.value.isNotBlank() && password.value.isNotBlank(),
                onSubmit = { scope.launch { signUpRegistration(auth, onSignedIn, busy, message, email, password, name) } },
                buttonLabel = { SignUpButtonLabel(busy) },
                message = message.value,
                onBack = { showSignUp.value = false },
            )
            showForgot.value -> SheetForm(
                title = "Passwort zurücksetzen",
                fields = listOf("E-Mail" to email),
                canSubmit = !busy.value && email.value.isNotBlank(),
                onSubmit = { scope.launch { forgotPasswordSend(busy, message, auth, email) } },
                buttonLabel = { ForgotPasswordButtonLabel(busy) },
                message = message.value,
                onBack = { showForgot.value = false },
            )
            else -> LoginSheetContent(scope, auth, onSignedIn, email, password, busy, message, showSignUp, showForgot)
        }
    }
}

/** The sign-up and reset views: fields, one button, the outcome, and the way back to sign-in. */
@Composable
private fun ColumnScope.SheetForm(
    title: String,
    fields: List<Pair<String, MutableState<String>>>,
    secret: MutableState<String>? = null,
    canSubmit: Boolean,
    onSubmit: () -> Unit,
    buttonLabel: @Composable RowScope.() -> Unit,
    message: String?,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        for ((label, state) in fields) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = state.value, onValueChange = { state.value = it },
                label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (state === secret) PasswordVisualTransformation() else VisualTransformation.None,
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onSubmit, enabled = canSubmit, modifier = Modifier.fillMaxWidth(), content = buttonLabel)
        message?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Zurück zur Anmeldung") }
        Spacer(Modifier.height(8.dp))
    }
}
