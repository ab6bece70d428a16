package com.zendetec.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zendetec.desktop.resources.stringResource

/** Shared text content lambdas used by the drive screen; each shows one string resource. */
object DriveUiComposables {
    /**
     * Kept as vals on an object so each lambda is created once and the same instance is passed on
     * every recomposition. Scoped ones need a RowScope receiver; restorePromptTitle and removeFromDriveTitle take none.
     */
    val restoreLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(24))
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(394))
    }

    val keepLocalLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(395))
    }

    val restorePromptTitle: @Composable () -> Unit = {
        Text(stringResource(393))
    }

    val removeLocalLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(532))
    }

    /**
     * The only label here drawn in the theme accent colour.
     */
    val removeEverywhereLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(531), color = AppTheme.colors.accent)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(23))
    }

    val removeFromDriveTitle: @Composable () -> Unit = {
        Text(stringResource(530))
    }
}
