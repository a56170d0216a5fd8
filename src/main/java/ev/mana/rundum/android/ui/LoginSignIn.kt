/*
 * Runs one sign-in attempt, holding busy true and the message cleared while the call is awaited,
 * then either calls onSignedIn or writes a status message.
 */
package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus

suspend fun loginSignIn(
    auth: AuthClient,
    onSignedIn: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    busy.value = true; message.value = null
    // Any status other than these three leaves the message null.
    when (val status = auth.signIn(email.value, password.value)) {
        is AuthStatus.SignedIn -> onSignedIn()
        is AuthStatus.TwoFactorRequired ->
            message.value =
                "2FA ist auf diesem Konto aktiv — bitte über die Web-App anmelden."
        is AuthStatus.Failed ->
            message.value = "Anmeldung fehlgeschlagen: ${status.error.message}"
        else -> Unit
    }
    busy.value = false
}
