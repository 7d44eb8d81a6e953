/*
 * Runs one attack exchange for a combatant. link caches tracks, the rival, the chase node and
 * three ball slots. init then picks a strike, guard or recover opening from the shared
 * Combatant.stanceBits and clears the bit it used. step waits on key 21 for the attack flag, rolls
 * the outcome and hands the ball to the partner or starts it. signal reacts to track events by
 * queuing follow-up tracks or returning to idleState, and leave updates the ball, screen and
 * DefenderPositioner state according to how far the attack got.
 */
package com.gardelin.game.motion.behavior;

import com.scene.SceneNode;
import com.scene.anim.TrackGroup;
import com.gardelin.game.ai.DefenderPositioner;
import com.gardelin.game.combatant.ActorMotion;
import com.gardelin.game.combatant.Combatant;
import com.gardelin.game.engine.AnimatedCopy;
import com.gardelin.game.engine.Ball;
import com.gardelin.game.engine.GameEngine;
import com.gardelin.game.engine.GameScreen;

/**
 * Attack node built with index 0. ball must be assigned before link(), which reads three of
 * its slots.
 */
public final class AttackState extends SceneNode {

	/**
	 * Owning combatant, passed to super and used by every method; detach nulls it, so no method
	 * may run after detach without a fresh instance.
	 */
	private Combatant game;
	public Ball ball;
	private Combatant partner;
	private ActorMotion actor;
	private AnimatedCopy strike;
	private AnimatedCopy strikeAnim;
	private AnimatedCopy guardAnim;
	private AnimatedCopy fallAnim;
	private AnimatedCopy hitAnim;
	private AnimatedCopy recoverAnim;
	private AnimatedCopy finishAnim;
	private TrackGroup strikeGroup;
	private TrackGroup guardGroup;
	private TrackGroup recoverGroup;
	private ChaseBehavior idleState;
	/**
	 * Set once the outcome roll has run in step or signal; leave uses it to tell an aborted attack
	 * from a started one.
	 */
	private boolean attacking;
	/**
	 * success and result are filled by game.rollOutcome(this) and passed on to ball.start; init
	 * resets both to false and 0.
	 */
	public boolean success;
	private GameScreen screen;
	public byte result;
	
	public AttackState(Combatant c){
		super(0,c);
		this.game=c;
		ball=null;
		partner=null;
	}

	public final void link(){
		partner=game.rival;
		actor=game.mover;
		strike=game.tracks[24];
		strikeAnim=game.tracks[25];	
		guardAnim=game.tracks[9];	
		fallAnim=game.tracks[10];				
		hitAnim=game.tracks[21];	
		recoverAnim=game.tracks[22];	
		finishAnim=game.tracks[23];		
		idleState=(ChaseBehavior) game.actions[1];
		strikeGroup=ball.slots[5];	
		guardGroup=ball.slots[0];	
		recoverGroup=ball.slots[3];	
		// screen is set only when the context's actionCode is 4; the fire branch in signal falls back
		// to idleState when it is null.
		if (game.context.actionCode  == 4) {
			screen = (GameScreen) game.context;

		} else {
			screen = null;
		}

	}
	
	public final void init(){
		attacking=false;
		success=false;
		result=0;
		game.aimed=false;
		// Bits are tested in the order 4, 1, 2, so when several are set only the first is consumed
		// by this call and the rest stay in stanceBits.
		if(( Combatant.stanceBits&4)!=0){

			game.pendingTrack=strike;
			Combatant.stanceBits &= ~4;
			ball.attach(game, strike, strikeGroup);	
			// Moves to spawn point components 0 and 2 at the strike track's own speed, so arrival
			// lines up with the animation.
			actor.setTargetWithSpeed(Ball.spawnPoint[0], Ball.spawnPoint[2],strike.speed);
			actor.moveMode=1;		
		}else if (( Combatant.stanceBits & 1) != 0) {
			   game.pendingTrack=guardAnim; 
		       Combatant.stanceBits &= ~1;
		       ball.attach(game, guardAnim, guardGroup);
		       actor.setTargetWithSpeed(Ball.spawnPoint[0], Ball.spawnPoint[2],guardAnim.speed);
		       actor.moveMode=2;
		           
     } else if (( Combatant.stanceBits & 2) != 0) {
		 game.pendingTrack=hitAnim;
	    game.queuedTrack=recoverAnim;   
	    
	    // recoverAnim is attached to the ball here even though hitAnim plays first; it follows as
	    // the queued track.
	    ball.attach(game, recoverAnim, recoverGroup);
	    if (game.tier == 2) {
	      recoverAnim.flags|=8;
	      if (partner != null && partner.tier == 1 && partner.waiting && ball.chasing) {
	        partner.rollPounce();
	      }
	    }
	    // -9 is ~8, so this clears bit 8 on hitAnim; step sets it again once the strike resolves.
	    this.hitAnim.flags&=-9;
	    Combatant.stanceBits &= ~2;
        actor.faceToward(Ball.spawnPoint[0], Ball.spawnPoint[2]);
		// In variant 1 every recover opening counts a pass; stage 1 also sets waiting and clears
		// ready, while any other stage only clears waiting.
		if (GameEngine.gameVariant == 1) {
			DefenderPositioner.passCount++;
			if (DefenderPositioner.stage == 1) {
				DefenderPositioner.waiting = true;
				DefenderPositioner.ready = false;

			}else {
				DefenderPositioner.waiting = false;
			}
		}   
	    
     }      
		
    		
	}	
	
	public final SceneNode step(){
		// Attack logic runs only while key 21 plays; tier 1 combatants on any other track keep
		// updating their approach instead.
		if(game.currentTrack.id==21){
			if(game.tier == 2) {
				// attacking makes the roll happen at most once per entry, and it waits until the
				// ball is not ready.
				if(!attacking&&(!ball.ready)){
						if(Combatant.hasAttackFlag()){							
							attacking=true;
							recoverAnim.flags&=-9;
							game.rollOutcome(this);
							// If hitAnim has not reached recoverAnim's length, attacking is
							// already true, so step never retries; the ball is then started by
							// signal when overlay 22 ends.
							if(hitAnim.state>=recoverAnim.length){
								game.updateRivalPhase();
								setAttackFlags();							
								// The partner gets the first chance; ball.start runs only if no
								// partner took over.
								if((partner==null)||((!tryPartnerAttack(partner)))){
									ball.start(success,result);	
								}
								hitAnim.flags|=8;
								game.queuedTrack=finishAnim;
								// The finish plays at 1.3 speed until leave or signal restore
								// 1.00001f.
								game.timeScale=1.3f;
							}				
						}
				}
				if(partner!=null&&partner.tier==1&& partner.waiting){
				partner.decideBehavior();
				}
			}
		}else if (game.tier == 1) {
			game.updateApproach();
		}
	  return null;	
	}
	
	
	public final void leave(){
		if(!(game.currentTrack.id==21)){
			// -10 is ~9, so this clears bits 1 and 8 of actor.flags.
			actor.flags &= -10;

		game.timeScale = 1.00001f;
		if (game.currentTrack.id == 10 || game.currentTrack.id == 25) {
			ball.done = true;
			return;
		}
	}else if((!attacking)){
		
		// This is reached when the node leaves key 21 before the strike began. Tier 2 then flags a
		// second pass and, in mode 0, ends the screen's round.
		if (game.tier == 2) {
			DefenderPositioner.secondPass = true;
			if(screen!=null&&(GameEngine.gameVariant == 0)){	
			screen.handleRoundEnd();
			}

		}
	}
	}

	// Lets an available partner take over the attack; returns true if it did.
	private boolean tryPartnerAttack(Combatant target) {
		// Only tier 1 partners can take over. A dodging one is marked ready even when it then
		// declines for not being both waiting and flanking.
		if (target.tier == 1) {
			if (!target.dodging) {
				return false;
			}
			target.ready = true;
			if (target.waiting && target.flanking) {
				ball.respawn();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets at most one global GameEngine flag, chosen by tier and gameVariant; variant 0 also
	 * needs a screen whose nextPhase is 2.
	 */
	private void setAttackFlags() {
		if (game.tier == 2) {
			if (GameEngine.gameVariant == 0) {
			if (screen != null && screen.nextPhase == 2) {
				GameEngine.attackFlagA = true;
				}
			} else if (GameEngine.gameVariant == 1) {
					GameEngine.attackFlagB = true;
				}
		}else if (game.tier == 1) {
			if (GameEngine.gameVariant == 2) {
				GameEngine.attackFlagC = true;
					}
		}
	}
	
	public final int signal(final int event) {
			// Event 4 is handled by overlay id: 22 resolves or hands off the attack, and 23
			// returns to idleState. Every other event reacts to the current track instead.
			if(event==4){

				final TrackGroup g=game.overlayTrack;
				
				if(g.id==22){
					if(attacking){
						game.queuedTrack=finishAnim;
						game.updateRivalPhase();
						// When the partner takes over, ball.start and setAttackFlags are skipped.
						if(partner!=null&&(tryPartnerAttack(partner))) {
							return 0;
						}
						ball.start(success,result);	
						setAttackFlags();
					}else if(game.tier==1){

						// A tier 1 combatant with a partner that has aimed respawns the ball and
						// goes idle with both engaged, skipping the roll; otherwise it rolls and
						// starts the ball here.
						if((partner!=null)&&(game.aimed)){
						ball.respawn();		
						game.actionId=10;
						game.nextState=idleState;
						game.timeScale=1.00001f;
						attacking=false;
						game.engaged=true;
						partner.engaged=true;
						}else{
							game.queuedTrack=finishAnim;
							game.rollOutcome(this);
							game.updateRivalPhase();
							ball.start(success,result);
							attacking=true;
						
						
					}
				}
			}else if (g.id==23){
				
				game.nextState=idleState;
				game.timeScale=1.00001f;
				
			}
			}else{
				final AnimatedCopy current = game.currentTrack;
			// Track 24 chains into strikeAnim and rearms the ball; track 9 chains into fallAnim,
			// records a bonus, resets the ball and requests a screen shake.
			if(current.id==24){
				game.pendingTrack = this.strikeAnim;
				ball.rearm();
			} else if (current.id == 9) {
				setAttackFlags();
				game.pendingTrack = this.fallAnim;
				game.recordBonus();
				this.ball.reset();
				GameScreen.shakeRequested = true;
			} else if ((current.flags & 0x20)!=0){
				if (this.screen != null) {
					this.screen.handleFire();
				} else {
			        game.nextState=idleState;
				}	
				}else if (!game.handleInput()){
					game.nextState=idleState;
				}
		} 
	
			return 0;
	}

	@Override
	public final void detach() {
		super.detach() ;
		// link reads ball.slots, so ball must be assigned again before any later link.
		ball=null;
		game = null;
		partner = null;
		actor = null;
		strike = null;
		strikeAnim = null;
		guardAnim = null;
		fallAnim = null;
		hitAnim = null;
		recoverAnim = null;
		finishAnim = null;
		strikeGroup = null;
		guardGroup = null;
		recoverGroup = null;
		idleState = null;
		screen = null;
	}
}
