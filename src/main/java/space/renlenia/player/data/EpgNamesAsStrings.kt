/*
 * Decodes the EPG "names" field from whatever JSON shape arrives and builds a string list from the
 * raw element. It reuses the standard list-of-strings serializer for the descriptor, for non-JSON
 * decoders and for all encoding. Non-string primitives become their text, so ["One", 2, null, {}]
 * gives ["One", "2"].
 */
package space.renlenia.player.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Парсит `names` в EPG как список строк: примитивы массива берутся как строки,
 * null и прочие элементы пропускаются; одиночный примитив даёт список из одного элемента.
 */
internal object EpgNamesAsStrings : KSerializer<List<String>> {
    private val fallback = ListSerializer(String.serializer())
    override val descriptor: SerialDescriptor = fallback.descriptor

    override fun deserialize(decoder: Decoder): List<String> {
        // Other formats get the strict list decoding with no leniency.
        val jd = decoder as? JsonDecoder ?: return fallback.deserialize(decoder)
        val el = jd.decodeJsonElement()
        return when (el) {
            is JsonArray -> el.mapNotNull { item ->
                if (item is JsonNull || item !is JsonPrimitive) null else item.content
            }
            is JsonNull -> emptyList()
            is JsonPrimitive -> listOf(el.content)
            else -> emptyList()
        }
    }

    /**
     * Always writes a plain array, so a single string that was read in is written back as a
     * one-element array.
     */
    override fun serialize(encoder: Encoder, value: List<String>) {
        fallback.serialize(encoder, value)
    }
}
