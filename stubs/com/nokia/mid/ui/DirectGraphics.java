// Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no registry here serves:
// only the image drawing with a manipulation that ChicagoWars uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    // Nokia's rotations turn counter-clockwise.
    int ROTATE_90 = 90;
    int ROTATE_270 = 270;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
