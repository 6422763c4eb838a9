/*
 * Animated game piece on an 80-unit grid, driven by a state machine. changeState picks an
 * animation range from the model's animFrames table and sets up a move; update steps the frame and
 * position; advanceState picks the follow-up state when the ticks run out. update waits until
 * lastFrame, which render writes, equals the current frame, so render must run between updates.
 * During some states the selected child actor copies the parent's state, facing and position. An
 * explosion replaces the model with one sprite or a series of sprites before the actor is removed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.m3g.Graphics3D;

public class Actor {
	private MeshModel model;
	private Sprite effect = null;
	/**
	 * Up to 20 explosion sprites, allocated on first use by setEffect(Sprite, int); update plays
	 * them in sequence when there is no single effect or the type is 12 or 13.
	 */
	public Sprite effects[] = null;
	/**
	 * explosionCount is the number of sprites still to finish, explosionIndex the next sprite to
	 * start and explosionStart the oldest still running; all start at -1 and must be set before a
	 * multi-sprite explosion runs, or the indexing throws and update's catch prints it.
	 */
	public int explosionCount;
	public int explosionIndex;
	public int explosionStart;
	private boolean active;
	/**
	 * World position of the cell corner: grid coordinates times 80, so cell (2,3) is (160,240);
	 * render adds 40 to draw at the cell centre.
	 */
	public int x, y;
	/**
	 * 0 moves up (y decreases), 1 down, 2 left (x decreases), 3 right; getAngle also uses it as an
	 * index into Config.angles.
	 */
	int facing;
	public int direction;
	boolean alive;
	public boolean exploding = false;
	int state;
	private int speed;
	public short flags = 0;
	private int frame;
	/**
	 * For state s, entry s*2 is a signed frame count whose sign sets the play direction, and entry
	 * s*2+1 is the first frame.
	 */
	private int animFrames[];
	private int frameStart;
	private int frameEnd;
	/**
	 * Updates left before the state may end, set by changeState.
	 */
	private int ticks;
	private Actor[] children;
	private int childIndex;
	private boolean rotating;
	private int angle;
	/**
	 * moveRemaining is the distance still to cover and stepSize the distance per update; the
	 * leftover step in update makes the steps add up to the full move.
	 */
	private int moveRemaining;
	private int stepSize;
	/**
	 * End point of the current move; a repeated knockdown (16 to 16) snaps the actor here first.
	 */
	int targetX;
	int targetY;
	public int type;
	public boolean moving;
	public GameScene owner = null;
	public boolean removed = false;
	public boolean canRise = false;
	/**
	 * Frame drawn by the last render; update does nothing until it equals frame.
	 */
	private int lastFrame;

	public final void setEffect(Sprite effects) {
		this.effect = effects;
	}

	/**
	 * The 20-slot array is allocated even when the index is out of range and then ignored.
	 */
	public final void setEffect(Sprite effects, int index) {

		if (this.effects == null) {
			this.effects = new Sprite[20];
		}
		if (index < 0 || index >= 20)
			return;
		this.effects[index] = effects;
	}

	/**
	 * x and y are grid cells. Each non-null child model becomes a type-5 actor on the same cell,
	 * and setState(0) then loads the idle animation.
	 */
	public Actor(MeshModel model, int x, int y, int direction,
			MeshModel children[], int type) {
		explosionCount = -1;
		explosionIndex = -1;
		explosionStart = -1;
		active = true;
		alive = true;
		this.model = model;
		this.x = x * 80;
		this.y = y * 80;
		this.type = type;
		facing = direction;
		rotating = false;
		moving = false;
		if (this.model != null)
			animFrames = this.model.animFrames;
		if (children != null) {
			this.children = new Actor[children.length];
			for (int i = 0; i < this.children.length; i++)
				if (children[i] != null)
					this.children[i] = new Actor(children[i], x, y, direction,
							null, 5);

			childIndex = 0;
		}
		setState(0, false);
	}

	/**
	 * While exploding, draws the sprites instead of the model, preferring the single effect while
	 * it is active. Otherwise draws the model at the cell centre, then the child on top, and
	 * records lastFrame so update can proceed.
	 */
	public final void render(Graphics3D g) {
		if (removed || !alive) {
			return;
		}
		if (effect != null && effect.active && exploding) {
			effect.renderAt(g, 0);
			return;
		}
		if (effects != null && exploding) {

			for (int i = 0; i < effects.length; i++)
				if (effects[i] != null && effects[i].active)
					effects[i].renderAt(g, 160);
			return;
		}

		if (this.exploding ||model == null)
			return;
	
		// The roll grows by 3 degrees per drawn frame and wraps at 360.
		if (rotating) {
		
			model.rollAngle = angle; 
			angle += 3;
			angle %= 360;

		}
		model.render(g, x + 40, y + 40, facing, frame);

		// The child takes the parent's facing and position just before drawing, so it follows any
		// move made since the last render.
		if (isChildShown()) {
			children[childIndex].setFacing(facing);
			children[childIndex].x = x;
			children[childIndex].y = y;
			children[childIndex].render(g);

		}
		lastFrame = frame;
	}

	/**
	 * The child shows only in the listed states; changeState also forwards each new state to the
	 * child while this holds.
	 */
	private boolean isChildShown() {
		if (children != null && children[childIndex] != null
				&& (state == 10 || state == 22 || state == 23 || state == 15
						|| state == 24 || state == 25 || state == 33)) {
			return true;
		} else
			return false;
	}

	public final void update() {
		try {
			// only advance once the last rendered frame matches the current one
			if ((!active || removed || !alive && state != 12) && !exploding
					|| lastFrame != frame) {
				return;
			}
			// The child steps first, with the same gating by its own lastFrame.
			if (isChildShown()) {
				children[childIndex].update();
			}
			try {
				if (exploding) {

					// A single effect runs until it goes inactive, then state 12 ends the actor;
					// types 12 and 13 always take the sprite-array path.
					if (effect != null && type != 12 && type != 13) {
						if (effect.active) {
							effect.update();
						} else {
							exploding = false;
							setState(12, false);
						}

					}
					else if (effects != null) {
						Random r = new Random();

						// && binds tighter than ||, so sprite 0 starts at once, and each later
						// non-null sprite starts with about one chance in four per update.
						if ((explosionIndex < effects.length)&&(effects[explosionIndex] !=null && r.nextInt() % 4 == 0 || explosionIndex == 0)) {

							// Java's % keeps the sign, so each offset lies between -39 and 39.
							int xDiff = r.nextInt() % 40;
							int yDiff = r.nextInt() % 40;
							
							effects[explosionIndex].start(x + xDiff, y + yDiff);
							explosionIndex++;
							System.out.println("explosionCountStarted  "
									+ explosionIndex);
						}
						
						// Every started sprite that has not retired is updated, but only the
						// oldest is checked for retirement, so at most one retires per update.
						for (int i = explosionStart; i < explosionIndex; i++) {
							System.out.println("Explosion update ");

							effects[i].update();
						}
						
						if (!effects[explosionStart].active) {
							explosionStart++;
							System.out.println("explosionCountEnded");
							explosionCount--;

						}
						System.out.println("EXPL COUNT = " + explosionCount);

						// Types 12 and 13 stop exploding without entering state 12, so they stay
						// alive.
						if (explosionCount <= 0) {

							if (type != 12 && type != 13)
								setState(12, false);
							exploding = false;
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (animFrames != null) {
				if (ticks <= 0 && lastFrame == frameEnd) {
					moving = false;
					advanceState();
				} else {
					moving = true;
					if (animFrames[state << 1] > 0)
						frame++;
					else if (animFrames[state << 1] < 0)
						frame--;

					ticks--;
					moveRemaining -= stepSize;
					// On the last step moveRemaining falls below stepSize and is added as
					// leftover, which makes up the loss from integer division: 80 units at
					// stepSize 26 move 26, 26, then 28.
					int leftover = 0;
					if (stepSize != 0 && moveRemaining < stepSize)
						leftover = moveRemaining;

					// States 9 and 16 move against the facing, matching the reversed targets set
					// in changeState.
					int dir = 1;
					if (state == 9 || state == 16) {
						dir = -1;
					}

					
					// States 34 and 35 slide along x whatever the facing.
					if (state == 34)
					{
						x-= (stepSize+leftover)*dir;
					}
					else if (state == 35)
					{
						x+= (stepSize+leftover)*dir;
					}
					else
					switch (facing) {
					case 0: // '\0'
						y -= (stepSize + leftover) * dir;
						break;

					case 1: // '\001'
						y += (stepSize + leftover) * dir;
						break;

					case 2: // '\002'
						x -= (stepSize + leftover) * dir;
						break;

					case 3: // '\003'
						x += (stepSize + leftover) * dir;
						break;
					}

					// Past frameEnd the frame wraps to frameStart, so the range loops until the
					// ticks run out.
					if (animFrames[state << 1] > 0) {
						if (frame > frameEnd)
							frame = frameStart;
					} else if (animFrames[state << 1] < 0) {
						if (frame < frameEnd)
							frame = frameStart;
					}
					// Checked again after stepping so the state can end in this same update once
					// the end frame has been drawn.
					if (ticks <= 0 && lastFrame == frameEnd) {
						moving = false;
						advanceState();
					}
				}
			} else {
				// Without an animation table the move must also be used up before the state ends.
				moving = true;
				moveRemaining -= stepSize;
				int leftover = 0;
				if (stepSize != 0 && moveRemaining < stepSize)
					leftover = moveRemaining;

				ticks--;
				int dir = 1;
				if (state == 9 || state == 16)
					dir = -1;

				if (state == 34)
				{
					x-= (stepSize+leftover)*dir;
				}
				else if (state == 35)
				{
					x+= (stepSize+leftover)*dir;
				}
				else 
				switch (facing) {
				case 0: // '\0'
					y -= (stepSize + leftover) * dir;
					break;

				case 1: // '\001'
					y += (stepSize + leftover) * dir;
					break;

				case 2: // '\002'
					x -= (stepSize + leftover) * dir;
					break;

				case 3: // '\003'
					x += (stepSize + leftover) * dir;
					break;
				}

				if (moveRemaining <= 0 && ticks <= 0 && lastFrame == frameEnd) {
					moving = false;
					advanceState();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Chooses the next state when the current one has run out; any state not listed returns to
	 * idle. Some branches call the owner to hide the shot flash, fire a missile or launch the
	 * grenade.
	 */
	private void advanceState() {
		active = true;
		switch (state) {
		default:
			setState(0, false);
			return;

		case 0: // '\0'
			// Idle makes the actor inactive, so update returns early until changeState runs; type
			// 6 without an animation table stays active.
			if (animFrames == null && type == 6)
				break;
			active = false;
			return;

		case 1: // '\001'
			setState(1, false);
			return;

		case 2: // '\002'
			setState(2, false);
			return;

		case 3: // '\003'
		case 15: // '\017'
		case 24: // '\030'
		case 25: // '\031'
			// The next child state depends on the selected child: 0 leads to 25, 1 to 24, and any
			// other to 15; without children the state is left unchanged.
			if (children == null)
				break;
			switch (childIndex) {
			case 0: // '\0'
				setState(25, false);
				break;

			case 1: // '\001'
				setState(24, false);
				break;

			default:
				setState(15, false);
				break;
			}
			return;

		// Shot states end by hiding the owner's flash; type 0 goes on to 32, others return to
		// idle.
		case 10: // '\n'
		case 23: // '\027'
			moving = true;
			if (owner != null) {
				owner.showShotFlash = false;
			}

			if (type == 0) {
				setState(32, false);
			} else {
				setState(0, false);
			}
			return;

		// Once removed, render and update both return immediately.
		case 12: // '\f'
			removed = true;
			alive = false;
			moving = false;
			return;

		// Knockdown ends in 17 for type 0 and in 26 otherwise; with canRise, alive is cleared
		// first.
		case 16: // '\020'
			moving = true;
			if (type == 0) {
				setState(17, false);
			} else {
				if (canRise) {
					alive = false;
					moving = false;
				}
				setState(26, false);
			}
			return;

		case 19: // '\023'
			setState(2, false);
			return;

		case 8: // '\b'
		case 18: // '\022'
			moving = true;
			setState(1, false);
			return;

		case 13: // '\r'
			moving = true;
			setState(21, false);
			return;

		case 21: // '\025'
			moving = true;
			setState(18, false);
			return;

		// Fires through the owner, then holds state 33 at speed 5, so a single-frame 33 lasts 5
		// ticks.
		case 22: // '\026'
			moving = true;
			if (owner != null) {
				owner.fireMissile();
			}
			changeState(33, 5);
			return;

		case 33: // '!'
			moving = true;
			if (type == 0) {
				setState(32, false);
			} else {
				setState(0, false);
			}
			return;

		case 30: // '\036'
			moving = true;
			setState(16, false);
			return;

		// 26 has no follow-up; it lasts until another state is set from outside.
		case 26: // '\032'
			return;

		case 27: // '\033'
			moving = true;
			setState(26, false);
			return;

		case 31: // '\037'
			moving = true;
			setState(27, false);
			return;

		case 4: // '\004'
		case 6: // '\006'
			setState(2, false);
			return;

		// 29 and 28 lead into 31 and 30 at speed 4, which then chain 31 to 27 to 26 and 30 to 16.
		case 29: // '\035'
			moving = true;
			changeState(31, 4);
			return;

		case 28: // '\034'
			moving = true;
			changeState(30, 4);
			return;

		// Passes the owner's stored shot coordinates to its grenade mover, then returns to idle.
		case 20: // '\024'
			moving = true;
			if (owner != null) {
				owner.grenadeMover.moveTo(owner.shotFromX, owner.shotFromY,
						owner.shotToX, owner.shotToY);
			}
			setState(0, false);
			return;
		}
	}

	/**
	 * forceChange only picks speed 1 instead of 0; the checks in changeState still apply.
	 */
	public final void setState(int newState, boolean forceChange) {
		if (forceChange)
			changeState(newState, 1);
		else
			changeState(newState, 0);
	}

	/**
	 * Ignores the request in the rejected cases below; otherwise stores the state, forwards it to
	 * a shown child, loads the frame range and sets up the ticks and the move. A larger speed
	 * gives smaller steps and more ticks.
	 */
	public final void changeState(int newState, int newSpeed) {
		if (state == 26 && newState == 11)
			return;

		active = true;
		// Type 10 always uses speed 20 outside idle.
		if (type == 10 && newState != 0)
			newSpeed = 20;
		// A state whose count and start frame are both zero has no animation, so the request is
		// dropped and the old state keeps running.
		if (animFrames != null && animFrames[(newState << 1) + 1] == 0
				&& animFrames[newState << 1] == 0)
			return;

		if (!alive)
			return;
		// During knockdown only 17, 26 or a repeated 16 are accepted.
		if (state == 16) {
			if (newState != 17 && newState != 26 && newState != 16)
				return;
		}
		if (state == 16 && newState == 16) {
			x = targetX;
			y = targetY;

		}
		state = newState;

		if (isChildShown())
			children[childIndex].changeState(newState, newSpeed);
		speed = newSpeed;
		if (animFrames != null) {
			frameStart = animFrames[(newState << 1) + 1];
			frame = frameStart;

			// frameEnd is inclusive: a count of 4 from frame 10 gives 10 to 13, and a count of -3
			// from frame 10 gives 10 down to 8.
			if (animFrames[newState << 1] > 0)
				frameEnd = frameStart + (animFrames[newState << 1] - 1);
			else
				frameEnd = frameStart + (animFrames[newState << 1] + 1);
		}

		stepSize = 0;

		switch (newState) {

		// A full move covers one cell, or three cells for types 10, 12 and 13. With speed 0 and a
		// count of 4, stepSize is 80/1/4 = 20 and ticks is 4.
		case 5: 
		case 6: 
		case 34:
		case 35:
			moving = true;
			moveRemaining = 80;
			if (type == 10 || type == 12 || type == 13)
				moveRemaining *= 3;
			targetX = x;
			targetY = y;

			stepSize = moveRemaining / (speed + 1);
			if (animFrames != null)
				stepSize /= Math.abs(animFrames[newState << 1]);
			else
				stepSize = moveRemaining / 3;

			ticks = moveRemaining / stepSize;
			// Sideways states set only targetX and skip the facing switch.
			if (newState == 34) {
				targetX -= moveRemaining;
				return;
			}
			if (newState == 35) {
				targetX += moveRemaining;
				return;
			}

			switch (facing) {
			case 0:
				targetY -= moveRemaining;
				break;

			case 1:
				targetY += moveRemaining;
				break;

			case 2: 
				targetX -= moveRemaining;
				break;

			case 3: 
				targetX += moveRemaining;
				break;
			}
			return;

		// A short 24-unit step spread over count-1 updates: a count of 5 gives stepSize 6 and
		// ticks 4.
		case 8:
			moving = true;
			System.out.println((new StringBuffer("flat ")).append(state)
					.append(", ").append(frameStart).append(", ").append(frame)
					.append(", ").append(frameEnd).toString());
			moveRemaining = 24;
			if (animFrames != null) {
				stepSize = moveRemaining
						/ (Math.abs(animFrames[newState << 1]) - 1);
				ticks = Math.abs(animFrames[newState << 1]) - 1;
			} else {
				stepSize = moveRemaining / 3;
				ticks = moveRemaining / stepSize;
			}

			targetX = x;
			targetY = y;
			switch (facing) {
			case 0: 
				targetY -= moveRemaining;
				break;

			case 1:
				targetY += moveRemaining;
				break;

			case 2: 
				targetX -= moveRemaining;
				break;

			case 3: 
				targetX += moveRemaining;
				break;
			}
			return;

		// The same 24-unit step as state 8, but backwards, so the target lies behind the facing.
		case 9:
			moving = true;
			moveRemaining = 24;

			targetX = x;
			targetY = y;

			if (animFrames != null) {
				stepSize = moveRemaining
						/ (Math.abs(animFrames[newState << 1]) - 1);
				ticks = Math.abs(animFrames[newState << 1]) - 1;
			} else {
				stepSize = moveRemaining / 3;
				ticks = moveRemaining / stepSize;
			}
			switch (facing) {
			case 0: 
				targetY += moveRemaining;
				break;

			case 1: 
				targetY -= moveRemaining;
				break;

			case 2: 
				targetX += moveRemaining;
				break;

			case 3: 
				targetX -= moveRemaining;
				break;
			}
			return;

		// Plays the frame range speed+1 times (4 frames at speed 0 give 4 ticks) and shows the
		// owner's flash until advanceState clears it.
		case 10:
		case 23:

			ticks = (Math.abs(frameStart - frameEnd) + 1) * (speed + 1);
			moving = true;
			if (owner != null) {
				owner.showShotFlash = true;
			}
			return;

		// Knockdown pushes the actor one cell back from its facing.
		case 16: 
			moving = true;
			moveRemaining = 80;
			targetX = x;
			targetY = y;
			stepSize = moveRemaining / (speed + 1);
			if (animFrames != null)
				stepSize /= Math.abs(animFrames[newState << 1]);
			ticks = moveRemaining / stepSize;
			System.out.println((new StringBuffer("knockdown: ")).append(
					moveRemaining).append(", ").append(targetX).append(", ")
					.append(targetY).append(", ").append(stepSize).append(", ")
					.append(ticks).toString());
			switch (facing) {
			case 0: 
				targetY += 80;
				break;

			case 1: 
				targetY -= 80;
				break;

			case 2: 
				targetX += 80;
				break;

			case 3: 
				targetX -= 80;
				break;
			}
			return;

		case 20:
		case 22:
		case 32:
			ticks = (Math.abs(frameStart - frameEnd) + 1) * (speed + 1);
			moving = true;
			return;

		// update still runs for a dead actor in state 12, so advanceState can mark it removed.
		case 12: 
			alive = false;
			return;
		}
		// Other states do not move; a single-frame state lasts newSpeed ticks instead.
		moveRemaining = 0;

		// A 4-frame range at speed 1 gives len 3 and ticks (3+1)*2 = 8.
		int len = Math.abs(frameStart - frameEnd);
		if (len != 0)
			ticks = (len + 1) * (speed + 1);
		else if (newSpeed != 0)
			ticks = newSpeed;
		else
			ticks = 0;
	}

	public final void setOwner(GameScene owner2) {
		owner = owner2;
	}

	/**
	 * Type 10 accepts only facing 1; direction keeps the last facing that was one of 0 to 3.
	 */
	public final void setFacing(int direction2) {
		if (type == 10 && direction2 != 1)
			return;
		facing = direction2;
		if (direction2 == 2 || direction2 == 3 || direction2 == 1
				|| direction2 == 0)
			direction = direction2;
	}

	public final void addFlags(short flag) {
		flags |= flag;
	}

	/**
	 * A dead actor reports no flags.
	 */
	public final boolean hasFlag(short flag) {
		if (!alive)
			return false;
		if ((flags & flag) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Needs children; the index wraps by the number of children.
	 */
	public final void selectChild(int childIndex) {
		this.childIndex = childIndex % children.length;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	/**
	 * A facing of -1 becomes 359 before the lookup; values past the end of Config.angles are
	 * returned unchanged.
	 */
	public final int getAngle() {
		if (facing < 0)
			facing += 360;
		if (facing < Config.angles.length)
			return Config.angles[facing];
		else
			return facing;
	}

	/**
	 * Only the single effect is started here; the sprite array depends on the explosion counters.
	 */
	public final void explode() {
		if (effect != null) {
			effect.start(x, y);
		}
		exploding = true;
	}

	/**
	 * Turns on the roll that render applies; nothing in this class turns it off.
	 */
	public final void startRotation(boolean flag) {

		rotating = true;
	}

	public Actor() {
	}

	/**
	 * The resource is read twice, once to size the array; an IOException leaves the remaining
	 * bytes zero. The stream is closed either way.
	 */
	public static byte[] readBytes(String path) {
		int byteCount = resourceSize(path);
		byte[] bytes = new byte[byteCount];
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(path.getClass()
					.getResourceAsStream(path));
			for (int i = 0; i < byteCount; i++) {
				bytes[i] = dataInputStream.readByte();
			}
		} catch (IOException ex) {
		} finally {
			try {
				if (dataInputStream != null)
					dataInputStream.close();
			} catch (IOException ex) {
			}
		}
		return bytes;
	}

	/**
	 * Counts bytes by reading the whole resource one byte at a time; after an IOException the
	 * count so far is returned.
	 */
	public static int resourceSize(String s) {
		int res = 0;
		InputStream is = null;
		try {

			is = s.getClass().getResourceAsStream(s);

			int ch;
			while ((ch = is.read()) >= 0) {
				res++;
			}

		} catch (IOException ex) {
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
			}
		}
		return res;
	}

	// Each entry is a big-endian 16-bit length followed by that many bytes.
	public static String[] loadStrings(String file, int index1, int index2) {
		byte fileByte[] = readBytes(file);

		// Exactly 569 entries are read; if the data ends early, the exception is printed and the
		// remaining slots stay null.
		String result[] = new String[569];
		try {
			int idx = 0;
			for (int count = 0; count < result.length; count++) {
				// Length bytes 0x01 0x02 give 258.
				short length = (short) ((fileByte[idx] & 0xff) << 8);
				length = (short) (length + (fileByte[idx + 1] & 0xff));
				idx += 2;

				// The bytes are decoded with the platform's default charset.
				result[count] = new String(fileByte, idx, length);
				idx += length;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A collection runs and the thread pauses 100 ms before the table is returned.
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}
}
