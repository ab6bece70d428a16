/*
 * Holds two integers, title and body, set once and read-only.
 */
package com.zendetec.desktop.ui

internal class CardLayout(val title: Int, val body: Int)
