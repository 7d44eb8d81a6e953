/*
 * Runs one match scene on the M3G retained-mode API: it builds a World holding two Combatant
 * characters, a Ball, a backdrop sprite and up to six textured scenery meshes, then advances the
 * match each frame and renders it. handleInput is a phase state machine: phase 1 loads the scenery
 * and the opponent, phase 2 configures the round for GameEngine.gameVariant, and phase 3 starts
 * music and enters phase 4, where nextPhase selects the per-frame work. A match clock, kept in the
 * four digit fields livesA, livesB, hitsA and hitsB, is counted down by tick from wall-clock
 * deltas gathered in updateTimers. handleFire, handleMove, handleRoundEnd and resolveNext react to
 * game and menu events by changing the shared phase, score and Combatant fields. loadSelf must run
 * before handleInput, and teardownSelf drops everything and hands exitCode to the engine.
 */
package com.gardelin.game.engine;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

import com.gardelin.math.Registry;
import com.gardelin.engine.scene.WrappedScene;
import com.gardelin.game.combatant.Combatant;

/**
 * Main gameplay scene.
 * Manages 3D world setup, character meshes, textures,
 * round logic and the scene lifecycle.
 */
public final class GameScreen extends WrappedScene {

	/**
	 * Passed as the last Combatant constructor argument for playerA and playerB respectively; the
	 * constructor sets them to 2 and 1 again.
	 */
	private byte variantA = 2;
	private byte variantB = 1;

	public Combatant playerA;
	public Combatant playerB;
	public Combatant bonusA;
	public Combatant bonusB;

	/**
	 * Resource ids of the backdrop sprite image: textureIdB is used when the scenery choice is 2,
	 * textureIdA otherwise, and the path is "/" followed by the decimal id.
	 */
	private short textureIdA = 5122;
	private short textureIdB = 5126;

	/**
	 * Each scenery set holds twelve resource ids: entries 0 to 5 are the meshes for slots 0 to 5,
	 * and entry i + 6 is the texture for slot i. A zero mesh id leaves that slot empty.
	 */
	private static short[] meshNamesSetA = 
		{5110, 5111, 5112, 5121, 5116, 5120, 5113, 5113, 5114, 5117, 5118, 5117};

	private static short[] meshNamesSetB = 
		{5105, 5106, 5107, 5121, 5116, 5119, 5108, 5108, 5109, 5117, 5118, 5117};

	private static short[] meshNamesSetC = 
		{5100, 5101, 5102, 5121, 5116, 5120, 5103, 5103, 5104, 5117, 5118, 5117};

	/**
	 * Reduced set used for scenery choice 1 on low-memory devices: slots 0, 2 and 4 have mesh id 0
	 * and are not loaded, and their texture entries at 6, 8 and 10 are never read.
	 */
	private static short[] meshNamesSetD = 
		{0, 5106, 0, 5121, 0, 5119, 0, 5108, 0, 5117, 0, 5117};

	/**
	 * Indexed by the scenery choice 0 to 2 in phase 1 of handleInput; the two tables differ only
	 * at choice 1.
	 */
	private static short[][] meshSetsNormal = {meshNamesSetA, meshNamesSetB, meshNamesSetC};
	private static short[][] meshSetsAlt   = {meshNamesSetA, meshNamesSetD, meshNamesSetC};

	private static float[] offsetA = {-2.0F, 0.0F, -3.0F};
	private static float[] offsetB = {20.0F, 0.0F, -2.0F};
	private static float[] offsetC = {-10.0F, 0.0F, 0.0F};
	private static float[] offsetD = {10.0F, 0.0F, -15.0F};

	private Mesh meshFirst  = null;
	private Mesh meshSecond = null;
	private Mesh meshThird  = null;
	private Mesh meshFourth = null;
	private Mesh meshFifth  = null;
	private Mesh meshSixth  = null;
	
	/**
	 * Built from the mesh fields' values at construction, so it starts as six nulls. loadMeshes
	 * fills the array and phase 1 of handleInput copies it back into the fields, because assigning
	 * a field never changes an array element, nor the reverse.
	 */
	private Mesh[] meshSlots = {meshFirst, meshSecond, meshThird, meshFourth, meshFifth, meshSixth};

	public World world = null;

	private Image spriteImage = null;
	private Sprite3D spriteNode;

	private Background background = null;
	private Graphics3D graphics3D = null;

	public CompositingMode alphaBlendMode = null;
	private CompositingMode overlayBlendMode;

	public PolygonMode polygonMode = null;
	private CompositingMode hudBlendMode = null;

	private short viewWidth = 0;
	private short viewHeight = 0;
	private short screenWidth = 0;
	private short screenHeight = 0;
	public short viewX = 0;
	public short viewY = 0;

	public GameEngine context = null;
	private CameraRig controller;
	private byte exitCode = 0;
	/**
	 * Appearance layer for each of the six scenery slots, passed to loadMeshes; since the overlay
	 * and HUD modes skip depth testing, these layers alone order those meshes, with lower layers
	 * drawn first.
	 */
	private byte[] meshLayers = {2, 3, 5, 8, 4, 7};

	/**
	 * Milliseconds gathered toward the next clock step; tick subtracts one interval per step. It
	 * is static, so the constructor zeroes it for each new scene.
	 */
	private static long frameTimer = 0L;
	public long elapsedTotal = 0L;
	public long elapsedA = 0L;
	public long elapsedB = 0L;
	/**
	 * Wall-clock time of the previous updateTimers call; reset and resolveNext case 8 set it to
	 * now, so time that passed before them is not counted.
	 */
	public static long lastTickTime = 0L;

	/**
	 * Milliseconds per clock step for gameVariant 0 and gameVariant 1 respectively; loadSelf
	 * replaces these defaults with the GameEngine values.
	 */
	private static int clockInterval = 1000;
	private static int clockIntervalAlt = 350;
	private long totalTime = 0L;
	public float speedFactor = 0.0F;
	public float roundLength = 0.0F;
	public Ball ball;
	public MusicPlayer music = null;
	private Random random = null;
	/**
	 * phase drives the handleInput state machine (1 load, 2 configure, 3 start, 4 running, 5 after
	 * the results), and nextPhase selects the work done inside phase 4.
	 */
	public byte phase = 1;
	public byte nextPhase = 1;
	public static boolean flagA = false;
	private boolean roundOver = false;
	public static boolean flagB = false;
	public static boolean flagC = false;
	public static boolean shakeRequested = false;
	private byte defaultStep = 0;
	/**
	 * Value put into livesB whenever the gameVariant 1 clock is configured or reset.
	 */
	private byte defaultMinutes = 2;
	/**
	 * Match clock digits, read as livesA livesB : hitsA hitsB; tick counts them down, wrapping
	 * hitsB to 9 and hitsA to 5.
	 */
	public byte livesA = 0;
	public byte livesB = 0;
	public byte hitsA = 0;
	public byte hitsB = 0;
	private boolean pendingEnd = false;
	public int scoreA = 0;
	public int bestA = 0;
	public int scoreB = 0;
	public int bestB = 0;
	public long frameCount;
	public static boolean paused = false;
	public static boolean firstRound = true;
	/**
	 * Character model resources, indexed by GameEngine.playerCharacter and
	 * GameEngine.opponentCharacter, so both must lie in 0 to 4.
	 */
	public static String[] characterFiles = {
		"/chrisgac.sao",
		"/annygac.sao",
		"/alicegac.sao",
		"/dennygac.sao",
		"/roygac.sao"
	};

	public Display display;
	private long freeMemoryStart;
	public int startCountdown = 0;

	/**
	 * Creates the game screen associated with the provided engine context,
	 * preparing transient state for a fresh session.
	 */
	public GameScreen(GameEngine engine) {
		// The second superclass argument is a new menu-package GameScreen built on the same
		// engine.
		super(engine, new com.gardelin.game.menu.GameScreen(engine));
		this.visible = false;

		engine.canvas.setFullScreenMode(true);
		this.graphics3D = Graphics3D.getInstance();

		// Screen size is captured once here; loadSelf derives the 3D viewport from it.
		this.screenWidth  = (short) engine.canvas.getWidth();
		this.screenHeight = (short) engine.canvas.getHeight();

		engine.frameDelay = 45;
		this.chained = true;
		this.actionCode = 4;

		this.context      = engine;
		this.ball        = null;
		this.random       = new Random();
		this.playerA      = null;
		this.playerB      = null;
		this.bonusA       = null;
		this.bonusB       = null;
		this.variantA     = 2;
		this.variantB     = 1;

		this.display = Display.getDisplay(this.context.midlet);
		this.freeMemoryStart = 0L;
		// These statics outlive any single GameScreen instance, so they are reset here for a fresh
		// session.
		frameTimer   = 0L;
		lastTickTime = 0L;
		flagA        = false;
		roundOver    = false;
		flagB        = false;
		flagC        = false;
		paused       = false;
		firstRound   = true;
		startCountdown = 11;
	}

	/**
	 * Renders the world into the given Graphics each frame; bindTarget and releaseTarget must stay
	 * paired, and world and the viewport sizes exist only after loadSelf. The viewport is 13
	 * pixels taller than viewHeight.
	 */
	public final void drawSelf(Graphics graphics) {
		this.graphics3D.bindTarget(graphics);
		this.graphics3D.setViewport(this.viewX, this.viewY, this.viewWidth, this.viewHeight + 13);
		this.graphics3D.render(this.world);
		this.graphics3D.releaseTarget();
	}

	/**
	 * This tears the scene down. It needs loadSelf and phase 1 of handleInput to have run, since
	 * meshSecond, meshFourth, meshSixth, both players, ball and controller are dereferenced
	 * without null checks. Textures are unbound from the appearances before the references are
	 * dropped.
	 */
	public final void teardownSelf() {
		this.visible = false;

		this.alphaBlendMode   = null;
		this.hudBlendMode     = null;
		this.polygonMode      = null;
		this.overlayBlendMode = null;

		this.spriteImage = null;
		Appearance appearance;
		// Only the first, third and fifth meshes can be null after a low-memory load of choice 1,
		// so only they are checked.
		appearance = this.meshSecond.getAppearance(0);
		appearance.setTexture(0, null);

		if (this.meshFirst != null) {
			appearance = this.meshFirst.getAppearance(0);
			appearance.setTexture(0, null);
		}
		if (this.meshFifth != null) {
			appearance = this.meshFifth.getAppearance(0);
			appearance.setTexture(0, null);
		}
		if (this.meshThird != null) {
			appearance = this.meshThird.getAppearance(0);
			appearance.setTexture(0, null);
		}
		appearance = this.meshSixth.getAppearance(0);
		appearance.setTexture(0, null);

		appearance = this.meshFourth.getAppearance(0);
		appearance.setTexture(0, null);

		// Clears the slot array before dropping it; the mesh fields hold their own references and
		// are cleared further down.
		for (int index = this.meshSlots.length - 1; index >= 0; index--) {
			this.meshSlots[index] = null;
		}
		this.meshSlots = null;
		this.background = null;

		if (this.music != null) {
			this.music.clear();
			this.music = null;
		}

		this.playerA.release();
		this.playerB.release();
		
		this.playerA = null;
		this.playerB = null;

		this.ball.dispose();
		this.ball = null;
		this.bonusA = null;
		this.bonusB = null;

		this.meshFirst  = null;
		this.meshSecond = null;
		this.meshThird  = null;
		this.meshFourth = null;
		this.meshFifth  = null;
		this.meshSixth  = null;

		this.spriteImage = null;
		this.spriteNode  = null;
		this.graphics3D  = null;
		this.alphaBlendMode   = null;
		this.overlayBlendMode = null;
		this.polygonMode      = null;
		this.hudBlendMode     = null;
		this.controller.release();
		this.controller = null;
		this.random     = null;
		this.world      = null;
		// exitCode, set by resolveNext cases 10 to 12, is handed to the engine before context is
		// dropped; no field of the scene may be used after this.
		this.context.nextScene = this.exitCode;
		this.context    = null;
		// The collector runs, then the thread sleeps one second; an interrupt only prints its
		// trace and ends the wait early.
		System.gc();

		try {
			Thread.currentThread();
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads six scenery slots from one twelve-entry id set, since count is ids.length - 6. Each
	 * non-zero mesh id loads "/<id>", takes the first loaded object as a Mesh, textures it from
	 * "/<ids[i + 6]>" and adds it to world. For example, set A slot 0 loads "/5110" with texture
	 * "/5113" on layer 2. A failed load prints its trace and moves on.
	 */
	private void loadMeshes(Mesh[] meshes, short[] ids, byte[] layers) {
		int count = ids.length - 6;
		for (int index = 0; index < count; index++) {
			if (ids[index] != 0) {
				String path = new StringBuffer().append("/").append(ids[index]).toString();
				try {
					meshes[index] = (Mesh) Loader.load(path)[0];
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				if (index != 2 && index != 4) {
					// Regular meshes use the overlay blend mode; slots 2 and 4 use the HUD one
					String texturePath = new StringBuffer().append("/").append(ids[index + 6]).toString();
					try {
						Image image = Image.createImage(texturePath);
						Image2D image2D = new Image2D(Image2D.RGBA, image);

						Texture2D texture = new Texture2D(image2D);
						// The texel colour replaces the fragment colour.
						texture.setBlending(Texture2D.FUNC_REPLACE);

						Appearance appearance = meshes[index].getAppearance(0);
						appearance.setLayer(layers[index]);
						appearance.setTexture(0, texture);
						appearance.setCompositingMode(this.overlayBlendMode);
						appearance.setPolygonMode(this.polygonMode);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				} else {
					applyTexture(ids[index + 6], meshes[index], layers[index]);
				}
				this.world.addChild(meshes[index]);
			}
		}
	}

	/**
	 * Builds the world, the compositing and polygon modes, the first player and the ball, and
	 * reports loading progress. viewHeight loses viewY at both top and bottom: a 320 pixel screen
	 * with viewY 10 gives 300. handleInput relies on world, playerA, ball, controller and music
	 * existing after this.
	 */
	public final void loadSelf() {
		this.freeMemoryStart = Runtime.getRuntime().freeMemory();
		this.viewWidth  = this.screenWidth;
		this.viewHeight = (short) (this.screenHeight - 2 * this.viewY);
		this.world = new World();

		this.alphaBlendMode = new CompositingMode();
		this.alphaBlendMode.setAlphaWriteEnable(false);
		// hudBlendMode blends with ALPHA, the other two REPLACE. The overlay and HUD
		// modes also switch depth test and depth write off, so their meshes are ordered only by
		// appearance layer.
		this.alphaBlendMode.setBlending(CompositingMode.REPLACE);

		this.overlayBlendMode = new CompositingMode();
		this.overlayBlendMode.setAlphaWriteEnable(false);
		this.overlayBlendMode.setBlending(CompositingMode.REPLACE);
		this.overlayBlendMode.setDepthWriteEnable(false);
		this.overlayBlendMode.setDepthTestEnable(false);

		this.hudBlendMode = new CompositingMode();
		this.hudBlendMode.setAlphaWriteEnable(false);
		this.hudBlendMode.setBlending(CompositingMode.ALPHA);
		this.hudBlendMode.setDepthWriteEnable(false);
		this.hudBlendMode.setDepthTestEnable(false);

		this.polygonMode = new PolygonMode();
		this.polygonMode.setCulling(PolygonMode.CULL_BACK);

		// Perspective-correct texturing is used only at settings level 2.
		if (this.context.settings.level == 2) {
			this.polygonMode.setPerspectiveCorrectionEnable(true);
		} else {
			this.polygonMode.setPerspectiveCorrectionEnable(false);
		}

		this.controller = new CameraRig(this);
		try {
			// Each render clears only the depth buffer; the colour buffer keeps what was already
			// drawn.
			this.background = new Background();
			this.background.setColorClearEnable(false);
			this.background.setDepthClearEnable(true);
			this.world.setBackground(this.background);

			this.context.setProgress(10, 8);
			// The registry counter is reset before and after loading playerA; the Registry is
			// disposed only in phase 1 of handleInput, once playerB is loaded.
			Registry registry = Registry.getInstance();
			registry.resetCounter();
			this.context.setProgress(11, 10);

			this.playerA = new Combatant(this, this.context.controlMode, GameEngine.gameVariant, this.variantA);
			// playerA starts as team 1 and blocked; phase 2 of handleInput sets blocked again for
			// the round.
			this.playerA.blocked = true;
			this.playerA.load(characterFiles[GameEngine.playerCharacter]);
			this.playerA.team = (byte) 1;
			this.playerA.loadShadow();

			registry.resetCounter();
			this.world.addChild(this.playerA.skinnedMesh);
			this.context.setProgress(70, 69);

			this.ball = new Ball(this, (byte) 1);
			this.ball.load("/ballgac.sao");
			this.world.addChild(this.ball.mesh);

			this.context.frameDelay = 50;
			this.context.setProgress(80, 70);

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		this.inner.mode = (byte) 2;
		this.mode = (byte) 2;
		// The player object always exists after this; only its setup depends on the sound setting,
		// and the start and stop calls elsewhere are guarded by the same setting.
		this.music = new MusicPlayer();
		if (this.context.settings.soundEnabled) {
			this.music.setup("/7003", this);
		}

		clockInterval    = GameEngine.clockInterval;
		clockIntervalAlt = GameEngine.clockIntervalAlt;
		System.gc();

		try {
			Thread.currentThread();
			Thread.sleep(200L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Textures one mesh from the image "/<textureId>" like the overlay path of loadMeshes, but
	 * with hudBlendMode, so the texture alpha blends with what is already drawn. loadMeshes uses
	 * it for slots 2 and 4. A missing image prints its trace and leaves the appearance unchanged.
	 */
	public final void applyTexture(short textureId, Mesh mesh, byte layer) {
		Image image = null;

		String path = new StringBuffer().append("/").append(textureId).toString();
		try {
			image = Image.createImage(path);
			Image2D image2D = new Image2D(Image2D.RGBA, image);

			Texture2D texture = new Texture2D(image2D);
			texture.setBlending(Texture2D.FUNC_REPLACE);
			image = null;

			Appearance appearance = mesh.getAppearance(0);
			appearance.setLayer(layer);
			appearance.setTexture(0, texture);
			appearance.setCompositingMode(this.hudBlendMode);
			appearance.setPolygonMode(this.polygonMode);

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the milliseconds since lastTickTime to frameTimer, elapsedTotal and totalTime, then
	 * moves lastTickTime to now. A reset should come first, so that the first delta counts from a
	 * recent time.
	 */
	private void updateTimers() {
		long current = System.currentTimeMillis();
		frameTimer    += current - lastTickTime;
		this.elapsedTotal += current - lastTickTime;
		this.totalTime += current - lastTickTime;
		lastTickTime  = current;
	}

	// Counts the clock digits down by one step per elapsed interval
	private void tick(int interval, byte phaseValue, byte kind) {
		updateTimers();

		// At most one step happens per call: a frameTimer of 2300 with interval 1000 steps once
		// and keeps 1300, so the clock catches up on later frames. For example, 0 2 : 0 0 becomes
		// 0 1 : 5 9.
		if (frameTimer >= interval) {
			if (this.hitsB == 0) {
				if (this.hitsA == 0) {
					if (this.livesB == 0) {
						// When all four digits are zero the clock has run out: pendingEnd is set
						// and nextPhase takes phaseValue. frameTimer is not reduced, so this
						// branch repeats on each later call until a reset.
						if (this.livesA == 0) {
							this.pendingEnd = true;
							this.nextPhase  = phaseValue;
						} else {
							this.livesA--;
							this.livesB = 9;
							this.hitsA  = 5;
							this.hitsB  = 9;
							frameTimer -= interval;
						}
					} else {
						this.livesB--;
						this.hitsA = 5;
						this.hitsB = 9;
						frameTimer -= interval;
					}
				} else {
					this.hitsA--;
					this.hitsB  = 9;
					frameTimer -= interval;
				}
			} else {
				this.hitsB--;
				frameTimer -= interval;
			}
		}

		// kind 1, used in gameVariant 1, records the active player's time; once the clock has run
		// out while playerA is inactive, the scene moves to nextPhase 5 and the inner scene to 3.
		if (kind == 1) {
			if (this.playerA.active) {
				this.elapsedA = this.totalTime;
			} else {
				if (this.pendingEnd) {
					this.inner.nextScene = 3;
					this.nextPhase = 5;
				}
				this.elapsedB = this.totalTime;
			}
			return;
		}

		// kind 0, used in gameVariant 0, counts time for whichever player is blocked; reaching
		// roundLength zeroes that player's time and sets roundOver, which handleInput consumes.
		if (kind == 0) {
			if (this.playerA.blocked) {
				this.elapsedB = 0L;
				this.elapsedA = this.totalTime;
				if (this.elapsedA >= this.roundLength) {
					this.elapsedA = 0L;
					this.roundOver = true;
					return;
				}
			} else if (this.playerB.blocked) {
				this.elapsedA = 0L;
				this.elapsedB = this.totalTime;
				if (this.elapsedB >= this.roundLength) {
					this.elapsedB = 0L;
					this.roundOver = true;
					return;
				}
			} else {
				this.elapsedA = 0L;
				this.elapsedB = 0L;
			}
		}
	}

	/**
	 * Restarts timing from now. With resetTotal, only elapsedTotal is zeroed and the clock is
	 * kept; otherwise frameTimer, totalTime and both elapsed times are zeroed and, in gameVariant
	 * 1, the clock digits are restored.
	 */
	public final void reset(boolean resetTotal) {
		lastTickTime = System.currentTimeMillis();
		if (resetTotal) {
			this.elapsedTotal = 0L;
			return;
		}

		frameTimer = 0L;
		this.totalTime = 0L;

		// In gameMode 1 the clock restarts at 0 defaultMinutes : 0 0, that is, 0 2 : 0 0 with the
		// default of 2.
		if (GameEngine.gameVariant == 1) {
			this.livesA = 0;
			this.livesB = this.defaultMinutes;
			this.hitsA  = 0;
			this.hitsB  = 0;
			this.pendingEnd = false;
		}

		this.elapsedA = 0L;
		this.elapsedB = 0L;
	}

	/**
	 * Acts on this.nextScene: 2 starts play with nextPhase 2, 7 pauses input and music, and 8
	 * resumes them and restarts lastTickTime so the pause is not counted. 10, 11 and 12 set mode 3
	 * with exitCode 2, 3 or 4 for teardownSelf to pass on. Other values do nothing, and the result
	 * is 0 in every case.
	 */
	public final int resolveNext() {
		switch (this.nextScene) {
		case 2:
			this.nextPhase = 2;
			break;
		case 7:
			if (this.context.settings.soundEnabled) {
				this.music.stop();
			}
			this.inputEnabled = false;
			break;
		case 8:
			this.inputEnabled = true;
			if (this.context.settings.soundEnabled) {
				this.music.start();
			}
			lastTickTime = System.currentTimeMillis();
			break;
		case 10:
			this.mode = (byte) 3;
			this.exitCode = 2;
			break;
		case 11:
			this.mode = (byte) 3;
			this.exitCode = 3;
			break;
		case 12:
			this.mode = (byte) 3;
			this.exitCode = 4;
			break;
		}
		return 0;
	}

	/**
	 * Clears the counters and tallies of both players, only in gameVariant 0 and 1.
	 */
	public final void refreshPlayers() {
		if (GameEngine.gameVariant == 0 || GameEngine.gameVariant == 1) {
			resetScores(this.playerA);
			resetScores(this.playerB);
		}
	}

	/**
	 * Advances the scene one step per call and passes keys to each Combatant's moveWithFlags.
	 * Phases 1 to 3 each run once, one per call, in order; phase 4 repeats and dispatches on
	 * nextPhase, where 3 returns to phase 3 and 4 returns to phase 2 for a new round.
	 */
	public final void handleInput(int keys) {
		if (this.phase == 4) {
			if (this.nextPhase == 2) {
				Combatant.loadMasks();
				if (GameEngine.gameVariant == 0) {
					// Variant 0 runs its clock only while firstRound holds; the first round end
					// resets the clock and clears firstRound, and flagA and flagB last only one
					// frame here.
					if (firstRound) {
						tick(clockInterval, (byte) 5, (byte) 0);
						if (this.roundOver) {
							handleRoundEnd();
							reset(false);
							this.roundOver = false;
							firstRound = false;
						}
						if (flagC) {
							flagC = false;
							reset(false);
						}
						flagA = false;
						flagB = false;
					}
				} else if (GameEngine.gameVariant == 1) {
					tick(clockIntervalAlt, (byte) 3, (byte) 1);
				} else {
					updateTimers();
				}

				// Movement order: when playerA is variant 2, tier 2 and blocked, both players
				// choose moves before either applies them. Otherwise playerA chooses and applies
				// before playerB, and for any other playerA variant both choose (playerB first)
				// before both apply.
				if (this.playerA.variant == 2) {
					if (this.playerA.tier == 2 && this.playerA.blocked) {
						this.playerA.moveWithFlags(keys);
						this.playerB.moveWithFlags(keys);

						this.playerA.applyMovement();
						this.playerB.applyMovement();
					} else {
						this.playerA.moveWithFlags(keys);
						this.playerA.applyMovement();

						this.playerB.moveWithFlags(keys);
						this.playerB.applyMovement();
					}
				} else {
					this.playerB.moveWithFlags(keys);
					this.playerA.moveWithFlags(keys);

					this.playerA.applyMovement();
					this.playerB.applyMovement();
				}

				this.ball.update(this.world);
				this.controller.follow();
				this.frameCount++;

			} else if (this.nextPhase == 1) {
				// nextPhase 1 keeps the players and the ball moving but resets the clock every
				// frame, so no match time passes and the camera does not follow.
				this.playerA.moveWithFlags(keys);
				this.playerA.applyMovement();

				this.playerB.moveWithFlags(keys);
				this.playerB.applyMovement();

				this.ball.update(this.world);
				reset(false);

			} else if (this.nextPhase == 6) {
				Combatant.loadMasks();

				this.playerA.moveWithFlags(keys);
				this.playerA.applyMovement();

				this.playerB.moveWithFlags(keys);
				this.playerB.applyMovement();

				this.ball.update(this.world);
				this.controller.follow();

			} else if (this.nextPhase == 3) {
				// Swaps sides and goes back to phase 3, which re-enters phase 4 with a fresh
				// nextPhase.
				toggleSide(this.playerA);
				toggleSide(this.playerB);
				reset(false);
				this.phase = 3;

			} else if (this.nextPhase == 4) {
				this.phase = 2;

			} else if (this.nextPhase == 5) {
				// End of match: final scores are copied (from counterDigits in variant 0, or
				// tallies[0] as the best values in variant 1), labels are built, and the scene
				// stops in phase 5.
				if (GameEngine.gameVariant == 0) {
					syncScores();
				} else if (GameEngine.gameVariant == 1) {
					this.bestA = this.playerA.tallies[0];
					this.bestB = this.playerB.tallies[0];
				}
				updateLabels(this.playerA);
				updateLabels(this.playerB);
				this.inner.nextScene = 3;
				this.phase = 5;
			}

			if (this.nextPhase == 7) {
				return;
			}
		} else {
			// Phase 1 loads what loadSelf leaves out: the scenery, the backdrop sprite and
			// playerB. It then frees memory and moves to phase 2.
			if (this.phase == 1) {
				System.gc();
				try {
					Thread.currentThread();
					Thread.sleep(2000L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				// Scenery choice 0 to 2 is random, forced to 1 on a first low-memory load, then
				// fixed to 0, 1 or 2 by characters 2, 3 and 4, and finally forced to 1 without
				// fullVersion; later rules override earlier ones.
				int choice = this.random.nextInt(3);
				if (GameEngine.firstLoad && GameEngine.lowMemory) {
					choice = 1;
				}
				if (GameEngine.playerCharacter == 2) {
					choice = 0;
				} else if (GameEngine.playerCharacter == 3) {
					choice = 1;
				} else if (GameEngine.playerCharacter == 4) {
					choice = 2;
				}
				if (!GameEngine.fullVersion) {
					choice = 1;
				}

				String texturePath;
				if (choice == 2) {
					texturePath = new StringBuffer().append("/").append(this.textureIdB).toString();
				} else {
					texturePath = new StringBuffer().append("/").append(this.textureIdA).toString();
				}
				try {
					this.spriteImage = Image.createImage(texturePath);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// The sprite uses RGB and so drops any alpha, while the mesh textures use RGBA.
				Image2D spriteImage2D = new Image2D(Image2D.RGB, this.spriteImage);

				Appearance spriteAppearance = new Appearance();
				spriteAppearance.setLayer(1);
				spriteAppearance.setCompositingMode(this.overlayBlendMode);

				// The sprite is unscaled and placed 200 units along negative z, shifted for choice
				// 2.
				this.spriteNode = new Sprite3D(false, spriteImage2D, spriteAppearance);
				if (choice == 2) {
					this.spriteNode.setTranslation(50.0F, 80.0F, -200.0F);
				} else {
					this.spriteNode.setTranslation(0.0F, 50.0F, -200.0F);
				}
				this.world.addChild(this.spriteNode);

				// Only low-memory devices take the reduced table; clearing firstLoad stops later
				// loads from being forced to choice 1.
				if (GameEngine.lowMemory) {
					loadMeshes(this.meshSlots, meshSetsAlt[choice], this.meshLayers);
					GameEngine.firstLoad = false;
				} else {
					loadMeshes(this.meshSlots, meshSetsNormal[choice], this.meshLayers);
				}

				// With low memory and choice 1, slots 0, 2 and 4 are null anyway. Slots 1, 3 and 5
				// are loaded for every choice, and teardownSelf relies on that when it touches
				// meshSecond, meshFourth and meshSixth without null checks.
				if (!GameEngine.lowMemory || choice != 1) {
					this.meshFirst = this.meshSlots[0];
					this.meshThird = this.meshSlots[2];
					this.meshFifth = this.meshSlots[4];
				}
				this.meshSecond = this.meshSlots[1];
				this.meshFourth = this.meshSlots[3];
				this.meshSixth  = this.meshSlots[5];

				// meshThird renders only at settings level 2, and never for choice 2.
				if (this.meshThird != null) {
					if (this.context.settings.level == 2) {
						this.meshThird.setRenderingEnable(true);
					} else {
						this.meshThird.setRenderingEnable(false);
					}
					if (choice == 2) {
						this.meshThird.setRenderingEnable(false);
					}
				}

				this.context.setProgress(90, 80);

				// The opponent is random but never the player's character: a clash moves to the
				// next index and wraps 4 to 0, so player 4 with a roll of 4 gives 0. gameVariant 2
				// takes the opponent from settings, and without fullVersion it is always 1.
				GameEngine.opponentCharacter = (byte) this.random.nextInt(5);
				if (GameEngine.opponentCharacter == GameEngine.playerCharacter) {
					GameEngine.opponentCharacter = (byte) (GameEngine.opponentCharacter + 1);
					if (GameEngine.opponentCharacter == 5) {
						GameEngine.opponentCharacter = 0;
					}
				}

				if (GameEngine.gameVariant == 2) {
					GameEngine.opponentCharacter = this.context.settings.opponentIndex;
				}
				if (!GameEngine.fullVersion) {
					GameEngine.opponentCharacter = 1;
				}

				try {
					this.playerB = new Combatant(this, this.context.controlMode, GameEngine.gameVariant, this.variantB);
					this.playerB.load(characterFiles[GameEngine.opponentCharacter]);
					// cloneTracks reads from playerA, which loadSelf has already loaded.
					this.playerB.cloneTracks(this.playerA);
					this.playerB.team = (byte) 2;
					this.playerB.loadShadow();
					this.playerB.blocked = false;
					this.world.addChild(this.playerB.skinnedMesh);

				} catch (IOException ex) {
					ex.printStackTrace();
				}

				this.context.setProgress(100, 90);
				// freeMemoryStart now holds how many bytes of free memory were used up between the
				// start of loadSelf and this point.
				this.freeMemoryStart -= Runtime.getRuntime().freeMemory();
				Registry.getInstance().dispose();
				System.gc();

				try {
					Thread.currentThread();
					Thread.sleep(500L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				int unusedValue = GameEngine.sessionCounter;
				{
					this.paintEnabled = true;
					this.phase = 2;
				}

			} else if (this.phase == 2) {
				// Phase 2 links each player to the stage, its rival and the ball, then sets the
				// clock, camera and starting side for the gameVariant. One update positions
				// everything, and the scene is shown in phase 3.
				this.playerA.stage = this;
				this.playerB.stage = this;

				this.playerA.rival = this.playerB;
				this.playerB.rival = this.playerA;

				this.playerA.bindBall(this.ball);
				this.playerB.bindBall(this.ball);

				this.playerA.mover.reset();
				this.playerB.mover.reset();

				this.playerA.blocked = true;
				this.playerB.blocked = false;

				switch (GameEngine.gameVariant) {
				case 0:
					// Difficulty 0, 1, and 2 or above set livesB to 4, 6 and 8.
					if (this.context.settings.difficulty == 0) {
						this.livesA = 0;
						this.livesB = 4;
					} else if (this.context.settings.difficulty == 1) {
						this.livesA = 0;
						this.livesB = 6;
					} else {
						this.livesA = 0;
						this.livesB = 8;
					}
					// For example, clockInterval 1000 gives a roundLength of 31000 ms, and
					// clockIntervalAlt 350 times 123 gives 43050 ms.
					this.roundLength = clockInterval * 31;

					this.playerA.waiting = false;
					this.playerB.waiting = false;
					this.playerA.engaged = false;
					this.playerB.engaged = false;

					this.playerA.variant = (byte) 2;
					this.playerB.variant = (byte) 1;

					// A coin toss picks who starts with the ball; only when playerA starts does it
					// get tier 2, and only then is the static Combatant.fullMask set.
					if (this.random.nextInt(2) == 0) {
						this.playerA.blocked = true;
						this.playerB.blocked = false;
						this.ball.giveTo(this.playerA);
						this.playerA.tier = (byte) 2;
						this.playerB.tier = (byte) 1;
						Combatant.fullMask = 262208;
					} else {
						this.playerA.blocked = false;
						this.playerB.blocked = true;
						this.ball.giveTo(this.playerB);
						this.playerA.tier = (byte) 1;
						this.playerB.tier = (byte) 1;
					}

					this.controller.setCamera(this.controller.mainCamera);
					break;
				// Variant 1 shows one player at a time, starting with playerA; toggleSide swaps
				// them.
				case 1:
					this.controller.setCamera(this.controller.sideCamera);
					this.playerA.active = true;
					this.playerB.active = false;

					this.playerA.shadowMesh.setRenderingEnable(true);
					this.playerB.shadowMesh.setRenderingEnable(false);
					this.playerA.skinnedMesh.setRenderingEnable(true);
					this.playerB.skinnedMesh.setRenderingEnable(false);

					this.playerA.waiting = false;
					this.playerB.waiting = false;
					this.playerA.engaged = false;
					this.playerB.engaged = false;

					this.roundLength = clockIntervalAlt * 123;

					this.livesA = 0;
					this.livesB = this.defaultMinutes;
					break;
				case 2:
					this.playerA.waiting = false;
					this.playerB.waiting = false;
					this.playerA.engaged = false;
					this.playerB.engaged = false;

					this.controller.setCamera(this.controller.mainCamera);
					this.roundLength = clockIntervalAlt * 123;
					break;
				}

				// For example, a roundLength of 31000 gives a speedFactor of about 0.0000323.
				this.speedFactor = 1.0F / this.roundLength;

				this.playerA.linkOpponent();
				this.playerB.linkOpponent();

				this.ball.deactivate();
				refreshPlayers();

				// The engine frame delay switches from its loading value to the game value here.
				this.context.frameDelay = this.context.gameFrameDelay;
				reset(false);
				this.context.onSceneReady();
				this.ball.chasing = false;
				this.playerA.moveWithFlags(keys);
				this.playerA.applyMovement();

				this.playerB.moveWithFlags(keys);
				this.playerB.applyMovement();

				this.ball.update(this.world);
				this.controller.center();
				this.phase = 3;
				this.visible = true;
				return;

			} else if (this.phase == 3) {
				// Starts the running phase: variant 0 begins with nextPhase 6 and the others with
				// nextPhase 1, and the frame count restarts.
				this.phase = 4;
				if (GameEngine.gameVariant == 0) {
					this.nextPhase = 6;
				} else {
					this.nextPhase = 1;
				}
				this.inner.nextScene = 1;
				this.frameCount = 0L;

				if (this.context.settings.soundEnabled) {
					this.music.start();
				}
			}
		}
	}

	/**
	 * Called for both players when sides change. In gameVariant 1 it flips active, makes blocked
	 * match it, gives the ball to the newly active player or releases it, and shows only the
	 * active player's mesh and shadow; in gameVariant 0 it only clears roundOver. Every variant
	 * then relinks the opponent and recenters the camera.
	 */
	private void toggleSide(Combatant combatant) {
		if (GameEngine.gameVariant == 0) {
			this.roundOver = false;
		} else if (GameEngine.gameVariant == 1) {
			combatant.active = !combatant.active;
			combatant.blocked = combatant.active;

			if (!combatant.active) {
				this.ball.clearTarget();
				this.ball.releaseAttachment();
			} else {
				this.ball.giveTo(combatant);
			}

			boolean isActive = combatant.active;
			combatant.skinnedMesh.setRenderingEnable(isActive);
			combatant.shadowMesh.setRenderingEnable(isActive);
		}

		combatant.linkOpponent();
		this.controller.center();
	}

	/**
	 * Sends bonusA and bonusB to new goals after setting their tier, and playerA's, to 1 and
	 * marking the ball not ready; the ball is deactivated last. bonusA and bonusB must be assigned
	 * before this runs.
	 */
	private void setSidesActive(boolean activate) {
		this.playerA.tier = (byte) 1;
		this.ball.ready = false;
		boolean launchSide;
		// activate inverts ball.reversed. The chosen side heads for ball.position with action
		// 22, while the other goes to (0, -34) with action 20.
		if (activate) {
			launchSide = !this.ball.reversed;
		} else {
			launchSide = this.ball.reversed;
		}

		this.bonusA.tier = (byte) 1;
		this.bonusB.tier = (byte) 1;

		if (launchSide) {
			this.bonusA.waiting  = false;
			this.bonusA.engaged  = true;
			this.bonusA.setGoalAndAction(this.ball.position[0], this.ball.position[2], (byte) 22);

			this.bonusB.setGoalAndAction(0.0F, -34.0F, (byte) 20);
			this.bonusB.waiting  = false;
			this.bonusB.engaged  = false;
			this.bonusB.finishing = false;

		} else {
			this.bonusB.waiting  = false;
			this.bonusB.engaged  = true;
			this.bonusB.setGoalAndAction(this.ball.position[0], this.ball.position[2], (byte) 22);

			this.bonusA.setGoalAndAction(0.0F, -34.0F, (byte) 20);
			this.bonusA.waiting  = false;
			this.bonusA.engaged  = false;
			this.bonusA.finishing = false;
		}

		this.ball.deactivate();
	}

	/**
	 * In nextPhase 6 the ball is marked done and the sides are sent off with activate true, with
	 * the ball texture cleared first when the ball is reversed. In nextPhase 2 with an active
	 * ball, the texture is cleared and the score goes to bonusA, the active player or playerA by
	 * gameVariant; scores are then synced and flagA is set.
	 */
	public final void handleFire() {
		if (this.nextPhase == 6) {
			if (this.ball.reversed) {
				this.ball.appearance.setTexture(0, null);
			}
			this.ball.done = true;
			setSidesActive(true);

		} else if (this.nextPhase == 2 && this.ball.active) {
			this.ball.appearance.setTexture(0, null);

			if (GameEngine.gameVariant == 0) {
				this.bonusA.recordScore();
				firstRound = false;
				setSidesActive(false);
				reset(false);

			} else if (GameEngine.gameVariant == 1) {
				if (this.playerA.active) {
					this.playerA.recordScore();
				} else {
					this.playerB.recordScore();
				}

			} else if (GameEngine.gameVariant == 2) {
				// Variant 2 also clears reversed and puts playerA into its second action with
				// transform code 8.
				this.playerA.recordScore();
				this.ball.reversed   = false;
				this.playerA.nextState    = this.playerA.actions[1];
				this.playerA.updateTransformWith((byte) 8);
			}

			syncScores();
			flagA = true;
		}
	}

	/**
	 * Acts only in nextPhase 2: both players become engaged, and playerB heads for the ball spawn
	 * point with action 19.
	 */
	public final void handleMove() {
		if (this.nextPhase != 6 && this.nextPhase == 2) {
			this.playerB.engaged = true;
			this.playerB.waiting = false;
			this.playerA.engaged = true;
			this.playerA.waiting = false;
			this.playerB.setGoalAndAction(Ball.spawnPoint[0], Ball.spawnPoint[2], (byte) 19);
		}
	}

	/**
	 * Sets roundOver, sends bonusA to (0, -76) with action 21 and bonusB to (0, -34) with action
	 * 20, both at tier 1, and stops the ball from chasing or being ready. handleInput calls it
	 * when the variant 0 clock reaches roundLength; bonusA and bonusB must be assigned.
	 */
	public final void handleRoundEnd() {
		this.roundOver         = true;
		this.bonusA.tier    = (byte) 1;
		this.bonusB.tier    = (byte) 1;
		this.bonusA.waiting = false;
		this.bonusA.engaged = false;
		this.bonusA.setGoalAndAction(0.0F, -76.0F, (byte) 21);

		this.bonusB.setGoalAndAction(0.0F, -34.0F, (byte) 20);
		this.bonusB.waiting  = false;
		this.bonusB.engaged  = false;
		this.bonusB.finishing = false;

		this.ball.chasing = false;
		this.ball.ready   = false;
	}

	/**
	 * Each player first recomputes its counter digits; digit 1 then goes to the score field and
	 * digit 0 to the best field.
	 */
	private void syncScores() {
		this.playerA.updateScore();
		this.playerB.updateScore();

		this.scoreA = this.playerA.counterDigits[1];
		this.bestA  = this.playerA.counterDigits[0];
		this.scoreB = this.playerB.counterDigits[1];
		this.bestB  = this.playerB.counterDigits[0];
	}

	/**
	 * Turns the first four tallies into label strings, plus the fifth outside gameVariant 1, so
	 * tallies needs at least four or five entries accordingly.
	 */
	private static void updateLabels(Combatant combatant) {
		combatant.labels[0] = Integer.toString(combatant.tallies[0]);
		combatant.labels[1] = Integer.toString(combatant.tallies[1]);
		combatant.labels[2] = Integer.toString(combatant.tallies[2]);
		combatant.labels[3] = Integer.toString(combatant.tallies[3]);
		if (GameEngine.gameVariant != 1) {
			combatant.labels[4] = Integer.toString(combatant.tallies[4]);
		}
	}

	/**
	 * Zeroes the first three counter digits, and every tally in gameVariant 0 and 1.
	 */
	private static void resetScores(Combatant combatant) {
		combatant.counterDigits[0]    = 0;
		combatant.counterDigits[1]    = 0;
		combatant.counterDigits[2] = 0;
		if (GameEngine.gameVariant == 0 || GameEngine.gameVariant == 1) {
			for (int index = 0; index < combatant.tallies.length; index++) {
				combatant.tallies[index] = 0;
			}
		}
	}
}
