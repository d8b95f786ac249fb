import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main screen and all game state. The loop thread ticks the logic, then draws the scene into
 * an off-screen image that paint only copies, so animations (which step as they are drawn) move
 * with the logic. State and logic are static.
 */
public final class Game extends Canvas implements Runnable
{
	// Screens: 0 splash, 1 main menu, 2 result, 11 match, 14 catch, 15 dance, 45 paused.
	static int gameState;
	// 0 quick match, 1 tour, 3 tutorial
	static int gameMode;
	// set while paused: animations hold
	static boolean dirty;
	static int pausedState;
	static int keyState;
	static int keyPressed;
	// keys pressed since the last tick; they become keyPressed for one tick
	static int newKeys;
	static int frameCounter2;
	static Random random = new Random();
	static SaveFile splash;
	static int loadStep;
	static Image screen;
	static String[][] stringTable = new String[1][0];

	// sprite sets: 0 players, 1 ball, 2 effects, 3 shadows, 4 balloons, 5 icons, 6 catch pose
	static Sprite[] animations = new Sprite[7];
	static Sprite[] bonusLayers = new Sprite[2]; // heads
	static Sprite[] enemyLayers = new Sprite[2]; // body overlays
	static Sprite buttonLayer; // shadows (set 3)
	static Sprite counterFont; // icons (set 5)
	// the sounds that Kart queues
	static final int[] SOUNDS = {8, 12, 17, 18, 21, 22, 23, 24, 25, 26};
	static final String[] SPRITE_FILES = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "h0", "h1", "b0", "b1"};

	static Kart[] actors = new Kart[4];
	static Track ball;
	static Track[] effects = new Track[8];

	// Menu
	static int[] menuItems;
	static int menuCursor;
	static int menuDifficulty;
	static boolean hasSave = true;

	// Per character: 0, special (0/3 spike, 1 receive, 2 block, 4 none), palette, head sprite, head
	// palette, body sprite, body palette, 0, 0, win pose, lose pose.
	static byte[][] playerStats = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 1, 1, 1, 1, 0, 1, 0, 0, 1, 1},
		{0, 2, 2, 0, 2, 1, 2, 0, 0, 2, 2},
		{0, 3, 0, 1, 0, 1, 0, 0, 0, 1, 0},
		{0, 4, 1, 0, 1, 0, 2, 0, 0, 0, 2},
		{0, 0, 2, 1, 2, 1, 1, 0, 0, 2, 1}};
	// power, speed, reach, skill 0..100 at character * 4: tour, then the other modes
	static int[] tourStats = {50, 50, 50, 40, 40, 50, 50, 40, 50, 40, 50, 45, 45, 45, 45, 50, 55, 55, 35, 35, 40, 40, 60, 45};
	static int[] matchStats = {60, 60, 50, 50, 50, 70, 60, 50, 70, 50, 60, 55, 55, 55, 55, 60, 65, 65, 45, 45, 50, 50, 70, 55};
	// Base/slope pairs per level 0..2: tip chances by column (3) and after a set, block modes 1..3,
	// counter chances by level, the chance of a straight spike.
	static int[][] tipTable = {{40, 20, 30, 20, 10, 10, 20, 20}, {50, 20, 40, 20, 15, 10, 30, 20}, {60, 20, 50, 20, 20, 10, 40, 20}};
	static int[][] blockTable = {{20, 20, 15, 15, 10, 10}, {30, 20, 20, 15, 10, 10}, {40, 20, 25, 10, 10, 5}};
	static int[][] counterTable = {{0, 5, 5, 10, 5, 10, 10, 10}, {5, 5, 10, 10, 10, 10, 15, 10}, {10, 5, 15, 10, 15, 10, 20, 10}};
	static int[][] nudgeTable = {{60, 20}, {50, 20}, {40, 20}};
	// one level: slot 1's blocks, column and row picks, slot 2's columns and rows, the in/out flip
	static int[] rookieBlockTable = {20, 20, 15, 15, 10, 10};
	static int[] columnTable = {50, 20, 50, 0, 50, 20};
	static int[] rowTable = {50, 20, 50, 0, 50, 20};
	static int[] slot2ColumnTable = {50, 20, 50, 0};
	static int[] slot2RowTable = {50, 20, 60, 10, 80, 10, 50, 20};
	static int[] flipTable = {20, 30};
	// failure chance (of 128) after a hard serve, four per level: +1 jump serve, +2 team 1
	static int[] serveMissTable = {10, 15, 5, 8, 15, 20, 8, 12, 20, 25, 12, 16};
	// Hand offsets by action - 4: serve, jump serve, pass, set, spike, dives back, +z, forward, -z.
	// The spike's (tune): contact 8500 high and 1500 ahead lets more spikes land in; below 8500
	// the computers' spikes (no jump) go into the net.
	static int[] handOffsets = {600, 600, 700, 300, 1500, -1500, 0, 1500, 0};
	static short[] handHeights = {9500, 10500, 2500, 6500, 8500, 400, 400, 400, 400};
	static short[] diveDepths = {0, 1500, 0, -1500};

	// Match state that Kart reads and writes
	static int subState; // 0 serve, 1 rally, 2 point over
	static int servingTeam;
	static int[] servers = new int[2]; // each team's server slot
	static int serveState;
	static int frameTimer; // the person's serve: 0 standing, 1 jump
	static int touchCount;
	static int lastToucher;
	static int playingSide;
	static int reboundHeight;
	static boolean cameraLocked;
	static boolean hasStarted;
	static boolean autoPlay;
	static int claimWindow;
	static int lastHitType;
	static int lastHitter;
	static int classLevel; // serve power gauge 0..10
	static int bonusLevel; // serve accuracy gauge 0..12, 6 perfect
	static int gaugeStep = 1;
	static int cursorX2; // serve aim x and z
	static int cursorY3;
	static int cursorY;
	static boolean isReady;
	static boolean isAlt;
	static boolean serveTipShown;
	static boolean reversed;
	static boolean inTransition;
	static int holdTimer;
	static int messageIndex;
	static int impactType;
	static int lockFrame;
	static int cameraX = -162;
	static int markY;
	static int flashTimer;
	static int superTimer;
	static int lastEvent;
	static int spikeTips;
	static int setTips;
	static int[] target = new int[2];
	static int[] score = new int[2];
	static int pointTimer;
	static int pointWinner;
	static final int WIN_POINTS = 7; // tune
	static int scrollText = -1;
	static int scrollX;
	static int bannerText = -1;
	static int bannerTimer;
	static String[] resultLines = new String[0];
	static int resultNext; // 0 menu, 1 next tour match
	// Tour
	static int difficulty;
	static int tourProgress;
	static boolean quickMatch;
	static int tourSpikeSkill;
	static int tourBlockSkill;
	static int tourReceiveSkill;
	// Tutorial
	static int pageIndex;
	static int tutorialHits;
	static int menuStyle;
	static int cursorIndex2;
	static int baseY;
	static int fadeColorIndex;
	static int idleTimer;
	static boolean blinkOn;
	static int lessonsDone;
	static int feedTimer;
	// Catch
	static int introTimer;
	static int catchColor;
	static int subFrame;
	static int catchStreak;
	static int lives;
	static boolean gameOver;
	// Dance
	static int[] counts = new int[17];
	static int barClock;
	static int endTimer; // the leader's move animation, 22..26
	static int counterA; // this tick's frameCounter2
	static int counterB; // counterA at the last judgement
	static int counterC; // ticks into the routine, the replayKeys index
	static int counterD; // judgements since the last Great or Perfect
	static int timerA; // ticks left for the grade word in message
	static int timerB; // keys pressed
	static int comboIndex;
	static boolean flagE; // the key at counts[10] or counts[16] is judged
	static boolean warningShown; // a Miss or a wrong key
	static boolean replaying;
	static byte[] replayKeys = new byte[1];
	static String message = "";
	// Written by Kart and read by nothing that a job needs.
	static int spellId;
	static int formation;
	static boolean rallyFlag;
	static int previewSlot;
	static int spawnY;
	static boolean dirty2;
	static int superFrame;
	static boolean crashed;
	static boolean reverseSpin;
	static int spinTicks;

	public Game()
	{
		setFullScreenMode(true);
		screen = Image.createImage(240, 320);
		new Thread(new Loader()).start();
		new Thread(this).start();
	}

	public void run()
	{
		splash = new SaveFile();
		try
		{
			if (splash.introPlayer != null)
				splash.introPlayer.start();
		} catch (Exception e)
		{
		}
		Graphics g = screen.getGraphics();
		while (GloftBEVO.instance != null)
		{
			long start = System.currentTimeMillis();
			tick();
			draw(g);
			repaint();
			try
			{
				Thread.sleep(Math.max(1, 70 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e)
			{
			}
		}
		Loader.running = false;
	}

	protected void paint(Graphics g)
	{
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode)
	{
		int bits = keyBits(keyCode);
		keyState |= bits;
		addKeys(bits);
	}

	// Key events arrive on another thread: the hand-over to the tick loses none.
	static synchronized void addKeys(int bits)
	{
		newKeys |= bits;
	}

	static synchronized int takeKeys()
	{
		int keys = newKeys;
		newKeys = 0;
		return keys;
	}

	protected void keyReleased(int keyCode)
	{
		keyState &= ~keyBits(keyCode);
	}

	// digit n gives bit 1 << n; UP 0x400, DOWN 0x800, LEFT 0x1000, RIGHT 0x2000, FIRE 0x4000
	private int keyBits(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << keyCode - KEY_NUM0;
		try
		{
			switch (getGameAction(keyCode))
			{
				case UP:
					return 0x400;
				case DOWN:
					return 0x800;
				case LEFT:
					return 0x1000;
				case RIGHT:
					return 0x2000;
				case FIRE:
					return 0x4000;
				default:
					return 0;
			}
		} catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	protected void hideNotify()
	{
		if (gameState != 45 && gameState != 0)
		{
			pausedState = gameState;
			gameState = 45;
			dirty = true;
		}
	}

	// ---------------------------------------------------------------- the tick

	static void tick()
	{
		keyPressed = takeKeys();
		switch (gameState)
		{
			case 0:
				tickSplash();
				break;
			case 1:
				tickMenu();
				break;
			case 2:
				if (resultNext == 2 && (keyPressed & 0xd04) != 0)
					cursorIndex2 ^= 1;
				if ((keyPressed & 0x4020) != 0)
					leaveResult();
				break;
			case 11:
				tickMatch();
				break;
			case 14:
				tickCatch();
				break;
			case 15:
				tickDance();
				break;
			case 45:
				if ((keyPressed & 0x4020) != 0)
				{
					gameState = pausedState;
					dirty = false;
				}
				break;
			default:
				break;
		}
		keyPressed = 0;
	}

	static void draw(Graphics g)
	{
		Sprite.g = g;
		int state = gameState == 45 ? pausedState : gameState;
		switch (state)
		{
			case 0:
				drawSplash(g);
				break;
			case 1:
				drawMenu(g);
				break;
			case 2:
				fill(g, 0x204060, 0, 0, 240, 320);
				for (int i = 0; i < resultLines.length; i++)
					text(g, resultLines[i], 120, 110 + i * 20, 0xffffff);
				// after a dance: Replay or Menu
				for (int i = 0; resultNext == 2 && i < 2; i++)
				{
					if (cursorIndex2 == i)
						fill(g, 0x000000, 70, 200 + i * 24, 100, 22);
					text(g, str(62 + i), 120, 202 + i * 24, cursorIndex2 == i ? 0xffff00 : 0xffffff);
				}
				text(g, str(29), 120, 280, 0xffff00);
				break;
			case 11:
				drawMatch(g);
				break;
			case 14:
			case 15:
				drawSideView(g);
				break;
			default:
				break;
		}
		if (gameState == 45)
		{
			fill(g, 0, 0, 140, 240, 40);
			text(g, str(30), 120, 152, 0xffffff);
		}
	}

	// ---------------------------------------------------------------- splash and loading

	static void tickSplash()
	{
		// one load per tick, so the bar can follow: strings, sounds, then the sprite files
		try
		{
			if (loadStep == 0)
				loadStrings();
			else if (loadStep == 1)
				loadSounds();
			else if (loadStep < 2 + SPRITE_FILES.length)
				loadSprite(loadStep - 2);
		} catch (Exception e)
		{
			System.out.println("load step " + loadStep + " failed: " + e);
		}
		loadStep++;
		splash.progress = Math.min(100, loadStep * 100 / (2 + SPRITE_FILES.length));
		// the logo stays a moment after the bar is full
		if (loadStep >= SPRITE_FILES.length + 12)
		{
			checkMoreGames();
			openMenu();
		}
	}

	static void loadStrings() throws java.io.IOException
	{
		String all = new String(readResource("/strings.txt"), "UTF-8");
		java.util.Vector lines = new java.util.Vector();
		int from = 0;
		for (int i = 0; i <= all.length(); i++)
			if (i == all.length() || all.charAt(i) == '\n')
			{
				lines.addElement(all.substring(from, i).trim());
				from = i + 1;
			}
		stringTable[0] = new String[lines.size()];
		lines.copyInto(stringTable[0]);
	}

	static void loadSounds() throws java.io.IOException
	{
		Loader.soundData = new byte[29][];
		for (int i = 0; i < SOUNDS.length; i++)
			Loader.soundData[SOUNDS[i]] = readResource("/" + SOUNDS[i] + ".mid");
	}

	static void loadSprite(int i) throws java.io.IOException
	{
		Sprite sprite = new Sprite(SPRITE_FILES[i]);
		if (i < 7)
			animations[i] = sprite;
		else if (i < 9)
			bonusLayers[i - 7] = sprite;
		else
			enemyLayers[i - 9] = sprite;
		buttonLayer = animations[3];
		counterFont = animations[5];
		Kart.showOverlay = enemyLayers[0] != null && enemyLayers[1] != null;
	}

	static byte[] readResource(String name) throws java.io.IOException
	{
		InputStream in = "a".getClass().getResourceAsStream(name);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	static void drawSplash(Graphics g)
	{
		fill(g, 0xffffff, 0, 0, 240, 320);
		if (splash.backImage != null)
			g.drawImage(splash.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (splash.logoImage != null)
			g.drawImage(splash.logoImage, 120, splash.buttonHeight, Graphics.HCENTER | Graphics.BOTTOM);
		// the bar: barWidth wide, barHeight above the bottom, with a marker at its filled end
		int x = 120 - splash.barWidth / 2, y = 320 - splash.barHeight;
		g.setColor(0x000000);
		g.drawRect(x, y, splash.barWidth, 8);
		fill(g, 0x20a020, x + 1, y + 1, (splash.barWidth - 1) * splash.progress / 100, 7);
		fill(g, 0xf0a000, x + (splash.barWidth - 1) * splash.progress / 100 - 2, y - 3, 4, 14);
	}

	// ---------------------------------------------------------------- main menu

	// The first JAD key of Config.urlKeys that is set enables More games.
	static void checkMoreGames()
	{
		for (int i = 0; i < Config.urlKeys.length && !Config.loaded; i++)
		{
			String value = GloftBEVO.instance.getAppProperty(Config.urlKeys[i]);
			if (Config.isEnabledSetting(value, false))
			{
				Config.selectedUrl = value.trim();
				Config.selectedIndex = i;
				Config.loaded = true;
			}
		}
	}

	static void openMenu()
	{
		// item n shows string n: Quick match, Tour, Tutorial, Catch, Dance, Difficulty, Vibration,
		// More games, Exit
		menuItems = Config.loaded ? new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8} : new int[] {0, 1, 2, 3, 4, 5, 6, 8};
		menuCursor = 0;
		gameState = 1;
	}

	static void tickMenu()
	{
		if ((keyPressed & 0x404) != 0)
			menuCursor = (menuCursor + menuItems.length - 1) % menuItems.length;
		if ((keyPressed & 0x900) != 0)
			menuCursor = (menuCursor + 1) % menuItems.length;
		if ((keyPressed & 0x4020) == 0)
			return;
		switch (menuItems[menuCursor])
		{
			case 0:
				startMatch(0);
				break;
			case 1:
				startTour();
				break;
			case 2:
				startTutorial();
				break;
			case 3:
				startCatch();
				break;
			case 4:
				startDance(false);
				break;
			case 5:
				menuDifficulty = (menuDifficulty + 1) % 3;
				break;
			case 6:
				hasSave = !hasSave;
				break;
			case 7:
				try
				{
					GloftBEVO.instance.platformRequest(Config.selectedUrl);
				} catch (Exception e)
				{
				}
				break;
			case 8:
				GloftBEVO.instance.destroyApp(true);
				break;
			default:
				break;
		}
	}

	static void drawMenu(Graphics g)
	{
		fill(g, 0x60b0f0, 0, 0, 240, 160);
		fill(g, 0xf0d890, 0, 160, 240, 160);
		for (int i = 0; i < menuItems.length; i++)
		{
			int item = menuItems[i];
			String label = str(item);
			if (item == 5)
				label += ": " + str(14 + menuDifficulty);
			if (item == 6)
				label += ": " + str(hasSave ? 17 : 19);
			if (i == menuCursor)
				fill(g, 0x204060, 30, 52 + i * 26, 180, 22);
			text(g, label, 120, 55 + i * 26, i == menuCursor ? 0xffff00 : 0x000000);
		}
	}

	// ---------------------------------------------------------------- the match

	static void startTour()
	{
		difficulty = 0;
		tourSpikeSkill = 0;
		tourReceiveSkill = -1;
		tourBlockSkill = -1;
		startMatch(1);
	}

	static void startMatch(int mode)
	{
		gameMode = mode;
		quickMatch = mode == 0;
		if (mode == 1)
			tourProgress = 26 * difficulty;
		// distinct characters; the tour's player is character 0
		int[] chosen = new int[4];
		for (int slot = 0; slot < 4; slot++)
		{
			boolean taken;
			do
			{
				chosen[slot] = mode == 1 && slot == 0 ? 0 : randomInt(mode == 1 ? 1 : 0, 5);
				taken = false;
				for (int j = 0; j < slot; j++)
					taken |= chosen[j] == chosen[slot];
			} while (taken);
			actors[slot] = new Kart(slot, 0);
			actors[slot].setCharacter(chosen[slot]);
		}
		ball = new Track(1);
		effects = new Track[8];
		score[0] = score[1] = 0;
		servingTeam = 0;
		servers[0] = 0;
		servers[1] = 3;
		spikeTips = setTips = 0;
		serveTipShown = false;
		scrollText = -1;
		gameState = 11;
		startPoint();
	}

	// Everyone back in place, the server at the back with the ball in hand.
	static void startPoint()
	{
		for (int slot = 0; slot < 4; slot++)
		{
			Kart a = actors[slot];
			int side = a.trackIndex == 0 ? -1 : 1;
			a.resetNavigation();
			a.spriteSet = 0;
			a.posY = 0;
			a.recoverTimer = 0;
			a.stunned = false;
			a.paused = false;
			if (slot == servers[servingTeam])
				a.setupPoint(23000 * side, 6592, 2, a.trackIndex, 0);
			else
				a.setupPoint(9536 * side, (slot & 1) == 0 ? 3733 : 9449, 0, a.trackIndex, 2);
		}
		subState = 0;
		serveState = 0;
		frameTimer = 0;
		touchCount = 0;
		lastToucher = -1;
		playingSide = 1 - servingTeam;
		reboundHeight = 0;
		cameraLocked = hasStarted = false;
		autoPlay = true;
		claimWindow = 6; // tune
		lastHitType = 0;
		lastEvent = -1;
		bannerTimer = 0;
		isReady = isAlt = reversed = inTransition = false;
		holdTimer = 0;
		Track b = ball;
		b.velX = b.velY = b.velZ = 0;
		b.inPlay = b.deflected = b.netTouch = false;
		b.owner = -1;
		b.lastTick = 0;
		b.tick = b.airTime = b.flightStage = -1;
		b.hitPower = 206;
		b.setAnim(0, 0);
		b.paused = false;
		b.points[4][0] = -23000 * (1 - 2 * servingTeam);
		b.points[4][1] = 6592;
		// the camera starts at the server's end
		cameraX = servingTeam == 0 ? -14 : -310;
	}

	static void tickMatch()
	{
		frameCounter2++;
		if (bannerTimer > 0)
			bannerTimer--;
		if (gameMode == 3 && !tickTutorial())
			return;
		if (inTransition)
		{
			// the scene holds while the banner names the special or the block
			if (holdTimer == 0)
			{
				holdTimer = 15;
				pauseScene(true);
			} else if (--holdTimer == 0)
			{
				inTransition = false;
				pauseScene(false);
				messageIndex = 0;
				impactType = 0;
			}
		} else if (subState == 2)
		{
			if (--pointTimer == 0)
			{
				if (score[pointWinner] >= WIN_POINTS)
					endMatch(pointWinner == 0);
				else
					startPoint();
				return;
			}
		} else
		{
			if (subState == 0)
				tickServe();
			else
				tickRally();
			for (int i = 0; i < 4; i++)
				actors[i].updateAI();
			// a spike special has no hold: its banner names it
			if (lastEvent == 0 || lastEvent == 3)
			{
				startBanner(66);
				lastEvent = -1;
			}
		}
		for (int i = 0; i < 4; i++)
			actors[i].updateFrame();
		ball.updateFrame();
		for (int i = 0; i < effects.length; i++)
			if (effects[i] != null)
				effects[i].updateFrame();
		// the camera follows the ball, or the aim cross while the person aims a serve
		int aim = -162 - ((serveState == 3 && subState == 0 ? cursorX2 : ball.posX) * 179 >> 14);
		aim = aim < -310 ? -310 : aim > -14 ? -14 : aim;
		cameraX += (aim - cameraX) / 4;
	}

	static void pauseScene(boolean paused)
	{
		for (int i = 0; i < 4; i++)
			actors[i].paused = paused;
		ball.paused = paused;
	}

	static void tickServe()
	{
		Kart server = actors[servers[servingTeam]];
		// the ball waits in the server's hand, tossed up as the serve starts
		ball.setPosition(server.posX - (server.posX > 0 ? 600 : -600), 4000 + (serveState == 10 ? server.frame * 500 : 0), server.posZ);
		if (server.slot != 0)
		{
			if (serveState == 0)
			{
				serveState = 1;
				server.recoverTimer = 15;
			} else if (serveState == 2 && server.targetPos == null)
			{
				serveState = 4;
				server.recoverTimer = 8;
			}
		} else if (serveState == 5)
		{
			classLevel = swing(classLevel, 10);
		} else if (serveState == 6)
		{
			bonusLevel = swing(bonusLevel, 12);
		}
	}

	static int swing(int value, int top)
	{
		value += gaugeStep;
		if (value <= 0 || value >= top)
			gaugeStep = -gaugeStep;
		return value < 0 ? 0 : value > top ? top : value;
	}

	// The person's serve, one step per press: type, walk, aim, power, accuracy, serve.
	static void advanceServe()
	{
		switch (serveState)
		{
			case 0:
				serveState = 2;
				break;
			case 2:
				serveState = 3;
				cursorX2 = 12000;
				cursorY3 = 6592;
				break;
			case 3:
				serveState = 5;
				classLevel = 0;
				gaugeStep = 1;
				break;
			case 5:
				serveState = 6;
				bonusLevel = 0;
				gaugeStep = 1;
				break;
			case 6:
				actors[servers[servingTeam]].setAction(frameTimer == 1 ? 5 : 4);
				serveState = 10;
				break;
			default:
				break;
		}
	}

	static void tickRally()
	{
		Track b = ball;
		if (!b.inPlay)
			return;
		boolean held = b.lastTick > 0;
		b.update();
		// the net sends back a ball that crosses x = 0 below its top
		if (b.prevPos[0] != 0 && b.prevPos[0] < 0 != b.posX < 0)
		{
			int[] cross = new int[3];
			Track.intersectX(cross, b.prevPos, new int[] {b.posX, b.posY, b.posZ}, 0);
			if (cross[1] < 7552)
			{
				b.posX = b.prevPos[0];
				b.velX = -b.velX / 2;
				b.deflected = true;
				b.simulate(false);
			}
		}
		int contact = held ? b.lastTick : b.tick;
		int air = held ? -1 : b.airTime;
		int stage = held ? -1 : b.flightStage;
		// block and lead numbers: tune
		if (contact == 7)
			dispatch(3);
		if (contact == 3)
			dispatch(8);
		if (contact == 1)
			dispatch(9);
		if (contact == 0)
		{
			dispatch(7);
			dispatch(10);
		}
		if (air == 4)
		{
			dispatch(0);
			dispatch(2);
		}
		if (air == 0)
		{
			dispatch(4);
			dispatch(6);
		}
		if (stage == 3)
			dispatch(1);
		if (stage == 1)
			dispatch(5);
		if (b.inPlay && b.posY <= 0)
			ballLanded();
	}

	static void dispatch(int event)
	{
		for (int i = 0; i < 4; i++)
			actors[i].dispatchEvent(event);
	}

	// In court the side it lands on loses the point; out, the last hitter's team does.
	static void ballLanded()
	{
		Track b = ball;
		// it lands where its flight met the sand, between the last two positions
		int[] at = new int[3];
		Track.intersect(at, b.prevPos, new int[] {b.posX, b.posY, b.posZ}, 1, 0);
		b.setPosition(at[0], 0, at[2]);
		b.inPlay = false;
		if (hasStarted)
			b.cancelSpecial();
		if (gameMode == 3)
		{
			// the tutorial keeps no score: the scene starts again
			goToPage(pageIndex, false);
			return;
		}
		int loser = Track.isInCourt(b.posX, b.posZ) ? b.posX > 0 ? 1 : 0 : actors[lastHitter].trackIndex;
		pointWinner = 1 - loser;
		score[pointWinner]++;
		for (int i = 0; i < 4; i++)
		{
			actors[i].targetPos = null;
			actors[i].setAction(actors[i].trackIndex == pointWinner ? 12 : 13);
		}
		// a side-out hands the serve to the winners' other player
		if (pointWinner != servingTeam)
		{
			servingTeam = pointWinner;
			servers[pointWinner] ^= 1;
		}
		subState = 2;
		pointTimer = 30;
	}

	static void endMatch(boolean won)
	{
		resultNext = 0;
		if (gameMode == 1)
		{
			if (won && difficulty < 2)
			{
				resultLines = new String[] {str(27), score[0] + " - " + score[1], str(32) + " " + (difficulty + 2)};
				resultNext = 1;
			} else
			{
				resultLines = new String[] {str(won ? 33 : 34), score[0] + " - " + score[1]};
			}
		} else
		{
			resultLines = new String[] {str(won ? 27 : 28), score[0] + " - " + score[1]};
		}
		gameState = 2;
	}

	static void leaveResult()
	{
		if (resultNext == 2 && cursorIndex2 == 0)
		{
			startDance(true);
			return;
		}
		if (resultNext == 1)
		{
			// the next tour match, with the special that the win brings
			difficulty++;
			if (difficulty == 1)
				tourReceiveSkill = 1;
			else
				tourBlockSkill = 2;
			startMatch(1);
			return;
		}
		openMenu();
	}

	// ---------------------------------------------------------------- the tutorial

	static void startTutorial()
	{
		tourSpikeSkill = 0;
		tourBlockSkill = tourReceiveSkill = -1;
		lessonsDone = 0;
		startMatch(3);
		goToPage(0, true);
	}

	// Text pages 0, 1, 2, 4, 6, 8; practice pages 3 serve, 5 pass, 7 spike, 9 special.
	static void goToPage(int page, boolean fresh)
	{
		if (page >= 10)
		{
			openMenu();
			return;
		}
		if (fresh)
		{
			pageIndex = page;
			menuStyle = 0;
			cursorIndex2 = 0;
			tutorialHits = 0;
			idleTimer = 0;
			baseY = frameCounter2;
		}
		startPoint();
		// the pass, spike and special practices are fed; the serve starts as a point does
		if (page >= 5 && (page & 1) == 1)
		{
			actors[0].setupPoint(-9536, 6592, 0, 0, 2);
			subState = 1;
			feedTimer = 15;
		}
	}

	// The tutorial's part of the match tick; false while a text page holds the scene.
	static boolean tickTutorial()
	{
		idleTimer++;
		if ((frameCounter2 & 3) == 0)
			blinkOn = !blinkOn;
		if (pageIndex < 3 || (pageIndex & 1) == 0)
		{
			if (menuStyle == 1 && (keyPressed & 0xd04) != 0)
				cursorIndex2 ^= 1;
			if ((keyPressed & 0x4020) != 0)
			{
				goToPage(menuStyle == 1 && cursorIndex2 == 1 ? pageIndex + 1 : pageIndex + (menuStyle == 1 ? 2 : 1), true);
				keyPressed = 0;
			}
			return true;
		}
		// a practice that succeeds shows its lesson's page again with Next / Retry
		if (pageIndex == 3 && (lastHitType == 11 || lastHitType == 12) && ball.posX > 0 && !ball.deflected)
			lessonDone(0);
		else if (pageIndex > 5 && lastHitType == 4 && lastHitter == 0)
			lessonDone(pageIndex == 7 ? 2 : 3);
		else if (pageIndex > 3 && subState == 1 && !ball.inPlay && --feedTimer == 0)
			feed();
		return true;
	}

	static void lessonDone(int lesson)
	{
		markDone(lesson);
		pageIndex--;
		menuStyle = 1;
		cursorIndex2 = 0;
	}

	// A practice ball: over the net to the person (pass), or set to it by the teammate.
	static void feed()
	{
		Track b = ball;
		Kart me = actors[0], mate = actors[1];
		int[] v = new int[3];
		b.hitPower = 206;
		b.owner = -1;
		b.deflected = b.netTouch = false;
		playingSide = 0;
		if (pageIndex == 5)
		{
			// to where the person stands, kept well inside the court
			int x = Math.max(-15000, Math.min(-5000, me.posX)), z = Math.max(3500, Math.min(9500, me.posZ));
			b.setPosition(9536, 6000, z);
			b.aimAt(v, x, 0, z, 900);
			lastHitType = 1;
			lastHitter = 2;
			touchCount = 0;
			lastToucher = -1;
		} else
		{
			b.setPosition(mate.posX + 300, handHeights[3], mate.posZ);
			b.aimAt(v, -2878, 0, me.posZ, b.computeSpeed(-2878, me.posZ, 22));
			lastHitType = 7;
			lastHitter = 1;
			touchCount = 2;
			lastToucher = 0;
			isAlt = isReady = true;
			if (pageIndex == 9)
				me.hitCharge = 100;
		}
		b.setVelocity(v);
	}

	// ---------------------------------------------------------------- the mini-games

	// One player in a side view: introTimer 0 intro, 2 running, 1 over.
	static Kart soloPlayer(int x, int zone)
	{
		gameMode = 0;
		actors = new Kart[4];
		effects = new Track[8];
		Kart me = actors[0] = new Kart(0, 0);
		me.setCharacter(0);
		me.setupPoint(x, 6592, 0, 0, zone);
		me.setScreenPos(120, 230);
		introTimer = 0;
		frameCounter2 = 0;
		subFrame = 0;
		return me;
	}

	static void startCatch()
	{
		soloPlayer(10000, 3);
		cameraX = -310;
		lives = 3;
		catchStreak = 0;
		gameOver = false;
		catchColor = randomInt(0, 2);
		gameState = 14;
	}

	static void tickCatch()
	{
		Kart me = actors[0];
		if (introTimer != 2)
		{
			endOfIntro(str(54));
			return;
		}
		frameCounter2++;
		// the colour to catch changes now and then
		if (frameCounter2 % 200 == 0)
			catchColor = randomInt(0, 2);
		// thrown from the right, faster as the game goes on
		if (frameCounter2 % Math.max(12, 40 - frameCounter2 / 100) == 0)
			throwBall();
		for (int i = 0; i < effects.length; i++)
		{
			Track b = effects[i];
			if (b == null)
				continue;
			b.update();
			if (b.owner >= 0 && b.state != 5)
			{
				if (b.airTime == 3)
					actors[b.owner].handleEvent(0, b);
				if (b.airTime == 0)
					actors[b.owner].handleEvent(4, b);
			}
			// played or landed balls leave; a claim on a ball that landed unplayed is dropped
			if (b.posY <= 0 || b.posX < -2000)
			{
				if (b.owner >= 0 && b.state != 5)
					me.resetNavigation();
				effects[i] = null;
			}
		}
		me.updateAI();
		me.updateFrame();
		for (int i = 0; i < effects.length; i++)
			if (effects[i] != null)
				effects[i].updateFrame();
		if (gameOver)
			introTimer = 1;
	}

	static void throwBall()
	{
		for (int i = 0; i < effects.length; i++)
			if (effects[i] == null)
			{
				Track b = effects[i] = new Track(1);
				// half of them in the colour to catch
				b.palette = randomInt(0, 1) == 0 ? catchColor : randomInt(0, 2);
				b.hitPower = 120;
				b.setAnim(0, 0);
				int z = randomInt(3500, 11000);
				b.setPosition(26000, 4000, z);
				int[] v = new int[3];
				b.aimAt(v, randomInt(5000, 16000), 0, z, randomInt(500, 800));
				b.setVelocity(v);
				return;
			}
	}

	// Fire ends the intro; the end shows the score on the result screen after a moment.
	static void endOfIntro(String over)
	{
		if (introTimer == 0 && (keyPressed & 0x4020) != 0)
		{
			introTimer = 2;
			actors[0].updateFrame();
		} else if (introTimer == 1 && ++frameCounter2 % 30 == 0)
		{
			resultLines = new String[] {over, str(65) + " " + subFrame};
			resultNext = gameState == 15 && !replaying ? 2 : 0;
			cursorIndex2 = 0;
			gameState = 2;
		}
	}

	static void startDance(boolean replay)
	{
		Kart me = soloPlayer(12000, 2), leader = actors[1] = new Kart(1, 0);
		leader.setCharacter(1);
		leader.setupPoint(4000, 6592, 0, 0, 2);
		leader.setScreenPos(60, 230);
		cameraX = -255;
		Config.loadIntTable("/dance.bin", false);
		if (!replay)
			replayKeys = new byte[Config.values.length * 4 + 40];
		replaying = replay;
		counts = new int[17];
		barClock = counterC = counterD = timerA = timerB = 0;
		message = "";
		flagE = warningShown = false;
		endTimer = 22;
		me.setAnim(1, 0);
		leader.setAnim(1, 0);
		gameState = 15;
	}

	static void tickDance()
	{
		if (introTimer != 2)
		{
			if (replaying && introTimer == 0)
				introTimer = 2;
			endOfIntro(str(64));
			return;
		}
		frameCounter2++;
		counterA = frameCounter2;
		// the window moves up; every 4 ticks counts[1] takes the routine's next key
		for (int i = 16; i >= 2; i--)
			counts[i] = counts[i - 1];
		int beat = counterC >> 2;
		counts[1] = (counterC & 3) == 0 && beat < Config.values.length ? Config.values[beat] : 0;
		counts[0] = 0; // the accent key
		barClock = counterC & 63;
		// the leader dances each key as it reaches the perfect spot
		if (counts[13] != 0)
		{
			endTimer = 22 + (counts[13] - 1) % 5;
			actors[1].setPose(endTimer);
		}
		if (replaying)
			keyPressed &= ~0x3ff;
		for (int i = 0; i < 2; i++)
		{
			actors[i].updateItems();
			if (actors[i].animId < 0)
				actors[i].setAnim(1, 0);
		}
		if (timerA > 0 && --timerA == 0)
			message = "";
		counterC++;
		if (beat >= Config.values.length + 5)
			introTimer = 1;
	}

	static void drawSideView(Graphics g)
	{
		fill(g, 0x60b0f0, 0, 0, 240, 320);
		fill(g, 0xf0d890, 0, 180, 240, 140);
		if (introTimer == 2)
			for (int i = 0; i < 4; i++)
				if (actors[i] != null)
					actors[i].renderShadow(g);
		drawSorted(g, true);
		if (introTimer == 0)
			text(g, str(29), 120, 86, 0x000000);
		if (gameState == 14)
		{
			text(g, str(51) + " " + subFrame, 60, 4, 0x000000);
			text(g, str(52) + " " + lives, 180, 4, 0x000000);
			text(g, str(53) + " " + catchStreak, 45, 24, 0x000000);
			text(g, str(50), 145, 24, 0x000000);
			animations[1].setPalette(catchColor);
			animations[1].paintFrame(1, 222, 30, 0);
			return;
		}
		text(g, str(65) + " " + subFrame, 120, 4, 0x000000);
		// the keys to press move right; the perfect spot is 12..14, great 9..11
		fill(g, 0xffff60, 8 + 8 * 13, 40, 42, 20);
		fill(g, 0x40ff40, 8 + 11 * 13, 40, 39, 20);
		for (int i = 1; i < 17; i++)
			if (counts[i] != 0)
				text(g, "" + counts[i], 14 + (i - 1) * 13, 42, 0x000000);
		if (message.length() > 0)
			text(g, message, 120, 80, 0xff0000);
		if (introTimer == 0)
			text(g, str(60), 120, 110, 0x000000);
		// the bar clock; 0 is the accent key at the end of the bar
		fill(g, 0x000000, 20, 300, 200, 10);
		fill(g, 0x40ff40, 20 + 54 * 200 / 64, 300, 5 * 200 / 64, 10);
		fill(g, 0xff4040, 20 + barClock * 200 / 64, 296, 3, 18);
		text(g, str(61), 120, 276, 0x000000);
	}

	// ---------------------------------------------------------------- what Kart calls

	// uniform in a..b, both included
	static int randomInt(int a, int b)
	{
		return a + (random.nextInt() & 0x7fffffff) % (b - a + 1);
	}

	// integer square root by Newton's method from 1 << 15
	static int sqrtFixed(long v, int iterations)
	{
		if (v <= 0)
			return 0;
		long x = 1 << 15;
		for (int i = 0; i < iterations; i++)
			x = x + v / x >> 1;
		return (int) x;
	}

	static void queueLoad(int sound, int loops)
	{
		Loader.loopCount = loops;
		Loader.requestedSound = sound;
	}

	static void projectPoint(int[] out, int x, int y, int z)
	{
		out[0] = x * 179 >> 14;
		out[1] = (-(y + z) >> 7) * 179 >> 7;
	}

	static void offsetPoint(int[] out)
	{
		out[0] += cameraX + 282;
		out[1] += 320;
		// a shake while the camera is locked after a hard hit
		if (frameCounter2 < lockFrame)
		{
			out[0] += randomInt(-3, 3);
			out[1] += randomInt(-3, 3);
		}
	}

	static void deselect()
	{
		for (int i = 0; i < 4; i++)
			if (actors[i] != null)
				actors[i].claimed = false;
		ball.owner = -1;
	}

	static void clearActed()
	{
		for (int i = 0; i < 4; i++)
		{
			if (actors[i] == null)
				continue;
			actors[i].pendingAction = 0;
			actors[i].chaseStarted = false;
			actors[i].diveFlag = false;
			actors[i].spinCount = 0;
		}
	}

	// Who plays next: the touch count goes on when the ball lands on slot's side, else resets.
	static void setPhase(int slot)
	{
		int side = ball.points[4][0] > 0 ? 1 : 0;
		if (side == (actors[slot].posX > 0 ? 1 : 0))
		{
			touchCount = Math.min(touchCount + 1, 2);
			lastToucher = slot;
			isReady = true;
		} else
		{
			touchCount = 0;
			lastToucher = -1;
			playingSide = side;
		}
	}

	static void setScrollTarget(int id)
	{
		scrollText = id;
		scrollX = 240;
	}

	static void startBanner(int id)
	{
		bannerText = id;
		bannerTimer = 20;
	}

	static void markDone(int lesson)
	{
		lessonsDone |= 1 << lesson;
	}

	// ---------------------------------------------------------------- drawing

	static String str(int id)
	{
		return id < stringTable[0].length ? stringTable[0][id] : "";
	}

	static void fill(Graphics g, int color, int x, int y, int w, int h)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	static void text(Graphics g, String s, int x, int y, int color)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	static int[] screenOf(int x, int y, int z)
	{
		int[] p = new int[2];
		projectPoint(p, x, y, z);
		p[0] += cameraX + 282;
		p[1] += 320;
		return p;
	}

	static void drawMatch(Graphics g)
	{
		fill(g, 0x60b0f0, 0, 0, 240, 320);
		fill(g, 0xf0d890, 0, 180, 240, 140);
		// court lines and the net (seen from the side, the net is one post high)
		int[] a = screenOf(-19072, 0, 10880), b = screenOf(19072, 0, 2304);
		g.setColor(0xffffff);
		g.drawRect(a[0], a[1], b[0] - a[0], b[1] - a[1]);
		int[] top = screenOf(0, 7552, 10880), foot = screenOf(0, 0, 2304), tape = screenOf(0, 7552, 2304);
		fill(g, 0x404040, top[0] - 1, top[1], 3, foot[1] - top[1]);
		fill(g, 0xffffff, top[0] - 2, top[1], 5, tape[1] - top[1]);
		for (int i = 0; i < 4; i++)
			actors[i].renderShadow(g);
		int[] shadow = screenOf(ball.posX, 0, ball.posZ);
		buttonLayer.drawShadow(g, 0, shadow[0], shadow[1], 0);
		drawSorted(g, true);
		drawHud(g);
	}

	// actors, ball and effects far (large z) to near
	static void drawSorted(Graphics g, boolean withActors)
	{
		Actor[] list = new Actor[5 + effects.length];
		int n = 0;
		if (withActors)
			for (int i = 0; i < 4; i++)
				if (actors[i] != null)
					list[n++] = actors[i];
		if (ball != null && gameState == 11)
			list[n++] = ball;
		for (int i = 0; i < effects.length; i++)
			if (effects[i] != null)
				list[n++] = effects[i];
		for (int i = 1; i < n; i++)
			for (int j = i; j > 0 && list[j].posZ > list[j - 1].posZ; j--)
			{
				Actor t = list[j];
				list[j] = list[j - 1];
				list[j - 1] = t;
			}
		for (int i = 0; i < n; i++)
			list[i].draw(g);
	}

	static void drawHud(Graphics g)
	{
		if (gameMode == 3)
		{
			drawTutorial(g);
			return;
		}
		// score, the serving side marked
		fill(g, 0x000000, 70, 2, 100, 22);
		text(g, score[0] + " - " + score[1], 120, 4, 0xffffff);
		fill(g, 0xffff00, servingTeam == 0 ? 74 : 158, 9, 8, 8);
		// slot 0's charge
		fill(g, 0x000000, 4, 6, 52, 8);
		fill(g, actors[0].hitCharge >= 100 ? 0xff4040 : 0x40ff40, 5, 7, actors[0].hitCharge / 2, 6);
		if (subState == 0 && servers[servingTeam] == 0 && servingTeam == 0)
			drawServeHud(g);
		drawSpikeMarker(g);
		if (scrollText >= 0)
		{
			text(g, str(scrollText), scrollX, 30, 0xffffff);
			scrollX -= 4;
			if (scrollX < -200)
				scrollText = -1;
		}
		String banner = messageIndex == 1 ? str(11) : messageIndex == 2 ? str(12) : impactType == 2 ? str(13) : null;
		if (banner == null && bannerTimer > 0)
			banner = str(bannerText);
		if (banner != null)
		{
			fill(g, 0x000000, 0, 60, 240, 24);
			text(g, banner, 120, 63, 0xffff00);
		}
	}

	// The spike marker while a timed spike is pending; NOW from the ball's own count, as Kart's
	// updateAI reads it.
	static void drawSpikeMarker(Graphics g)
	{
		Kart me = actors[0];
		if (me.pendingAction == 4 && !me.chaseStarted)
		{
			int[] p = screenOf(ball.points[0][0], 0, ball.points[0][1]);
			counterFont.paintFrame(3, p[0], markY, 0);
			int lead = 7 - (ball.tick - 6);
			if (lead >= -1 && lead <= 1)
				text(g, str(35), p[0], markY - 40, 0xff0000);
		}
	}

	static void drawTutorial(Graphics g)
	{
		Kart.drawLabel(actors[0].screenPos[0], actors[0].screenPos[1] - 50);
		boolean practice = pageIndex >= 3 && (pageIndex & 1) == 1;
		if (practice)
		{
			// the hint shows at the start and again after a while without a key
			if (frameCounter2 - baseY < 40 || idleTimer > 100)
				text(g, str(36 + pageIndex), 120, 4, 0xffffff);
			if (pageIndex == 3 && servers[servingTeam] == 0 && subState == 0)
				drawServeHud(g);
			drawSpikeMarker(g);
			return;
		}
		fill(g, 0x000000, 10, 30, 220, menuStyle == 1 ? 110 : 70);
		text(g, str(menuStyle == 1 ? 49 : 36 + pageIndex), 120, 36, 0xffff00);
		// the lessons done, one box each
		text(g, str(48), 90, 60, 0xffffff);
		for (int i = 0; i < 4; i++)
		{
			g.setColor(0xffffff);
			g.drawRect(160 + i * 14, 62, 10, 10);
			if ((lessonsDone & 1 << i) != 0)
				fill(g, 0x40ff40, 162 + i * 14, 64, 7, 7);
		}
		if (menuStyle == 1)
		{
			for (int i = 0; i < 2; i++)
			{
				if (cursorIndex2 == i)
					fill(g, 0x204060, 70, 84 + i * 24, 100, 22);
				text(g, str(46 + i), 120, 86 + i * 24, cursorIndex2 == i ? 0xffff00 : 0xffffff);
			}
		} else
		{
			text(g, str(29), 120, 80, 0xc0c0c0);
		}
	}

	static void drawServeHud(Graphics g)
	{
		switch (serveState)
		{
			case 0:
				text(g, str(frameTimer == 1 ? 26 : 25), 120, 40, 0xffffff);
				text(g, str(20), 120, 60, 0xffffff);
				break;
			case 2:
				text(g, str(21), 120, 40, 0xffffff);
				break;
			case 3:
			{
				int[] p = screenOf(cursorX2, 0, cursorY3);
				g.setColor(0xff0000);
				g.drawLine(p[0] - 6, p[1], p[0] + 6, p[1]);
				g.drawLine(p[0], p[1] - 6, p[0], p[1] + 6);
				text(g, str(22), 120, 40, 0xffffff);
				break;
			}
			case 5:
			case 6:
			{
				boolean power = serveState == 5;
				int top = power ? 10 : 12, value = power ? classLevel : bonusLevel;
				text(g, str(power ? 23 : 24), 120, 40, 0xffffff);
				fill(g, 0x000000, 40, 62, 160, 12);
				if (!power)
					fill(g, 0x40ff40, 114, 62, 12, 12);
				fill(g, 0xff4040, 40 + value * 148 / top, 62, 12, 12);
				break;
			}
			default:
				break;
		}
	}
}
