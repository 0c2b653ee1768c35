package com.ralralio.cotg.remote

// Maps an index to the UTF-16 code of the char at index + offset.
internal class CharAtOffset(
    private val str: CharArray,
    private val offset: Int
) : (Int) -> Int {
    /**
     * index + offset must lie within str, or indexing throws.
     */
    override fun invoke(index: Int): Int = str[index + offset].code
}
