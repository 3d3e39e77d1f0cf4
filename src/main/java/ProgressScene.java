/*
 * Clears the clip to white and fades four groups of rectangles from white to their own colours,
 * each group starting at a later frame, then moves to SplashScreen. Each render call works out
 * every group's fade progress from the frame counter and then increments it. update only watches
 * that counter, so scene timing depends on how often render runs. A key press jumps the counter to
 * 100, so the next update ends the intro. The clip's x position also decides which groups get
 * repainted.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Intro splash that fades in four shapes and then moves on to the splash screen.
 */
public class ProgressScene extends Scene
{
    /**
     * Each row is x, y, width and height, added by drawBars to the base point (30, 91). Only the
     * first numRects rows passed in are drawn.
     */
    private static final byte[][] gridRects =
    {
        { 1, 13, 12, 2}, { 11, 12, 1, 1}, { 11, 0, 3, 14}, { 16, 2, 3, 13}, { 17, 1, 3, 2}, { 18, 0, 13, 2},
        { 29, 1, 3, 2}, { 19, 7, 11, 2}, { 30, 2, 3, 13}, { 35, 1, 3, 14}, { 36, 0, 3, 1}, { 38, 1, 2, 1}, {38, 2, 3, 3}, {
            39, 5, 3, 3}, { 40, 8, 3, 2}, { 41, 10, 5, 3}, { 42, 13, 3, 2}, { 44, 8, 3, 2}, {45, 5, 3, 3}, {46, 2, 3, 3},
            {47, 1, 2, 1}, {48, 0, 3, 1}, {49, 1, 3, 14}, {54, 0, 3, 15}, { 57, 0, 9, 2}, { 64, 1, 3, 2}, { 65, 2, 3, 2},
            {57, 13, 11, 2}, {65, 12, 1, 1}, {66, 3, 3, 11}, {71, 2, 3, 13}, { 72, 1, 3, 2}, { 73, 0, 13, 2}, { 84, 1, 3, 2},
            {85, 2, 3, 13}, {74, 7, 11, 2}, {90, 0, 17, 2}, {97, 2, 3, 13}, { 108, 2, 1, 4}, { 109, 1, 1, 1}, { 109, 6, 1, 1},
            {110, 0, 3, 1}, { 110, 2, 1, 4}, { 110, 7, 3, 1}, { 111, 2, 1, 1}, { 111, 4, 1, 1}, { 112, 3, 1, 1}, { 112, 5, 1, 1},
            {113, 1, 1, 1}, { 113, 6, 1, 1}, { 114, 2, 1, 4}, { 70, 18, 5, 1}, { 70, 19, 1, 2}, { 72, 19, 1, 2}, { 74, 19, 1, 2},
            {76, 19, 1, 1}, { 77, 18, 4, 1}, { 77, 20, 4, 1}, { 81, 19, 1, 1}, { 83, 16, 1, 5}, { 84, 18, 4, 1}, { 84, 20, 4, 1},
            {88, 19, 1, 1}, { 90, 16, 1, 1}, { 90, 18, 1, 3}, { 92, 16, 1, 5}, { 93, 20, 1, 1}, { 96, 18, 1, 2}, { 97, 20, 3, 1},
            {99, 18, 1, 1}, { 97, 17, 2, 3}
    };
    private static final byte[][] leftRects =
    {
        {4, 28, 1, 2}, { 5, 26, 1, 6}, { 6, 25, 7, 8}, { 8, 24, 2, 1}, {13, 26, 1, 6}, {14, 28, 1, 2}, { 7, 33, 5, 1}
    };
    private static final byte[][] midRects =
    {
        {1, 16, 1, 6}, { 2, 15, 1, 8}, { 3, 14, 9, 9}, { 4, 13, 7, 1}, { 6, 12, 3, 1}, {12, 15, 1, 8}, { 13, 16, 1, 6},
        {3, 23, 4, 1}, { 4, 24, 1, 1}, { 11, 23, 1, 1}
    };
    private static final byte[][] rightRects =
    {
        {5, 7, 1, 4}, { 6, 5, 1, 5}, { 7, 4, 1, 6}, { 8, 3, 1, 7}, { 9, 2, 1, 9}, {10, 1, 1, 10}, {11, 1, 2, 11},
        {13, 0, 1, 13}, { 14, 0, 1, 14}, { 15, 0, 1, 16}, { 16, 1, 2, 17}, {18, 2, 2, 15}, {20, 3, 1, 13},
        {21, 4, 1, 11}, {22, 6, 1, 7}
    };
    // Frame counter driving the fade-in
    private int frame = 0;
    public void onShow()
    {
    }
    
    // Any key skips straight to the end of the intro
    public void onKeyPressed(int key)
    {
        // render keeps incrementing from 100, and update switches scene on any value of 100 or
        // more.
        frame = 100;
    }
    public void render(Graphics g)
    {
        // Progress values run from 0 (still white) to 10 (full colour).
        int gridProg, leftProg, midProg, rightProg, x, y, w, h;
        x = g.getClipX();
        y = g.getClipY();
        w = g.getClipWidth();
        h = g.getClipHeight();
        // Painting the whole clip white first wipes the previous frame, because every group is
        // fully repainted at its current shade.
        g.setColor(255, 255, 255);
        g.fillRect(x, y, w, h);    
        // Fade progress (0..10) of each shape group for the current frame
        if (frame < 15)
            gridProg = 0;
        else if (frame >= 15 && frame <= 25)
            gridProg = frame - 15;
        else
            gridProg = 10;
        // The left group fades over frames 45 to 55. For example, frame 50 gives leftProg 5, which
        // is half-way between white and its colour.
        if (frame < 45)
            leftProg = 0;
        else if (frame >= 45 && frame <= 55)
            leftProg = frame - 45;
        else
            leftProg = 10;
        if (frame < 60)
            midProg = 0;
        else if (frame >= 60 && frame <= 70)
            midProg = frame - 60;
        else
            midProg = 10;     
        if (frame < 75)
            rightProg = 0;
        else if (frame >= 75 && frame <= 85)
            rightProg = frame - 75;
        else
            rightProg = 10;    
        // The clip's x position decides which groups are repainted
        if (x != 70)
            drawBars(g, gridRects, 71, 128, 128, 128, gridProg, false);
        
        // With a clip at x 30 only the grid is repainted. With a clip at x 70 only these three
        // shifted groups are.
        if (x != 30)
        {
            drawBars(g, leftRects, 7, 46, 2, 118, leftProg, true);
            drawBars(g, midRects, 10, 117, 88, 165, midProg, true);
            drawBars(g, rightRects, 15, 192, 176, 224, rightProg, true);
        }
        // Advance the frame counter
        frame++;
    }
    
    /**
     * Fills the first numRects rectangles of data in one blended colour. They are offset from (30,
     * 91), plus (40, -35) when shifted is set.
     */
    private void drawBars(Graphics g, byte[][] data, int numRects, int iR, int iG, int iB, int iters, boolean shifted)
    {
        // Flagged groups are drawn further right and higher up
        int initX = shifted ? 40 : 0;
        int initY = shifted ? -35 : 0;
        // Blends from white at iters 0 to the full colour at iters 10
        g.setColor(((10 - iters) * (255 - iR) / 10) + iR, ((10 - iters) * (255 - iG) / 10) + iG,
                ((10 - iters) * (255 - iB) / 10) + iB);
        // For example, midRects at iters 5 with a red of 117 gives 5 * 138 / 10 + 117 = 186.
        for (int i = 0; i < numRects; i++)
            g.fillRect(30 + initX + data[i][0], 91 + initY + data[i][1], data[i][2], data[i][3]);
                
    }
    
    /**
     * The argument is ignored. The switch happens once frame reaches 100, either after enough
     * render calls or at once after a key press.
     */
    public void update(long canvasUpdateTimeExceedingInterval)
    {
        if (frame >= 100)
            PoolCanvas.instance().setNextScene(new SplashScreen());
    }

}
