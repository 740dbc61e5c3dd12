// The example: Unity's part, run under Robolectric as the Android host. It starts the stand-ins,
// plays the Unity activity and runs the script named by -Dexample.script, one host call a line
// (see the README), printing each line behind "> " and what came back under it.
import android.app.Activity
import android.os.Looper
import com.beltatia.platform.services.remoteconfig.RemoteConfigUrl
import com.beltatia.platform_unity.services.androidnotifications.DeviceTokenRetriever
import com.beltatia.platform_unity.services.purchases.BillingBuilderFactory
import com.beltatia.platform_unity.services.purchases.BillingWrapper
import com.beltatia.standins.InstanceIdStandIn
import com.beltatia.standins.PlayStoreStandIn
import com.beltatia.standins.ServerStandIn
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    private val app = RuntimeEnvironment.getApplication()
    private val store = PlayStoreStandIn(app).install()
    /**
     * The device-token callback adds here while run() prints and clears it; a copy-on-write list
     * iterates a snapshot, so an add during forEach does not break it.
     */
    private val tokens = CopyOnWriteArrayList<String>()
    /**
     * Set first thing in run(); call() and settle() both use it, so neither may run earlier.
     */
    private lateinit var activity: Activity

    @Test
    fun run() = ServerStandIn().pointAtThis().use { server ->
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no property the run fails here, before any call.
        val script = File(System.getProperty("example.script") ?: error("give -Dexample.script=FILE"))
        // Text after '#' is dropped and blank lines skipped, so "restorePurchases  # again"
        // becomes "restorePurchases".
        for (line in script.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            // Split on runs of whitespace: words[0] names the call, the rest are its arguments by
            // position.
            val value = call(line.split(Regex("\\s+")))
            // Results print only after settle, so work the call started has had time to come back.
            settle(server)
            value?.forEach { println(it) }
            // Cleared after each line, so every line shows only the tokens that arrived during it.
            tokens.forEach { println("token: $it") }
            tokens.clear()
        }
    }

    private fun call(words: List<String>): List<String>? {
        // "-" stands for an empty list; otherwise "a,b" gives [a, b].
        fun list(i: Int) = words[i].takeIf { it != "-" }?.split(',').orEmpty()
        // Each item splits at its first '=': "k=v=w" gives k to "v=w", a bare "x" gives x to x,
        // and a repeated key keeps its last value.
        fun map(i: Int) = list(i).associate { it.substringBefore('=') to it.substringAfter('=') }
        // A missing argument throws and ends the run; for store, words from the sixth on are
        // rejoined with single spaces.
        when (words[0]) {
            "store" -> store.addProduct(words[1], words[2], words[3], words[4], words.drop(5).joinToString(" "))
            "firebase" -> InstanceIdStandIn.startFirebase(app, words[1], words[2])
            "init" -> BillingWrapper.init(
                activity, list(1).toTypedArray(), list(2).toTypedArray(), list(3).toTypedArray(),
                BillingBuilderFactory.customPayload, words[4].toBoolean(), words[5]
            )
            "setCustomPayload" -> BillingWrapper.setCustomPayload(map(1))
            "setCustomPlayerId" -> BillingWrapper.setCustomPlayerId(words[1])
            "requestProducts" -> BillingWrapper.requestProducts()
            "getProductsList" -> return listOf("=> " + BillingWrapper.getProductsList())
            "buyProduct" -> BillingWrapper.buyProduct(activity, words[1], words[2])
            "buySubscription" -> BillingWrapper.buySubscription(activity, words[1], words[2], words.getOrNull(3))
            "restorePurchases" -> BillingWrapper.restorePurchases()
            "finishTransaction" -> BillingWrapper.finishTransaction(words[1], words[2].toBoolean())
            "updateDeviceToken" -> {
                // The callback is set before updateDeviceToken, so a token it delivers lands in
                // tokens.
                DeviceTokenRetriever.getDeviceTokenRetrieverImpl(app).apply { setTokenRetrievedCallback { tokens.add(it) } }
                    .updateDeviceToken()
                // Every log line under this tag is returned as a warning.
                return ShadowLog.getLogsForTag("UnityNotifications").map { "warning: ${it.msg}" }
            }
            "remoteConfigUrl" -> return listOf(RemoteConfigUrl.get(app, map(2), words[1].toBoolean()), RemoteConfigUrl.get()).map { "=> $it" }
            "authProperty" -> return listOf("=> " + RemoteConfigUrl.getAuthProperty(words[1].toBoolean()))
            else -> error("unknown call ${words[0]}")
        }
        // Null means nothing to print under the line.
        return null
    }

    /** Waits until nothing has reached Unity, the servers or the callback for a while; hands on purchase screens. */
    private fun settle(server: ServerStandIn) {
        // Any change in these four counts counts as activity.
        fun state() = listOf(UnityPlayer.messages.size, server.receipts.size, server.events.size, tokens.size)
        var last = state()
        var quietSince = System.currentTimeMillis()
        // A hard cap of 20 s, so steady activity cannot hold settle for ever.
        val deadline = quietSince + 20_000
        // Leaves after 700 ms without change: a change at 100 ms keeps it going until at least 800
        // ms.
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 700) {
            shadowOf(Looper.getMainLooper()).idle()
            // A purchase screen the store completes also restarts the quiet time.
            if (store.completePurchaseFlow(activity) || state() != last) {
                last = state()
                quietSince = System.currentTimeMillis()
            }
            // Gives the server and other threads time between rounds.
            Thread.sleep(20)
        }
    }
}
