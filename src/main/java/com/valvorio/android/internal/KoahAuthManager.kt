package com.valvorio.android.internal

import com.valvorio.android.KoahConfig
import com.valvorio.android.KoahCustomStorage
import java.util.UUID
import okhttp3.Request

/**
 * Adds the headers that identify the publisher and the visitor to every request. The visitor id is
 * created once and kept in the storage, so it survives app restarts.
 */
internal class KoahAuthManager(
    private val config: KoahConfig,
    private val storage: KoahCustomStorage,
) {
    val visitorId: String by lazy {
        storage.getItem(VISITOR_ID_KEY)?.takeIf { it.isNotEmpty() }
            ?: storage.setItem(VISITOR_ID_KEY, UUID.randomUUID().toString())
    }

    fun addKoahHeaders(builder: Request.Builder): Request.Builder =
        builder
            .header(PUBLISHER_ID_HEADER, config.publisherId)
            .header(VISITOR_ID_HEADER, visitorId)

    companion object {
        const val VISITOR_ID_KEY = "koah_visitor_id"
        const val PUBLISHER_ID_HEADER = "X-Koah-Publisher-Id"
        const val VISITOR_ID_HEADER = "X-Koah-Visitor-Id"
    }
}
