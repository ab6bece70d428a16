package com.zendetec.emulator

import java.io.File
import java.util.Locale

/**
 * Persistência local de saves (SRAM), save-states, slots, cheats e
 * patches em arquivos sob [root].
 */
class SaveStore(private val root: File) {

    fun saveFile(gameName: String) = File(root, "saves/$gameName.sav")
    fun stateFile(gameName: String) = File(root, "states/$gameName.state")

    /** Save pendente de um jogo, nomeado pelo hash da chave normalizada
     *  ([normalizeKey]). */
    fun getPendingSaveFile(displayName: String): File =
        File(root, "pending_saves/${normalizeKey(displayName).hashCode().toUInt()}.sav")

    fun stateDir(gameName: String): File = File(root, "states/$gameName")
    fun slotStateFile(gameName: String, index: Int) = File(stateDir(gameName), "slot_$index.state")
    fun slotThumbnailFile(gameName: String, index: Int) = File(stateDir(gameName), "slot_$index.png")

    /** Cheats do jogo, em JSON (lidos pelo [CheatRepository]). */
    fun cheatFile(gameName: String) = File(root, "cheats/$gameName.json")

    /** Patch opcional da ROM. */
    fun getPatchFile(gameName: String): File = File(root, "patches/$gameName.patch")

    /** Lê o save em disco. `null` se não há save ou a leitura falhou. */
    fun readSave(gameName: String): ByteArray? = saveFile(gameName).takeIf { it.isFile }?.runCatching { readBytes() }?.getOrNull()

    /** Efetiva o save pendente: copia-o para `saves/<saveName>.sav`, apaga
     *  o pendente e descarta o save-state, que já não corresponde ao novo
     *  save. `false` se não há save pendente. */
    fun commitPendingSave(saveName: String, displayName: String): Boolean {
        val pending = getPendingSaveFile(displayName)
        if (!pending.isFile) return false
        // Writes the new save before deleting the pending file, so a failed copy throws and leaves
        // the pending save in place for a retry.
        writeAtomically(saveFile(saveName), pending.readBytes())
        pending.delete()
        // The old save-state would restore RAM that no longer matches the committed save, so it is
        // dropped.
        stateFile(saveName).delete()
        return true
    }

    /** Grava a SRAM e, se [withState], o save-state. Escrita atômica
     *  (via `.partial` + rename), então uma escrita cortada não deixa o
     *  save corrompido. */
    fun saveGame(core: EmulatorCore, gameName: String, withState: Boolean) {
        val state = core.saveState()
        val sram = core.saveBattery()
        // The state is always taken from the core, even when withState is false.
        if (state != null && withState) writeAtomically(stateFile(gameName), state)
        if (sram != null) writeAtomically(saveFile(gameName), sram)
    }

    /** Restaura o save-state salvo. `true` se havia estado e o core o
     *  carregou. */
    fun restoreState(core: EmulatorCore, gameName: String): Boolean =
        loadFrom(core, stateFile(gameName))

    /** Carrega o estado de um slot. */
    fun loadSlot(core: EmulatorCore, gameName: String, index: Int): Boolean =
        loadFrom(core, slotStateFile(gameName, index))

    private fun loadFrom(core: EmulatorCore, file: File): Boolean =
        file.isFile && core.loadState(file.readBytes())

    /**
     * Salva o estado num slot, junto da SRAM atual e, se [renderPng] for
     * dado, da miniatura PNG (falha ao gerar ou gravar a miniatura é
     * ignorada). Retorna `false` sem gravar nada se o core não deu estado.
     */
    fun saveSlot(
        core: EmulatorCore,
        gameName: String,
        index: Int,
        renderPng: (() -> ByteArray)?,
    ): Boolean {
        val state = core.saveState()
        val sram = core.saveBattery()
        // Both values are read before this check, so saveBattery is still called when there is no
        // state to save.
        if (state == null) return false
        writeAtomically(slotStateFile(gameName, index), state)
        if (sram != null) writeAtomically(saveFile(gameName), sram)
        // A failing renderPng or thumbnail write is swallowed here, so the slot still counts as
        // saved.
        if (renderPng != null) runCatching { writeAtomically(slotThumbnailFile(gameName, index), renderPng()) }
        return true
    }

    /**
     * Lista os slots de [range]; slot sem arquivo de estado vem vazio.
     */
    fun listSlots(gameName: String, range: IntRange): List<SlotInfo> = range.map { index ->
        val state = slotStateFile(gameName, index)
        if (state.isFile) {
            val png = slotThumbnailFile(gameName, index).takeIf { it.isFile }
            // lastModified of the state file becomes savedAt, which marks the slot as occupied.
            SlotInfo(index, state.lastModified(), png)
        } else {
            SlotInfo(index, null, null)
        }
    }

    /**
     * Move os arquivos de save/estado/cheats/patches do nome antigo
     * para o novo. Não faz nada se os dois nomes são iguais e não
     * sobrescreve arquivo que já exista com o novo nome.
     */
    fun renameGame(oldName: String, newName: String) {
        if (oldName == newName) return
        val patterns = listOf(
            "saves/%s.sav",
            "states/%s.state",
            "states/%s",
            "cheats/%s.json",
            "patches/%s.patch",
        )
        for (pattern in patterns) {
            val old = File(root, pattern.format(oldName))
            val new = File(root, pattern.format(newName))
            // renameTo's result is ignored, so a failed move leaves the old file in place without
            // an error.
            if (old.exists() && !new.exists()) old.renameTo(new)
        }
    }

    companion object {
        /** Chave de um nome de arquivo: sem extensão, sem espaços nas
         *  pontas e em minúsculas. */
        fun normalizeKey(fileName: String): String =
            fileName.substringBeforeLast('.').trim().lowercase(Locale.ROOT)

        /** Grava [bytes] via `.partial` + `renameTo`. */
        fun writeAtomically(file: File, bytes: ByteArray) {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".partial")
            tmp.writeBytes(bytes)
            // Deletes the target first because renameTo may fail when the destination exists; a
            // crash between delete and rename leaves only the `.partial` file.
            if (file.exists()) file.delete()
            tmp.renameTo(file)
        }
    }
}
