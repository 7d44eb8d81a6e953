// Stand-in for JSR-184 (javax.microedition.m3g) Object3D: user ID, find, animation tracks and animate; only the members this game calls.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    private int userID;
    private final Vector tracks = new Vector();

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] refs = references();
        for (int i = 0; i < refs.length; i++) {
            Object3D found = refs[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Adding a track already present is a no-op (lenient; JSR-184 throws IllegalArgumentException).
    public void addAnimationTrack(AnimationTrack animationTrack) {
        if (animationTrack == null) {
            throw new NullPointerException();
        }
        if (!tracks.contains(animationTrack)) {
            tracks.addElement(animationTrack);
        }
    }

    public void removeAnimationTrack(AnimationTrack animationTrack) {
        tracks.removeElement(animationTrack);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) tracks.elementAt(index);
    }

    /**
     * Applies this object's tracks at worldTime (weighted sum of the active tracks per property; a
     * property no active track targets keeps its value), then animates the objects it references.
     */
    public int animate(int worldTime) {
        applyTracks(AnimationTrack.TRANSLATION, 3, worldTime);
        applyTracks(AnimationTrack.ORIENTATION, 4, worldTime);
        applyTracks(AnimationTrack.SCALE, 3, worldTime);
        Object3D[] refs = references();
        for (int i = 0; i < refs.length; i++) {
            refs[i].animate(worldTime);
        }
        return 0;
    }

    private void applyTracks(int property, int size, int worldTime) {
        float[] sum = null;
        float[] sample = new float[4];
        for (int i = 0; i < tracks.size(); i++) {
            AnimationTrack track = (AnimationTrack) tracks.elementAt(i);
            AnimationController ctrl = track.getController();
            if (track.getTargetProperty() != property || ctrl == null || !ctrl.isActive(worldTime)) {
                continue;
            }
            KeyframeSequence seq = track.getKeyframeSequence();
            seq.sample(ctrl.getPosition(worldTime), sample);
            if (property == AnimationTrack.SCALE && seq.components == 1) {
                sample[1] = sample[2] = sample[0];
            }
            if (sum == null) {
                sum = new float[size];
            }
            for (int k = 0; k < size; k++) {
                sum[k] += ctrl.weight * sample[k];
            }
        }
        if (sum != null) {
            applyAnimated(property, sum);
        }
    }

    // Writes an animated value to the target property; the subclasses that have the property override it.
    void applyAnimated(int property, float[] value) {
    }

    // The objects this one references that find and animate descend into.
    Object3D[] references() {
        return new Object3D[0];
    }
}
