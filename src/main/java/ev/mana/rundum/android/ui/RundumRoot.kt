/*
 * Builds the app's navigation graph. One NavController drives string routes starting at "home",
 * and each route draws a screen whose callbacks navigate onward. The new-scan route hands its
 * draft, and any picked photo URIs, to the capture and upload routes through mutable fields on the
 * shared AppContainer rather than through route arguments, so those fields must be set before
 * navigating. Capture, AR capture and photo upload each end by opening "detail/{id}" with the
 * stack popped back to "home".
 */
package ev.mana.rundum.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ev.mana.rundum.android.di.AppContainer
import ev.mana.ui.ManaAppearanceScreen
import ev.mana.ui.ManaNavHost

/**
 * Fills the screen with the theme background and pads the content by the system bars, so it is not
 * drawn under the status or navigation bar.
 */
@Composable
private fun ContentScreen(content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().systemBarsPadding()) { content() }
    }
}

@Composable
fun RundumRoot(container: AppContainer) {
    // The controller is remembered across recompositions, and every callback below navigates
    // through this one instance.
    val nav = rememberNavController()

    ManaNavHost(nav = nav, startDestination = "home") {
        composable("home") {
            ContentScreen {
                ScanListScreen(
                    container = container,
                    onNewScan = { nav.navigate("new") },
                    onOpenScan = { id -> nav.navigate("detail/$id") },
                    onOpenAccount = { nav.navigate("account") },
                )
            }
        }
        composable("new") {
            ContentScreen {
                // Each start callback writes the draft to the container before navigating, because
                // the target screens receive only the container. Photo picking also stores the
                // URIs.
                NewScanScreen(
                    onBack = { nav.popBackStack() },
                    onStartCapture = { draft ->
                        container.pendingDraft = draft
                        nav.navigate("capture")
                    },
                    onStartArCapture = { draft ->
                        container.pendingDraft = draft
                        nav.navigate("ar-capture")
                    },
                    onPhotosPicked = { draft, uris ->
                        container.pendingDraft = draft
                        container.pendingPhotoUris = uris
                        nav.navigate("photo-upload")
                    },
                )
            }
        }
        // Not wrapped in ContentScreen, so this screen gets no background surface or system-bar
        // padding from here.
        composable("capture") {
            CaptureScreen(
                container = container,
                onClose = { nav.popBackStack() },
                onUploaded = { id -> nav.navigate("detail/$id") { popUpTo("home") } },
            )
        }
        composable("ar-capture") {
            ARGuidedCaptureScreen(
                container = container,
                onBack = { nav.popBackStack() },
                onFinished = { id -> nav.navigate("detail/$id") { popUpTo("home") } },
            )
        }
        composable("photo-upload") {
            PhotoUploadScreen(
                container = container,
                onClose = { nav.popBackStack() },
                onUploaded = { id -> nav.navigate("detail/$id") { popUpTo("home") } },
            )
        }
        // The id is taken from the path as a string. If it is missing, the route returns early and
        // draws nothing.
        composable("detail/{scanId}",
            arguments = listOf(navArgument("scanId") { type = NavType.StringType }),
        ) { backStack ->
            val scanId = backStack.arguments?.getString("scanId") ?: return@composable
            ContentScreen {
                ScanDetailScreen(
                    container = container,
                    scanId = scanId,
                    onBack = { nav.popBackStack() },
                    onDeleted = { nav.popBackStack("home", inclusive = false) },
                )
            }
        }
        composable("account") {
            ContentScreen {
                AccountScreen(
                    auth = container.auth,
                    avatarStore = container.avatarStore,
                    onBack = { nav.popBackStack() },
                    onOpenManage = { nav.navigate("account-manage") },
                    onOpenTheme = { nav.navigate("aussehen") },
                    onOpenAbout = { nav.navigate("about") },
                    onOpenFeedback = { nav.navigate("feedback") },
                )
            }
        }
        composable("account-manage") {
            ContentScreen {
                AccountManageScreen(
                    auth = container.auth,
                    onBack = { nav.popBackStack() },
                )
            }
        }
        // This route string must match the one used in onOpenTheme above.
        composable("aussehen") {
            ContentScreen {
                ManaAppearanceScreen(
                    themeStore = container.themeStore,
                    onBack = { nav.popBackStack() },
                )
            }
        }
        composable("about") {
            ContentScreen {
                AboutScreen(onBack = { nav.popBackStack() })
            }
        }
        composable("feedback") {
            ContentScreen {
                FeedbackScreen(
                    client = container.feedback,
                    auth = container.auth,
                    onBack = { nav.popBackStack() },
                )
            }
        }
    }
}
