package com.scene;

/**
 * A state or controller node driven by its owner scene. The hooks: link() binds the node
 * (caches the owner's references), init() runs on entering, step() is the per-frame step,
 * leave() runs on leaving, signal(event) takes a track event and detach() tears the node
 * down. release() is the name the owner calls for detach().
 */
public abstract class SceneNode {

    /** Index given by the subclass, the node's slot in its owner. */
    public int id;
    /** The owner; null after detach(). */
    public Scene scene;

    public SceneNode(int id, Scene scene) {
        this.id = id;
        this.scene = scene;
    }

    /** Binds the node. Nodes that cache nothing keep this no-op. */
    public void link() {
    }

    /** Runs on entering the node. */
    public abstract void init();

    /** The per-frame step. Returns null or the owner's next state. */
    public abstract SceneNode step();

    /** Runs on leaving the node. */
    public abstract void leave();

    /**
     * Takes a track event: 5 the main track ran past its end, 4 the overlay track did, 6 a notice
     * to a controller. The result is not used.
     */
    public abstract int signal(int event);

    /** Teardown. Overrides call super.detach() and then drop their own references. */
    public void detach() {
        this.scene = null;
    }

    public final void release() {
        detach();
    }
}
