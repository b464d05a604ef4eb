// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no registry here serves. Its
// DirectGraphics draws through MIDP 2.0's own Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                int transform = Sprite.TRANS_NONE;
                // Only exact values map, so combined manipulations such as
                // FLIP_HORIZONTAL|ROTATE_90 draw untransformed here, whereas Nokia's
                // DirectGraphics applies both.
                if(manipulation == FLIP_HORIZONTAL)
                    transform = Sprite.TRANS_MIRROR;
                else
                if(manipulation == ROTATE_90)
                    transform = Sprite.TRANS_ROT270;
                else
                if(manipulation == ROTATE_270)
                    transform = Sprite.TRANS_ROT90;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
