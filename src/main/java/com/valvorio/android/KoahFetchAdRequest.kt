/*
 * Defines the serializable body of an ad fetch request; the ALWAYS encode-default setting makes
 * conversationId appear in the output even when it keeps its null default.
 */
package com.valvorio.android

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@Serializable
public data class KoahFetchAdRequest(
  val query: String,
  val queryResponse: String,
  val adType: String,
  val messageId: String,

  @ExperimentalSerializationApi
  @EncodeDefault(EncodeDefault.Mode.ALWAYS)
  val conversationId: String? = null,
)
