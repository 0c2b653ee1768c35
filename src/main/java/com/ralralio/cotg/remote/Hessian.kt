/*
 * Reads and writes the Hessian binary call format over Java data streams. readResponse checks the
 * reply header, skips header entries, turns a fault into a thrown exception and passes the result
 * tag to readValue. readValue dispatches on a one-byte tag and recurses through readMap,
 * readString and itself for nested maps and lists. On the write side, writeValue picks a tag from
 * the value's runtime type, recursing through writeList for arrays and collections and through
 * writeCharArray for text. Readers take a tag the caller has already consumed, so each caller
 * reads the tag byte first and passes it in.
 */
package com.ralralio.cotg.remote

import android.nfc.FormatException
import android.os.RemoteException
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Date

/**
 * A Hessian serialization protocol decoder and encoder.
 * This implementation is lightweight and minimal.
 */
object Hessian {
    /**
     * Expects the bytes 'r', 1, 0 first; anything else throws RemoteException before the body is
     * read. Whatever errorHandler returns for a fault is thrown, so it must return an Exception.
     */
    fun readResponse(`is`: DataInputStream, errorHandler: (String) -> Any?): Any? {
        val code = `is`.readUnsignedByte()
        val major = `is`.readUnsignedByte()
        val minor = `is`.readUnsignedByte()
        if (code != 'r'.code || major != 1 || minor != 0) throw RemoteException("Invalid response from server")
        var tag = `is`.readUnsignedByte()
        // Each 'H' header is a name string followed by one tagged value, and both are read and
        // dropped.
        while (tag == 'H'.code) {
            readString(`is`)
            readValue(`is`, `is`.readUnsignedByte())
            tag = `is`.readUnsignedByte()
        }
        if (tag == 'f'.code) {
            // A fault body is a map whose first tag is read here; only its "message" entry is
            // used.
            val tokens = readMap(`is`, `is`.readUnsignedByte())
            val message = (tokens["message"] as? String) ?: "Unknown error"
            throw errorHandler(message) as Exception
        }
        val result = readValue(`is`, tag)
        return result
    }

    @Throws(IOException::class)
    fun readMap(`is`: DataInputStream, tag: Int): HashMap<Any?, Any?> {
        val map = HashMap<Any?, Any?>()
        var nextTag = tag
        // Pairs are read until the 'z' end tag, and a repeated key keeps the value read last.
        while (nextTag != 'z'.code) {
            val key = readValue(`is`, nextTag)
            val value = readValue(`is`, `is`.readUnsignedByte())
            map[key] = value
            nextTag = `is`.readUnsignedByte()
        }
        return map
    }

    @Throws(IOException::class)
    fun readValue(`is`: DataInputStream, tag: Int): Any? {
        var tag = tag
        when (tag) {
            'B'.code -> {
                val buf = ByteArray(`is`.readUnsignedShort())
                `is`.readFully(buf)
                return buf
            }

            'b'.code -> {
                // Chunked binary: 'b' chunks of up to 65535 bytes are appended in order and a
                // closing 'B' chunk ends the sequence, as writeValue produces for arrays longer
                // than 0x7fff bytes.
                val buffer = ByteArrayOutputStream()
                var buf = ByteArray(`is`.readUnsignedShort())
                `is`.readFully(buf)
                buffer.write(buf)
                tag = `is`.readUnsignedByte()
                while (tag == 'b'.code) {
                    buf = ByteArray(`is`.readUnsignedShort())
                    `is`.readFully(buf)
                    buffer.write(buf)
                    tag = `is`.readUnsignedByte()
                }
                if (tag == 'B'.code) {
                    buf = ByteArray(`is`.readUnsignedShort())
                    `is`.readFully(buf)
                    buffer.write(buf)
                }
                return buffer.toByteArray()
            }

            'D'.code -> return java.lang.Double.longBitsToDouble(`is`.readLong())
            'M'.code -> {
                tag = `is`.readUnsignedByte()
                if (tag == 't'.code) { // type - skip
                    readString(`is`)
                    tag = `is`.readUnsignedByte()
                }
                return readMap(`is`, tag)
            }

            'N'.code -> return null
            's'.code, 'x'.code -> {
                val builder = StringBuilder(readString(`is`))
                tag = `is`.readUnsignedByte()
                while (tag == 's'.code) {
                    builder.append(readString(`is`))
                    tag = `is`.readUnsignedByte()
                }
                if (tag == 'S'.code) builder.append(readString(`is`))
                return builder.toString()
            }

            'S'.code -> return readString(`is`)
            'T'.code -> return true
            'F'.code -> return false
            'd'.code -> return Date(`is`.readLong())
            'I'.code -> return `is`.readInt()
            'L'.code -> return `is`.readLong()
            'V'.code -> {
                tag = `is`.readUnsignedByte()
                if (tag == 't'.code) {
                    readString(`is`) // type - skip
                    tag = `is`.readUnsignedByte()
                }
                // Without an 'l' prefix the length stays 0 and the 'z' loop reads every element.
                // With one, e.g. length 2, the for loop reads two elements, each followed by its
                // next tag, so the while loop then sees 'z' at once.
                var length = 0
                if (tag == 'l'.code) {
                    length = `is`.readInt()
                    tag = `is`.readUnsignedByte()
                }

                val array: MutableList<Any?> = ArrayList()
                for (index in 0 until length) {
                    val value = readValue(`is`, tag)
                    array.add(value)
                    tag = `is`.readUnsignedByte()
                }
                while (tag != 'z'.code) {
                    array.add(readValue(`is`, tag))
                    tag = `is`.readUnsignedByte()
                }
                return array
            }

            'X'.code -> return readString(`is`)
            else -> return null
        }
    }

    @Throws(IOException::class)
    fun readString(`is`: DataInputStream): String {
        // The prefix counts characters, not bytes: each pass reads a one-, two- or three-byte
        // sequence and appends one char, e.g. 0xC3 0xA9 gives (3 shl 6) + 0x29 = 0xE9. A lead byte
        // of any other form throws FormatException.
        val length = `is`.readUnsignedShort()
        val builder = StringBuilder(length)
        for (index in 0..<length) {
            var value = `is`.readUnsignedByte()
            if (value >= 0x80) {
                if ((value and 0xe0) == 0xc0) {
                    val value2 = `is`.readUnsignedByte()
                    value = (value and 0x1f shl 6) + (value2 and 0x3f)
                } else if ((value and 0xf0) == 0xe0) {
                    val value2 = `is`.readUnsignedByte()
                    val value3 = `is`.readUnsignedByte()
                    value = (value and 0xf shl 12) + (value2 and 0x3f shl 6) + (value3 and 0x3f)
                } else throw FormatException("Bad string encoding")
            }
            builder.append(value.toChar())
        }
        return builder.toString()
    }

    @Throws(IOException::class)
    fun writeList(os: DataOutputStream, collection: Collection<*>) {
        // Always length-prefixed: 'V', 'l', the element count, each element through writeValue,
        // then 'z'.
        os.writeByte('V'.code)
        os.writeByte('l'.code)
        os.writeInt(collection.size)
        for (item in collection) {
            writeValue(os, item)
        }
        os.writeByte('z'.code)
    }

    @Throws(IOException::class)
    fun writeValue(os: DataOutputStream, value: Any?) {
        if (value == null) {
            os.writeByte('N'.code)
        } else if (value is String) {
            val str = value.toCharArray()
            var offset = 0
            var length = str.size
            // Text is split into 's' chunks of at most 0x7fff chars, and a chunk that would end on
            // a high surrogate is cut one char short so the pair stays together. For 40000 chars
            // this writes an 's' chunk of 32767 and an 'S' chunk of 7233.
            while (length > 0x7fff) {
                var len = 0x7fff
                if ((str[offset + len - 1].code and 0xfc00) == 0xd800) len -= 1
                os.writeByte('s'.code)
                os.writeShort(len)
                writeCharArray(os, str, offset, len)
                offset += len
                length -= len
            }
            os.writeByte('S'.code)
            os.writeShort(length)
            writeCharArray(os, str, offset, length)
        } else if (value is Int) {
            os.writeByte('I'.code)
            os.writeInt(value)
        } else if (value is Date) {
            os.writeByte('d'.code)
            os.writeLong(value.time)
        } else if (value is Long) {
            os.writeByte('L'.code)
            os.writeLong(value)
        } else if (value is Boolean) {
            os.writeByte(if (value) 'T'.code else 'F'.code)
        } else if (value is Byte) {
            // Byte and Short go out as 32-bit 'I' values, and Float below is widened to a 64-bit
            // 'D' value.
            os.writeByte('I'.code)
            os.writeInt(value.toInt())
        } else if (value is Short) {
            os.writeByte('I'.code)
            os.writeInt(value.toInt())
        } else if (value is Float) {
            os.writeByte('D'.code)
            os.writeLong(java.lang.Double.doubleToLongBits(value.toDouble()))
        } else if (value is Double) {
            os.writeByte('D'.code)
            os.writeLong(java.lang.Double.doubleToLongBits(value))
        } else if (value is ByteArray) {
            var offset = 0
            var length = value.size
            // Same chunking as text, counted in bytes: 70000 bytes give two 'b' chunks of 32767
            // and a 'B' chunk of 4466, which the 'b' branch of readValue joins back together.
            while (length > 0x7fff) {
                os.writeByte('b'.code)
                os.writeShort(0x7fff)
                os.write(value, offset, 0x7fff)
                offset += 0x7fff
                length -= 0x7fff
            }
            os.writeByte('B'.code)
            os.writeShort(length)
            os.write(value, offset, length)
        } else if (value is IntArray) {
            val intArray = value
            os.writeByte('V'.code)
            os.writeByte('t'.code)
            // The list carries the type string "[int", written as a 2-byte length and its bytes,
            // before the 'l' count.
            val type = "[int".toByteArray()
            os.writeShort(type.size)
            os.write(type)
            os.writeByte('l'.code)
            os.writeInt(intArray.size)
            for (num in intArray) {
                os.writeByte('I'.code)
                os.writeInt(num)
            }
            os.writeByte('z'.code)
        } else if (value is Array<*>) {
            writeList(os, listOf(*value))
        } else if (value is Map<*, *>) {
            val map = value
            os.writeByte('M'.code)
            // The 't' tag with two zero bytes is a type string of length 0, which the 'M' branch
            // of readValue reads and skips.
            os.writeByte('t'.code)
            os.writeByte(0) // type
            os.writeByte(0)
            for ((key, value1) in map.entries) {
                writeValue(os, key)
                writeValue(os, value1)
            }
            os.writeByte('z'.code)
        } else if (value is Collection<*>) {
            writeList(os, value)
        } else throw FormatException("Object serialization is not supported")
    }

    /**
     * Encodes each UTF-16 char on its own in one to three bytes, so a surrogate pair becomes two
     * three-byte sequences; e.g. 0xE9 becomes 0xC3 0xA9, which readString reverses.
     */
    @Throws(IOException::class)
    fun writeCharArray(os: DataOutputStream, chars: CharArray, offset: Int, length: Int) {
        (0..<length).asSequence().map { chars[offset + it].code }.forEach {
            if (it < 0x80) {
                os.writeByte(it)
            } else if (it < 0x800) {
                os.write(((it shr 6) and 0x1f) + 0xc0)
                os.write((it and 0x3f) + 0x80)
            } else {
                os.write(((it shr 12) and 0xf) + 0xe0)
                os.write(((it shr 6) and 0x3f) + 0x80)
                os.write((it and 0x3f) + 0x80)
            }
        }
    }
}
