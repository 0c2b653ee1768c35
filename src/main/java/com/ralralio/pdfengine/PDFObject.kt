/*
 * Wraps a value returned by the native engine and tags it with a type code taken from its Kotlin
 * class. Booleans, Ints, Floats, Strings and null are stored directly. Arrays and dictionaries are
 * kept as native Long handles, which item lookups pass back to the engine, and each result is
 * wrapped in a new PDFObject. Wrappers that hold array or dictionary handles release them in
 * finalize. Asking an object for the wrong type returns a null object, zero, an empty sequence or
 * an empty string instead of failing.
 */
package com.ralralio.pdfengine

class PDFObject(val type: Int, val value: Any?) {

  companion object {
    const val TYPE_BOOL = 1
    const val TYPE_INT = 2
    const val TYPE_FLOAT = 3
    const val TYPE_STRING = 4
    const val TYPE_ARRAY = 5
    const val TYPE_DICT = 6
    const val TYPE_NULL = 7

    init {
      System.loadLibrary("c++_shared")
      System.loadLibrary("pdfengine")
      // staticInit is itself a native call, so it can run only after both libraries above are
      // loaded.
      staticInit()
    }

    @JvmStatic
    private external fun staticInit()

    @JvmStatic
    fun arrayItem(obj: PDFObject, handle: Long, index: Int) = obj.getArrayItem(handle, index)

    private fun typeOf(rawValue: Any?): Int {
      return when {
        rawValue == null -> TYPE_NULL
        rawValue is Boolean -> TYPE_BOOL
        rawValue is Int -> TYPE_INT
        rawValue is Float -> TYPE_FLOAT
        rawValue is String -> TYPE_STRING
        // Native handles: the low bit tells arrays from dictionaries
        rawValue is Long -> TYPE_ARRAY + (rawValue and 1).toInt()
        else -> throw RuntimeException("Object has unexpected type")
      }
    }
  }

  constructor(rawValue: Any?) : this(typeOf(rawValue), rawValue)

  private external fun getArrayCount(handle: Long): Int
  private external fun getArrayItem(handle: Long, index: Int): Any?
  private external fun getDictItem(handle: Long, key: String?): Any?
  private external fun releaseObject(handle: Long)

  fun getItem(index: Int): PDFObject {
    return when (type) {
      TYPE_ARRAY -> PDFObject(getArrayItem(value as Long, index))
      // Dictionaries are looked up by the decimal text of the index, so index 3 reads key "3".
      TYPE_DICT -> PDFObject(getDictItem(value as Long, index.toString()))
      else -> PDFObject(TYPE_NULL, null)
    }
  }

  operator fun get(name: String): PDFObject {
    return when (type) {
      TYPE_ARRAY -> {
        // A non-numeric name on an array, such as "x", gives a null object, while "2" reads item
        // 2.
        val index = name.toIntOrNull()
        if (index == null) {
          PDFObject(TYPE_NULL, null)
        } else {
          PDFObject(getArrayItem(value as Long, index))
        }
      }
      TYPE_DICT -> PDFObject(getDictItem(value as Long, name))
      else -> PDFObject(TYPE_NULL, null)
    }
  }

  fun size(): Int {
    return if (type == TYPE_ARRAY) {
      getArrayCount(value as Long)
    } else {
      0
    }
  }

  fun arrayItems(): Sequence<PDFObject> {
    if (type == TYPE_ARRAY) {
      // The count is read once, when the sequence is built; each item is fetched from native code
      // only as the sequence is iterated.
      return (0 until size()).asSequence().map { PDFObject(arrayItem(this, value as Long, it)) }
    }
    return emptySequence()
  }

  override fun equals(other: Any?): Boolean {
    if (other is PDFObject) {
      return (type == other.type) && (value == other.value)
    }
    // Against anything that is not a PDFObject, only the raw value is compared, so a TYPE_INT
    // object holding 5 equals the Int 5.
    return value == other
  }

  val asFloat: Float
    get() {
      return when (type) {
        TYPE_INT -> (value as Int).toFloat()
        TYPE_FLOAT -> (value as Float)
        else -> 0f
      }
    }

  val asInt: Int
    get() {
      return if (type == TYPE_INT) {
        (value as Int)
      } else {
        0
      }
    }

  override fun hashCode(): Int {
    // The hash uses only the value, which agrees with equals because wrappers that are equal
    // always hold equal values.
    return value?.hashCode() ?: 0
  }

  override fun toString(): String {
    return if (type == TYPE_STRING) {
      value as String
    } else {
      return ""
    }
  }

  protected fun finalize() {
    if (type == TYPE_ARRAY || type == TYPE_DICT) {
      releaseObject(value as Long)
    }
  }
}
