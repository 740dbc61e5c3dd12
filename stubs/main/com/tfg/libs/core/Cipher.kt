// Stand-in for the outside core library's Cipher (com.tfg.libs.core), which can't be had here. It
// decodes nothing: the text comes back as it was given.
package com.tfg.libs.core

object Cipher {
    @JvmStatic
    fun decrypt(text: String): String = text
}
