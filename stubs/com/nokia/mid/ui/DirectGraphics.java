// Stand-in for the phone's Nokia UI API, which no registry serves: draws 16-bit pixel arrays onto
// the MIDP Graphics it was made for.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * format 4444 is ARGB and 444 RGB, 4 bits a channel; manipulation 8192 mirrors the area
     * horizontally; with transparency the alpha is honoured, else every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Only the horizontal flip is honoured; the real API's vertical flip and rotations are
        // ignored.
        boolean mirror = (manipulation & 8192) != 0;
        boolean alpha = transparency && format == 4444;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + (mirror ? width - 1 - col : col)];
                int a = alpha ? (p >> 12 & 15) * 17 : 255;
                argb[row * width + col] = a << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
