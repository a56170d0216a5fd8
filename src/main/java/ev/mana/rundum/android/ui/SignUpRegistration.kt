/*
 * Sends a registration through AuthClient with the current field values and turns the result into
 * either the onSignedIn callback or a message for the form, with busy set for the duration of the
 * call.
 */
package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState

import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.RegisterOutcome

/** Submits the registration and routes the outcome: already signed in, or an email-verification pending message. */
internal suspend fun signUpRegistration(
    auth: AuthClient,
    onSignedIn: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
) {
    // Clearing message first stops an earlier error from staying on screen during the new attempt.
    busy.value = true; message.value = null
    // A blank name is sent as null, so "  " becomes no name at all.
    when (val o = auth.register(
        email = email.value,
        password = password.value,
        name = name.value.takeIf { it.isNotBlank() },
        callbackUrl = "https://app.example/auth/verify",
    )) {
        is RegisterOutcome.SignedIn -> onSignedIn() // auto-sign-in (no verification required)
        is RegisterOutcome.AwaitingVerification -> message.value =
            "Fast geschafft — bestätige die E-Mail an ${o.email}, dann kannst du dich anmelden."
        is RegisterOutcome.Failed -> message.value = "Registrierung fehlgeschlagen: ${o.error.message}"
    }
    busy.value = false
}
