package com.altatix.dashboard

import com.altatix.codemap.CodeMap
import com.altatix.codemap.PathRules
import com.altatix.sourceparser.Language
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Where a file stands in the map: its module, its category and the layer it belongs to,
 * remembered per path.
 */
class Places(private val map: CodeMap) {
  /** Layer names by id. */
  private val layerNames: Map<String, String> = map.layers().associate { it.id to it.name }

  /**
   * Entries are never removed, so a path's answer is fixed the first time it is asked.
   */
  private val modules = ConcurrentHashMap<String, String>()

  private val categories = ConcurrentHashMap<String, String>()

  private val layers = ConcurrentHashMap<String, String>()

  /** The module the map gives a file, or the one the path rules give it. */
  fun module(path: String): String =
      modules.getOrPut(path) { map.files[path]?.module ?: PathRules.moduleOf(path, map.modules) }

  /** The name a module goes by. */
  fun moduleLabel(module: String): String = map.moduleLabel(module)

  /** The category a path falls in, from the map's answer when it has one. */
  fun category(path: String): String =
      categories.getOrPut(path) {
        map.files[path]?.category ?: PathRules.category(path, Language.isCode(path))
      }

  /** The layer a path falls in, from the map's classification when it has one. */
  fun layer(path: String): String =
      layers.getOrPut(path) {
        // The fallback reuses category(path), so that answer is computed and cached once for both
        // questions.
        map.files[path]?.let { file -> map.layerOf(file) }
            ?: PathRules.layerOf(path, category(path))
      }

  /** The reader's name for a layer: what the map had to say about it, when it had anything. */
  fun layerLabel(layer: String): String =
      layerNames[layer] ?: map.namedLayers.firstOrNull { it.id == layer }?.name
          ?: PathRules.layer(layer)?.name ?: layer

  companion object {
    /**
     * Holds a single instance, and maps are compared by identity, so an equal but distinct map
     * gets a fresh Places that replaces it. Racing callers may each build one, and the later set
     * wins.
     */
    private val last = AtomicReference<Places?>()

    /** The last instance made, when it was made for this very map; otherwise a new one. */
    fun of(map: CodeMap): Places = last.get()?.takeIf { it.map === map } ?: Places(map).also(last::set)
  }
}
