package com.zendetec.drive

import java.io.IOException

/**
 * [IOException] com o código HTTP da resposta.
 */
class DriveHttpException(
    val statusCode: Int,
    detail: String?,
) : IOException("Google Drive respondeu $statusCode${detail?.let { ": ${it.take(200)}" } ?: ""}")
