package com.valvorio.android

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Polymorphic dispatcher: routes the wire `{"type": "<discriminator>", ...}` to
 * the right `KoahOnClickAction` subtype. Survey is the only recognized type;
 * anything else maps to Unknown.
 */
object KoahOnClickActionSerializer :
    JsonContentPolymorphicSerializer<KoahOnClickAction>(KoahOnClickAction::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<KoahOnClickAction> {
        // Throws when the action is not a JSON object or its type is an object or array.
        val type = element.jsonObject["type"]
            ?.jsonPrimitive
            ?.contentOrNull
        // Exact, case-sensitive match; a missing or null type decodes as Unknown rather than
        // failing.
        return when (type) {
            "survey" -> KoahOnClickAction.Survey.serializer()
            else -> KoahOnClickAction.Unknown.serializer()
        }
    }
}
