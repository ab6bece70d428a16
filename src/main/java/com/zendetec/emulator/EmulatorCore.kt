package com.zendetec.emulator

/**
 * Contrato de um core de emulação por trás de uma interface neutra de
 * vídeo/áudio/input.
 */
interface EmulatorCore {
    /** Avança um frame e escreve a imagem em [pixels]. */
    fun runFrame(pixels: IntArray): Boolean

    /** Define o bitmask dos botões pressionados. */
    fun setKeys(mask: Int)

    /** Drena o áudio acumulado para [samples]; retorna quantas amostras
     *  foram escritas. */
    fun drainAudio(samples: ShortArray): Int

    /** Duração de um frame em nanossegundos. */
    fun frameDurationNanos(): Long

    /** Taxa de amostragem do áudio entregue por [drainAudio]. */
    fun audioSampleRate(): Int

    /** Estado serializado do core, usado por save-states e slots. */
    fun saveState(): ByteArray?

    /** Restaura estado. */
    fun loadState(state: ByteArray): Boolean

    /** Memória de bateria (SRAM) atual para persistir. `null` = core sem bateria. */
    fun saveBattery(): ByteArray?

    /** Reinicia o emulador. false = core sem reset. */
    fun reset(): Boolean

    /** Aplica os códigos e devolve, por índice de [codes], se o core o aplicou. */
    fun setCheats(codes: List<String>): BooleanArray

    /**
     * Frees the core; no other method should be called on it afterwards.
     */
    fun close()
}
