package com.altatix.cache

import java.nio.file.Path

/** Named, versioned [DiskSpace]s under one [folder]. */
class DiskCache(private val folder: Path) {
    /** The space [name], its entries unread for the policy's idle time removed as it opens. */
    fun space(name: String, version: Int, policy: DiskPolicy): DiskSpace =
        DiskSpace(folder.resolve(name), name, version, policy).also { it.sweep() }
}
