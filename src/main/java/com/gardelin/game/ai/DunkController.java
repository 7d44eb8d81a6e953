package com.gardelin.game.ai;

import com.scene.SceneNode;
import com.gardelin.game.combatant.ActorMotion;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.Ball;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.GameScreen;

import java.util.Random;

/**
 * State machine controller that drives the key-combo dunk sequence.
 * 
 * <p>
 * The character walks toward the hoop while the player enters a key combo.
 * The main state machine ({@link #state}) runs:
 * <ul>
 * <li>State 0: places the character, waits, then rolls a new key combo.</li>
 * <li>State 1: walks toward the baseline while reading key presses.</li>
 * <li>State 2: waits past the baseline, then goes to state 3 or 4.</li>
 * <li>State 3: rolls the next shot type and starts over.</li>
 * <li>State 4: plays the sequence after a completed combo.</li>
 * </ul>
 * 
 * <p>
 * After nine attempts the tallies of both players are synced and the screen
 * moves on to phase 5.
 * 
 * @see SceneNode
 * @see Combatant
 * @see GameScreen
 */
public final class DunkController extends SceneNode {
    // Timing of the steps, in milliseconds.
    private static int preShotDelay = 2000;
    private static int dunkWaitDelay = 2000;
    private static int airHoldDelay = 2000;
    private static int resetDelay = 2500;

    // Set once the combo is completed.
    private boolean dunking = false;
    /**
     * Set at the baseline for three- and four-key combos in place of dunking. State 2 consumes it
     * once the character reaches resetZ.
     */
    private boolean pendingPass = false;

    // Shot type rolled after each attempt (1..4).
    // It selects dunkLevel and the starting value of the combo.
    public static byte shotType = 1;
    // The key map and the currently active key.
    public static byte key0 = 0, key1 = 0, key2 = 0;
    public static byte key3 = 0, key4 = 0, key5 = 0;
    /**
     * Key code 0..9 of the combo slot being read, which checkKeyPress switches on. It starts as 0
     * because key0 is 0 when the class is initialised.
     */
    private static byte currentKey = key0;

    // Number of keys the current combo needs.
    public static byte dunkLevel = 3;

    // Combo value a wrong key falls back to.
    private static byte expectedKey = 3;

    // Sub-step of state 0:
    // 0 = place the character
    // 1 = wait preShotDelay
    // 2 = roll the combo and start walking
    private byte phase = 0;
    // Main state (see the class description).
    public static byte state = 0;

    // Sub-step of state 4.
    private byte subState = 1;

    // These boolean flags remember which combo keys were hit.
    public static boolean hit55 = false, hit56 = false, hit57 = false;
    /**
     * hitNN is set when a press moves barLimitIndex off slot NN to anything but expectedKey, which
     * means a correct key in that slot. Every wrong key clears all six.
     */
    public static boolean hit58 = false, hit59 = false, hit60 = false;

    // Number of attempts started in this round.
    private static int attemptCount = 0;

    // Helper objects for movement and randomness.
    private Combatant combatant;
    private Random random;

    // Time tracking (for delays)
    private static long stateTime = 0;
    /**
     * stateTime adds the wall-clock time since lastTimeMs on every update, and each state entry
     * sets both, so a delay counts from that entry. Both fields are static and shared by all
     * instances.
     */
    private static long lastTimeMs = 0;

    // Court positions.
    // Crossing baselineZ ends the walk toward the hoop.
    private static float baselineZ = -80f;
    /**
     * Further out than baselineZ (-110 < -80). State 2 waits for z at or below this value before
     * the pass or the reset.
     */
    private float resetZ = -110f;
    // Reference to the screen.
    private GameScreen gameScreen = null;
    // Movement speed of the character while walking.
    private float shotSpeed = 0.8f;
    // Inverse of baselineZ.
    public static float inverseBaseline = 1f / baselineZ;

    // Whether the hold timer in state 2 is running.
    private boolean holding = false;
    // Set when the baseline is crossed; starts the hold timer once.
    private boolean landed = false;

    /**
     * combatant.context must be a GameScreen, or the cast throws ClassCastException.
     */
    public DunkController(Combatant combatant) {
        super(2, combatant);
        this.combatant = combatant;
        this.gameScreen = (GameScreen) combatant.context;
        this.random = combatant.random;
        attemptCount = 0;
    }

    // Resets the controller and places the character for a new round.
    public final void init() {
        // Reset all 6 key bytes
        key0 = key1 = key2 = key3 = key4 = key5 = 0;
        currentKey = key0;

        // Set all 6 hit flags to false
        hit55 = hit56 = hit57 = hit58 = hit59 = hit60 = false;

        // Default difficulty before shot type is selected
        dunkLevel = 3;

        // Default expected key (this will change in state 0)
        expectedKey = 3;

        // State machine reset
        state = 0;
        // how many attempts have been started
        attemptCount = 0;

        // Subphase reset: used for the sequence after a completed combo
        subState = 1;

        // phase and shotType are not reset here, so a new round starts with the last rolled shot
        // type and the state-0 sub-step left from before.
        combatant.updateTransformWith((byte) 8);

        // A blocked combatant starts at the spawn point; any other starts at (-30, 0, -150).
        if (combatant.blocked) {
            combatant.setPosition3D(0, 0, 0);

            combatant.updateTransformWith((byte) 8);

            // Starting position at the spawn point
            combatant.updateTransform(Ball.spawnPoint[0], Ball.spawnPoint[2]);

            // Enter idle animation
            combatant.resumeIdle();

            combatant.tier = 1;
        } else {

            combatant.setPosition3D(-30, 0, -150);
            combatant.updateTransform(0, -60);

            combatant.resumeIdle();
            combatant.tier = 1;
        }

        // Reset attempt counter
        attemptCount = 0;

        // Reset global input mask
        Combatant.fullMask = -1;

        // Record current time
        lastTimeMs = System.currentTimeMillis();
    }

    /**
     * Per-frame update that always returns null. Following the rival takes precedence over
     * everything else, and the end-of-round check runs before the nextPhase gate.
     */
    public final SceneNode step() {

        ActorMotion motion = combatant.mover;

        // While team is 2, only follow the rival
        if (((Combatant) scene).team == 2) {
            motion.faceToward(combatant.rival.position[0], combatant.rival.position[2]);
            return null;
        }

        // End condition check:
        if (attemptCount >= 9) {

            // Sync Player A tallies
            Combatant playerA = gameScreen.playerA;

            // digit1*10 + digit0
            playerA.tallies[0] = playerA.counterDigits[0] + playerA.counterDigits[1] * 10;

            // Remaining budget
            playerA.tallies[4] = 9 - playerA.tallies[0] - 1;

            // Sync Player B tallies
            Combatant playerB = gameScreen.playerB;

            // Player B's tallies copy the digits of its own screen's counter, and tallies[0] is
            // their sum. For example 2 + 1 + 3 = 6 gives tallies[4] = 9 - 6 - 1 = 2.
            playerB.tallies[1] = ((GameScreen) playerB.context).context.settings.recordHundreds;
            playerB.tallies[2] = ((GameScreen) playerB.context).context.settings.recordTens;
            playerB.tallies[3] = ((GameScreen) playerB.context).context.settings.recordOnes;

            // Sum digits for budget
            playerB.tallies[0] = playerB.tallies[1] + playerB.tallies[2] + playerB.tallies[3];

            // Remaining budget
            playerB.tallies[4] = 9 - playerB.tallies[0] - 1;
            // A digit sum of 9 would give -1, so the value is held at 0.
            if (playerB.tallies[4] < 0) {
                playerB.tallies[4] = 0;
            }

            // tallies[0] of player A came from counterDigits, e.g. digits {4, 1} give 4 + 1 * 10 =
            // 14. The counter is only written when that total beats the sum of its current digits,
            // so it never drops.
            playerA = gameScreen.playerA;

            // Current counter value of Player A
            int oldCounter = ((GameScreen) playerA.context).context.settings.recordHundreds
                    + ((GameScreen) playerA.context).context.settings.recordTens
                    + ((GameScreen) playerA.context).context.settings.recordOnes;

            // If player's new sum > old → update the counter
            if (playerA.tallies[0] > oldCounter) {
                ((GameScreen) playerA.context).context.settings.recordFrame = GameEngine.frameTick;

                // Load new score: hundreds, tens, ones
                ((GameScreen) playerA.context).context.settings.recordHundreds = (byte) playerA.tallies[1];

                ((GameScreen) playerA.context).context.settings.recordTens = (byte) playerA.tallies[2];

                ((GameScreen) playerA.context).context.settings.recordOnes = (byte) playerA.tallies[3];

                // Trigger immediate visual update
                ((GameScreen) playerA.context).context.settings.saveRequested = 1;
                ((GameScreen) playerA.context).context.settings.save();

            }

            // Reset attempt counter
            attemptCount = 0;

            // Switch to phase 5
            gameScreen.nextPhase = 5;

            // Clearing attemptCount lets this branch fire once per round; the move to phase 5 goes
            // through nextPhase.
            return null;
        }
        // The state machine only advances while nextPhase is 2. lastTimeMs is not updated
        // meanwhile, so the first delta after the pause includes the paused time.
        if (gameScreen.nextPhase != 2) {
            return null;
        }
        long currentTime = System.currentTimeMillis();
        stateTime += currentTime - lastTimeMs;
        lastTimeMs = currentTime;
        // Main state machine update:
        switch (state) {

            case 0:
                switch (phase) {
                    case 0:
                        // place the character at the spawn point
                        this.combatant.setPosition3D(0, 0, 0);
                        this.combatant.updateTransform(Ball.spawnPoint[0], Ball.spawnPoint[2]);
                        this.combatant.shadowMesh.setTranslation(combatant.position[0], 0, combatant.position[2]);
                        this.combatant.resumeIdle();
                        // Restarts the timer for the preShotDelay wait in sub-step 1.
                        lastTimeMs = System.currentTimeMillis();
                        stateTime = 0;
                        phase++;
                        // Counted at placement. The attemptCount >= 9 check at the top of step()
                        // therefore ends the round on the update after the ninth placement, before
                        // that attempt's combo is rolled.
                        attemptCount++;
                        break;
                    case 1: // delay before the attempt
                        if (stateTime >= preShotDelay) {
                            phase++;
                        }
                        break;
                    case 2: // start the attempt
                        state = 1;

                        // generate random key pattern
                        key0 = (byte) random.nextInt(10);
                        key1 = (byte) random.nextInt(10);
                        key2 = (byte) random.nextInt(10);
                        key3 = (byte) random.nextInt(10);
                        key4 = (byte) random.nextInt(10);
                        key5 = (byte) random.nextInt(10);

                        // Each slot holds a key code 0..9, matching the cases of checkKeyPress,
                        // and codes may repeat. Hit flags from the previous attempt are cleared
                        // before reading starts.
                        DunkController.clearKeyFlags();
                        this.phase = 0;
                        // barLimitIndex starts at expectedKey and rises by one per correct key,
                        // and slots 55..60 read key0..key5. Type 1 runs 57 to 60 over key2..key4
                        // (3 keys). Type 2 runs 56 to 61 over key1..key5 (5 keys). Type 3 runs 55
                        // to 61 over all six. Type 4 runs 57 to 61 over key2..key5 (4 keys). Any
                        // other shotType keeps the previous values.
                        switch (shotType) {
                            case 1:
                                dunkLevel = 3;
                                expectedKey = 57;
                                com.gardelin.game.menu.GameScreen.barLimitIndex = 57;
                                break;
                            case 2:
                                dunkLevel = 5;
                                expectedKey = 56;
                                com.gardelin.game.menu.GameScreen.barLimitIndex = 56;
                                break;
                            case 3:
                                dunkLevel = 6;
                                expectedKey = 55;
                                com.gardelin.game.menu.GameScreen.barLimitIndex = 55;
                                break;
                            case 4:
                                dunkLevel = 4;
                                expectedKey = 57;
                                com.gardelin.game.menu.GameScreen.barLimitIndex = 57;
                                break;
                            default:
                                break;
                        }
                        // Cleared so that a completion or pass from the previous attempt cannot
                        // carry over.
                        dunking = false;
                        pendingPass = false;
                        // move toward the hoop
                        ((Combatant) scene).moveTowardPoint(Ball.spawnPoint[0] - 5f, Ball.spawnPoint[2] + 20f);
                        // Slower walk while the combo is read; the speed goes back to 1 at the
                        // baseline.
                        motion.speedScale = shotSpeed;
                        break;
                    default:
                        break;
                }
                return null;
            case 1: // walking toward the baseline, reading the combo
                // After completion barLimitIndex is 10, which also lands in the default case, so
                // no slot is read either way.
                if (!this.dunking) {
                    byte lastValue;
                    switch (com.gardelin.game.menu.GameScreen.barLimitIndex) {
                        case 55:
                            currentKey = key0;
                            lastValue = com.gardelin.game.menu.GameScreen.barLimitIndex;
                            this.checkKeyPress();
                            // A change that ends anywhere but expectedKey is either an increment
                            // or the completion reset to 10, so it marks a correct key in this
                            // slot.
                            if (lastValue != com.gardelin.game.menu.GameScreen.barLimitIndex
                                    && com.gardelin.game.menu.GameScreen.barLimitIndex != expectedKey) {
                                hit55 = true;
                            }
                            break;
                        case 56:
                            currentKey = key1;
                            lastValue = com.gardelin.game.menu.GameScreen.barLimitIndex;
                            this.checkKeyPress();
                            if (lastValue != com.gardelin.game.menu.GameScreen.barLimitIndex
                                    && com.gardelin.game.menu.GameScreen.barLimitIndex != expectedKey) {
                                hit56 = true;
                            }
                            break;
                        case 57:
                            currentKey = key2;
                            lastValue = com.gardelin.game.menu.GameScreen.barLimitIndex;
                            this.checkKeyPress();
                            if (lastValue != com.gardelin.game.menu.GameScreen.barLimitIndex
                                    && com.gardelin.game.menu.GameScreen.barLimitIndex != expectedKey) {
                                hit57 = true;
                            }
                            break;
                        case 58:
                            currentKey = key3;
                            lastValue = com.gardelin.game.menu.GameScreen.barLimitIndex;
                            this.checkKeyPress();
                            if (lastValue != com.gardelin.game.menu.GameScreen.barLimitIndex
                                    && com.gardelin.game.menu.GameScreen.barLimitIndex != expectedKey) {
                                hit58 = true;
                            }
                            break;
                        case 59:
                            currentKey = key4;
                            lastValue = com.gardelin.game.menu.GameScreen.barLimitIndex;
                            this.checkKeyPress();
                            if (lastValue != com.gardelin.game.menu.GameScreen.barLimitIndex
                                    && com.gardelin.game.menu.GameScreen.barLimitIndex != expectedKey) {
                                hit59 = true;
                            }
                            break;
                        case 60:
                            currentKey = key5;
                            lastValue = com.gardelin.game.menu.GameScreen.barLimitIndex;
                            this.checkKeyPress();
                            if (lastValue != com.gardelin.game.menu.GameScreen.barLimitIndex
                                    && com.gardelin.game.menu.GameScreen.barLimitIndex != expectedKey) {
                                hit60 = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // baseline reached
                if (this.combatant.position[2] < baselineZ) {
                    if (this.dunking) {
                        // Five- and six-key combos switch the combatant to actions[0] here and keep
                        // dunking set for state 2. Three- and four-key combos drop dunking and
                        // defer the switch to resetZ through pendingPass.
                        if (dunkLevel != 5) {
                            if (dunkLevel == 6) {
                                Combatant.stanceBits |= 0x1;
                                this.combatant.nextState = this.combatant.actions[0];
                            } else {
                                this.dunking = false;
                                this.pendingPass = true;
                            }
                        } else {
                            Combatant.stanceBits |= 0x1;
                            this.combatant.nextState = this.combatant.actions[0];
                        }
                    }
                    // landed arms the one-time start of the hold timer in state 2.
                    this.landed = true;
                    this.holding = false;
                    state = 2;
                    lastTimeMs = System.currentTimeMillis();
                    stateTime = 0;
                    // restore normal movement speed
                    motion.speedScale = 1f;
                }
                return null;
            case 2: // past the baseline
                // Only five- and six-key combos arrive here with dunking set. They go to state 4
                // after dunkWaitDelay and skip the resetZ path.
                if (this.dunking) {
                    if (stateTime >= dunkWaitDelay) {
                        state = 4;
                        subState = 1;
                        this.dunking = false;
                    }
                    return null;
                }
                if (this.combatant.position[2] <= resetZ) {
                    // Consumed on the first update at resetZ; the hold checks begin on the next
                    // update.
                    if (this.pendingPass) {
                        this.pendingPass = false;
                        Combatant.stanceBits |= 0x1;
                        this.combatant.nextState = this.combatant.actions[0];
                        return null;
                    }
                    // time based reset after the attempt
                    if (this.combatant.currentTrack.id != 8) {
                        // Only track ids 8 and 3 let the attempt finish; on any other track this
                        // state keeps waiting.
                        if (this.combatant.currentTrack.id != 3) {
                            return null;
                        }
                    }
                    // Runs once per attempt because landed is cleared, so the hold timer counts
                    // from here and not from the baseline.
                    if (this.landed && (this.combatant.currentTrack.id == 8 || this.combatant.currentTrack.id == 3)) {
                        lastTimeMs = System.currentTimeMillis();
                        stateTime = 0;

                        this.holding = true;
                        this.landed = false;
                    }
                    if (this.holding && stateTime >= airHoldDelay) {

                        state = 3;
                        this.holding = false;
                    }
                }
                return null;
            case 3: // reset and prepare next attempt
                // phase is already 0 from sub-step 2, so the next update places the character
                // again.
                state = 0;
                lastTimeMs = System.currentTimeMillis();
                stateTime = 0;
                // Randomly choose shot type for next attempt
                shotType = (byte) random.nextInt(100);
                // nextInt(100) gives 0..99: 0..34 become type 1 (35%), 35..59 type 2 (25%), 60..74
                // type 4 (15%) and 75..99 type 3 (25%).
                shotType = (shotType < 35) ? ((byte) 1)
                        : (shotType < 60) ? ((byte) 2) : ((shotType < 75) ? ((byte) 4) : ((byte) 3));
                this.gameScreen.ball.giveTo(this.combatant);
                return null;
            case 4: // sequence after a completed combo
                switch (subState) {
                    case 1:
                        // Waits until the combatant is on track 3 before moving it off.
                        if (this.combatant.currentTrack.id == 3) {
                            this.combatant.moveTowardPoint(-30f, -120f);
                            subState++;
                        }
                        break;
                    case 2: // wait until the target is reached
                        if ((motion.dirtyFlags & 0x4) != 0) {
                            // Once bit 0x4 of dirtyFlags is set, the character turns toward the
                            // rival and starts the finisher, and the reset delay counts from this
                            // point.
                            motion.faceToward(this.combatant.rival.position[0], this.combatant.rival.position[2]);
                            this.combatant.enterFinisher2();
                            subState++;
                            lastTimeMs = System.currentTimeMillis();
                            stateTime = 0;
                        }
                        break;
                    case 3: // wait resetDelay before the next attempt
                        if (stateTime >= resetDelay) {
                            state = 3;
                        }
                        break;
                    default:
                        break;
                }
                return null;
            default:
                break;
        }
        return null;
    }

    public final void leave() {
    }

    /**
     * Always 0; i is ignored.
     */
    public final int signal(int i) {
        return 0;
    }

    /**
     * Called when a new combo is rolled and on every wrong key.
     */
    private static void clearKeyFlags() {
        hit55 = hit56 = hit57 = hit58 = hit59 = hit60 = false;
    }

    // Handles player key input for the dunk combo.
    // Correct press increases barLimitIndex,
    // any other key resets it to expectedKey.
    private void checkKeyPress() {
        // Mask of every other key
        int releaseMask;

        // Each case corresponds to a specific key
        switch (currentKey) {
            // The correct key is tested first, so pressing it together with other keys still
            // counts. With no key down barLimitIndex stays as it is.
            case 0:
                releaseMask = 0x80000 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 0x80000) != 0) {

                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    // A wrong key restarts the combo at its first slot and forgets every hit.
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 1:
                releaseMask = 0x8000 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 0x8000) != 0) {

                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 2:
                releaseMask = 0x10000 ^ GameEngine.allKeysMask;
                // Check if key is pressed
                if ((Combatant.buttonMask & 0x10000) != 0) {

                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 3:
                releaseMask = 0x20000 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 0x20000) != 0) {
                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;
            case 4:
                releaseMask = 0x80 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 0x80) != 0) {
                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 5:
                releaseMask = 0x40000 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 0x40000) != 0) {
                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 6:
                releaseMask = 256 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 256) != 0) {

                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 7:
                releaseMask = 1024 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 1024) != 0) {

                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 8:
                releaseMask = 512 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 512) != 0) {

                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;

            case 9:
                releaseMask = 2048 ^ GameEngine.allKeysMask;
                if ((Combatant.buttonMask & 2048) != 0) {

                    // Correct key!
                    com.gardelin.game.menu.GameScreen.barLimitIndex++;
                } else if ((Combatant.buttonMask & releaseMask) != 0) {
                    com.gardelin.game.menu.GameScreen.barLimitIndex = expectedKey;
                    clearKeyFlags();
                }
                break;
            // Codes outside 0..9 read no input, but the completion check below still runs.
            default:
                break;
        }

        // Check if we completed the entire combo
        if (dunkLevel == 6) {

            // Full combo completed (requires 6 keys)
            if (com.gardelin.game.menu.GameScreen.barLimitIndex == 61) {
                System.out.println("6   DUNK_KEY_SIX");
                dunking = true;
                // 10 lies outside 55..60, so no further slot is read after completion.
                com.gardelin.game.menu.GameScreen.barLimitIndex = 10;
            }
        } else if (dunkLevel == 5) {

            // Full combo completed (requires 5 keys)
            if (com.gardelin.game.menu.GameScreen.barLimitIndex == 61) {
                System.out.println("5   DUNK_KEY_FIVE");
                dunking = true;
                com.gardelin.game.menu.GameScreen.barLimitIndex = 10;

            }

        } else if (dunkLevel == 4) {

            // Full combo completed (requires 4 keys)
            if (com.gardelin.game.menu.GameScreen.barLimitIndex == 61) {
                System.out.println("4   DUNK_KEY_FOUR");
                dunking = true;
                com.gardelin.game.menu.GameScreen.barLimitIndex = 10;

            }

        } else if (dunkLevel == 3) {
            // For 3 keys, combo ends at 60
            if (com.gardelin.game.menu.GameScreen.barLimitIndex == 60) {

                // Full combo completed
                dunking = true;
                // Three-key combos finish at 60 rather than 61, so slot 60 (key5) is never read
                // for them.
                com.gardelin.game.menu.GameScreen.barLimitIndex = 10;
            }
        }
    }

    /**
     * step() must not run after this, since it dereferences combatant and random.
     */
    public final void detach() {
        super.detach();
        this.combatant = null;
        this.random = null;
    }
}
