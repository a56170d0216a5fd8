package ev.mana.ui

import android.content.Context
import ev.mana.core.auth.AuthSession
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.manaJson

/** Keeps the session in the app's private preferences, so that it survives a restart. */
class ManaTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("mana-auth", Context.MODE_PRIVATE)

    override fun load(): AuthSession? = prefs.getString(KEY, null)?.let {
        runCatching { manaJson.decodeFromString(AuthSession.serializer(), it) }.getOrNull()
    }

    override fun save(session: AuthSession) {
        prefs.edit().putString(KEY, manaJson.encodeToString(AuthSession.serializer(), session)).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "session"
    }
}
