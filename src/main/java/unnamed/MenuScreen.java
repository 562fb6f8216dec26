/*
 * Runs the game's menus, sound settings, credits, post-game banner and highscore name entry as one
 * state machine kept in the static state field. handleKey moves state and changes settings on each
 * key. update ticks timers, ranks or saves scores and animates the main-menu viruses. paint draws
 * the current state and sometimes advances it itself, as from 63 to 64. Menu states pack screen
 * and row as screen * 10 + row + 1, while 62 to 65, 71, 101 and 102 drive name entry, saving, the
 * table, credits and the post-game pause; row positions are computed once in the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import pack.KillerVirus;

public class MenuScreen
{

    /**
     * When true, choosing state 12 reloads the current difficulty's table from storage before
     * showing it.
     */
    public static boolean autoLoad = true;
    private int[] scores;
    /**
     * Table row that insertScore opened for the new name; handleKey stores the typed name there
     * and paint redraws only that row while typing.
     */
    private int newEntryIndex = 0;
    /**
     * Cleared on leaving 101 and set at the end of a full paint of 62, so the table is drawn once
     * and then only the name field.
     */
    private boolean tablePainted = false;
    /**
     * Set to 1 to 4 by the first four rows of screen 0; tables use difficulty - 1, and state 13
     * leads to difficulty * 10 + 11.
     */
    private int difficulty = 0;
    /**
     * Ranges 0 to 9, wrapping at both ends.
     */
    private int volumeLevel = 3;
    private boolean soundEnabled = true;
    /**
     * Fade step of the highlight bar: handleKey resets it to 0 and update raises it to at most 7.
     */
    private int animFrame = 0;
    /**
     * paint returns without drawing while this is false, except for credits and states 101 and
     * 102.
     */
    public static boolean needsRedraw = true;
    public static int state = 1;
    /**
     * Left and right margin of highscore rows and of the name field.
     */
    public static int tableInset = 1;
    public GameScreen gameScreen;
    public int creditPage = 0;
    private int blinkTimer = 0;
    private int menuVirusFrame = 0;
    private final int centerX = GameCanvas.screenWidth >> 1;
    private final int centerY = GameCanvas.screenHeight >> 1;
    private final int screenWidth = GameCanvas.screenWidth;
    private final int screenHeight = GameCanvas.screenHeight;
    /**
     * Indexed by screen number, with 7 for credits; each entry is {y of the first row, row
     * spacing}.
     */
    private int rowLayout[][];
    /**
     * Set when any of layouts 1 to 6 lacks room; paint then omits titles and name-entry hints on
     * every screen.
     */
    private boolean compactLayout = false;
    /**
     * Narrowest bar width paint allows for unselected rows on screens 0 and 1.
     */
    public static int menuTextWidth = 0;
    public static int boardX = 0;
    public static int boardY = 0;
    /**
     * Time before which key presses in states 101 and 102 are ignored.
     */
    private long transitionDeadline = 0L;

    public MenuScreen(GameScreen gamescreen)
    {
	gameScreen = gamescreen;
	scores = new int[7];

	rowLayout = new int[8][];

	// per layout: [0] = y of the first row, [1] = row spacing
	for (int layout = 0; layout < rowLayout.length; layout++)
	{
	    rowLayout[layout] = new int[2];
	    {
		int spacing = 0;
		int top = 0;
		switch (layout)
		{
		case 0: // Main menu
		{
		    // Example with height 320 and font 16: spacing 304 / 5 = 60 exceeds 21, so spacing
		    // becomes 21, top = 320 - 105 = 215 and the menu virus goes at y 107 - 25 = 82, in the
		    // space above the rows.
		    spacing = (GameScreen.screenHeight
			    - GameCanvas.smallFontHeight) / 5;
		    top = GameCanvas.smallFontHeight / 2;
		    if (spacing > GameCanvas.smallFontHeight + 5)
		    {
			spacing = GameCanvas.smallFontHeight + 5;
			top = GameScreen.screenHeight - spacing * 5;
			boardX = centerX;
			boardY = top >> 1;

		    }
		    else
		    {
			boardX = centerX;
			boardY = centerY;
		    }
		    // The 25 offset shifts the virus from its intended centre to its drawing corner.
		    boardX -= 25;
		    boardY -= 25;

		}
		break;
		case 1:
		case 6:
		{
		    // Example with height 320 and font 16: 304 / 7 = 43 exceeds 26, so spacing becomes 26,
		    // then 25 and finally 23.
		    spacing = (GameScreen.screenHeight - GameCanvas.smallFontHeight)
			    / 7;
		    top = GameCanvas.smallFontHeight / 2;
		    if (spacing > GameCanvas.smallFontHeight + 5)
		    {
			if (spacing > GameCanvas.smallFontHeight + 10)
				spacing = GameCanvas.smallFontHeight + 10;
			else
				spacing = GameCanvas.smallFontHeight + 5;

			top = GameScreen.screenHeight - spacing * 7;
			spacing--; // just to separate more the items

		    }
		    else
		    {
			compactLayout = true;
		    }
		    // Rows of layouts 1 and 6 always start at y 30, and both branches lose 2 from the
		    // spacing.
		    top = 30;
		    spacing-=2;
		}
		    break;

		case 2:
		case 3:
		case 4:
		case 5:
		    // Same fitting for seven rows, placed so the last row ends at the screen bottom.
		    spacing = (GameScreen.screenHeight - GameCanvas.smallFontHeight)
			    / 7;
		    top = GameCanvas.smallFontHeight / 2;

		    if (spacing > GameCanvas.smallFontHeight + 5)
		    {
			spacing = GameCanvas.smallFontHeight + 5;
			top = GameScreen.screenHeight - spacing * 7;

		    }
		    else
		    {
			compactLayout = true;
		    }
		    break;

		case 7:
		    // credits
		    spacing = (GameScreen.screenHeight - GameCanvas.smallFontHeight) / 5;
		    top = GameCanvas.smallFontHeight / 2;
		    if (spacing > GameCanvas.smallFontHeight + 5)
		    {
			spacing = GameCanvas.smallFontHeight + 5;
			top = GameScreen.screenHeight - spacing * 7;
		    }
		    break;
		}

		rowLayout[layout][0] = top;
		rowLayout[layout][1] = spacing;

	    }
	}

    }

    public void handleKey(int key)
    {
	// Credit pages cycle in both directions, wrapping between the first and last page.
	if (state == 71)
	{
	    switch (key)
	    {
	    case 54: // '6'
	    case 56: // '8'
	    case -2:
	    case -4:
	    {
		creditPage = creditPage >= GameData.credits.length - 1 ? 0
			: creditPage + 1;
	    }
		break;
	    case 52: // '4'
	    case 50: // '2'
	    case -1:
	    case -3:
	    {
		creditPage = creditPage <= 0 ? GameData.credits.length - 1
			: creditPage - 1;
	    }
		break;
	    }
	}
	if (state == 101)
	{
	    // Keys are ignored for one second after the game result is shown, so a held key does not
	    // skip it.
	    if (transitionDeadline > System.currentTimeMillis())
	    {
		return;
	    }
	    else
	    {
		// Input starts before state becomes 62, because update re-ranks the score whenever state
		// is 62 and no input is running.
		GameData.startInput(8);
		tablePainted = false;
		needsRedraw = true;
		state = 62;
		return;
	    }
	}
	if (state == 102)
	{
	    if (transitionDeadline > System.currentTimeMillis())
	    {
		return;
	    }
	    else
	    {
		state = 65;
		needsRedraw = true;
		return;
	    }
	}
	if (state == 62 && GameData.isActive())
	{
	    // A true result ends entry; the capitalised text becomes the name in the opened row.
	    if (GameData.handleKey(key))
	    {
		GameData.textBlocks[6][newEntryIndex] = GameData
			.capitalizeName(GameData.getTypedText());
		GameData.clearTyped();
		// An empty name discards the insertion by reloading the stored table, then shows it
		// without saving.
		if (GameData.textBlocks[6][newEntryIndex].length() == 0)
		{
		    scores = GameData.loadHighscoreScores(difficulty - 1);
		    GameData.textBlocks[6] = GameData
			    .loadHighscoreNames(difficulty - 1);
		    state = 65;
		}
		else
		{
		    state = 63;
		}
		return;
	    }
	}
	// Any other key restarts the highlight fade.
	animFrame = 0;
	// The state packs screen and row as screen * 10 + row + 1, so 15 is screen 1, row 4 and 3 is
	// screen 0, row 2. The end of this method rebuilds it the same way, so rows per screen must stay
	// under 10.
	int screen = state / 10;
	int row = (state - 1) % 10;
	// Back key. From screen 1 it returns to the screen-0 row of the current difficulty and
	// restarts the game at level 0; from help screens 2 to 5 it goes to 13; from the table,
	// name-entry result and credits it goes to rows 12, 11 and 16.
	if (key == -1010)
	{
	    if (screen == 1)
	    {
		// Difficulty and screen-0 rows map both ways: 4 is row 0, 2 row 1, 3 row 2 and 1 row 3.
		if (difficulty == 1)
		    state = 4;
		if (difficulty == 2)
		    state = 2;
		if (difficulty == 3)
		    state = 3;
		if (difficulty == 4)
		    state = 1;
		gameScreen.reset();
		gameScreen.startLevel(0);
	    }
	    if (screen >= 2 && screen <= 5)
		state = 13;
	    if (state == 61)
		state = 12;
	    if (state == 65)
		state = 11;
	    if (state == 71)
		state = 16;

	    return;
	}
	// Select keys: soft keys, -10, '5', '*' and '#'.
	if (key == -6 || key == -7 || key == -10 || key == 53 || key == 42 || key == 35)
	{
	    switch (state)
	    {
	    case 1:
	    {
		difficulty = 4;
		state = 11;
	    }
		break;
	    case 2:
	    {
		difficulty = 2;
		state = 11;
	    }
		break;
	    case 3:
	    {
		difficulty = 3;
		state = 11;
	    }
		break;
	    case 4:
	    {
		difficulty = 1;
		state = 11;
	    }
		break;
	    case 5:
	    {
		KillerVirus.quitApp();
	    }
		break;
	    case 21:
	    case 31:
	    case 41:
	    case 51:
	    {
		state = 13;
	    }
		break;
	    case 13:
	    {
		// Example: difficulty 2 gives 31, screen 3 row 0.
		state = difficulty * 10 + 11;
	    }
		break;
	    case 11:
	    {
		// Resumes a running game, otherwise starts one at the chosen difficulty.
		if (gameScreen.isRunning())
		{
		    gameScreen.onShow();
		    break;
		}
		gameScreen.startLevel(difficulty);
	    }
		break;

	    case 12:
	    {
		if (autoLoad)
		{
		    scores = GameData.loadHighscoreScores(difficulty - 1);
		    GameData.textBlocks[6] = GameData
			    .loadHighscoreNames(difficulty - 1);
		}
		state = 61;
	    }
		break;

	    case 61:
	    {
		state = 12;
	    }
		break;

	    case 65:
	    {
		state = 11;
	    }
		break;

	    case 14:
	    {
		soundEnabled = !soundEnabled;
		GameCanvas.sounds.setEnabled(soundEnabled);
	    }
		break;

	    case 15:
	    {
		// Selecting the volume row raises it by one, wrapping 9 to 0.
		volumeLevel = volumeLevel >= 9 ? 0 : volumeLevel + 1;
		GameCanvas.sounds.setVolume(volumeLevel);
	    }
		break;

	    case 16: // Credits
	    {
		state = 71;
	    }
		break;

	    case 17:
	    {
		if (difficulty == 1)
		    state = 4;
		if (difficulty == 2)
		    state = 2;
		if (difficulty == 3)
		    state = 3;
		if (difficulty == 4)
		    state = 1;
		gameScreen.reset();
		gameScreen.startLevel(0);
	    }
		break;

	    case 71:
	    {
		state = 16;
	    }
		break;
	    }

	    return;
	}
	// Left and right also toggle sound on row 14 and change volume on row 15; neither returns, so
	// the state rebuild below still runs.
	if (state == 14 && (key == 54 || key == -4 || key == 52 || key == -3))
	{
	    soundEnabled = !soundEnabled;
	    GameCanvas.sounds.setEnabled(soundEnabled);
	}
	if (state == 15)
	{
	    if (key == 54 || key == -4)
	    {
		volumeLevel = volumeLevel >= 9 ? 0 : volumeLevel + 1;
	    }
	    else if (key == 52 || key == -3)
	    {
		volumeLevel = volumeLevel <= 0 ? 9 : volumeLevel - 1;
	    }
	    GameCanvas.sounds.setVolume(volumeLevel);
	}
	// Only screens 0 and 1 have movable rows; the click plays for every key that gets here on
	// them, moved or not.
	if (screen < 2)
	{
	    switch (key)
	    {
	    case -2:
	    case 56: // '8' down
	    {
		row = row != GameData.textBlocks[screen].length - 1 ? row + 1 : 0;
	    }
		break;
	    case -1:
	    case 50: // '2' up
	    {
		row = row != 0 ? row - 1 : GameData.textBlocks[screen].length - 1;
	    }
		break;
	    }
	    GameCanvas.sounds.queueSound(3);
	}

	// For other screens this rebuilds the same state.
	state = screen * 10 + row + 1;
    }

    public void paint(Graphics graphics)
    {
	// Any exception while drawing the page is swallowed, leaving that frame partly drawn.
	if (state == 71)
	{
	    try
	    {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		for (int line = 0; line < GameData.credits[creditPage].length; line++)
		{
		    int y = rowLayout[7][0] + line
			    * rowLayout[7][1];
		    graphics.drawString(GameData.credits[creditPage][line],
			    screenWidth >> 1, y, Graphics.TOP
				    | Graphics.HCENTER);
		}

	    }
	    catch (Exception e)
	    {
	    }
	    return;
	}
	// Drawn on every call regardless of needsRedraw; paint also moves the viruses and shot here,
	// because update animates only screen 0 and state 101 is screen 10.
	if (state == 101 || state == 102)
	{
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    if (difficulty != 1)
	    {
		gameScreen.drawBackground(graphics);
		gameScreen.drawViruses(graphics);
	    }
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    graphics.setColor(0, 0, 255);
	    String text = "";
	    // Difficulties 1 and 2 always show "Game Over"; the others show the headline only when the
	    // score made the table.
	    if (difficulty == 1 || difficulty == 2)
	    {
		text = "Game Over";
	    }
	    else if (state == 101)
	    {
		text = GameData.headline;
	    }
	    else
	    {
		text = "Game Over";
	    }
	    int x = screenWidth >> 1;
	    int y = screenHeight >> 1;

	    graphics.setColor(50, 50, 200);
	    // Drawn twice, one pixel apart, to give the text a shadow.
	    graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);

	    graphics.setColor(100, 100, 255);
	    graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);

	    gameScreen.moveViruses();
	    gameScreen.updateShot();
	    return;
	}
	if (!needsRedraw)
	{
	    return;
	}
	// The message is painted before saving: update saves in state 64 and then moves on to 65.
	if (state == 63)
	{
	    graphics.setColor(0, 0, 0);
	    graphics.fillRect(0, 0, screenWidth, screenHeight);
	    graphics.setColor(255, 255, 255);
	    graphics.setFont(GameCanvas.smallFont);
	    String message = GameData.textBlocks[GameData.textBlocks.length - 1][7];
	    graphics.drawString(message, centerX,
		    centerY - (GameCanvas.smallFontHeight >> 1),
		    Graphics.TOP | Graphics.HCENTER);
	    state = 64;
	    return;
	}
	// After the first full paint of 62, only the name field is redrawn. The end of paint sets
	// tablePainted, and leaving 101 clears it so the table is drawn once.
	if (state == 62 && tablePainted)
	{
	    int y = rowLayout[6][0] + newEntryIndex
		    * rowLayout[6][1];
	    String name = GameData.capitalizeName(GameData.getTypedText());
	    graphics.setColor(0, 0, 0);
	    graphics.setClip(0, 0, screenWidth, screenHeight);
	    // Clears the name's width plus one 'm' and 5 pixels, so a deleted letter or the old cursor
	    // is wiped.
	    graphics.fillRect(
		    tableInset + GameCanvas.smallFont.stringWidth("1. "), y,
		    GameCanvas.smallFont.stringWidth(name)
			    + GameCanvas.smallFont.charWidth('m') + 5,
		    GameCanvas.smallFontHeight);
	    // The cursor shows for 5 of every 10 update ticks.
	    if (GameData.isLetterCommitted() && blinkTimer % 10 < 5)
	    {
		name = name + "|";
	    }
	    graphics.setFont(GameCanvas.smallFont);
	    graphics.setColor(255, 255, 255);
	    graphics.drawString(name, tableInset
		    + GameCanvas.smallFont.stringWidth("1. "), y,
		    Graphics.TOP | Graphics.LEFT);
	    return;
	}
	// regular menu screen
	int screen = state / 10;
	int selectedRow = (state - 1) % 10;
	graphics.setColor(0, 0, 0);
	graphics.fillRect(0, 0, screenWidth, screenHeight);
	int highlightY = -1;
	// Maps difficulty back to its screen-0 row, so the title repeats the chosen mode's menu text.
	if (screen >= 1 && screen <= 6 && !compactLayout)
	{
	    graphics.setColor(200, 200, 0);
	    graphics.setFont(GameCanvas.largeFont);
	    int titleRow = difficulty;
	    if (titleRow == 1)
		titleRow = 4;
	    else if (titleRow == 4)
		titleRow = 1;
	    graphics.drawString(GameData.textBlocks[0][titleRow - 1], centerX, 7,
		    Graphics.TOP | Graphics.HCENTER);
	}
	if (screen == 0)
	{
            gameScreen.drawViruses(graphics);
            gameScreen.drawVirus(graphics, boardX, boardY, 0, menuVirusFrame);
            graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	graphics.setFont(GameCanvas.smallFont);
	String highlightText = "";
	// a table that could not be loaded is shown without rows
	for (int currentRow = 0; GameData.textBlocks[screen] != null
		&& currentRow < GameData.textBlocks[screen].length; currentRow++)
	{
	    // Only screens 0 and 1 highlight a row; the table and help screens draw every row alike.
	    boolean highlighted = currentRow == selectedRow && screen < 2;
	    StringBuffer buffer = new StringBuffer().append(
		    GameData.textBlocks[screen][currentRow]);
	    if (screen == 1)
	    {
		// Row 3 shows the sound state and row 4 the volume number.
		if (currentRow + 1 == 4)
		    if (soundEnabled)
			buffer.append(GameData.textBlocks[8][0]);
		    else
			buffer.append(GameData.textBlocks[8][1]);
		if (currentRow + 1 == 5)
		    buffer.append(Integer.toString(volumeLevel)); // Vol
	    }

	    // Row 0 and row 6 use alternate text depending on whether a game is running.
	    if (screen == 1 && currentRow == 0 && gameScreen.isRunning())
	    {
		buffer = new StringBuffer(
			GameData.textBlocks[GameData.textBlocks.length - 1][4]);
	    }
	    if (screen == 1 && currentRow == 6 && !gameScreen.isRunning())
	    {
		buffer = new StringBuffer(
			GameData.textBlocks[GameData.textBlocks.length - 1][2]);
	    }
	    String rowText = buffer.toString();
	    int y = 200;
	    if (screen < 8)
	    {
		y = rowLayout[screen][0] + currentRow
			* rowLayout[screen][1];
	    }
	    // The selected row is only remembered here and drawn after the loop, so its bar lies over
	    // its neighbours.
	    if (highlighted)
	    {
		highlightY = y;
		highlightText = rowText;
	    }
	    else
	    {
		graphics.setColor(100, 150, 100);
		if (screen <= 1)
		{
		    // padding is half the spare space per row, minus 1. Background boxes are drawn only
		    // when it is positive.
		    int padding = (rowLayout[screen][1] - GameCanvas.smallFontHeight >> 1) - 1;
		    if (padding > 0)
		    {

			// Example: width 176 gives margin 22 and bar 132; if menuTextWidth is 150, margin
			// becomes (176 - 170) / 2 = 3.
			int marg = screenWidth >> 3; // margin
			// Narrows the side margin so the bar stays at least menuTextWidth + 20 wide, never
			// below 0.
			if (GameScreen.screenWidth - 2 * marg < menuTextWidth)
				marg = (GameScreen.screenWidth - menuTextWidth - 20) / 2;
			if (marg < 0)
				marg = 0;
			graphics.setColor(32, 100, 32);
			graphics.fillRoundRect(marg, y - padding,
				GameScreen.screenWidth - (marg << 1),
				GameCanvas.smallFontHeight + (padding << 1), 10, 10);
			graphics.setColor(0x40, 0x96, 0x40);
			graphics.fillRoundRect(marg + 4, y,
				GameScreen.screenWidth - ((marg + 4) << 1), GameCanvas.smallFontHeight, 10,
				10);
			graphics.setColor(200, 200, 200);
		    }
		    else
			graphics.setColor(100, 150, 100);
		}
		if (screen == 6)
		{
		    // Each row shows rank and name on the left and the score right-aligned.
		    graphics.drawString(Long.toString(currentRow + 1)
			    + ". " + rowText, tableInset, y,
			    Graphics.TOP | Graphics.LEFT);
		    // this mode stores times, shown formatted
		    if (difficulty == 4)
			graphics.drawString(
				GameData.formatTime(scores[currentRow]),
				GameScreen.screenWidth - tableInset,
				y,
				Graphics.TOP | Graphics.RIGHT);
		    else
			graphics.drawString(Long.toString(scores[currentRow]),
				GameScreen.screenWidth - tableInset, y,
				Graphics.TOP | Graphics.RIGHT);
		}
		else
		{
		    graphics.drawString(rowText, centerX, y, Graphics.TOP
			    | Graphics.HCENTER);
		}
		if (highlighted)
		    graphics.setFont(GameCanvas.smallFont);
	    }
	}

	if (highlightY != -1)
	{
	    // Three nested rounded boxes form the bar; a negative outer padding becomes 1 and a
	    // negative inner one becomes 0.
	    int top = highlightY - 4;
	    int spacing = rowLayout[screen][1];
	    graphics.setFont(GameCanvas.largeFont);
	    int outer = spacing - GameCanvas.largeFontHeight >> 1;
	    int inner = spacing - GameCanvas.largeFontHeight >> 1 - GameCanvas.largeFontHeight >> 1;
	    if (outer < 0)
		outer = 1;
	    if (inner < 0)
		inner = 0;
	    int p = 0;
	    // Colours brighten with animFrame: at 0 the boxes are black with blue text, and at 7 the
	    // red part reaches 224.
	    graphics.setColor(animFrame << 5, animFrame << 2, 0);
	    graphics.fillRoundRect(p, top - outer, GameScreen.screenWidth - 2 * p,
		    GameCanvas.largeFontHeight + (outer << 1), 10, 10);
	    graphics.setColor(animFrame << 5, animFrame << 3, 0);
	    graphics.fillRoundRect(p + 2, top - inner, GameScreen.screenWidth - 2 * (p + 2),
		    GameCanvas.largeFontHeight + (inner << 1), 10, 10);
	    graphics.setColor(animFrame << 5, animFrame << 4, 0);
	    graphics.fillRoundRect(p + 4, top, GameScreen.screenWidth - 2 * (p + 4),
		    GameCanvas.largeFontHeight, 10, 10);
	    graphics.setColor(animFrame << 5, animFrame << 5, 255);
	    graphics.drawString(highlightText, centerX, top, Graphics.TOP
		    | Graphics.HCENTER);
	}
	if (state == 62)
	    tablePainted = true;
	// Hints in the bottom corners for name entry.
	if (state == 62 && !compactLayout)
	{
	    graphics.setColor(200, 200, 200);
	    graphics.drawString(
		    GameData.textBlocks[GameData.textBlocks.length - 1][5], 3,
		    GameScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
	    graphics.drawString(
		    GameData.textBlocks[GameData.textBlocks.length - 1][6],
		    GameScreen.screenWidth, GameScreen.screenHeight - 1, Graphics.BOTTOM
			    | Graphics.RIGHT);
	}
    }

    /**
     * Puts score at the first row it beats, where lower beats for difficulty 4 and higher for the
     * others, shifting later rows down and dropping the last one. For example, scores 50, 40, 30
     * with 45 give 50, 45, 40 and an empty name at row 1. A tie does not beat, so the new entry
     * goes after equal scores. Returns false when nothing was beaten.
     */
    private boolean insertScore(int score)
    {
	// a mode whose table could not be loaded has nothing to beat
	if (scores == null || GameData.textBlocks[6] == null)
	    return false;
	for (int i = 0; i < scores.length; i++)
	{
	    if (difficulty == 4) // lower is better in this mode
	    {
		if (score < scores[i])
		{
		    for (int j = scores.length - 2; j >= i; j--)
		    {
			scores[j + 1] = scores[j];
			GameData.textBlocks[6][j + 1] = GameData.textBlocks[6][j];
		    }

		    scores[i] = score;
		    GameData.textBlocks[6][i] = "";
		    newEntryIndex = i;
		    return true;
		}
	    }
	    else if (score > scores[i])
	    {
		for (int j = scores.length - 2; j >= i; j--)
		{
		    scores[j + 1] = scores[j];
		    GameData.textBlocks[6][j + 1] = GameData.textBlocks[6][j];
		}

		scores[i] = score;
		GameData.textBlocks[6][i] = "";
		newEntryIndex = i;
		return true;
	    }
	}

	return false;
    }

    /**
     * Called once per tick; it drives the cursor blink, input timing, saving and ranking, while
     * paint only draws.
     */
    public void update()
    {
	blinkTimer++;
	if (GameData.isActive())
	{
	    GameData.commitIfTimedOut();
	}
	if (state == 64)
	{
	    // Saves under the name of the chosen mode, then shows the table.
	    GameData.saveHighscore(GameData.modeNames[difficulty - 1],
		    GameData.textBlocks[6], scores);
	    state = 65;
	}
	// The game result is ranked once: state leaves 62 here and returns only after input has
	// started.
	if (state == 62 && !GameData.isActive())
	{
	    scores = GameData.loadHighscoreScores(difficulty - 1);
	    GameData.textBlocks[6] = GameData.loadHighscoreNames(difficulty - 1);
	    if (insertScore(gameScreen.getScoreValue()))
	    {
		state = 101;
	    }
	    else
	    {
		state = 102;
	    }
	    transitionDeadline = System.currentTimeMillis() + 1000L;
	}
	// Caps the fade at 7 so the colour shifts in paint stay in range.
	if (animFrame < 7)
	{
	    animFrame++;
	}
	// Menu viruses move only while screen 0 is current.
	int screen = state / 10;
	if (screen != 0)
	    return;

	{
	    gameScreen.updateShot();
	    gameScreen.moveViruses();
	    menuVirusFrame = gameScreen.advanceFrame(0, menuVirusFrame);
	}
    }
}
