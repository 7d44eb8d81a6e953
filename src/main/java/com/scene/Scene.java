package com.scene;

import java.io.IOException;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Object3D;

import com.scene.anim.NodeLoader;
import com.scene.anim.TrackGroup;

/**
 * An object built from a .sao resource: a textured model and its animation track groups. load()
 * reads the resource and feeds it to the callbacks in this order: linkResource, onEnterNode, then
 * per group newGroup, createController (only when isEnabled() is false) and onGroupLoaded, and
 * last onExitNode.
 */
public abstract class Scene {

    /** The side: 1 for side A, 2 for side B (the CPU side). */
    public byte team;

    /** Throws IOException when the resource is missing or cut short. */
    public final void load(String path) throws IOException {
        new NodeLoader().load(this, path);
    }

    /** Loads the model and its skin image. Called before any group. */
    public abstract void linkResource(String model, String skin);

    /** The node under which track targets are looked up by user ID. */
    public abstract Object3D createRoot();

    /** Makes each loaded group. */
    public TrackGroup newGroup() {
        return new TrackGroup();
    }

    /** Called once the header is read, before the first group. */
    public abstract void onEnterNode(NodeLoader n);

    /** Called once per group, after its tracks and controller are set. */
    public abstract void onGroupLoaded(TrackGroup g);

    /** Called after the last group. */
    public void onExitNode(NodeLoader n) {
    }

    /**
     * The controller for a group's tracks when isEnabled() is false; null leaves them without
     * one.
     */
    public AnimationController createController(TrackGroup g) {
        return null;
    }

    /** True: every track gets the loader's own controller. False: createController picks it. */
    public boolean isEnabled() {
        return true;
    }

    public abstract void release();
}
