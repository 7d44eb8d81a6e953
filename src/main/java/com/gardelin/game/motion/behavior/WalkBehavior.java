/*
 * Plays walk-related tracks for a combatant and decides what follows each. The static mode, shared
 * by every instance, selects the starting track in init for type-1 actors: 1 walk, 2 turn, 4 look
 * with both combatants disengaged. signal branches on the finished track's id: 13 leads to 14 and
 * 16 to 17, while 14, 17, 18 and any other id end in the chase state or an idle call, sometimes
 * updating hits, goals and actions on the actor or its rival.
 */
package com.gardelin.game.motion.behavior;

import com.scene.SceneNode;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.AnimatedCopy;
import com.gardelin.game.engine.Ball;

/**
 * State node that picks the actor's next track when one of tracks 13, 14,
 * 16, 17 or 18 finishes.
 */
public final class WalkBehavior extends SceneNode {

    private Combatant actor;

    /**
     * Must be assigned before signal, which reads its chasing flag and position.
     */
    public Ball ball;

    /** Behaviour dispatch selector. */
    public static byte mode = 0;

    /**
     * Shares engaged, waiting, goal and action changes with the actor.
     */
    private Combatant rival;
    private ChaseBehavior stateData;

    // ---------------------------------------------------------------------------------------------
    // Animate-state callbacks.
    // ---------------------------------------------------------------------------------------------

    private AnimatedCopy walkAnim;   // track slot 18
    private AnimatedCopy turnAnim;   // track slot 16
    private AnimatedCopy stopAnim;   // track slot 17
    private AnimatedCopy lookAnim;   // track slot 13
    private AnimatedCopy attackAnim; // track slot 14

    public WalkBehavior(Combatant combatant) {
        super(3, combatant);
        this.actor = combatant;
    }

    /**
     * Must run before init() and signal(), which read these cached tracks, the rival and state
     * 1.
     */
    public final void link() {
        this.rival = actor.rival;
        this.walkAnim = actor.tracks[18];
        this.turnAnim = actor.tracks[16];
        this.stopAnim = actor.tracks[17];
        this.lookAnim = actor.tracks[13];
        this.attackAnim = actor.tracks[14];
        this.stateData = (ChaseBehavior) actor.actions[1];
    }

    public final void init() {
        if (actor.type != 1) {
            return;
        }
        // mode is not reset here, so it keeps selecting the same track until changed.
        switch (mode) {
            case 1:
                actor.pendingTrack = walkAnim;
                break;
            case 2:
                actor.pendingTrack = turnAnim;
                break;
            case 4:
                actor.pendingTrack = lookAnim;
                rival.engaged = false;
                actor.engaged = false;
                break;
            default:
                break;
        }
    }

    public final SceneNode step() {
        return null;
    }

    public final void leave() {
        // No-op.
    }

    /**
     * eventIndex is ignored; the finished track's id decides, and the result is always 0.
     */
    public final int signal(int eventIndex) {
        WalkBehavior self = this;
        AnimatedCopy event = actor.currentTrack;

        if (event.id == 13) {
            // Track 13 finished: continue with track 14.
            self.actor.pendingTrack = self.attackAnim;
            // Aimed and chasing: both combatants are disengaged as the follow-up starts.
            if (self.actor.aimed && self.ball.chasing) {
                self.rival.engaged = false;
                self.actor.engaged = false;
            }
        } else if (event.id == 14) {
            // Track 14 finished: hand over to the chase state.
            self.actor.nextState = self.stateData;
            if (self.ball.chasing) {
                if (self.actor.tier == 1) {
                    if (self.actor.aimed) {
                        self.actor.recordHit();
                        self.actor.planEvade();
                        self.rival.waiting = true;
                    }
                } else if (self.actor.aimed) {
                    self.actor.recordHit();
                    self.rival.actionId = 0x1F; // 31
                    self.rival.waiting = true;
                }
            }
            self.actor.aimed = false;
        } else if (event.id == 16) {
            // Track 16 finished: continue with track 17.
            self.actor.pendingTrack = self.stopAnim;
            // A blocked actor releases the ball when the turn track ends.
            if (self.actor.blocked) {
                self.ball.detach();
            }
        } else if (event.id == 17) {
            // Tier 1 plans an evade when blocked; other tiers resume idle when blocked; unblocked
            // actors of any tier enter idle.
            if (self.actor.tier == 1) {
                if (self.actor.blocked) {
                    self.actor.planEvade();
                } else {
                    self.actor.enterIdle();
                }
            } else if (self.actor.blocked) {
                self.actor.resumeIdle();
            } else {
                self.actor.enterIdle();
            }
        } else if (event.id == 18) {
            // Idle is always entered first; the ready and chasing checks only adjust goals and
            // actions.
            self.actor.enterIdle();
            if (self.actor.ready && self.ball.chasing) {
                // Flanking: tier 1 approaches the ball itself, otherwise the rival gets the ball
                // as goal and action 0x13; both end up engaged.
                if (self.actor.flanking) {
                    self.actor.markGuarded();
                    if (self.actor.tier == 1) {
                        self.actor.setGoal(self.ball.position);
                        self.actor.updateApproach();
                        self.actor.actionId = 0x13;
                    } else {
                        self.rival.setGoal(self.ball.position);
                        self.rival.actionId = 0x13;
                    }
                    self.actor.engaged = true;
                    self.rival.engaged = true;
                } else if (self.actor.tier == 1 && !self.rival.blocked) {
                    self.actor.actionId = 0x13;
                }
            }
        } else {
            // Any other track id returns to the chase state.
            self.actor.nextState = self.stateData;
        }

        return 0;
    }

    public final void detach() {
        super.detach();

        ball = null;
        actor = null;
        rival = null;
        walkAnim = null;
        turnAnim = null;
        stopAnim = null;
        lookAnim = null;
        attackAnim = null;
        stateData = null;
    }
}
