package com.zendetec.desktop

/**
 * Região de emulação do núcleo. `label` identifica o rótulo exibido;
 * `coreValue` é o valor passado ao núcleo, nulo em AUTO.
 */
internal enum class VideoRegion(val label: Int, val coreValue: String?) {
    /**
     * AUTO has no core value, so the core picks the region itself.
     */
    AUTO(618, null),
    NTSC(619, "NTSC"),
    PAL(620, "PAL"),
    DENDY(621, "DENDY"),
}
