/*
 * Orders files by their name using the default string comparison.
 */
package com.zendetec.desktop

import java.io.File

internal class FileNameComparator : Comparator<File> by compareBy({ it.name })
