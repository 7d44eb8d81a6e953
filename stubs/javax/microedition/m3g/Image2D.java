// Stand-in for JSR-184 (javax.microedition.m3g) Image2D: stores format and image; accepts a null image (lenient; JSR-184 throws).
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
