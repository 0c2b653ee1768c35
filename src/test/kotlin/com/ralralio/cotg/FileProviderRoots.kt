package com.ralralio.cotg

import androidx.core.content.FileProvider

/** FileProvider keeps the roots it resolved in a static map, while each test has new data directories. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
