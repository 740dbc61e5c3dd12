// Stand-in for Play services' instance-ID service, as a Firebase component providing
// FirebaseInstanceIdInternal, to which FirebaseMessaging.getToken() hands over. On a device Play
// services issues the push token; this one issues a token for the install and keeps it.
package com.beltatia.standins

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class InstanceIdStandIn(context: Context) : FirebaseInstanceIdInternal {
    private val prefs = context.getSharedPreferences("instance-id-stand-in", Context.MODE_PRIVATE)
    private val listeners = mutableListOf<FirebaseInstanceIdInternal.NewTokenListener>()

    override fun getId(): String = getOrMake("id")

    @Synchronized
    override fun getToken(): String {
        prefs.getString("token", null)?.let { return it }
        val token = "${getId()}:${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString("token", token).apply()
        listeners.forEach { it.onNewToken(token) }
        return token
    }

    /**
     * Completes at once from the stored token, where Play services fetches a token in the
     * background and completes the task later.
     */
    override fun getTokenTask(): Task<String> = Tasks.forResult(token)

    @Synchronized
    override fun deleteToken(senderId: String, scope: String) {
        // senderId and scope are ignored: the one stored token goes whatever pair is named, where
        // Play services deletes only the token for that pair.
        prefs.edit().remove("token").apply()
    }

    @Synchronized
    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
        listeners.add(listener)
    }

    @Synchronized
    private fun getOrMake(key: String): String =
        prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }

    class Registrar : ComponentRegistrar {
        override fun getComponents(): List<Component<*>> = listOf(
            Component.builder(FirebaseInstanceIdInternal::class.java)
                .add(Dependency.required(Context::class.java))
                .factory { InstanceIdStandIn(it.get(Context::class.java)) }
                .build()
        )
    }

    companion object {
        /** The host app's part: lists the Firebase registrars as the merged manifest would and initializes Firebase. */
        fun startFirebase(app: Application, appId: String, senderId: String): FirebaseApp {
            val registrars = listOf(
                "com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar",
                Registrar::class.java.name
            )
            shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = app.packageName
                name = "com.google.firebase.components.ComponentDiscoveryService"
                metaData = Bundle().apply {
                    registrars.forEach { putString("com.google.firebase.components:$it", "com.google.firebase.components.ComponentRegistrar") }
                }
            })
            val options = FirebaseOptions.Builder().setApplicationId(appId).setGcmSenderId(senderId).build()
            return FirebaseApp.initializeApp(app, options)!!
        }
    }
}
