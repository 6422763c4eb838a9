/*
 * Holds the whole 3D scene of one grid level. loadStage frees the previous level, loads meshes and
 * textures on demand through ensureModel, and builds the player, enemies and interactables from
 * packed spawn arrays. Each frame, update advances the camera animation and every actor, then
 * render and renderSprites draw the map, actors, grid overlays and billboards. Positions are world
 * units with 80 units per grid cell, and the +40 seen throughout moves a cell's corner to its
 * centre. The camera follows a state machine kept in state and driven by setMode, while busy,
 * recomputed by each update, makes turn, strafe and moveToCell refuse input while anything still
 * moves.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class GameScene {

	// screen dimensions
	public int screenWidth = 176;
	/**
	 * Used only when loadStage rebuilds the camera; the constructor passes its own fixed 176 by
	 * 208 instead.
	 */
	public int screenHeight = 208;
	// 3D graphics context
	public Graphics3D graphics = Graphics3D.getInstance();
	// map geometry renderer
	private MapModel level;
	// 2D tile map source
	private byte[][] mapData;
	// per-cell overlay flags (1 = move marker, 2 = sight marker, 4 = field of view)
	public short[][] cellFlags;
	// interactive camera
	public ViewCamera camera;
	// camera / interaction state
	public int state = 0;
	// view heading in degrees
	private int heading;
	// currently selected target (-1 = player)
	public int selectedIndex;
	// camera focus coordinates
	private int cursorX;
	/**
	 * World point the camera centres on, set from an actor's position plus 40; turn and
	 * moveToCursor test walkability from this point.
	 */
	private int cursorY;
	// set while an animation or camera move is running
	private boolean busy = false;
	// global input block
	public boolean inputLocked;
	/**
	 * Gates drawing of targetMarker in render; loadStage turns it off for each new level.
	 */
	private boolean showTarget;

	// draws the shot flash in front of the selected actor while it fires
	boolean showShotFlash = false;
	// cells a thrown grenade or fired missile flies between
	int shotFromX;
	int shotFromY;
	int shotToX;
	int shotToY;
	// scrolling rail offsets
	private int railOffset0;
	private int railOffset1;
	private int railOffset2;
	private int railOffset3;
	// number of reserved slots at the start of the interactables array
	private int reservedSlots;
	/**
	 * Each model field stays null until ensureModel loads it for its index, and clearModels or
	 * releaseAll drop it again; the Actor constructors and render use whichever ones the level
	 * requested.
	 */
	private MeshModel yellowSquareModel;
	private MeshModel greySquareModel;
	public MeshModel arrowsModel;
	private MeshModel snakeModel;
	private MeshModel snakeBoxModel;
	public MeshModel snakeAltModel;
	public MeshModel guardModel;
	public MeshModel guardAltModel;
	private MeshModel terminalModel;
	private MeshModel endLevelModel;
	private MeshModel barrelModel;
	public MeshModel sukiyakiModel;
	public MeshModel rishikiModel;
	private MeshModel targetMarkerModel;
	public MeshModel famasModel;
	private MeshModel socomModel;
	private MeshModel bazookaModel;
	private MeshModel spareModel;
	private MeshModel missileModel;
	private MeshModel grenadeModel;
	private MeshModel railModel;
	private MeshModel reserveModel;
	public MeshModel metalGearModel;
	private MeshModel irSensorModel;
	public MeshModel vinceModel;
	public MeshModel cameraModel;
	private MeshModel gunCypherModel;
	private MeshModel mgs3PackModel;
	private MeshModel mineModel;
	private MeshModel doorModel;
	private MeshModel laserModel;
	private MeshModel metalShootModel;

	/**
	 * Sprite sheet cut from texture 0 in initSprites; loadStage wraps it in hudIcon.
	 */
	private PrimitiveSprite snakeSprite;

	/**
	 * Enemy slots holding the missile and bazooka effect actors (spawn types 16 and 15);
	 * playSelectedAction uses them together with bossIndex.
	 */
	public int missileIndex;
	public int bazookaIndex;
	// ui
	private PrimitiveSprite shootEffectSprite;

	private PrimitiveSprite fovSprite;
	// suspicion marker
	private PrimitiveSprite questionSprite;
	// alert marker
	private PrimitiveSprite exclamationSprite;
	// icons
	private PrimitiveSprite[] digitSprites;
	// sprites
	public PrimitiveSprite shadowSprite;
	// actor shadows
	public PrimitiveSprite[] actorSprites;
	/**
	 * Two digit sets with equal widths; drawHudNumber and setEnemyIcons take set A for negative
	 * values and set B for zero and positive ones.
	 */
	private PrimitiveSprite[] numberSpritesA;
	private PrimitiveSprite[] numberSpritesB;

	// actors
	public Actor player;
	// box-mode player
	private Actor playerAlt;
	// normal-mode player
	private Actor playerHome;
	/**
	 * One actor per four-int spawn record, and every entry is non-null after loadStage because
	 * each switch branch assigns it; render and update index it without null checks.
	 */
	public Actor[] enemies;
	/**
	 * The first reservedSlots (4) entries are kept for placeMine; later entries follow objectSpawn
	 * records and stay null for object types without a branch.
	 */
	public Actor[] interactables;
	private Actor targetMarker;
	/**
	 * Projectile movers shared for the whole level; fireMissile moves missileMover between the
	 * cells stored by setShotPath.
	 */
	public TileMover grenadeMover;
	public TileMover missileMover;
	/**
	 * Allocated only when levelIndex is 14 (15 lasers, 12 shots); render and update reach them
	 * behind the same level check.
	 */
	private TileMover[] laserEffects;
	private TileMover[] shootEffects;
	private Actor[] spareActors;
	private Actor spareActorOne;
	private Actor spareActorTwo;
	// simple sprite holders
	public Sprite hudIcon;
	private Sprite[] hudIcons;
	/**
	 * Three digit icons per enemy, written by setEnemyIcons and updated and drawn every frame.
	 */
	public Sprite[][] enemyIcons;
	private Sprite compassIcon;
	// loaded textures
	public TextureHolder[] textures;

	/**
	 * Index into the Config level tables; values 12 and 14 switch on extra handling in loadStage,
	 * render, update and checkWalkable.
	 */
	public int levelIndex;
	/**
	 * Enemy slot of the spawn type 7 actor; the level 14 laser and shot sequences start from its
	 * cell.
	 */
	public int bossIndex;

	// ---- constructor

	public GameScene(int width, int height) {
		// Builds a camera at the fixed 176 by 208 size; loadStage replaces it, and the scene is
		// not usable until a stage has been loaded.
		this.camera = new ViewCamera(176, 208);
		this.state = 0;
		this.laserShots = 0;
		this.laserHeading = 0;
		this.shootShots = 0;
		this.shootHeading = 0;
		this.busy = false;
	}

	/**
	 * Shots left, time of the last shot in milliseconds, and heading for the level 14 laser and
	 * shot sequences that startLaser and startShoot begin.
	 */
	private int laserShots;
	private long lastLaserTime;
	private int laserHeading;
	private int shootShots;
	private long lastShootTime;
	private int shootHeading;

	/**
	 * Column offset of the next shot from the boss cell; update negates it after each shot, so
	 * consecutive shots leave from two columns on alternate sides.
	 */
	private int shootSide = 2;

	/**
	 * Replaces the current level. enemySpawn holds four ints per enemy (x, y, facing, type code)
	 * and objectSpawn holds three per object (x, y, type code), both in map coordinates converted
	 * by toGridX and toGridY. Any exception is printed and swallowed, and the method returns with
	 * whatever it had built so far.
	 */
	public final void loadStage(int levelIndex, int startX, int startY, int facing,
			byte[][] mapData, int[] enemySpawn, int[] objectSpawn, int actorIndex) {
		try {
			// Leading interactables slots reserved for mines from placeMine; the object loop below
			// writes from index 4 onward.
			this.reservedSlots = 4;

			// Releases textures, then models, then actors, then everything else, each step
			// followed by a collection. initSprites has to come after releaseAll, which would
			// otherwise null the sprites it creates.
			this.freeTextures();
			this.clearModels();
			this.clearEnemies();
			this.releaseAll();

			// Also loads textures 0 and 1, which the effect sprites and most meshes built below
			// read from the textures array.
			this.initSprites();

			this.levelIndex = levelIndex;
			this.pendingReturn = false;
			// Loads the player mesh. A later spawn type 19 can make snakeModel point at the
			// snakeAltModel mesh, because ensureModel(4) reassigns it before the player is built.
			this.ensureModel(3);

			this.hudIcon = new Sprite(this.snakeSprite, 0, 0);

			String levelName = Config.levelNames[levelIndex];
			String levelTextureName = Config.levelTextureNames[levelIndex];

			// From here on startX and startY are grid cells; the camera and cursor scale them by
			// 80 further down.
			startX = GameScene.toGridX(startX, levelIndex);
			startY = GameScene.toGridY(startY, levelIndex);

			// Clears leftovers from the previous level: no shot flash, and the cursor sits at the
			// origin until it is set from the player at the end.
			this.showShotFlash = false;
			this.cursorX = 0;
			this.cursorY = 0;

			// Level 14 loads the boss mesh up front, whatever the spawn list holds.
			if (this.levelIndex == 14) {
				this.ensureModel(20);
			}
			// Trailing ints that do not fill a whole four-int record are dropped by the integer
			// division.
			this.enemies = new Actor[enemySpawn.length / 4];
			this.actorSprites = new PrimitiveSprite[enemySpawn.length / 4];
			this.enemyIcons = new Sprite[enemySpawn.length / 4][3];

			// Every enemy gets a shadow sprite and three digit icons, whatever its type.
			for (int idx = 0; idx < this.enemies.length; ++idx) {
				this.actorSprites[idx] = new PrimitiveSprite();
				for (int s = 0; s < 3; ++s) {
					this.enemyIcons[idx][s] = new Sprite(40);
				}
				if (idx < enemySpawn.length / 4) {
					MeshModel[] weapons;
					// The fourth int of the record picks the mesh and the code passed last to
					// Actor. Unknown codes fall to the default guard branch, which differs from
					// code 4 only in that last argument (4 instead of 1).
					switch (enemySpawn[idx * 4 + 3]) {
						case 4: {
							// guard pose
							this.ensureModel(5);
							this.enemies[idx] = new Actor(
									this.guardModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 1);
							break;
						}
						case 5: {
							this.ensureModel(10);
							this.enemies[idx] = new Actor(
									this.sukiyakiModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 8);
							// Attaches a sprite built from texture 0's image; initSprites has
							// already loaded texture 0 before this loop runs.
							this.enemies[idx]
									.setEffect(new Sprite(new PrimitiveSprite(this.textures[0]
											.getImage(), Config.spriteFrameCount, 64, 64,
											Config.spriteCrops), 0, 0, (byte) 1));
							break;
						}
						case 6: {
							this.ensureModel(11);
							this.enemies[idx] = new Actor(
									this.rishikiModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 7);
							this.enemies[idx]
									.setEffect(new Sprite(new PrimitiveSprite(this.textures[0]
											.getImage(), Config.spriteFrameCount, 64, 64,
											Config.spriteCrops), 0, 0, (byte) 1));
							break;
						}
						case 7: {
							// metal gear
							this.ensureModel(20);
							this.enemies[idx] = new Actor(
									this.metalGearModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 10);
							this.bossIndex = idx;
							break;
						}
						case 8: {
							this.ensureModel(6);
							this.enemies[idx] = new Actor(
									this.guardAltModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 3);
							break;
						}
						// famasModel is read here without an ensureModel call; initSprites loads
						// it as index 13. Slots 1 and 2 of this weapons array stay null.
						case 11: {
							weapons = new MeshModel[3];
							weapons[0] = this.famasModel;
							weapons[1] = null;
							this.ensureModel(22);
							this.enemies[idx] = new Actor(
									this.vinceModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], weapons, 2);
							this.enemies[idx].selectChild(1);
							break;
						}
						case 12: {
							// camera
							this.ensureModel(23);
							this.enemies[idx] = new Actor(
									this.cameraModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 9);
							this.enemies[idx]
									.setEffect(new Sprite(new PrimitiveSprite(this.textures[0]
											.getImage(), Config.spriteFrameCount, 64, 64,
											Config.spriteCrops), 0, 0, (byte) 1));
							break;
						}
						case 15: {
							// bazooka effects
							this.enemies[idx] = new Actor(
									null,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 12);
							// Twenty effect sprites fill indices 0 to 19 of this actor, which has
							// no mesh of its own.
							for (int e = 0; e < 20; ++e) {
								this.enemies[idx].setEffect(
										new Sprite(new PrimitiveSprite(this.textures[0]
												.getImage(), Config.spriteFrameCount, 64, 64,
												Config.spriteCrops), 0, 0, (byte) 1), e);
							}
							this.bazookaIndex = idx;
							break;
						}
						case 16: {
							// missile effects
							this.enemies[idx] = new Actor(
									null,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 13);
							for (int e = 0; e < 20; ++e) {
								this.enemies[idx].setEffect(
										new Sprite(new PrimitiveSprite(this.textures[0]
												.getImage(), Config.spriteFrameCount, 64, 64,
												Config.spriteCrops), 0, 0, (byte) 1), e);
							}
							this.missileIndex = idx;
							break;
						}
						case 19: {
							// snake
							this.ensureModel(4);
							this.enemies[idx] = new Actor(
									this.snakeAltModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 14);
							break;
						}
						default: {
							// guard pose
							this.ensureModel(5);
							this.enemies[idx] = new Actor(
									this.guardModel,
									GameScene.toGridX(enemySpawn[idx * 4], levelIndex),
									GameScene.toGridY(enemySpawn[idx * 4 + 1], levelIndex),
									enemySpawn[idx * 4 + 2], null, 4);
							break;
						}
					}
				}

			}
			// Adds four slots at the front for mines. For example, an objectSpawn of length 7
			// gives 2 records and an array of 6.
			this.interactables = new Actor[objectSpawn.length / 3 + 4];

			for (int idx = 0; idx < this.interactables.length - 4; ++idx) {
				// The third int of each record picks the object; types without a branch leave the
				// slot null, and render and update skip null slots.
				switch (objectSpawn[idx * 3 + 2]) {
					case 1: {
						// terminal
						this.ensureModel(7);
						this.interactables[idx + 4] = new Actor(
								this.terminalModel,
								GameScene.toGridX(objectSpawn[idx * 3], levelIndex),
								GameScene.toGridY(objectSpawn[idx * 3 + 1], levelIndex),
								0, null, 6);
						break;
					}
					case 2: {
						// end-of-level marker
						this.ensureModel(8);
						this.interactables[idx + 4] = new Actor(
								this.endLevelModel,
								GameScene.toGridX(objectSpawn[idx * 3], levelIndex),
								GameScene.toGridY(objectSpawn[idx * 3 + 1], levelIndex),
								0, null, 6);
						break;
					}
					case 3: {
						// barrel
						this.ensureModel(9);
						this.interactables[idx + 4] = new Actor(
								this.barrelModel,
								GameScene.toGridX(objectSpawn[idx * 3], levelIndex),
								GameScene.toGridY(objectSpawn[idx * 3 + 1], levelIndex),
								0, null, 11);
						this.interactables[idx + 4]
								.setEffect(new Sprite(new PrimitiveSprite(this.textures[0]
										.getImage(), Config.spriteFrameCount, 64, 64,
										Config.spriteCrops), 0, 0, (byte) 1));
						break;
					}
					case 9: {
						// IR sensor
						this.ensureModel(21);
						this.interactables[idx + 4] = new Actor(
								this.irSensorModel,
								GameScene.toGridX(objectSpawn[idx * 3], levelIndex),
								GameScene.toGridY(objectSpawn[idx * 3 + 1], levelIndex),
								0, null, 6);
						break;
					}
					case 10: {
						// IR sensor (rotated)
						this.ensureModel(21);
						this.interactables[idx + 4] = new Actor(
								this.irSensorModel,
								GameScene.toGridX(objectSpawn[idx * 3], levelIndex),
								GameScene.toGridY(objectSpawn[idx * 3 + 1], levelIndex),
								3, null, 6);
						break;
					}
					case 14: {
						// mgs3 pack
						this.ensureModel(25);
						this.interactables[idx + 4] = new Actor(
								this.mgs3PackModel,
								GameScene.toGridX(objectSpawn[idx * 3], levelIndex),
								GameScene.toGridY(objectSpawn[idx * 3 + 1], levelIndex),
								3, null, 6);
						this.interactables[idx + 4].startRotation(true);
						break;
					}
					default: {
						this.interactables[idx + 4] = null;
						break;
					}
				}
			}

			// Rebuilt at the configured screen size, so no camera animation carries over from the
			// previous level.
			this.camera = new ViewCamera(this.screenWidth, this.screenHeight);
			this.heading = 0;
			// Drops the old map and collects before the new one is built, so both are not held at
			// once.
			if (this.level != null) {
				this.level = null;
				System.gc();
			}
			this.level = new MapModel(levelName, levelTextureName);
			// Both player actors share one weapons array: slot 0 famas, slot 1 bazooka, slot 2
			// socom. selectChild(2) then picks the starting child.
			MeshModel[] weapons = new MeshModel[3];
			weapons[2] = this.socomModel;
			weapons[0] = this.famasModel;
			weapons[1] = this.bazookaModel;
			this.player = new Actor(this.snakeModel, startX, startY, facing, weapons, 0);
			// playerHome keeps the normal-mode actor and playerAlt the box-mode actor;
			// restorePlayer and update swap player between them and copy the position across.
			this.playerHome = this.player;
			this.playerAlt = new Actor(this.snakeBoxModel, startX, startY, facing,
					weapons, 8);
			this.player.selectChild(2);
			this.player.setOwner(this);

			// Gives each enemy a back-reference to this scene.
			for (int s = 0; s < enemySpawn.length / 4; ++s) {
				this.enemies[s].setOwner(this);
			}

			// Level 12 gets four rail copies spaced 1120 apart, from -2240 to 1120, which render
			// scrolls. Other levels null railModel, so render skips the rails.
			if (this.levelIndex == 12) {
				this.ensureModel(18);
				this.railOffset0 = -1120;
				this.railOffset1 = 0;
				this.railOffset2 = 1120;
				this.railOffset3 = -2240;
			} else {
				this.railModel = null;
			}
			this.reserveModel = null;
			// A single marker actor is reused for every target; moveTargetTo and moveTargetToEnemy
			// only move it.
			this.targetMarker = new Actor(this.targetMarkerModel, 0, 0, 0, null, 6);
			this.setShowTarget(false);
			this.grenadeMover = new TileMover(this.grenadeModel, 1);
			if (this.levelIndex == 14) {
				this.ensureModel(28);
				// These counts match startLaser (15) and startShoot (12), whose counters index
				// these arrays from the last slot down.
				this.laserEffects = new TileMover[15];
				for (int i = 0; i < this.laserEffects.length; ++i) {
					this.laserEffects[i] = new TileMover(this.laserModel, true, 2);
				}
				this.ensureModel(29);
				this.shootEffects = new TileMover[12];
				for (int i = 0; i < this.shootEffects.length; ++i) {
					this.shootEffects[i] = new TileMover(this.metalShootModel, true, 3);
				}
			}
			this.missileMover = new TileMover(this.missileModel, true, 0);
			this.mapData = mapData;
			// The map holds two entries per cell in each direction, so a map 20 entries wide gives
			// 11 columns. cellFlags is indexed [x][y], while mapData is indexed [row][col].
			this.cellFlags = new short[mapData[0].length / 2 + 1][mapData.length / 2 + 1];
			// Bounds are the world position of the last cell corner; for example, 20 entries wide
			// gives (10 - 1) * 80 = 720. strafe keeps the camera translation inside them.
			this.camera.setBounds(((mapData[0].length >> 1) - 1) * 80,
					((mapData.length >> 1) - 1) * 80);
			// Centres the camera on the start cell at height 540, the same height setMode uses for
			// state 2, which is set just after.
			this.camera.configure(startX * 80 + 40, 540, startY * 80 + 40, 68, -80);
			this.state = 2;
			// Level 14 uses a far distance of 400 instead of 120.
			this.camera.setDistance(120);
			if (this.levelIndex == 14) {
				this.camera.setDistance(400);
			}
			this.cursorX = this.player.getX() + 40;
			this.cursorY = this.player.getY() + 40;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignored until loadStage has built missileMover.
	 */
	public final void setMissileHeading(int heading) {
		if (this.missileMover != null)
			this.missileMover.setHeading(heading);
	}

	/**
	 * Loads texture i once and keeps it until freeTextures or releaseAll drops it. The array has
	 * five slots, so i must be 0 to 4.
	 */
	private void loadTexture(int i) {
		if (this.textures == null) {
			this.textures = new TextureHolder[5];
		}
		String texName = Config.textureNames[i];
		if (this.textures[i] == null) {
			System.out.println("loadTExture " + texName);
			this.textures[i] = new TextureHolder(texName);
		}
	}

	/**
	 * Loads the mesh for index i only while its field is null, first loading the texture it is
	 * built on, so repeated calls cost nothing. Meshes on the same texture share one TextureHolder
	 * entry, and unknown indices do nothing.
	 */
	public void ensureModel(int i) {
		switch (i) {
			case 0: {
				if (this.yellowSquareModel == null) {
					this.loadTexture(1);
					this.yellowSquareModel = new MeshModel(
							"/yellow_square.m3g", 0, null,
							this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 1: {
				if (this.greySquareModel == null) {
					this.loadTexture(1);
					this.greySquareModel = new MeshModel("/grey_square.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 2: {
				if (this.arrowsModel == null) {
					this.loadTexture(1);
					this.arrowsModel = new MeshModel("/direction_arrows.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 3: {
				if (this.snakeModel == null) {
					this.loadTexture(0);
					this.snakeModel = new MeshModel("/snake.m3g", 77,
							Config.snakeFrames, this.textures[0].texture,
							182, 14);
				}
				break;
			}
			case 4: {
				if (this.snakeAltModel == null) {
					this.loadTexture(0);
					this.snakeAltModel = new MeshModel("/snake.m3g", 77,
							Config.snakeFrames, this.textures[0].texture,
							182, 14);
					// Also reassigns snakeModel, so after this call both fields name the same mesh
					// object.
					this.snakeModel = this.snakeAltModel;
				}
				break;
			}
			case 30: {
				if (this.snakeBoxModel == null) {
					this.loadTexture(1);
					this.snakeBoxModel = new MeshModel("/snake_box.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 5: {
				if (this.guardModel == null) {
					this.loadTexture(0);
					this.guardModel = new MeshModel("/guard.m3g", 41,
							Config.guardFrames,
							this.textures[0].texture, 182, 14);
				}
				break;
			}
			case 6: {
				if (this.guardAltModel == null) {
					this.loadTexture(0);
					this.guardAltModel = new MeshModel("/guard.m3g", 41,
							Config.guardFrames,
							this.textures[0].texture, 182, 14);
				}
				break;
			}
			case 7: {
				if (this.terminalModel == null) {
					this.loadTexture(1);
					this.terminalModel = new MeshModel("/terminal.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 8: {
				if (this.endLevelModel == null) {
					this.loadTexture(1);
					this.endLevelModel = new MeshModel("/endlevel.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 9: {
				if (this.barrelModel == null) {
					this.loadTexture(1);
					this.barrelModel = new MeshModel("/barrel.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 10: {
				if (this.sukiyakiModel == null) {
					this.loadTexture(1);
					this.sukiyakiModel = new MeshModel("/sukiyaki.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 11: {
				if (this.rishikiModel == null) {
					this.loadTexture(1);
					this.rishikiModel = new MeshModel("/rishiki.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 12: {
				if (this.targetMarkerModel == null) {
					this.loadTexture(1);
					this.targetMarkerModel = new MeshModel("/target_marker.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 13: {
				if (this.famasModel == null) {
					this.loadTexture(0);
					this.famasModel = new MeshModel("/famas.m3g", 77,
							Config.snakeFrames, this.textures[0].texture,
							19, 14);
				}
				break;
			}
			case 14: {
				if (this.socomModel == null) {
					this.loadTexture(0);
					this.socomModel = new MeshModel("/socom.m3g", 77,
							Config.snakeFrames, this.textures[0].texture,
							21, 14);
				}
				break;
			}
			case 15: {
				if (this.bazookaModel == null) {
					this.loadTexture(1);
					this.bazookaModel = new MeshModel("/bazooka.m3g", 77,
							Config.snakeFrames, this.textures[1].texture,
							21, 14);
				}
				break;
			}
			case 16: {
				if (this.missileModel == null) {
					this.loadTexture(1);
					this.missileModel = new MeshModel("/missile.m3g", 0, null,
							this.textures[1].texture, 13, -1);
					// Set only when the missile mesh is first created; it lasts until the mesh is
					// dropped.
					this.missileModel.tiltAngle = 90;
				}
				break;
			}
			case 17: {
				if (this.grenadeModel == null) {
					this.loadTexture(1);
					this.grenadeModel = new MeshModel("/grenade.m3g", 0, null,
							this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 18: {
				if (this.railModel == null) {
					this.loadTexture(2);
					this.railModel = new MeshModel("/train_rail.m3g", 0,
							null, this.textures[2].texture, 13, -1);
				}
				break;
			}
			case 19: {
				// Index 19 loads texture 4 and builds no mesh.
				this.loadTexture(4);
				break;
			}
			case 20: {
				if (this.metalGearModel == null) {
					this.loadTexture(3);
					this.metalGearModel = new MeshModel("/metalgear.m3g",
							12, Config.metalGearFrames,
							this.textures[3].texture, 213, 14);
				}
				break;
			}
			case 21: {
				if (this.irSensorModel == null) {
					this.loadTexture(1);
					this.irSensorModel = new MeshModel("/irsensor.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 22: {
				if (this.vinceModel == null) {
					this.loadTexture(3);
					this.vinceModel = new MeshModel("/vince.m3g", 31,
							Config.vinceFrames,
							this.textures[3].texture, 182, 14);
				}
				break;
			}
			case 23: {
				if (this.cameraModel == null) {
					this.loadTexture(1);
					this.cameraModel = new MeshModel("/camera.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 24: {
				if (this.gunCypherModel == null) {
					this.loadTexture(1);
					this.gunCypherModel = new MeshModel("/guncypher.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 25: {
				if (this.mgs3PackModel == null) {
					this.loadTexture(1);
					this.mgs3PackModel = new MeshModel("/mgs3pack.m3g", 0,
							null, this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 26: {
				if (this.doorModel == null) {
					this.loadTexture(1);
					this.doorModel = new MeshModel("/door.m3g", 0, null,
							this.textures[1].texture, 15, -1);
				}
				break;
			}
			case 27: {
				if (this.mineModel == null) {
					// relies on texture 1 being loaded already
					this.mineModel = new MeshModel("/mine.m3g", 0, null,
							this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 28: {
				if (this.laserModel == null) {
					this.loadTexture(1);
					this.laserModel = new MeshModel("/laser.m3g", 0, null,
							this.textures[1].texture, 13, -1);
				}
				break;
			}
			case 29: {
				if (this.metalShootModel == null) {
					this.loadTexture(1);
					this.metalShootModel = new MeshModel(
							"/metal_shoot.m3g", 0, null,
							this.textures[1].texture, 13, -1);
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Fills or reuses one of the reserved leading slots of interactables at the player's position;
	 * indices outside 0..reservedSlots-1 are ignored.
	 */
	public final void placeMine(int slot) {

		if (slot >= 0) {
			if (slot < reservedSlots) {
				if (this.interactables[slot] == null) {
					// A mine actor is built only the first time its slot is used, and its effect
					// sprite comes from texture 0.
					this.ensureModel(27);
					this.interactables[slot] = new Actor(this.mineModel,
							this.player.x / 80, this.player.y / 80, 0,
							null, 6);
					this.interactables[slot].setEffect(new Sprite(new PrimitiveSprite(
									this.textures[0].texture.getImage(),
									Config.spriteFrameCount, 64, 64,
									Config.spriteCrops), 0, 0, (byte) 1));
				} else {
					// Reuse resets the removal, life and explosion flags and sets state 0, so a
					// mine that already went off becomes live again at the player's position.
					this.interactables[slot].removed = false;
					this.interactables[slot].alive = true;
					this.interactables[slot].exploding = false;
					this.interactables[slot]
							.setState(0, false);
					this.interactables[slot].x = this.player.x;
					this.interactables[slot].y = this.player.y;
				}
			}
		}
	}

	/**
	 * Creates the shared sprites and loads the models every level needs.
	 */
	private void initSprites() {
		this.shadowSprite = new PrimitiveSprite();

		this.compassIcon = new Sprite(0);

		// Three digit slots for drawHudNumber, filled from slot 2 down.
		this.hudIcons = new Sprite[3];
		for (int i = 0; i < 3; ++i) {
			this.hudIcons[i] = new Sprite(40);
		}

		// shared models
		this.ensureModel(0);
		this.ensureModel(1);
		this.ensureModel(2);
		this.ensureModel(12);

		// weapons and projectiles
		this.ensureModel(13);
		this.ensureModel(14);
		this.ensureModel(15);
		this.ensureModel(16);
		this.ensureModel(17);

		//box model
		this.ensureModel(30);

		// The weapon meshes above have already loaded texture 0, so this call only guards
		// snakeSprite, which cuts its frames from that image.
		this.loadTexture(0);
		this.snakeSprite = new PrimitiveSprite(this.textures[0].texture.getImage(),
				Config.spriteFrameCount, 64, 64, Config.spriteCrops);

		this.shootEffectSprite = new PrimitiveSprite("/spr_shoot.png", 0, 16,
				16, null);

		this.fovSprite = new PrimitiveSprite("/fov.png", 0, 64, 64, null);
		this.questionSprite = new PrimitiveSprite("/questionMark.png", 0, 12,
				14, null, false);
		this.exclamationSprite = new PrimitiveSprite(
				"/exclamationMark.png", 0, 5, 14, null, false);

		this.digitSprites = new PrimitiveSprite[Config.digitCount];

		for (int i = 0; i < Config.digitCount; ++i) {
			this.digitSprites[i] = new PrimitiveSprite(Config.digitPaths[i], 0,
					12, 12, null, false);
		}
		this.numberSpritesA = new PrimitiveSprite[Config.numberCount];

		// Width is 14 for every digit except index 1 (8) and index 7 (12). Both sets use the same
		// widths, so either set can replace the other in a slot.
		for (int i = 0; i < Config.numberCount; ++i) {
			int width = 14;
			if (i == 1) {
				width = 8;
			}
			if (i == 7) {
				width = 12;
			}

			this.numberSpritesA[i] = new PrimitiveSprite(Config.numberPathsA[i],
					0, width, 14, null, false);
		}

		this.numberSpritesB = new PrimitiveSprite[Config.numberCount];

		for (int i = 0; i < Config.numberCount; ++i) {
			int width = 14;
			if (i == 1) {
				width = 8;
			}
			if (i == 7) {
				width = 12;
			}

			this.numberSpritesB[i] = new PrimitiveSprite(
					Config.numberPathsB[i], 0, width, 14, null, false);
		}

	}

	/**
	 * Drops the texture references, then runs a collection and waits 30 ms; an exception from the
	 * sleep is ignored.
	 */
	private void freeTextures() {
		if (this.textures != null) {
			for (int t = 0; t < this.textures.length; ++t) {
				this.textures[t] = null;
			}
			this.textures = null;
		}

		System.gc();
		try {
			Thread.sleep(30L);
		} catch (Exception e2) {
		}
	}

	/**
	 * Drops most mesh references. releaseAll, run right after in loadStage, also clears the box,
	 * spare, laser, shot, pack, mine and door meshes that this method leaves.
	 */
	private void clearModels() {
		this.yellowSquareModel = null;
		this.greySquareModel = null;
		this.arrowsModel = null;
		this.snakeModel = null;
		this.snakeAltModel = null;
		this.guardModel = null;
		this.guardAltModel = null;
		this.terminalModel = null;
		this.endLevelModel = null;
		this.barrelModel = null;
		this.sukiyakiModel = null;
		this.rishikiModel = null;
		this.targetMarkerModel = null;
		this.famasModel = null;
		this.socomModel = null;
		this.bazookaModel = null;
		this.missileModel = null;
		this.grenadeModel = null;
		this.railModel = null;
		this.reserveModel = null;
		this.metalGearModel = null;
		this.irSensorModel = null;
		this.vinceModel = null;
		this.cameraModel = null;
		this.gunCypherModel = null;

		System.gc();
		try {
			Thread.sleep(30L);
		} catch (Exception e3) {
		}
	}

	/**
	 * Drops every mesh, sprite, actor and texture reference, then collects and waits 100 ms; an
	 * exception is only logged.
	 */
	private void releaseAll() {
		try {
			this.yellowSquareModel = null;
			this.greySquareModel = null;
			this.arrowsModel = null;
			this.snakeModel = null;
			this.snakeBoxModel = null;
			this.snakeAltModel = null;
			this.guardModel = null;
			this.guardAltModel = null;
			this.terminalModel = null;
			this.endLevelModel = null;
			this.barrelModel = null;
			this.sukiyakiModel = null;
			this.rishikiModel = null;
			this.targetMarkerModel = null;
			this.famasModel = null;
			this.socomModel = null;
			this.bazookaModel = null;
			this.spareModel = null;
			this.missileModel = null;
			this.grenadeModel = null;
			this.laserModel = null;
			this.metalShootModel = null;
			this.railModel = null;
			this.reserveModel = null;
			this.metalGearModel = null;
			this.irSensorModel = null;
			this.vinceModel = null;
			this.cameraModel = null;
			this.gunCypherModel = null;
			this.mgs3PackModel = null;
			this.mineModel = null;
			this.doorModel = null;
			this.snakeSprite = null;
			this.shootEffectSprite = null;
			this.fovSprite = null;
			this.questionSprite = null;
			this.exclamationSprite = null;
			if (this.digitSprites != null) {
				for (int d = 0; d < this.digitSprites.length; ++d) {
					this.digitSprites[d] = null;
				}
			}
			this.digitSprites = null;
			this.shadowSprite = null;
			if (this.actorSprites != null) {
				for (int s = 0; s < this.actorSprites.length; ++s) {
					this.actorSprites[s] = null;
				}
			}
			this.actorSprites = null;
			if (this.numberSpritesA != null) {
				for (int s = 0; s < this.numberSpritesA.length; ++s) {
					this.numberSpritesA[s] = null;
				}
			}
			this.numberSpritesA = null;
			if (this.numberSpritesB != null) {
				for (int s = 0; s < this.numberSpritesB.length; ++s) {
					this.numberSpritesB[s] = null;
				}
			}
			this.numberSpritesB = null;
			this.player = null;
			this.playerAlt = null;
			this.playerHome = null;
			if (this.enemies != null) {
				for (int e = 0; e < this.enemies.length; ++e) {
					this.enemies[e] = null;
				}
			}
			this.enemies = null;
			if (this.interactables != null) {
				for (int o = 0; o < this.interactables.length; ++o) {
					this.interactables[o] = null;
				}
			}
			this.interactables = null;
			this.targetMarker = null;
			this.grenadeMover = null;
			this.missileMover = null;
			if (this.laserEffects != null) {
				for (int l = 0; l < this.laserEffects.length; ++l) {
					this.laserEffects[l] = null;
				}
			}
			this.laserEffects = null;
			if (this.shootEffects != null) {
				for (int s = 0; s < this.shootEffects.length; ++s) {
					this.shootEffects[s] = null;
				}
			}
			this.shootEffects = null;
			this.spareActors = null;
			this.spareActorOne = null;
			this.spareActorTwo = null;
			this.hudIcon = null;
			if (this.hudIcons != null) {
				for (int h = 0; h < this.hudIcons.length; h++) {
					this.hudIcons[h] = null;
				}
			}
			this.hudIcons = null;
			if (this.enemyIcons != null) {
				for (int i = 0; i < this.enemyIcons.length; ++i) {
					if (this.enemyIcons[i] != null) {
						for (int j = 0; j < this.enemyIcons[i].length; ++j) {
							this.enemyIcons[i][j] = null;
						}
					}
				}
			}
			this.enemyIcons = null;
			this.compassIcon = null;
			if (this.textures != null) {
				for (int t = 0; t < this.textures.length; ++t) {
					this.textures[t] = null;
				}
			}
			this.textures = null;

			System.gc();
			Thread.sleep(100L);
			System.out.println("deleted all data");
		} catch (Exception e2) {
			System.out.println("deleteData " + e2);
		}
	}

	/**
	 * Drops the actor references and collects. Only player is cleared here; releaseAll clears
	 * playerAlt and playerHome.
	 */
	private void clearEnemies() {
		this.player = null;
		if (this.enemies != null) {
			for (int e = 0; e < this.enemies.length; ++e) {
				this.enemies[e] = null;
			}
			this.enemies = null;
		}
		if (this.interactables != null) {
			for (int o = 0; o < this.interactables.length; ++o) {
				this.interactables[o] = null;
			}
			this.interactables = null;
		}
		this.targetMarker = null;
		this.grenadeMover = null;
		this.missileMover = null;
		this.spareActorOne = null;
		this.spareActorTwo = null;
		System.gc();
	}

	// ---- draw 3D

	public final void render() {
		// Draws in a fixed order each frame: map, player, HUD icon, projectiles, marker, shot
		// flash, cell overlays, rails, level 14 effects, enemies and interactables. It needs
		// loadStage first, because the map, player, movers and enemies are used without checks.
		Graphics3D g = this.graphics;
		MapModel map = this.level;
		Transform transform;
		(transform = new Transform()).postRotate(-90.0F, 1.0F, 0.0F, 0.0F);
		// The map mesh is rotated -90 degrees about X and scaled to a tenth before it is drawn.
		transform.postScale(0.1F, 0.1F, 0.1F);
		g.render(map.vertices, map.indices, map.appearance, transform);
		this.player.render(g);
		this.hudIcon.render(g);
		this.grenadeMover.render(g);
		this.missileMover.render(g);
		if (this.showTarget) {
			this.targetMarker.render(g);
		}
		int i;
		int y;
		// With an enemy selected the flash comes from that enemy, and enemies of type 3 take the
		// 22-degree offset path.
		if (this.showShotFlash) {
			if (this.selectedIndex < 0) {
				this.drawShotFlash(this.player, false);
			} else {
				if (this.enemies[this.selectedIndex].type == 3) {
					y = 1;
				} else {
					y = 0;
				}

				this.drawShotFlash(this.enemies[this.selectedIndex], y != 0);
			}
		}

		if (this.cellFlags != null) {
			// Squares are drawn at height 20 in state 2 and at 9 otherwise; y is reused here to
			// hold that height.
			y = this.state == 2 ? 20 : 9;

			// i walks grid columns and j walks grid rows, and each set bit draws a square at the
			// cell centre; for example, cell (2, 3) draws at (200, 280).
			for (i = 0; i < this.cellFlags.length; ++i) {
				for (int j = 0; j < this.cellFlags[0].length; ++j) {
					if ((this.cellFlags[i][j] & 1) != 0) {
						this.yellowSquareModel.renderFrame(
								g, i * 80 + 40, y, j * 80 + 40, 0, 0);
					}
					if ((this.cellFlags[i][j] & 2) != 0) {
						this.greySquareModel.renderFrame(g, i * 80 + 40,
								y, j * 80 + 40, 0, 0);
					}
				}
			}
		}

		// Each rail moves 80 units per render call and jumps from 2240 back to -2240, so each copy
		// cycles through 57 positions and the scroll rate follows the frame rate.
		if (this.railModel != null) {
			this.railModel.render(g, 0, this.railOffset0, 0, 0);
			this.railModel.render(g, 0, this.railOffset1, 0, 0);
			this.railModel.render(g, 0, this.railOffset2, 0, 0);
			this.railModel.render(g, 0, this.railOffset3, 0, 0);
			if (this.railOffset0 < 2240) {
				this.railOffset0 += 80;
			} else {
				this.railOffset0 = -2240;
			}
			if (this.railOffset1 < 2240) {
				this.railOffset1 += 80;
			} else {
				this.railOffset1 = -2240;
			}
			if (this.railOffset2 < 2240) {
				this.railOffset2 += 80;
			} else {
				this.railOffset2 = -2240;
			}
			if (this.railOffset3 < 2240) {
				this.railOffset3 += 80;
			} else {
				this.railOffset3 = -2240;
			}
		}

		if (this.levelIndex == 14) {
			for (i = 0; i < this.laserEffects.length; ++i) {
				this.laserEffects[i].render(g);
			}
			for (i = 0; i < this.shootEffects.length; ++i) {
				this.shootEffects[i].render(g);
			}
		}

		// No null check here: loadStage fills every enemies entry.
		for (i = 0; i < this.enemies.length; ++i) {
			this.enemies[i].render(g);
		}

		if (this.interactables != null) {
			for (i = 0; i < this.interactables.length; ++i) {
				if (this.interactables[i] != null) {
					this.interactables[i].render(g);
				}
			}
		}

	}

	/**
	 * Draws the billboard layer after render: player and enemy shadows, HUD and enemy digit icons,
	 * field-of-view marks and enemy status markers. compassIcon's offsetX and offsetY act as a
	 * shared per-frame displacement, set first from the view heading and then replaced by the
	 * table lookup below.
	 */
	public final void renderSprites() {
		// Heading is the camera yaw turned back by a quarter turn and kept within 0..360. The yaw
		// is negative after turning backwards, so a full turn is added first.
		int heading = wrapAngle(this.camera.currentYaw + 360, -90);
		// Shadows sit at height 90, or at 180 in state 2.
		int spriteY = 90;
		if (this.state == 2) {
			spriteY = 180;
		}
		this.compassIcon.setHeadingFromTable(heading, 30);

		// Example for state 1: heading 270 and a player angle of 180 match wrapAngle(270, -90), so
		// targetHeading is 45 and the shadow offset uses wrapAngle(180, -45) = 135, with the depth
		// offset raised from 40 to 45. Any other angle uses the angle itself.
		if (this.shadowSprite != null && this.player.alive) {
			int offset = 40;
			if (this.player.state == 1) {
				int targetHeading = 0;
				if (this.player.getAngle() == wrapAngle(heading, -90)) {
					targetHeading = wrapAngle(0, 45);
				}
				targetHeading = wrapAngle(this.player.getAngle(),
						-targetHeading);
				this.compassIcon.setHeadingFromTable(targetHeading, 30);
				offset += 5;
			}

			this.shadowSprite.render(this.graphics, this.player.x + this.compassIcon.offsetY
					+ 40, spriteY, this.player.y - this.compassIcon.offsetX + offset, 0);
			// Restores the view-based offsets so the enemy shadows below do not use the player's
			// angle.
			if (this.player.state == 1) {
				this.compassIcon.setHeadingFromTable(heading, 30);
			}
		}

		int i;
		if (this.actorSprites != null) {
			for (i = 0; i < this.actorSprites.length; ++i) {
				if (this.actorSprites[i] != null
						&& this.enemies[i].alive) {
					// Types 10, 12 and 13 push the shadow six times as far along the offset.
					if (this.enemies[i].type != 10 && this.enemies[i].type != 12 && this.enemies[i].type != 13) {
						this.actorSprites[i].render(this.graphics, this.enemies[i].x + this.compassIcon.offsetY + 40, spriteY, this.enemies[i].y - this.compassIcon.offsetX + 40, 0);
					} else {
						this.actorSprites[i].render(this.graphics, this.enemies[i].x + this.compassIcon.offsetY * 6 + 40, spriteY, this.enemies[i].y - this.compassIcon.offsetX * 6 + 40, 0);
					}
				}
			}
		}

		int rotY;
		// rotY/45 picks one of 8 table entries: heading 270 gives rotY 0 and index 0, and heading
		// 225 gives 315 and index 7. These offsets replace the earlier ones, and the digit markers
		// below use them.
		rotY = (heading + 90) % 360;

		this.compassIcon.offsetX = (int) (40.0D * Config.cosTable[rotY / 45]);
		this.compassIcon.offsetY = (int) (40.0D * Config.sinTable[rotY / 45]);

		for (i = 0; i < this.hudIcons.length; ++i) {
			// Each HUD and enemy digit icon is turned by the live camera yaw together with its
			// slot index.
			this.hudIcons[i].setHeading(this.camera.currentYaw, i);
			this.hudIcons[i].render(this.graphics);
		}

		for (i = 0; i < this.enemyIcons.length; ++i) {
			for (int s = 0; s < this.enemyIcons[i].length; ++s) {
				this.enemyIcons[i][s].setHeading(this.camera.currentYaw, s);
				this.enemyIcons[i][s].render(this.graphics);
			}
		}

		if (this.cellFlags != null) {
			for (i = 0; i < this.cellFlags.length; ++i) {
				for (int j = 0; j < this.cellFlags[0].length; ++j) {
					// Field-of-view marks show only in state 2, at height 50.
					if (this.state == 2 && (this.cellFlags[i][j] & 4) != 0) {
						this.fovSprite.render(this.graphics, i * 80 + 40, 50, j * 80 + 40, 0);
					}
				}
			}
		}

		if (this.enemies != null) {
			for (i = 0; i < this.enemies.length; ++i) {
				// Flag bits 8 and 16 draw the two markers above the enemy. Bits 32 to 512 each
				// draw digit 0 to 4 beside it, offset at right angles to the view, and several set
				// bits draw on top of one another.
				if (this.enemies[i].hasFlag((short) 8)) {
					this.questionSprite.render(this.graphics, this.enemies[i].x + 40, 100, this.enemies[i].y + 40, 0);
				}
				if (this.enemies[i].hasFlag((short) 16)) {
					this.exclamationSprite.render(this.graphics, this.enemies[i].x + 40, 100, this.enemies[i].y + 40, 0);
				}
				if (this.enemies[i].hasFlag((short) 32)) {
					this.digitSprites[0].render(this.graphics, this.enemies[i].x - this.compassIcon.offsetY + 40, 100, this.enemies[i].y + this.compassIcon.offsetX + 40, 0);
				}
				if (this.enemies[i].hasFlag((short) 64)) {
					this.digitSprites[1].render(this.graphics, this.enemies[i].x - this.compassIcon.offsetY + 40, 100, this.enemies[i].y + this.compassIcon.offsetX + 40, 0);
				}
				if (this.enemies[i].hasFlag((short) 128)) {
					this.digitSprites[2].render(this.graphics, this.enemies[i].x - this.compassIcon.offsetY + 40, 100, this.enemies[i].y + this.compassIcon.offsetX + 40, 0);
				}
				if (this.enemies[i].hasFlag((short) 256)) {
					this.digitSprites[3].render(this.graphics, this.enemies[i].x - this.compassIcon.offsetY + 40, 100, this.enemies[i].y + this.compassIcon.offsetX + 40, 0);
				}
				if (this.enemies[i].hasFlag((short) 512)) {
					this.digitSprites[4].render(this.graphics, this.enemies[i].x - this.compassIcon.offsetY + 40, 100, this.enemies[i].y + this.compassIcon.offsetX + 40, 0);
				}
			}
		}
	}

	// ---- grid

	public final void markMove(int x, int y) {
		// Sets bit 1 for render's yellow square. Within this class bits are only added, and only a
		// fresh array from loadStage resets them; an out-of-range cell is logged and ignored.
		if (this.cellFlags == null) {
			return;
		}
		try {
			this.cellFlags[x][y] |= 1;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("movegrid exep: " + e);
		}
	}

	/**
	 * Sets bit 2 for the grey square, with the same bounds handling as markMove.
	 */
	public final void markSight(int x, int y) {
		if (this.cellFlags == null) {
			return;
		}
		try {
			this.cellFlags[x][y] |= 2;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("movegrid exep: " + e);
		}
	}

	// ---- shot flash

	private void drawShotFlash(Actor actor, boolean useOffset) {
		int direction = actor.getAngle();

		// The 22-degree shift wraps below zero; for example, 10 becomes 348.
		if (useOffset) {
			direction -= 22;
			if (direction < 0) {
				direction += 360;
			}
		}

		// Places the flash 52 units from the actor along its heading, shifted by 40 to the
		// centre of its 80-unit cell.
		int radians = 40 + (int) (52.0D * Math.sin(Math
				.toRadians(direction)));
		// For direction 90 the offsets are 40 + 52 = 92 on x and 40 + 0 = 40 on y. The height
		// comes from Config.typeOffsets for the actor's type.
		int radians2 = 40 + (int) (52.0D * Math.cos(Math
				.toRadians(direction)));
		if (!useOffset) {

			this.shootEffectSprite.render(this.graphics, actor.x + radians, Config.typeOffsets[actor.type],
					actor.y + radians2, 0);
		}
	}

	// ---- sprites

	public final void drawHudNumber(int value) {
		// signFlag picks the digit set: 1 for zero and positive values, and 0 for negative ones,
		// whose magnitude is drawn.
		int signFlag = 1;
		int digitIndex = 2;

		if (value < 0) {
			signFlag = 0;
			value = -value;
		}
		// Digits are written right to left into slots 2, 1, 0 in base Config.numberCount; a value
		// needing more than three digits runs the slot index below 0.
		do {
			// The loop runs at least once, so 0 writes one digit into slot 2. Slots that a short
			// value leaves unwritten keep their old sprite and are not started again.
			Sprite icon = this.hudIcons[digitIndex];

			// selecciona la versió sprite depenent del signe
			PrimitiveSprite digit = (signFlag != 0) ? this.numberSpritesB[value % Config.numberCount] : this.numberSpritesA[value % Config.numberCount];
			icon.model = digit;

			// Each written slot is started at the player's coordinates.
			this.hudIcons[digitIndex--].start(this.player.x, this.player.y);

			value /= Config.numberCount;
		} while (value > 0);
	}

	/**
	 * Same digit layout as drawHudNumber, written into the icon row of enemy enemyIndex and
	 * placed at that enemy.
	 */
	public final void setEnemyIcons(int value, int enemyIndex) {
		// enemyIndex must be a valid enemy slot; the icons start at that enemy's coordinates.
		int signFlag = 1;
		int digitIndex = 2;
		if (value < 0) {
			signFlag = 0;
			value = -value;
		}
		do {
			Sprite icon = this.enemyIcons[enemyIndex][digitIndex];
			PrimitiveSprite digit = (signFlag != 0) ? this.numberSpritesB[value % Config.numberCount] : this.numberSpritesA[value % Config.numberCount];
			icon.model = digit;
			this.enemyIcons[enemyIndex][digitIndex--].start(this.enemies[enemyIndex].x, this.enemies[enemyIndex].y);
			value /= Config.numberCount;
		} while (value > 0);
	}

	// processa moviment de camera interaccions jugador i enemics

	public final void update() {
		// busy is cleared first and set again at the end only if the camera, the player or any
		// enemy is still moving, so the input methods unlock on the first frame after everything
		// settles.
		this.busy = false;
		boolean moving;
		ViewCamera cam;
		(cam = this.camera).moving = false;
		// The depth animation moves depthBase 4 units per frame against the sign of depthDiff;
		// locked blocks the follow camera below until it ends.
		if (cam.depthAbs > 0.0F) {
			cam.moving = true;
			cam.locked = true;
			cam.depthAbs -= 4.0F;
			if (cam.depthDiff > 0.0F) {
				cam.depthBase -= 4.0F;
			} else {
				cam.depthBase += 4.0F;
			}
			if (cam.depthAbs <= 0.0F) {
				cam.moving = false;
				cam.locked = false;
			}
		}
		// The height animation moves the transform 8 units per frame. A remaining 20 takes three
		// frames and 24 units before heightAbs drops to -4.
		if (cam.heightAbs > 0.0F) {
			cam.moving = true;
			cam.locked = true;
			cam.heightAbs -= 8.0F;
			if (cam.heightDiff > 0.0F) {
				cam.transform.postTranslate(0.0F, -8.0F, 0.0F);
			} else {
				cam.transform.postTranslate(0.0F, 8.0F, 0.0F);
			}
			if (cam.heightAbs <= 0.0F) {
				cam.moving = false;
				cam.locked = false;
			}
		}

		// Pitch moves 5 degrees per frame; when fewer than 5 remain the last step is shortened, so a
		// delta of 22 ends with a step of 2.
		if (cam.pitchDelta > 0) {
			cam.moving = true;
			int speed = 5;
			cam.pitchDelta -= 5;
			if (cam.pitchDelta < 0) {
				speed = 5 - -cam.pitchDelta;
			}
			// pitchDirection 5 lowers currentPitch, and any other value raises it.
			cam.currentPitch += cam.pitchDirection == 5 ? -speed : speed;
		}

		// Yaw turns 10 degrees per frame with the same short last step; currentYaw tracks the
		// rotation applied to the transform so the two stay in step.
		if (cam.yawDelta > 0) {
			cam.moving = true;
			int speed = 10;
			cam.yawDelta -= 10;
			if (cam.yawDelta < 0) {
				speed = 10 - -cam.yawDelta;
			}
			// Direction 2 turns positive and any other value turns negative; the modulo keeps
			// currentYaw between -359 and 359.
			int speed2 = cam.yawDirection == 2 ? speed : -speed;
			cam.currentYaw += cam.yawDirection == 2 ? speed : -speed;
			cam.currentYaw %= 360;
			cam.transform.postRotate(speed2, 0.0F, 1.0F, 0.0F);
		}
		// zOffset steps 20 toward zOffsetTarget until zOffsetDelta is used up.
		if (cam.zOffsetDelta > 0) {
			if (cam.zOffset < cam.zOffsetTarget) {
				cam.zOffset += 20;
			} else {
				cam.zOffset -= 20;
			}
			cam.zOffsetDelta -= 20;
		}

		// distance steps 40 toward zero from either side while marker counts down by 40.
		if (cam.marker > 0) {
			if (cam.distance < 0) {
				cam.distance += 40;
			} else {
				cam.distance -= 40;
			}
			cam.marker -= 40;
		}

		if (cam.stepIndex < cam.stepCount) {
			cam.moving = true;
			cam.locked = true;
			// The yaw is removed before the step and put back after it, so each step moves along
			// the unturned world axes instead of the view direction.
			cam.transform.postRotate(-cam.currentYaw, 0.0F, 1.0F, 0.0F);
			cam.startX -= cam.stepX;
			cam.startY -= cam.stepY;
			cam.startZ -= cam.stepZ;
			cam.transform.postTranslate(-cam.stepX, -cam.stepY, -cam.stepZ);
			++cam.stepIndex;
			cam.transform.postRotate(cam.currentYaw, 0.0F, 1.0F, 0.0F);
			if (cam.stepIndex >= cam.stepCount) {
				cam.stepIndex = 0;
				cam.stepCount = 0;
				cam.locked = false;
			}
		}
		// Actors are updated after the camera, and the follow placement below reads their new
		// positions in the same frame.
		this.player.update();
		this.grenadeMover.update();
		this.missileMover.update();
		this.hudIcon.update();
		for (int h = 0; h < this.hudIcons.length; ++h) {
			this.hudIcons[h].update();
		}
		for (int o = 0; o < this.interactables.length; ++o) {
			if (this.interactables[o] != null) {
				this.interactables[o].update();
			}
		}
		moving = false;

		int e;
		for (int s = 0; s < this.enemies.length; ++s) {
			// Any moving enemy keeps the scene busy.
			this.enemies[s].update();
			for (e = 0; e < this.enemyIcons[s].length; ++e) {
				this.enemyIcons[s][e].update();
			}

			if (this.enemies[s].moving) {
				moving = true;
			}
		}

		// The follow camera runs outside state 2 unless input is locked or a camera animation
		// holds locked; in state 4 it updates the cursor but does not move the camera.
		if (this.state != 2 && !this.inputLocked
				&& !this.camera.locked) {
			switch (this.selectedIndex) {
				case -1:
					this.cursorX = this.player.x + 40;
					this.cursorY = this.player.y + 40;
					if (this.state != 4) {
						this.camera.placeCamera(this.cursorX, 240, this.cursorY);
					}
					break;

				default:
					break;
			}

			if (this.selectedIndex >= 0) {
				this.cursorX = this.enemies[this.selectedIndex].x + 40;
				this.cursorY = this.enemies[this.selectedIndex].y + 40;
				if (this.state != 4) {
					// Enemies of type 10 are followed from 675 instead of 405, matching the height
					// setMode uses for them.
					int defCamH = this.enemies[this.selectedIndex].type != 10 ? 405 : 675;
					this.camera.placeCamera(this.cursorX, defCamH, this.cursorY);
				}
			}
		}

		if (this.levelIndex == 14) {
			for (e = 0; e < this.laserEffects.length; ++e) {
				this.laserEffects[e].update();
			}
			for (e = 0; e < this.shootEffects.length; ++e) {
				this.shootEffects[e].update();
			}
			// One laser leaves every 150 ms or more, taking the array from the last index down (15
			// shots use 14 to 0), and each flies from the boss cell to the player's cell.
			if (this.laserShots > 0) {
				try {
					System.currentTimeMillis();
					if (System.currentTimeMillis() - this.lastLaserTime > 150L) {
						--this.laserShots;
						this.laserEffects[this.laserShots].setHeading(this.laserHeading);
						this.laserEffects[this.laserShots].moveTo(
								this.enemies[this.bossIndex].x / 80,
								this.enemies[this.bossIndex].y / 80,
								this.player.x / 80, this.player.y / 80);
						this.lastLaserTime = System.currentTimeMillis();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("laser seq excp " + this.laserShots);
				}
			}

			// Shots work the same way with 12 movers, leaving two columns to one side of the boss
			// and then the other. startShoot does not reset shootSide, so a new sequence may start
			// on either side.
			if (this.shootShots > 0) {
				try {
					System.currentTimeMillis();
					if (System.currentTimeMillis() - this.lastShootTime > 150L) {
						--this.shootShots;
						this.shootEffects[this.shootShots].setHeading(this.shootHeading);
						this.shootEffects[this.shootShots].moveTo(
								this.enemies[this.bossIndex].x / 80 + this.shootSide,
								this.enemies[this.bossIndex].y / 80,
								this.player.x / 80, this.player.y / 80);
						this.lastShootTime = System.currentTimeMillis();
						this.shootSide = -this.shootSide;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("shoot seq excp " + this.shootEffects.length + " " + this.laserShots + " " + this.enemies.length + " " + this.selectedIndex);
				}
			}
		}

		// A return from box mode that restorePlayer postponed completes once the box player is
		// back in state 0, carrying its position over.
		if (this.pendingReturn && this.player.state == 0) {
			this.playerHome.x = this.player.x;
			this.playerHome.y = this.player.y;
			this.player = this.playerHome;
			this.pendingReturn = false;
		}

		if (this.camera.moving || this.player.moving || moving) {
			this.busy = true;
		}

	}

	// ---- input: rotation

	public final boolean turn(int direction) {
		// Rejected while busy; otherwise starts a 45-degree camera turn, which update plays out at
		// 10 degrees a frame.
		if (this.busy) {
			return false;
		}
		this.busy = true;

		this.camera.yawDelta = 45;
		this.camera.yawDirection = direction;
		switch (direction) {
			case 2: {
				// Direction 2 adds 45 and wraps 315 to 0, and direction 3 subtracts 45 and wraps 0
				// to 315, so heading stays on the eight values that getFacing and checkWalkable
				// handle.
				if (this.heading >= 360) this.heading = 0;
				this.heading += 45;
				this.heading %= 360;
				break;
			}
			case 3: {
				if (this.heading <= 0) this.heading = 360;
				this.heading -= 45;
				break;
			}
		}

		// Outside states 2 and 3, the camera mode is refreshed from the entry ahead of the cursor:
		// 1 when it is in the walkable range, 0 otherwise.
		if (state != 2 && state != 3)
			setMode(this.checkWalkable(this.cursorX, this.cursorY), -1);

		return true;
	}

	// ---- input: strafe

	public final boolean strafe(int direction) {
		// Moves the camera 60 units along one axis with no animation; busy stays set only until
		// the next update clears it.
		if (this.busy) {
			return false;
		}
		this.busy = true;

		ViewCamera cam = this.camera;
		int x = 0;
		int z = 0;
		float[] matrix = new float[16];

		switch (direction) {
			case 0:
				z = z - 60;
				break;

			case 1:
				z = z + 60;
				break;

			case 2:
				x = x - 60;
				break;

			case 3:
				x = x + 60;
				break;
		}

		// The move is applied first and then reverted when the camera's translation leaves
		// 0..boundX on X or 0..boundZ on Z, so the camera never rests outside the bounds.
		cam.transform.postTranslate(x, 0.0F, z);

		// Transform.get returns the matrix row by row, so entries 3 and 11 are the X and Z
		// translation.
		cam.transform.get(matrix);

		// undo the move when it leaves the scene bounds
		if (matrix[3] < 0.0F || matrix[3] > cam.boundX
				|| matrix[11] < 0.0F || matrix[11] > cam.boundZ) {
			cam.transform.postTranslate(-x, 0.0F, -z);
		}

		return true;
	}

	// ---- input: facing

	public final void faceDirection(boolean up) {
		// Up jumps straight to mode 2; otherwise checkWalkable picks mode 0 or 1 from the entry
		// ahead of the player.
		if (up) {
			setMode(2, -1);
			return;
		}
		setMode(this.checkWalkable(this.player.x, this.player.y), -1);

	}

	// ---- input: lock

	public final void setInputLocked(boolean locked) {
		// Blocks only the follow camera in update; the busy-guarded input methods do not read it.
		this.inputLocked = locked;
	}

	// ---- enemy selection

	public final void selectEnemy(int index) {
		// When already in state 3, selecting only glides the camera to the new enemy at height
		// 405; from any other state, setMode(3) also changes pitch and state.
		this.selectedIndex = index;
		if (this.state == 3) {
			this.camera.moveTo(this.enemies[index].x + 40, 405, this.enemies[index].y + 40);
		} else {
			this.setMode(3, index);
		}
	}

	// ---- camera state machine

	public final boolean setState(int mode) {
		return this.setMode(mode, -1);
	}

	/**
	 * Moves the camera from the current state to mode, centring on the player, or on an enemy when
	 * enemyIndex is not -1, and always ends by storing mode in state and returning true. From
	 * states 0 to 3, pitch changes by animated steps of 22 or 45 degrees; leaving state 4 sets
	 * pitch, yaw, field of view and offsets directly instead.
	 */
	public final boolean setMode(int mode, int enemyIndex) {
		int posX = this.player.x;
		int posY = this.player.y;
		int facing = this.player.direction;
		int actorHeading = this.player.getAngle();
		if (enemyIndex != -1) {
			posX = this.enemies[enemyIndex].x;
			posY = this.enemies[enemyIndex].y;
			facing = this.enemies[enemyIndex].direction;
			actorHeading = this.enemies[enemyIndex].getAngle();
		}
		int pitchDelta = 0;
		int pitchDirection = 0;
		switch (mode) {
			case 0:
				// Mode 0 lowers pitch 45 from state 1 and 22 from states 2 or 3. From state 0
				// nothing changes, and from state 4 the view is set to pitch 45 facing the actor.
				if (this.state != 2 && this.state != 3) {
					if (this.state == 1) {
						pitchDelta = 45;
						pitchDirection = 5;
					} else {
						if (this.state == 0) {
							break;
						}
						if (this.state == 4) {
							this.camera.setHeightOffset(240.0F);
							this.camera.setDepthOffset(0);
							this.camera.turnPitch(45);
							this.camera.turnYaw(Config.angles[facing]);
							// heading becomes the opposite of the actor's facing angle; for
							// example, 90 becomes 270.
							this.heading = Config.angles[facing];
							System.out.println("bronz");
							this.heading += 180;
							this.heading %= 360;
							this.camera.setFieldOfView(45.0F);
							this.camera.setZOffsetTarget(-160);
							break;
						}
					}
				} else {
					pitchDelta = 22;
					pitchDirection = 5;
				}
				this.camera.setPitchTurn(pitchDelta, pitchDirection);
				this.camera.setZOffsetTarget(-160);
				// Only coming down from states 2 or 3 recentres the camera at height 240.
				if (this.state != 2 && this.state != 3) {
					break;
				}
				this.camera.moveTo(posX + 40, 240, posY + 40);
				break;
			case 1:
				// Mode 1 mirrors mode 0 but raises pitch: 45 from state 0, 22 from states 2 or 3,
				// and pitch 90 set directly from state 4.
				if (this.state != 2 && this.state != 3) {
					if (this.state == 1) {
						break;
					}
					if (this.state == 0) {
						pitchDelta = 45;
						pitchDirection = 4;
					} else if (this.state == 4) {
						this.camera.setHeightOffset(240.0F);
						this.camera.setDepthOffset(0);
						this.camera.turnPitch(90);
						this.camera.turnYaw(Config.angles[facing]);
						this.heading = Config.angles[facing];
						System.out.println("bronz");
						this.heading += 180;
						this.heading %= 360;
						this.camera.setFieldOfView(45.0F);
						this.camera.setZOffsetTarget(0);
						break;
					}
				} else {
					pitchDelta = 22;
					pitchDirection = 4;
				}
				this.camera.setPitchTurn(pitchDelta, pitchDirection);
				this.camera.setZOffsetTarget(0);
				this.camera.moveTo(posX + 40, 240, posY + 40);
				break;
			case 2:
			case 3:
				// Modes 2 and 3 raise pitch 22 from state 0, lower it 22 from state 1, set it to
				// 68 from state 4, and change nothing from state 2 or 3. Switching between those
				// two states therefore leaves the camera where it is.
				if (this.state == 0) {
					pitchDelta = 22;
					pitchDirection = 4;
				} else if (this.state == 1) {
					pitchDelta = 22;
					pitchDirection = 5;
				} else if (this.state == 4) {
					this.camera.setDepthOffset(0);
					this.camera.turnPitch(68);
					this.camera.turnYaw(Config.angles[facing]);
					this.heading = Config.angles[facing];
					System.out.println("bronz");
					this.heading += 180;
					this.heading %= 360;
					this.camera.setFieldOfView(45.0F);
					pitchDelta = 0;
				} else if (this.state == 2 || this.state == 3) {
					break;
				}
				if (pitchDelta != 0) {
					this.camera.setPitchTurn(pitchDelta, pitchDirection);
				}
				this.camera.setZOffsetTarget(-80);
				if (this.state != 2 && this.state != 3) {
					// Mode 2 uses height 540. Mode 3 follows the enemy from 405, or from 675 with
					// yaw and field of view reset when the enemy is type 10, so mode 3 needs a
					// valid enemyIndex here.
					int camHeight = 540;
					if (mode == 3) {
						if (this.enemies[enemyIndex].type == 10) {
							camHeight = 675;
							this.camera.turnYaw(Config.angles[this.enemies[enemyIndex].direction]);
							this.heading = Config.angles[this.enemies[enemyIndex].direction];
							System.out.println("bronz");
							this.heading += 180;
							this.heading %= 360;
							this.camera.setFieldOfView(45.0F);
						} else {
							camHeight = 405;
						}
					}
					this.camera.moveTo(posX + 40, camHeight, posY + 40);
				}
				break;
			case 4:
				// Entering mode 4 switches to a close view: low height, depth offset 8, level
				// elevation, wider field of view and facing 15 degrees off the actor's heading.
				if (this.state != 4) {
					this.camera.setHeightOffset(72.0F);
					this.camera.setDepthOffset(8);
					this.camera.turnPitch(0);
					// The yaw is the actor's angle modulo 360 plus 15; for example, an angle of
					// 180 gives 195.
					this.camera.turnYaw(actorHeading % 360 + 15);
					this.heading = Config.angles[facing];
					System.out.println("bronz");
					this.heading += 180;
					this.heading %= 360;
					this.camera.setFieldOfView(75.0F);
					this.camera.setZOffsetTarget(40);
					// moving is set so that an isBusy call before the next update reports busy.
					this.camera.moving = true;
				}
				break;
			default:
				break;
		}
		this.state = mode;
		return true;
	}

	// ---- input: movement

	public final boolean moveToCell(int gridX, int gridY) {
		// Rejected while busy; otherwise glides the camera to the centre of the given cell at
		// height 540.
		if (this.busy) {
			return false;
		}
		this.busy = true;
		this.camera.moveTo(gridX * 80 + 40, 540, gridY * 80 + 40);
		return true;
	}

	// ---- animation triggers

	public final void fire(int action) {
		// Actions 5 and 6 also refresh the camera mode from the entry ahead of the player's target
		// cell. Actions 6 and 22 go through changeState with 4 and 2, action 10 passes true to
		// setState, and all others pass false.
		switch (action) {
			case 5: {
				this.player.setState(action, false);
				this.setMode(this.checkWalkable(this.player.targetX, this.player.targetY), -1);
				break;
			}
			case 6: {
				this.player.changeState(action, 4);
				this.setMode(this.checkWalkable(this.player.targetX, this.player.targetY), -1);
				break;
			}
			case 22: {
				this.player.changeState(action, 2);
				break;
			}
			case 10: {
				this.player.setState(action, true);
				break;
			}
			default: {
				this.player.setState(action, false);
				break;
			}
		}
	}

	public final void setPlayerPose(int stance) {
		this.player.selectChild(stance);
	}

	public final void playEnemyAnim(int action, int index) {
		this.enemies[index].setState(action, false);
	}

	/**
	 * Requires selectedIndex to be a valid enemy slot.
	 */
	public final void setEnemyStance(int stance) {
		this.enemies[this.selectedIndex].selectChild(stance);
	}

	/**
	 * Does nothing when no enemy is selected, even for actions 34 and 35, which act on the boss
	 * and both effect holders rather than on the selected enemy.
	 */
	public final void playSelectedAction(int action) {
		if (this.selectedIndex < 0) {
			return;
		}
		switch (action) {
			case 5: {
				this.enemies[this.selectedIndex].setState(action, false);
				break;
			}
			case 22: {
				this.enemies[this.selectedIndex].changeState(action, 2);
				break;
			}
			case 10: {
				this.enemies[this.selectedIndex].setState(action, true);
				break;
			}
			case 34:
			case 35: {
				// applies to the boss and both effect holders
				this.enemies[this.bossIndex].setState(action, false);
				this.enemies[this.bazookaIndex].setState(action, false);
				this.enemies[this.missileIndex].setState(action, false);
				break;
			}
			default: {
				this.enemies[this.selectedIndex].setState(action, false);
				break;
			}
		}

	}

	public final void setEnemyFacing(int facing, int index) {
		// index must be non-negative; only the upper bound and a missing array are checked.
		if (this.enemies != null && index < this.enemies.length) {
			this.enemies[index].setFacing(facing);
		}
	}

	public final void setSelectedFacing(int facing) {
		if (this.selectedIndex < 0)
			return;
		this.enemies[this.selectedIndex].setFacing(facing);
	}

	public final void setPlayerFacing(int facing) {
		this.player.setFacing(facing);
	}

	public final int getPlayerDirection() {
		return this.player.direction;
	}

	// ---- clipping

	public final void setShotPath(int fromX, int fromY, int toX, int toY) {
		// Both x values are raised by 2 and both y values lowered by 2 before the
		// values are used by fireMissile.
		this.shotFromX = fromX + 2;
		// Example: a path from (3, 4) to (6, 8) is stored as (5, 2) to (8, 6).
		this.shotFromY = fromY - 2;
		this.shotToX = toX + 2;
		this.shotToY = toY - 2;
	}

	// ---- apply clip

	public final void fireMissile() {
		// Moves between the cells last given to setShotPath; before any call, all four are 0.
		this.missileMover.moveTo(this.shotFromX, this.shotFromY, this.shotToX,
				this.shotToY);
	}

	// ---- busy state

	public final boolean isBusy() {
		// Also reports busy when the camera or player has started moving since the last update,
		// without clearing the flag.
		if (this.camera.moving || this.player.moving) {
			this.busy = true;
		}
		return this.busy;
	}

	// ---- walkability check in front of the given position

	public int checkWalkable(int px, int py) {
		// Returns 1 when the map entry ahead of world point (px, py), in the current heading, lies
		// in minTile..87, and 0 otherwise; setMode takes the result as mode 1 or 0. Level 12
		// always gives 0, and any exception, such as an index outside mapData, also gives 0.
		try {
			if (this.levelIndex == 12) {
				return 0;
			}
			// Converts a world point to a map entry, with two entries per cell plus fixed offsets;
			// for example, (200, 120) gives column 2*2+1 = 5 and row 1*2+5 = 7.
			int col = (px / 80 << 1) + 1;
			int row = (py / 80 << 1) + 5;
			int minTile = 21;
			// Levels drawn with that texture count only entries from 35 up as walkable range.
			if (Config.levelTextureNames[this.levelIndex].compareTo("/comtexture3.png") == 0) {
				minTile = 35;
			}
			// Straight headings move to one neighbouring entry (0: row+1, 90: col+2, 180: row-2,
			// 270: col-1). Diagonals return 1 if any of three nearby entries is in range, and
			// headings not listed test the entry itself.
			switch (this.heading) {
				case 0: {
					++row;
					break;
				}
				case 360: {
					--row;
					break;
				}
				case 90: {
					col += 2;
					break;
				}
				case 180: {
					row -= 2;
					break;
				}
				case 270: {
					--col;
					break;
				}
				case 45: {
					if (this.levelIndex == 12
							&& (this.mapData[row + 1][col + 2] == 50
									|| this.mapData[row + 1][col + 2] == 64
									|| this.mapData[row + 1][col] == 50
									|| this.mapData[row + 1][col] == 64
									|| this.mapData[row][col + 2] == 50 || this.mapData[row][col + 2] == 64)) {
						return 0;
					}
					if (this.mapData[row + 1][col + 2] >= minTile
							&& this.mapData[row + 1][col + 2] <= 87
							|| this.mapData[row + 1][col] >= minTile
									&& this.mapData[row + 1][col] <= 87
							|| this.mapData[row][col + 2] >= minTile
									&& this.mapData[row][col + 2] <= 87) {
						return 1;
					}
					return 0;
				}
				case 135: {
					if (this.levelIndex == 12
							&& (this.mapData[row - 2][col + 2] == 50
									|| this.mapData[row - 2][col + 2] == 64
									|| this.mapData[row][col + 2] == 50
									|| this.mapData[row][col + 2] == 64
									|| this.mapData[row - 2][col] == 50 || this.mapData[row - 2][col] == 64)) {
						return 0;
					}
					if (this.mapData[row - 2][col + 2] >= minTile
							&& this.mapData[row - 2][col + 2] <= 87
							|| this.mapData[row][col + 2] >= minTile
									&& this.mapData[row][col + 2] <= 87
							|| this.mapData[row - 2][col] >= minTile
									&& this.mapData[row - 2][col] <= 87) {
						return 1;
					}
					return 0;
				}
				case 225: {
					if (this.levelIndex == 12
							&& (this.mapData[row - 2][col - 1] == 50
									|| this.mapData[row - 2][col - 1] == 64
									|| this.mapData[row - 2][col] == 50
									|| this.mapData[row - 2][col] == 64
									|| this.mapData[row][col - 1] == 50 || this.mapData[row][col - 1] == 64)) {
						return 0;
					}
					if (this.mapData[row - 2][col - 1] >= minTile
							&& this.mapData[row - 2][col - 1] <= 87
							|| this.mapData[row - 2][col] >= minTile
									&& this.mapData[row - 2][col] <= 87
							|| this.mapData[row][col - 1] >= minTile
									&& this.mapData[row][col - 1] <= 87) {
						return 1;
					}
					return 0;
				}
				case 315: {
					if (this.levelIndex == 12
							&& (this.mapData[row + 1][col - 1] == 50
									|| this.mapData[row + 1][col - 1] == 64
									|| this.mapData[row][col - 1] == 50
									|| this.mapData[row][col - 1] == 64
									|| this.mapData[row + 1][col] == 50 || this.mapData[row + 1][col] == 64)) {
						return 0;
					}
					if (this.mapData[row + 1][col - 1] >= minTile
							&& this.mapData[row + 1][col - 1] <= 87
							|| this.mapData[row][col - 1] >= minTile
									&& this.mapData[row][col - 1] <= 87
							|| this.mapData[row + 1][col] >= minTile
									&& this.mapData[row + 1][col] <= 87) {
						return 1;
					}
					return 0;
				}
			}
			if (this.levelIndex == 12
					&& (this.mapData[row][col] == 50 || this.mapData[row][col] == 64)) {
				return 0;
			}
			if (this.mapData[row][col] < minTile || this.mapData[row][col] > 87) {
				return 0;
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Unlike selectEnemy, this only stores the index and leaves camera and state alone.
	 */
	public final void setSelected(int idx) {
		this.selectedIndex = idx;
	}

	public final int getTurnOffset(int idx) {
		// Maps idx 1, 2, 5 and 6 to offsets from -1 to -4, in an order that rotates with each
		// heading pair; for example, heading 90 gives -3 for idx 1. Headings 0, 315 and 360 and
		// any other idx give 0.
		switch (this.heading) {
			case 45:
			case 90: {
				switch (idx) {
					case 1: {
						return -3;
					}
					case 2: {
						return -2;
					}
					case 5: {
						return -1;
					}
					case 6: {
						return -4;
					}
					default: {
						return 0;
					}
				}
			}

			case 135:
			case 180: {
				switch (idx) {
					case 1: {
						return -2;
					}
					case 2: {
						return -4;
					}
					case 5: {
						return -3;
					}
					case 6: {
						return -1;
					}
					default: {
						return 0;
					}
				}
			}

			case 225:
			case 270: {
				switch (idx) {
					case 1: {
						return -4;
					}
					case 2: {
						return -1;
					}
					case 5: {
						return -2;
					}
					case 6: {
						return -3;
					}
					default: {
						return 0;
					}
				}
			}
			default: {
				break;
			}
		}
		return 0;
	}

	public final int getFacing() {
		// Folds the eight headings into four facings in pairs: 0 and 315 give 0, 45 and 90 give 2,
		// 135 and 180 give 1, 225 and 270 give 3.
		switch (this.heading) {
			case 0:
			case 315:
			case 360: {
				return 0;
			}
			case 45:
			case 90: {
				return 2;
			}
			case 135:
			case 180: {
				return 1;
			}
			case 225:
			case 270: {
				return 3;
			}
			default: {
				return 0;
			}
		}
	}

	public final void moveToCursor() {
		// A selectedIndex below -1 keeps the previous cursor.
		if (this.selectedIndex == -1) {
			this.cursorX = this.player.x + 40;
			this.cursorY = this.player.y + 40;
		} else if (this.selectedIndex >= 0) {
			this.cursorX = this.enemies[this.selectedIndex].x + 40;
			this.cursorY = this.enemies[this.selectedIndex].y + 40;
		}
		this.setMode(this.checkWalkable(this.cursorX, this.cursorY), -1);
	}

	public final void removeObject(int index) {
		// The slot must hold an actor; it is put into state 12.
		this.interactables[index].setState(12, false);
	}

	public final void playEnemyAlert(int index) {
		this.enemies[index].setState(11, false);
	}

	public final void moveTargetToEnemy(int index) {
		this.targetMarker.x = this.enemies[index].x;
		this.targetMarker.y = this.enemies[index].y;
	}

	public final void moveTargetTo(int x, int y, int levelId) {
		// Converts map coordinates to world units as the grid cell times 80, which is the cell's
		// corner rather than its centre.
		this.targetMarker.x = toGridX(x, levelId) * 80;
		this.targetMarker.y = toGridY(y, levelId) * 80;
	}

	public final void setShowTarget(boolean show) {
		this.showTarget = show;
	}

	// ---- helpers

	public static int toGridX(int posX, int levelIndex) {
		// Addition binds tighter than the shift, so the level offset is added before halving; for
		// example, position 9 with offset 3 gives 12 >> 1 = 6.
		return posX + Config.tileOffsets[levelIndex][0] >> 1;
	}

	public static int toGridY(int posY, int levelIndex) {
		return posY + Config.tileOffsets[levelIndex][1] >> 1;
	}

	// ---- getters

	public final int getState() {
		return this.state;
	}

	public final int getPlayerX() {
		return this.player.x;
	}

	public final int getPlayerY() {
		return this.player.y;
	}

	public final int getObjectX(int index) {
		return this.interactables[index].x;
	}

	public final int getObjectY(int index) {
		return this.interactables[index].y;
	}

	public final int getEnemyX(int index) {
		return this.enemies[index].x;
	}

	public final int getEnemyY(int index) {
		return this.enemies[index].y;
	}

	public final void rotateCameraToPlayer() {
		// Uses the same yaw rule as entering mode 4: the player's angle modulo 360 plus 15.
		this.camera.turnYaw(this.player.getAngle() % 360 + 15);
	}

	/**
	 * Sets the game speed on the camera.
	 * 
	 * @param i The game speed value to be set.
	 */
	public final void setGameSpeed(int i) {
		System.out.println("Game speed set" + i);
		if (this.camera != null) {
			this.camera.speedScale = i;
		}

	}

	public final void startLaser(int heading) {
		// 15 matches the length of laserEffects; update spends one shot per 150 ms.
		this.laserShots = 15;
		this.laserHeading = heading;
	}

	public final void startShoot(int heading) {
		this.shootShots = 12;
		this.shootHeading = heading;
	}

	public final void restartCameraMove() {
		ViewCamera cam;
		// Reissues the move to the stored target only while a step sequence is still running.
		if ((cam = this.camera).stepIndex < cam.stepCount) {
			cam.moveTo(cam.targetX, cam.targetY, cam.targetZ);
		}
	}

	public final void resetCamera() {
		ViewCamera cam;

		(cam = this.camera).depthAbs = 0.0F;
		// Cancels the depth, height and step animations but leaves pitch, yaw and zoom deltas
		// running, then places the camera over the player at height 540 and deselects; busy holds
		// until the next update.
		cam.heightAbs = 0.0F;
		cam.stepIndex = 0;
		cam.stepCount = 0;
		cam.locked = false;
		this.camera.placeCamera(this.player.x + 40, 540, this.player.y + 40);
		this.selectedIndex = -1;
		this.busy = true;
	}

	private static int wrapAngle(int current, int delta) {
		// Wraps only once, so results between -360 and 720 end in 0..360 with 360 itself kept; for
		// example, (30, -90) gives 300 and (350, 45) gives 35.
		int angle = current + delta;

		if (angle < 0) {
			angle += 360;
		}

		return angle > 360 ? angle - 360 : angle;
	}

	/**
	 * Set when restorePlayer could not leave box mode at once; update finishes the swap.
	 */
	private boolean pendingReturn = false;

	/**
	 * Entering box mode swaps at once and drops a pending return; leaving it waits while the
	 * player is mid-action and is finished by update once phase returns to 0.
	 */
	public final void restorePlayer(boolean boxMode) {
		// true -> box mode
		// false -> normal mode

		if (boxMode) {
			// The box player takes the normal player's last stored position.
			this.pendingReturn = false;
			this.playerAlt.x = this.playerHome.x;
			this.playerAlt.y = this.playerHome.y;
			this.player = this.playerAlt;

			return;
		}

		// Only a box player in state 0 swaps back immediately.
		if (this.player.state == 0) {
			this.playerHome.x = this.player.x;
			this.playerHome.y = this.player.y;
			this.player = this.playerHome;

			return;

		} else {
			this.pendingReturn = true;
		}
		
	}
}
