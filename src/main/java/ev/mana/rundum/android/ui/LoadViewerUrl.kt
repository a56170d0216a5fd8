package ev.mana.rundum.android.ui

import androidx.compose.runtime.MutableState
import ev.mana.rundum.android.data.ScanDto
import ev.mana.rundum.android.data.SplatHttpException
import ev.mana.rundum.android.di.AppContainer
import java.net.URLEncoder

/**
 * Get a fresh view-token and turn it into a launch URL pointed at `/einbett`,
 * handing over the splat URL via `?src=`.
 */
internal suspend fun loadViewerUrl(
    container: AppContainer,
    s: ScanDto,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    viewerUrl: MutableState<String?>,
) {
    busy.value = true
    actionError.value = null
    try {
        val token = container.splat.viewToken(s.id)
        val splatUrl = container.splat.base + token.path
        // Encoding keeps `?` and `&` inside the splat URL from splitting the launch URL's own
        // query.
        val encoded = URLEncoder.encode(splatUrl, "UTF-8")
        viewerUrl.value = "https://rundum.example/einbett?src=$encoded"
    } catch (e: SplatHttpException) {
        actionError.value = e.germanMessage()
    } catch (e: Exception) {
        actionError.value = "Keine Verbindung — bitte später noch einmal."
    }
    // Runs after either catch branch, so busy clears on success and on caught failures.
    busy.value = false
}
