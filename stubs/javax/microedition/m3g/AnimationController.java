// Stand-in for JSR-184 (javax.microedition.m3g) AnimationController: world-to-sequence time mapping, active interval, weight.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    private float refSequenceTime;
    private int refWorldTime;
    private float speed = 1.0f;
    private int activeStart, activeEnd;
    float weight = 1.0f;

    public AnimationController() {
    }

    public void setPosition(float sequenceTime, int worldTime) {
        refSequenceTime = sequenceTime;
        refWorldTime = worldTime;
    }

    public float getPosition(int worldTime) {
        return refSequenceTime + speed * (worldTime - refWorldTime);
    }

    // keeps the sequence time at worldTime unchanged
    public void setSpeed(float speed, int worldTime) {
        refSequenceTime = getPosition(worldTime);
        refWorldTime = worldTime;
        this.speed = speed;
    }

    // start == end: always active
    public void setActiveInterval(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("start > end");
        }
        activeStart = start;
        activeEnd = end;
    }

    public void setWeight(float weight) {
        if (weight < 0.0f) {
            throw new IllegalArgumentException("negative weight");
        }
        this.weight = weight;
    }

    boolean isActive(int worldTime) {
        if (weight == 0.0f) {
            return false;
        }
        return activeStart == activeEnd || (worldTime >= activeStart && worldTime < activeEnd);
    }
}
