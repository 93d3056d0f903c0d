/*
 * Encodes a Date as a decimal string of its epoch milliseconds, so Date(1000) becomes "1000" and
 * back again. deserialize throws NumberFormatException when the string is not a whole number.
 */
package ru.lanneria.radio.newarch.util

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DateSerializer : KSerializer<Date> {

    override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("DateSerializer", PrimitiveKind.STRING)

    override fun deserialize(input: Decoder): Date {
        return Date(input.decodeString().toLong())
    }


    override fun serialize(output: Encoder, obj: Date) {
        output.encodeString(obj.time.toString())
    }
}
