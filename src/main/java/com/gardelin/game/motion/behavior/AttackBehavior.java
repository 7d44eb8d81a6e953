/*
 * Drives a combatant through one-shot attack-related tracks. link caches nine of the actor's
 * tracks, action 1 as the state to return to, and three ball slot groups. init maps a pending
 * attackState code to the next track, sometimes attaching it to the ball, then clears the code.
 * signal with index 5 chains 11→12, 19→20 and 27→28, sends other tracks back to the chase state,
 * and after track 28 may reset the round on the GameScreen.
 */
package com.gardelin.game.motion.behavior;

import com.scene.SceneNode;
import com.scene.anim.TrackGroup;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.AnimatedCopy;
import com.gardelin.game.engine.Ball;
import com.gardelin.game.engine.GameScreen;

/**
 * State node that starts a track for the current attack state and picks the
 * next track or state when one finishes.
 */
public final class AttackBehavior extends SceneNode {

    /**
     * Codes 1, 4, 8, 16, 32 and 64 pick a track in init; any other value picks none.
     */
    public byte attackState = 0;

    private Combatant actor;

    private AnimatedCopy windupAnim;     // track 19
    private AnimatedCopy strikeAnim;     // track 20
    private AnimatedCopy hitAnim;        // track 15
    private AnimatedCopy blockAnim;      // track 11
    private AnimatedCopy recoverAnim;    // track 12
    private AnimatedCopy dodgeAnim;      // track 26
    private AnimatedCopy guardAnim;      // track 27
    private AnimatedCopy deathAnim;      // track 28
    private AnimatedCopy idleAnim;       // track 29

    private GameScreen screen;

    private TrackGroup dodgeGroup;   // ball slot 6
    private TrackGroup strikeGroup;  // ball slot 1
    private TrackGroup deathGroup;   // ball slot 7

    public AttackBehavior(Combatant actor) {
        super(5, actor);
        this.attackState = 0;
        // The actor's context must be a GameScreen or this cast throws ClassCastException.
        this.screen = (GameScreen) actor.context;
        this.actor = actor;
    }

    /**
     * ball must be assigned before this call, because its slots are read here.
     */
    public final void link() {
        windupAnim = actor.tracks[19];
        strikeAnim = actor.tracks[20];
        hitAnim = actor.tracks[15];
        blockAnim = actor.tracks[11];
        recoverAnim = actor.tracks[12];
        dodgeAnim = actor.tracks[26];
        guardAnim = actor.tracks[27];
        deathAnim = actor.tracks[28];
        idleAnim = actor.tracks[29];

        // Action 1 must be a ChaseBehavior; it is the state most finished tracks return to.
        stateData = (ChaseBehavior) actor.actions[1];

        dodgeGroup = ball.slots[6];
        strikeGroup = ball.slots[1];
        deathGroup = ball.slots[7];
    }

    public final void init() {
        switch (attackState) {
            case 1:
                actor.pendingTrack = windupAnim;
                break;

            // Every tier gets waiting and the hit track; tier 1 also gets action 31 and a charge
            // plan first.
            case 4:
                if (actor.tier == 1) {
                    actor.actionId = 0x1F; // 31
                    actor.planCharge();
                }
                actor.waiting = true;
                actor.pendingTrack = hitAnim;
                break;

            case 8:
                actor.pendingTrack = blockAnim;
                actor.queuedTrack = null;
                break;

            case 16:
                actor.pendingTrack = dodgeAnim;
                // The dodge track is bound to the ball with slot 6's group.
                ball.attach(actor, dodgeAnim, dodgeGroup);
                actor.queuedTrack = null;
                break;

            case 32:
                actor.pendingTrack = guardAnim;
                actor.queuedTrack = null;
                break;

            case 64:
                actor.pendingTrack = idleAnim;
                actor.queuedTrack = null;
                break;

            default:
                break;
        }

        // Cleared so each code starts one track; a later init with no new code starts none.
        attackState = 0;
    }

    public final SceneNode step() {
        return null;
    }

    public final void leave() {
        // No-op.
    }

    private ChaseBehavior stateData;

    /**
     * Only index 5 is handled, and the result is always 0.
     */
    public final int signal(int index) {
        AttackBehavior self;
        if (index == 5) {
            switch (actor.currentTrack.id) {
                case 11:
                    actor.pendingTrack = recoverAnim;
                    break;
                case 15:
                    // Tier 1 plans a charge on the way back only while the ball is chasing.
                    actor.nextState = stateData;
                    if (ball.chasing && actor.tier == 1) {
                        actor.planCharge();
                    }
                    break;
                case 19:
                    actor.pendingTrack = strikeAnim;
                    ball.attach(actor, strikeAnim, strikeGroup);
                    break;
                case 26:
                    actor.nextState = stateData;
                    ball.reposition();
                    break;
                case 27:
                    actor.pendingTrack = deathAnim;
                    // The ball goes to the actor before the death track is bound to it.
                    ball.giveTo(actor);
                    ball.attach(actor, deathAnim, deathGroup);
                    break;
                case 28:
                    self = this;

                    AttackBehavior stateA = self;
                    Combatant transitionState = actor;
                    // Phase 6 is turned into 2 after refreshing players, so it falls into the
                    // round reset below in the same call.
                    if (self.screen.nextPhase == 6) {
                        self.screen.nextPhase = 2;
                        self.screen.refreshPlayers();
                    }

                    if (self.screen.nextPhase == 2) {
                        // Round reset: tiers return to their variants, bonus actors get their
                        // start actions, and the ball resumes chasing.
                        self.screen.reset(false);
                        GameScreen.firstRound = true;

                        self.screen.playerA.tier = self.screen.playerA.variant;
                        self.screen.playerB.tier = self.screen.playerB.variant;
                        if (self.screen.bonusB.tier == 1) {
                            self.screen.bonusB.actionId = 0x1F;
                        }
                        if (self.screen.bonusA.tier == 1) {
                            self.screen.bonusA.actionId = 11;
                            self.screen.bonusA.setGoal(Ball.spawnPoint);
                        }

                        Combatant.fullMask = -1;
                        self.screen.bonusB.waiting = true;
                        self.ball.chasing = true;

                        // Clearing ~0x7D drops movement, setup, clamping and rescale bits but
                        // keeps a pending turn; a tier-2 actor clears its rival's motion instead.
                        if (self.actor.tier != 2) {
                            self.actor.mover.flags &= ~0x7D;
                        } else {
                            self.actor.rival.mover.flags &= ~0x7D;
                        }
                    }

                    // Whatever the phase, the actor returns to action 1.
                    transitionState.nextState = stateA.actor.actions[1];
                    break;
                default:
                    actor.nextState = stateData;
                    break;
            }
        }
        return 0;
    }

    public final void detach() {
        super.detach();

        ball = null;
        screen = null;
        actor = null;
        windupAnim = null;
        strikeAnim = null;
        hitAnim = null;
        blockAnim = null;
        recoverAnim = null;
        dodgeAnim = null;
        guardAnim = null;
        deathAnim = null;
        idleAnim = null;
        stateData = null;
        dodgeGroup = null;
        strikeGroup = null;
        deathGroup = null;
    }

    /**
     * Must be assigned before link, which reads its slots.
     */
    public Ball ball;
}
