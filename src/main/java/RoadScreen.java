import javax.microedition.lcdui.Graphics;

/**
 * This class is for the road race (gonka) screen/mini-game.
 */
public final class RoadScreen extends BaseScreen implements Drawable {

	private int lastKey;
	private byte[] obstacles; ///< States of the 10 obstacle slots. 0 = inactive, 1 = dyadka, 2 = dyadka2, 3 = babylya
	private int[] startX; ///< X where each of 10 spawn slots starts moving when activated
	private int[] targetX; ///< X the object moves toward (opposite edge of road)
	private int[] spawnY; ///< Y of each object on the road
	private int[] posX; ///< Current X of each object (updated every frame via approach())
	private int[] speed; ///< Movement duration per object — lower = faster cross
	private long[] moveStart; ///< Tickcount when each object started moving, used by approach() to interpolate posX
	private byte[] kind; ///< ID of the animation in spriteNames[] used when drawing each object
	private boolean[] moving; ///< True while the object crosses the road, false once the car has hit it
	private int carX; ///< Car's X on the road
	private int carY; ///< Car's Y on the road
        private int carTargetX; ///< X where the current swerve starts
	private int carStartY; ///< Set to carY at the start of each car vertical slide (position restart)
	private int stepDelay; ///< Duration of the current swerve
	private int velocity; ///< Duration of one vertical slide of the car
	private int limitY; ///< Target Y for vertical slide (carStartY - screenHeight = forward along road)
	private int steerTargetX; ///< X the car swerves to
	private int speedLimit; ///< per-level speed limit used as velocity
	private long steerStartTime; ///< tickCount when steering last started; steer interpolation reset point
	private long carStartTime; ///< tickCount when velocity last started; position interpolation reset point
	private boolean driving; ///< True while the car drives forward
	private byte steer; ///< 0 = still, 1 = moving left, 2 = moving right
	/**
	 * Event values double as indexes into spriteNames when the car is drawn (0 car, 1 iskri, 2
	 * babylya), so a new event value needs a matching sprite slot.
	 */
	private byte event; ///< Car animation: EVT_SAFE(0) = driving; EVT_NEARED(1) = at the road edge; EVT_ABSOLUTE(2) = crash; 9 = after the crash
	private boolean crashed; ///< True once the crash animation has finished

	private static String[] spriteNames = {
		"car", "iskri", "babylya", "dyadka_go", "dyadka1", "dyadka2_go", "dyadka2", "babylya_go", "babylya1", "car1"
	}; ///< Animation names in gonka.anm3

	private static final int EVT_SAFE = 0;
	private static final int EVT_NEARED = 1;
	private static final int EVT_ABSOLUTE = 2;
	
        /**
         * Calculates all things for the Gonka mini-game (movement, moving...)
         * @param now Tick count since play started.
         * @param pressedKey Keycode of the key that has been just pressed by user.
         * @param releasedKey Keycode of the key that has been just released.
         * @return True if the game is over.
         */
	public final boolean update(long now, int pressedKey, int releasedKey)
	{
		// While startTime is negative or the screen is inactive, nothing advances and false means
		// the game is not over.
		if (this.startTime < 0 || !this.active) return false;
                this.now = now;

		// State 125 is the end state; only this check reports it, so a timeout set further down
		// this call is returned as true on the next call.
		if (this.state == 125) return true;
                this.lastKey = pressedKey;
                // 52, 53 and 54 are the Canvas KEY_NUM4, KEY_NUM5 and KEY_NUM6 codes: 4 swerves
                // left, 5 starts from state 0, 6 swerves right.
                switch (this.lastKey) {
                        case 52:
                                // Steering only works while driving and not during a crash. The
                                // swerve starts from the current carX, so a reversal mid-swerve
                                // continues from where the car is and takes 1000 ms to reach 33 px
                                // left of road centre.
                                if (this.state == 2 && this.steer != 1 && this.event != EVT_ABSOLUTE) {
                                        this.steer = 1;
                                        this.carTargetX = this.carX;
                                        this.steerTargetX = Camera.width / 2 - 33;
                                        this.steerStartTime = this.now;
                                        this.stepDelay = 1000;
                                }
                                break;
                        case 53:
                                if (this.state == 0) this.state = 1;
                                break;
                        case 54:
                                if (this.state == 2 && this.steer != 2 && this.event != EVT_ABSOLUTE) {
                                        this.steer = 2;
                                        this.carTargetX = this.carX;
                                        this.steerTargetX = Camera.width / 2 + 33;
                                        this.steerStartTime = this.now;
                                        this.stepDelay = 1000;
                                }
                                break;
                }
                if (releasedKey == this.lastKey) this.lastKey = 0;
                // Releasing a key only stops a swerve in its own direction, and the car stays
                // wherever approach() last put it.
                switch (releasedKey) {
                        case 54:
                                if (this.steer == 2) this.steer = 0;
                                break;
                        case 52:
                                if (this.steer == 1) this.steer = 0;
                                break;
                }

                switch (this.state) {
                        // State 1 begins a forward slide of one screen height lasting speedLimit
                        // ms and fills the obstacle slots.
                        case 1:
                                {
                                        this.driving = true;
                                        this.carStartY = this.carY;
                                        this.limitY = this.carStartY - GameCanvas.screenHeight;
                                        this.carStartTime = this.now;
                                        this.velocity = this.speedLimit;
                                        this.state = 2;
                                        this.spawnObstacles();
                                }
                                break;
                        case 2:
                                if (this.driving) {
                                        this.carY = GameCanvas.approach(this.now, this.carStartTime, this.carStartY, this.limitY, this.velocity);
                                        // When a slide ends, the next one is chained from the old
                                        // start plus its duration so no time is lost. For example,
                                        // velocity 3000, start 1000 and arrival seen at 4200 give
                                        // a new start of 4000, with 200 ms already elapsed. The
                                        // start is clamped to now so it never lies in the future.
                                        if (this.carY == this.limitY) {
                                                this.carStartY = this.carY;
                                                this.limitY = this.carStartY - GameCanvas.screenHeight;
                                                this.carStartTime += this.velocity;
                                                if (this.carStartTime > this.now) this.carStartTime = this.now;
                                                this.carY = GameCanvas.approach(this.now, this.carStartTime, this.carStartY, this.limitY, this.velocity);
                                        }
                                        // Near the top of the map the car jumps back down to loop the road
                                        if (this.carY <= 2 * GameCanvas.screenHeight / 3) {
                                                // The obstacle slots are cleared because their Y
                                                // values belong to the old part of the map.
                                                this.carY += Camera.height - 211;
                                                this.carStartY = this.carY;
                                                this.limitY = this.carStartY - GameCanvas.screenHeight;
                                                this.carStartTime = this.now;

                                                clearObstacles();
                                                spawnObstacles();
                                        }
                                }
                                // The camera keeps the car two thirds of a screen down from its
                                // top edge.
                                Camera.y = this.carY - 2 * GameCanvas.screenHeight / 3;
                                if (this.steer != 0) this.carX = GameCanvas.approach(this.now, this.steerStartTime, this.carTargetX, this.steerTargetX, this.stepDelay);
                                // Only a finished swerve, exactly 33 px from centre, shows the
                                // road-edge sprite. Any other X goes back to EVT_SAFE. Crash
                                // events are left alone.
                                if (Math.abs(this.carX - Camera.width / 2) == 33) {
                                        if (this.event == EVT_SAFE) this.event = EVT_NEARED;
                                } else if (this.event == EVT_NEARED) this.event = EVT_SAFE;
                                // crashed is set by paint() when the crash animation finishes, so
                                // leaving the crash depends on paint running. Each crash costs one
                                // of limit, and reaching 0 ends the game.
                                if (this.event == EVT_ABSOLUTE && this.crashed) {
                                        this.crashed = false;
                                        this.state = 3;
                                        this.carStartTime = this.now;
                                        clearObstacles();
                                        this.event = 9;
                                        if (--this.limit <= 0) {
                                                this.limit = 0;
                                                this.setState((byte) 125);
                                        }
                                }
                                break;
                        case 3:
                                // After 2000 ms of state 3, state 1 restarts driving from the
                                // current carY.
                                if (this.now - this.carStartTime > 2000)
                                {
                                        this.state = 1;
                                        this.event = 0;
                                }
                                break;
                }

		// Obstacles are frozen while the car waits after a crash.
		if (this.state != 3) {
			int k = 0;
			for (int i = 0; i < 10; ++i) {
				// An obstacle more than centerY below the car has been passed. Its slot is freed
				// and k triggers a refill after the loop.
				if (this.obstacles[i] != 0 && this.spawnY[i] > this.carY + GameCanvas.centerY) {
					this.obstacles[i] = 0;
					k = 1;
				} else if (this.obstacles[i] != 0 && this.moving[i]) {
					// Obstacles more than a screen ahead hold their start time at now, so they
					// begin crossing from startX only once they come into range.
					if (this.spawnY[i] < this.carY - GameCanvas.screenHeight) this.moveStart[i] = this.now;
					else this.posX[i] = GameCanvas.approach(this.now, this.moveStart[i], this.startX[i], this.targetX[i], this.speed[i]);
				
					// The hit box spans up to 6 px either side of carX, and from carY-1 to carY+14
					// with both ends excluded.
					if (this.posX[i] > this.carX - 7 && this.posX[i] < this.carX + 7 && this.spawnY[i] > this.carY - 1 && this.spawnY[i] < this.carY + 14) {
						// Any hit pushes the car back 10 px and restarts the slide from there.
						this.carY += 10;
						this.carStartY = this.carY;
						this.limitY = this.carStartY - GameCanvas.screenHeight;
						this.carStartTime = this.now;
						// Kinds 1 and 2 stop, switch to their hit sprite and give 30 through the
						// popup, and the car keeps driving.
						if (this.obstacles[i] == 1) {
							this.kind[i] = 4;
							this.moving[i] = false;
							this.moveStart[i] = this.now;
							this.showPopup(30, GameCanvas.centerX, GameCanvas.centerY);
							this.refresh(30);
						} else if (this.obstacles[i] == 2) {
							this.kind[i] = 6;
							this.moving[i] = false;
							this.moveStart[i] = this.now;
							this.showPopup(30, GameCanvas.centerX, GameCanvas.centerY);
							this.refresh(30);
						} else {
							this.kind[i] = 8;
							this.moving[i] = false;
							this.moveStart[i] = this.now;
                                                        this.startX[i] = this.posX[i];
							this.targetX[i] = this.posX[i];
                                                        this.speed[i] = 5000 - Assets.random(1000);
                                                        this.carY = this.spawnY[i] - 2;
							this.carX = this.posX[i];
							this.carStartY = this.carY;
							this.limitY = this.carStartY;
							this.carStartTime = this.now;
                                                        this.velocity = this.speedLimit;
							this.steer = 0;
							this.driving = false;
                                                        this.event = EVT_ABSOLUTE;
						}
					}
				}
			}
			if (k != 0) this.spawnObstacles();
		}
		// The time limit sets the end state but still returns false for this call.
		if (this.now - this.startTime > this.remaining) this.setState((byte) 125);
		return false;
	}

        /**
         * Paints the Gonka screen with all of its contents including background,
         * animations and obstacles (dyadki and babylyas).
         * @param g Graphics object.
         * @param viewRect Coordinates of the screen.
         * @return Always false.
         */
	public final boolean paint(Graphics g, Rect viewRect)
	{
		if (!active) return false;
		// The view is filled and clipped so the background and sprites cannot draw outside
		// viewRect.
		g.setColor(0x010203);
		g.fillRect(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
		g.setClip(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
		Camera.drawBackground(g, viewRect.x, viewRect.y, this.now);

		// Draw overlays
		this.drawPopup(g, viewRect.height);

                // These offsets convert world coordinates to screen coordinates.
                int offsetX = Camera.x - viewRect.x;
                int offsetY = Camera.y - viewRect.y;
                for (int i = 0; i < 10; ++i)
                        if (this.obstacles[i] != 0) {
                                // The fourth drawByName argument depends on which side the
                                // obstacle started from: true for the left half, false for the
                                // right.
                                if (this.startX[i] < Camera.width / 2) {
                                        Animation.drawByName(g, spriteNames[this.kind[i]], "gonka.anm3", true, this.posX[i] - offsetX, this.spawnY[i] - offsetY, this.now, this.moveStart[i], this.moving[i], false);
                                } else Animation.drawByName(g, spriteNames[this.kind[i]], "gonka.anm3", false, this.posX[i] - offsetX, this.spawnY[i] - offsetY, this.now, this.moveStart[i], this.moving[i], false);
                        }
                // Event 9 also falls through to the final else below, so spriteNames[9] is drawn
                // over this sprite.
                if (this.event == 9)
                        Animation.drawByName(g, spriteNames[8], "gonka.anm3", false, this.carX - offsetX, this.carY - offsetY, this.now, this.carStartTime, true, false);
		if (this.event == EVT_NEARED) {
			if (this.carX > Camera.width / 2) Animation.drawByName(g, spriteNames[this.event], "gonka.anm3", true, this.carX - offsetX, this.carY - offsetY, this.now, this.carStartTime, true, false);
			else Animation.drawByName(g, spriteNames[this.event], "gonka.anm3", false, this.carX - offsetX, this.carY - offsetY, this.now, this.carStartTime, true, false);
		} else if (this.event == EVT_ABSOLUTE) {
                        // drawByName's true result marks the crash animation as finished, which
                        // update() waits for before leaving the crash.
                        if (Animation.drawByName(g, spriteNames[this.event], "gonka.anm3", false, this.carX - offsetX, this.carY - offsetY, this.now, this.carStartTime, false, false))
                                this.crashed = true;
                } else Animation.drawByName(g, spriteNames[this.event], "gonka.anm3", false, this.carX - offsetX, this.carY - offsetY, this.now, this.carStartTime, true, false);

                drawItem(g, 28, limit, baseLimit, viewRect);
		drawHeader(g, viewRect);
		// The clip is reset to the full screen for whatever is drawn after this screen.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		return false;
	}

        /**
         * Loads the sprites and also sets the level of the mini-game.
         * @param gameCanvas GameCanvas reference for calculations.
         * @param levelInc Level value (0 = easy, 1 = normal, other = hard).
         */
	public final void load(GameCanvas gameCanvas, int levelInc)
	{
		// Resources from a previous load are released first; unload() does nothing when the screen
		// is not active.
		unload();
		this.host = gameCanvas;
		Animation.load("gonka.anm3");
		
		// Camera errors are ignored, and initLevel still runs with whatever Camera holds.
		try {
			Camera.reset();
			Camera.load("/doroga.dmp2");
			Camera.setFollowing(false);
			Camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
		} catch (Exception ignore) {}
		// initLevel needs host, set above, for getViewRect().
		initLevel(levelInc);
		super.load(gameCanvas, levelInc);
		this.active = true;
	}

        /**
         * Restores values back to normal and also sets them to the appropriate
         * level (0 = easy, 1 = normal, other = hard).
         * @param levelInc Level value (0 = easy, 1 = normal, other = hard).
         */
	private void initLevel(int levelInc)
	{
		// Fresh arrays leave every slot at 0, which means inactive.
		this.obstacles = new byte[10];
		this.startX = new int[10];
		this.targetX = new int[10];
		this.spawnY = new int[10];
		this.posX = new int[10];
		this.speed = new int[10];
		this.moveStart = new long[10];
		this.kind = new byte[10];
		this.moving = new boolean[10];
		
		// The camera starts at the bottom of the map, and the car starts a third of a screen above
		// the map bottom.
		Camera.y = Camera.height - GameCanvas.screenHeight;
		Camera.x = (Camera.width - this.host.getViewRect().width) >> 1;
		Camera.setPosition(Camera.x, Camera.y);
		
		this.carX = Camera.width / 2;
                this.carTargetX = this.carX;
		
		this.carY = Camera.height - GameCanvas.screenHeight / 3;
                this.carStartY = this.carY;
		
                this.velocity = 0;
                this.stepDelay = 0;
		
                this.carStartTime = 0;
		this.steerStartTime = 0;
		this.driving = false;
		this.steer = 0;
		this.event = EVT_SAFE;
		this.level = (byte) levelInc;
		// Each level sets the target (targetScore), lives (baseLimit), time limit in ms (remaining),
		// and ms per screen of forward slide (speedLimit). Any level above 1 uses the hard values.
		switch (this.level) {
			case 0: {
				this.targetScore = 150;
                                this.baseLimit = 8;
				this.remaining = 90000;
                                this.speedLimit = 3000;
				return;
			}
			case 1: {
                                this.baseLimit = 6;
                                this.targetScore = 300;
				this.remaining = 60000;
                                this.speedLimit = 2500;
				return;
			}
			default: {
                                this.baseLimit = 4;
				this.targetScore = 420;
				this.remaining = 90000;
                                this.speedLimit = 2000;
				return;
			}
		}
	}

        /**
         * Starts the Road mini-game with a specified time.
         * @param now Current time.
         * @param levelInc Level to be used.
         */
	public final void start(long now, int levelInc)
	{
		this.now = now;
		this.startTime = now;
		// Level values are reset before super.start(), and the camera clock uses the same start
		// time. State 0 waits for key 5.
		this.initLevel(levelInc);
		super.start(now, levelInc);
		Camera.setStartTime(this.startTime);
		this.state = 0;
	}

        /**
         * Clears all obstacle slots.
         */
	private void clearObstacles()
	{
		for (int i = 0; i < 10; ++i) this.obstacles[i] = 0;
	}

        /**
         * Spawns the obstacles like dyadka and babylya around the road.
         */
	private void spawnObstacles()
	{
		// Spawning only happens when the car is more than two screens below the map top.
		if (this.carY > 2 * GameCanvas.screenHeight) {
			final int top = this.carY - GameCanvas.screenHeight;
			for (int i = 0; i < 10; ++i) {
				// Slot i sits 15 px further ahead than slot i-1, starting one screen ahead of the
				// car, and the loop stops before a slot would fall within the top screen of the
				// map. For example, carY 500 and screenHeight 200 give top 300 and slots 0 to 6
				// (300 down to 210); slot 7 would be at 195.
				if (top - i * 15 < GameCanvas.screenHeight) break;
				// Each free slot fills with a 30% chance. Of those, 60% become kind 3 and the rest
				// are 1 or 2.
				if (this.obstacles[i] != 0 || Assets.random(100) >= 30) continue;
				if (Assets.random(100) < 60) this.obstacles[i] = 3;
				else this.obstacles[i] = (byte) (Assets.random(2) + 1);
				// Obstacles start 20 px inside one side of the screen around road centre and cross
				// to the mirrored side.
				this.posX[i] = (this.startX[i] = (Assets.random(100) < 50 ? Camera.width / 2 - GameCanvas.centerX + 20 : Camera.width / 2 + GameCanvas.centerX - 20));
				this.targetX[i] = ((this.startX[i] > Camera.width / 2) ? (Camera.width / 2 - GameCanvas.centerX + 20) : (Camera.width / 2 + GameCanvas.centerX - 20));
				this.spawnY[i] = (top - i * 15);
				this.speed[i] = 5000 - Assets.random(1000);
				this.moveStart[i] = this.now;
				// These are the moving sprites; a hit switches to the next index (4, 6, 8).
				if (this.obstacles[i] == 1) this.kind[i] = 3;
				else if (this.obstacles[i] == 2) this.kind[i] = 5;
				else this.kind[i] = 7;
				this.moving[i] = true;
			}
		}
	}

	public final void unload()
	{
		// The arrays are nulled below, so update() and paint() rely on their active checks
		// afterwards.
		if (!this.active) return;

		this.obstacles = null;
		this.startX = null;
		this.targetX = null;
		this.spawnY = null;
		this.posX = null;
		this.speed = null;
		this.moveStart = null;
		this.kind = null;
		this.moving = null;

		Camera.reset();
		Animation.release("gonka.anm3");
		super.unload();
		this.active = false;
	}
	
	// Interface methods
	public final String getTitle() { return Assets.getText(114); }

        /**
         * Displays message in which the task of the mini-game is explained.
         */
	public final void showHelp()
	{
		this.host.showMessage((byte) 2, Assets.getText(41), Assets.getText(149));
	}

        /**
         * Shows the main message that tells the player about miminum requirements
         * to pass the mini game.
         */
	public final void onShow()
	{
		// Levels 0 to 2 pick consecutive string ids, and levels above 2 use their own pair. '$' is
		// replaced with targetScore.
		String mes = Assets.getText((this.level > 2) ? 74 : (59 + this.level)) + '\n' + Assets.getText((this.level > 2) ? 105 : (91 + this.level));
        	mes = Assets.replace(mes, '$', this.targetScore+"");
		this.host.showMessage((byte) 2, mes, Assets.getText(29));
	}
}
