package com.scene.anim;

import java.util.Vector;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Object3D;

import com.scene.Scene;

/**
 * One animation of a scene: a group of tracks played together. tracks holds pairs, the target
 * Object3D at an even index and its AnimationTrack at the odd index after it. A target is null
 * when the scene has no node with the track's user ID; such tracks are skipped.
 */
public class TrackGroup {

    /** Shared between a group and its copies. */
    public Object slots;
    /** Current frame, passed to Object3D.animate as the world time. */
    public int state;
    /** Group id. */
    public int id;
    /** Last frame. */
    public int length;
    public Object3D node;
    /** The owner. */
    public Scene scene;
    public Vector tracks;

    /** Adds each track to its target. */
    public void attachTracks() {
        for (int i = 0; i < tracks.size(); i += 2) {
            Object3D target = (Object3D) tracks.elementAt(i);
            if (target != null) {
                target.addAnimationTrack((AnimationTrack) tracks.elementAt(i + 1));
            }
        }
    }

    /** Removes each track from its target. */
    public void detachTracks() {
        for (int i = 0; i < tracks.size(); i += 2) {
            Object3D target = (Object3D) tracks.elementAt(i);
            if (target != null) {
                target.removeAnimationTrack((AnimationTrack) tracks.elementAt(i + 1));
            }
        }
    }

    /** Sets c as every track's controller. Copies share the tracks, so theirs change too. */
    public void bindController(AnimationController c) {
        for (int i = 1; i < tracks.size(); i += 2) {
            ((AnimationTrack) tracks.elementAt(i)).setController(c);
        }
    }
}
