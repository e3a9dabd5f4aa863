/*
 * A timed digit-matching minigame screen: each row of three random digits scrolls left along a
 * label strip at the bottom, and the player presses the matching number key while a digit sits
 * inside the label frame. update drives a small state machine (0 sets up, 1 plays, 125 ends) and
 * calls handleAnswer every frame to move the row and score slots into results, which paint then
 * reads to pick fonts and effects. paint also reports back when the non-looping portrait animation
 * finishes, and update waits for that before starting the next row. load, start and unload share
 * the difficulty values and the loaded sheet and animations.
 */
import javax.microedition.lcdui.Graphics;

public final class DigitMatchScreen extends BaseScreen implements Drawable {

	private Rect[]         sub;
	private Frame          sheet;

	private byte           animIndex;
	private byte           counter;
	private boolean        looping;
	private boolean        portraitDone;
	private boolean        firstPhase;
	private long           animStart;
	private long           setupTime;

	/**
	 * One digit per slot; results holds each slot's outcome: 0 pending, 1 answered correctly, 2
	 * failed.
	 */
	private byte[]         digits;
	private byte[]         results;

	private int            startX;
	private int            currentX;
	/**
	 * Used with startX and speed to recompute currentX each frame from the time since the row
	 * appeared.
	 */
	private long           reachTime;
	private int            speed;

	/**
	 * 0 means no effect; 94 or 95 follow a correct answer and 96 or 97 a missed slot, and the
	 * value also indexes sub.
	 */
	private byte           effectCode;
	private boolean        flipped;

	private int            key;

	/**
	 * Entries 0 to 4 are portrait labels picked by counter, and entries 5 to 9 are creature labels
	 * picked by animIndex, which is counter + 5.
	 */
	private static String[] LABELS =
		{"1","2","3","4","5", "1","5","3","4","2", "","","","",};

	@Override
	public final void onShow() {
		String msg = Assets.getText(level > 2
				? 75
				: 50 + level);
		// The '$' in the second text is replaced with targetScore. Levels above 2 share texts 75 and
		// 102.
		msg = Assets.replace(msg+'\n'+Assets.getText(level > 2
				? 102
				: 82 + level),
				'$', String.valueOf(targetScore));
		host.showMessage((byte) 2, msg,Assets.getText(
				29));
	}

	@Override
	public final boolean paint(Graphics g, Rect clip) {
		if (!active) {
			return false;
		}

		final int baseY  = clip.y + clip.height;
		// Centres the label frame vertically one pixel above the bottom of the clip; the ground
		// strip is then centred on that same line.
		final int labelY = baseY - 1 - atlas.regions[16].height / 2;
		final int groundTop = labelY - atlas.regions[13].height / 2;

		final int portraitCx = GameCanvas.centerX;
		final int portraitY  = 86;
		final int creatureCx = GameCanvas.centerX;
		final int creatureY  = 86 + 68;

		g.setClip(clip.x, clip.y, clip.width, clip.height);

		g.drawImage(background, clip.x + (clip.width - background.getWidth()) / 2,
				clip.y + clip.height - background.getHeight(), 20);

		drawPopup(g, clip.height);

		// While looping, the portrait repeats; otherwise drawByName's true return marks the end of
		// the single playthrough that update waits for.
		if (looping) {
			Animation.drawByName(g, LABELS[counter], "2.anm3",
					false, portraitCx, portraitY, now,setupTime, true, false);
		} else {
			if (Animation.drawByName(g, LABELS[counter], "2.anm3",
					false, portraitCx, portraitY, now,setupTime,false,false)) {
				portraitDone = true;
			}
		}

		if (firstPhase) {
			Animation.drawByName(g, LABELS[animIndex], "3.anm3",
					false, creatureCx, creatureY, now, animStart, true, false);
		} else {
			Animation.drawByName(g, LABELS[animIndex], "3.anm3",
					false, creatureCx, creatureY, now, now, false, false);
		}

		// Tiles region 13 across the whole width, then caps the right and left ends with regions
		// 14 and 15.
		for (int x = 0; x < GameCanvas.screenWidth; x += atlas.regions[13].width) {
			Assets.drawFrame(g, atlas, 13,
					false, x, groundTop);
		}
		Assets.drawFrame(g, atlas, 14,
				false, GameCanvas.screenWidth - atlas.regions[14].width, groundTop);
		Assets.drawFrame(g, atlas, 15,
				false, 0, groundTop);

		int slotX = currentX;
		for (byte i = 0; i < 3; i++) {
			// Font 2 is for a pending digit, 3 for a correct one and 4 for a failed one.
			int font = 2;
			if (results[i] == 1) {
				font = 3;
			}
			if (results[i] == 2) {
				font = 4;
			}
			if (digits[i] != 0) {
				Assets.drawText(g, slotX, labelY - Assets.fontHeights[font] / 2,
						"" + digits[i], font);
			}
			slotX += Assets.stringWidth("0", font) + 10;
		}

		Assets.drawFrame(g, atlas, 16,
				false, GameCanvas.centerX - atlas.regions[16].width / 2,
				labelY - atlas.regions[16].height / 2);

		// The effect blinks on a 250 ms period measured from startTime and sits in a region 12
		// frame at one screen edge, the side chosen by flipped.
		if (effectCode != 0 && GameCanvas.isBlinkOn(
				now - startTime, 250)) {

			final int x = flipped
					? 2
					: GameCanvas.screenWidth - 2
					- atlas.regions[12].width;
			Assets.drawFrame(g, atlas, 12, false, x,
					GameCanvas.centerY - atlas.regions[12].height / 2);
			Assets.drawFrame(g, sheet, effectCode, false,
					x + (atlas.regions[12].width - sub[effectCode].width) / 2,
					GameCanvas.centerY - sub[effectCode].height / 2);

			// effects 96 and 97 are also drawn on the opposite side
			if (effectCode == 96 || effectCode == 97) {
				final int x2 = flipped
						? GameCanvas.screenWidth - 2
						- atlas.regions[12].width
						: 2;
				Assets.drawFrame(g, atlas, 12, false, x2,
						GameCanvas.centerY - atlas.regions[12].height / 2);
				Assets.drawFrame(g, sheet, effectCode, false,
						x2 + (atlas.regions[12].width - sub[effectCode].width) / 2,
						GameCanvas.centerY - sub[effectCode].height / 2);
			}
		}

		drawItem(g, 35, limit, baseLimit, clip);
		drawHeader(g, clip);
		return false;
	}

	@Override
	public final void load(GameCanvas c, int diff) {
		// Releasing first lets a second load drop the previous sheet and animations before loading
		// new ones.
		unload();
		background = Assets.loadImage("ajy.png");
		Animation.load("2.anm3");
		Animation.load("3.anm3");
		Assets.loadPack("Edit2.obj");
		Assets.loadSheet("Edit2.obj", "2copy.png");
		sheet = Assets.findFrame("Edit2.obj", "2copy.png");
		sub   = sheet.regions;
		applyDifficulty(diff);
		super.load(c, diff);
		active = true;
	}

	private void applyDifficulty(int level) {
		this.level = level;
		// remaining and speed are in milliseconds; at level 0 a row crosses over 12000 ms and the
		// round lasts 90000 ms.
		switch (level) {
			case 0:  baseLimit = 8; targetScore = 150; remaining = 90000; speed = 12000; break;
			case 1:  baseLimit = 6; targetScore = 180; remaining = 60000; speed = 9000;  break;
			default: baseLimit = 4; targetScore = 300; remaining = 90000; speed = 8000;  break;
		}
		digits  = new byte[3];
		results = new byte[3];
		looping = true;
		portraitDone = false;
		effectCode = 0;
	}

	@Override
	public final void start(long time, int diff) {
		this.now   = time;
		applyDifficulty(diff);
		super.start(time, diff);
		state = 0;
	}

	@Override
	public final void unload() {
		if (!active) {
			return;
		}
		background = null;
		if (sheet != null) Assets.release(sheet);
		sheet = null; sub = null;
		Animation.release("2.anm3");
		Animation.release("3.anm3");
		super.unload();
		active = false;
	}

	@Override
	public final boolean update(long time, int keyPress, int keyRelease) {
		// startTime is -1 until start runs, so updates before that do nothing.
		if (startTime < 0 || !active) {
			return false;
		}

		this.now = time;
		this.key = keyPress;
		switch (state) {
			case 1:
				// Key codes 49 to 57 are the characters '1' to '9', so each maps to its digit
				// value.
				switch (key) {
					case 49: handleAnswer(1); break;
					case 50: handleAnswer(2); break;
					case 51: handleAnswer(3); break;
					case 52: handleAnswer(4); break;
					case 53: handleAnswer(5); break;
					case 54: handleAnswer(6); break;
					case 55: handleAnswer(7); break;
					case 56: handleAnswer(8); break;
					case 57: handleAnswer(9); break;
				}
				break;
		}

		// key is kept only while the pressed key is still held.
		if (keyRelease == key) {
			key = 0;
		}

		switch (state) {
			case 0:
				counter    = 0;
				animIndex  = 5;
				setupTime  = animStart = now;
				newRow();
				looping = true;
				portraitDone = false;
				firstPhase = true;
				state      = 1;
				break;

			case 1:
				// While looping is set, the portrait animation loops. Once every slot is resolved it
				// plays without looping, and render sets portraitDone when it ends.
				handleAnswer(1000);

				if (looping) {
					boolean allDone = true;
					for (byte i = 0; i < 3; i++) {
						if (results[i] == 0) {
							allDone = false;
							break;
						}
					}
					if (allDone) {
						looping = false;
						portraitDone = false;
						// Anchors setupTime to the start of the current cycle so the one-shot
						// playthrough continues without a jump: with 2500 ms elapsed and a 1000 ms
						// cycle, setupTime becomes now - 500.
						int cycleTime = Animation.find("2.anm3", LABELS[counter])
								.getLength();
						setupTime =
							now - (now - setupTime) % cycleTime;
					}
				} else if (portraitDone) {
					// counter cycles through 0 to 4, so the portrait label and the creature label
					// (counter + 5) advance together.
					counter = (byte)
						((counter + 1) % 5);
					setupTime   = now;
					looping = true;
					portraitDone = false;
					firstPhase = true;
					animIndex  = (byte) (counter + 5);
					animStart  = now;
					newRow();
				}
				break;

			case 125:
				return true;
		}

		// The round ends remaining milliseconds after start, whatever state it is in.
		if (now - startTime > remaining) {
			setState((byte) 125);
		}
		return false;
	}

	private void handleAnswer(int answer) {
		// answer 1000 is never a slot digit, so that call only moves the row and checks for
		// misses.
		currentX = GameCanvas.approach(now, reachTime, startX,
				-GameCanvas.centerX, speed);

		// A slot fails once its x is a digit width left of the label's left edge; with centerX
		// 120, a label 40 wide and a digit 8 wide, that happens at 92 or less.
		final int redLimit = GameCanvas.centerX - atlas.regions[16].width / 2
				- Assets.stringWidth("0", 2);

		int slotX = currentX;
		for (byte i = 0; i < 3; i++) {
			final int font = 2;

			// A correct answer counts only once the slot is a digit width left of the label's
			// right edge, which is 132 in the same example, and the key matches its digit.
			if (results[i] == 0) {
				if (slotX <= redLimit) {
					// slot reached the limit without a correct answer
					firstPhase = false;
					for (byte j = 0; j < 3; j++) {
						results[j] = 2;
					}
					effectCode = (byte)
						(96 + Assets.random(2));
					// A miss fails all three slots at once and uses up one of limit; reaching zero
					// ends the round.
					if (--limit <= 0) {
						limit = 0;
						setState((byte) 125);
					} else {
						SoundPlayer.play(3);
					}
				} else if (answer != 1000
						&& slotX < GameCanvas.centerX
						+ atlas.regions[16].width / 2
						- Assets.stringWidth("0", 2)
						&& answer == digits[i]) {
					// correct digit tapped
					results[i] = 1;
					// A new hit while an effect is still showing moves the effect to the other
					// edge.
					if (effectCode != 0) {
						flipped = !flipped;
					}
					effectCode = (byte)
						(94 + Assets.random(2));
					// Only a hit on the last slot triggers the popup, the refresh(30) call and
					// sound 4.
					if (i == 2) {
						showPopup(30,GameCanvas.centerX,GameCanvas.centerY);
						refresh(30);
						SoundPlayer.play(4);
					}
				}
			}
			slotX += Assets.stringWidth("0", font) + 10;
		}

		// row passed the limit: clear the effect if all slots were answered
		if (slotX <= redLimit) {
			byte solved = 0;
			for (byte i = 0; i < 3; i++) {
				if (results[i] == 1) {
					solved++;
				}
			}
			if (solved == 3) {
				effectCode = 0;
			}
		}
	}

	private void newRow() {
		for (byte i = 0; i < 3; i++) {
			// Each slot gets a digit in the range that random(9) + 1 yields, and the row restarts
			// at the right edge of the screen.
			digits[i]  = (byte) (Assets.random(9) + 1);
			results[i] = 0;
		}
		startX = currentX = GameCanvas.screenWidth;
		reachTime    = now;
		effectCode = 0;
	}

	@Override
	public final void showHelp() {
		host.showMessage((byte) 2, Assets.getText(42), Assets.getText(
				149));
	}

	@Override
	public final String getTitle() {
		return Assets.getText(115);
	}
}
