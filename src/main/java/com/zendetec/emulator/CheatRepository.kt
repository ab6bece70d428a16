package com.zendetec.emulator

import org.json.JSONArray

/** Leitura dos cheats de um jogo, do arquivo JSON guardado pelo [SaveStore].
 *  Arquivo ausente ou ilegível dá lista vazia. */
class CheatRepository(private val store: SaveStore) {

    fun loadCheats(gameName: String): List<CheatCode> {
        val file = store.cheatFile(gameName)
        if (!file.isFile) return emptyList()
        return runCatching {
            // Expects a JSON array with one object per cheat, each holding id, title, code and
            // enabled.
            val json = JSONArray(file.readText())
            (0 until json.length()).map { index ->
                val entry = json.getJSONObject(index)
                CheatCode(
                    id = entry.getString("id"),
                    title = entry.optString("title"),
                    code = entry.getString("code"),
                    enabled = entry.optBoolean("enabled", false),
                )
            }
        }.getOrDefault(emptyList())
    }
}
