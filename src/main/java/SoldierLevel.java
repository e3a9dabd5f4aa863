/*
 * Runs one timed mini-game level: a row of soldier slots along the bottom of the screen, each with
 * its own animation state, and a hero the player walks left and right and makes fire. update()
 * reads keys, moves the hero, advances each slot once its one-shot animation has finished, spawns
 * new soldiers and ends the level through setState(125). paint() draws everything and reports
 * finished one-shot animations back through stateDone and fireDone, so the two methods depend on
 * each other every frame. load() or start() must run first, because setDifficulty() builds the
 * slot arrays both methods read.
 */
import javax.microedition.lcdui.Graphics;

public final class SoldierLevel extends BaseScreen implements Drawable {

    private int heldKey;
    private Frame sprites;
    private Rect[] frames;
    /**
     * Frame index in sprites drawn in a bubble beside the hero; 0 means none, 15 is set on firing
     * and 16 after a hit.
     */
    private byte bonusIcon;
    private int[] xPositions;
    /**
     * Per-slot state from 4 to 9, used as an index into animNames; states 4 and 7 loop, the others
     * play once.
     */
    private byte[] states;
    private long[] stateTimes;
    /**
     * Set by paint() when a slot's one-shot animation ends, and cleared whenever update() changes
     * that slot's state.
     */
    private boolean[] stateDone;
    private byte slotCount;
    private long lastSpawn;
    private int spawnInterval;
    private int playerX;
    private int moveFrom;
    private int moveTo;
    private long moveStart;
    /**
     * Hero state: 0 standing, 1 walking right, 2 walking left, 3 firing; it also indexes
     * animNames.
     */
    private byte moveState;
    private boolean fireDone;
    private boolean heroLoops;
    /**
     * Indexed by a slot state (4 to 9) or by moveState (0 to 3); indices 1 and 2 share one
     * animation, which paint() mirrors for walking left.
     */
    private static String[] animNames = new String[]{"oficer", "go", "go", "tfy", "soldier", "soldier1", "soldier3", "soldier_ochki", "soldier2", "soldier_4", "", "", "", "", "", ""};
    
    public final boolean paint(Graphics g, Rect canvas) { if(!(this.active))  {
        return false;
      }
      g.setClip(canvas.x, canvas.y, canvas.width, canvas.height);
      // Centres the background in the canvas; anchor 20 is TOP | LEFT in MIDP Graphics.
      int backX = canvas.x + (canvas.width - this.background.getWidth()) / 2;
      int backY = canvas.y + (canvas.height - this.background.getHeight()) / 2;
      int heroY = canvas.y + canvas.height - 10;
      g.drawImage(this.background, backX, backY, 20);
      drawPopup(g, canvas.height);

      for(int slot = 0; slot < this.xPositions.length; ++slot) {
        // Looping states are drawn with the loop flag set, so their animations never report an
        // end.
        if((this.states[slot] == 4) || (this.states[slot] == 7)) {
          Animation.drawByName(g, this.animNames[ this.states[slot] ], "soldier.anm3", false, this.xPositions[slot], backY + 135, this.now, this.stateTimes[slot], true, false);
          // State 7 also shows frame 11 centred over the slot, its bottom 56 px above the
          // soldier's base line.
          if(this.states[slot] == 7)
            Assets.drawFrame(g, this.sprites, 11, false, (this.xPositions[slot] - (this.frames[11].width / 2)), backY + 135 - 56 - this.frames[11].height);
        }
        else if(Animation.drawByName(g, this.animNames[ this.states[slot] ], "soldier.anm3", false, this.xPositions[slot], backY + 135, this.now, this.stateTimes[slot], false, false)) {
          // drawByName returns true once a non-looping animation has played out; update() uses
          // this flag to move the slot to its next state.
          this.stateDone[slot] = true;
        }
      }

      int hero = moveState;
      // The hero is mirrored only while walking left, and only the fire animation reports its end,
      // through fireDone.
      if(this.moveState != 3)
        Animation.drawByName(g, this.animNames[ hero ], "soldier.anm3", (this.moveState == 2), this.playerX, heroY, this.now, this.moveStart, this.heroLoops, false);
      else if(Animation.drawByName(g, this.animNames[ hero ], "soldier.anm3", false, this.playerX, heroY, this.now, this.moveStart, this.heroLoops, false))
        this.fireDone = true;
      if(this.bonusIcon != 0) {
        // The bubble sits on the side facing the screen centre, e.g. a hero at x 40 on a 176 px
        // screen gets the bubble at x 60.
        int bubbleX = (this.playerX < GameCanvas.centerX ? this.playerX + 20 : this.playerX - 20 - GameCanvas.sprites.regions[12].width);
        Assets.drawFrame(g, GameCanvas.sprites, 12, false, bubbleX, heroY - 10 - GameCanvas.sprites.regions[12].height);
        // Centres the icon inside the bubble both horizontally and vertically.
        Assets.drawFrame(g, this.sprites, this.bonusIcon, false, bubbleX + ((GameCanvas.sprites.regions[12].width - this.frames[bonusIcon].width) / 2), heroY - 10 - (GameCanvas.sprites.regions[12].height / 2) - (this.frames[bonusIcon].height / 2));
      }
      drawItem(g, 33, this.limit, this.baseLimit, canvas);
      drawHeader(g, canvas);
      // Restores a full-screen clip so later drawing is not cut to this canvas.
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      return false; }

    public final boolean update(long time, int pressedKey, int releasedKey) {
      // startTime stays -1 until start() runs, so updates before then do nothing.
      if((this.startTime < 0L) || (!(this.active)))  {
        return false;
      }
      this.now = time;
      if(this.state == 125) {
        return true;
      }
      // Key codes 52, 53 and 54 are keypad 4, 5 and 6 in MIDP. Left starts from standing or
      // walking right, right from standing or walking left, and fire from any state but firing.
      switch(this.heldKey = pressedKey) {
      case 52:
          if((this.moveState != 0) && (this.moveState != 1)) {
            break;
          }
          this.moveFrom = this.playerX;
          // The target is a whole screen width away, so a walk ends only on key release or at the
          // 20 px margin checked below.
          this.moveTo = (this.playerX - GameCanvas.screenWidth);
          this.moveStart = this.now;
          this.moveState = 2;
          this.heroLoops = true;
          break;
      case 53:
          if(this.moveState != 3) {
            // Firing pins the hero where it stands until the fire animation ends.
            this.moveFrom = (this.moveTo = this.playerX);
            this.moveStart = this.now;
            this.moveState = 3;
            this.heroLoops = false;
            this.fireDone = false;
            this.bonusIcon = 15;
          }
          break;
      case 54:
          if((this.moveState == 0) || (this.moveState == 2)) {
            this.moveFrom = this.playerX;
            this.moveTo = (this.playerX + GameCanvas.screenWidth);
            this.moveStart = this.now;
            this.moveState = 1;
            this.heroLoops = true;
          }
          break;
      default:
          break;
      }
      if(releasedKey == this.heldKey)
        this.heldKey = 0;
      // A released 4 or 6 stops a move in that direction and returns the hero to state 0.
      switch(releasedKey) {
      case 52:
          if(this.moveState == 2)
            this.moveState = 0;
          break;
      case 54:
          if(this.moveState == 1)
            this.moveState = 0;
          break;
      case 53:
      default:
          break;
      }
      switch(this.moveState) {
      case 1:
          this.bonusIcon = 0;
          // Position comes from GameCanvas.approach using the time since moveStart, the two end
          // points and 5000; reaching the margin clamps it and returns the hero to standing.
          this.playerX = GameCanvas.approach(this.now, this.moveStart, this.moveFrom, this.moveTo, 5000);
          if(this.playerX > (GameCanvas.screenWidth - 20)) {
            this.playerX = (GameCanvas.screenWidth - 20);
            this.moveState = 0;
            this.moveStart = this.now;
          }
          break;
      case 2:
          this.bonusIcon = 0;
          this.playerX = GameCanvas.approach(this.now, this.moveStart, this.moveFrom, this.moveTo, 5000);
          if(this.playerX < 20) {
            this.playerX = 20;
            this.moveState = 0;
            this.moveStart = this.now;
          }
          break;
      case 3:
          // While firing, the first slot strictly within 12 px in state 4 or 9 goes to state 5;
          // e.g. a slot at x 54 is hit for playerX 43 to 65.
          for(int slot = 0; slot < this.slotCount; ++slot) {
            if((this.playerX > (this.xPositions[slot] - 12)) && (this.playerX < (this.xPositions[slot] + 12)) && ((this.states[slot] == 4) || (this.states[slot] == 9))) {
              this.states[slot] = 5;
              this.stateTimes[slot] = this.now;
              this.stateDone[slot] = false;
              break;
            }
          }
          // Slots in state 7 or 8 are checked only once the fire animation ends; after that the
          // hero returns to standing whether or not one was hit.
          if(this.fireDone) {
            for(int slot = 0; slot < this.slotCount; ++slot) {
              if((this.playerX > (this.xPositions[slot] - 12)) && (this.playerX < (this.xPositions[slot] + 12)) && ((this.states[slot] == 7) || (this.states[slot] == 8))) {
                this.states[slot] = 6;
                this.stateTimes[slot] = this.now;
                this.stateDone[slot] = false;
                showPopup(30, GameCanvas.centerX, GameCanvas.centerY);
                this.bonusIcon = 16; break;
              }
            }
            this.moveState = 0;
            this.moveStart = this.now;
            this.heroLoops = true;
            this.fireDone = false;
          }
          break;
      }
      // Spawn only when every slot is idle; a waiting soldier is sent back first.
      if((this.now - this.lastSpawn > this.spawnInterval) && (this.moveState != 3)) {
        boolean canSpawn = true;
        for(int slot = 0; slot < this.slotCount; ++slot) {
          if((this.states[slot] != 4) && (this.states[slot] != 7)) {
            canSpawn = false;
          }
        }
        // Sending a slot from 7 to 9 does not update lastSpawn, so the check repeats on later
        // updates until every slot is back in state 4.
        if(canSpawn)
                {
                    for(int slot = 0; slot < this.slotCount; ++slot) {
                        if(this.states[slot] == 7) {
                            this.states[slot] = 9;
                            this.stateTimes[slot] = this.now;
                            this.stateDone[slot] = false;
                            canSpawn = false;
                            break;
                        }
                    }
                }
        if(canSpawn) {
          int slot;
          // canSpawn still true here means every slot is in state 4, so this random search always
          // finds one.
          for (slot = Assets.random(this.slotCount); this.states[slot] != 4; slot = Assets.random(this.slotCount));
          this.states[slot] = 8;
          this.stateTimes[slot] = this.now;
          this.stateDone[slot] = false;
          this.lastSpawn = this.now;
        }
      }
      for(int slot = 0; slot < this.slotCount; ++slot) {
        {
            // Transitions that wait for the animation to end: 5 to 4 costs one limit, 6 to 9 calls
            // refresh(30), 8 to 7 and 9 to 4.
            switch (this.states[slot]) {
                case 5:
                    if (this.stateDone[slot]) {
                        this.bonusIcon = 0;
                        this.states[slot] = 4;
                        this.stateTimes[slot] = this.now;
                        this.stateDone[slot] = false;
                        SoundPlayer.play(3);
                        // When limit drops to 0 or below it is clamped to 0 and the level ends.
                        if (--this.limit > 0) {
                            break;
                        }
                        this.limit = 0;
                        setState((byte) 125);
                    }
                    break;
                case 6:
                    if (this.stateDone[slot]) {
                        this.bonusIcon = 0;
                        this.states[slot] = 9;
                        this.stateTimes[slot] = this.now;
                        this.stateDone[slot] = false;
                        refresh(30);
                        SoundPlayer.play(4);
                    }
                    break;
                case 8:
                    if (this.stateDone[slot]) {
                        this.states[slot] = 7;
                        this.stateTimes[slot] = this.now;
                        this.stateDone[slot] = false;
                    }
                    break;
                case 9:
                    if (this.stateDone[slot]) {
                        this.states[slot] = 4;
                        this.stateTimes[slot] = this.now;
                        this.stateDone[slot] = false;
                    }
            }
        }

      }

      // remaining is in milliseconds since startTime, so the time limit is checked on every update
      // after the slot states have moved on.
      if(this.now - startTime > remaining) {
        setState((byte) 125);
      }
      return false; }

    /**
     * Levels other than 0 and 1 all use the hardest settings. It also recentres the hero and
     * rebuilds every slot in state 4, so a second call discards the round in progress.
     */
    private void setDifficulty(int diff) {
      this.level = (byte) diff;
      switch(this.level) {
      case 0:
          this.targetScore = 150;
          this.baseLimit = 7;
          this.remaining = 45000;
          this.spawnInterval = 3000;
          break;
      case 1:
          this.baseLimit = 5;
          this.targetScore = 300;
          this.remaining = 60000;
          this.spawnInterval = 2700;
          break;
      default:
          this.baseLimit = 3;
          this.targetScore = 420;
          this.remaining = 60000;
          this.spawnInterval = 2500;
      }
      this.playerX = GameCanvas.centerX;
      this.moveFrom = this.playerX;
      this.moveTo = this.playerX;
      this.moveStart = this.now;
      this.moveState = 0;
      this.heroLoops = true;
      // Example: a 176 px screen gives (176 - 36) / 28 = 5 slots.
      this.slotCount = (byte) ((GameCanvas.screenWidth - 40 + 4) / 28);
      this.xPositions = new int[this.slotCount];
      this.states = new byte[this.slotCount];
      this.stateDone = new boolean[this.slotCount];
      this.stateTimes = new long[this.slotCount];
      // Stretches the 24 px minimum gap to fill the width; for 176 px it is 24 + (136 - 96) / 4 =
      // 34, placing slots at 20, 54, 88, 122 and 156. The width must give at least two slots,
      // since this divides by slotCount - 1.
      int spacing = 24 + ((GameCanvas.screenWidth - 40) - (this.slotCount - 1) * 24) / (this.slotCount - 1);
      for(int slot = 0; slot < this.slotCount; ++slot) {
        this.xPositions[slot] = (20 + slot * spacing);
        this.states[slot] = 4;
        this.stateDone[slot] = false;
        this.stateTimes[slot] = this.now;
      }
      // With lastSpawn at 0, the first spawn is due as soon as now exceeds spawnInterval.
      this.lastSpawn = 0L; }

    public final void load(GameCanvas canvas, int levelIndex) {
      // unload() does nothing unless active, so a first load skips it and a reload frees the
      // previous assets first.
      unload();
      Animation.load("soldier.anm3");
      this.background = Assets.loadImage("soldier_back.png");
      Assets.loadSheet("gfx.obj", "soldier.png");
      this.sprites = Assets.findFrame("gfx.obj", "soldier.png");
      this.frames = this.sprites.regions;
      setDifficulty(levelIndex);
      super.load(canvas, levelIndex);
      this.active = true; }

    public final void start(long now, int levelIndex) {
      this.now = now;
      // Calling setDifficulty again resets the hero and all slots to their starting states for the
      // new round.
      setDifficulty(levelIndex);
      super.start(now, levelIndex); }

    public final void unload() {
      // Returning early when inactive keeps a second unload from releasing the same resources
      // twice.
      if(!(this.active))
        return;
      Animation.release("soldier.anm3");
      this.background = null;
      if(this.sprites != null)
        Assets.release(this.sprites);
      this.sprites = null;
      this.frames = null;
      this.xPositions = null;
      this.states = null;
      this.stateTimes = null;
      this.stateDone = null;
      super.unload();
      this.active = false; }

    public final void showHelp() {
      this.host.showMessage((byte) 2, Assets.getText(40), Assets.getText(149)); }

    public final void onShow() {
      // Levels 0 to 2 pick texts 53 to 55 and 85 to 87 by level; any higher level uses 73 and 103.
      // The two texts are joined with a newline.
      String message = Assets.getText(this.level > 2 ? 73 : 53 + this.level);
      message = new StringBuffer().append(message).append('\n').toString();
      String value = Assets.getText(this.level > 2 ? 103 : 85 + this.level);
      message = new StringBuffer().append(message).append(value).toString();
      String valueString = new StringBuffer().append("").append(this.targetScore).toString();
      // targetScore is passed as the value for the '$' marker.
      message = Assets.replace(message, '$', valueString);
      this.host.showMessage((byte) 2, message, Assets.getText(29)); }

    public final String getTitle() {
      return Assets.getText(113); }
}
