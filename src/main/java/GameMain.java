/*
 * Runs a pool match on a scrolling table: startGame racks the balls and sets up one or two
 * players, updateFrame advances a numbered phase once per tick, handleKeys turns key codes into
 * actions, and paint draws the table, hints, status bar and player panels. All state is static and
 * shared by these entry points. attach must run first because it supplies the cushions, the sound
 * manager and the preferences that the rest reads. The phases are 2 for the opening wait, 4 for an
 * announced turn, 5 for placing the cue, 6 for aiming, 7 for spin, 8 for power, 9 for the shot
 * animation, 10 while balls roll and 11 for game over. resolveTurn judges each shot, and
 * updateTurn and finishTurn pick the next phase. World coordinates carry 7 fractional bits, so a
 * right shift by 7 gives screen pixels and 640 is 5 px.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMain
{
    /**
     * Bounds for scrollTarget in fixed point: index 0 is the largest allowed value and index 1 the
     * smallest, where -16640 is -130 px. updateTurn sets index 0 to 1280 for a non-zero player
     * kind and back to 0 for kind 0.
     */
    public static int[] scrollLimits = new int[]{0, -16640};
    /**
     * Closed outline of 29 points: the last point repeats the first, and createCushions joins each
     * point to the next to make 28 segments.
     */
    public static final int[] boardCoords = new int[]{
        512, 1920, 2304, 128, 3072, 896, 17920, 896, 18688, 
        128, 20480, 1920, 19712, 2688, 19712, 17408, 20480, 18048, 20736, 18048, 
        20736, 20608, 20480, 20608, 19712, 21248, 19712, 35968, 20480, 36736, 
        18688, 38528, 17920, 37760, 3072, 37760, 2304, 38528, 512, 36736, 
        1280, 35968, 1280, 21248, 512, 20608, 256, 20608, 256, 18048, 512, 18048, 
        1280, 17408, 1280, 2688, 512, 1920
    };
    /**
     * Ascending indices of the pocket-mouth segments. 999 is never a segment index, so after the
     * sixth match the test in createCushions stays false and the index never runs past the array.
     */
    public static final int[] pocketSegments = new int[]{0, 4, 9, 14, 18, 23, 999};
    /**
     * Six x,y pairs; shiftCursor's x limits 1920 and 19072 and its bottom limit 37120 match values
     * in this table.
     */
    public static final int[] holeCoords = new int[]{1920, 1536, 19072, 1536, 19968, 19328, 19072, 37120, 1920, 37120, 1024, 19328};
    /**
     * x,y pairs indexed by slot number, so slot k sits at indices 2k and 2k+1. Slot 0 is the cue's
     * start, slot 1 ball 1's, and slot 5 is used for the eight or nine; placeSprites shares out
     * the other slots.
     */
    public static final int[] spawnCoords = new int[]{
        10496, 28873, 10496, 9910, 9856, 8800, 11136, 8800, 9216, 7690, 10496, 
        7690, 11776, 7690, 8576, 6580, 9856, 6580, 11136, 6580, 12416, 6580, 7936, 
        5470, 9216, 5470, 10496, 5470, 11776, 5470, 13056, 5470
    };
    /**
     * Each list holds exactly as many slots as the balls drawn from it: 6 for balls 2 to 7, 7 for
     * balls 9 to 15 and 7 for balls 2 to 8. The probing loop in placeSprites relies on that to
     * end. classicSlots and stripeSlots share no slot, and none of the three lists contains slot
     * 0, 1 or 5.
     */
    public static final int[] classicSlots = new int[]{4, 6, 11, 12, 14, 15};
    public static final int[] stripeSlots = new int[]{2, 3, 7, 8, 9, 10, 13};
    public static final int[] spotSlots = new int[]{2, 3, 4, 6, 8, 9, 13};
    /**
     * Indexed by a player's filter value when turn messages are built.
     */
    public static String[] targetNames;
    /**
     * Index i holds the ball numbered i, with 0 the cue: 16 balls in eight-ball and 10 otherwise.
     */
    public static Body[] sprites;
    /**
     * The same balls ordered by originY as of the last sortSprites call; this order is not kept up
     * to date as balls move.
     */
    public static Body[] sortedSprites;
    public static Image ballsImage;
    public static Image shadowImage;
    public static Image boardImage;
    public static Image digitsImage;
    public static Segment[] cushions;
    public static EventQueue gameScene;
    public static String statusText;
    public static String messageText;
    public static String hintText;
    /**
     * While tickCount is below this value, paint shows messageText in place of statusText.
     */
    public static int messageExpiry;
    public static boolean keyLocked;
    public static boolean bounced;
    public static boolean finished;
    /**
     * stepSprites sets this on the first step that moves a ball after racking, and placeSprites
     * clears it on a new rack; the rules read it to tell the break from later shots.
     */
    public static boolean launched;
    /**
     * False while the break is being judged. resolveTurn sets it after any launched shot, so the
     * pocketed-eight rule can treat the break separately.
     */
    public static boolean secondHit;
    /**
     * Phases 2 and 4 move on only when tickCount equals this value exactly, so a deadline that has
     * already passed never fires again.
     */
    public static int deadlineTick;
    public static int phase;
    public static int tickCount;
    public static LevelButton playerA;
    public static LevelButton playerB;
    /**
     * currentPlayer shoots next, and resolveTurn swaps it with otherPlayer when a turn passes.
     * otherPlayer is null in solo play.
     */
    public static LevelButton currentPlayer;
    public static LevelButton otherPlayer;
    public static int cursorX;
    public static int cursorY;
    /**
     * True when PoolTable finds no ball near the cursor, which is the condition for dropping the
     * cue there in phase 5.
     */
    public static boolean cursorFree;
    public static boolean pendingExit;
    /**
     * Player panel y in pixels. It slides 8 px per tick toward panelTargetY, and 182 means hidden
     * below the table area.
     */
    public static int panelY;
    public static int panelBaseY;
    public static int panelTargetY;
    public static boolean eightBall;
    /**
     * Set only in eight-ball with the cue off the table. While it is true, chooseTargets drops
     * balls past y 28233, and resolveTurn treats a first hit past that line as a foul.
     */
    public static boolean canShoot;
    /**
     * Added to world y before the shift to pixels. It eases toward scrollTarget, which is a
     * multiple of 128, over scrollSteps ticks.
     */
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollSteps;
    public static Image messageImage;
    public static Image messageImageAlt;
    /**
     * paint switches between messageImage and messageImageAlt every 22 counts of this timer, which
     * advances only in phases 5 and 6.
     */
    public static int blinkTimer;
    public static int animFrame;
    /**
     * Height in pixels, from 0 to 7, of the digit strips drawn by drawBallNumbers; 7 shows whole
     * digits and turns on the edge markers.
     */
    public static int hintLevel;
    /**
     * 0 turns the hint animation off, 1 runs it during two-player kind-0 turns, and 2 also starts
     * each turn at full hintLevel.
     */
    public static int hintMode;
    public static Image overlayImage;
    /**
     * Read only by ball index modulo 4, so it needs at least four entries.
     */
    public static int[] pathSeed;
    public static final int[] seedFactors = {7727, 7741, 7753, 7757, 7759, 7789, 7793};
    /**
     * Numbers of pocketed balls still rolling across the status bar; the first rollingCount
     * entries are in use.
     */
    public static int[] rollingBalls;
    public static int rollingCount;
    public static int playerAScratches;
    /**
     * Balls pocketed during the current shot, in the order they went down; enterRoll resets the
     * count.
     */
    public static int[] pocketedBalls;
    public static int pocketedCount;
    public static int currentRun;
    public static int bestRun;
    public static PoolCanvas soundManager;
    public static SaveStore preferences;
    /**
     * Tells updateTurn which case applies: 0 for the opening wait, 1 when the same player shoots
     * again, 2 after a swap, 3 to clear the overlay, and 4 for solo play.
     */
    public static int nextAction;
    public static boolean ready;
    /**
     * Counts consecutive code-6 keys; any other key resets it.
     */
    public static int idleCount;
    
    /**
     * Must run before startGame: it stores the queue, fetches the canvas and its options, and
     * builds the cushions that PoolTable keeps.
     */
    public static void attach(EventQueue eventQueue) {
        gameScene = eventQueue;
        soundManager = PoolCanvas.instance();
        preferences = soundManager.getOptions();
        cushions = createCushions();
        // cushions must exist before PoolTable.initialize reads them.
        PoolTable.initialize(GameMain.cushions);
        AimGuide.init();
        statusText = GameMenu.strings[62];
        // No branch of updateFrame handles phase 1, so the scene idles until startGame sets phase
        // 2.
        phase = 1;
    }
    
    /**
     * A null selB means solo play. seedArr needs at least four entries. cueInHand takes the cue
     * off the table, so the first turn begins by placing it.
     */
    public static void startGame(LevelButton selA, LevelButton selB, boolean eight, int[] seedArr, boolean cueInHand) {
        playerA = selA;
        playerB = selB;
        ready = true;
        currentPlayer = selA;
        otherPlayer = selB;
        idleCount = 0;
        cursorX = 0;
        cursorY = 0;
        cursorFree = false;
        eightBall = eight;
        pathSeed = seedArr;
        sprites = new Body[eight ? 16 : 10];
        sortedSprites = new Body[sprites.length];
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = new Body(0, 0, 0, 0, i);
        }
        // In eight-ball only the second call is armed, so the table is cleared and refilled once,
        // after balls 2 to 7 and 9 to 15 have positions. The armed block then puts the cue, ball 1
        // and the eight on slots 0, 1 and 5. Nine-ball places balls 2 to 8 and arms in a single
        // call, with ball 9 on slot 5.
        if (eight) {
            placeSprites(classicSlots, 2, 7, false);
            placeSprites(stripeSlots, 9, 15, true);
        }
        else {
            placeSprites(spotSlots, 2, 8, true);
        }
        sortSprites();
        if (cueInHand) {
            Body cue = sprites[0];
            cue.dead = true;
            PoolTable.removeBall(cue);
        }
        rollingBalls = new int[16];
        pocketedBalls = new int[16];
        rollingCount = 0;
        pocketedCount = 0;
        // Filter 4 falls under the any-other-value case of chooseTargets; stepSprites replaces it
        // with 3 or 0 at the break.
        currentPlayer.filter = 4;
        if (otherPlayer != null) {
            otherPlayer.filter = 4;
            statusText = new StringBuffer().append(selA.title).append(GameMenu.strings[40]).append(selB.title).toString();
        }
        else {
            statusText = GameMenu.strings[41];
        }
        messageText = "";
        messageExpiry = 0;
        hintText = "";
        tickCount = 0;
        // tickCount starts at 0 and updateFrame increments it before the check, so phase 2 ends on
        // the 15th tick unless the action key ends it sooner.
        deadlineTick = 15;
        // The panel rests one image height above the 182-px line, or two heights when the second
        // player's image is stacked below.
        panelBaseY = 182 - currentPlayer.image.getHeight();
        if (selB != null) {
            panelBaseY -= currentPlayer.image.getHeight();
        }
        // Starting at 182, the hidden position, makes the panel slide up 8 px per tick.
        panelY = 182;
        panelTargetY = panelBaseY;
        phase = 2;
        currentRun = 0;
        bestRun = 0;
        playerAScratches = 0;
        hintLevel = 0;
        hintMode = 1;
        AimGuide.handState = 0;
        messageImage = renderText("");
        messageImageAlt = renderText(GameMenu.strings[42]);
        overlayImage = null;
        scrollOffset = 0;
        // Example: -10550 rounds down to -10624, which is 83 whole pixels and within the limits,
        // and updateFrame eases to it over 15 ticks.
        setScrollTarget(-10550, 15);
        playerA.rebuild();
        if (playerB != null) {
            playerB.rebuild();
        }
    }
    
    /**
     * Builds a 176x10 strip filled with RGB 0x000077 and the text centred. Resetting blinkTimer
     * makes the new strip show first in the blink cycle.
     */
    private static Image renderText(String str) {
        System.gc();
        Image result = Image.createImage(176, 10);
        Graphics g = result.getGraphics();
        g.setColor(119);
        g.fillRect(0, 0, 176, 10);
        BitmapFont.draw(g, str, 88, 0, Graphics.HCENTER | Graphics.TOP);
        blinkTimer = 0;
        return result;
    }
    
    /**
     * Insertion sort of all balls by originY, ascending. The >= moves a ball ahead of earlier ones
     * with the same y, so ties come out in reverse index order. drawEdgeNumbers walks this order.
     */
    private static void sortSprites() {
        sortedSprites[0] = sprites[0];
        for (int i = 1; i < sprites.length; ++i) {
            Body target = sprites[i];
            int key = target.originY;
            int j;
            for (j = i; j > 0 && sortedSprites[j - 1].originY >= key; --j) {
                sortedSprites[j] = sortedSprites[j - 1];
            }
            sortedSprites[j] = target;
        }
    }
    
    /**
     * Flags with legalTarget the balls the current player may aim at and stores their count in Body.targetCount.
     * Filter 0 flags the lowest live ball of 1 to 9, filter 1 balls 1 to 8, filter 2 balls 8 to
     * 15, any other value balls 1 to 15; filters 2 and 3 need 16 balls.
     */
    private static void chooseTargets(int mode, boolean stopBeforeBlack) {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].legalTarget = false;
        }
        int count = 0;
        int startId = 1;
        int endId = 15;
        switch (mode) {
            case 0: {
                for (int i = 1; i <= 9; ++i) {
                    Body ball = sprites[i];
                    if (!ball.dead) {
                        ball.legalTarget = true;
                        count = 1;
                        break;
                    }
                }
                break;
            }
            case 1: {
                endId = 8;
                break;
            }
            case 2: {
                startId = 8;
                break;
            }
        }
        if (mode != 0) {
            for (int i = startId; i <= endId; ++i) {
                Body ball = sprites[i];
                if (!ball.dead) {
                    ball.legalTarget = true;
                    ++count;
                }
            }
            // The eight loses its flag while any other ball is flagged. With filter 1 and balls 1
            // to 8 all live the count drops from 8 to 7; with only the eight left it remains the
            // single target.
            if (count > 1 && sprites[8].legalTarget) {
                sprites[8].legalTarget = false;
                --count;
            }
            // With stopBeforeBlack, flagged balls past y 28233 lose their flag, but the loop stops
            // as soon as the count reaches 1, so one flagged ball always remains if there was one.
            for (int i = 1; i < sprites.length && count != 1; ++i) {
                Body ball = sprites[i];
                if (stopBeforeBlack && ball.originY > 28233 && ball.legalTarget) {
                    ball.legalTarget = false;
                    --count;
                }
            }
        }
        Body.targetCount = count;
    }
    
    /**
     * Prepares the next turn after the opening wait or a judged shot, using nextAction and
     * currentPlayer. Kind 0 gets its targets flagged, the scroll re-clamped and either an
     * announcement in phase 4 or a direct finishTurn; other kinds get a message and go straight to
     * finishTurn.
     */
    private static void updateTurn() {
        panelTargetY = panelBaseY;
        animFrame = 0;
        // Starting a non-zero kind at the end value 28 skips the blink of legal targets.
        if (currentPlayer.kind != 0) {
            animFrame = 28;
        }
        if (hintMode == 2) {
            hintLevel = 7;
        }
        canShoot = eightBall && sprites[0].dead;
        // Before the break launched is false, so no targets are chosen.
        if (launched) {
            chooseTargets(currentPlayer.filter, canShoot);
        }
        if (currentPlayer.kind == 0) {
            scrollLimits[0] = 0;
            // Re-clamping the current target applies the new limit; for example, a target of 1280
            // left from another kind's turn drops to 0.
            setScrollTarget(scrollTarget, 2);
            sortSprites();
            String prefix = "";
            if (!EventQueue.active && currentPlayer.title != GameMenu.strings[36]) {
                prefix = new StringBuffer().append(",_").append(currentPlayer.title).toString();
            }
            // Cases 0 and 2 fall through to the announcement below, cases 1 and 4 skip it and call
            // finishTurn, case 3 clears the overlay before announcing, and any other value only
            // redraws the title strip.
            switch (nextAction) {
                case 0:
                case 2: {
                    break;
                }
                case 1: {
                    statusText = "";
                    messageText = new StringBuffer().append(targetNames[currentPlayer.filter]).append(prefix).append(GameMenu.strings[43]).toString();
                    messageExpiry = tickCount + 15;
                    finishTurn();
                    return;
                }
                case 3: {
                    overlayImage = null;
                    break;
                }
                case 4: {
                    finishTurn();
                    messageImage = renderText(currentPlayer.title);
                    return;
                }
                default: {
                    messageImage = renderText(currentPlayer.title);
                    return;
                }
            }
            currentRun = 0;
            // A fresh deadline is set only in solo play. In two-player games, phase 4 ends on the
            // action key, or at the older deadlineTick if tickCount has not yet passed it.
            if (playerB == null) {
                statusText = GameMenu.strings[44];
                deadlineTick = tickCount + 15;
            }
            else if (playerB.kind == 2) {
                statusText = new StringBuffer().append(targetNames[currentPlayer.filter]).append(GameMenu.strings[45]).toString();
            }
            else {
                statusText = new StringBuffer().append(targetNames[currentPlayer.filter]).append(prefix).append(GameMenu.strings[45]).toString();
            }
            phase = 4;
        }
        else {
            // Lets the view scroll 10 px further down, so the table top clears the 10-px title
            // strip that paint draws at y 0 for non-zero kinds.
            scrollLimits[0] = 1280;
            setScrollTarget(scrollTarget, 2);
            statusText = "";
            messageText = new StringBuffer().append(currentPlayer.title).append(GameMenu.strings[46]).toString();
            messageExpiry = tickCount + 15;
            finishTurn();
        }
        messageImage = renderText(currentPlayer.title);
    }
    
    /**
     * Hides the panel and moves on to aiming, or to cue placement in phase 5 when the cue is off
     * the table. Kind 2 asks Navigator for a cue position, puts the cue there if one comes back,
     * and aims at once.
     */
    private static void finishTurn() {
        if (currentPlayer.kind == 0) {
            statusText = "";
        }
        panelTargetY = 182;
        Body cue = sprites[0];
        if (currentPlayer.kind == 2) {
            int[] spawn = Navigator.start(currentPlayer.filter, cue.dead);
            if (spawn != null) {
                cue.init(spawn[0], spawn[1], 0, 0, 0);
                PoolTable.addBall(cue);
            }
            beginAim();
            return;
        }
        if (hintMode == 1 && nextAction == 1 && playerB != null && currentPlayer.kind == 0) {
            hintLevel = 7;
        }
        if (!cue.dead) {
            beginAim();
            return;
        }
        // Nine-ball reuses the cue's last point when it lies inside the cushion box. A pocketed
        // cue was given originX 176 by stepSprites and fails this test, while a cue that
        // resolveTurn took off in place keeps its stopping point.
        if (1280 < cue.originX && cue.originX < 19712 && 896 < cue.originY && cue.originY < 37760 && !eightBall) {
            cursorX = cue.originX;
            cursorY = cue.originY;
        }
        else {
            cursorX = 9216;
            cursorY = 9216;
            shiftCursor(512, 0);
        }
        // Runs for both branches, so cursorFree and the scroll match the final cursor position.
        shiftCursor(0, 0);
        if (currentPlayer.kind == 0) {
            messageText = new StringBuffer().append(GameMenu.strings[47]).append(" ").append(!eightBall && launched ? GameMenu.strings[49] : GameMenu.strings[48]).toString();
            messageImage = renderText(messageText);
            if (currentPlayer.title != GameMenu.strings[36]) {
                messageText = new StringBuffer().append(currentPlayer.title).append(":_").append(messageText).toString();
            }
            messageExpiry = tickCount + 15;
        }
        phase = 5;
    }
    
    /**
     * Enters phase 6 with the aim guide started; followedBall -1 stops the view from following any
     * ball.
     */
    private static void beginAim() {
        Body.followedBall = -1;
        boolean human = currentPlayer.kind == 0;
        AimGuide.start(human);
        // Returning from spin or power through cancel keeps the existing aim. Otherwise the guide
        // aims at the lowest-numbered legal target, or at ball 1 before the break.
        if (phase != 8 && phase != 7) {
            if (launched) {
                for (int i = 1; i < sprites.length; ++i) {
                    if (sprites[i].legalTarget) {
                        AimGuide.aimAt(i, true);
                        break;
                    }
                }
            }
            else {
                AimGuide.aimAt(1, true);
            }
        }
        if (human) {
            String msg = GameMenu.strings[50];
            int filter = currentPlayer.filter;
            if (filter == 2) {
                msg = new StringBuffer().append(msg).append(" ").append(GameMenu.strings[51]).toString();
            }
            else if (filter == 1) {
                msg = new StringBuffer().append(msg).append(" ").append(GameMenu.strings[52]).toString();
            }
            messageImage = renderText(msg);
        }
        else {
            // For non-zero kinds, the view scrolls so the cue sits 35 px or more inside the top
            // and bottom edges.
            clampScroll(sprites[0].originY, false);
        }
        phase = 6;
    }
    
    /**
     * Phase 8: AimGuide previews the power, and the action key then launches the shot.
     */
    private static void enterPower() {
        AimGuide.startPowerPreview();
        messageImage = renderText(GameMenu.strings[54]);
        phase = 8;
    }
    
    /**
     * Phase 7: the panel slides away, and the arrow keys go to AimGuide.moveCue.
     */
    private static void enterSpin() {
        AimGuide.hidePanel();
        messageImage = renderText(GameMenu.strings[53]);
        panelTargetY = 182;
        phase = 7;
    }
    
    /**
     * Phase 9 lasts until AimGuide.updateAnimation returns true, and then enterRoll runs;
     * hintLevel 0 hides the digits during the shot.
     */
    private static void enterShooting() {
        hintText = "";
        messageImage = renderText((currentPlayer.kind == 0) ? GameMenu.strings[55] : currentPlayer.title);
        hintLevel = 0;
        phase = 9;
    }
    
    /**
     * Resets the per-shot state that stepSprites and resolveTurn fill in. firstHit -1 means
     * nothing has been struck yet, and followedBall 0 makes updateFrame scroll after the cue.
     */
    private static void enterRoll() {
        Body.followedBall = 0;
        Body.firstHit = -1;
        pocketedCount = 0;
        pendingExit = false;
        keyLocked = false;
        bounced = false;
        finished = false;
        phase = 10;
    }
    
    /**
     * Game over: two-player games name the winner from the winner flags and vibrate when playerA
     * did not win.
     */
    private static void enterGameOver() {
        phase = 11;
        ready = false;
        PoolCanvas.instance().setSoftKeys(3, -1);
        // Resets the upper limit so that re-clamping keeps the target at or below 0.
        scrollLimits[0] = 0;
        setScrollTarget(scrollTarget, 2);
        messageImage = renderText(GameMenu.strings[56]);
        playerA.rebuild();
        if (playerB != null) {
            playerB.rebuild();
            if (playerB.kind == 0) {
                statusText = new StringBuffer().append(playerA.winner ? playerA.title : playerB.title).append(" ").append(GameMenu.strings[57]).toString();
            }
            else {
                statusText = playerA.winner ? GameMenu.strings[58] : new StringBuffer().append(playerB.title).append(" ").append(GameMenu.strings[57]).toString();
            }
            if (!playerA.winner) {
                soundManager.requestVibrate(1000);
            }
        }
        panelTargetY = 182;
    }
    
    /**
     * Example for ball 2: pick = (|pathSeed[2]| % 7753) % slots.length. If that slot is already
     * taken, the search moves to the next slot and wraps to 0; it ends only because each list has
     * a slot for every ball.
     */
    private static void placeSprites(int[] slots, int fromId, int toId, boolean armed) {
        boolean[] taken = new boolean[slots.length];
        for (int i = fromId; i <= toId; ++i) {
            int seed = pathSeed[i % 4];
            if (seed < 0) {
                seed = -seed;
            }
            int pick = (seed % seedFactors[i % seedFactors.length]) % slots.length;
            while (taken[pick]) {
                pick = (pick + 1) % slots.length;
            }
            int kind = slots[pick];
            Body ball = sprites[i];
            ball.originX = spawnCoords[kind * 2];
            ball.originY = spawnCoords[kind * 2 + 1];
            taken[pick] = true;
        }
        if (armed) {
            PoolTable.clearBalls();
            Body cue = sprites[0];
            cue.originX = spawnCoords[0];
            cue.originY = spawnCoords[1];
            Body ball = sprites[1];
            ball.originX = spawnCoords[2];
            ball.originY = spawnCoords[3];
            // Slot 5 holds the nine when there are 10 balls and the eight when there are 16.
            Body spot = (sprites.length == 10) ? sprites[9] : sprites[8];
            spot.originX = spawnCoords[10];
            spot.originY = spawnCoords[11];
            for (int i = 0; i < sprites.length; ++i) {
                ball = sprites[i];
                // init restarts each ball at rest at its origin. Paused balls count as stopped in
                // stepSprites, and scatterSprites unpauses balls 2 and up at the break.
                ball.init(ball.originX, ball.originY, 0, 0, ball.number);
                ball.paused = true;
                PoolTable.addBall(ball);
            }
            // Marks the rack as unbroken, so the next step that moves anything is treated as the
            // break.
            launched = false;
            secondHit = false;
        }
    }
    
    /**
     * Puts a ball back on the table, starting from slot 1's point (10496, 9910). Example: when
     * balls lie near the first two points, the ball lands at (10496, 8630); after passing y 1536,
     * the walk restarts one column, 1280, to the left.
     */
    private static void placeSprite(int kind) {
        int x = 10496;
        int y = 9910;
        int top = 1536;
        // walk up the spot line, then step left to the next column, until a free place is found
        while (true) {
            if (PoolTable.hasBallNear(x, y) && y >= top) {
                y -= 640;
            }
            else {
                if (y >= top) {
                    Body ball = sprites[kind];
                    ball.init(x, y, 0, 0, ball.number);
                    ball.paused = true;
                    PoolTable.addBall(ball);
                    return;
                }
                x -= 1280;
                y = 9910;
            }
        }
    }
    
    /**
     * Advances the balls by one step. It returns true when every ball was paused or dead at the
     * start of the step, which updateFrame takes as the end of the shot.
     */
    private static boolean stepSprites() {
        // While Body.spinSteps counts down, the cue velocity is pulled toward (Body.spinVelocityX,
        // Body.spinVelocityY). The test 5 * d > 128 (d above 25) also keeps d from being zero in the
        // divisions. Example: dx 3000, dy 0 gives d = isqrt(70312) = 265 and adds 905 to
        // cue.deltaX.
        // dx * dx overflows int once a difference exceeds 46340.
        if (Body.spinSteps-- > 0) {
            Body cue = sprites[0];
            int dx = Body.spinVelocityX - cue.deltaX;
            int dy = Body.spinVelocityY - cue.deltaY;
            int d = PoolTable.integerSqrt(dx * dx + dy * dy >> 7);
            if (5 * d > 128) {
                cue.deltaX += dx * 80 / d;
                cue.deltaY += dy * 80 / d;
            }
        }
        // Once the cue crosses above y 28233 before touching anything, the shot no longer counts
        // as taken from behind that line.
        if (sprites[0].originY < 28233 && Body.firstHit == -1) {
            canShoot = false;
        }
        // Side spin decays by 122/128 per step; for example, 1000 becomes 953.
        Body.sideSpin = Body.sideSpin * 122 >> 7;
        boolean stopped = true;
        for (int i = 0; i < sprites.length; ++i) {
            Body ball = sprites[i];
            ball.level = ball.speedLevel();
            ball.multiplier = ball.level;
            // A single live, unpaused ball is enough to make stopped false.
            if (!ball.paused && !ball.dead) {
                stopped = false;
                int dx = ball.originX - ball.rollStartX;
                int dy = ball.originY - ball.rollStartY;
                // The roll state advances through four values each time the ball has travelled
                // more than about 1004 units (7.8 px) since the last change.
                if (dx * dx + dy * dy > 1008000) {
                    ball.rollStartX = ball.originX;
                    ball.rollStartY = ball.originY;
                    ball.rollFrame++;
                    if (ball.rollFrame >= 4) {
                        ball.rollFrame = 0;
                    }
                }
            }
        }
        boolean moved = PoolTable.moveBalls();
        // After the break, or on a step where nothing moved, balls flagged inPocket are pocketed.
        // Before the break, the first step that moves anything scatters the rack instead.
        if (launched || !moved) {
            for (int i = 0; i < sprites.length; ++i) {
                Body ball = sprites[i];
                if (ball.inPocket && !ball.dead) {
                    // Setting dead and removing the ball keeps it from being pocketed twice.
                    ball.dead = true;
                    ball.pocketedBy = currentPlayer;
                    PoolTable.removeBall(ball);
                    soundManager.queueSound(2);
                    // Moves the ball to pixel x 176, the right end of the status bar, where paint
                    // rolls it left 3 px per frame.
                    ball.originX = 176;
                    int kind = ball.number;
                    rollingBalls[rollingCount++] = kind;
                    pocketedBalls[pocketedCount++] = kind;
                    if (kind == 0 && currentPlayer == playerA) {
                        ++playerAScratches;
                    }
                    if (kind == 0) {
                        soundManager.requestVibrate(500);
                    }
                    // When the followed ball is pocketed, the view switches to the cue, or stops
                    // following if the pocketed ball was the cue.
                    if (Body.followedBall == i) {
                        Body.followedBall = (i == 0) ? -1 : 0;
                    }
                }
            }
        }
        else {
            // Reached only on a step where something moved before the break: the rack scatters
            // once, and both players get filter 3 in eight-ball or 0 otherwise.
            scatterSprites();
            playerA.filter = eightBall ? 3 : 0;
            if (playerB != null) {
                playerB.filter = (eightBall ? 3 : 0);
            }
            launched = true;
            if (moved) {
                soundManager.queueSound(0);
            }
        }
        if (moved) {
            soundManager.queueSound(1);
        }
        return stopped;
    }
    
    /**
     * Spreads the rack at the break. recoil = 3 * ((6110 - cueY) << 7) / 3500, so with the cue at
     * y 28873 it is 3 * (-22763 * 128) / 3500 = -2497. Balls 2 and up get seeded x noise in (-640,
     * 640) and a y push scaled by AimGuide.power.
     */
    private static void scatterSprites() {
        int recoil = 3 * (6110 - sprites[0].originY << 7) / 3500;
        for (int i = 2; i < sprites.length; ++i) {
            Body ball = sprites[i];
            boolean rackCornered = ball.originY == 7220;
            if (!rackCornered) {
                ball.paused = false;
                int seed = pathSeed[i % 4];
                // seed % factor keeps the sign of seed, so the noise can push either way; x and y
                // use different factor indices.
                int noiseX = seed % seedFactors[2 * i % seedFactors.length];
                int noiseY = seed % seedFactors[(2 * i + 1) % seedFactors.length];
                ball.deltaX += noiseX % 640;
                ball.deltaY += (noiseY % 640 + recoil) * 3 * AimGuide.power / 7680;
            }
        }
        soundManager.requestVibrate(500);
    }
    
    /**
     * Judges the shot once all balls stop: the turn passes, continues, is won or is lost, and the
     * cue may come off for placement. It then hands over to updateTurn or enterGameOver.
     */
    private static void resolveTurn() {
        int pocketed = 0;
        for (int i = 0; i < sprites.length; ++i) {
            Body ball = sprites[i];
            if (ball != null) {
                ball.path = null;
                if (ball.dead && i > 0) {
                    ++pocketed;
                }
            }
        }
        // Solo play skips the rules: the game ends only when every object ball is down, and
        // otherwise updateTurn runs with nextAction 4.
        if (playerB == null) {
            nextAction = 4;
            playerA.rebuild();
            if (pocketed == sprites.length - 1) {
                enterGameOver();
            }
            else {
                updateTurn();
            }
            return;
        }
        boolean roundEnd = false;
        boolean win = false;
        boolean stalled = false;
        boolean rebuild = false;
        if (eightBall) {
            // canShoot is set by updateTurn only in eight-ball with the cue off the table, and
            // stepSprites clears it when the cue goes above y 28233 while Body.firstHit is still -1.
            boolean scratch = canShoot && Body.firstHit != -1 && Body.firstHitY > 28233;
            int mask = currentPlayer.filter;
            boolean surrounded = false;
            // surrounded means the player's group, balls 1 to 7 for filter 1 or 9 to 15 for filter
            // 2, is all pocketed.
            if (mask == 1 || mask == 2) {
                int start = (mask == 1) ? 1 : 9;
                surrounded = true;
                for (int i = start; i < start + 7; ++i) {
                    if (!sprites[i].dead) {
                        surrounded = false;
                    }
                }
            }
            if (sprites[8].dead) {
                // After the break the eight wins only with the group cleared, the eight the only
                // ball pocketed, Body.firstHit 8 and no scratch. On the break it wins whenever the
                // cue stays on the table. Anything else is a loss.
                if (secondHit) {
                    win = (surrounded && pocketedCount == 1 && pocketedBalls[0] == 8 && Body.firstHit == 8 && !scratch);
                }
                else {
                    win = !sprites[0].dead;
                }
                // stalled marks a loss for the shooter.
                stalled = !win;
            }
            else if (scratch || (Body.firstHit == 8 && mask != 3 && !surrounded)) {
                for (int i = 0; i < pocketedCount; ++i) {
                    int kind = pocketedBalls[i];
                    if (kind > 0) {
                        placeSprite(kind);
                    }
                }
                rebuild = true;
            }
            else if (sprites[0].dead) {
                rebuild = true;
            }
            else if (pocketedCount > 0) {
                boolean hadLow = false;
                boolean hadHigh = false;
                for (int i = 0; i < pocketedCount; ++i) {
                    if (pocketedBalls[i] < 8) {
                        hadLow = true;
                    }
                    else {
                        hadHigh = true;
                    }
                }
                switch (mask) {
                    case 1: {
                        roundEnd = (hadHigh || Body.firstHit > 8);
                        break;
                    }
                    case 2: {
                        roundEnd = (hadLow || Body.firstHit < 8);
                        break;
                    }
                    case 3: {
                        if (hadLow && !hadHigh) {
                            currentPlayer.filter = 1;
                            otherPlayer.filter = 2;
                            break;
                        }
                        if (hadHigh && !hadLow) {
                            currentPlayer.filter = 2;
                            otherPlayer.filter = 1;
                            break;
                        }
                        break;
                    }
                }
            }
            else if (Body.firstHit == -1) {
                rebuild = true;
            }
            else {
                roundEnd = true;
            }
        }
        else if (sprites[0].dead || Body.firstHit != Body.aimedBall) {
            rebuild = true;
            if (sprites[9].dead) {
                placeSprite(9);
            }
        }
        else if (sprites[9].dead) {
            win = true;
        }
        else if (pocketedCount == 0) {
            roundEnd = true;
        }
        // A shot that ended without the rack ever moving counts as a foul; after a launched shot,
        // the break counts as judged.
        if (launched) {
            secondHit = true;
        }
        else {
            rebuild = true;
        }
        // Every foul ends the turn and takes the cue off, so the next player starts in phase 5.
        if (rebuild) {
            roundEnd = true;
            if (!sprites[0].dead) {
                sprites[0].dead = true;
                PoolTable.removeBall(sprites[0]);
            }
        }
        // currentRun is playerA's current run; bestRun keeps the best run when the run ends or
        // wins.
        if (currentPlayer == playerA) {
            if (!roundEnd) {
                currentRun += pocketedCount;
            }
            if ((roundEnd || win) && currentRun > bestRun) {
                bestRun = currentRun;
            }
        }
        if (!win && !stalled) {
            if (pocketedCount > 0) {
                playerA.rebuild();
                if (playerB != null) {
                    playerB.rebuild();
                }
            }
            if (roundEnd) {
                LevelButton temp = currentPlayer;
                currentPlayer = otherPlayer;
                otherPlayer = temp;
                nextAction = 2;
            }
            else {
                nextAction = 1;
            }
            updateTurn();
        }
        else {
            // The shooter wins on win and loses on stalled. playerA therefore wins when it shot
            // and won, or when playerB shot and lost.
            boolean playerAWon = (win && currentPlayer == playerA) || (stalled && currentPlayer == playerB);
            playerA.winner = playerAWon;
            if (playerB != null) {
                playerB.winner = !playerAWon;
            }
            enterGameOver();
        }
    }
    
    /**
     * One game tick: slides the panel, eases the scroll, grows the hint animation, repeats held
     * keys, and then runs the current phase.
     */
    public static void updateFrame(long delta) {
        ++tickCount;
        boolean expertMode = preferences.getFlag((byte)5);
        if (panelY != panelTargetY) {
            if (panelY < panelTargetY) {
                panelY += 8;
                if (panelY > panelTargetY) {
                    panelY = panelTargetY;
                }
            }
            else {
                panelY -= 8;
                if (panelY < panelTargetY) {
                    panelY = panelTargetY;
                }
            }
        }
        // Example: easing from 0 toward -10624 over 15 steps, the first step adds -10624 / 15 =
        // -708, which the mask rounds down to -768; the last step snaps to the target.
        if (scrollOffset != scrollTarget) {
            scrollOffset += (scrollTarget - scrollOffset) / scrollSteps;
            // keep the offset on whole pixels (7 fractional bits)
            scrollOffset &= ~0x7f;
            if (--scrollSteps == 0) {
                scrollOffset = scrollTarget;
            }
            AimGuide.setYShift(scrollOffset);
        }
        // hintLevel and animFrame climb one per tick, up to 7 and 28, while a kind-0 two-player
        // turn is in phases 5 to 8 after the break.
        if (hintMode != 0 && 5 <= phase && phase < 9 && launched && currentPlayer.kind == 0 && playerB != null) {
            if (hintLevel < 7) {
                ++hintLevel;
            }
            if (animFrame < 28) {
                ++animFrame;
            }
        }
        // A held key is repeated through moveCursor once eventCount exceeds 1, and the count grows
        // each tick so that rotation speeds up. An overlay, a splash or phase 12 suspends this.
        if (EventQueue.pendingEvent != 0 && EventQueue.splash == null && overlayImage == null && phase != 12) {
            if (EventQueue.eventCount > 1) {
                moveCursor(EventQueue.pendingEvent, EventQueue.eventCount);
            }
            ++EventQueue.eventCount;
        }
        if ((phase == 5 || phase == 6) && !expertMode && overlayImage == null) {
            ++blinkTimer;
        }
        switch (phase) {
            case 2: {
                if (deadlineTick == tickCount) {
                    nextAction = 0;
                    updateTurn();
                    break;
                }
                break;
            }
            case 3: {
                updateTurn();
                break;
            }
            case 4: {
                if (deadlineTick == tickCount) {
                    finishTurn();
                    break;
                }
                break;
            }
            // No break here: after a kind-2 player's Navigator step, the aim animation still
            // updates as in phases 7 and 8.
            case 6: {
                if (currentPlayer.kind == 2 && Navigator.advance()) {
                    enterShooting();
                }
            }
            case 7:
            case 8: {
                AimGuide.updateAnimation();
                break;
            }
            case 9: {
                if (AimGuide.updateAnimation()) {
                    enterRoll();
                    break;
                }
                break;
            }
            case 10: {
                // After the action key in phase 10, the rest of the shot runs within this tick,
                // with tickCount advanced once per step, and the turn is judged at once.
                if (pendingExit) {
                    while (!stepSprites()) {
                        ++tickCount;
                    }
                    resolveTurn();
                    return;
                }
                if (stepSprites()) {
                    resolveTurn();
                }
                // followedBall -1 and -2 (set by manual scrolling) stop the view from following a ball.
                if (Body.followedBall >= 0) {
                    Body last = sprites[Body.followedBall];
                    // Scrolls toward where the followed ball will be one step ahead.
                    clampScroll(last.originY + last.deltaY, false);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Stores a target rounded down to whole pixels and clamped to scrollLimits; for example,
     * -20000 becomes -16640, and 500 becomes 0 while index 0 is 0. steps sets how many ticks
     * updateFrame eases over.
     */
    private static void setScrollTarget(int value, int steps) {
        scrollTarget = value & ~0x7f;
        if (value > scrollLimits[0]) {
            scrollTarget = scrollLimits[0];
        }
        else if (value < scrollLimits[1]) {
            scrollTarget = scrollLimits[1];
        }
        scrollSteps = steps;
    }
    
    /**
     * Keeps worldY on screen between 35 px and 137 px, or between 15 px and 157 px when weak,
     * moving scrollTarget only when it falls outside. Example: worldY 28873 gives bounds -24393
     * and -11337, so a target of -10624 moves to -11337 and is stored as -11392.
     */
    public static void clampScroll(int worldY, boolean weak) {
        int safeTop = weak ? 1920 : 4480;
        int upper = safeTop - worldY;
        int lower = 22016 - worldY - safeTop;
        if (scrollTarget < upper) {
            setScrollTarget(upper, 2);
        }
        else if (scrollTarget >= lower) {
            setScrollTarget(lower, 2);
        }
    }
    
    /**
     * Draws the board and every live ball in view. In preview mode the view is unscrolled, with
     * shadows, a fixed clip and a wider y range.
     */
    private static void drawSprites(Graphics g, boolean preview) {
        int scroll = scrollOffset;
        if (preview) {
            scroll = 0;
        }
        g.drawImage(boardImage, 0, scroll >> 7, Graphics.TOP | Graphics.LEFT);
        // A ball is drawn when its screen y, originY + scroll, lies from -5.5 px up to 176.5 px;
        // non-zero kinds lose 10 more px at the top, where the title strip sits.
        int worldMin = -(scroll + 640 + 64);
        if (currentPlayer.kind != 0 && !preview) {
            worldMin += 1280;
        }
        int worldMax = 22592 - scroll;
        if (preview) {
            g.setClip(10, 7, 144, 288);
            for (int i = 0; i < sprites.length; ++i) {
                Body p = sprites[i];
                if (!p.dead) {
                    // Left edge of the 10-px sprite, 5 px left of the centre, rounded to the
                    // nearest pixel by the 64.
                    int baseX = p.originX - 640 + 64 >> 7;
                    int baseY = p.originY - 640 + 64 + scroll >> 7;
                    g.drawImage(shadowImage, baseX - 1, baseY + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            worldMax = 36864;
        }
        for (int i = 0; i < sprites.length; ++i) {
            Body p = sprites[i];
            if (!p.dead && worldMin <= p.originY && p.originY < worldMax) {
                int baseX = p.originX - 640 + 64 >> 7;
                int baseY = p.originY - 640 + 64 + scroll >> 7;
                // States 0..3 map to sheet rows 0, 1, 2, 1, so the roll swings back and forth over
                // three frames; the column is number * 10.
                int frame = p.rollFrame;
                if (frame >= 3) {
                    frame = 4 - frame;
                }
                g.setClip(baseX, baseY, 10, 10);
                g.drawImage(ballsImage, baseX - p.number * 10, baseY - frame * 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draws each live object ball's digit clipped to hintLevel rows, so the top rows of the digit
     * show just above the ball's centre row and grow as hintLevel rises to 7.
     */
    private static void drawBallNumbers(Graphics g, boolean preview) {
        int scroll = scrollOffset;
        if (preview) {
            scroll = 0;
        }
        // Legal targets are hidden in the first four of every eight frames, so they blink while
        // animFrame advances; at its final value of 28 they stay visible.
        boolean brightFrame = animFrame % 8 < 4;
        for (int i = 1; i < sprites.length; ++i) {
            Body p = sprites[i];
            if (!p.dead && (!p.legalTarget || !brightFrame)) {
                int baseX = p.originX - 640 + 64 >> 7;
                int baseY = (p.originY + scroll >> 7) - hintLevel;
                if (baseY + 7 < 182) {
                    g.setClip(baseX, baseY, 7, hintLevel);
                    g.drawImage(digitsImage, baseX - 7 * i, baseY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Marks balls above the view at the top edge and balls below it at the bottom edge, in
     * sortedSprites order, so lower balls are drawn last.
     */
    private static void drawEdgeNumbers(Graphics g) {
        // top, mid and bottom are the world y values at screen rows 3, 13 and 175 px.
        int top = 384 - scrollOffset;
        int mid = 1280 + top;
        int bottom = 22400 - scrollOffset;
        boolean brightFrame = animFrame % 8 < 4;
        for (int i = 0; i < sprites.length; ++i) {
            Body p = sortedSprites[i];
            if (!p.dead && p.number != 0 && (!p.legalTarget || !brightFrame)) {
                int y = p.originY;
                // -99: ball lies in the visible area and gets no edge marker
                int markY = -99;
                // Above row 3 the marker is pinned at y -1, from row 3 to row 13 it sits 7 px
                // above the ball's centre row, and from row 175 it sits at y 165.
                if (y < mid) {
                    markY = -1;
                    if (y >= top) {
                        markY = (p.originY + scrollOffset >> 7) - 7;
                    }
                }
                else if (y >= bottom) {
                    markY = 165;
                }
                if (markY != -99) {
                    int baseX = p.originX - 640 + 64 >> 7;
                    g.setClip(baseX, markY, 7, 7);
                    g.drawImage(digitsImage, baseX - 7 * p.number, markY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Draws the 176 by 182 table area, then the cursor or aim guide, the blinking message strip at
     * y 172, the rolling pocketed balls, the player panels and the centred status text or overlay.
     */
    public static void paint(Graphics g) {
        g.setClip(0, 0, 176, 182);
        g.setColor(0);
        g.fillRect(164, 0, 12, 182);
        if (phase == 10) {
            drawSprites(g, false);
        }
        else {
            drawSprites(g, false);
            // With hintLevel 7 and animFrame 28, the digits are drawn before the edge markers; in
            // other cases they are drawn after.
            if (hintLevel == 7 && animFrame == 28) {
                drawBallNumbers(g, false);
            }
            if (hintLevel > 0) {
                if (hintLevel == 7) {
                    drawEdgeNumbers(g);
                }
                if (hintLevel != 7 || animFrame != 28) {
                    drawBallNumbers(g, false);
                }
            }
        }
        g.setClip(0, 0, 176, 182);
        if (5 <= phase && phase <= 10) {
            if (phase == 5) {
                // A free cursor spot shows a ghost cue and a black cross; an occupied spot shows a
                // red (0xFF0000) cross and no ghost.
                if (cursorFree) {
                    drawSprite(g, 0, 0, cursorX - 640 + 64 >> 7, cursorY - 640 + 64 + scrollOffset >> 7);
                }
                g.setColor(cursorFree ? 0 : 16711680);
                int aw = 9;
                int ax = cursorX >> 7;
                int ay = cursorY + scrollOffset >> 7;
                int dx = 3;
                // Four 3-px arrowheads at the ends of the 9-px cross arms.
                for (int sx = -1; sx < 2; sx += 2) {
                    for (int sy = -1; sy < 2; sy += 2) {
                        g.drawLine(ax + sx * aw, ay, ax + sx * aw - sx * dx, ay + sy * dx);
                        g.drawLine(ax, ay + sx * aw, ax + sy * dx, ay + sx * aw - sx * dx);
                    }
                }
                g.drawLine(ax - aw, ay, ax + aw, ay);
                g.drawLine(ax, ay - aw, ax, ay + aw);
            }
            else if (phase != 10) {
                AimGuide.render(g);
            }
        }
        Image msg = (blinkTimer % 44 < 22) ? messageImage : messageImageAlt;
        g.drawImage(msg, 0, 172, Graphics.TOP | Graphics.LEFT);
        // pocketed balls roll along the status bar until they leave it
        for (int i = 0; i < rollingCount; ++i) {
            Body p = sprites[rollingBalls[i]];
            // originX drops by 3 each frame, so the roll state changes every frame, mapped 0, 1,
            // 2, 1 as in drawSprites.
            int frame = p.originX / 3 % 4;
            if (frame >= 3) {
                frame = 4 - frame;
            }
            drawSprite(g, p.number, frame, p.originX, 172);
            p.originX -= 3;
            // The ball is dropped when it passes x 0, when it is back on the table, or when it is
            // the cue during placement; the last entry moves into slot i, and i is checked again.
            if (p.originX < 0 || !p.dead || (phase == 5 && p.number == 0)) {
                rollingBalls[i--] = rollingBalls[--rollingCount];
            }
        }
        // Non-zero kinds get the title strip drawn at the top of the table during phases 4 to 10.
        if (4 <= phase && phase < 11 && currentPlayer.kind != 0) {
            g.drawImage(messageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (panelY != 182) {
            g.drawImage(playerA.image, 18, panelY, Graphics.TOP | Graphics.LEFT);
            if (playerB != null) {
                g.drawImage(playerB.image, 18, panelY + playerA.image.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        String status = (messageExpiry > tickCount) ? messageText : statusText;
        if (overlayImage != null) {
            g.drawImage(overlayImage, 88, 70, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (status != "") {
            BitmapFont.draw(g, status, 88, 80, Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    /**
     * Applies the queued key codes in order. While an overlay is shown only codes 50 and 60 pass,
     * and in phase 12 only code 50.
     */
    public static void handleKeys(Vector keys) {
        Enumeration all = keys.elements();
        while (all.hasMoreElements()) {
            int key = (Integer)all.nextElement();
            if (overlayImage != null && key != 50 && key != 60) {
                continue;
            }
            if (phase == 12 && key != 50) {
                continue;
            }
            // After 20 consecutive code-6 keys, one of two fixed messages is picked with
            // GameMenu.seeds and shown for 15 ticks.
            if (key == 6) {
                ++idleCount;
                if (idleCount >= 20) {
                    int seed = GameMenu.seeds[idleCount % 4] % (2 * idleCount + 1);
                    if (seed < 0) {
                        seed = -seed;
                    }
                    messageText = (seed % 2 == 0) ? "Die." : "Time to die.";
                    messageExpiry = tickCount + 15;
                }
            }
            else {
                idleCount = 0;
            }
            switch (key) {
                case 50: {
                    pressAction();
                    break;
                }
                case 22: {
                    messageText = GameMenu.strings[59];
                    // Cycles hintMode backwards: 1, 0, 2, 1.
                    hintMode = (hintMode + 2) % 3;
                    // Setting animFrame to 28 ends the blink at once.
                    animFrame = 28;
                    switch (hintMode) {
                        case 0: {
                            messageText = new StringBuffer().append(messageText).append(GameMenu.strings[31]).toString();
                            hintLevel = 0;
                            break;
                        }
                        case 1: {
                            messageText = new StringBuffer().append(messageText).append(GameMenu.strings[60]).toString();
                            hintLevel = 0;
                            break;
                        }
                        case 2: {
                            messageText = new StringBuffer().append(messageText).append(GameMenu.strings[30]).toString();
                            hintLevel = 7;
                            break;
                        }
                    }
                    messageExpiry = tickCount + 10;
                    break;
                }
                case 23: {
                    // Flips option flag 1 and saves immediately; the message is built from the
                    // value before the flip.
                    boolean on = preferences.getFlag((byte)1);
                    preferences.setFlag((byte)1, !on);
                    preferences.save();
                    messageText = new StringBuffer().append(GameMenu.strings[34]).append(": ").append(on ? GameMenu.strings[31] : GameMenu.strings[30]).toString();
                    messageExpiry = tickCount + 10;
                    break;
                }
                case 3: {
                    // Toggles the panel: a target of 182 maps to panelBaseY and panelBaseY maps
                    // back to 182.
                    panelTargetY = 182 + panelBaseY - panelTargetY;
                    break;
                }
                case 1: {
                    cancel();
                    break;
                }
                case 9: {
                    // Flag 5 is the value updateFrame reads as expertMode; the message here
                    // reports the new value.
                    boolean on = !preferences.getFlag((byte)5);
                    preferences.setFlag((byte)5, on);
                    preferences.save();
                    messageText = new StringBuffer().append(GameMenu.strings[35]).append(":_").append(on ? GameMenu.strings[30] : GameMenu.strings[31]).toString();
                    messageExpiry = tickCount + 10;
                    break;
                }
                case 2:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13: {
                    moveCursor(key, 1);
                    break;
                }
            }
        }
    }
    
    /**
     * Codes 2 and 8 scroll the view for every player; the other codes act only on kind-0 turns and
     * depend on the phase. repeat is 1 for a single press and grows while a key is held.
     */
    private static void moveCursor(int key, int repeat) {
        if (key == 2) {
            Body.followedBall = -2;
            // 3584 is 28 px per press. followedBall -2 stops following a ball so the manual scroll
            // holds.
            setScrollTarget(scrollOffset + 3584, 2);
        }
        else if (key == 8) {
            Body.followedBall = -2;
            setScrollTarget(scrollOffset - 3584, 2);
        }
        else if (currentPlayer.kind == 0) {
            // In phase 5, each press moves the cursor 640 units, which is 5 px.
            if (phase == 5) {
                switch (key) {
                    case 10: {
                        shiftCursor(0, -640);
                        break;
                    }
                    case 11: {
                        shiftCursor(0, 640);
                        break;
                    }
                    case 12: {
                        shiftCursor(-640, 0);
                        break;
                    }
                    case 13: {
                        shiftCursor(640, 0);
                        break;
                    }
                }
            }
            else if (phase == 6) {
                switch (key) {
                    // Code 10 falls into code 11: on a single press both rotate by 7680, and when
                    // held they do nothing.
                    case 10: {
                    }
                    case 11: {
                        if (repeat == 1) {
                            AimGuide.rotateAim(7680);
                            return;
                        }
                        break;
                    }
                    case 12: {
                        // Left and right turn by 7 times repeat, so holding the key speeds up the
                        // turn.
                        AimGuide.rotateAim(-7 * repeat);
                        break;
                    }
                    case 13: {
                        AimGuide.rotateAim(7 * repeat);
                        break;
                    }
                }
            }
            else if (phase == 7) {
                switch (key) {
                    case 10: {
                        AimGuide.moveCue(0, -2);
                        break;
                    }
                    case 11: {
                        AimGuide.moveCue(0, 2);
                        break;
                    }
                    case 12: {
                        AimGuide.moveCue(-2, 0);
                        break;
                    }
                    case 13: {
                        AimGuide.moveCue(2, 0);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Steps a kind-0 player back: from spin to aiming, and from power to spin when profile flag 5
     * is set or to aiming otherwise. Other phases ignore it.
     */
    private static void cancel() {
        if (currentPlayer.kind == 0) {
            switch (phase) {
                case 7: {
                    beginAim();
                    break;
                }
                case 8: {
                    if (EventQueue.profile.getFlag((byte)5)) {
                        enterSpin();
                        break;
                    }
                    beginAim();
                    break;
                }
            }
        }
    }
    
    /**
     * The checks run in order, so game over returns to the menu before an overlay is dismissed,
     * and during rolling the key only requests the fast-forward.
     */
    private static void pressAction() {
        if (phase == 11 || phase == 12) {
            gameScene.showMenu();
        }
        else if (overlayImage != null) {
            overlayImage = null;
        }
        else if (phase == 10) {
            pendingExit = true;
        }
        else if (currentPlayer.kind == 0) {
            switch (phase) {
                case 2: {
                    nextAction = 0;
                    updateTurn();
                    break;
                }
                case 4: {
                    finishTurn();
                    break;
                }
                case 5: {
                    // The cue is placed only on a free spot; otherwise the press is ignored.
                    if (cursorFree) {
                        Body cue = sprites[0];
                        cue.init(cursorX, cursorY, 0, 0, 0);
                        PoolTable.addBall(cue);
                        beginAim();
                    }
                    break;
                }
                case 6: {
                    // Profile flag 5 adds the spin step between aiming and power.
                    if (EventQueue.profile.getFlag((byte)5)) {
                        enterSpin();
                        break;
                    }
                    enterPower();
                    break;
                }
                case 7: {
                    enterPower();
                    break;
                }
                case 8: {
                    AimGuide.launchShot(AimGuide.power, false);
                    enterShooting();
                    break;
                }
            }
        }
    }
    
    /**
     * Moves the placement cursor and clamps it to x 1920 to 19072 and y up to 37120. The top bound
     * is 28233 + 640 = 28873 in eight-ball or before the break, and 1536 after a nine-ball break.
     */
    private static void shiftCursor(int dx, int dy) {
        int topLimit = (!eightBall && launched) ? 896 : 28233;
        cursorX += dx;
        cursorY += dy;
        if (cursorX < 1920) {
            cursorX = 1920;
        }
        else if (cursorX > 19072) {
            cursorX = 19072;
        }
        if (cursorY < topLimit + 640) {
            cursorY = topLimit + 640;
        }
        else if (cursorY > 37120) {
            cursorY = 37120;
        }
        cursorFree = !PoolTable.hasBallNear(cursorX, cursorY);
        clampScroll(cursorY, false);
    }
    
    /**
     * Draws cell (sx, sy) of the 10-px ball sheet at a pixel position, where sx is the ball number
     * and sy the roll row.
     */
    public static void drawSprite(Graphics g, int sx, int sy, int drawX, int drawY) {
        int w = 10;
        int h = 10;
        // Skips sprites whose bottom would pass the status bar's bottom at y 182; the caller's clip
        // is restored afterwards.
        if (drawY + h > 182) {
            return;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.setClip(drawX, drawY, w, h);
        g.drawImage(GameMain.ballsImage, drawX - sx * 10, drawY - sy * 10, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    /**
     * Segment i runs from point i to point i + 1 of boardCoords; pocketSegments lists the pocket
     * mouths.
     */
    private static Segment[] createCushions() {
        Segment[] arr = new Segment[28];
        int special = 0;
        for (int i = 0; i < arr.length; ++i) {
            // Example: segment 0 matches entry 0, special moves to 1, and the next pocket is
            // segment 4.
            boolean isPocket = pocketSegments[special] == i;
            arr[i] = new Segment(boardCoords[i * 2], boardCoords[i * 2 + 1], boardCoords[i * 2 + 2], boardCoords[i * 2 + 3], isPocket);
            if (isPocket) {
                ++special;
            }
        }
        return arr;
    }
}
