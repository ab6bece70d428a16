package com.zendetec.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zendetec.desktop.resources.stringResource

/** Shared text content lambdas used by the drive screen; each shows one string resource. */
object DriveUiComposables {
    /**
     * Kept as vals on an object so each lambda is created once and the same instance is passed on
     * every recomposition. Scoped ones need a RowScope receiver; label393 and label530 take none.
     */
    val scopedLabel24: @Composable RowScope.() -> Unit = {
        Text(stringResource(24))
    }

    val scopedLabel394: @Composable RowScope.() -> Unit = {
        Text(stringResource(394))
    }

    val scopedLabel395: @Composable RowScope.() -> Unit = {
        Text(stringResource(395))
    }

    val label393: @Composable () -> Unit = {
        Text(stringResource(393))
    }

    val scopedLabel532: @Composable RowScope.() -> Unit = {
        Text(stringResource(532))
    }

    /**
     * The only label here drawn in the theme accent colour.
     */
    val scopedLabel531: @Composable RowScope.() -> Unit = {
        Text(stringResource(531), color = AppTheme.colors.accent)
    }

    val scopedLabel23: @Composable RowScope.() -> Unit = {
        Text(stringResource(23))
    }

    val label530: @Composable () -> Unit = {
        Text(stringResource(530))
    }
}
