// Stand-in for Unity's side of UnitySendMessage (com.unity3d.player.UnityPlayer): prints each
// message and keeps it, in order, for the example and the tests to read.
package com.unity3d.player

import java.util.concurrent.CopyOnWriteArrayList

object UnityPlayer {
    data class Message(val gameObject: String, val method: String, val message: String)

    @JvmField
    val messages = CopyOnWriteArrayList<Message>()

    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        /**
         * Unlike Unity, no GameObject's method runs; the message is only kept.
         */
        messages.add(Message(gameObject, method, message))
        println("unity: $gameObject.$method $message")
    }
}
