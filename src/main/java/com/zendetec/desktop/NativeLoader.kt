package com.zendetec.desktop

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Carrega, sob demanda e uma vez por processo, as bibliotecas nativas dos núcleos. */
internal object NativeLoader {
    /**
     * Only read and written inside the synchronized loadNative, so a plain HashSet is enough; it
     * holds the base name without extension.
     */
    private val loadedLibraries = HashSet<String>()

    private val osName = System.getProperty("os.name")
    private val isWindows = osName.startsWith("Windows", ignoreCase = true)
    private val isMac = osName.startsWith("Mac", ignoreCase = true)

    /**
     * Any architecture other than aarch64/arm64 maps to x64, so other CPUs look for x64 binaries.
     */
    private val arch = System.getProperty("os.arch").let {
        if (it == "aarch64" || it == "arm64") "arm64" else "x64"
    }

    private val platformDir = when {
        isWindows -> "windows-$arch"
        isMac -> "macos-$arch"
        else -> "linux-$arch"
    }

    /**
     * Carrega a biblioteca nativa do núcleo. Procura primeiro no diretório
     * indicado pela propriedade de sistema `perfect.natives`; se o arquivo não
     * estiver lá, extrai o recurso empacotado em
     * `/natives/<plataforma>/<arquivo>` para a pasta de dados.
     */
    @Synchronized
    fun loadNative(baseName: String) {
        if (baseName in loadedLibraries) return

        // Nome do arquivo: <baseName> mais a extensão de biblioteca do SO.
        val libName = baseName + when {
            isWindows -> ".dll"
            isMac -> ".dylib"
            else -> ".so"
        }

        // An override directory wins only when it holds the exact file; otherwise the bundled
        // resource is used.
        val source = System.getProperty("perfect.natives")
            ?.let { File(it, libName) }
            ?.takeIf(File::isFile)
            ?: extractNative(libName)

        System.load(source.absolutePath)
        // Recorded only after System.load returns, so a failed load is retried on the next call.
        loadedLibraries += baseName
    }

    /** Extrai um recurso nativo para a pasta de dados (cacheado por tamanho/hash). */
    private fun extractNative(libName: String): File {
        val resource = "/natives/$platformDir/$libName"
        val bytes = NativeLoader::class.java.getResourceAsStream(resource)?.use(InputStream::readBytes)
            ?: error("Núcleo do emulador não encontrado no app ($resource). Rode native/build-natives.")

        // The folder name is derived from size and content hash, e.g. "natives/1024-305419896", so
        // a changed binary gets a fresh folder and never overwrites a loaded one.
        val dir = File(DataDirectory.dataDir, "natives/${bytes.size}-${bytes.contentHashCode().toUInt()}")
        dir.mkdirs()
        val target = File(dir, libName)
        // A file of the right size in the hash folder is reused without rewriting.
        if (!target.isFile || target.length() != bytes.size.toLong()) {
            // Writing to a temp file and then moving it keeps a half-written library from ever
            // sitting under the final name.
            val temp = Files.createTempFile(dir.toPath(), libName, ".partial")
            Files.write(temp, bytes)
            Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return target
    }
}
