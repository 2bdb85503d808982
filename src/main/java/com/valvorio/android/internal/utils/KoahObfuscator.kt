package com.valvorio.android.internal.utils

import android.util.Base64
import java.security.MessageDigest

/**
 * Utility for obfuscating sensitive data in the SDK.
 * Uses XOR with a key derived from fixed seeds.
 */
internal object KoahObfuscator {
    // Obfuscation seeds - spread across multiple constants
    private const val seedPart1 = "k0aH"
    private const val seedPart2 = "L4b5"
    private const val seedPart3 = "_SDK"
    private const val seedPart4 = "#2024"
    
    // Generate XOR key from seeds using a deterministic algorithm
    private val xorKey: ByteArray by lazy {
        val seed = "$seedPart1$seedPart2$seedPart3$seedPart4"
        // Use a SHA-256 hash of the seed as the key
        val digest = MessageDigest.getInstance("SHA-256")
        digest.digest(seed.toByteArray(Charsets.UTF_8))
    }
    
    /**
     * Obfuscates a string using XOR with the key
     */
    fun obfuscate(input: String): String {
        // Empty input is returned as is rather than encoded.
        if (input.isEmpty()) return input
        val bytes = input.toByteArray(Charsets.UTF_8)
        val obfuscated = ByteArray(bytes.size)
        for (i in bytes.indices) {
            obfuscated[i] = (bytes[i].toInt() xor xorKey[i % xorKey.size].toInt()).toByte()
        }
        // Base64 without padding and without newlines
        return Base64.encodeToString(obfuscated, Base64.NO_WRAP or Base64.NO_PADDING)
    }
    
    /**
     * Deobfuscates a string (reverses XOR)
     */
    fun deobfuscate(input: String): String {
        if (input.isEmpty()) return input
        // Same flags as used by obfuscate
        val bytes = Base64.decode(input, Base64.NO_WRAP or Base64.NO_PADDING)
        val deobfuscated = ByteArray(bytes.size)
        for (i in bytes.indices) {
            deobfuscated[i] = (bytes[i].toInt() xor xorKey[i % xorKey.size].toInt()).toByte()
        }
        return String(deobfuscated, Charsets.UTF_8)
    }
}
