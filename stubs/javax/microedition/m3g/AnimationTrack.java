// Stand-in for JSR-184 (javax.microedition.m3g) AnimationTrack: a KeyframeSequence bound to a target property and a controller.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    public static final int ORIENTATION = 268;
    public static final int SCALE = 270;
    public static final int TRANSLATION = 275;

    private final KeyframeSequence sequence;
    private final int property;
    private AnimationController controller;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        if (sequence == null) {
            throw new NullPointerException();
        }
        int n = sequence.components;
        // Any property other than these three throws here, unlike JSR-184, which also animates
        // others such as alpha and colours.
        if (property == TRANSLATION ? n != 3
                : property == ORIENTATION ? n != 4
                : property == SCALE ? (n != 1 && n != 3) : true) {
            throw new IllegalArgumentException("property " + property + " with " + n + " components");
        }
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    public AnimationController getController() {
        return controller;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }

    public int getTargetProperty() {
        return property;
    }
}
