package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.core.auth.AuthClient

/**
 * Sets `busy = true; message = null`, then awaits auth.requestPasswordReset
 * with the reset redirect URL. Success sets the German "if the address
 * exists, mail is on the way" string; failure surfaces the error message.
 */
suspend fun forgotPasswordSend(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    auth: AuthClient,
    email: MutableState<String>,
) {
    // Clears the previous outcome so an old message never sits beside a new request.
    busy.value = true; message.value = null
    runCatching {
        auth.requestPasswordReset(email.value, "https://app.example/auth/reset")
    }.onSuccess {
        // Same text whether or not the address is registered.
        message.value = "Falls die Adresse existiert, ist eine E-Mail unterwegs."
    }.onFailure { err ->
        message.value = "Fehlgeschlagen: ${err.message}"
    }
    // Reached on both paths, since runCatching keeps failures from propagating.
    busy.value = false
}
