// Stand-in for JSR-184 (javax.microedition.m3g) Sprite3D: stores its arguments; draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    boolean scaled;
    Image2D image;
    Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }
}
