package com.zendetec.desktop

import java.io.File
import java.nio.file.Files

/** The data folder (-Dperfect.data) of every test in this JVM: a temp folder unless the run names one.
 *  Read it before the first use of [DataDirectory], which fixes the folder for the process. */
object TestData {
    /**
     * Setting the property makes every later read in this JVM see the same folder.
     */
    val dir: File = File(System.getProperty("perfect.data")
        ?: Files.createTempDirectory("perfect-data").toString().also { System.setProperty("perfect.data", it) })
}
