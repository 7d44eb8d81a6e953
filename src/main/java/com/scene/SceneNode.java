package com.scene;

/**
 * A state or controller node driven by its owner scene. The hooks: update() binds the node
 * (caches the owner's references), init() runs on entering, copy() is the per-frame step,
 * destroy() runs on leaving, getIndex(event) takes a track event and detach() tears the node
 * down. link(), signal() and release() are the names the owner calls for update(), getIndex()
 * and detach().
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
    public void update() {
    }

    /** Runs on entering the node. */
    public abstract void init();

    /** The per-frame step. Returns null or the owner's next state. */
    public abstract SceneNode copy();

    /** Runs on leaving the node. */
    public abstract void destroy();

    /**
     * Takes a track event: 5 the main track ran past its end, 4 the overlay track did, 6 a notice
     * to a controller. The result is not used.
     */
    public abstract int getIndex(int event);

    /** Teardown. Overrides call super.detach() and then drop their own references. */
    public void detach() {
        this.scene = null;
    }

    public final void link() {
        update();
    }

    public final int signal(int event) {
        return getIndex(event);
    }

    public final void release() {
        detach();
    }
}
