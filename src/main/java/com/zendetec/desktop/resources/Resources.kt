/*
 * Compose-side lookups for strings, plurals and images: LocalStringResources falls back to
 * ResourceProvider.current until a window provides another set, and each composable here reads
 * whichever set is in scope.
 */
package com.zendetec.desktop.resources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter
import com.zendetec.perfectgba.ResourceKeys

/** Strings of the interface, provided per console by the window. */
val LocalStringResources: ProvidableCompositionLocal<LocalizedStrings> =
    staticCompositionLocalOf { ResourceProvider.current }

@Composable
fun stringResource(id: Int, vararg args: Any?): String = LocalStringResources.current.getString(id, *args)

/**
 * Reaches the internal getPlural; count alone picks the .one or .other key, while args fill in the
 * text.
 */
@Composable
fun pluralStringResource(id: Int, count: Int, vararg args: Any?): String =
    LocalStringResources.current.getPlural(id, count, args)

/** Image named by [ResourceKeys.logoKeys], read from `/drawable/<key>.png`. */
@Suppress("DEPRECATION")
@Composable
fun painterResource(id: Int): Painter =
    androidx.compose.ui.res.painterResource("drawable/${ResourceKeys.logoKeys[id]}.png")
