// Stand-in for JSR-184 (javax.microedition.m3g) Texture2D: stores its image and blend function; draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;

    Image2D image;
    int blending = 227; // FUNC_MODULATE, JSR-184's default

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
