package com.scene.graph;

/** The scene base of the combatants; the body is com.scene.Scene. */
public abstract class Scene extends com.scene.Scene {
}
