// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// it hands out a DirectGraphics that draws through MIDP 2 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
