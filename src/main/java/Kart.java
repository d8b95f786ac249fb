/*
 * Runs one of the four players in a two-a-side net game. Slots 0 and 1 form team 0 and slots 2 and
 * 3 form team 1; slot 0 is driven by keys and slots 1 to 3 make their own choices each tick.
 * updateAI is the per-tick entry point: it reads keys or picks walking targets, claims the shared
 * Game.ball through tryReach and checkTargetAction, steps toward targetPos with tryMove, and times
 * serves, jumps, dives and blocks by animation frame. Numbered events arrive through dispatchEvent
 * and handleEvent and trigger playShot, which aims the ball, sets its velocity and rewrites the
 * rally globals (lastHitter, lastHitType, playingSide, lastToucher, ball.owner) that every player
 * reads on the next tick. setCharacter, through setStats, must run before any computer player's AI
 * because setStats allocates the weight arrays that steerBack, tryBlock and the claim code read.
 * render, drawFrame and drawSprite draw the body frame with optional head and body layers through
 * the MIDP lcdui Graphics API.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Inherits position (posX, posY, posZ), slot, animation state (animId, frame, frameTick,
 * animDone), flip, palette, spriteSet and sprites from Actor. slot is also this player's index in
 * Game.actors, which is how lastHitter and teammate lookups find it again.
 */
public final class Kart extends Actor {
    /**
     * Logical action code kept by setAction, separate from the animation id. 0 stands, 1 walks, 2
     * and 3 stand and walk with serveStep, 4 and 5 fire shots 11 and 12 at fixed frames, 6 and 7
     * wait for contact events 4 and 6, 8 is the jump for kinds 4 and 8, 9 dives, and 10 and 11 run
     * the block contact tests.
     */
    public int action;
    /**
     * Either 0 or 1. updateAI copies it into flip every tick, hand offsets are mirrored by it, and
     * tryMove and isWithinReach use it to pick the short or long x step.
     */
    private int facing;
    /**
     * Screen y for the shadow, recomputed in updateFrame from the projected position and the
     * height above ground.
     */
    public int shadowY;
    /**
     * Screen y of the head layer's first module, written while drawing; slot 1 draws its balloon
     * at this height.
     */
    public int headY;
    /**
     * Team index, 0 or 1. (trackIndex << 1) + (slot + 1) % 2 gives the teammate's index in
     * Game.actors (slot 0 gives 1, slot 2 gives 3), and 2 - (trackIndex << 1) and 3 - (trackIndex
     * << 1) give the two opponents.
     */
    public int trackIndex;
    public int characterId;
    /**
     * power, speed and reach are internal values built by setStats. Stats of 100 give power 301,
     * speed 478 and reach 160. skill keeps the raw stat and scales every AI weight and chance.
     */
    private int power;
    private int speed;
    private int reach;
    private int skill;
    /**
     * Each of the three skill fields is -1 when absent. Otherwise it holds the character's special
     * code (spike 0 or 3, receive 1, block 2), or Game's tour values for slot 0 in modes 1 and 3.
     */
    public int spikeSkill;
    private int receiveSkill;
    private int blockSkill;
    /**
     * Special charge from 0 to 100. playShot adds each shot's chargeGain and caps it at 100, and a
     * special fired at 100 sets it back to 0.
     */
    public int hitCharge;
    /**
     * Per-character offsets added to animation ids 27 and 30 when setAction receives 12 or 13.
     */
    private int serveAnimA;
    private int serveAnimB;
    /**
     * Per-tick dive displacement, half of the gap to the dive point. updateAI adds it each tick of
     * action 9 until frame 3 (moveDir 4) or frame 4 zeroes it.
     */
    private int dashX;
    private int dashZ;
    /**
     * x steps per tick derived from speed as 356/128 and 220/128 of it. Which one applies depends
     * on facing and the sign of the x move.
     */
    private int stepAway;
    private int stepToward;
    /**
     * Fixed x step of 460 used while the action is 2 or 3; tryMove zeroes it in courtZone 1.
     */
    private int serveStep;
    /**
     * Depth (z) step per tick, equal to speed.
     */
    private int depthStep;
    /**
     * Direction of the last step or dive: 3 for x -1, 4 for z +1, 5 for x +1 and 6 for z -1. A
     * diagonal step records its x direction because tryMove tests dx first. The walk, serve-walk
     * and dive animations are chosen from it.
     */
    private int moveDir;
    /**
     * Jump timing offset. A key-started jump sets it to 13 - ball.tick, so 0 is best. A value of 4
     * or more, or -4 or less, bends the spike in playShot, below -5 the jump is stunned, and
     * computer spikers get 0, 4 or -4 from rollNudge.
     */
    public int laneOffset;
    /**
     * Selects the position clamps. 0 keeps |x| within 21022..25216, 1 stops x steps in serve
     * stance, 2 keeps the player on its own half, and 3 is a narrower box applied only at the end
     * of updateAI.
     */
    public int courtZone;
    /**
     * Limits a block to one contact. setAction(10) clears it and a successful contact in action 10
     * or 11 sets it.
     */
    private boolean blockTouched = false;
    /**
     * Set by setAction for actions 1 and 3. If it is still false after updateAI's movement step,
     * the walk animation falls back to standing, and the flag is cleared again at the end of that
     * tick.
     */
    private boolean movedThisTick = false;
    /**
     * Set when a spike or receive special fires.
     */
    public boolean specialUsed;
    /**
     * Copied from ball.netTouch when a dive starts. A teammate with this flag set vetoes this
     * player's dive, and on event 5 it makes the dive hit at once.
     */
    public boolean diveFlag;
    /**
     * Ticks spent standing while claimed. At 3 or more, a computer player's shot 1 becomes shot 7
     * unless the last hit was type 5.
     */
    private int holdTicks;
    /**
     * Walk target {x, z}, or null. updateAI moves one step per axis toward it each tick, and
     * tryMove shortens the step so the player stops exactly on it.
     */
    public int[] targetPos = null;
    /**
     * Set once this player has taken the ball for the current touch. While set, handleInput
     * refuses free movement in a rally and further claims are skipped.
     */
    public boolean claimed = false;
    /**
     * A non-zero value makes the next claim decision choose phase 2 at once. Slot 0's second
     * button writes 2 into its teammate's field.
     */
    public int spinCount = 0;
    /**
     * The checkTargetAction kind that last succeeded. Events read it to decide which swing to
     * start and which shot playShot fires.
     */
    public int pendingAction = 0;
    /**
     * Set when slot 0 starts its jump by key. Without it, event 3 offers slot 0 kind 7 or 6
     * instead of the spike.
     */
    public boolean chaseStarted = false;
    /**
     * Set when the jump key is pressed with laneOffset below -5. A stunned slot 0 skips its spike
     * shot, and the flag clears on event 7 or when the jump animation ends.
     */
    public boolean stunned = false;
    /**
     * Used two ways. For a key jump it is ball.tick - 7 and holds the jump frames in updateAI case
     * 8; for a serving computer player it is counted down before the serve state is acted on.
     */
    public int recoverTimer;
    /**
     * Alternates the up and down half of the hang bob in updateAI case 8.
     */
    private boolean animToggle;
    /**
     * Velocity from the first preview pass of playShot. Allocated once and reused, it is applied
     * unchanged on the replay pass.
     */
    private int[] savedVelocity = null;
    /**
     * False while playShot runs as a first preview, true once that preview has been taken and the
     * real hit should reuse savedVelocity.
     */
    private boolean replayPass = false;
    /**
     * Per-player counts of shots 6 and 4. For slot 0 outside gameMode 3, every fifth one can show
     * a tip, at most twice per kind.
     */
    private int setCount;
    private int spikeCount;
    /**
     * Icon actor that slot 1 draws at headY. showBalloon sets its animation and render clears it
     * when balloonTimer reaches 0.
     */
    private Actor balloon;
    /**
     * Ticks left for the balloon. showBalloon sets 16, and render counts it down only while
     * unpaused and gameState is not 45.
     */
    private int balloonTimer;
    /**
     * Indices and palettes of the head layer (Game.bonusLayers) and body layer (Game.enemyLayers)
     * drawn over the base frames.
     */
    public int headSprite;
    public int headPalette;
    public int bodySprite;
    public int bodyPalette;
    /**
     * AI weights filled by setStats for slots 1 to 3 only. Most readers are guarded by slot != 0
     * or slot > 1, so slot 0 never touches the null arrays. Slot 2 gets two column and four row
     * entries; the four row entries serve pickLaneFor, which only slot 2 calls.
     */
    private int[] columnWeights;
    private int[] rowWeights;
    /**
     * Percent chances of turning a touch into a spike. Entries 0 to 2 are indexed by column at
     * touchCount 2, and entry 3 is used at touchCount 1 with isAlt.
     */
    private int[] tipWeights;
    /**
     * Percent chance that rollNudge returns 0 instead of 4 or -4.
     */
    private int nudgeChance;
    /**
     * Percent chance that a computer spike becomes shot 8, indexed by the level event 7 derives
     * from the opponents' placement.
     */
    private int[] counterWeights;
    /**
     * Cumulative weights for block modes 1 to 3 in tryBlock.
     */
    private int[] blockWeights;
    /**
     * Pending block: 0 for none, or 1 to 3 waiting for event 8, 9 or 10 to start action 10.
     */
    private int blockMode;
    /**
     * Partner row and column seen on the previous steerBack call. A change makes steerBack pick a
     * fresh cell; otherwise the current cell is kept.
     */
    private int lastColumn;
    private int lastRow;
    /**
     * When set, drawSprite also paints body-layer modules over the base modules.
     */
    static boolean showOverlay;
    /**
     * Counts teammate separations in tryMove. In a rally, more than 4 makes updateAI drop the
     * target so two players stop pushing each other.
     */
    private int pushCount;
    /**
     * Claim state for an untouched ball: 0 undecided, 1 leave it, 2 walk to points[3]. playShot
     * resets it to 0 for actors 1 to 3 on every real hit.
     */
    int phase;

    /**
     * Builds the player for Game.actors index slotIndex. Actor receives 0 as its second argument
     * and the balloon is a separate Actor built with 4.
     */
    public Kart(int slotIndex, int kind) {
        super(slotIndex, 0);
        specialUsed = false;
        // slots 0 and 1 form team 0, slots 2 and 3 team 1
        if (slotIndex < 2) {
            trackIndex = 0;
        } else {
            trackIndex = 1;
        }
        // The balloon shares this player's slot index.
        balloon = new Actor(slotIndex, 4);
    }

    /**
     * Copies sprite, palette and serve animation choices from the character's row in
     * Game.playerStats, then derives stats through setStats, so gameMode, difficulty and tour
     * values must be set first. The four stats sit at character << 2 onward, so character 3 reads
     * tourStats or matchStats entries 12 to 15 in power, speed, reach and skill order.
     */
    public final void setCharacter(int character) {
        characterId = character;
        headSprite = Game.playerStats[character][3];
        headPalette = Game.playerStats[character][4];
        bodySprite = Game.playerStats[character][5];
        bodyPalette = Game.playerStats[character][6];
        if (Game.gameMode == 1) {
            // gameMode 1 adds 20 per difficulty step plus tourProgress * 20 / 52 to every stat, so
            // tourProgress 26 adds 10.
            int bonus = Game.difficulty * 20 + Game.tourProgress * 20 / 52;
            setStats(Game.tourStats[character << 2] + bonus, Game.tourStats[(character << 2) + 1] + bonus,
                    Game.tourStats[(character << 2) + 2] + bonus, Game.tourStats[(character << 2) + 3] + bonus);
        } else {
            // Other modes add 20 per menuDifficulty step, but slots 0 and 1 get only 20 when
            // menuDifficulty is 2.
            int bonus = slot < 2 && Game.menuDifficulty == 2 ? 20 : Game.menuDifficulty * 20;
            setStats(Game.matchStats[character << 2] + bonus, Game.matchStats[(character << 2) + 1] + bonus,
                    Game.matchStats[(character << 2) + 2] + bonus, Game.matchStats[(character << 2) + 3] + bonus);
        }
        // Slot 0 takes its skills from Game values in modes 1 and 3 unless quickMatch is set; everyone
        // else uses the character table.
        if (slot == 0 && (Game.gameMode == 1 || Game.gameMode == 3) && !Game.quickMatch) {
            spikeSkill = Game.tourSpikeSkill;
            blockSkill = Game.tourBlockSkill;
            receiveSkill = Game.tourReceiveSkill;
        } else {
            // Column 1 of the character row holds the special. Only one skill field takes it and
            // the other two stay -1; a value outside 0 to 3 leaves all three at -1.
            byte special = Game.playerStats[character][1];
            spikeSkill = -1;
            blockSkill = -1;
            receiveSkill = -1;
            switch (special) {
                case 0:
                case 3:
                    spikeSkill = special;
                    break;
                case 1:
                    receiveSkill = special;
                    break;
                case 2:
                    blockSkill = special;
                    break;
                default:
                    break;
            }
        }
        // hitCharge restarts at 0 for each new character, and the serve animation offsets come
        // from columns 9 and 10.
        palette = Game.playerStats[character][2];
        hitCharge = 0;
        serveAnimA = Game.playerStats[character][9];
        serveAnimB = Game.playerStats[character][10];
    }

    /**
     * Maps stats to internal values with 7-bit fixed point. powerStat 50 gives (6400 / 100) * 195
     * >> 7 = 97, so power is 203. speedStat 50 gives speed 381, stepAway 356 * 381 >> 7 = 1059 and
     * stepToward 654. reachStat 50 gives reach 130. Stats above 100 from difficulty bonuses simply
     * extend these ranges.
     */
    public final void setStats(int powerStat, int speedStat, int reachStat, int skillStat) {
        power = 106 + ((powerStat << 7) / 100 * 195 >> 7);
        speed = 285 + ((speedStat << 7) / 100 * 193 >> 7);
        reach = 100 + ((reachStat << 7) / 100 * 60 >> 7);
        skill = skillStat;
        stepAway = 356 * speed >> 7;
        stepToward = 220 * speed >> 7;
        depthStep = speed;
        serveStep = 460;
        // Slot 0 stops here with no weight arrays; every later reader of them is reached only for
        // other slots.
        if (slot == 0) {
            return;
        }
        // The block, tip and counter arrays are fresh on each call, so calling setCharacter again
        // replaces the old weights instead of adding to them.
        tipWeights = new int[4];
        blockWeights = new int[3];
        counterWeights = new int[4];
        // In tour mode the opposing team (slots 2 and 3) scales with tourProgress and difficulty
        // instead of its own skill stat.
        if (Game.gameMode == 1 && slot > 1) {
            // Each row holds base/slope pairs: base + slope * tourProgress / 52 here, or slope * skill
            // / 100 below. Base 20 with slope 30 at skill 50 gives 35.
            for (int i = 0; i < 4; i++) {
                tipWeights[i] = Game.tipTable[Game.difficulty][i << 1] + Game.tipTable[Game.difficulty][(i << 1) + 1] * Game.tourProgress / 52;
            }
            for (int i = 0; i < 3; i++) {
                blockWeights[i] = Game.blockTable[Game.difficulty][i << 1] + Game.blockTable[Game.difficulty][(i << 1) + 1] * Game.tourProgress / 52;
            }
            for (int i = 0; i < 4; i++) {
                counterWeights[i] = Game.counterTable[Game.difficulty][i << 1] + Game.counterTable[Game.difficulty][(i << 1) + 1] * Game.tourProgress / 52;
            }
            nudgeChance = Game.nudgeTable[Game.difficulty][0] + Game.nudgeTable[Game.difficulty][1] * Game.tourProgress / 52;
        } else {
            // Otherwise the row for menuDifficulty is used and the slope part scales with skill.
            for (int i = 0; i < 4; i++) {
                tipWeights[i] = Game.tipTable[Game.menuDifficulty][i << 1] + Game.tipTable[Game.menuDifficulty][(i << 1) + 1] * skill / 100;
            }
            for (int i = 0; i < 3; i++) {
                // Slot 1 uses its own block table, independent of menuDifficulty.
                if (slot == 1) {
                    blockWeights[i] = Game.rookieBlockTable[i << 1] + Game.rookieBlockTable[(i << 1) + 1] * skill / 100;
                } else {
                    blockWeights[i] = Game.blockTable[Game.menuDifficulty][i << 1] + Game.blockTable[Game.menuDifficulty][(i << 1) + 1] * skill / 100;
                }
            }
            for (int i = 0; i < 4; i++) {
                counterWeights[i] = Game.counterTable[Game.menuDifficulty][i << 1] + Game.counterTable[Game.menuDifficulty][(i << 1) + 1] * skill / 100;
            }
            nudgeChance = Game.nudgeTable[Game.menuDifficulty][0] + Game.nudgeTable[Game.menuDifficulty][1] * skill / 100;
        }
        // Slot 2 builds its own layout from the slot2 tables: two column and four row weights,
        // matching pickLaneFor's use of rowWeights[3].
        if (slot != 2) {
            columnWeights = new int[3];
            for (int i = 0; i < 3; i++) {
                columnWeights[i] = Game.columnTable[i << 1] + Game.columnTable[(i << 1) + 1] * skill / 100;
            }
            rowWeights = new int[3];
            for (int i = 0; i < 3; i++) {
                rowWeights[i] = Game.rowTable[i << 1] + Game.rowTable[(i << 1) + 1] * skill / 100;
            }
        } else {
            columnWeights = new int[2];
            columnWeights[0] = Game.slot2ColumnTable[0] + Game.slot2ColumnTable[1] * skill / 100;
            columnWeights[1] = Game.slot2ColumnTable[2] + Game.slot2ColumnTable[3] * skill / 100;
            rowWeights = new int[4];
            for (int i = 0; i < 4; i++) {
                rowWeights[i] = Game.slot2RowTable[i << 1] + Game.slot2RowTable[(i << 1) + 1] * skill / 100;
            }
        }
    }

    /**
     * Starts a point with the player on the ground at (x, z). The action, zone and facing are set
     * and claimed and moveDir are cleared; targetPos and pendingAction are left alone.
     */
    public final void setupPoint(int x, int z, int startAction, int facingDir, int zone) {
        setPosition(x, 0, z);
        setAction(startAction);
        moveDir = 0;
        this.courtZone = zone;
        facing = facingDir;
        flip = facingDir;
        claimed = false;
    }

    /**
     * Turns a logical action into an animation through changeAction and stores it in action. For
     * walks, moveDir 3 plays anim 4 when facing is 1 and anim 5 otherwise, moveDir 5 plays anim 4
     * when facing is 0, and moveDir 4 and 6 play 7 and 6.
     */
    public final void setAction(int newAction) {
        switch (newAction) {
            case 0:
                changeAction(1);
                break;
            case 1:
                movedThisTick = true;
                switch (moveDir) {
                    case 3:
                        if (facing == 1) {
                            changeAction(4);
                            break;
                        }
                        changeAction(5);
                        break;
                    case 4:
                        changeAction(7);
                        break;
                    case 5:
                        if (facing == 0) {
                            changeAction(4);
                            break;
                        }
                        changeAction(5);
                        break;
                    case 6:
                        changeAction(6);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                changeAction(8);
                break;
            case 3:
                movedThisTick = true;
                // The serve-stance walk plays anim 10 for moveDir 3 with facing 0 or moveDir 5
                // with facing 1, and anim 9 otherwise.
                if (moveDir == 3 && facing == 0 || moveDir == 5 && facing == 1) {
                    changeAction(10);
                    break;
                }
                changeAction(9);
                break;
            case 4:
                changeAction(11);
                break;
            case 5:
                changeAction(12);
                // The block skill at full charge starts the special sequence here; the charge
                // itself is spent in playShot's shot 12.
                if (blockSkill == 2 && hitCharge >= 100) {
                    Game.inTransition = true;
                    Game.queueLoad(25, 1);
                    Game.messageIndex = 2;
                }
                break;
            case 6:
                // Action 6 turns toward the x of ball points[3] before its swing, and action 7
                // turns toward the teammate.
                facing = posX > Game.ball.points[3][0] ? 1 : 0;
                changeAction(13);
                break;
            case 7:
                facing = posX > Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX ? 1 : 0;
                changeAction(14);
                break;
            case 8:
                animToggle = false;
                // For slots 0 and 1, a full charge sets Game.cursorY to 50 at the start of the
                // jump.
                if (slot >= 0 && slot <= 1 && hitCharge >= 100) {
                    Game.cursorY = 50;
                }
                facing = posX > 0 ? 1 : 0;
                changeAction(20);
                break;
            case 9:
                // The dive animation mirrors moveDir when facing is 1, so 3 and 5 swap. moveDir 3
                // with facing 1 plays 15 + 5 - 3 = 17, and moveDir 4 always plays 16.
                changeAction(15 + (moveDir == 3 && facing == 1 ? moveDir + 2 : moveDir == 5 && facing == 1 ? moveDir - 2 : moveDir) - 3);
                break;
            case 10:
                blockTouched = false;
                facing = posX > 0 ? 1 : 0;
                if (slot == 0) {
                    Game.cursorY = 100;
                    Game.flashTimer = 10;
                }
                // With a full receive charge the block becomes the special: anim 21 plays and
                // newAction is rewritten to 11, so action ends up 11 and updateAI runs the wider,
                // always-successful contact test of case 11.
                if (receiveSkill == 1 && hitCharge >= 100) {
                    specialUsed = true;
                    Game.messageIndex = 1;
                    Game.inTransition = true;
                    changeAction(21);
                    newAction = 11;
                    Game.queueLoad(25, 1);
                    break;
                }
                changeAction(19);
                break;
            case 12:
                setAnim(27 + serveAnimA, 0);
                break;
            case 13:
                setAnim(30 + serveAnimB, 0);
                break;
            case 21:
                // Action 21 switches to sprite set 6, forces facing to 0 and plays anim 0.
                spriteSet = 6;
                facing = 0;
                changeAction(0);
                break;
            default:
                break;
        }
        // action takes the requested code even when changeAction kept the running animation.
        action = newAction;
    }

    /**
     * Handles one input code from updateAI: directions 3 to 10, or 1 for the action button. While
     * slot 0 aims its serve, directions move Game's serve cursor; otherwise they drop any AI
     * target and walk through tryMove, and 1 serves, jumps, blocks or records a jump.
     */
    public final void handleInput(int dir) {
        // Movement is free in a rally when the ball is not claimed, and in gameState 14. During
        // the serve it is free once serveState is 2, or unless this player is servers[trackIndex]
        // on the active side.
        boolean canAct = !claimed && Game.subState == 1 || Game.subState == 0 && (Game.serveState == 2 || Game.servers[trackIndex] != slot || Game.servingTeam != (posX > 0 ? 1 : 0))
                || Game.gameState == 14;
        // serve aiming with the cursor
        if (Game.subState == 0 && Game.servingTeam == 0 && Game.serveState == 3 && Game.servers[Game.servingTeam] == 0) {
            // Each press moves the cursor 1024 in x or 512 in depth; diagonals apply both steps.
            switch (dir) {
                case 1:
                    Game.advanceServe();
                    break;
                case 3:
                    Game.cursorX2 -= 1024;
                    break;
                case 4:
                    Game.cursorY3 += 512;
                    break;
                case 5:
                    Game.cursorX2 += 1024;
                    break;
                case 6:
                    Game.cursorY3 -= 512;
                    break;
                case 7:
                    Game.cursorX2 -= 1024;
                    Game.cursorY3 += 512;
                    break;
                case 8:
                    Game.cursorX2 += 1024;
                    Game.cursorY3 += 512;
                    break;
                case 9:
                    Game.cursorX2 -= 1024;
                    Game.cursorY3 -= 512;
                    break;
                case 10:
                    Game.cursorX2 += 1024;
                    Game.cursorY3 -= 512;
                    break;
                default:
                    break;
            }
            // Depth stays within 1536..12160. x is reset to 19456 or 1950 whenever its magnitude
            // leaves that band.
            if (Game.cursorY3 > 12160) {
                Game.cursorY3 = 12160;
            }
            if (Game.cursorY3 < 1536) {
                Game.cursorY3 = 1536;
            }
            if (Math.abs(Game.cursorX2) > 19456) {
                Game.cursorX2 = 19456;
            }
            if (Math.abs(Game.cursorX2) < 1950) {
                Game.cursorX2 = 1950;
            }
            return;
        }
        // canAct is computed before this switch, so every direction below is refused while the
        // player is claimed in a rally or waiting to serve.
        switch (dir) {
            case 1:
                switch (Game.subState) {
                    case 0:
                        // Only the serving team's server, matched by the side of the court the
                        // player stands on, may advance the serve; anyone else's press is ignored.
                        if (Game.servingTeam == (posX > 0 ? 1 : 0) && Game.servers[Game.servingTeam] == slot) {
                            Game.advanceServe();
                            return;
                        }
                        return;
                    case 1:
                        // The ball owner may jump only for touchCount 1 or 2 and only when not
                        // already in action 8.
                        if (Game.ball.owner == slot && action != 8 && (Game.touchCount == 1 || Game.touchCount == 2)) {
                            if (laneOffset < -5) {
                                stunned = true;
                                setAction(8);
                                return;
                            }
                            // recoverTimer and laneOffset come from the ball tick: tick 13 gives
                            // laneOffset 0 and recoverTimer 6. laneOffset beyond ±3 changes shot 4
                            // in playShot.
                            if (tryReach(4)) {
                                // recoverTimer and laneOffset are taken from the same tick: tick
                                // 10 gives laneOffset 3 and recoverTimer 3.
                                setAction(8);
                                chaseStarted = true;
                                recoverTimer = Game.ball.tick - 6 - 1;
                                laneOffset = 7 - (Game.ball.tick - 6);
                                return;
                            }
                            return;
                        }
                        // A free player in column 0 who is standing or walking starts a block when
                        // the ball is over the other half, but not right after a serve
                        // (lastHitType 11 or 12).
                        if (!claimed && getColumn() == 0 && (action == 0 || action == 1) && (Game.ball.posX > 0 ? 1 : 0) != (posX > 0 ? 1 : 0)
                                && Game.lastHitType != 11 && Game.lastHitType != 12) {
                            setAction(10);
                            return;
                        }
                        // A claimed player already jumping, without a ready spike special, records
                        // kind 8 and chaseStarted, so event 3 treats this jump as started by key.
                        if (claimed && action == 8 && !stunned && (spikeSkill == -1 || hitCharge < 100)) {
                            pendingAction = 8;
                            chaseStarted = true;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                if (canAct) {
                    targetPos = null;
                    tryMove(-1, 0);
                    return;
                }
                break;
            case 4:
                if (canAct) {
                    targetPos = null;
                    tryMove(0, 1);
                    return;
                }
                // Before the serve, vertical keys in stance move Game.frameTimer within 0..1. A
                // computer server reads the same field to choose action 5 over 4.
                if (Game.subState == 0 && action == 2 && Game.serveState == 0 && --Game.frameTimer < 0) {
                    Game.frameTimer = 0;
                    return;
                }
                break;
            case 5:
                if (canAct) {
                    targetPos = null;
                    tryMove(1, 0);
                    return;
                }
                break;
            case 6:
                if (canAct) {
                    targetPos = null;
                    tryMove(0, -1);
                    return;
                }
                if (Game.subState == 0 && action == 2 && Game.serveState == 0 && ++Game.frameTimer > 1) {
                    Game.frameTimer = 1;
                    return;
                }
                break;
            case 7:
                if (canAct) {
                    targetPos = null;
                    tryMove(-1, 1);
                    return;
                }
                break;
            case 8:
                if (canAct) {
                    targetPos = null;
                    tryMove(1, 1);
                    return;
                }
                break;
            case 9:
                if (canAct) {
                    targetPos = null;
                    tryMove(-1, -1);
                    return;
                }
                break;
            case 10:
                if (canAct) {
                    targetPos = null;
                    tryMove(1, -1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes one step toward (dx, dz) if the action allows it, clamps the new position to the court
     * zone, then sets moveDir and the walk animation. Steps are allowed while standing, walking,
     * in the first 7 frames of the jump, or in the serve stance. updateAI calls it with (0, 0)
     * during a dive only to apply the clamps.
     */
    private void tryMove(int dx, int dz) {
        int moveStep;
        int stepZ;
        if (action != 3 && action != 2) {
            if (action != 1 && action != 0 && (action != 8 || frame > 6)) {
                return;
            }
            // In gameState 14 the horizontal key also sets facing, so the step-size choice below
            // follows the key.
            if (Game.gameState == 14) {
                if (dx == -1) {
                    facing = 1;
                } else {
                    facing = 0;
                }
            }
            stepZ = depthStep;
            // stepToward applies for dx -1 with facing 0 or dx 1 with facing 1, and stepAway
            // otherwise. With the speed 381 example the x step is 654 or 1059.
            if (dx == -1 && facing == 0 || dx == 1 && facing == 1) {
                moveStep = stepToward;
            } else {
                moveStep = stepAway;
            }
        } else {
            moveStep = serveStep;
            stepZ = depthStep;
            // courtZone 1 freezes x in the serve stance; depth moves still apply.
            if (this.courtZone == 1) {
                moveStep = 0;
            }
        }
        // never overshoot the current target
        if (targetPos != null) {
            // With a target, each axis step is cut to the remaining gap: 300 left with a 1059 step
            // moves exactly 300.
            int remainX = Math.abs(posX - targetPos[0]);
            int remainZ = Math.abs(posZ - targetPos[1]);
            if (remainX < moveStep) {
                moveStep = remainX;
            }
            if (remainZ < stepZ) {
                stepZ = remainZ;
            }
        }
        // dx and dz are -1, 0 or 1, so at most one step per axis is taken per call.
        int newX = posX + dx * moveStep;
        int newZ = posZ + dz * stepZ;
        // side comes from the current position, so the x clamps below keep the player on the half
        // it already stands on.
        int side = posX > 0 ? 1 : posX < 0 ? -1 : 0;
        // Depth is held within 1024..12160 in every zone before the zone-specific limits.
        if (newZ < 1024) {
            newZ = 1024;
        } else if (newZ > 12160) {
            newZ = 12160;
        }
        boolean pushed = false;
        switch (this.courtZone) {
            case 0:
                // In courtZone 0, |x| stays within 21022..25216 and z within 3279..10880; a step
                // to x -20000 lands at -21022.
                if (Math.abs(newX) < 21022) {
                    newX = 21022 * side;
                } else if (Math.abs(newX) > 25216) {
                    newX = 25216 * side;
                }
                if (newZ < 3279) {
                    newZ = 3279;
                    break;
                }
                if (newZ > 10880) {
                    newZ = 10880;
                }
                break;
            case 2:
                {
                    // keep apart from the teammate
                    int gapX = newX - Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX;
                    // Teammate separation in courtZone 2 runs when the sqrtFixed test on the
                    // squared gap falls below 1792.
                    int gapZ = newZ - Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ;
                    if (Game.sqrtFixed(gapX * gapX + gapZ * gapZ, 9) < 1792) {
                        int dist;
                        // dist is floored at 1 so the divisions below cannot divide by zero when
                        // the two players coincide.
                        if ((dist = Game.sqrtFixed(gapX * gapX + gapZ * gapZ, 14)) <= 0) {
                            dist = 1;
                        }
                        pushCount++;
                        pushed = true;
                        // The push scales the gap vector by overlap / dist. The ball owner pushes
                        // the teammate away and keeps its own step; otherwise this player is
                        // moved. Each push counts toward pushCount.
                        int overlap = 1792 - dist;
                        int pushX = gapX * overlap / dist;
                        int pushZ = gapZ * overlap / dist;
                        if (Game.ball.owner == slot) {
                            Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX -= pushX;
                            Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ -= pushZ;
                        } else {
                            newX += pushX;
                            newZ += pushZ;
                        }
                    }
                    // The court-zone 2 limits on |x| are 2925..25216, applied after the push, so a
                    // push cannot cross x = 0.
                    if (Math.abs(newX) < 2925) {
                        newX = 2925 * side;
                        break;
                    }
                    if (Math.abs(newX) > 25216) {
                        newX = 25216 * side;
                    }
                    break;
                }
            default:
                break;
        }
        // Nothing moved and no push happened. In gameState 11 the target is dropped, except during
        // a dive, so updateAI stops walking into a clamp every tick.
        if (newX == posX && newZ == posZ && !pushed) {
            if (Game.gameState == 11 && action != 9) {
                targetPos = null;
            }
            return;
        }
        // moveDir keeps the x direction for diagonals because dx is tested first.
        if (dx == -1) {
            moveDir = 3;
        } else if (dx == 1) {
            moveDir = 5;
        } else if (dz == 1) {
            moveDir = 4;
        } else if (dz == -1) {
            moveDir = 6;
        }
        // Standing or walking switches to the walk animation and stance switches to the stance
        // walk. A jump (action 8) keeps its animation while drifting.
        if (action != 0 && action != 1) {
            if (action == 2 || action == 3) {
                setAction(3);
            }
        } else {
            setAction(1);
        }
        posX = newX;
        posZ = newZ;
    }

    /**
     * Numbers the player's court cell. Inside rows 1 to 3 and columns 0 to 2, cell = 3 - row + 3 *
     * column, so column 1, row 1 is 5. Outside columns give 9, row 4 gives 10 and row 0 gives 11,
     * which are never among the 0..2 candidates of shot 8.
     */
    private int getCellIndex() {
        int column = getColumn();
        int row = getRow();
        int cell;
        if (column == 3) {
            cell = 9;
        } else if (row == 4) {
            cell = 10;
        } else if (row == 0) {
            cell = 11;
        } else {
            cell = 3 - row + 3 * column;
        }
        return cell;
    }

    // writes the centre {x, z} of a court cell (three cells per column)
    private static void cellToPosition(int[] out, int cell) {
        // Inverse of getCellIndex for cells 0 to 8, always on the positive x side. Cell 5 gives
        // column 1 and row 1, so x 9535 and z 3733; row centres are 3733, 6591 and 9449, and
        // column centres are 3178, 9535 and 15892.
        int column = cell / 3;
        int row = 3 - cell % 3;
        out[0] = column * 6357 + 3178;
        out[1] = row * 2858 - 1429 + 2304;
    }

    /**
     * Column from |x| in bands of 6357: |x| 13000 gives 2. Anything at or beyond 19072 counts as
     * column 3, outside the three court columns.
     */
    private int getColumn() {
        int abs;
        if ((abs = Math.abs(posX)) < 19072) {
            return abs / 6357;
        }
        return 3;
    }

    /**
     * Rows 1 to 3 cover z 2304..10880 in bands of 2858, with 0 in front and 4 behind. z 6592 gives
     * 4288 / 2858 + 1 = 2. Because 3 * 2858 is 8574, z 10878 to 10880 already yield 4.
     */
    private int getRow() {
        if (posZ < 2304) {
            return 0;
        }
        if (posZ > 10880) {
            return 4;
        }
        return (posZ - 2304) / 2858 + 1;
    }

    /**
     * Tests whether (x, z) lies within range steps of the player, using per-tick step sizes. With
     * stepAway 1059, depthStep 381 and range 4, the box is 4236 by 1524.
     */
    private boolean isWithinReach(int x, int z, int range) {
        int step;
        // For facing 1, points at or below posX use stepToward; for facing 0, points above posX
        // do. All other points use stepAway.
        if (facing == 1) {
            if (x <= posX) {
                step = stepToward;
            } else {
                step = stepAway;
            }
        } else if (x > posX) {
            step = stepToward;
        } else {
            step = stepAway;
        }
        if (Math.abs(x - posX) <= step * range && Math.abs(z - posZ) <= depthStep * range) {
            return true;
        }
        return false;
    }

    /**
     * True when (x, z) is on the same half as the player, inside rows 1 to 3 and columns 0 to 2. A
     * point at x 0, or a player at x 0, never matches a non-zero sign.
     */
    private boolean isInLane(int x, int z) {
        if ((x > 0 ? 1 : x < 0 ? -1 : 0) == (posX > 0 ? 1 : posX < 0 ? -1 : 0)) {
            if (z >= 2304 && z <= 10880) {
                if (Math.abs(x) > 19072) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // approximate Euclidean distance without a square root
    private static int approxDistance(int x, int z) {
        // Signs are dropped first, so the result is symmetric in both axes.
        if (x < 0) {
            x = -x;
        }
        if (z < 0) {
            z = -z;
        }
        int min = x > z ? z : x;
        // Adds both axes and subtracts 5/8 of the smaller one: (3000, 4000) gives 7000 - 1500 -
        // 750 + 375 = 5125 against a true 5000.
        return x + z - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Tries kind against Game.ball. On success pendingAction becomes kind and targetPos points at
     * the contact spot.
     */
    public final boolean tryReach(int kind) {
        return checkTargetAction(kind, Game.ball);
    }

    /**
     * Decides whether this player can reach the ball for a given kind (1 or 6 swing, 4 spike, 5
     * dive, 7 set, 8 tip jump) and sets the walk target to the matching ball point. Success is
     * mostly setTarget's result, so a target pulled in by the zone clamps counts as a failure.
     */
    private boolean checkTargetAction(int kind, Track ball) {
        boolean hit = false;
        switch (kind) {
            case 1:
            case 6:
                {
                    int margin;
                    // Fewer margin ticks are added in gameState 14, so catching there needs a
                    // closer position.
                    if (Game.gameState == 14) {
                        margin = 2;
                    } else {
                        margin = 5;
                    }
                    // Kind 6 needs touchCount 2 or more.
                    if (kind == 6 && Game.touchCount < 2) {
                        return false;
                    }
                    if (ball.airTime > margin) {
                        // A player at posX <= 0 prefers points[1] and falls back to points[2]; a
                        // player on the positive side prefers points[2]. The fallback is used when
                        // the first point is out of reach or clamped.
                        if ((posX > 0 ? 1 : 0) == 0) {
                            if (isWithinReach(ball.points[1][0], ball.points[1][1], ball.airTime + margin)) {
                                if (!setTarget(ball.points[1][0], ball.points[1][1])) {
                                    hit = setTarget(ball.points[2][0], ball.points[2][1]);
                                    break;
                                }
                                hit = true;
                                break;
                            }
                            if (isWithinReach(ball.points[2][0], ball.points[2][1], ball.airTime + margin)) {
                                hit = setTarget(ball.points[2][0], ball.points[2][1]);
                                break;
                            }
                            hit = false;
                            break;
                        }
                        // The reach range is ball.airTime + margin steps, so the longer the ball
                        // stays up, the farther the player may walk.
                        if (isWithinReach(ball.points[2][0], ball.points[2][1], ball.airTime + margin)) {
                            if (!setTarget(ball.points[2][0], ball.points[2][1])) {
                                hit = setTarget(ball.points[1][0], ball.points[1][1]);
                                break;
                            }
                            hit = true;
                            break;
                        }
                        if (isWithinReach(ball.points[1][0], ball.points[1][1], ball.airTime + margin)) {
                            hit = setTarget(ball.points[1][0], ball.points[1][1]);
                            break;
                        }
                        hit = false;
                    }
                    break;
                }
            case 4:
                {
                    // Kind 4 needs enough ticks to walk to points[0]: at distance 5125, 5125 /
                    // 1070 = 4, so ball.tick must exceed 10.
                    int pointX = ball.points[0][0];
                    int pointZ = ball.points[0][1];
                    int dist = approxDistance(posX - pointX, posZ - pointZ);
                    if (ball.tick > 6 + dist / 1070 && (hit = setTarget(ball.points[0][0], ball.points[0][1]))) {
                        laneOffset = 0;
                        // Opponents are asked to block only on a fresh kind 4, not when
                        // pendingAction is already 4. The one with smaller posX goes first, and
                        // tryBlock lets the first caller use full weights while the second sees
                        // its partner's blockMode.
                        if (pendingAction != kind) {
                            if (Game.actors[2 - (trackIndex << 1)].posX < Game.actors[3 - (trackIndex << 1)].posX) {
                                Game.actors[2 - (trackIndex << 1)].tryBlock();
                                Game.actors[3 - (trackIndex << 1)].tryBlock();
                                break;
                            }
                            Game.actors[3 - (trackIndex << 1)].tryBlock();
                            Game.actors[2 - (trackIndex << 1)].tryBlock();
                        }
                    }
                    break;
                }
            case 5:
                // A dive always counts as reached; the dive code has already checked its own
                // range.
                hit = true;
                break;
            case 7:
                // A set waits until the ball's flightStage is past 3, then walks to points[3].
                if (ball.flightStage > 3) {
                    hit = setTarget(ball.points[3][0], ball.points[3][1]);
                }
                break;
            case 8:
                // The tip jump needs points[0] in column 0 (|x| below 6357) and within tick + 6
                // steps.
                if (Math.abs(ball.points[0][0]) < 6357 && isWithinReach(ball.points[0][0], ball.points[0][1], ball.tick + 6)) {
                    hit = setTarget(ball.points[0][0], ball.points[0][1]);
                }
                break;
            default:
                break;
        }
        // On success pendingAction becomes kind, which later events use to pick the swing and
        // shot.
        if (hit) {
            pendingAction = kind;
        }
        return hit;
    }

    /**
     * Clears the claim, pending kind, walk target and hold count. phase and blockMode are reset
     * elsewhere, by playShot.
     */
    public final void resetNavigation() {
        holdTicks = 0;
        claimed = false;
        pendingAction = 0;
        targetPos = null;
    }

    /**
     * Passes the event to handleEvent with the shared Game.ball.
     */
    public final void dispatchEvent(int eventType) {
        handleEvent(eventType, Game.ball);
    }

    /**
     * Reacts to numbered events. The first switch runs for every event: it starts swings (0, 2,
     * 3), applies contacts (4, 6, 7) and starts blocks (8 to 10). The second switch handles events
     * 1 (dive start) and 5 (dive contact) only when the side gate below passes.
     */
    public final void handleEvent(int eventType, Track ball) {
        switch (eventType) {
            case 0:
                // Event 0 starts the swing for a pending kind 1 or 6: action 21 in gameState 14,
                // action 6 otherwise.
                if (pendingAction != 1 && pendingAction != 6) {
                    break;
                }
                if (Game.gameState == 14) {
                    setAction(21);
                    break;
                }
                setAction(6);
                break;
            case 2:
                // Event 2 starts the set swing (action 7) only if kind 7 is pending.
                if (pendingAction == 7) {
                    setAction(7);
                }
                break;
            case 3:
                {
                    // Event 3 starts the jump for a pending kind 4 or 8.
                    if (pendingAction != 4 && pendingAction != 8) {
                        break;
                    }
                    // Slot 0 without a timed jump is offered kind 7 or 6 instead, by touchCount.
                    if (!chaseStarted && slot == 0) {
                        // touchCount 1 offers kind 7 and touchCount 2 offers kind 6, so slot 0
                        // still has a fallback touch.
                        if (Game.touchCount == 1) {
                            tryReach(7);
                            break;
                        }
                        if (Game.touchCount == 2) {
                            tryReach(6);
                        }
                        break;
                    }
                    // Computer players jump here; slot 0 is already in action 8 from its key. Only
                    // slots 2 and 3 go on to the preview.
                    if (slot != 0) {
                        setAction(8);
                    }
                    if (slot != 2 && slot != 3) {
                        break;
                    }
                    // simulate the spike once to preview its path, then restore the ball
                    int savedX = Game.ball.posX;
                    // Position and pendingAction are saved because the preview call moves the ball
                    // to the hand.
                    int savedY = Game.ball.posY;
                    int savedZ = Game.ball.posZ;
                    int savedAction = pendingAction;
                    // lastTick and previewSlot are set before the preview, and replayPass false
                    // makes playShot store savedVelocity.
                    Game.ball.lastTick = Game.ball.tick;
                    Game.previewSlot = slot;
                    targetPos = null;
                    replayPass = false;
                    playShot(pendingAction, true);
                    // From here on, event 7's playShot for this player replays savedVelocity
                    // instead of computing a new shot.
                    replayPass = true;
                    Game.ball.setPosition(savedX, savedY, savedZ);
                    Game.deselect();
                    pendingAction = savedAction;
                    break;
                }
            case 4:
                // Event 4 is the contact for actions 6 and 21.
                if (action != 6 && action != 21) {
                    break;
                }
                // gameState 14 scores instead of hitting. A palette match adds 100 to subFrame, 20
                // more when catchStreak was already above 0, and raises catchStreak up to 10. A miss costs a
                // life and 120, and the last life ends the game.
                if (Game.gameState == 14) {
                    // Scoring clears the claim and sets ball.state to 5. Shown with numbers: a
                    // palette match with catchStreak 3 adds 120 and makes the streak 4.
                    resetNavigation();
                    ball.state = 5;
                    if (ball.palette == Game.catchColor) {
                        Game.queueLoad(12, 1);
                        Game.subFrame += 100;
                        if (Game.catchStreak > 0) {
                            Game.subFrame += 20;
                        }
                        if (++Game.catchStreak > 10) {
                            Game.catchStreak = 10;
                        }
                    } else {
                        Game.queueLoad(8, 1);
                        Game.lives--;
                        Game.subFrame -= 120;
                        if (Game.lives == 0) {
                            Game.spawnY = 0;
                            Game.gameOver = true;
                            Game.dirty2 = false;
                        }
                    }
                    // After scoring the ball is sent off with a fixed velocity instead of a shot.
                    ball.velX = -1024;
                    ball.velY = 256;
                    ball.velZ = 0;
                    break;
                }
                // lastHitType is forced to 1 after the shot, whatever shot pendingAction selected.
                playShot(pendingAction, false);
                Game.lastHitType = 1;
                break;
            case 6:
                // Event 6 is the set contact. lastHitType takes the pending kind, and only kind 7
                // fires a shot.
                if (action == 7) {
                    Game.lastHitType = pendingAction;
                    if (pendingAction == 7) {
                        playShot(pendingAction, false);
                    }
                }
                break;
            case 7:
                // Event 7 is the jump contact; lastHitType takes the pending kind before the shot.
                if (action == 8) {
                    Game.lastHitType = pendingAction;
                    if (pendingAction == 4 || pendingAction == 8) {
                        if (slot != 0) {
                            boolean counter = false;
                            // A computer spiker may turn its spike into shot 8 by a counterWeights
                            // roll.
                            int roll = Game.randomInt(0, 99);
                            int level;
                            // Counter level: 0 if either opponent is blocking, 2 if both stand in
                            // column 2 or beyond, 1 if both are past column 0, otherwise 3.
                            // Opponents in columns 1 and 2 give level 1.
                            if (Game.actors[2 - (trackIndex << 1)].action != 10 && Game.actors[3 - (trackIndex << 1)].action != 10) {
                                int column = Game.actors[2 - (trackIndex << 1)].getColumn();
                                int column1 = Game.actors[3 - (trackIndex << 1)].getColumn();
                                if (column > 1 && column1 > 1) {
                                    level = 2;
                                } else if (column > 0 && column1 > 0) {
                                    level = 1;
                                } else {
                                    level = 3;
                                }
                            } else {
                                level = 0;
                            }
                            if (roll < counterWeights[level]) {
                                counter = true;
                            }
                            if (counter) {
                                Game.reversed = false;
                                replayPass = false;
                                // Before the counter, any other current ball owner is sent back to
                                // standing, and the preview flags are cleared so shot 8 is
                                // computed fresh.
                                if (Game.ball.owner != -1 && Game.ball.owner != slot) {
                                    Game.actors[Game.ball.owner].setAction(0);
                                }
                                Game.deselect();
                                playShot(8, false);
                            } else {
                                // Without a counter, replayPass decides between replaying the
                                // previewed spike (slots 2 and 3) and a fresh shot.
                                playShot(pendingAction, replayPass);
                            }
                        } else if (slot == 0 && !stunned) {
                            // A stunned slot 0 makes no shot at all on this contact.
                            playShot(pendingAction, false);
                        }
                    }
                    // Landing resets height and stun whatever happened above.
                    this.posY = 0;
                    stunned = false;
                    break;
                }
                // Outside its jump, slot 0 without a timed jump is still offered kind 6 on
                // touchCount 1 or 2.
                if (!chaseStarted && slot == 0 && (Game.touchCount == 1 || Game.touchCount == 2)) {
                    tryReach(6);
                }
                break;
            case 8:
                // Events 8 to 10 fire block modes 1 to 3. Only a player in column 0 starts action
                // 10. Events 8 and 9 clear only their own mode, while event 10 clears any mode.
                if (blockMode == 1) {
                    if (getColumn() == 0) {
                        setAction(10);
                    }
                    blockMode = 0;
                }
                break;
            case 9:
                if (blockMode == 2) {
                    if (getColumn() == 0) {
                        setAction(10);
                    }
                    blockMode = 0;
                }
                break;
            case 10:
                if (blockMode == 3 && getColumn() == 0) {
                    setAction(10);
                }
                blockMode = 0;
                break;
            default:
                break;
        }
        // During play (gameState 11), events 1 and 5 count only when the ball or its landing point
        // is on this side, no other player holds the placement, and playingSide names this side.
        if (Game.gameState != 11 || ((Game.ball.points[4][0] > 0 ? 1 : 0) == (this.posX > 0 ? 1 : 0)
                || (Game.ball.posX > 0 ? 1 : 0) == (this.posX > 0 ? 1 : 0)) && (Game.lastToucher == -1 || Game.lastToucher == slot)
                && Game.playingSide == (this.posX > 0 ? 1 : 0)) {
            // Events 1 and 5 pass outside gameState 11. In gameState 11 they need this player's
            // side to hold the ball or its landing point, lastToucher free or this player, and
            // playingSide equal to this side.
            switch (eventType) {
                case 1:
                    {
                        // No dive when the ball is not in play, the player is busy or someone owns
                        // the ball. Also none when it lands out with touchCount 0, when hasStarted
                        // is set, or when the teammate is already diving.
                        if (Game.gameState == 11 && (!Game.ball.inPlay || action != 0 && action != 1 || Game.ball.owner != -1
                                || !Track.isInCourt(Game.ball.points[4][0], Game.ball.points[4][1]) && Game.touchCount == 0 || Game.hasStarted)
                                || Game.actors[(trackIndex << 1) + (slot + 1) % 2].diveFlag) {
                            // Any veto ends the dive event without starting one.
                            break;
                        }
                        // Dive start: the gap to the landing point points[4] decides both reach
                        // and direction.
                        int dx = ball.points[4][0] - posX;
                        int dz = ball.points[4][1] - posZ;
                        int rangeX;
                        int rangeZ;
                        // Outside gameMode 3 the reach stat scales the range: reach 130 gives 5850
                        // * 130 >> 7 = 5941 by 2970. Slots 2 and 3 lose 1950 and 975 from it.
                        if (Game.gameMode != 3) {
                            rangeX = 5850 * reach >> 7;
                            rangeZ = 2925 * reach >> 7;
                        } else {
                            rangeX = 5850;
                            rangeZ = 2925;
                        }
                        if (slot == 2 || slot == 3) {
                            rangeX -= 1950;
                            rangeZ -= 975;
                        }
                        // A player already diving (action 9) is skipped.
                        if (Math.abs(dx) < rangeX && Math.abs(dz) < rangeZ && action != 9) {
                            // The dominant axis of the gap picks moveDir, and a tie goes to depth:
                            // (-3000, 1000) gives 3 and (-1000, -1000) gives 6.
                            if (dx < 0) {
                                if (dz < 0) {
                                    if (Math.abs(dx) > Math.abs(dz)) {
                                        moveDir = 3;
                                    } else {
                                        moveDir = 6;
                                    }
                                } else if (Math.abs(dx) > Math.abs(dz)) {
                                    moveDir = 3;
                                } else {
                                    moveDir = 4;
                                }
                            } else if (dz < 0) {
                                if (Math.abs(dx) > Math.abs(dz)) {
                                    moveDir = 5;
                                } else {
                                    moveDir = 6;
                                }
                            } else if (Math.abs(dx) > Math.abs(dz)) {
                                moveDir = 5;
                            } else {
                                moveDir = 4;
                            }
                            // setAction(9) runs first so the dive animation follows moveDir, and
                            // tryReach(5) then makes pendingAction 5, which playShot checks for
                            // dive effects and charge.
                            setAction(9);
                            tryReach(5);
                            int[] dest = new int[2];
                            // The dive point is the landing point minus the hand offset and dive
                            // depth of the same mirrored moveDir index that picked the animation,
                            // so the hand rather than the body meets the ball.
                            dest[0] = ball.points[4][0] - Game.handOffsets[5
                                    + (moveDir == 3 && facing == 1 ? moveDir + 2 : moveDir == 5 && facing == 1 ? moveDir - 2 : moveDir) - 3]
                                    * (facing == 1 ? -1 : 1);
                            dest[1] = ball.points[4][1] - Game.diveDepths[(moveDir == 3 && facing == 1 ? moveDir + 2
                                    : moveDir == 5 && facing == 1 ? moveDir - 2 : moveDir) - 3];
                            int moveX = dest[0] - posX;
                            int moveZ = dest[1] - posZ;
                            // Half of the gap is applied per tick until the dive frames zero it.
                            dashX = moveX / 2;
                            dashZ = moveZ / 2;
                            // Only ballType 2 sets netTouch, and diveFlag copies it for the veto
                            // and the instant hit on event 5.
                            if (ball.ballType == 2) {
                                ball.netTouch = true;
                            } else {
                                ball.netTouch = false;
                            }
                            diveFlag = ball.netTouch;
                        }
                        // Event 1 returns here, so only event 5 can fall through to the end of the
                        // method.
                        return;
                    }
                case 5:
                    // A flagged dive whose ball was not deflected hits at once: shot 6 once
                    // touchCount is 2 or more, otherwise shot 1.
                    if (pendingAction == 5 && diveFlag && !ball.deflected) {
                        // touchCount 2 or more plays shot 6 and falls out of the switch; otherwise
                        // shot 1 is played and isReady is cleared.
                        Game.queueLoad(18, 1);
                        if (Game.touchCount != 0 && Game.touchCount != 1) {
                            playShot(6, false);
                            break;
                        }
                        playShot(1, false);
                        Game.isReady = false;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Aims and launches Game.ball for shot 1, 4, 6, 7, 8, 11 or 12 and updates the rally globals.
     * With preview set and replayPass false it only computes a velocity, keeps it in savedVelocity
     * and runs ball.simulate(true) with the ball's own velocity restored. With both set it applies
     * savedVelocity, so the real hit follows the previewed path. Without preview it computes and
     * applies a fresh velocity. Side effects guarded by "!preview || preview && replayPass" run on
     * real hits and replays but not on the first preview.
     */
    private void playShot(int shot, boolean preview) {
        boolean forcedSmash = false;
        // While a special sequence runs (hasStarted), any shot resets superTimer to 10.
        if (Game.hasStarted) {
            Game.superTimer = 10;
        }
        Game.rallyFlag = false;
        // After slot 0's shot 4, actor 1 shows balloon icon 2.
        if (Game.lastHitter == 0 && Game.lastHitType == 4) {
            Game.actors[1].showBalloon(2, 16);
        }
        // While inTransition is set, shot 8 is played as a spike.
        if (Game.inTransition && shot == 8) {
            shot = 4;
        }
        // A computer player that held the ball 3 ticks or more sets instead of bumping, and
        // forcedSmash keeps lastHitType at 7 at the end.
        if (shot == 1 && slot != 0 && holdTicks >= 3 && Game.lastHitType != 5) {
            shot = 7;
            pendingAction = 7;
            forcedSmash = true;
        }
        Game.lastEvent = -1;
        // A real hit clears blockMode and phase for actors 1 to 3, so pending blocks and claim
        // decisions restart for the new ball.
        if (!preview || preview && replayPass) {
            for (int n = 1; n < 4; n++) {
                Game.actors[n].blockMode = 0;
                Game.actors[n].phase = 0;
            }
        }
        // Base hit power is 206; shots 6, 7, 8, 11 and 12 replace it.
        Game.ball.hitPower = 206;
        int cell = -1;
        // shotSpeed 2 and arc 20 are defaults. Most shots replace shotSpeed with computeSpeed or a
        // fixed spike speed.
        int shotSpeed = 2;
        int arc = 20;
        int[] aim = new int[3];
        int[] velocity = new int[3];
        int[] spread = new int[3];
        boolean changeSide = false;
        boolean special = false;
        int chargeGain = 0;
        if (!preview || preview && replayPass) {
            Game.isAlt = false;
        }
        // With the camera locked, each hit pushes lockFrame 6 frames ahead.
        if (Game.cameraLocked) {
            Game.lockFrame = Game.frameCounter2 + 6;
        }
        // place the ball at the hand of the current animation
        if (action == 9) {
            // Hand offsets index from the mirrored moveDir, as in setAction(9): handOffsets uses
            // 5 + d - 3 and diveDepths uses d - 3, both clamped at 0.
            int offsetIndex = 5 + (moveDir == 3 && facing == 1 ? moveDir + 2 : moveDir == 5 && facing == 1 ? moveDir - 2 : moveDir) - 3;
            // For a dive, the hand x offset is mirrored by facing and the depth offset comes from
            // diveDepths.
            int depthIndex = (moveDir == 3 && facing == 1 ? moveDir + 2 : moveDir == 5 && facing == 1 ? moveDir - 2 : moveDir) - 3;
            if (offsetIndex < 0) {
                offsetIndex = 0;
            }
            if (depthIndex < 0) {
                depthIndex = 0;
            }
            int offsetX = Game.handOffsets[offsetIndex] * (facing == 1 ? -1 : 1);
            short offsetY = Game.handHeights[offsetIndex];
            short offsetZ = Game.diveDepths[depthIndex];
            Game.ball.setPosition(posX + offsetX, posY + offsetY, posZ + offsetZ);
        } else {
            int offsetIndex;
            // Other actions take hand index action - 4, floored at 0: action 6 uses 2, action 8
            // uses 4 and action 10 uses 6.
            if ((offsetIndex = action - 4) < 0) {
                offsetIndex = 0;
            }
            Game.ball.setPosition(posX + Game.handOffsets[offsetIndex] * (facing == 1 ? -1 : 1), posY + Game.handHeights[offsetIndex], posZ);
        }
        // If the hand would place the ball over the other half, it is put at 896 on the hitter's
        // side so the shot starts from the correct half.
        if ((posX > 0 ? 1 : posX < 0 ? -1 : 0) != (Game.ball.posX > 0 ? 1 : Game.ball.posX < 0 ? -1 : 0)) {
            Game.ball.posX = (posX > 0 ? 1 : posX < 0 ? -1 : 0) * 896;
        }
        // prevPos equals the new position, so the block crossing test in updateAI cannot see a
        // jump from the old ball position as a pass through the hands.
        Game.ball.prevPos[0] = Game.ball.posX;
        Game.ball.prevPos[1] = Game.ball.posY;
        Game.ball.prevPos[2] = Game.ball.posZ;
        Game.ball.startX = Game.ball.posX;
        // Dive hits (pendingAction 5) spawn effect 7 at the hand, even on the preview pass.
        if (pendingAction == 5) {
            Game.ball.spawnEffect(Game.ball.posX, Game.ball.posY, Game.ball.posZ, 7);
        }
        // spellId 5 marks a spike; updateAI sets it to 0 once someone owns the ball unless the
        // last hit was type 4.
        if (shot == 4) {
            Game.spellId = 5;
        } else {
            Game.spellId = 1;
        }
        switch (shot) {
            case 1:
                {
                    // In tutorial pages the bump feeds tutorial counters: on page 5 the second
                    // non-dive hit moves to page 4, and the first one marks progress.
                    if (Game.gameMode == 3 && (Game.pageIndex == 5 || Game.pageIndex == 4 || Game.pageIndex == 1 && Game.cursorIndex2 == 1)) {
                        Game.baseY = Game.frameCounter2 + 25;
                        if (Game.pageIndex == 5) {
                            if (pendingAction != 5) {
                                Game.fadeColorIndex = 1;
                                Game.tutorialHits++;
                                if (Game.pageIndex == 5 && Game.tutorialHits == 2) {
                                    Game.menuStyle = 1;
                                    Game.cursorIndex2 = 0;
                                    Game.pageIndex = 4;
                                } else if (Game.tutorialHits == 1) {
                                    Game.markDone(Game.pageIndex - 3 >> 1);
                                }
                            } else {
                                Game.fadeColorIndex = 2;
                            }
                        }
                    }
                    // Shot 1 plays load 21 unless the touch is a net touch.
                    if (!Game.ball.netTouch) {
                        Game.queueLoad(21, 1);
                    }
                    arc = 20;
                    // Shot 1 aims at the teammate. In rows 1 to 3 the aim depends on the
                    // teammate's column; teammates in row 0 or 4 are handled by the cell rules
                    // below.
                    if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow() > 0 && Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow() < 4) {
                        switch (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn()) {
                            case 0:
                            case 1:
                                // Columns 0 and 1 aim at x 3178 on the teammate's side, 1950
                                // deeper than the teammate, or 1950 shallower when that passes
                                // 10880. aim[1] 512 is the height.
                                aim[0] = 3178 * (Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX > 0 ? 1
                                        : Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX < 0 ? -1 : 0);
                                aim[1] = 512;
                                aim[2] = Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ + 1950;
                                if (aim[2] > 10880) {
                                    aim[2] = Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ - 1950;
                                }
                                break;
                            case 2:
                                // Column 2 aims 7800 nearer x = 0 than the teammate: a teammate at
                                // -14000 gets x -6200.
                                aim[0] = Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX
                                        + (Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX > 0 ? -7800 : 7800);
                                aim[1] = 512;
                                aim[2] = Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ;
                                break;
                            case 3:
                                // Column 3 aims into column 2: teammate row 1 gives cell 7 and row
                                // 3 gives cell 8.
                                cellToPosition(aim, 6 + (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow() - 1 < 1 ? 1
                                        : Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow() - 1 > 2 ? 2
                                        : Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow() - 1));
                                if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX < 0) {
                                    aim[0] = -aim[0];
                                }
                                // cellToPosition fills {x, z}, so z is moved into aim[2] and the
                                // height set to 0.
                                aim[2] = aim[1];
                                aim[1] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    // A teammate in front of row 1 gets a row 1 cell (2, 5 or 8 by column), and
                    // one behind row 3 gets a row 3 cell (0, 3 or 6).
                    if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow() == 0) {
                        if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() >= 2) {
                            cell = 8;
                        } else if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() == 1) {
                            cell = 5;
                        } else if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() == 0) {
                            cell = 2;
                        }
                    }
                    if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow() == 4) {
                        if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() >= 2) {
                            cell = 6;
                        } else if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() == 1) {
                            cell = 3;
                        } else if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() == 0) {
                            cell = 0;
                        }
                    }
                    // cell is reset to -1 after use so the shared cell-to-aim block after the
                    // switch does not apply it again.
                    if (cell != -1) {
                        cellToPosition(aim, cell);
                        if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX < 0) {
                            aim[0] = -aim[0];
                        }
                        aim[2] = aim[1];
                        aim[1] = 0;
                        cell = -1;
                    }
                    if (pendingAction == 5) {
                        chargeGain = 10;
                    } else {
                        chargeGain = 5;
                    }
                    // Spread grows with incoming ball speed: a speed sum of 1800 gives 300 when
                    // the hitter is nearer the net than the teammate and 200 otherwise, and values
                    // of 128 or less add no spread.
                    int ballSpeed = Math.abs(Game.ball.velX) + Math.abs(Game.ball.velY) + Math.abs(Game.ball.velZ);
                    int spreadSize;
                    if (Math.abs(this.posX) < Math.abs(Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX)) {
                        spreadSize = ballSpeed / 6;
                    } else {
                        spreadSize = ballSpeed / 9;
                    }
                    // A dive bump always spreads 3840 in x and z.
                    if (pendingAction == 5) {
                        spread[0] = 3840;
                        spread[1] = 0;
                        spread[2] = 3840;
                        break;
                    }
                    if (spreadSize > 128) {
                        spread[0] = spreadSize;
                        spread[1] = 0;
                        spread[2] = spreadSize;
                    }
                    break;
                }
            case 4:
                {
                    spikeCount++;
                    // Every fifth spike by slot 0 outside gameMode 3 shows a tip, at most twice.
                    if (Game.gameMode != 3 && slot == 0 && spikeCount % 5 == 0 && Game.spikeTips < 2) {
                        Game.setScrollTarget(58);
                        Game.spikeTips++;
                    }
                    // Base spike speed, scaled later by power: 2352 * 203 >> 7 = 3730.
                    shotSpeed = 2352;
                    // The cell comes from pickWeightedOption, which prefers cells far from both
                    // opponents.
                    cell = pickWeightedOption();
                    if (!preview || preview && replayPass) {
                        Game.cameraLocked = true;
                        Game.lockFrame = Game.frameCounter2 - 1;
                        chargeGain = 20;
                    }
                    // The normal branch runs when the charge is below 100, or when the skill is
                    // not 3 outside gameMode 3. Inside it, spike skill 0 at full charge fires its
                    // own special.
                    if (spikeSkill != 3 && Game.gameMode != 3 || hitCharge < 100) {
                        // Spike special 0 slows the spike to 1837 (2913 at power 203) and aims at
                        // a random cell from 6 to 8, whose index picks Game.formation.
                        if (spikeSkill == 0 && hitCharge >= 100) {
                            shotSpeed = 1837;
                            special = true;
                            if (!preview || preview && replayPass) {
                                Game.lastEvent = 0;
                                // Specials fire a 300 ms vibration through Display.vibrate, only
                                // for slot 0 and only when Game.hasSave is set.
                                if (slot == 0 && Game.hasSave) {
                                    Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                }
                                Game.queueLoad(26, 1);
                                hitCharge = 0;
                                chargeGain = 0;
                                Game.hasStarted = true;
                                Game.superFrame = 0;
                                Game.superTimer = 0;
                                specialUsed = true;
                            }
                            if ((cell = Game.randomInt(6, 8)) == 6) {
                                Game.formation = 0;
                            } else if (cell == 7) {
                                Game.formation = 1;
                            } else if (cell == 8) {
                                Game.formation = 2;
                            }
                        } else {
                            if (!preview || preview && replayPass) {
                                // Load 24 plays for a perfectly timed spike (laneOffset 0) and
                                // load 23 otherwise.
                                if (laneOffset == 0) {
                                    Game.queueLoad(24, 1);
                                } else {
                                    Game.queueLoad(23, 1);
                                }
                            }
                            // Late or early jumps change the spike speed by only a few units; the
                            // larger effects come after aimAt.
                            if (laneOffset >= 4) {
                                shotSpeed -= 5;
                            } else if (laneOffset <= -4) {
                                shotSpeed += 3;
                            }
                        }
                    } else {
                        // Spike skill 3 at full charge, or any full charge in gameMode 3, gives
                        // the fast special: cell 7 at speed 3528 and ball animation 6, which later
                        // shots and blocks treat specially.
                        if (!preview || preview && replayPass) {
                            Game.lastEvent = 3;
                            if (slot == 0 && Game.hasSave) {
                                Display.getDisplay(GloftBEVO.instance).vibrate(300);
                            }
                            Game.queueLoad(26, 1);
                            special = true;
                            hitCharge = 0;
                            chargeGain = 0;
                            Game.ball.setAnim(6, 0);
                        }
                        cell = 7;
                        shotSpeed = 3528;
                        specialUsed = true;
                    }
                    // Every spike restarts the counter font animation from its first frame.
                    Game.counterFont.animIndex = 0;
                    Game.counterFont.animFrame = 0;
                    Game.counterFont.animTimer = 0;
                    Game.counterFont.animLoops = 0;
                    Game.counterFont.animDelay = 0;
                    // Spikes send the ball over, so playingSide and lastToucher change at the end.
                    changeSide = true;
                    if (!preview || preview && replayPass) {
                        Game.ball.spawnEffect(Game.ball.posX, Game.ball.posY, Game.ball.posZ, 7);
                    }
                    break;
                }
            case 6:
                // Shot 6 counts toward its own tip, like spikes.
                setCount++;
                if (Game.gameMode != 3 && Game.setTips < 2 && slot == 0 && setCount % 5 == 0) {
                    Game.setScrollTarget(74);
                    Game.setTips++;
                }
                // Tutorial pages 7 and 9 start a feedback timer on shot 6.
                if (Game.gameMode == 3 && (Game.pageIndex == 7 || Game.pageIndex == 9)) {
                    Game.baseY = Game.frameCounter2 + 14;
                    Game.fadeColorIndex = 2;
                }
                if (!Game.ball.netTouch) {
                    Game.queueLoad(21, 1);
                }
                // Shot 6 also picks its cell with pickWeightedOption and crosses the net, with a
                // higher arc and power than the bump.
                Game.ball.hitPower = 229;
                arc = 23;
                cell = pickWeightedOption();
                changeSide = true;
                if (pendingAction == 5) {
                    chargeGain = 10;
                    break;
                }
                chargeGain = 5;
                break;
            case 7:
                {
                    // isAlt marks the ball as set, which lets the next touch become a spike in
                    // updateAI's claim code.
                    Game.isAlt = true;
                    if (!Game.ball.netTouch) {
                        Game.queueLoad(21, 1);
                    }
                    // Slot 1 uses a higher arc, 27, or 35 once touchCount is not 0, and lower
                    // power. Every column of the teammate adds 2 to the arc.
                    if (slot == 1) {
                        // Slot 1's power drops to 155 on the first touch and 82 after it.
                        if (Game.touchCount == 0) {
                            Game.ball.hitPower = 155;
                        } else {
                            Game.ball.hitPower = 82;
                        }
                        int baseArc;
                        if (Game.touchCount == 0) {
                            baseArc = 27;
                        } else {
                            baseArc = 35;
                        }
                        arc = baseArc + (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() << 1);
                    } else {
                        arc = 22 + (Game.actors[(trackIndex << 1) + (slot + 1) % 2].getColumn() << 1);
                    }
                    // Outside quickMatch, slot 1 flattens the arc when touchCount is 1 or more, and
                    // each arc point removed adds 10 power. Difficulty 1 with tourProgress 0 removes
                    // 2..6.
                    if (slot == 1 && !Game.quickMatch && Game.touchCount >= 1) {
                        // The flatten range grows with difficulty and tourProgress, giving a
                        // lower, faster set from slot 1 in tours.
                        int flatten = Game.randomInt(2 * Game.difficulty + 3 * Game.tourProgress / 52, 6 * Game.difficulty + 7 * Game.tourProgress / 52);
                        arc -= flatten;
                        Game.ball.hitPower += 10 * flatten;
                    }
                    // The set goes to the opposite depth from the hitter: rows 0 and 1 aim at cell
                    // 0 (row 3), and rows 3 and 4 aim at cell 2 (row 1). In row 2, a teammate
                    // deeper than z 6592 decides.
                    switch (getRow()) {
                        case 0:
                        case 1:
                            cell = 0;
                            break;
                        case 2:
                            if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ > 6592) {
                                cell = 0;
                                break;
                            }
                            cell = 2;
                            break;
                        default:
                            cell = 2;
                            break;
                    }
                    chargeGain = 5;
                    break;
                }
            case 8:
                {
                    // Shot 8 is a fast, flat ball (power 401, arc 14) into column 0. Cells 0 to 2
                    // are the three column 0 cells.
                    Game.queueLoad(21, 1);
                    Game.ball.hitPower = 401;
                    int cellA = Game.actors[2 - (trackIndex << 1)].getCellIndex();
                    int cellB = Game.actors[3 - (trackIndex << 1)].getCellIndex();
                    // pick a cell not covered by either opponent
                    while ((cell = Game.randomInt(0, 2)) == cellA || cell == cellB) {}
                    // The loop always ends: two opponents can cover at most two of the three
                    // cells, and cells 9 to 11 exclude none.
                    arc = 14;
                    changeSide = true;
                    chargeGain = 20;
                    break;
                }
            case 11:
                {
                    // The first serve by slot 0 outside gameMode 3 shows a tip once.
                    if (Game.gameMode != 3 && slot == 0 && !Game.serveTipShown) {
                        Game.setScrollTarget(18);
                        Game.serveTipShown = true;
                    }
                    // accuracy is 0 when bonusLevel is 6 and grows by one for each step away.
                    // Computer servers draw bonusLevel from 4 to 8, giving 0 to 2.
                    int accuracy = Math.abs(6 - Game.bonusLevel);
                    if (slot != 0) {
                        int[] serveDir = {105, 95, 0};
                        int strength = 0;
                        // Game.classLevel itself is rewritten here, so 4 and 5 become 6 and 8
                        // becomes 9 for the rest of the serve.
                        if (Game.classLevel >= 4 && Game.classLevel <= 5) {
                            Game.classLevel = 6;
                        }
                        if (Game.classLevel == 8) {
                            Game.classLevel = 9;
                        }
                        switch (Game.classLevel) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                serveDir[0] -= 30;
                                serveDir[1] += 80;
                                // strength = 128 - ((4 - classLevel) << 7) / 10: classLevel 2
                                // gives 128 - 25 = 103. Low classes also aim more upward and less
                                // forward.
                                strength = 128 - (4 - Game.classLevel << 7) / 10;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                serveDir[0] -= 20;
                                serveDir[1] += 50;
                                strength = 128 - (8 - Game.classLevel << 7) / 10;
                                break;
                            case 8:
                            case 9:
                                strength = 128 - (10 - Game.classLevel << 7) / 10;
                                break;
                            case 10:
                                Game.queueLoad(24, 1);
                                Game.cameraLocked = true;
                                Game.lockFrame = Game.frameCounter2 - 1;
                                Game.ball.hitPower = 333;
                                serveDir[0] += 40;
                                strength = 128 - (11 - Game.classLevel << 7) / 10;
                                break;
                            default:
                                break;
                        }
                        // Load 22 plays for ordinary serves; class 10 plays load 24 and locks the
                        // camera.
                        if (Game.classLevel < 10) {
                            Game.queueLoad(22, 1);
                        }
                        // The computer serve builds its velocity directly with two 7-bit scalings:
                        // strength 128 and direction 105 give 2205 * 105 >> 7 = 1808 in x,
                        // mirrored by facing.
                        velocity[0] = (2205 * strength * serveDir[0] >> 7) * (facing == 1 ? -1 : 1) >> 7;
                        velocity[1] = 2205 * strength * serveDir[1] >> 7 >> 7;
                        velocity[2] = 2205 * strength * serveDir[2] >> 7 >> 7;
                    } else {
                        // Slot 0 serves at its cursor with a flatter arc at higher class:
                        // classLevel 10 gives 24 - 9 = 15, and classLevel 5 gives 20.
                        arc = 24 - Game.classLevel * 9 / 10;
                        aim[0] = Game.cursorX2;
                        aim[1] = 0;
                        aim[2] = Game.cursorY3;
                        if (Game.classLevel == 10) {
                            Game.queueLoad(24, 1);
                            Game.cameraLocked = true;
                            Game.lockFrame = Game.frameCounter2 - 1;
                            Game.ball.hitPower = 333;
                        } else {
                            Game.queueLoad(22, 1);
                        }
                    }
                    // Serve spread is accuracy * 2560 on both ground axes, so bonusLevel 8 spreads
                    // 5120.
                    spread[0] = accuracy * 2560;
                    spread[1] = 0;
                    spread[2] = accuracy * 2560;
                    changeSide = true;
                    chargeGain = 10;
                    // deflected is cleared and target[0] set to 4 on every serve.
                    Game.ball.deflected = false;
                    Game.target[0] = 4;
                    if (!preview || preview && replayPass) {
                        Game.ball.spawnEffect(Game.ball.posX, Game.ball.posY, Game.ball.posZ, 7);
                    }
                    break;
                }
            case 12:
                // Shot 12, the serve fired from action 5, gives 10 charge unless the block special
                // below fires.
                chargeGain = 10;
                // The block special at full charge aims at a random column 1 cell from 3 to 5,
                // mirrored to the far side. It launches at speed 1911 with 500 extra upward
                // velocity, and the cell index picks Game.formation.
                if (blockSkill == 2 && hitCharge >= 100) {
                    Game.lastEvent = 2;
                    if (slot == 0 && Game.hasSave) {
                        Display.getDisplay(GloftBEVO.instance).vibrate(300);
                    }
                    hitCharge = 0;
                    chargeGain = 0;
                    Game.hasStarted = true;
                    Game.superFrame = 0;
                    Game.superTimer = 0;
                    if ((cell = Game.randomInt(3, 5)) == 3) {
                        Game.formation = 0;
                    } else if (cell == 4) {
                        Game.formation = 1;
                    } else {
                        Game.formation = 2;
                    }
                    cellToPosition(aim, cell);
                    if (this.posX > 0) {
                        aim[0] = -aim[0];
                    }
                    aim[2] = aim[1];
                    aim[1] = 0;
                    Game.ball.aimAt(velocity, aim[0], aim[1], aim[2], 1911);
                    velocity[1] += 500;
                } else {
                    // The ordinary shot 12 mirrors shot 11 with speed 1911. Its class tables
                    // differ: classLevel 0 becomes 1 and 4 becomes 5, classes 8 and 9 aim flatter
                    // and farther, and class 10 uses full strength 128.
                    int accuracy = Math.abs(6 - Game.bonusLevel);
                    if (slot != 0) {
                        int[] serveDir = {105, 95, 0};
                        int strength = 0;
                        if (Game.classLevel == 0) {
                            Game.classLevel = 1;
                        }
                        if (Game.classLevel == 4) {
                            Game.classLevel = 5;
                        }
                        switch (Game.classLevel) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                serveDir[0] -= 10;
                                serveDir[1] += 60;
                                strength = 128 - (4 - Game.classLevel << 7) / 10;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                serveDir[1] += 30;
                                strength = 128 - (8 - Game.classLevel << 7) / 10;
                                break;
                            case 8:
                            case 9:
                                serveDir[0] += 30;
                                serveDir[1] -= 20;
                                strength = 128 - (11 - Game.classLevel << 7) / 10;
                                break;
                            case 10:
                                Game.queueLoad(24, 1);
                                Game.cameraLocked = true;
                                Game.lockFrame = Game.frameCounter2 - 1;
                                Game.ball.hitPower = 333;
                                serveDir[0] += 80;
                                serveDir[1] -= 45;
                                strength = 128;
                                break;
                            default:
                                break;
                        }
                        if (Game.classLevel < 10) {
                            Game.queueLoad(22, 1);
                        }
                        velocity[0] = (1911 * strength * serveDir[0] >> 7) * (facing == 1 ? -1 : 1) >> 7;
                        velocity[1] = 1911 * strength * serveDir[1] >> 7 >> 7;
                        velocity[2] = 1911 * strength * serveDir[2] >> 7 >> 7;
                    } else {
                        // Slot 0's shot 12 arc is 2 lower than shot 11 at the same class.
                        arc = 24 - Game.classLevel * 9 / 10;
                        arc -= 2;
                        aim[0] = Game.cursorX2;
                        aim[1] = 0;
                        aim[2] = Game.cursorY3;
                        if (Game.classLevel == 10) {
                            Game.queueLoad(24, 1);
                            Game.cameraLocked = true;
                            Game.lockFrame = Game.frameCounter2 - 1;
                            Game.ball.hitPower = 333;
                        } else {
                            Game.queueLoad(22, 1);
                        }
                    }
                    // Shot 12 spreads half as much in x as in z.
                    spread[0] = accuracy * 1280;
                    spread[1] = 0;
                    spread[2] = accuracy * 2560;
                }
                // Both serve kinds end here with the same side change and effect.
                Game.ball.deflected = false;
                Game.target[0] = 4;
                changeSide = true;
                if (!preview || preview && replayPass) {
                    Game.ball.spawnEffect(Game.ball.posX, Game.ball.posY, Game.ball.posZ, 7);
                }
                break;
            default:
                break;
        }
        // Turns a chosen cell into a ground aim point, using the far side for most shots and the
        // hitter's own side for shot 7.
        if (cell != -1) {
            cellToPosition(aim, cell);
            if (shot == 4) {
                int minX;
                if (!special) {
                    // A spike must land at least minX from the net so it can clear it from its
                    // height: ball y 8000 from x 6000 gives 6912 * 8000 / 6000 + 2000 = 11216.
                    // Specials use 5/7 of the distance instead of 1/3.
                    minX = 6912 * Game.ball.posY / Math.abs(this.posX) + Math.abs(this.posX) / 3;
                } else {
                    minX = 6912 * Game.ball.posY / Math.abs(this.posX) + Math.abs(this.posX) * 5 / 7;
                }
                if (aim[0] < minX) {
                    aim[0] = minX;
                }
            }
            // Cells are computed on the positive side, so a hitter at posX > 0 flips the aim to
            // the other half. Shot 7 flips only for a hitter at posX < 0, keeping the set on the
            // hitter's own side.
            if (shot != 7) {
                if (this.posX > 0) {
                    aim[0] = -aim[0];
                }
            } else {
                // Sets land 300 nearer x = 0, plus a random push away from it for slot 1 in tours:
                // difficulty 1 with tourProgress 0 adds 30..1400.
                aim[0] -= 300;
                if (slot == 1 && !Game.quickMatch) {
                    int jitter = Game.randomInt(30 * Game.difficulty + 30 * Game.tourProgress / 52, 1400 * Game.difficulty + 800 * Game.tourProgress / 52);
                    aim[0] += jitter;
                }
                // Cell 0 is pushed to 10878 and cell 2 to 2304, the depth edges of the inner rows.
                if (cell == 0) {
                    aim[1] += 1429;
                }
                if (cell == 2) {
                    aim[1] -= 1429;
                }
                if (this.posX < 0) {
                    aim[0] = -aim[0];
                }
            }
            aim[2] = aim[1];
            aim[1] = 0;
        }
        // Shots 1 and 7 stay on the hitter's side with the whole spread band at least 1950 from x
        // = 0. Aim 1000 with spread 3840 has its low edge at -920, so it moves to 3870.
        if (shot == 1 || shot == 7) {
            if (aim[0] < 0) {
                aim[0] = -aim[0];
            }
            if (aim[0] - (spread[0] >> 1) < 1950) {
                aim[0] += 1950 - (aim[0] - (spread[0] >> 1));
            }
            if (this.posX < 0) {
                aim[0] = -aim[0];
            }
        }
        // The z spread band is kept within 0..12160: aim 500 with spread 2560 becomes 1280, and
        // aim 11500 becomes 10880.
        if (aim[2] - (spread[2] >> 1) < 0) {
            aim[2] += (spread[2] >> 1) - aim[2];
        }
        if (aim[2] + (spread[2] >> 1) > 12160) {
            aim[2] -= aim[2] + (spread[2] >> 1) - 12160;
        }
        // Each axis gets a random offset of about plus or minus half its spread: spread 2560 gives
        // -1280 for roll 0, 0 for 64 and +1280 for 128.
        aim[0] += (Game.randomInt(0, 128) * spread[0] >> 7) - (spread[0] >> 1);
        aim[1] += (Game.randomInt(0, 128) * spread[1] >> 7) - (spread[1] >> 1);
        aim[2] += (Game.randomInt(0, 128) * spread[2] >> 7) - (spread[2] >> 1);
        // A bump right after a spike may fail. Chance out of 128 is 70 - skill + power / 10 of the
        // spiker, capped at 38: skill 50 against power 203 gives 40, so 38.
        int missChance = 0;
        if (shot == 1 && Game.lastHitType == 4) {
            missChance = 70 - skill + Game.actors[Game.lastHitter].power / 10;
        }
        if (missChance > 38) {
            missChance = 38;
        }
        // After a serve (last hit 11 or 12) with the camera locked, the failure chance comes from
        // serveMissTable. It holds four entries per level, with +1 for shot 12 and +2 for team 1.
        if (Game.cameraLocked && (Game.lastHitType == 11 || Game.lastHitType == 12)) {
            // Tour play uses difficulty and quick matches use menuDifficulty to pick the row.
            int level;
            if (Game.quickMatch) {
                level = Game.menuDifficulty;
            } else {
                level = Game.difficulty;
            }
            int index = level << 2;
            if (Game.lastHitType == 12) {
                index++;
            }
            if (slot > 1) {
                index += 2;
            }
            missChance = Game.serveMissTable[index];
        }
        // gameMode 3 never fails a touch.
        if (Game.gameMode == 3) {
            missChance = 0;
        }
        // A touch on the special ball (animation 6) only damps it: vertical velocity reverses at
        // 35/128, and x and z keep 58/128 and 70/128. simulate then re-plots its path without a
        // new aim.
        if (Game.ball.animId == 6 && (shot == 1 || shot == 6 || shot == 7)) {
            Game.ball.velY = Game.ball.velY * -35 >> 7;
            Game.ball.velX = Game.ball.velX * 58 >> 7;
            Game.ball.velZ = Game.ball.velZ * 70 >> 7;
            Game.ball.simulate(false);
        } else if (Game.randomInt(0, 128) < missChance) {
            int hitterPower = Game.actors[Game.lastHitter].power;
            Game.ball.velX = Game.ball.velX * Game.randomInt(10 + hitterPower / 20, 20 + hitterPower / 26) >> 7;
            // Serves bounce back harder (50 to 65 of 128) than other balls (30 to 45).
            if (Game.lastHitType != 11 && Game.lastHitType != 12) {
                Game.ball.velY = Game.ball.velY * -Game.randomInt(30, 45) >> 7;
            } else {
                Game.ball.velY = Game.ball.velY * -Game.randomInt(50, 65) >> 7;
            }
            Game.ball.velZ = Game.ball.velZ * Game.randomInt(20, 70 + hitterPower / 10) >> 7;
            // A locked-camera serve receive by bump or set also gets 160 extra lift.
            if (Game.cameraLocked && (pendingAction == 1 || pendingAction == 7) && (Game.lastHitType == 11 || Game.lastHitType == 12)) {
                Game.ball.velY += 160;
            }
            Game.ball.simulate(false);
        } else {
            // Successful hit: feedback, then speed and aim.
            if (shot == 7 && slot == 1) {
                showBalloon(4, 16);
            }
            // A dive by slot 0 that succeeds shows banner 10.
            if ((shot == 7 || shot == 1 || shot == 6) && pendingAction == 5 && slot == 0) {
                Game.startBanner(10);
            }
            if (pendingAction == 5 && slot == 0 && Game.lastHitType == 4 && Game.hasSave) {
                Display.getDisplay(GloftBEVO.instance).vibrate(300);
            }
            // computeSpeed derives a speed for the aim point and arc. Spikes keep their fixed
            // speed scaled by power, and computer serves already hold a velocity, so aimAt is
            // skipped for them.
            if (shot == 7 || shot == 1 || shot == 6 || shot == 8 || slot == 0 && (shot == 12 || shot == 11)) {
                shotSpeed = Game.ball.computeSpeed(aim[0], aim[2], arc);
            }
            if (shot == 4) {
                shotSpeed = shotSpeed * power >> 7;
            }
            if (shot != 11 && shot != 12 || slot == 0) {
                Game.ball.aimAt(velocity, aim[0], aim[1], aim[2], shotSpeed);
            }
            if (Math.abs(aim[0]) - spread[0] * 15 < 0 && shot == 4) {
                spread[0] = 0;
            }
            if ((shot == 11 || shot == 12) && spread[0] >> 1 > Math.abs(velocity[0]) - 256) {
                spread[0] = 0;
            }
            // Off-timed normal spikes are bent after aiming: laneOffset -4 or less adds 2000 to x,
            // and 4 or more drives the ball straight down at -5000 with x 1800 toward its sign.
            if (shot == 4 && !special) {
                if (laneOffset <= -4) {
                    velocity[0] += 2000;
                }
                if (laneOffset >= 4) {
                    velocity[0] = 1800 * (velocity[0] > 0 ? 1 : -1);
                    velocity[1] = -5000;
                    velocity[2] = 0;
                }
            }
            if (preview) {
                if (!replayPass) {
                    // On the preview pass a well-timed spike (laneOffset -1 to 1) gets net lift
                    // computed with the candidate velocity loaded into the ball and the old one
                    // restored.
                    if (shot == 4 && laneOffset >= -1 && laneOffset <= 1) {
                        int oldX = Game.ball.velX;
                        int oldY = Game.ball.velY;
                        int oldZ = Game.ball.velZ;
                        Game.ball.velX = velocity[0];
                        Game.ball.velY = velocity[1];
                        Game.ball.velZ = velocity[2];
                        int height;
                        // lift low spikes so they clear the net
                        if ((height = Game.ball.heightAt(0)) <= 7808) {
                            int lift;
                            // Lift is ((7808 - height) << 7) / timeAt(0) + 20, kept within 0..270.
                            // Height 7500 at time 128 gives 52 + 20 = 72.
                            if ((lift = (7808 - height << 7) / Game.ball.timeAt(0) + 20) < 0) {
                                lift = 0;
                            }
                            if (lift > 270) {
                                lift = 270;
                            }
                            velocity[1] += lift;
                        }
                        Game.ball.velX = oldX;
                        Game.ball.velY = oldY;
                        Game.ball.velZ = oldZ;
                    }
                    // savedVelocity holds the preview result for the replay pass.
                    if (savedVelocity == null) {
                        savedVelocity = new int[3];
                    }
                    savedVelocity[0] = velocity[0];
                    savedVelocity[1] = velocity[1];
                    savedVelocity[2] = velocity[2];
                    // The ball's velocity is swapped in only for simulate(true) and put back.
                    // reversed is set so updateAI's claim code lets defenders react to the
                    // previewed path.
                    Track ball = Game.ball;
                    int oldX = ball.velX;
                    int oldY = ball.velY;
                    int oldZ = ball.velZ;
                    ball.velX = velocity[0];
                    ball.velY = velocity[1];
                    ball.velZ = velocity[2];
                    ball.simulate(true);
                    ball.velX = oldX;
                    ball.velY = oldY;
                    ball.velZ = oldZ;
                    Game.reversed = true;
                } else {
                    // The replay applies the stored velocity unchanged and clears reversed.
                    Game.ball.setVelocity(savedVelocity);
                    Game.reversed = false;
                }
            } else {
                // A net touch records lastHitType 5, and the later lastHitType = shot is skipped
                // for it.
                if (Game.ball.netTouch) {
                    Game.lastHitType = 5;
                }
                // Real hits add net lift for good serves (bonusLevel within 1 of 6, not crashed)
                // and well-timed spikes, using 7552 where the preview uses 7808.
                if ((shot == 11 || shot == 12) && !Game.crashed && Math.abs(6 - Game.bonusLevel) <= 1 || shot == 4 && laneOffset >= -1 && laneOffset <= 1) {
                    int oldX = Game.ball.velX;
                    int oldY = Game.ball.velY;
                    int oldZ = Game.ball.velZ;
                    Game.ball.velX = velocity[0];
                    Game.ball.velY = velocity[1];
                    Game.ball.velZ = velocity[2];
                    int height;
                    if ((height = Game.ball.heightAt(0)) <= 7552) {
                        int lift;
                        if ((lift = (7552 - height << 7) / Game.ball.timeAt(0) + 20) < 0) {
                            lift = 0;
                        }
                        if (lift > 270) {
                            lift = 270;
                        }
                        velocity[1] += lift;
                    }
                    Game.ball.velX = oldX;
                    Game.ball.velY = oldY;
                    Game.ball.velZ = oldZ;
                }
                // Only this branch changes the ball's velocity on a normal hit.
                Game.ball.setVelocity(velocity);
            }
        }
        // deselect runs on real hits and first previews but not on the replay, whose preview
        // already called it.
        if (!preview || preview && !replayPass) {
            Game.deselect();
        }
        // setPhase receives the teammate's index.
        Game.setPhase((trackIndex << 1) + (slot + 1) % 2);
        // Shots that change side record the receiving side in playingSide, 1 when the hitter is on
        // the negative side, and clear lastToucher.
        if (changeSide) {
            if (this.posX < 0) {
                Game.playingSide = 1;
            } else {
                Game.playingSide = 0;
            }
            // Clearing lastToucher lets either receiver claim the ball under the lastToucher == -1
            // rules.
            Game.lastToucher = -1;
        }
        // lastHitter is used as an actor index for the last hitter, whose power sets later failure
        // chances.
        Game.lastHitter = slot;
        // A net touch keeps lastHitType 5 set above.
        if (!Game.ball.netTouch) {
            Game.lastHitType = shot;
        }
        // clearActed runs after every hit, previews included.
        Game.clearActed();
        // Any shot other than a spike ends the special ball animation.
        if (Game.ball.animId == 6 && shot != 4) {
            Game.ball.setAnim(0, 0);
        }
        // Charge builds only for players with a skill, or for everyone in gameMode 3, and is
        // capped at 100.
        if (spikeSkill != -1 || receiveSkill != -1 || blockSkill != -1 || Game.gameMode == 3) {
            hitCharge += chargeGain;
            if (hitCharge >= 100) {
                hitCharge = 100;
            }
        }
        // A forced set reports type 7 even when it was played as shot 1 or touched the net.
        if (forcedSmash) {
            Game.lastHitType = 7;
        }
        // computer players move back into position after their hit
        if (slot != 0 && (!preview || preview && replayPass)) {
            // The hitter itself returns to position when touchCount is 2. Otherwise the target
            // depends on the hit just made.
            if (Game.lastHitter == slot && Game.touchCount == 2) {
                // steerBack does nothing while a target is already set, so a player walking to a
                // point keeps going.
                steerBack();
                return;
            }
            // The other lastHitType cases send the player to a support spot on its half.
            switch (Game.lastHitType) {
                case 1:
                    {
                        // After a bump, stand at the column 0/1 boundary (x 6357) at row 3 depth
                        // 9449, or row 1 depth 3733 when the ball is headed deeper than 6592.
                        int targetZ = 9449;
                        int targetX = 6357 * (posX > 0 ? 1 : posX < 0 ? -1 : 0);
                        if (Game.ball.points[3][1] > 6592) {
                            targetZ = 3733;
                        }
                        setTarget(targetX, targetZ);
                        break;
                    }
                case 4:
                case 6:
                    steerBack();
                    return;
                case 5:
                    // After a net touch with one touch used, the same bump support spot applies.
                    if (Game.touchCount == 1) {
                        int targetZ = 9449;
                        int targetX = 6357 * (posX > 0 ? 1 : posX < 0 ? -1 : 0);
                        if (Game.ball.points[3][1] > 6592) {
                            targetZ = 3733;
                        }
                        setTarget(targetX, targetZ);
                        return;
                    }
                    // With two touches used, slot 2 takes a lane from pickLaneFor. The others go
                    // to the front edge z 2304 if they are in front of both the teammate and the
                    // ball's points[3], and to the back edge 10880 otherwise, always at x 9536.
                    if (Game.touchCount == 2) {
                        int targetZ;
                        if (slot == 2) {
                            targetZ = pickLaneFor(Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow()) * 2858 - 1429 + 2304;
                        } else if (posZ < Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ && posZ < Game.ball.points[3][1]) {
                            targetZ = 2304;
                        } else {
                            targetZ = 10880;
                        }
                        setTarget(9536 * (posX > 0 ? 1 : posX < 0 ? -1 : 0), targetZ);
                        return;
                    }
                    steerBack();
                    return;
                case 7:
                    // Only the setter itself repositions after a set.
                    if (Game.lastHitter == slot) {
                        int targetZ;
                        if (slot == 2) {
                            targetZ = pickLaneFor(Game.actors[(trackIndex << 1) + (slot + 1) % 2].getRow()) * 2858 - 1429 + 2304;
                        } else if (posZ < Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ && posZ < Game.ball.points[3][1]) {
                            targetZ = 2304;
                        } else {
                            targetZ = 10880;
                        }
                        setTarget(9536 * (posX > 0 ? 1 : posX < 0 ? -1 : 0), targetZ);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // picks a spike target cell, preferring cells far from both opponents
    private int pickWeightedOption() {
        // Candidates are cells 3 to 8, the column 1 and 2 cells; each keeps its cell and a
        // distance score.
        int[][] cells = {{3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}};
        int[] pos = new int[2];
        for (int i = 0; i < 6; i++) {
            cellToPosition(pos, cells[i][0]);
            // Opponent positions are compared with their absolute x, so the cell table on the
            // positive side works whichever half the opponents stand on.
            cells[i][1] += approxDistance(Math.abs(Math.abs(Game.actors[2 - (trackIndex << 1)].posX) - pos[0]),
                    Math.abs(Math.abs(Game.actors[2 - (trackIndex << 1)].posZ) - pos[1]));
            cells[i][1] += approxDistance(Math.abs(Math.abs(Game.actors[3 - (trackIndex << 1)].posX) - pos[0]),
                    Math.abs(Math.abs(Game.actors[3 - (trackIndex << 1)].posZ) - pos[1]));
        }
        // Exchange sort by summed distance, largest first.
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 6; j++) {
                if (cells[j][1] > cells[i][1]) {
                    int cell = cells[i][0];
                    cells[i][0] = cells[j][0];
                    cells[j][0] = cell;
                    int dist = cells[i][1];
                    cells[i][1] = cells[j][1];
                    cells[j][1] = dist;
                }
            }
        }
        // Cumulative thresholds out of 128 from skill. Skill 50 gives 39, 87, 107 and 128, so the
        // farthest cell is chosen 39/128 of the time, and only the first four sorted cells can
        // ever be picked.
        int[] thresholds = new int[4];
        thresholds[0] = skill > 128 ? 128 : skill * 102 >> 7;
        thresholds[1] = thresholds[0] + (70 * (128 - thresholds[0]) >> 7);
        thresholds[2] = thresholds[1] + (30 * (128 - thresholds[0]) >> 7);
        thresholds[3] = 128;
        // The roll stays below 128, so the threshold of 128 always catches it.
        int pick = Game.randomInt(0, 127);
        for (int i = 0; i < 4; i++) {
            if (pick < thresholds[i]) {
                pick = i;
                break;
            }
        }
        // pick has become an index 0 to 3 by the time it reaches here.
        return cells[pick][0];
    }

    /**
     * Checks ball point index point of the shared ball.
     */
    private boolean isNearPoint(int point) {
        return isNearTarget(point, Game.ball);
    }

    /**
     * Near means within 3850 in x and 1503 in z of the point.
     */
    private boolean isNearTarget(int point, Track ball) {
        if (Math.abs(posX - ball.points[point][0]) < 3850 && Math.abs(posZ - ball.points[point][1]) < 1503) {
            return true;
        }
        return false;
    }

    /**
     * Walks to a cell mirrored onto the player's own half. On x = 0 the sign is 0, giving target x
     * 0.
     */
    private boolean steerToward(int cell) {
        int[] pos;
        cellToPosition(pos = new int[2], cell);
        return setTarget(pos[0] * (posX > 0 ? 1 : posX < 0 ? -1 : 0), pos[1]);
    }

    // sets the walk target, clamped to the zone; true if the target was reached or kept unclamped
    public final boolean setTarget(int x, int z) {
        // Standing on the target clears it and counts as reached.
        if (posX == x && posZ == z) {
            targetPos = null;
            return true;
        }
        // No targets are taken during the jump (action 8): the target is dropped and false
        // returned.
        if (action == 8) {
            targetPos = null;
            return false;
        }
        if (targetPos == null) {
            targetPos = new int[2];
        }
        targetPos[0] = x;
        targetPos[1] = z;
        int side = posX > 0 ? 1 : posX < 0 ? -1 : 0;
        // Zones 0 and 2 clamp the target like tryMove does, and other zones leave it as given, so
        // the method then always returns true. In zone 2, x 1000 becomes 2925 and the method
        // returns false.
        switch (this.courtZone) {
            case 0:
                if (Math.abs(targetPos[0]) < 21022) {
                    targetPos[0] = 21022 * side;
                } else if (Math.abs(targetPos[0]) > 25216) {
                    targetPos[0] = 25216 * side;
                }
                if (targetPos[1] < 1024) {
                    targetPos[1] = 1024;
                    break;
                }
                if (targetPos[1] > 12160) {
                    targetPos[1] = 12160;
                }
                break;
            case 2:
                if (Math.abs(targetPos[0]) < 2925) {
                    targetPos[0] = 2925 * side;
                } else if (Math.abs(targetPos[0]) > 25216) {
                    targetPos[0] = 25216 * side;
                }
                if (targetPos[1] < 1024) {
                    targetPos[1] = 1024;
                    break;
                }
                if (targetPos[1] > 12160) {
                    targetPos[1] = 12160;
                }
                break;
            default:
                break;
        }
        // A false result means the target was moved; callers such as checkTargetAction treat that
        // as out of reach.
        return x == targetPos[0] && z == targetPos[1];
    }

    /**
     * One tick of player logic while not paused. It reads keys for slot 0 or chooses targets for
     * computer players, steps toward targetPos, settles idle animations, claims the ball for the
     * next touch, runs per-action timing and contact tests, and finally clamps the position and
     * copies facing into flip.
     */
    public final void updateAI() {
        if (!super.paused) {
            switch (slot) {
                case 0:
                    {
                        // Until slot 0 jumps, laneOffset tracks 13 - ball.tick, so the offset at
                        // the key press measures how early or late it was.
                        if (pendingAction == 4 && !chaseStarted) {
                            laneOffset = 7 - (Game.ball.tick - 6);
                        }
                        // Tutorial pages below 3, and even pages, give slot 0 no control.
                        if (Game.gameMode == 3 && (Game.pageIndex < 3 || Game.pageIndex % 2 != 1)) {
                            break;
                        }
                        // Held keyState bits fold into one direction: a vertical group and a
                        // horizontal group combine into diagonals 7 to 10, and four more bits give
                        // the diagonals directly.
                        int dir = -1;
                        if ((Game.keyState & 0x404) != 0) {
                            dir = 4;
                        } else if ((Game.keyState & 0x900) != 0) {
                            dir = 6;
                        }
                        if ((Game.keyState & 0x1010) != 0) {
                            if (dir == 4) {
                                dir = 7;
                            } else if (dir == 6) {
                                dir = 9;
                            } else {
                                dir = 3;
                            }
                        } else if ((Game.keyState & 0x2040) != 0) {
                            if (dir == 4) {
                                dir = 8;
                            } else if (dir == 6) {
                                dir = 10;
                            } else {
                                dir = 5;
                            }
                        } else if ((Game.keyState & 2) != 0) {
                            dir = 7;
                        } else if ((Game.keyState & 8) != 0) {
                            dir = 8;
                        } else if ((Game.keyState & 0x80) != 0) {
                            dir = 9;
                        } else if ((Game.keyState & 0x200) != 0) {
                            dir = 10;
                        }
                        // Any direction resets the tutorial idle timer in gameMode 3.
                        if (dir > -1) {
                            if (Game.gameMode == 3) {
                                Game.idleTimer = 0;
                            }
                            // gameState 14 skips handleInput's rally and serve rules and steps
                            // directly.
                            if (Game.gameState != 14) {
                                handleInput(dir);
                            } else {
                                switch (dir) {
                                    case 3:
                                        tryMove(-1, 0);
                                        break;
                                    case 4:
                                        tryMove(0, 1);
                                        break;
                                    case 5:
                                        tryMove(1, 0);
                                        break;
                                    case 6:
                                        tryMove(0, -1);
                                        break;
                                    case 7:
                                        tryMove(-1, 1);
                                        break;
                                    case 8:
                                        tryMove(1, 1);
                                        break;
                                    case 9:
                                        tryMove(-1, -1);
                                        break;
                                    case 10:
                                        tryMove(1, -1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Presses (keyPressed) count only in gameState 11.
                        if (Game.gameState == 11) {
                            if ((Game.keyPressed & 0x4020) != 0) {
                                if (Game.gameMode == 3) {
                                    Game.idleTimer = 0;
                                }
                                handleInput(1);
                                break;
                            }
                            if ((Game.keyPressed & 1) != 0) {
                                // When slot 0 neither owns the ball nor is in the serve phase, the
                                // second button sets its teammate's spinCount to 2, so the
                                // teammate's next claim decision chases the ball.
                                if (Game.ball.owner != slot && Game.subState != 0) {
                                    Game.actors[(trackIndex << 1) + (slot + 1) % 2].spinCount = 2;
                                    break;
                                }
                                handleInput(2);
                            }
                        }
                        break;
                    }
                case 1:
                case 2:
                case 3:
                    {
                        // Tutorial pages 4 and 5, and page 1 with cursorIndex2 1, freeze the
                        // computer players.
                        if (Game.gameMode == 3 && (Game.pageIndex == 5 || Game.pageIndex == 4 || Game.cursorIndex2 == 1 && Game.pageIndex == 1)) {
                            break;
                        }
                        switch (Game.subState) {
                            case 0:
                                {
                                    // A serving computer player waits out recoverTimer, picks a
                                    // spot in serveState 1 and serves in serveState 4.
                                    if (Game.servers[Game.servingTeam] == slot) {
                                        // The server acts only when recoverTimer is 0, and one
                                        // serve state is handled per tick.
                                        if (recoverTimer == 0) {
                                            switch (Game.serveState) {
                                                case 1:
                                                    {
                                                        // Serve depth: slots 2 and 3 copy actor 0's depth
                                                        // 75% of the time, otherwise 8576 / randomInt(1, 6)
                                                        // + 2304, giving 10880, 6592, 5162 down to 3733.
                                                        int serveZ = slot > 1 && Game.randomInt(0, 99) < 75 ? Game.actors[0].posZ
                                                                : 8576 / Game.randomInt(1, 6) + 2304;
                                                        // frameTimer 1 walks to the back line at 25216 and
                                                        // later serves with action 5; 0 keeps x and serves
                                                        // with action 4.
                                                        if ((Game.frameTimer = Game.randomInt(0, 1)) != 0) {
                                                            setTarget(posX > 0 ? 25216 : -25216, serveZ);
                                                        } else {
                                                            setTarget(posX, serveZ);
                                                        }
                                                        Game.serveState = 2;
                                                        break;
                                                    }
                                                case 4:
                                                    // High power raises the chance of a top class-10
                                                    // serve: power 203 gives (25984 / 301) * 90 >> 7 =
                                                    // 60 out of 129. Otherwise the class is 10 *
                                                    // randomInt(103, 128) >> 7, from 8 to 10.
                                                    if (Game.randomInt(0, 128) < (power << 7) / 301 * 90 >> 7) {
                                                        Game.classLevel = 10;
                                                    } else {
                                                        Game.classLevel = 10 * Game.randomInt(70 + 50 * power / 301, 128) >> 7;
                                                    }
                                                    if (Game.classLevel > 10) {
                                                        Game.classLevel = 10;
                                                    }
                                                    // bonusLevel sets serve accuracy: 6 is exact and 4
                                                    // or 8 spread 5120.
                                                    Game.bonusLevel = Game.randomInt(4, 8);
                                                    if (Game.frameTimer == 1) {
                                                        setAction(5);
                                                    } else {
                                                        setAction(4);
                                                    }
                                                    recoverTimer = 0;
                                                    Game.serveState = 10;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (recoverTimer > 0) {
                                            recoverTimer--;
                                        }
                                        break;
                                    }
                                    // The server's teammate takes column 1 so the two do not share
                                    // a depth half: both deep goes to cell 5 (row 1), both shallow
                                    // to cell 3 (row 3).
                                    if (Game.servingTeam == (posX > 0 ? 1 : 0)) {
                                        Actor mate = Game.actors[(trackIndex << 1) + (slot + 1) % 2];
                                        if (posZ > 6592 && mate.posZ > 6592) {
                                            steerToward(5);
                                            break;
                                        }
                                        if (posZ < 6592 && mate.posZ < 6592) {
                                            steerToward(3);
                                        }
                                        break;
                                    }
                                    // Receivers split across the server's depth: a shallow
                                    // receiver goes to cell 5 if the server is deep and cell 8
                                    // otherwise, and a deep receiver to cell 3 or 6. A receiver at
                                    // exactly 6592 stays put.
                                    Actor server = Game.actors[Game.servers[Game.servingTeam]];
                                    if (posZ < 6592) {
                                        if (server.posZ > 6592) {
                                            steerToward(5);
                                            break;
                                        }
                                        steerToward(8);
                                        break;
                                    }
                                    if (posZ > 6592) {
                                        if (server.posZ < 6592) {
                                            steerToward(3);
                                        } else {
                                            steerToward(6);
                                        }
                                    }
                                    break;
                                }
                            case 1:
                                // Repeated teammate pushes drop the target so the pair stops
                                // walking into each other.
                                if (pushCount > 4) {
                                    targetPos = null;
                                    pushCount = 0;
                                }
                                // While the ball is headed to the other half, players return to
                                // their formation spots.
                                if (Game.playingSide != (posX > 0 ? 1 : 0)) {
                                    steerBack();
                                    break;
                                }
                                // Free balls are split between teammates while no special runs; a
                                // ball already touched by this side is chased only by its last
                                // toucher.
                                if (Game.ball.owner == -1 && !Game.hasStarted) {
                                    if (Game.lastToucher == -1) {
                                        decide: {
                                            // decide whether this player or the teammate takes the ball
                                            if (phase == 0 && Game.ball.lastTick < Game.claimWindow) {
                                                if (spinCount != 0) {
                                                    phase = 2;
                                                } else {
                                                    // Near a lane border (within 476 of z 2304 or 10880,
                                                    // or 529 of |x| 19072), flipChance percent of the
                                                    // time the lane test is inverted, modelling a
                                                    // misjudged line call.
                                                    int flipChance = Game.flipTable[0] + Game.flipTable[1] * skill / 100;
                                                    int roll = Game.randomInt(0, 99);
                                                    boolean inLane = isInLane(Game.ball.points[4][0], Game.ball.points[4][1]);
                                                    if ((Math.abs(Game.ball.points[4][1] - 2304) < 476
                                                            || Math.abs(Game.ball.points[4][1] - 10880) < 476
                                                            || Math.abs(Math.abs(Game.ball.points[4][0]) - 19072) < 529) && roll < flipChance) {
                                                        inLane = !inLane;
                                                    }
                                                    // If the teammate is blocking (action 10), this
                                                    // player leaves the ball to it with chance 15 +
                                                    // skill percent.
                                                    int passChance = 15 + skill;
                                                    boolean leaveToMate = Game.actors[(trackIndex << 1) + (slot + 1) % 2].action == 10
                                                            && Game.randomInt(0, 99) < passChance;
                                                    if (inLane) {
                                                        boolean closer = false;
                                                        int dx = Game.ball.points[4][0] - posX;
                                                        if (posX > 0) {
                                                            dx = -dx;
                                                        }
                                                        // Cost weighs moving toward x = 0 at 1 per unit,
                                                        // away at 270/128 and in depth at 340/128. dx -1000
                                                        // with dz 500 costs 2109 + 1328 = 3437, and the
                                                        // cheaper player, ties included, goes.
                                                        int cost;
                                                        if (dx > 0) {
                                                            cost = dx << 7 >> 7;
                                                        } else {
                                                            cost = Math.abs(dx) * 270 >> 7;
                                                        }
                                                        int ownCost = cost + (Math.abs(Game.ball.points[4][1] - posZ) * 340 >> 7);
                                                        int mateDx = Game.ball.points[4][0]
                                                                - Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX;
                                                        if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX > 0) {
                                                            mateDx = -mateDx;
                                                        }
                                                        int mateCost;
                                                        if (mateDx > 0) {
                                                            mateCost = mateDx << 7 >> 7;
                                                        } else {
                                                            mateCost = Math.abs(mateDx) * 270 >> 7;
                                                        }
                                                        if (ownCost <= mateCost + (Math.abs(Game.ball.points[4][1]
                                                                - Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ) * 340 >> 7)) {
                                                            closer = true;
                                                        }
                                                        // In gameMode 3 this comparison never makes the
                                                        // player go.
                                                        if (Game.gameMode == 3) {
                                                            closer = false;
                                                        }
                                                        if (closer) {
                                                            phase = 2;
                                                            break decide;
                                                        }
                                                    }
                                                    // Not closer, or not in lane: phase 1 stays back
                                                    // unless the teammate is blocking and leaveToMate
                                                    // was rolled.
                                                    if (!leaveToMate) {
                                                        phase = 1;
                                                    } else {
                                                        phase = 2;
                                                    }
                                                }
                                            }
                                        }
                                        // Phase 2 walks to points[3]; phase 1 and 0 leave the
                                        // target alone.
                                        if (phase == 2) {
                                            setTarget(Game.ball.points[3][0], Game.ball.points[3][1]);
                                        }
                                    } else if (Game.lastToucher == slot) {
                                        setTarget(Game.ball.points[3][0], Game.ball.points[3][1]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
            // A set target moves the player one step per axis per tick, toward it, while standing,
            // walking, jumping or in the serve phase.
            if (targetPos != null && (action == 1 || action == 0 || action == 8 || Game.subState == 0)) {
                int dx = 0;
                int dz = 0;
                if (targetPos[0] < posX) {
                    dx = -1;
                } else if (targetPos[0] > posX) {
                    dx = 1;
                }
                if (targetPos[1] < posZ) {
                    dz = -1;
                } else if (targetPos[1] > posZ) {
                    dz = 1;
                }
                tryMove(dx, dz);
            }
            // Walking without a step this tick falls back to standing, and the stance walk to the
            // stance idle.
            if (!movedThisTick) {
                if (action == 1) {
                    setAction(0);
                }
                if (action == 3) {
                    setAction(2);
                }
            }
            movedThisTick = false;
            if (Game.gameState == 11) {
                // The claim block runs only for a free ball headed to this half during a rally,
                // for a player standing or walking.
                if ((Game.ball.points[4][0] > 0 ? 1 : 0) == (posX > 0 ? 1 : 0) && Game.subState == 1 && Game.ball.owner == -1
                        && (action == 0 || action == 1)) {
                    // Which ball point must be near: points[0] or [3] at touchCount 2, otherwise
                    // points[1] or [2] by side after a rebound from a block, else points[3]. The
                    // ball must be in play, inside the claim window, and after a serve it must
                    // land in court.
                    if ((Game.touchCount == 2 ? isNearPoint(0) || isNearPoint(3)
                            : Game.reboundHeight == Game.handHeights[3] ? posX < 0 ? isNearPoint(1) : isNearPoint(2) : isNearPoint(3)) && Game.autoPlay
                            && Game.playingSide == (posX > 0 ? 1 : 0) && !claimed && Game.ball.inPlay && Game.ball.lastTick < Game.claimWindow
                            && (Game.lastHitType != 11 && Game.lastHitType != 12
                            || (Game.lastHitType == 11 || Game.lastHitType == 12) && Track.isInCourt(Game.ball.points[4][0], Game.ball.points[4][1]))) {
                        // The first touch on this side tries kind 1.
                        if (Game.lastToucher == -1) {
                            if (tryReach(1)) {
                                claimed = true;
                                Game.target[1] = slot;
                                Game.ball.owner = slot;
                            }
                        } else if (Game.reversed && Game.ball.inPlay) {
                            // During a preview (reversed) any player near the ball may try kind 1.
                            if (tryReach(1)) {
                                claimed = true;
                                Game.target[1] = slot;
                                Game.ball.owner = slot;
                            }
                        } else {
                            // Later touches depend on touchCount, and only the last toucher may
                            // continue.
                            switch (Game.touchCount) {
                                case 0:
                                    if (tryReach(1)) {
                                        claimed = true;
                                        Game.target[1] = slot;
                                        Game.ball.owner = slot;
                                    }
                                    break;
                                case 1:
                                    if (Game.lastToucher == slot) {
                                        boolean hit = false;
                                        // At touchCount 1, slot 0 with isAlt may take a timed kind
                                        // 4. Its marker goes to the contact point's screen y + 10.
                                        if (Game.isAlt && slot == 0) {
                                            // At touchCount 1 slot 0 is offered the spike only on
                                            // a set ball; the marker is placed whether or not the
                                            // reach worked.
                                            hit = tryReach(4);
                                            int[] screen;
                                            Game.projectPoint(screen = new int[2], Game.ball.points[0][0], 0, Game.ball.points[0][1]);
                                            Game.offsetPoint(screen);
                                            Game.markY = screen[1] + 10;
                                            chaseStarted = false;
                                            if (hit) {
                                                claimed = true;
                                            }
                                        }
                                        // Computer players or a failed slot 0 try, in order: a tip
                                        // spike for slots 2 and 3 on a set ball with chance
                                        // tipWeights[3], then a set (kind 7), then a bump (kind
                                        // 1).
                                        if (!hit) {
                                            int roll = Game.randomInt(0, 99);
                                            boolean tip;
                                            if (slot > 1 && Game.isAlt && roll < tipWeights[3] && tryReach(4)) {
                                                laneOffset = rollNudge();
                                                tip = true;
                                            } else {
                                                tip = false;
                                            }
                                            // A tip spike already succeeded inside the test above,
                                            // so only claimed is set.
                                            if (tip) {
                                                claimed = true;
                                            } else if (tryReach(7)) {
                                                claimed = true;
                                            } else if (tryReach(1)) {
                                                claimed = true;
                                            }
                                        }
                                        if (claimed) {
                                            Game.target[1] = slot;
                                            Game.ball.owner = slot;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (Game.lastToucher == slot) {
                                        boolean hit = false;
                                        // At touchCount 2, slot 0 gets the spike when isReady or
                                        // isAlt is set and otherwise a kind 6 touch; computer
                                        // players start from kind 6.
                                        if (slot == 0) {
                                            if (Game.isReady || Game.isAlt) {
                                                hit = tryReach(4);
                                            }
                                            if (hit) {
                                                int[] screen;
                                                Game.projectPoint(screen = new int[2], Game.ball.points[0][0], 0, Game.ball.points[0][1]);
                                                Game.offsetPoint(screen);
                                                Game.markY = screen[1] + 10;
                                                chaseStarted = false;
                                            } else {
                                                hit = tryReach(6);
                                            }
                                        } else {
                                            hit = tryReach(6);
                                        }
                                        if (hit) {
                                            claimed = true;
                                            Game.target[1] = slot;
                                            Game.ball.owner = slot;
                                            // A computer player may then upgrade its claimed touch
                                            // to a spike with its column's tip chance, and column
                                            // 3 players never do. rollNudge gives the spike's
                                            // direction offset.
                                            if (slot > 0) {
                                                int chance = 0;
                                                int column;
                                                if ((column = getColumn()) < 3) {
                                                    chance = tipWeights[column];
                                                }
                                                if (Game.randomInt(0, 99) < chance && tryReach(4)) {
                                                    laneOffset = rollNudge();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A new claim restarts the hold count that can turn a bump into a set.
                        if (claimed) {
                            holdTicks = 0;
                        }
                    }
                }
                // Once anyone owns the ball, spellId 0 clears the marker left by non-spike shots.
                if (Game.ball.owner != -1 && Game.lastHitType != 4) {
                    Game.spellId = 0;
                }
            }
            // In gameState 14 the player catches the first effect ball whose points[1] is nearby,
            // if it has under 7 air ticks left.
            if (Game.gameState == 14 && Game.introTimer == 2) {
                Track ball = null;
                for (int n = 0; n < Game.effects.length; n++) {
                    if (Game.effects[n] != null && isNearTarget(1, Game.effects[n])) {
                        ball = Game.effects[n];
                        break;
                    }
                }
                if (action == 0 && !claimed && ball != null && ball.airTime < 7 && checkTargetAction(1, ball)) {
                    claimed = true;
                    ball.owner = slot;
                }
            }
            // Per-action work that depends on the animation frame.
            switch (action) {
                case 0:
                    if (Game.gameState == 11 && Game.subState == 1) {
                        // A claimed player with no target left plays anim 3 while waiting.
                        if (targetPos == null && claimed) {
                            changeAction(3);
                        }
                        // Standing players face the landing point; a player with a pending block
                        // faces by its own side instead.
                        if (blockMode == 0) {
                            facing = posX > Game.ball.points[4][0] ? 1 : 0;
                            break;
                        }
                        facing = posX < 0 ? 0 : 1;
                        break;
                    }
                    if (Game.gameState == 14 && Game.introTimer == 2) {
                        facing = 0;
                    }
                    break;
                case 1:
                    if (Game.gameState == 11 && (Game.subState == 0 || Game.subState == 1)) {
                        if (blockMode == 0) {
                            facing = posX > Game.ball.points[4][0] ? 1 : 0;
                            break;
                        }
                        facing = posX < 0 ? 0 : 1;
                    }
                    break;
                case 4:
                    // The standing serve fires shot 11 on frame 8 at tick 0 and switches the
                    // player and game to rally mode (courtZone 2, subState 1).
                    if (frame == 8 && frameTick == 0) {
                        playShot(11, false);
                        courtZone = 2;
                        Game.subState = 1;
                        if (slot == 0 && Game.gameMode != 3) {
                            // Slot 0 outside gameMode 3 then walks to x 9536 at depth 6592, row
                            // 2's boundary.
                            setTarget(9536 * (posX > 0 ? 1 : posX < 0 ? -1 : 0), 6592);
                        }
                        Game.lastHitter = slot;
                    }
                    break;
                case 5:
                    // The jump serve moves 768 toward x = 0 on each frame from 5 to 15 at tick 0,
                    // up to 11 * 768 = 8448, then fires shot 12 on frame 13.
                    if (frame >= 5 && frame < 16 && frameTick == 0) {
                        posX += (posX > 0 ? 1 : 0) == 1 ? -768 : 768;
                    }
                    if (frame == 13 && frameTick == 0) {
                        playShot(12, false);
                        courtZone = 2;
                        Game.subState = 1;
                        // If the block special started in setAction(5), load 26 plays with the
                        // serve.
                        if (Game.inTransition && Game.messageIndex == 2) {
                            Game.queueLoad(26, 1);
                        }
                        if (slot == 0 && Game.gameMode != 3) {
                            setTarget(9536 * (posX > 0 ? 1 : posX < 0 ? -1 : 0), 6592);
                        }
                        Game.lastHitter = slot;
                    }
                    break;
                case 8:
                    // During reverseSpin the player rises 128 per tick with frames held back until
                    // spinTicks reaches 10, then returns to the ground.
                    if (Game.reverseSpin) {
                        posY += 128;
                        if (Game.spinTicks < 10) {
                            frame--;
                        } else {
                            posY = 0;
                        }
                    } else if (frame == 4) {
                        // Frame 4 of the jump moves the cursor unless actor 0 is blocking.
                        if (Game.actors[0].action != 10) {
                            Game.cursorY = 111;
                        }
                    } else if (recoverTimer > 0 && frame + recoverTimer >= 6) {
                        // While recoverTimer lasts, frames are held back so the jump hangs: frame
                        // 5 rises 128 per tick, and other frames bob 384 up and down on alternate
                        // ticks.
                        if (frame == 5) {
                            recoverTimer--;
                            frame--;
                            posY += 128;
                        } else if (!animToggle) {
                            recoverTimer--;
                            frame--;
                            animToggle = true;
                            posY += 384;
                        } else {
                            animToggle = false;
                            posY -= 384;
                        }
                    }
                    // Holding frames back can reach -1, which is undone here, returning the tick
                    // to recoverTimer.
                    if (frame < 0) {
                        animToggle = false;
                        recoverTimer++;
                        frame = 0;
                    }
                    // The stun lasts at most until the jump animation ends.
                    if (animDone) {
                        stunned = false;
                    }
                    break;
                case 9:
                    {
                        // A dive moves by the dash; if it would cross x = 0 the player stops at
                        // 2925 on its own side.
                        int side = posX > 0 ? 1 : posX < 0 ? -1 : 0;
                        posX += dashX;
                        posZ += dashZ;
                        if (side != (posX > 0 ? 1 : posX < 0 ? -1 : 0)) {
                            posX = 2925 * side;
                        }
                        // A zero step only runs tryMove's court clamps on the new position.
                        tryMove(0, 0);
                        // Forward dives (moveDir 4) stop dashing at frame 3 and others at frame 4.
                        if (moveDir == 4) {
                            if (frame == 3) {
                                dashX = 0;
                                dashZ = 0;
                            }
                            break;
                        }
                        if (frame == 4) {
                            dashX = 0;
                            dashZ = 0;
                        }
                        break;
                    }
                case 10:
                    {
                        // Block test: the ball counts as touched if it passed the planes 1152
                        // either side of the blocker this tick inside the hand box, or sits inside
                        // the box on frames 2 to 5.
                        int[] crossing = new int[3];
                        int[] ballPos = {Game.ball.posX, Game.ball.posY, Game.ball.posZ};
                        boolean crossed = false;
                        // check whether the ball passed through the blocker's hands this tick
                        if (Game.ball.posX > posX && Game.ball.prevPos[0] < posX || Game.ball.posX < posX && Game.ball.prevPos[0] > posX) {
                            // intersectX gives the ball's position where its segment from prevPos
                            // crosses the plane. The box is 2560 above and below the hands at
                            // height 8576, 1920 in depth, widened by 512 for the ball.
                            Track.intersectX(crossing, Game.ball.prevPos, ballPos, posX + 1152);
                            if (crossing[1] - 512 < posY + 8576 + 2560 && crossing[1] + 512 > posY + 8576 - 2560
                                    && crossing[2] - 512 < posZ + 1920 && crossing[2] + 512 > posZ - 1920) {
                                crossed = true;
                            } else {
                                Track.intersectX(crossing, Game.ball.prevPos, ballPos, posX - 1152);
                                if (crossing[1] - 512 < posY + 8576 + 2560 && crossing[1] + 512 > posY + 8576 - 2560
                                        && crossing[2] - 512 < posZ + 1920 && crossing[2] + 512 > posZ - 1920) {
                                    crossed = true;
                                }
                            }
                        }
                        // One touch per block, and none while a special runs.
                        if (frame >= 2 && frame <= 5 && (Math.abs(Game.ball.posX - posX) < 1664
                                && Math.abs(Game.ball.posY - (posY + 8576)) < 3072 && Math.abs(Game.ball.posZ - posZ) < 2432
                                || crossed) && !blockTouched && !Game.hasStarted) {
                            // The ball is moved 1950 in front of the blocker, toward the net side,
                            // at the blocker's depth and no higher than just above the hands.
                            Game.ball.setBlockedX(posX + 1950 * -(posX > 0 ? 1 : posX < 0 ? -1 : 0));
                            Game.ball.posZ = posZ;
                            if (Game.ball.posY > posY + 8576 + 2560 + 512) {
                                Game.ball.posY = posY + 8576 + 2560 + 512;
                            }
                            Game.queueLoad(17, 1);
                            // The special ball only reverses at 35/128 of its vertical speed.
                            if (Game.ball.animId == 6) {
                                Game.ball.velY = Game.ball.velY * -35 >> 7;
                            } else if (!Game.hasStarted) {
                                // The block fails with chance 70 - skill + power / 14 out of 128,
                                // capped at 38: skill 60 against power 203 gives 24. A failed
                                // block deflects the ball weakly back and records reboundHeight
                                // for the next claim test.
                                int chance = 70 - skill;
                                int hitterPower = Game.actors[Game.lastHitter].power;
                                int missChance;
                                if ((missChance = chance + hitterPower / 14) > 38) {
                                    missChance = 38;
                                }
                                if (Game.randomInt(0, 128) < missChance) {
                                    Game.ball.velX = Game.ball.velX * Game.randomInt(20 + hitterPower / 20, 50 + hitterPower / 20) >> 7;
                                    Game.ball.velY = Game.ball.velY * Game.randomInt(-90 + hitterPower / 10, -45) >> 7;
                                    Game.ball.velZ = Game.randomInt(-896, 896);
                                    Game.reboundHeight = Game.handHeights[3];
                                } else {
                                    // A good block returns the ball at half its x speed. For slots
                                    // 2 and 3 the z spread narrows with level: level 2 gives 896 -
                                    // 360 = 536.
                                    Game.flashTimer += 5;
                                    if (slot == 0 && Game.hasSave) {
                                        Display.getDisplay(GloftBEVO.instance).vibrate(300);
                                    }
                                    Game.inTransition = true;
                                    Game.impactType = 2;
                                    Game.ball.velX = -(Game.ball.velX / 2);
                                    int level;
                                    if (Game.quickMatch) {
                                        level = Game.menuDifficulty;
                                    } else {
                                        level = Game.difficulty;
                                    }
                                    int sideSpread = 896;
                                    if (slot > 1) {
                                        sideSpread = 896 - level * 180;
                                    }
                                    Game.ball.velZ = Game.randomInt(-sideSpread, sideSpread);
                                }
                            }
                            // Both outcomes end as a block touch (type 13) by this player, with
                            // the ball re-plotted.
                            Game.clearActed();
                            blockTouched = true;
                            Game.lastHitter = slot;
                            Game.lastHitType = 13;
                            // Vertical speed is quartered before simulate re-plots the path, and
                            // playingSide follows where the new path lands.
                            Game.ball.velY /= 4;
                            Game.ball.simulate(false);
                            if (Game.ball.points[4][0] < 0) {
                                Game.playingSide = 0;
                            } else {
                                Game.playingSide = 1;
                            }
                            Game.setPhase((trackIndex << 1) + (slot + 1) % 2);
                            Game.ball.setAnim(0, 0);
                            Game.deselect();
                            // A block during a special cancels it on the ball.
                            if (Game.hasStarted) {
                                Game.ball.cancelSpecial();
                            }
                        }
                        break;
                    }
                case 11:
                    {
                        // The special block (action 11) checks a much taller and wider box on
                        // frames 3 to 6 and always succeeds, with no miss roll.
                        int[] crossing = new int[3];
                        int[] ballPos = {Game.ball.posX, Game.ball.posY, Game.ball.posZ};
                        boolean crossed = false;
                        if (Game.ball.posX > posX && Game.ball.prevPos[0] < posX || Game.ball.posX < posX && Game.ball.prevPos[0] > posX) {
                            Track.intersectX(crossing, Game.ball.prevPos, ballPos, posX - 1152);
                            if (crossing[1] - 512 < posY + 10880 + 15360 && crossing[1] + 512 > posY + 10880 - 15360
                                    && crossing[2] - 512 < posZ + 4480 && crossing[2] + 512 > posZ - 4480) {
                                crossed = true;
                            } else {
                                Track.intersectX(crossing, Game.ball.prevPos, ballPos, posX + 1152);
                                if (crossing[1] - 512 < posY + 10880 + 15360 && crossing[1] + 512 > posY + 10880 - 15360
                                        && crossing[2] - 512 < posZ + 4480 && crossing[2] + 512 > posZ - 4480) {
                                    crossed = true;
                                }
                            }
                        }
                        if (frame >= 3 && frame <= 6 && (Math.abs(Game.ball.posX - posX) < 1664
                                && Math.abs(Game.ball.posY - (posY + 10880)) < 15872 && Math.abs(Game.ball.posZ - posZ) < 4992
                                || crossed) && !blockTouched) {
                            Game.ball.setBlockedX(posX + 1950 * -(posX > 0 ? 1 : posX < 0 ? -1 : 0));
                            // The ball is raised to at least just below the hands so it leaves the
                            // block from there.
                            if (Game.ball.posY < posY + 8576 + 2560 - 512) {
                                Game.ball.posY = posY + 8576 + 2560 - 512;
                            }
                            Game.lastEvent = 1;
                            if (slot == 0 && Game.hasSave) {
                                Display.getDisplay(GloftBEVO.instance).vibrate(300);
                            }
                            Game.inTransition = true;
                            Game.impactType = 2;
                            Game.queueLoad(17, 1);
                            Game.ball.setAnim(0, 0);
                            // The ball returns at half x speed with z and y quartered.
                            Game.ball.velX = -(Game.ball.velX / 2);
                            Game.ball.velZ /= 4;
                            Game.ball.velY /= 4;
                            blockTouched = true;
                            Game.ball.simulate(false);
                            if (Game.ball.points[4][0] < 0) {
                                Game.playingSide = 0;
                            } else {
                                Game.playingSide = 1;
                            }
                            Game.deselect();
                            Game.setPhase((trackIndex << 1) + (slot + 1) % 2);
                            Game.clearActed();
                            Game.lastHitter = slot;
                            Game.lastHitType = 13;
                            if (Game.hasStarted) {
                                Game.ball.cancelSpecial();
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            // Finished animations return to standing except the serve stance (2 and 3), which
            // keeps looping.
            if (animDone && action != 2 && action != 3) {
                spriteSet = 0;
                setAction(0);
            }
            // Zone clamps that tryMove does not apply: courtZone 2 again after dashes and serve
            // steps, and courtZone 3.
            int absX = Math.abs(posX);
            int side = posX > 0 ? 1 : posX < 0 ? -1 : 0;
            switch (courtZone) {
                case 2:
                    if (absX < 2925) {
                        posX = 2925 * side;
                    } else if (absX > 25216) {
                        posX = 25216 * side;
                    }
                    if (posZ < 1024) {
                        posZ = 1024;
                        break;
                    }
                    if (posZ > 12160) {
                        posZ = 12160;
                    }
                    break;
                case 3:
                    // courtZone 3 keeps |x| within 3821..17536 and z within 2944..12160.
                    if (absX < 3821) {
                        posX = 3821 * side;
                    } else if (absX > 17536) {
                        posX = 17536 * side;
                    }
                    if (posZ < 2944) {
                        posZ = 2944;
                        break;
                    }
                    if (posZ > 12160) {
                        posZ = 12160;
                    }
                    break;
                default:
                    break;
            }
            // flip follows the facing decided this tick.
            flip = facing;
            // holdTicks grows only while claimed and standing.
            if (claimed && action == 0) {
                holdTicks++;
            }
        }
    }

    // spike direction offset: straight, or +4/-4
    private int rollNudge() {
        // nudgeChance 60 gives 0 on 60% of rolls, then 4 or -4 with equal odds.
        return Game.randomInt(0, 99) < nudgeChance ? 0 : Game.randomInt(0, 99) < 50 ? 4 : -4;
    }

    /**
     * Rolls whether this computer opponent will block the coming spike. It stands near the net
     * when |x| is below 9536 and is not slot 0. A hit sets blockMode 1 to 3 for events 8 to 10 and
     * sends the player to the net at 2925.
     */
    private void tryBlock() {
        blockMode = 0;
        if (slot != 0 && Math.abs(posX) < 9536) {
            // Slots 2 and 3 never block together: the second caller gives up if its partner
            // already rolled a block.
            if (Game.actors[(trackIndex << 1) + (slot + 1) % 2].blockMode != 0 && slot > 1) {
                return;
            }
            int roll = Game.randomInt(0, 99);
            // The chances drop to 1/8 when the partner is blocking, or for slot 1 when its partner
            // is also near the net. Weights {40, 30, 20} give modes at rolls below 40, 70 and 90,
            // but only below 5, 8 and 10 when shifted.
            int shift = Game.actors[(trackIndex << 1) + (slot + 1) % 2].blockMode == 0 ? 0 : 3;
            if (slot == 1 && Math.abs(Game.actors[(trackIndex << 1) + (slot + 1) % 2].posX) < 9536) {
                shift = 3;
            }
            // Rolls past the sum of the three weights leave blockMode 0.
            if (roll < blockWeights[0] >> shift) {
                blockMode = 1;
            } else if (roll < (blockWeights[0] >> shift) + (blockWeights[1] >> shift)) {
                blockMode = 2;
            } else if (roll < (blockWeights[0] >> shift) + (blockWeights[1] >> shift) + (blockWeights[2] >> shift)) {
                blockMode = 3;
            }
            if (blockMode > 0) {
                setTarget(2925 * (posX > 0 ? 1 : posX < 0 ? -1 : 0), Game.ball.points[0][1]);
                // Slots 2 and 3 also send the partner back to x 9535 at its own depth to cover
                // behind the block.
                if (slot > 1) {
                    Game.actors[(trackIndex << 1) + (slot + 1) % 2].targetPos = null;
                    Game.actors[(trackIndex << 1) + (slot + 1) % 2]
                            .setTarget(9535 * (posX > 0 ? 1 : posX < 0 ? -1 : 0), Game.actors[(trackIndex << 1) + (slot + 1) % 2].posZ);
                }
            }
        }
    }

    /**
     * Picks a formation cell for a computer player relative to its partner and walks there. Slot 2
     * follows actor 0 instead of its teammate. Nothing happens while a target is set or a block is
     * pending.
     */
    private void steerBack() {
        if (targetPos != null) {
            return;
        }
        Kart other = slot == 2 ? Game.actors[0] : Game.actors[(trackIndex << 1) + (slot + 1) % 2];
        if (blockMode != 0) {
            return;
        }
        int row = getRow();
        int column = getColumn();
        int otherRow = other.getRow();
        int newRow = row;
        int newColumn = column;
        // The partner's row and column are clamped into the inner court (rows 1 to 3, columns 0 to
        // 2) before comparing.
        if (otherRow == 4) {
            otherRow--;
        } else if (otherRow == 0) {
            otherRow++;
        }
        int otherColumn;
        // A column 3 partner counts as column 2.
        if ((otherColumn = other.getColumn()) == 3) {
            otherColumn--;
        }
        boolean outOfLane = !isInLane(posX, posZ);
        // Slot 2 copies the partner's column and takes a lane from pickLaneFor, only when the
        // partner moved or this player is out of lane.
        if (slot == 2) {
            if (lastRow != otherRow || outOfLane) {
                newRow = pickLaneFor(otherRow);
            }
            if (lastColumn != otherColumn || outOfLane) {
                newColumn = otherColumn;
            }
        } else {
            // Other slots re-pick when the partner moved, shares their row or column, or is within
            // 5120 in x, or when this player is out of lane.
            boolean reposition = outOfLane || Math.abs(other.posX - posX) < 5120;
            if (lastRow != otherRow || row == otherRow || reposition) {
                int roll = Game.randomInt(0, 99);
                int current;
                // The current row is clamped to 1..3 for the case where the partner's row does not
                // force a choice.
                if ((current = getRow()) > 3) {
                    current = 3;
                }
                if (current < 1) {
                    current = 1;
                }
                int pick = current;
                // Row choice avoids the partner: partner row 1 gives row 3 with rowWeights[0]
                // percent and row 2 otherwise; partner row 2 moves a row 2 player to 1 or 3;
                // partner row 3 gives 1 or 2.
                switch (otherRow) {
                    case 1:
                        pick = roll < rowWeights[0] ? 3 : 2;
                        break;
                    case 2:
                        if (current == 2) {
                            pick = roll < rowWeights[1] ? 1 : 3;
                        }
                        break;
                    case 3:
                        pick = roll < rowWeights[2] ? 1 : 2;
                        break;
                    default:
                        break;
                }
                newRow = pick;
            }
            if (lastColumn != otherColumn || column == otherColumn || reposition) {
                int roll = Game.randomInt(0, 99);
                int current = getColumn();
                int pick = 1;
                // Column choice: partner column 0 gives 1 or 2, partner column 1 moves a column 1
                // player to 0 or 2, partner column 2 gives 1 or 0. Default pick is 1.
                switch (otherColumn) {
                    case 0:
                        pick = roll < columnWeights[0] ? 1 : 2;
                        break;
                    case 1:
                        if (current == 1) {
                            pick = roll < columnWeights[1] ? 0 : 2;
                        }
                        break;
                    case 2:
                        pick = roll < columnWeights[2] ? 1 : 0;
                        break;
                    default:
                        break;
                }
                newColumn = pick;
            }
        }
        // Cell to position on the player's own half: row 3, column 1 on the negative side gives
        // (-9535, 9449).
        int targetZ = newRow * 2858 - 1429 + 2304;
        int targetX = (newColumn * 6357 + 3178) * (posX > 0 ? 1 : posX < 0 ? -1 : 0);
        // With the partner blocking, slots 2 and 3 hold their depth and stand at x 9535 behind the
        // block.
        if (slot > 1 && (Game.actors[(trackIndex << 1) + (slot + 1) % 2].action == 10 || Game.actors[(trackIndex << 1) + (slot + 1) % 2].blockMode != 0)) {
            targetZ = posZ;
            targetX = 9535 * (posX > 0 ? 1 : posX < 0 ? -1 : 0);
        }
        setTarget(targetX, targetZ);
        // The partner's clamped cell is remembered so the next call re-picks only if it changes.
        lastColumn = otherColumn;
        lastRow = otherRow;
    }

    /**
     * Chooses a depth row 1 to 3 for slot 2 against a target row, keeping the current row when it
     * already fits. Only slot 2 calls it; its four-entry rowWeights supply index 3.
     */
    private int pickLaneFor(int targetRow) {
        int roll = Game.randomInt(0, 99);
        int row;
        int lane = row = getRow();
        // Row 1 moves a player outside rows 1 and 2 into 1 or 2. Row 2 keeps rows 1 and 3,
        // otherwise rowWeights[1] gives 2 and rowWeights[2] works as a cumulative bound between 1
        // and 3. Row 3 moves a player outside rows 2 and 3.
        switch (targetRow) {
            case 1:
                if (row != 1 && row != 2) {
                    lane = roll < rowWeights[0] ? 1 : 2;
                }
                break;
            case 2:
                if (row != 1 && row != 3) {
                    lane = roll < rowWeights[1] ? 2 : roll < rowWeights[2] ? 1 : 3;
                }
                break;
            case 3:
                if (row != 2 && row != 3) {
                    lane = roll < rowWeights[3] ? 3 : 2;
                }
                break;
            default:
                // Any other target row splits by the current depth: deep players take 1 and
                // shallow ones 3.
                lane = posZ > 6592 ? 1 : 3;
                break;
        }
        return lane;
    }

    /**
     * Slot 0 grades the key pressed this tick, or the recorded key when replaying is set,
     * against the sets in Game.counts.
     */
    public final void updateItems() {
        switch (slot) {
            case 0:
                // Runs on a newly pressed key, or on a replayed one when replaying.
                if ((Game.keyPressed & 0x3ff) != 0 || Game.replaying && Game.replayKeys[Game.counterC] != 0) {
                    int key = 0;
                    // The first set bit among nine key bits gives key 1 to 9; a replay overrides
                    // it with the recorded byte.
                    if ((Game.keyPressed & 2) != 0) {
                        key = 1;
                    } else if ((Game.keyPressed & 4) != 0) {
                        key = 2;
                    } else if ((Game.keyPressed & 8) != 0) {
                        key = 3;
                    } else if ((Game.keyPressed & 0x10) != 0) {
                        key = 4;
                    } else if ((Game.keyPressed & 0x20) != 0) {
                        key = 5;
                    } else if ((Game.keyPressed & 0x40) != 0) {
                        key = 6;
                    } else if ((Game.keyPressed & 0x80) != 0) {
                        key = 7;
                    } else if ((Game.keyPressed & 0x100) != 0) {
                        key = 8;
                    } else if ((Game.keyPressed & 0x200) != 0) {
                        key = 9;
                    }
                    if (Game.replaying) {
                        key = Game.replayKeys[Game.counterC] & 0xff;
                    }
                    // Matches rank from best to worst: counts[12..14] add 4, counts[9..11] add 3,
                    // counts[1..8] and counts[15..16] only set message 245 and sync the frame, and
                    // no match costs 1 with a warning.
                    if (key != 0 && slot == 0) {
                        Game.counterB = Game.counterA;
                        if (key != Game.counts[14] && key != Game.counts[13] && key != Game.counts[12]) {
                            if (key != Game.counts[9] && key != Game.counts[11] && key != Game.counts[10]) {
                                if (key != Game.counts[16] && key != Game.counts[15] && key != Game.counts[8] && key != Game.counts[7]
                                        && key != Game.counts[6] && key != Game.counts[5] && key != Game.counts[4] && key != Game.counts[3]
                                        && key != Game.counts[2] && key != Game.counts[1]) {
                                    Game.subFrame--;
                                    Game.message = Game.stringTable[0][249];
                                    setPose(-1);
                                    Game.warningShown = true;
                                    Game.counterD++;
                                } else {
                                    Game.message = Game.stringTable[0][245];
                                    Game.timerA = 9;
                                    // counts[15] and [16] copy actor 1's frame and tick exactly,
                                    // and the other matches in this tier put this player's frame 2
                                    // ahead of actor 1's.
                                    if (key != Game.counts[16] && key != Game.counts[15]) {
                                        if (key != Game.counts[8] && key != Game.counts[7] && key != Game.counts[6]) {
                                            if (key == Game.counts[5] || key == Game.counts[4] || key == Game.counts[3] || key == Game.counts[2]) {
                                                frame = Game.actors[1].frame + 2;
                                                Game.comboIndex = -1;
                                                Game.counterD++;
                                            }
                                        } else {
                                            frame = Game.actors[1].frame + 2;
                                            Game.comboIndex = -1;
                                            Game.counterD++;
                                        }
                                    } else {
                                        frame = Game.actors[1].frame;
                                        frameTick = Game.actors[1].frameTick;
                                        Game.counterD++;
                                    }
                                }
                            } else {
                                // The counts[9..11] tier also sets the pose from endTimer and puts
                                // the frame 1 ahead of actor 1's.
                                Game.subFrame += 3;
                                Game.message = Game.stringTable[0][247];
                                setPose(Game.endTimer);
                                frame = Game.actors[1].frame + 1;
                                Game.comboIndex = -1;
                                Game.counterD = 0;
                            }
                        } else {
                            Game.subFrame += 4;
                            Game.message = Game.stringTable[0][248];
                            setPose(Game.endTimer);
                            Game.counterD = 0;
                            frame = Game.actors[1].frame;
                            frameTick = Game.actors[1].frameTick;
                        }
                        // Any graded key restarts timerA at 9 and sets flagE.
                        Game.timerA = 9;
                        Game.flagE = true;
                        // Live keys are recorded in replayKeys so a replay feeds the same sequence.
                        if (!Game.replaying) {
                            Game.replayKeys[Game.counterC] = (byte) key;
                        }
                    }
                    // counts[0] scores by barClock: 55..57 adds 4, and 54 or 58 adds 3.
                    if (key == Game.counts[0]) {
                        // counts[0] is graded in addition, by barClock: 56 adds 4 and 58 adds 3.
                        if (Game.barClock >= 55 && Game.barClock <= 57) {
                            Game.subFrame += 4;
                        } else if (Game.barClock >= 54 && Game.barClock <= 58) {
                            Game.subFrame += 3;
                        }
                    }
                    // timerB counts every tick that had a key to grade.
                    Game.timerB++;
                }
                // When counts[10] is set, flagE follows whether a message is showing.
                if (Game.counts[10] != 0) {
                    Game.flagE = Game.message.compareTo("") != 0;
                }
                // When counts[16] is set and flagE is still clear, the player is penalised as for
                // a wrong key.
                if (Game.counts[16] != 0 && !Game.flagE) {
                    Game.flagE = true;
                    Game.subFrame--;
                    Game.message = Game.stringTable[0][249];
                    setPose(-1);
                    Game.counterD++;
                    Game.counterB = Game.counterA;
                    Game.timerA = 9;
                    Game.warningShown = true;
                }
                break;
            default:
                break;
        }
        // A negative animId resets the pose before the frame update.
        if (animId < 0) {
            setPose(-1);
        }
        updateFrame();
    }

    /**
     * Advances the Actor frame and then places the shadow below the feet by height: posY 2560
     * gives (20 * 179) >> 7 = 27 pixels.
     */
    public final void updateFrame() {
        super.updateFrame();
        shadowY = super.screenPos[1] + ((posY >> 7) * 179 >> 7);
    }

    /**
     * Draws the current frame and, for slot 0 in gameState 14 or slot 1 outside it, the label or
     * balloon. Animation advances after drawing, so render drives frame progress.
     */
    public final void render(Graphics graphics, int x, int y) {
        if (animId < 0) {
            return;
        }
        drawFrame(animId, frame, x, y, flip);
        // Slot 0's catch label sits at x 120 plus the frame's x offset.
        if (slot == 0) {
            if (Game.gameState == 14 && Game.introTimer == 0) {
                drawLabel(120 + getFrameOffset(sprites[0], frame), 170);
            }
        } else if (slot == 1 && Game.gameState != 14) {
            // Slot 1's balloon counts down while shown and is cleared at 0.
            balloon.render(graphics, x, headY);
            if (!super.paused && Game.gameState != 45) {
                if (balloonTimer > 0) {
                    balloonTimer--;
                }
                if (balloonTimer == 0) {
                    balloon.setPose(-1);
                }
            }
        }
        // The frame advances on the active sprite set, after drawing.
        updateAnimation(sprites[spriteSet]);
    }

    /**
     * Draws one animation frame at (x, y). flags bit 1 mirrors the frame's x offset, and the
     * frame's own flags are combined with XOR so a mirrored frame in a mirrored pose cancels out.
     */
    public final void drawFrame(int anim, int frameIndex, int x, int y, int flags) {
        if (animId < 0) {
            return;
        }
        Sprite sprite;
        (sprite = sprites[spriteSet]).setPalette(palette);
        // animOffsets gives the first entry of the animation; frameIndex counts from there.
        int entry = sprite.animOffsets[anim] + frameIndex;
        int frameId = sprite.frameIds[entry] & 0xff;
        int drawX;
        if ((flags & 1) != 0) {
            drawX = x - sprite.frameX[entry];
        } else {
            drawX = x + sprite.frameX[entry];
        }
        int drawY = y + sprite.frameY[entry];
        drawSprite(sprite, frameId, drawX, drawY, flags ^ sprite.frameFlags[entry] & 0xf);
        // Animations 7, 15 (frame 0) and 16 (frames below 7) also draw the head layer for the
        // frame, in gameState 11 or with sprite set 0, and record headY.
        if ((anim == 7 || anim == 16 && frameIndex < 7 || anim == 15 && frameIndex == 0) && (Game.gameState == 11 || spriteSet == 0)) {
            Sprite head;
            (head = Game.bonusLayers[headSprite]).setPalette(headPalette);
            head.paintFrame(frameId, drawX, drawY, flags ^ sprite.frameFlags[entry] & 0xf);
            headY = drawY + head.moduleY[head.frameModuleStart[frameId]];
        }
    }

    /**
     * Returns the x offset of frame frameIndex in the animation numbered by Game.endTimer; the
     * leading 0 adds nothing.
     */
    public static int getFrameOffset(Sprite sprite, int frameIndex) {
        int anim = Game.endTimer;
        int entry = sprite.animOffsets[anim] + frameIndex;
        return 0 + sprite.frameX[entry];
    }

    /**
     * Draws the marker icon 20 above y, or icon 4 below at x 5 or 235 when x falls outside 0..240.
     */
    static void drawLabel(int x, int y) {
        int drawX = x;
        int drawY = y - 20;
        int icon = 3;
        // keep the marker on screen, pointing the other way at the edges
        if (drawX < 0) {
            drawX = 5;
            drawY = y + 31;
            icon = 4;
        } else if (drawX > 240) {
            drawX = 235;
            drawY = y + 31;
            icon = 4;
        }
        // In tutorial pages the marker slides down from 10 above during the first 20 frames after
        // baseY.
        if (Game.gameMode == 3 && (Game.pageIndex == 1 || Game.pageIndex > 2 && Game.pageIndex % 2 == 1) && Game.frameCounter2 - Game.baseY < 20) {
            drawY = drawY - 10 + (Game.frameCounter2 - Game.baseY >> 1);
        }
        // Outside gameMode 3 the marker always draws. In tutorials it draws on odd pages above 2,
        // blinking during the first 20 frames.
        if (Game.gameMode != 3 || Game.frameCounter2 - Game.baseY < 20 && (Game.frameCounter2 & 2) != 0 && Game.pageIndex > 2 && Game.pageIndex % 2 == 1 && Game.blinkOn
                || Game.frameCounter2 - Game.baseY >= 20 && Game.pageIndex % 2 == 1 && Game.pageIndex > 2) {
            Game.counterFont.paintFrame(icon, drawX, drawY, 0);
        }
    }

    /**
     * Dive animations (15 to 18) use their own shadow frames and all others use frame 0: animation
     * 16 frame 3 gives 1 + 12 + 3 = 16.
     */
    public final void renderShadow(Graphics graphics) {
        int shadowFrame = animId >= 15 && animId <= 18 ? 1 + ((animId - 15) * 12 + frame) : 0;
        int x = super.screenPos[0];
        int y = this.shadowY;
        int flags = flip;
        Game.buttonLayer.drawShadow(graphics, shadowFrame, x, y, flags);
    }

    /**
     * Shows a balloon icon for 16 render ticks; the second argument is not read.
     */
    public final void showBalloon(int icon, int unused) {
        balloon.setAnim(icon, 0);
        balloonTimer = 16;
    }

    /**
     * Skips restarting an animation that is already playing and unfinished. Animations 1, 2 and 8
     * get loop value 0, 3 gets 3, and others -1.
     */
    private void changeAction(int anim) {
        if (!animDone && animId == anim) {
            return;
        }
        int loop = -1;
        switch (anim) {
            case 1:
            case 2:
            case 8:
                loop = 0;
                break;
            case 3:
                loop = 3;
                break;
            default:
                break;
        }
        setAnim(anim, loop);
    }

    /**
     * Paints a frame module by module, recursing into nested frames (module flag 0x10). Caller
     * flags: 4 swaps axes, 1 and 2 mirror x and y. Module flags 64 to 67 add 256 to the 8-bit
     * module id.
     */
    private void drawSprite(Sprite sprite, int frameIndex, int x, int y, int flags) {
        int count = sprite.frameModuleCount[frameIndex] & 0xff;
        for (int i = 0; i < count; i++) {
            int module = sprite.frameModuleStart[frameIndex] + i;
            int moduleFlags = sprite.moduleFlags[module] & 0xff;
            int moduleId = sprite.moduleIds[module] & 0xff;
            if (moduleFlags >= 64 && moduleFlags <= 67) {
                moduleId += 256;
            }
            int drawY;
            int drawX;
            // flag 4 swaps the axes, 1 and 2 mirror them, 0x10 marks a nested frame
            if ((flags & 4) != 0) {
                // With axes swapped, the module's x offset moves y and its y offset moves x.
                if ((moduleFlags & 0x10) != 0) {
                    if ((flags & 1) != 0) {
                        drawY = y - sprite.moduleX[module];
                    } else {
                        drawY = y + sprite.moduleX[module];
                    }
                    if ((flags & 2) != 0) {
                        drawX = x - sprite.moduleY[module];
                    } else {
                        drawX = x + sprite.moduleY[module];
                    }
                } else {
                    // Mirroring a plain module also subtracts its size so its far edge lands where
                    // the near edge was: x 100, offset 10, width 20 gives 70 instead of 110.
                    if ((flags & 1) != 0) {
                        drawY = y - (sprite.moduleX[module] + (sprite.moduleWidth[moduleId] & 0xff));
                    } else {
                        drawY = y + sprite.moduleX[module];
                    }
                    if ((flags & 2) != 0) {
                        drawX = x - (sprite.moduleY[module] + (sprite.moduleHeight[moduleId] & 0xff));
                    } else {
                        drawX = x + sprite.moduleY[module];
                    }
                }
            } else if ((moduleFlags & 0x10) != 0) {
                if ((flags & 1) != 0) {
                    drawX = x - sprite.moduleX[module];
                } else {
                    drawX = x + sprite.moduleX[module];
                }
                if ((flags & 2) != 0) {
                    drawY = y - sprite.moduleY[module];
                } else {
                    drawY = y + sprite.moduleY[module];
                }
            } else {
                // Nested frames mirror only their offset, since their own modules handle sizes in
                // the recursive call.
                if ((flags & 1) != 0) {
                    drawX = x - (sprite.moduleX[module] + (sprite.moduleWidth[moduleId] & 0xff));
                } else {
                    drawX = x + sprite.moduleX[module];
                }
                if ((flags & 2) != 0) {
                    drawY = y - (sprite.moduleY[module] + (sprite.moduleHeight[moduleId] & 0xff));
                } else {
                    drawY = y + sprite.moduleY[module];
                }
            }
            // Nested frames recurse with the combined flags; plain modules are painted.
            if ((moduleFlags & 0x10) != 0) {
                drawSprite(sprite, moduleId, drawX, drawY, flags ^ moduleFlags & 0xf);
            } else {
                sprite.paintModule(moduleId, drawX, drawY, flags ^ moduleFlags & 0xf);
                // Modules with id below 33 also paint the head layer for this frame at the frame
                // origin, and record headY.
                if (moduleId < 33 && (Game.gameState == 11 || spriteSet == 0)) {
                    Sprite head;
                    (head = Game.bonusLayers[headSprite]).setPalette(headPalette);
                    head.paintFrame(frameIndex, x, y, flags);
                    headY = y + head.moduleY[head.frameModuleStart[frameIndex]];
                } else if (showOverlay) {
                    // With showOverlay, body modules 33 to 152 map to body layer modules 0 to 119.
                    if (moduleId >= 33 && moduleId <= 152) {
                        Sprite body;
                        (body = Game.enemyLayers[bodySprite]).setPalette(bodyPalette);
                        body.paintModule(moduleId - 33, drawX, drawY, flags ^ moduleFlags & 0xf);
                    } else if (bodySprite == 1 && moduleId >= 254 && moduleId <= 324) {
                        // Body sprite 1 also maps modules 254 to 324 onto its layer modules 120 to
                        // 190.
                        Sprite body;
                        (body = Game.enemyLayers[bodySprite]).setPalette(bodyPalette);
                        body.paintModule(moduleId - 254 + 120, drawX, drawY, flags ^ moduleFlags & 0xf);
                    }
                }
            }
        }
    }
}
