/*
 * Copies an animation track group so that it drives another combatant's nodes. Flags, speed,
 * slots, id and length are taken from the source, while state is reset to 0 and node is cleared.
 * The tracks vector holds pairs: a target node at each even index and its AnimationTrack at the
 * next odd index. Each source node is matched by user ID under the new combatant's root, so the
 * same track objects end up animating that combatant's nodes.
 */
package com.gardelin.game.engine;

import java.util.Vector;

import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Object3D;

import com.scene.anim.TrackGroup;
import com.gardelin.game.combatant.Combatant;

public final class AnimatedCopy extends TrackGroup {

    public int flags; 
    public float speed;

    public AnimatedCopy() {
        this.flags = 0; 
    }

    public AnimatedCopy(final Combatant scene, final AnimatedCopy animatedCopy) {
        this.flags = animatedCopy.flags;
        this.speed = animatedCopy.speed;
        // The slots array is shared by reference with the source group, not duplicated.
        this.slots = animatedCopy.slots;
        this.state = 0;
        this.id = animatedCopy.id;
        this.length = animatedCopy.length;
        this.node = null;
        this.scene = scene;
        final int size = animatedCopy.tracks.size();

        this.tracks = new Vector(size);
        // setSize is needed first because setElementAt rejects any index at or past the vector's
        // current size.
        this.tracks.setSize(size);
        final Object3D root = scene.createRoot();

        for (int i = 0; i < size; i += 2) {
            // Bind each track to the node with the same user ID under this scene's root.
            final AnimationTrack track = (AnimationTrack)animatedCopy.tracks.elementAt(i + 1);
            final Object3D targetNode = root.find(((Object3D)animatedCopy.tracks.elementAt(i)).getUserID());
            this.tracks.setElementAt(targetNode, i);
            this.tracks.setElementAt(track, i + 1);
        }
    }
}
