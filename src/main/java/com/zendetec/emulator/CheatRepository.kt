package com.zendetec.emulator

import org.a.a_2

/** Leitura dos cheats de um jogo, do arquivo JSON guardado pelo [SaveStore].
 *  Arquivo ausente ou ilegível dá lista vazia. */
class CheatRepository(private val store: SaveStore) {

    fun loadCheats(gameName: String): List<CheatCode> {
        val file = store.cheatFile(gameName)
        if (!file.isFile) return emptyList()
        return runCatching {
            // Expects a JSON array with one object per cheat, each holding id, title, code and
            // enabled.
            val json = a_2(file.readText())
            (0 until json.a()).map { index ->
                val o = json.b(index)
                CheatCode(
                    id = o.c("id"),
                    title = o.h("title"),
                    code = o.c("code"),
                    enabled = o.a("enabled", false),
                )
            }
        }.getOrDefault(emptyList())
    }
}
