import javax.microedition.lcdui.Graphics;

/**
 * The scope of this class is to provide the Konyak mini-game.
 */
public final class FootballScreen extends BaseScreen implements Drawable
{
	private long lastTime; ///< Last tick count
	private long phaseStart; ///< Progress value at the last refresh
	private Animation bubble; ///< Animation currently shown over the ball, null when none
	private boolean bubbleActive; ///< True while the catchable fytb9 animation is shown
	private short catchGap; ///< (ms) Base delay until the next fytb9 animation
	private short crowdGap; ///< (ms) Base delay until the next other fytb animation
	/**
	 * This is -2048: multiplied by the seconds since the last refresh, the score falls 2 a second.
	 */
	private static final long scoreDecay = -2 << 10;
	private long nextSpawn; ///< Time of the next fytb9 animation; -1 = not scheduled
	private long nextCrowd; ///< Time of the next other fytb animation; -1 = not scheduled

	private Animation ballAnim; ///< Football animation (fytbol)
	private Animation idleAnim; ///< Goalkeeper animation: sitting (sidit) or catching (anime)
	private boolean idleReset; ///< True while the catching animation plays; afterwards the sitting one returns

	private static final String[] animNames = { "fytb8", "fytb7", "fytb6", "fytb5", "fytb4", "fytb3", "fytb2", "fytb1" }; ///< Names of the non-catchable animations

	/** Returns the name of the screen. */
	public final String getTitle() { return Assets.getText(109); }

        /**
         * Paints the screen including the bubble of the person, ball and the
         * status.
         * @param g Graphics provider.
         * @param viewRect Coordinates of the screen.
         * @return Always false (does nothing).
         */
	public final boolean paint(Graphics g, Rect viewRect)
	{
		if (!this.active) return false;
		final int offsetY = viewRect.y;
		// The ball is drawn before the background image, so the background paints over it. The
		// bubble and goalkeeper are drawn after and stay on top.
		Animation.draw(g, this.ballAnim, false, viewRect.x + 76, offsetY + 84, this.now, -1, true, false);
		g.drawImage(this.background, viewRect.x, offsetY, Graphics.LEFT | Graphics.TOP);

                drawItem(g, 28, limit, baseLimit, viewRect);
		if (this.bubble != null) Animation.draw(g, this.bubble, false, viewRect.x + 76, offsetY + 84, this.now, -1, false, false);
		Animation.draw(g, this.idleAnim, false, viewRect.x + 115, offsetY + 158, this.now, -1, false, false);

		switch (this.state) {
			// The header and popup are drawn only in the playing state 126.
			case 126 : {
				this.drawHeader(g, viewRect);
                                this.drawPopup(g, viewRect.height);
				break;
                        }
		}
		return false;
	}

        /**
         * Moves the bubble and refresh screen.
         * @param now Tick count since play started.
         * @param pressedKey Keycode of the key that has been just pressed by user.
         * @param releasedKey Keycode of the key that has been just released.
         * @return True if the screen is inactive or the game is over.
         */
	public final boolean update(long now, int pressedKey, int releasedKey)
	{
		// Unlike a running game, an inactive screen reports true.
		if (!this.active) return true;
                this.now = now;

		switch (this.state) {
			case 125 : return true;
			case 126 : {
				if (this.now - this.stateTime > this.remaining) {
					this.setState((byte) 125);
					return false;
				}
				// Key 5 (KEY_NUM5) starts the catch animation and is ignored until it ends. The
				// catch scores 70 while fytb9 is shown; otherwise it costs one of limit, and the
				// penalty is the score capped at 20. A catch does not end the fytb9 bubble.
				if (pressedKey == 53 && !this.idleReset) {
					this.idleAnim = Animation.find("konyak.anm3", "anime");
					Animation.reset(this.idleAnim);
					this.idleReset = true;
					if (this.bubbleActive) {
						SoundPlayer.play(4);
						showPopup(70, host.getViewRect().x + 115, host.getViewRect().y + 158 - 15);
						this.refresh(70);
					} else {
						SoundPlayer.play(3);
						if (--this.limit == 0) {
							this.setState((byte) 125);
							return false;
						} else if (this.getScore() != 0) {
							if (this.getScore() > 20) {
								showPopup(-20, host.getViewRect().x + 115, host.getViewRect().y + 158 - 15);
								this.refresh(-20);
							} else {
								showPopup(-(this.getScore()), host.getViewRect().x + 115, host.getViewRect().y + 158 - 15);
								this.refresh(-(this.getScore()));
							}
						}
					}
				}
				// The first pass, with nextSpawn at -1, only schedules. fytb9 appears on a later
				// call once the gap has passed and no other bubble is shown. Showing it cancels
				// the crowd schedule, so the crowd timer restarts instead of firing at once.
				if (!this.bubbleActive && (this.nextSpawn < 0 || now > this.nextSpawn) && this.bubble == null) {
					if (this.nextSpawn >= 0) {
						this.bubble = Animation.find("konyak.anm3", "fytb9");
						Animation.reset(this.bubble);
						this.bubbleActive = true;
						this.nextCrowd = -1;
					}
					this.nextSpawn = now + Assets.randomRange(this.catchGap, 50, 0);
				}
				// A bubble is removed once more than offset ms have passed since its start time,
				// and only after that time is positive.
				if (this.bubbleActive && this.bubble.getStartTime() > 0 && now - this.bubble.getStartTime() > this.offset) {
					this.bubbleActive = false;
					this.bubble = null;
				}
				if (!this.bubbleActive && (this.nextCrowd < 0 || now > this.nextCrowd) && this.bubble == null) {
					if (this.nextCrowd >= 0) {
						this.bubble = Animation.find("konyak.anm3", animNames[Assets.random(animNames.length)]);
						Animation.reset(this.bubble);
					}
					this.nextCrowd = now + Assets.randomRange(this.crowdGap, 50, 0);
				}
				if (!this.bubbleActive && this.bubble != null && this.bubble.getStartTime() > 0 && now - this.bubble.getStartTime() > this.offset) {
					this.bubble = null;
				}
				// When the catching animation ends, switch back to the sitting (sidit) animation
				if (this.idleReset && this.idleAnim.getStartTime() > 0 && now - this.idleAnim.getStartTime() > this.idleAnim.getLength()) {
					this.idleReset = false;
					this.idleAnim = Animation.find("konyak.anm3", "sidit");
					Animation.reset(this.idleAnim);
				}
				final long dur = now - this.lastTime;
				final long eased = Easing.multiply(Easing.toFixed(dur), FootballScreen.scoreDecay);
				// The progress value is clamped so it never goes below 0.
				long progress = this.phaseStart + eased;
				if (progress < 0L) progress = 0L;
				this.setProgress(progress);
			}
		}
		return false;
	}

        /**
         * Loads all animations from Konyak.anm3
         * @param gameCanvas Object GameCanvas
         * @param levelInc User's selected level
         */
	public final void load(GameCanvas gameCanvas, int levelInc)
	{
		// A second load while active is ignored.
		if (this.active) return;
		super.load(gameCanvas, levelInc);

		// The old image is dropped before the new one is loaded.
		this.background = null;
		this.background = Assets.loadImage("konyak_back.png");

		Animation.load("konyak.anm3");
		this.idleAnim = Animation.find("konyak.anm3", "sidit");
		Animation.reset(this.idleAnim);
		this.ballAnim = Animation.find("konyak.anm3", "fytbol");

		this.active = true;
	}

        /**
         * Frees some space by removing unused animations and images.
         */
	public final void unload()
	{
		if (!this.active) return;
		super.unload();

		this.background = null;
		this.ballAnim = null;
		this.idleAnim = null;
		this.bubble = null;

		Animation.release("konyak.anm3");
		this.active = false;
	}

        /**
         * Passes the value on to the base class and remembers the current
         * time and progress.
         * @param levelInc Value passed on to the base class.
         */
	protected final void refresh(int levelInc)
	{
		super.refresh(levelInc);
		// The time and progress are recorded so the eased progress restarts from the new value.
		this.lastTime = this.now;
		this.phaseStart = this.getProgress();
	}

        /**
         * Changes the state of Konyak mini-game. Entering the active state
         * sets the timings of the selected level (easy, normal, hard).
         * @param num Next state value
         * @see {@link BaseScreen#setState}
         */
	protected final void setState(byte num)
	{
		switch (num) {
			// catchGap sets the gap before fytb9 and crowdGap the gap before the others, so on
			// level 0 fytb9 comes about every 7000 ms and the others about every 5000. offset is how
			// long a bubble stays shown. Level 2 and above use the default values.
			case 126: {
				switch (this.level) {
					case 0: {
						this.remaining = 60000;
						this.crowdGap = 5000;
						this.catchGap = 7000;
						this.offset = 1200;
						break;
					}
					case 1: {
						this.remaining = 80000;
						this.crowdGap = 4500;
						this.catchGap = 8000;
						this.offset = 1100;
						break;
					}
					default : {
						this.remaining = 100000;
						this.crowdGap = 4000;
						this.catchGap = 9000;
						this.offset = 1000;
						break;
					}
				}
				// Both schedules are reset to -1, so the first update only plans the next bubbles.
				// These fields are set before super.setState runs.
				this.bubble = null;
                                Animation.reset(this.idleAnim);
				this.nextCrowd = -1;
				this.nextSpawn = -1;
                                this.baseLimit = 10;
				break;
			}
		}
		super.setState(num);
	}
	
	// Interface methods
        /**
         * Displays a message in which the task of the mini-game is explained.
         */
	public final void showHelp()
	{
		this.host.showMessage((byte) 2, Assets.getText(36), Assets.getText(149));
	}

        /**
         * Shows a message in which the minimum requirements perfromance
         * to pass the mini-game are shown
         */
	public final void onShow()
	{
                super.onShow();
		// Levels 0 to 2 pick consecutive string ids, and levels above 2 use their own pair. '$' is
		// replaced with targetScore.
		String mes = Assets.getText((this.level > 2) ? 70 : (47 + this.level)) + '\n' + Assets.getText((this.level > 2) ? 101 : (79 + this.level));
        	mes = Assets.replace(mes, '$', this.targetScore+"");
		this.host.showMessage((byte) 2, mes, Assets.getText(29));
	}

        /**
         * Initializes the values such as targetScore for each level individually.
         */
        protected final void init()
        {
            switch (this.level) {
			case 0: {
				this.targetScore = 250;
				break;
			}
			case 1: {
				this.targetScore = 350;
				break;
			}
			default: {
				this.targetScore = 450;
				break;
			}
			}
        }
}
