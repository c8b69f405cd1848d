/*
 * Extends the image wrapper with X and Z sway amounts and a sway speed; the constructor takes the
 * Z amount before X.
 */
package com.fenrovo.flowers;

import android.graphics.Bitmap;

import com.fenrovo.opengl.Image;

public class FlowerImage extends Image {
    double swayLevelX;
    double swayLevelZ;
    double swaySpeed;

    public FlowerImage(int resid, float w, float h, Bitmap.Config c, double slz, double slx, double sp) {
        super(resid, w, h, c);

        swayLevelX = slx;
        swayLevelZ = slz;
        swaySpeed = sp;
    }
}
