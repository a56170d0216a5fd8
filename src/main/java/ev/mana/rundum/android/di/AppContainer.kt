package ev.mana.rundum.android.di

import android.content.Context
import android.net.Uri
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.manaHttpClient
import ev.mana.core.services.FeedbackClient
import ev.mana.rundum.android.data.NewScanDraft
import ev.mana.rundum.android.data.PosterCache
import ev.mana.rundum.android.data.SplatClient
import ev.mana.tokens.ManaTheme
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaThemeStore
import ev.mana.ui.ManaTokenStore
import ev.mana.ui.ThemePassClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Hand-rolled DI — one shared Ktor [HttpClient] (OkHttp engine), a [TokenStore]-backed
 * [AuthClient], the splat pipeline ([SplatClient]) + poster cache ([PosterCache]), and
 * pending-capture slots for the new-scan flow.
 */
class AppContainer(context: Context) {
    /**
     * The application context outlives any Activity, so holding it here doesn't keep a screen
     * alive.
     */
    private val appContext = context.applicationContext
    /**
     * One client is shared by every service below, so they all use the same connection pool.
     */
    private val http: HttpClient = manaHttpClient(OkHttp.create())

    val tokenStore: TokenStore = ManaTokenStore(appContext)
    /**
     * Must come after tokenStore; declared earlier, it would receive null.
     */
    val auth: AuthClient = AuthClient(http, System.getProperty("rundum.authUrl") ?: AUTH_URL, tokenStore)

    /** Avatar image loading — see [ManaAvatarImageStore]. */
    val avatarStore: ManaAvatarImageStore = ManaAvatarImageStore(http, auth)

    /** The splat backend client — reuses the shared HTTP client + auth. */
    val splat: SplatClient = SplatClient(http, auth)

    /** Poster/thumbnail cache over [splat]. */
    internal val posters: PosterCache = PosterCache(splat)

    /** Photo URIs of a freshly captured set, waiting to be picked up. */
    var pendingPhotoUris: List<Uri> = emptyList()

    /** A finished scan awaiting confirmation. */
    var pendingDraft: NewScanDraft? = null

    /** In-app feedback, tagged with the app id "rundum" and the installed version name. */
    val feedback: FeedbackClient = FeedbackClient(
        http = http,
        auth = auth,
        appId = "rundum",
        // Installed version name, or null if it can't be read.
        version = runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName }.getOrNull(),
    )

    /** Theme — Spektrum by default, synced with the account's theme pass. */
    val themeStore: ManaThemeStore = ManaThemeStore(appContext, appId = "rundum", defaultThemeId = ManaTheme.SPEKTRUM.id)
    /**
     * Must stay above the init block that uses it.
     */
    val themePass: ThemePassClient = ThemePassClient(http, auth)

    /**
     * Kotlin runs property initializers and init blocks top to bottom, so this block must stay
     * below themeStore and themePass, or the launched sync would see them unset.
     */
    init {
        // Pull the signed-in account's theme pass once all stores exist.
        MainScope().launch { themeStore.syncThemePass(themePass) }
    }

    companion object {
        const val AUTH_URL = "https://auth.service.example"
    }
}
