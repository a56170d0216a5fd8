// Starts both stand-ins of this folder on 127.0.0.1 and points the app's service URL settings
// (the system properties rundum.authUrl and rundum.splatUrl) at them.
package ev.mana.stubs

object StandIns {
    val auth = ManaAuthStandIn()
    val scans = ScanServerStandIn(auth)

    /** Call before the app starts: AppContainer reads the settings when it is made. */
    fun start() {
        System.setProperty("rundum.authUrl", auth.url)
        System.setProperty("rundum.splatUrl", scans.url)
    }
}
