import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player, a 22x22 cell at posX, posY in three forms: 1 the girl, who jumps and swings the
 * sword, 2 the spider, which clings to walls and ceilings, and 3 the form that climbs through open
 * cells. facing is 1 right, 2 left, 3 up and 4 down. velocityY is the sideways speed of the
 * current jump; the fall speed is kept in fallSpeed, negative while rising.
 */
public final class Player {
	public static int posX, posY, width = 22;
	public static int health, score, form, facing, velocityY, climbTicks;
	public static boolean jumping, attackQueued, hasItemA, hasItemB, hasItemC;
	// The hit box inside the cell.
	public static int hitLeft = 4, hitRight = 18, hitTop = 2, hitBottom = 22;

	private static final int JUMP_POWER = 8;
	private static final int MAX_FALL = 8;
	private static final int REACH = 30;

	public int animTick;
	private int fallSpeed;
	private int swingTicks;

	public Player() {
		score = 0;
		xform123.loadImageRes(xform123.ImgBabe, "/128/babe_res");
		xform123.loadImageRes(xform123.ImgSpider, "/128/spider_res");
		xform123.loadImageRes(xform123.ImgGom, "/128/gom_res");
	}

	public void reset() {
		form = 1;
		facing = 1;
		jumping = false;
		climbTicks = 0;
		attackQueued = false;
		hasItemA = false;
		hasItemB = false;
		hasItemC = false;
		velocityY = 0;
		fallSpeed = 0;
		swingTicks = 0;
	}

	private static boolean solid(int x, int y) {
		return xform123.Game.collisionAt(x, y) != 0;
	}

	private static boolean onGround() {
		return solid(posX + 11, posY + 22);
	}

	// The body at column x, from the head to the middle; the feet are left out so slopes can be
	// walked.
	private static boolean wall(int x) {
		return solid(x, posY + hitTop) || solid(x, posY + 11);
	}

	// Moves up (dy < 0) or down one pixel at a time until a solid cell, or a platform below, stops
	// it; platforms are asked first, so standing on ground also clears the standing platform.
	// Returns true when it went the whole way.
	private static boolean moveY(int dy) {
		if (dy < 0) {
			GameLoop.standingPlatform = -1;
			for (; dy < 0; dy++) {
				if (solid(posX + 11, posY + hitTop - 1)) return false;
				posY--;
			}
			return true;
		}
		for (;; dy--) {
			if (xform123.Game.isOnPlatform(posX + 11, posY) || onGround()) return false;
			if (dy == 0) return true;
			posY++;
		}
	}

	// Walks speed pixels in dir, stepping up and down slopes; a wall at the leading edge stops it.
	private static boolean moveX(int dir, int speed) {
		for (int i = 0; i < speed; i++) {
			if (wall(dir > 0 ? posX + hitRight : posX + hitLeft - 1)) return false;
			boolean grounded = onGround();
			posX += dir;
			if (solid(posX + 11, posY + 21)) {
				posY--;
			} else if (grounded && !onGround() && solid(posX + 11, posY + 23)) {
				posY++;
			}
		}
		return true;
	}

	public void moveRight(int speed, boolean turn) {
		if (turn) facing = 1;
		moveX(1, speed);
	}

	public void moveLeft(int speed, boolean turn) {
		if (turn) facing = 2;
		moveX(-1, speed);
	}

	public void update() {
		animTick++;
		if (swingTicks > 0) swingTicks--;
		// The spider clings to whatever it touches, and form 3 hangs where it climbs.
		if (form == 2 && (onGround() || solid(posX + 11, posY + hitTop - 1) || besideWall())
				|| form == 3 && (GameLoop.upHeld || GameLoop.downHeld)) {
			jumping = false;
			fallSpeed = 0;
			return;
		}
		if (jumping && velocityY != 0
				&& !moveX(velocityY > 0 ? 1 : -1, xform123.abs(velocityY))) {
			velocityY = 0;
		}
		if (fallSpeed < MAX_FALL) fallSpeed++;
		if (fallSpeed < 0) {
			if (!moveY(fallSpeed)) fallSpeed = 0;
			return;
		}
		jumping = moveY(fallSpeed);
		if (!jumping) {
			fallSpeed = 0;
			velocityY = 0;
		}
	}

	// A solid cell against either side of the body, feet included.
	private static boolean besideWall() {
		int left = posX + hitLeft - 1;
		int right = posX + hitRight;
		return wall(left) || wall(right) || solid(left, posY + 21) || solid(right, posY + 21);
	}

	public void jump() {
		if (form == 1 && !jumping) {
			jumping = true;
			fallSpeed = -JUMP_POWER;
		}
	}

	public void stopJump() {
		if (fallSpeed < 0) fallSpeed /= 2;
	}

	public void climbUp() {
		if (besideWall()) {
			facing = 3;
			moveY(-2);
		}
	}

	public void climbDown() {
		if (besideWall()) {
			facing = 4;
			moveY(2);
		}
	}

	public void climb(int dy) {
		facing = dy < 0 ? 3 : 4;
		climbTicks++;
		moveY(dy);
	}

	public void descend(int dy) {
		climb(dy);
	}

	/**
	 * On a lever (object 56 in the cell under the centre) pulls it and fires the lever's event:
	 * level * 1000 plus its 1-based place among the markers. Elsewhere the girl with the sword
	 * strikes and the spider queues its bite.
	 */
	public void interact() {
		int cellX = (posX + 11) / 22;
		int cellY = (posY + 11) / 22;
		if (GameLoop.objectAt(cellX, cellY) == 56) {
			GameLoop.setObjectAt(cellX, cellY, 57);
			for (int i = 0; i < GameLoop.markerCount; i++) {
				if (GameLoop.markerX[i] == cellX && GameLoop.markerY[i] == cellY) {
					GameLoop.triggerEvent(GameLoop.level * 1000 + i + 1, true);
				}
			}
		} else if (form == 1 && hasItemA) {
			attack();
		} else if (form == 2) {
			attackQueued = true;
		}
	}

	/**
	 * Each live enemy within REACH in front and level with the player loses 1 health; one that
	 * reaches 0 starts its death frames.
	 */
	public void attack() {
		attackQueued = false;
		swingTicks = 4;
		for (int i = 0; i < GameLoop.enemyCount; i++) {
			Enemy enemy = GameLoop.enemies[i];
			int ahead = facing == 2 ? posX - enemy.x : enemy.x - posX;
			if (enemy.health > 0 && ahead >= 0 && ahead < REACH
					&& xform123.abs(enemy.y - posY) < 22) {
				enemy.health--;
				if (enemy.health == 0) enemy.deathTime = System.currentTimeMillis();
			}
		}
	}

	// 1 to 2 with item B, to 3 with item C, and back to 1, skipping a form without its item.
	public void special() {
		if (form == 1 && hasItemB) {
			form = 2;
		} else if (form < 3 && hasItemC) {
			form = 3;
		} else {
			form = 1;
		}
	}

	// Drops off the moving platform she stands on, to below its top.
	public void releaseCharge() {
		if (GameLoop.standingPlatform >= 0) {
			posY = GameLoop.platforms[GameLoop.standingPlatform].y + 9 - 22;
			GameLoop.standingPlatform = -1;
			jumping = true;
		}
	}

	/**
	 * Frames: the girl has 10 a side (stand, walk 1..4, jump, fall, swing 7..9), the left side
	 * from 10; the spider 3 for each facing; form 3 two a side and 3 for climbing.
	 */
	public void draw(Graphics g, int x, int y) {
		boolean moving = GameLoop.rightHeld || GameLoop.leftHeld;
		Image frame;
		if (form == 1) {
			int f = facing == 2 ? 10 : 0;
			if (swingTicks > 0) {
				f += 10 - swingTicks;
			} else if (jumping) {
				f += fallSpeed < 0 ? 5 : 6;
			} else if (moving) {
				f += 1 + animTick % 4;
			}
			frame = xform123.ImgBabe[f];
		} else if (form == 2) {
			frame = xform123.ImgSpider[(facing - 1) * 3
					+ (moving || GameLoop.upHeld || GameLoop.downHeld ? animTick % 3 : 0)];
		} else if (facing > 2) {
			frame = xform123.ImgGom[4 + animTick % 3];
		} else {
			frame = xform123.ImgGom[(facing - 1) * 2 + (moving ? animTick % 2 : 0)];
		}
		g.drawImage(frame, x, y, xform123.LEFTTOP);
	}
}
