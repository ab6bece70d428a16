package com.nokia.mid.ui;

import com.zendetec.j2me.DirectGraphicsWrapper;

import javax.microedition.lcdui.Graphics;

/** Hands a game the Nokia drawing interface of a Graphics. */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphicsWrapper(g);
    }
}
