package com.altatix.codemap

/**
 * The map of an open folder's files: each file's category, language, lines, module and fan-in,
 * the links between files from imports, and the layers. [snapshot] changes when the files change.
 */
class CodeMap(
    val snapshot: String,
    val files: Map<String, FileEntry>,
    val fileLinks: List<Link>,
) {
    data class FileEntry(
        val path: String,
        val category: String,
        val language: String?,
        val lines: Int,
        val module: String,
        val fanIn: Int,
    )

    data class Layer(val id: String, val name: String)

    data class Link(val from: String, val to: String)

    /** The module ids, folders with no slashes at either end ("" for the root). */
    val modules: Set<String> by lazy { files.values.mapTo(HashSet()) { it.module } }

    /** For a path, the links into it. */
    val incoming: Map<String, List<Link>> by lazy { fileLinks.groupBy { it.to } }

    /** Layers named by this map. */
    val namedLayers: List<Layer> = emptyList()

    fun layers(): List<Layer> {
        val present = files.values.mapTo(HashSet()) { layerOf(it) }
        return PathRules.LAYERS.filter { it.id in present }
    }

    fun layerOf(file: FileEntry): String? = PathRules.layerOf(file.path, file.category)

    fun moduleLabel(module: String): String = if (module.isEmpty()) "(root)" else module.substringAfterLast('/')
}
