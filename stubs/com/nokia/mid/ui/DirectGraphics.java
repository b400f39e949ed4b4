// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// drawImage draws through MIDP 2 Graphics.drawRegion with the transform the manipulation asks for.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // The flips come first, then the rotation, which is counter-clockwise (MIDP's TRANS_ROT* turn clockwise).
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = (manipulation & 0x1ff) % 360;
        if (flipX && flipY) {
            flipX = flipY = false;
            rotation = (rotation + 180) % 360;
        }
        int transform;
        switch (rotation) {
            case ROTATE_90:
                transform = flipX ? Sprite.TRANS_MIRROR_ROT270 : flipY ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
                break;
            case ROTATE_180:
                transform = flipX ? Sprite.TRANS_MIRROR_ROT180 : flipY ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180;
                break;
            case ROTATE_270:
                transform = flipX ? Sprite.TRANS_MIRROR_ROT90 : flipY ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
                break;
            default:
                transform = flipX ? Sprite.TRANS_MIRROR : flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
                break;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
