/*
 * Drives a menu that shows one entry at a time. setState fills items with text ids, activate and
 * cancel act on the entry at cursor, and draw shows that entry's label between two arrow frames.
 * The static busy flag records whether the last action was activate or cancel, so tick can repeat
 * it while GameCanvas.transitioning is set. Menu state is shared through GameCanvas statics such
 * as paused, menu and dialog.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuController
{

    private GameCanvas game;

    private byte state;




    /**
     * Text ids of the entries. Only the first itemCount are valid, and cursor indexes into them.
     */
    int[] items;

    byte
    itemCount;

    byte
    cursor;


    private String[] labels;


    private static boolean busy;


    public MenuController(final GameCanvas game)
    {
        this.game = game;
        GameCanvas.paused = true;
    }


    /**
     * Only state 0 fills items; other states just reset cursor and keep the previous list. A
     * nonzero saved level gives eight entries with 25 first, otherwise seven starting with 2.
     */
    public final void setState(final byte state)
    {
        this.state = state;
        reset();

        if(items == null)
            items = new int[15];

        GameCanvas.setSoftKeys(2, 0);

        byte i = 0;
        switch(this.state) {
            // main menu; item values are text ids
            case 0:
                GameCanvas.levelIndex = Midlet.savedLevel;
                i = 0;
                if(GameCanvas.levelIndex != 0) items[i++] = 25;
                items[i++] = 2;
                items[i++] = 3;
                items[i++] = 4;
                items[i++] = 7;
                items[i++] = 5;
                items[i++] = 8;
                items[i++] = 9;
                itemCount = i;
                GameCanvas.setSoftKeys(2, 1);
            break;
        }
    }


    public final void reset()
    {
        labels = null;
        cursor = 0;
    }


    public final void tick()
    {
        if (!GameCanvas.transitioning) return;
        if (busy)
            activate();
        else
            cancel();
    }


    public final void activate()
    {
        busy = true;

        switch (state)
        {

            case 0:
                switch(items[cursor])
                {
                case 2:
                case 25:
                    // When entry 25 exists it sits at index 0, so picking 2 anywhere else shows
                    // the dialog with text 136 instead of starting.
                    if (items[cursor] == 2 && cursor != 0) {
                        GameCanvas.showDialog((byte) 1, (byte) 23, Assets.getText(136), "");
                        return;

                    }
                    // Entry 2 starts at level 0 and clears totalScore; entry 25 resumes at
                    // Midlet.savedLevel.
                    GameCanvas.levelIndex = (byte) (items[cursor] == 2 ? 0 : Midlet.savedLevel);
                    if (GameCanvas.levelIndex == 0)
                        GameCanvas.totalScore = 0;
                    GameCanvas.setSoftKeys(2, 0);
                    game.setState((byte) 3);
                    break;


                case 3:
                    // Counts the nonzero medals among the first eight. That count sizes two
                    // parallel arrays holding each such index and its scene name, which stay
                    // aligned for showChoice.
                    byte trophyCount = 0;
                    for (int i = 0; i < 8; i++) {
                        if (GameCanvas.medals[i] != 0) trophyCount++;
                    }

                    if (trophyCount > 0)
                    {
                        int[] levels = new int[trophyCount];
                        String[] items = new String[levels.length];

                        byte n = 0;

                        for (int i = 0; i < 8; i++) {
                            if (GameCanvas.medals[i] == 0) continue;

                            levels[n] = i;
                            items[n] = GameCanvas.createScene(levels[n]).getTitle();
                            n++;
                        }
                        GameCanvas.showChoice((byte) 35, "", levels, items);
                        GameCanvas.setSoftKeys(2, 5);
                    }
                    else
                        game.showMessage((byte) 2, Assets.getText(158), "");
                    break;


                case 4:
                {
                    game.showMessage((byte) 2, Assets.getText(34), Assets.getText(149));

                    break;
                }


                case 5:
                {
                    String text = "";
                    // Joins scores[0][0..4] with newlines and no trailing one, e.g.
                    // "120\n90\n60\n30\n0".
                    for (int i = 0; i < 5; i++) {
                        text += GameCanvas.scores[0][i] + "";
                        if (i < 4) text += '\n';
                    }
                    GameCanvas.showDialog((byte) 2, (byte) 24, text, Assets.getText(122));
                    GameCanvas.dialog.setMultiline(true);
                    break;
                }

                case 8:
                   String text = Assets.getText(121) + GameCanvas.midlet.getAppProperty("MIDlet-Version");

                   game.showMessage((byte) 2, text, Assets.getText(8));
                   break;


                case 9:
                   GameCanvas.showDialog((byte) 1, (byte) 22, Assets.getText(24), "");
                   break;


                case 7:
                   GameCanvas.showDialog((byte) 1, (byte) 21, Assets.getText(23), "");
                   break;
                }
                break;

        }
    }


    public final void cancel()
    {
        busy = false;

        switch (state)
        {

            case 0:

                // Backing out of the main menu opens the same dialog as entry 9.
                GameCanvas.showDialog((byte) 1, (byte) 22, Assets.getText(24), "");
                break;


            case 2:
            case 8:
            case 9:
                // While gameState is 4, these states return to state 7 instead of the main menu.
                if(GameCanvas.gameState != 4)
                    setState((byte) 0);
               else
                    setState((byte) 7);
                break;


            case 3:
            case 5:
                setState((byte) 0);
                break;

            case 6:
                setState((byte) 5);
                break;

            // Closing state 7 drops the menu and unpauses the game.
            case 7:
                reset();
                GameCanvas.menu = null;
                GameCanvas.paused = false;
                GameCanvas.setSoftKeys(2, 0);
                break;


        }
    }


    public final void draw(final Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.clipHeight);

        if (GameCanvas.gameState != 4) {
            if(game.background == null) game.background = Assets.loadImage("cover");
            g.drawImage(game.background, GameCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }

        if(GameCanvas.dialog != null) return;


            final String name = Assets.getText(items[cursor]);

            // The label is centred on centerX and vertically on the ground strip, whose height is
            // region 36's. Frame 39 is drawn 3 px left of the label and again, mirrored, at its
            // right end.
            int arrowX = GameCanvas.centerX - Assets.stringWidth(name, 0) / 2;
            int baseY = GameCanvas.screenHeight - (GameCanvas.sprites.regions[36].height);
            int textY = baseY + (GameCanvas.sprites.regions[36].height) / 2;


            GameCanvas.drawGround(g);

            GameCanvas.drawWavyText(g, name, arrowX, textY - Assets.fontHeights[0] / 2, (byte) 2, (byte) 0);
            Assets.drawFrame(g, GameCanvas.sprites, 39, false, arrowX - GameCanvas.sprites.regions[39].width - 3, textY - GameCanvas.sprites.regions[39].height / 2);
            Assets.drawFrame(g, GameCanvas.sprites, 39, true, GameCanvas.centerX + Assets.stringWidth(name, 0) / 2, textY - (GameCanvas.sprites.regions[39].height) / 2);
    }

}
