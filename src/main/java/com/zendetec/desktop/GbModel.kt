package com.zendetec.desktop

/**
 * Modelo de Game Boy emulado. `label` identifica o rótulo exibido;
 * `coreValue` é o valor passado ao núcleo, nulo em AUTO.
 */
enum class GbModel(val label: Int, val coreValue: String?) {
    AUTO(598, null),
    GBC(599, "GBC"),
    GB(600, "GB"),
    SGB(601, "SGB"),
    GBA(602, "GBA"),
}
