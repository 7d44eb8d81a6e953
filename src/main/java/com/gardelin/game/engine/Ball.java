/*
 * Drives one ball mesh through a per-frame state machine in update: free flight under gravity,
 * following a combatant's animation, being held in front of one, or resting. start, reset,
 * reposition and respawn set an anchor point through setTargetPoint. launch then picks a velocity
 * that reaches that point in ten ticks, and the phase byte decides what happens on arrival: a
 * further launch, a run of bounces or a rest. attach, detach and giveTo hand the ball to a
 * Combatant, and several steps notify the owning GameScreen when its actionCode is 4.
 */
package com.gardelin.game.engine;

import com.scene.Scene;
import com.scene.anim.NodeLoader;
import com.scene.anim.TrackGroup;
import com.gardelin.engine.scene.WrappedScene;
import com.gardelin.game.combatant.ActorMotion;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.math.VectorMath;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Ball extends Scene
{
    private WrappedScene owner;
    public Mesh mesh;
    /**
     * World x, y, z plus a fourth slot set to 1 before each Transform.transform call, so that
     * translations apply to the point.
     */
    public float[] position;
    private Random random;
    private Transform worldTransform;
    private Transform compositeTransform;
    private Transform localTransform;
    /**
     * Static, so the value set by the latest launch, or by phase 10, governs the fall of every
     * Ball instance.
     */
    private static float gravity;
    /**
     * Indexed by TrackGroup id; only onEnterNode allocates it, and only in modes 1 and 3.
     */
    public TrackGroup[] slots;
    private TrackGroup attached;
    private Combatant target;
    private byte mode;
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    /**
     * Rebound factor for floor hits; wallDamping is used for bounces at anchor height in phases 3
     * and 4.
     */
    private static float bounceDamping;
    private static float wallDamping;
    /**
     * Counts ticks spent at or below anchor height in phases 3 and 4; it is compared against
     * maxBounces, which setTargetPoint rolls.
     */
    private byte bounceCount;
    private byte maxBounces;
    /**
     * Ticks since the last launch. Phases wait until it reaches 10, the flight time that launch
     * aims for.
     */
    private short timer;
    /**
     * Point the current launch aims at. In phases 3 and 4 its y is also the height at which
     * bounces are counted.
     */
    private float[] anchor;
    public static final float[] spawnPoint;
    public Appearance appearance;
    private Texture2D texture;
    public boolean landed;
    /**
     * 0 and 4 leave the mesh alone, 1 is flight, 2 follows the target's animation, 3 holds the
     * ball at the target's root, and 5 is at rest.
     */
    public byte state;
    public boolean active;
    public boolean reversed;
    /**
     * kind is the phase a launch began in, while phase moves on as the flight progresses;
     * tryAdvance acts only while the two are equal.
     */
    private byte kind;
    private byte phase;
    private float angle;
    private float speed;
    public boolean chasing;
    public boolean ready;
    public boolean done;
    private int hits;

    public Ball(WrappedScene owner, byte mode) {
        position = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
        random = null;
        worldTransform = null;
        compositeTransform = null;
        localTransform = null;
        appearance = null;
        texture = null;
        anchor = new float[] { 0.0f, 0.0f, 0.0f };
        landed = false;
        angle = 0.0f;
        speed = 0.0f;
        this.owner = owner;
        this.mode = mode;
        attached = null;
        slots = null;
        target = null;
        worldTransform = new Transform();
        compositeTransform = new Transform();
        localTransform = new Transform();
        random = new Random();
        velocityX = 0.0f;
        velocityY = 0.0f;
        velocityZ = 0.0f;
        state = 0;
        timer = 0;
        reversed = false;
        anchor = new float[3];
        chasing = false;
        hits = 0;
    }
    
    /**
     * Drops the mesh, helpers and links but keeps slots, attached, anchor, appearance and texture;
     * dispose clears those as well.
     */
    public final void release() {
        mesh = null;
        random = null;
        worldTransform = null;
        compositeTransform = null;
        localTransform = null;
        owner = null;
        target = null;
    }
    
    /**
     * Only modes 1 and 3 keep groups. slots must already be sized by onEnterNode, and id
     * must be below highestId + 1.
     */
    public final void onGroupLoaded(final TrackGroup group) {
        if (mode == 3) {
            slots[group.id] = group;
        }
        if (mode == 1) {
            slots[group.id] = group;
        }
    }
    
    /**
     * highestId + 1 entries so that index highestId itself is valid.
     */
    public final void onEnterNode(final NodeLoader nodeLoader) {
        if (mode == 3) {
            slots = new TrackGroup[nodeLoader.highestId + 1];
        }
        if (mode == 1) {
            slots = new TrackGroup[nodeLoader.highestId + 1];
        }
    }
    
    /**
     * model is the mesh file, whose first loaded object must be a Mesh. skin is the texture image.
     * On IOException the trace is printed and any fields not yet assigned keep their previous
     * values.
     */
    public final void linkResource(final String model, final String skin) {
        try {
            this.mesh = (Mesh) Loader.load(model)[0];
            // The texture goes on the appearance of the mesh's first submesh. Image2D.RGB drops
            // any alpha from the image.
            this.appearance = this.mesh.getAppearance(0);
            final Image image = Image.createImage(skin);
            this.texture = new Texture2D(new Image2D(Image2D.RGB, image));
            this.appearance.setTexture(0, this.texture);
            // Layer 9 draws the mesh after lower layers; FUNC_REPLACE shows the texture colour in
            // place of the lit colour.
            this.appearance.setLayer(9);
            this.texture.setBlending(Texture2D.FUNC_REPLACE);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Animates the mesh at the copy's state time, then moves it to the point where the combatant
     * skeleton's world transform times the mesh's composite transform maps the origin. The generic
     * matrix is reset to identity so that only translation, orientation and scale feed the
     * composite.
     */
    public final void syncTransform(final Combatant combatant, final AnimatedCopy animatedCopy, final World world) {
        this.mesh.animate(animatedCopy.state);
        combatant.skeleton.getTransformTo(world, this.worldTransform);
        this.localTransform.setIdentity();
        this.mesh.setTransform(this.localTransform);
        this.mesh.getCompositeTransform(this.compositeTransform);
        this.worldTransform.postMultiply(this.compositeTransform);
        this.position[3] = (this.position[2] = (this.position[1] = (this.position[0] = 0.0f)));
        this.position[3] = 1.0f;
        this.worldTransform.transform(this.position);
        this.mesh.setTranslation(this.position[0], this.position[1], this.position[2]);
    }
    
    public final Object3D createRoot() {
        return this.mesh;
    }
    
    /**
     * Fires at most once per pairing. Both players must be on a track with id 3 and neither
     * may be engaged yet. Setting both engaged below stops a repeat on later frames.
     */
    private void checkPairing() {
        if (!this.chasing) {
            return;
        }
        if (this.owner.actionCode != 4) {
            return;
        }
        if (GameEngine.gameVariant != 0) {
            return;
        }
        final GameScreen gameScreen = (GameScreen)this.owner;
        final Combatant playerA = gameScreen.playerA;
        final Combatant playerB = gameScreen.playerB;
        if (playerA.blocked || playerB.blocked) {
            return;
        }
        if (playerA.currentTrack.id != 3 || playerB.currentTrack.id != 3 || playerA.engaged || playerB.engaged) {
            return;
        }
        playerA.engaged = true;
        playerB.engaged = true;
        playerB.actionId = 19;
    }
    
    /**
     * Called once per frame; only states 1, 2, 3 and 5 do any work.
     */
    public final void update(final World world) {
        switch (this.state) {
            // At rest: the pairing check keeps running every frame and landed stays true.
            case 5: {
                this.checkPairing();
                this.landed = true;
                break;
            }
            case 1: {
                // The position moves by the start-of-tick velocity plus half a gravity step, and
                // the velocity then gains gravity. Over ten ticks y therefore changes by 10*vy +
                // 50*gravity, which is exactly the displacement launch solves for.
                this.position[0] += this.velocityX;
                this.position[2] += this.velocityZ;
                this.position[1] += this.velocityY + 0.5 * gravity;
                this.velocityY += gravity;
                ++this.timer;
                switch (this.phase) {
                    // reset leaves timer at 10, so this fires on the first update. The ball drops
                    // from the spawn point with no sideways motion, and the owner is told.
                    case 1: {
                        if (this.timer >= 10) {
                            this.active = true;
                            this.notifyLanded();
                            this.velocityX = 0.0f;
                            this.velocityZ = 0.0f;
                            this.phase = 10;
                            break;
                        }
                        break;
                    }
                    // Respawn drop: ends once the floor has been hit at least twice.
                    case 12: {
                        if (this.hits > 1) {
                            this.done = true;
                            break;
                        }
                        break;
                    }
                    // Arrival of reposition's flight. This casts the owner to GameScreen and needs
                    // its bonusB, which giveTo sets when actionCode is 4.
                    case 11: {
                        if (this.timer >= 10) {
                            ((GameScreen)this.owner).bonusB.enterFinisher();
                            this.phase = 10;
                            break;
                        }
                        break;
                    }
                    // End phase: restores the default gravity every tick and reports done after
                    // the second floor hit.
                    case 10: {
                        gravity = -1.5f;
                        if (this.hits > 1) {
                            this.done = true;
                            break;
                        }
                        break;
                    }
                    // Phases 7, 6 and 5 each start a second flight after ten ticks, going to
                    // phases 2, 4 and 3 respectively, aimed at a new point of that code.
                    case 7: {
                        if (this.timer >= 10) {
                            this.tryAdvance();
                            this.phase = 2;
                            this.setTargetPoint((byte)2);
                            this.launch();
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (this.timer >= 10) {
                            this.tryAdvance();
                            this.phase = 4;
                            this.setTargetPoint((byte)4);
                            this.launch();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.timer >= 10) {
                            this.tryAdvance();
                            this.phase = 3;
                            this.setTargetPoint((byte)3);
                            this.launch();
                            break;
                        }
                        break;
                    }
                    // Bounces at anchor height until maxBounces, and then the ball returns to the
                    // spawn point and rests in phase 10. Each tick at or below the anchor height
                    // counts once. For example, with maxBounces 2 the counts 0 and 1 reverse the
                    // fall, and count 2 resets the ball.
                    case 3: {
                        if (this.timer >= 10) {
                            // tryAdvance is attempted only before the first bounce, and it still
                            // also requires kind to equal phase.
                            if (this.bounceCount == 0) {
                                this.tryAdvance();
                            }
                            if (this.position[1] <= this.anchor[1]) {
                                if (this.bounceCount >= this.maxBounces) {
                                    this.position[0] = Ball.spawnPoint[0];
                                    this.position[1] = Ball.spawnPoint[1];
                                    this.position[2] = Ball.spawnPoint[2];
                                    this.phase = 10;
                                    this.active = true;
                                    this.notifyLanded();
                                }
                                else if (this.bounceCount == 0) {
                                    // The first bounce also kills sideways motion, so later
                                    // bounces happen in place; each bounce reverses vy and keeps
                                    // 85% of it.
                                    this.velocityY = -this.velocityY * Ball.wallDamping;
                                    this.velocityX = 0.0f;
                                    this.velocityZ = 0.0f;
                                }
                                else {
                                    this.velocityY = -this.velocityY * Ball.wallDamping;
                                }
                                ++this.bounceCount;
                                // Keeps the ball from sinking below the spawn height of 40.
                                if (this.position[1] < Ball.spawnPoint[1]) {
                                    this.position[1] = Ball.spawnPoint[1];
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Same loop as phase 3, but the test is strict, so there is one extra bounce,
                    // and then a launch to phase 2 follows instead of a reset. With maxBounces 2,
                    // counts 0, 1 and 2 reverse the fall and count 3 launches.
                    case 4: {
                        if (this.timer >= 10) {
                            if (this.bounceCount == 0) {
                                this.tryAdvance();
                            }
                            if (this.position[1] <= this.anchor[1]) {
                                if (this.bounceCount > this.maxBounces) {
                                    this.phase = 2;
                                    this.setTargetPoint((byte)2);
                                    this.launch();
                                }
                                else if (this.bounceCount == 0) {
                                    this.velocityY = -this.velocityY * Ball.wallDamping;
                                    this.velocityX = 0.0f;
                                    this.velocityZ = 0.0f;
                                }
                                else {
                                    this.velocityY = -this.velocityY * Ball.wallDamping;
                                }
                                ++this.bounceCount;
                                if (this.position[1] < Ball.spawnPoint[1]) {
                                    this.position[1] = Ball.spawnPoint[1];
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // After ten ticks a chasing ball may advance play; otherwise it goes inactive
                    // and the owner is notified. Either way, only vertical motion remains.
                    case 2: {
                        if (this.timer >= 10) {
                            if (this.chasing) {
                                this.tryAdvance();
                            }
                            else {
                                this.active = false;
                                this.notifyLanded();
                            }
                            this.velocityX = 0.0f;
                            this.velocityZ = 0.0f;
                            this.phase = 10;
                            break;
                        }
                        break;
                    }
                }
                // Floor at height 1.726: sideways motion stops and the ball rebounds with 70% of
                // its speed. It rests in state 5 once the rebound is below 7 in variant 1, or
                // below 0.5 otherwise. For example, landing at -8 gives 5.6, which rests at once
                // in variant 1 but bounces again elsewhere.
                if (this.position[1] < 1.726f) {
                    this.position[1] = 1.726f;
                    this.velocityX = 0.0f;
                    this.velocityZ = 0.0f;
                    this.velocityY = -this.velocityY * Ball.bounceDamping;
                    if (GameEngine.gameVariant == 1) {
                        if (this.velocityY < 7.0f) {
                            this.state = 5;
                            this.velocityY = 0.0f;
                        }
                    }
                    else if (this.velocityY < 0.5f) {
                        this.state = 5;
                        this.velocityY = 0.0f;
                    }
                    ++this.hits;
                }
                this.mesh.setTranslation(this.position[0], this.position[1], this.position[2]);
                this.checkPairing();
                break;
            }
            // Follows the target's overlay track when one is set, otherwise its current track.
            case 2: {
                final int activeTrack;
                if (this.target.overlayTrack != null) {
                    activeTrack = this.target.overlayTrack.state;
                }
                else {
                    activeTrack = this.target.currentTrack.state;
                }
                this.mesh.animate(activeTrack);
                // Shared scratch transform; getTransformTo overwrites it before use.
                final Transform tempTransform = VectorMath.tempTransform;
                this.target.skeleton.getTransformTo(world, tempTransform);
                // The composite is read before orientation and translation are cleared, so this
                // frame's animated offset counts. The clearing then lets the computed world point
                // become the only translation.
                this.mesh.getCompositeTransform(this.compositeTransform);
                tempTransform.postMultiply(this.compositeTransform);
                this.mesh.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                this.mesh.setTranslation(0.0f, 0.0f, 0.0f);
                this.position[3] = (this.position[2] = (this.position[1] = (this.position[0] = 0.0f)));
                this.position[3] = 1.0f;
                tempTransform.transform(this.position);
                this.mesh.setTranslation(this.position[0], this.position[1], this.position[2]);
                break;
            }
            case 4: {
                break;
            }
            case 0: {
                break;
            }
            // Holds the ball at (0, 1, -2) in the target root's space. The matrix, scale and
            // orientation are reset, so the composite is just that offset, even after state 2 had
            // posed the mesh.
            case 3: {
                this.target.root.getTransformTo(world, this.worldTransform);
                this.localTransform.setIdentity();
                this.mesh.setTransform(this.localTransform);
                this.mesh.setTranslation(0.0f, 1.0f, -2.0f);
                this.mesh.setScale(1.0f, 1.0f, 1.0f);
                this.mesh.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                this.mesh.getCompositeTransform(this.compositeTransform);
                this.worldTransform.postMultiply(this.compositeTransform);
                this.position[3] = (this.position[2] = (this.position[1] = (this.position[0] = 0.0f)));
                this.position[3] = 1.0f;
                this.worldTransform.transform(this.position);
                this.mesh.setTranslation(this.position[0], this.position[1], this.position[2]);
                break;
            }
        }
    }
    
    /**
     * Moves play forward only during the first flight of a launch, since relaunch makes phase
     * equal kind. It also requires actionCode 4 and variant 0.
     */
    private void tryAdvance() {
        if (this.kind != this.phase) {
            return;
        }
        if (this.owner.actionCode != 4) {
            return;
        }
        if (GameEngine.gameVariant != 0) {
            return;
        }
        ((GameScreen)this.owner).handleMove();
    }
    
    /**
     * An active ball stops chasing when it lands; an inactive one keeps its chasing flag.
     */
    private void notifyLanded() {
        if (this.owner.actionCode == 4) {
            ((GameScreen)this.owner).handleFire();
        }
        if (this.active) {
            this.chasing = false;
        }
    }
    
    /**
     * Codes not listed here leave the anchor unchanged.
     */
    private void setTargetPoint(final byte code) {
        switch (code) {
            case 1: {
                this.anchor[0] = Ball.spawnPoint[0];
                this.anchor[1] = Ball.spawnPoint[1];
                this.anchor[2] = Ball.spawnPoint[2];
                break;
            }
            case 2: {
                // A random angle in [0, pi) and a radius from 5 up to 11.5 put the point on the
                // half ring whose z is at or above the spawn z. It sits 2 above the spawn height,
                // at y 42.
                this.angle = this.random.nextFloat() * 3.14159f;
                this.speed = this.random.nextFloat() * 6.5f + 5.0f;
                this.anchor[0] = (float)Math.cos(this.angle) * this.speed;
                this.anchor[2] = (float)Math.sin(this.angle) * this.speed;
                this.anchor[0] += Ball.spawnPoint[0];
                this.anchor[2] += Ball.spawnPoint[2];
                this.anchor[1] = Ball.spawnPoint[1] + 2.0f;
                break;
            }
            case 3:
            case 4: {
                // Same half ring, but with radius 3 and height 41, and it rolls a fresh bounce
                // limit.
                this.angle = this.random.nextFloat() * 3.14159f;
                this.anchor[0] = (float)Math.cos(this.angle) * 3.0f;
                this.anchor[2] = (float)Math.sin(this.angle) * 3.0f;
                this.anchor[0] += Ball.spawnPoint[0];
                this.anchor[2] += Ball.spawnPoint[2];
                this.anchor[1] = Ball.spawnPoint[1] + 1.0f;
                this.bounceCount = 0;
                // 8 of the 10 values give a limit of 2 or 3; the rest give 3 or 4.
                if (this.random.nextInt(10) <= 7) {
                    this.maxBounces = (byte)(2 + this.random.nextInt(2));
                    break;
                }
                this.maxBounces = (byte)(3 + this.random.nextInt(2));
                break;
            }
            case 5:
            case 6:
            case 7: {
                // x lies in (-8, 8], y in [45.5, 49.5) and z at -138.
                this.anchor[0] = 8.0f - this.random.nextFloat() * 16.0f;
                this.anchor[1] = 5.5f + this.random.nextFloat() * 4.0f;
                this.anchor[1] += Ball.spawnPoint[1];
                this.anchor[2] = -138.0f;
                break;
            }
            // Straight ahead at the current height, toward z -48.
            case 11: {
                this.anchor[0] = this.position[0];
                this.anchor[1] = this.position[1];
                this.anchor[2] = -48.0f;
                break;
            }
        }
    }
    
    /**
     * Chooses gravity, then a velocity that reaches the anchor in exactly ten ticks.
     */
    private void launch() {
        final float dx = this.anchor[0] - this.position[0];
        final float dz = this.anchor[2] - this.position[2];
        final float distSq = dx * dx + dz * dz;
        final float dy = this.anchor[1] - this.position[1];
        final float dist = (float)Math.sqrt(distSq);
        if (this.phase == 11) {
            Ball.gravity = -0.5f;
        }
        else if ((this.kind != 5 && this.kind != 6) || this.phase == this.kind) {
            // Horizontal distance sets gravity on a first flight, or for kinds other than 5 and 6.
            // For example, a distance of 65 gives -0.8 - 0.5 = -1.3, and 110 or more gives -4.
            if (dist >= 110.0f) {
                Ball.gravity = -4.0f;
            }
            else {
                Ball.gravity = -0.8f - dist / 130.0f;
            }
        }
        else {
            Ball.gravity = -1.5f;
        }
        // Each tick covers a tenth of the horizontal gap.
        this.velocityX = dx * 0.1f;
        this.velocityZ = dz * 0.1f;
        // Solves dy = 10*vy + 50*gravity. For example, with dy 0 and gravity -1.3, vy = 65 / 10 =
        // 6.5.
        this.velocityY = (float)(dy - 0.5 * Ball.gravity * 10.0 * 10.0) / 10.0f;
        this.timer = 0;
    }
    
    /**
     * Making phase equal kind lets tryAdvance act during this first flight.
     */
    private void relaunch() {
        this.setTargetPoint(this.kind);
        this.phase = this.kind;
        this.launch();
    }
    
    /**
     * Drops the ball straight down beside the target, 16 units along the target's side vector. It
     * keeps its current height, and vy is -8. The target must already be set, because this reads
     * its random, mover and position.
     */
    public final void respawn() {
        this.reversed = false;
        this.kind = 12;
        this.state = 1;
        this.phase = 12;
        float n;
        // 7 of the 10 values choose -16.
        if (this.target.random.nextInt(10) <= 6) {
            n = -16.0f;
        }
        else {
            n = 16.0f;
        }
        final ActorMotion mover = this.target.mover;
        final float n2 = n * mover.side[0];
        final float n3 = n * mover.side[2];
        this.anchor[0] = n2 + this.target.position[0];
        this.anchor[2] = n3 + this.target.position[2];
        // Points past the court bounds are pulled back 64 units, one step per axis. For example, x
        // 76 becomes 12, and z 5 becomes -59.
        if (this.anchor[0] <= -70.0f) {
            this.anchor[0] += 64.0f;
        }
        else if (this.anchor[0] >= 70.0f) {
            this.anchor[0] -= 64.0f;
        }
        if (this.anchor[2] <= -135.0f) {
            this.anchor[2] += 64.0f;
        }
        else if (this.anchor[2] >= 0.0f) {
            this.anchor[2] -= 64.0f;
        }
        this.position[0] = this.anchor[0];
        this.position[2] = this.anchor[2];
        this.anchor[1] = this.position[1];
        this.mesh.setTranslation(this.position[0], this.position[1], this.position[2]);
        this.velocityX = 0.0f;
        this.velocityZ = 0.0f;
        this.velocityY = -8.0f;
        this.timer = 0;
        // The attachment is released before clearTarget, which dereferences target, so a target
        // must already exist.
        this.releaseAttachment();
        this.clearTarget();
        this.state = 1;
        this.done = true;
        this.active = false;
        this.ready = true;
    }
    
    /**
     * Stores kind, then relaunch aims at a point for that kind and starts the first flight.
     */
    public final void start(final boolean reversed, final byte kind) {
        this.reversed = reversed;
        this.kind = kind;
        this.releaseAttachment();
        this.clearTarget();
        this.relaunch();
        this.state = 1;
        this.done = true;
        this.active = false;
        this.ready = true;
    }
    
    /**
     * Puts the ball at the spawn point in phase 1 with timer 10, so the next update drops it and
     * notifies the owner. clearTarget requires a target to have been set.
     */
    public final void reset() {
        this.reversed = true;
        this.state = 1;
        final byte b = 1;
        this.kind = b;
        this.phase = b;
        this.velocityY = 0.0f;
        this.timer = 10;
        this.velocityX = 0.0f;
        this.velocityZ = 0.0f;
        this.position[0] = Ball.spawnPoint[0];
        this.position[1] = Ball.spawnPoint[1];
        this.position[2] = Ball.spawnPoint[2];
        this.mesh.setTranslation(this.position[0], this.position[1], this.position[2]);
        this.releaseAttachment();
        this.clearTarget();
        this.done = false;
        this.hits = 0;
        this.active = true;
        this.ready = false;
    }
    
    /**
     * Launches straight toward z -48 with gravity -0.5. From z -134 that gives vz 8.6 and, with no
     * height change, vy (0 + 25) / 10 = 2.5.
     */
    public final void reposition() {
        this.state = 1;
        final byte b = 11;
        this.kind = b;
        this.phase = b;
        this.reversed = false;
        this.releaseAttachment();
        this.clearTarget();
        this.relaunch();
        this.state = 1;
        this.hits = 0;
        this.active = false;
        this.chasing = false;
        this.ready = false;
        this.done = true;
    }
    
    public final void rearm() {
        this.reset();
    }
    
    /**
     * State 3 makes update hold the ball at the current target's root; the group's tracks are
     * released.
     */
    public final void detach() {
        this.state = 3;
        if (this.attached != null) {
            this.attached.detachTracks();
            this.attached = null;
        }
    }
    
    /**
     * Re-attaching the group already attached returns early, though state is still set to 2.
     * Tracks are switched only when the group's length matches the copy's.
     */
    public final void attach(final Combatant target, final AnimatedCopy animatedCopy, final TrackGroup attached) {
        this.target = target;
        this.state = 2;
        // Restores the ball's texture if the appearance has lost it.
        if (this.appearance.getTexture(0) == null) {
            this.appearance.setTexture(0, this.texture);
        }
        if (attached.length == animatedCopy.length) {
            if (this.attached != null) {
                if (this.attached == attached) {
                    return;
                }
                this.attached.detachTracks();
            }
            (this.attached = attached).attachTracks();
        }
    }
    
    public final void releaseAttachment() {
        if (this.attached != null) {
            this.attached.detachTracks();
            this.attached = null;
        }
    }
    
    /**
     * The combatant is marked blocked and made the ball's holder in state 3, with its waiting and
     * engaged flags cleared. When actionCode is 4, it also becomes the owner's bonusA and its
     * rival becomes bonusB.
     */
    public final void giveTo(final Combatant blocked) {
        blocked.blocked = true;
        this.state = 3;
        final boolean engaged = false;
        blocked.waiting = engaged;
        blocked.engaged = engaged;
        if (this.owner.actionCode == 4) {
            ((GameScreen)this.owner).bonusA = blocked;
            if (blocked.rival != null) {
                ((GameScreen)this.owner).bonusB = blocked.rival;
                blocked.rival.waiting = false;
                blocked.rival.engaged = false;
            }
        }
        this.target = blocked;
    }
    
    /**
     * Clears the holder's flags and its rival's; target must be non-null.
     */
    public final void clearTarget() {
        this.target.blocked = false;
        this.target.waiting = false;
        this.target.engaged = false;
        if (this.target.rival != null) {
            this.target.rival.waiting = false;
            this.target.rival.engaged = false;
        }
    }
    
    public final void deactivate() {
        this.ready = false;
        this.chasing = false;
        this.reversed = false;
        this.active = false;
    }
    
    /**
     * Expects slots to have been allocated by onEnterNode, as modes 1 and 3 do, before the loop
     * walks it.
     */
    public final void dispose() {
        this.owner = null;
        this.mesh = null;
        this.random = null;
        this.worldTransform = null;
        this.compositeTransform = null;
        this.localTransform = null;
        int i = 0;
        while (i < this.slots.length) {
            this.slots[i] = null;
            ++i;
        }
        this.slots = null;
        this.attached = null;
        this.target = null;
        this.anchor = null;
        this.appearance = null;
        this.texture = null;
    }
    
    static {
        // Default gravity, which phase 10 also restores. The spawn point is the fixed point that
        // several target codes and CameraRig measure from.
        gravity = -1.5f;
        bounceDamping = 0.7f;
        wallDamping = 0.85f;
        spawnPoint = new float[] { 0.0f, 40.0f, -134.0f };
    }
}
