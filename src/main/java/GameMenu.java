import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu scene and all of its sub-pages.
 */
public class GameMenu extends Scene 
{
    private byte frameIndex  = 0;

    /**
     * Per-frame values stepped through while state is 1. Render divides by the current value when
     * it draws the trail, so no entry may be zero.
     */
    private static final byte[] frameTable = { 
        7, 6, 4, 2, 1, 3, 5, 7, 9, 11 
    };

    private boolean practice;
    public static String[] strings = null;

    /**
     * Field initializers run in declaration order, so frameIndex is already 0 here and the first
     * delay is 7.
     */
    private byte frameDelay  = (byte) frameTable[this.frameIndex];
    private int tick         = 0;
    private byte cursorFrame;
    private byte currentMenu;
    private byte selectedItem;
    private boolean pendingSelect;
    private MenuPage[] menus;
    /**
     * scrollX and scrollY hold the cursor position in hundredths of a pixel, so 11500 draws at x
     * 115. Velocity and delta use the same scale.
     */
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private int velocityY;
    private int velocityX;
    private int deltaY;
    private int deltaX;
    private int idleCounter;
    /**
     * Static, so all instances share it, even though the code reaches it through this. Entering a
     * text page resets it.
     */
    private static int scrollOffset = 0;
    private static boolean atEnd;
    public static int[] seeds;
    private boolean hasOpponent;
    private static LevelButton firstPlayer;
    private static LevelButton secondPlayer;
    private static boolean eightBall;
    private static boolean vsComputer;
    private static boolean expertMode;
    public Image background;
    private byte state;

    private static PoolCanvas gameManager;
    private static SaveStore profile;

    public GameMenu()
    {
        seeds       = new int[4];
        gameManager = PoolCanvas.instance();
        profile     = gameManager.getOptions();

        try
        {          
            // Load the lang.txt file into a stream.
            InputStream is  = this.getClass().getResourceAsStream("/lang.txt");
            InputStreamReader isr = new InputStreamReader(is);

            // Read the lines into the strings array.          
            strings = new String[68];
            // lang.txt lines are positional: 68 menu strings, then 5 target names. Inserting a line
            // shifts every index used in this class.
            for (int i = 0; i < 68; i++) {
                strings[i] = readLine(isr);
            }

            // Read the target names from the same reader.
            GameMain.targetNames = new String[5];
            for (int i = 0; i < 5; i++) {
                GameMain.targetNames[i] = readLine(isr);
            }

		    is.close();
        }
        catch(Exception e) 
        {
            // Nothing.
        }
    }

    public void onHide()
    {
        // onShow rebuilds the pages and rereads GameMain.ready and the profile flags. render and
        // onKeyPressed do nothing while this is null.
        this.menus = null;
    }

    public void onShow() 
    {
        this.menus = new MenuPage[16];
        // There are six items when GameMain.ready adds the extra first entry, otherwise five.
        // itemCount must equal the number of items added, because layoutItems touches every slot.
        this.menus[0] = new MenuPage(strings[4], (byte) (
            6 - (GameMain.ready ? 0 : 1)), (byte) 0, (byte) 0
        );

        int y = 30;
        if(GameMain.ready)
        {
            // This entry pushes every later row down by 15 pixels.
            this.menus[0].addItem(strings[29], 20, y);
            y += 15;
        }

        this.menus[0].addItem(strings[5], 20, y + 0);
        this.menus[0].addItem(strings[6], 20, y + 15);
        this.menus[0].addItem(strings[7], 20, y + 30);
        this.menus[0].addItem(strings[8], 20, y + 45);
        this.menus[0].addItem(strings[9], 20, y + 60);
        this.menus[1] = new MenuPage(strings[10], (byte) 2, (byte) 0, (byte) 0);
        this.menus[1].addItem(strings[11], 20, 30);
        this.menus[1].addItem(strings[12], 20, 45);
        this.menus[2] = new MenuPage(strings[10], (byte) 2, (byte) 0, (byte) 0);
        this.menus[2].addItem(strings[11], 20, 30);
        this.menus[2].addItem(strings[12], 20, 45);
        this.menus[3] = new MenuPage(
            strings[7],
            (byte) 4, (byte) 2, (byte) 0
        );

        // Options
        y = 30;
        // The options rows map, in this order, to profile flags 1, 2 and 5 and then to
        // practice. activateItem toggles them by the same indices.
        this.menus[3].addItem(strings[34], 20, y);

        this.menus[3].items[0].sideLabel = ((this.profile.getFlag((byte) 1))) ? 
            strings[30] : strings[31];

        y += 15;
        this.menus[3].addItem(strings[13], 20, y);

        this.menus[3].items[1].sideLabel = 
            ((this.profile.getFlag((byte) 2))) ? 
                strings[30] : strings[31];

        y += 15;
        this.menus[3].addItem(strings[14], 20, y);
        this.menus[3].items[2].sideLabel = 
            ((this.profile.getFlag((byte) 5))) ? 
                strings[30] : strings[31];

        y += 15;
        this.menus[3].addItem(strings[15], 20, y);

        // practice is a field of this object, not a profile flag, so it starts false for each
        // new GameMenu.
        this.menus[3].items[3].sideLabel = 
            ((this.practice)) ? strings[30] : strings[31];


        this.menus[4] = new MenuPage(strings[8], (byte) 1, (byte) 1, (byte) 0);
        // Text page. The trailing "_" ends the version line, because render splits text at "_".
        this.menus[4].addItem(new StringBuffer().
            append(strings[19]).append(PoolMIDlet.instance.getAppProperty("MIDlet-Version")).
            append("_").toString(), 0, 0);


        this.menus[5] = new MenuPage(strings[9], (byte) 5, (byte) 0, (byte) 0);
        this.menus[5].addItem(strings[20], 20, 30);
        this.menus[5].addItem(strings[21], 20, 45);
        this.menus[5].addItem(strings[22], 20, 60);
        this.menus[5].addItem(strings[35], 20, 75);
        this.menus[5].addItem(strings[6], 20, 90);


        // Pages 13, 14 and 15 share this one object, and with it savedIndex and layout.
        // activateItem tells them apart by currentMenu. Action 0 sends back to the main menu.
        this.menus[13] = new MenuPage(strings[16], (byte) 2, (byte) 0, (byte) 0);
        this.menus[13].addItem(strings[32], 20, 30);
        this.menus[13].addItem(strings[33], 20, 45);


        this.menus[14] = this.menus[13];
        this.menus[15] = this.menus[13];
        // Text pages 6 to 9 and 11 return to page 5, on back or on select.
        this.menus[6]  = new MenuPage(strings[20], (byte) 1, (byte) 1, (byte) 5);
        this.menus[6].addItem(strings[23], 0, 0);

        this.menus[7] = new MenuPage(strings[21], (byte) 1, (byte) 1, (byte) 5);
        this.menus[7].addItem(strings[24], 0, 0);

        this.menus[8] = new MenuPage(strings[22], (byte) 1, (byte) 1, (byte) 5);
        this.menus[8].addItem(strings[25], 0, 0);

        this.menus[9] = new MenuPage(strings[35], (byte) 1, (byte) 1, (byte) 5);
        this.menus[9].addItem(strings[26], 0, 0);

        this.menus[11] = new MenuPage(strings[6], (byte) 1, (byte) 1, (byte) 5);
        this.menus[11].addItem(strings[27], 0, 0);


        // Action stays 0 here. activateItem sets it to page 1 or 2 just before entering, so back
        // returns to the caller.
        this.menus[10] = new MenuPage(strings[28], (byte) 1, (byte) 1, (byte) 0);
        this.menus[10].addItem(strings[PoolCanvas.randomInt(4)], 0, 0);

        this.enterMenu((byte) 0);
    }

    /**
     * Reads up to the next '\n' and drops it; a '\r' before it stays in the text. At the end of
     * the stream, or on a read error, it returns what it has so far. The result is upper-cased.
     */
    private String readLine(InputStreamReader isr)
    {
        int byte1 = 0;
        StringBuffer sb = new StringBuffer();
         
        try 
        {
            byte1 = isr.read();

            // Stop at the end of the line or the end of the stream.
            while(byte1 != -1 && (char) byte1 != '\n')
            {
                sb.append((char) byte1);
                byte1 = isr.read();
            }

        } catch(Exception ioex){}

        // We have a string we can return.
        return sb.toString().toUpperCase();
    }


    /**
     * Draw the menu cursor.
     */
    private void drawCursor(Graphics g, int frame, byte row, int screenX, int screenY) 
    {
        // The sheet is a grid of 10-pixel cells: frame picks the column and row picks the row.
        // Example: frame 3, row 2 draws the sheet at (x-30, y-20), so cell (30,20) fills the box.
        // The shadow goes first, unclipped, one pixel left and three down.
        g.drawImage(GameMain.shadowImage, screenX - 1, screenY + 3, Graphics.TOP | Graphics.LEFT);
        // Clip to the cursor's box.
        g.setClip(screenX, screenY, 10, 10);
        
        // Shift the sprite sheet so the wanted cell lands in the box.
        g.drawImage(GameMain.ballsImage,
            screenX - (frame * 10),
            screenY - row * 10,
            Graphics.TOP | Graphics.LEFT
        );

        g.setClip(0,0,176,182); //restore the full clip
    }

    /**
     * Draws the current menu page.
     */
    public void render(Graphics g) 
    {
        // Nothing to draw before the pages are built.
        if(this.menus == null) {
            return;
        }

        switch(this.state)
        {
            case 1: 
            {
                try {
                    // Ten milliseconds per frame while the fire sequence plays.
                    Thread.sleep(10L);
                } catch(InterruptedException e) {
                    // All good, nothing to do here.
                }

                // Step through the frame table, then start moving the cursor.
                this.frameDelay = (byte) frameTable[this.frameIndex];
                // Ten entries, so the fire sequence lasts ten rendered frames before the cursor
                // starts moving in state 3.
                if(++this.frameIndex >= frameTable.length) 
                {

                    this.frameIndex = (byte) 0;
                    this.state = 3;
                }
                break;
            }
            case 2:
            {
                // State 2 is set by up or down; the new delta becomes the velocity here on the
                // next frame.
                this.state = 0;
                this.velocityX = this.deltaX;
                this.velocityY = this.deltaY;
                break;
            }
            case 3: 
            {
                // Get the pixel position of the boundary.
                int left   = this.scrollX / 100;
                int right  = left + 10; // For the 10px cursor size.
                int top    = this.scrollY / 100;
                int bottom = top + 10; // For the 10px cursor size.

                // Get the item, from the page, from the selected item's index.
                int itemX  = this.menus[this.currentMenu].items[this.selectedItem].x;
                int itemY  = this.menus[this.currentMenu].items[this.selectedItem].y;
                // Both boxes are 10 pixels square. The cursor stops as soon as they touch or
                // overlap, and the return below also skips drawing this frame.
                int objLeft  = itemX;
                int objRight = objLeft + 10; // For the 10px cursor size.
                int objTop   = itemY;

                // If our AABB box is colliding with the item's...
                if (bottom >= objTop 
                    && top <= objTop + 10 // For the 10px cursor.
                    && right >= objLeft 
                    && left <= objRight)
                {

                    // Handle the pressing.
                    if(this.menus[this.currentMenu].kind == 0 
                    || this.menus[this.currentMenu].kind == 2) 
                    {
                        this.state = 4;

                        // No sound for the first item of the options page.
                        if (this.currentMenu != 3 || this.selectedItem != 0) 
                        {
                            gameManager.queueSound(1);
                        }
                    }
                    return;
                }

                // Adjust the cursor's coords by 10% of its current velocity.
                this.scrollY += this.velocityY / 10;
                // Velocity starts as the full distance and each frame moves a tenth of it, so the
                // cursor arrives in about ten frames. Example: from x 115 to an item at x 6,
                // deltaX is -10900 and each step is -1090, about 11 pixels.
                this.scrollX += this.velocityX / 10;
                break;
            }

            case 4: 
            {
                // Move the hit item while it is still on screen.
                if(this.menus[this.currentMenu].items[this.selectedItem].x >= 0 
                && this.menus[this.currentMenu].items[this.selectedItem].x <= 176 
                && this.menus[this.currentMenu].items[this.selectedItem].y >= 0) 
                {

                    // Fling our selected menu item along the cursor's velocity.
                    this.menus[this.currentMenu].items[this.selectedItem].y += this.velocityY / 100 / 10;
                    // This is the same per-frame step in whole pixels: -10900 / 100 / 10 is -10.
                    // Integer division truncates, so a velocity under 1000 in size moves nothing
                    // on that axis.
                    this.menus[this.currentMenu].items[this.selectedItem].x += this.velocityX / 100 / 10;
                    break;
                }

                // Once it is off-screen, stop.
                this.frameDelay = (byte) 8;
                this.state = (byte) 0;
                return;

            }
        }

        // Advance the cursor animation every fourth tick.
        if (this.tick % 4 == 0) 
        {
            // tick advances in update, not here, so the cursor animation follows the update rate.
            // The row cycles 0, 1, 2.
            this.cursorFrame++;
            
            // Cycle through the cursor images.
            if(this.cursorFrame >= 3) {
                this.cursorFrame = 0;
            }
        }

        // Clear the screen.
        g.setClip(0, 0, 176, 182);
        g.setColor(0x7700); //dark green 30464
        g.fillRect(0, 0, 176, 182);
                
        // Text pages show their text, split into lines at "_".
        if (this.menus[this.currentMenu].kind == 1) 
        {
            // pos is each line's unscrolled y, 10 pixels per line. Lines above 30 + scrollOffset
            // are skipped, and at most 14 are counted. Example: scrollOffset 20 skips the first
            // two lines.
            int pos = 30;
            int maxItems = 14;
            int end   = -1;
            String text = this.menus[this.currentMenu].items[0].label;
            int count = 0;
            int first = -1;

            do 
            {
                int begin = end + 1;
                end   = text.indexOf("_", begin); // From after the last index...

                if (end == -1) 
                {
                    end = text.length();
                }

                // Skip the lines scrolled above the top.
                if(pos >= 30 + this.scrollOffset) 
                {

                    if (first == -1) 
                    {
                        first = begin;
                    }
                    ++count;
                }
                pos += 10;
            } 
            while (end != text.length() 
                   && count < maxItems);
 
            // A single draw covers everything from the first visible line to end, and the "_"
            // separators stay in the string.
            BitmapFont.draw(g, 
                text.substring(first, end), 
                1, 30, 
                Graphics.TOP | Graphics.LEFT
            );

            // Both markers sit at x 88 on the bottom edge, anchored to opposite sides so they land
            // next to each other. "[" shows while scrolled down, "]" while lines remain past the
            // last counted one.
            if (this.scrollOffset > 0) 
            {
                BitmapFont.draw(g, "[", 88, 182, 
                    Graphics.RIGHT | Graphics.BOTTOM
                );
            }

            if (end != text.length()) 
            {
                BitmapFont.draw(g, "]", 
                    88, 182, 
                    Graphics.LEFT | Graphics.BOTTOM
                );
            }
            else
            {
               // atEnd stops further scrolling down in onKeyPressed. It is set here, so it takes
               // effect only after this frame is drawn.
               this.atEnd = true;
            }
        }
        // Draw the title of current menu page.
        BitmapFont.draw(g, this.menus[this.currentMenu].title, 88, 10, 
            Graphics.HCENTER | Graphics.TOP
        );

        // Pages other than text pages get the background, cursor and trail.
        if (this.menus[this.currentMenu].kind != 1) 
        {

            // Draw the background.
            g.drawImage(this.background, 88, 45, Graphics.TOP | Graphics.HCENTER);
            this.drawCursor(g, 0, this.cursorFrame, this.scrollX / 100, this.scrollY / 100);
            g.setColor(0xccaa66); //light brown 13412966
            // Three parallel lines, one pixel apart in x, run from targetX+5 back along the
            // velocity; the near end is velocity/100 divided by frameDelay. Example: velocityX
            // -10900 and frameDelay 7 put the ends 15 and 109 pixels right of targetX+5.
            int i = 5;
            g.drawLine(
                this.targetX + i - this.velocityX / 100 / (int) this.frameDelay - 1, 
                this.targetY + i - this.velocityY / 100 / (int) this.frameDelay, 
                this.targetX + i - this.velocityX / 100 - 1, 
                this.targetY + i - this.velocityY / 100
            );

            g.drawLine(
                this.targetX + i - this.velocityX / 100 / (int) this.frameDelay, 
                this.targetY + i - this.velocityY / 100 / (int) this.frameDelay, 
                this.targetX + i - this.velocityX / 100, 
                this.targetY + i - this.velocityY / 100
            );

            g.drawLine(
                this.targetX + i - this.velocityX / 100 / (int) this.frameDelay + 1, 
                this.targetY + i - this.velocityY / 100 / (int) this.frameDelay, 
                this.targetX + i - this.velocityX / 100 + 1, 
                this.targetY + i - this.velocityY / 100
            );
        }

        // Text pages have no items to draw.
        if (this.menus[this.currentMenu].kind == 1) 
        {
            return;
        }

        // Render the items of the current MenuPage...
        for (byte itemNum = 1; itemNum <= this.menus[this.currentMenu].itemCount; itemNum++) 
        {
            // Find the MenuItem from the current page.
            MenuItem  m    = this.menus[this.currentMenu].items[itemNum - 1];
            int itemX = m.x;
            int itemY = m.y;

            // List pages show their labels, only the hit one while it flies.
            if ((this.menus[this.currentMenu].kind == 0 
            || this.menus[this.currentMenu].kind == 2)
             && (this.state == 0 
                || this.state == 2 
                || itemNum - 1 == this.selectedItem)) 
            {

                BitmapFont.draw(g, m.label, 
                    MenuItem.getAnchorX(m), MenuItem.getAnchorY(m), 
                    Graphics.LEFT | Graphics.TOP
                );

                // If there's a side label on the right to draw...
                if (m.sideLabel != null) 
                {
                    BitmapFont.draw(g,
                        m.sideLabel, 
                        121, MenuItem.getAnchorY(m),
                        Graphics.LEFT | Graphics.TOP
                    );
                }
            }

            if (this.selectedItem == itemNum - 1) 
            {

                // Each item uses its own sheet column, itemNum + 1, so the first item uses column
                // 2. Only the selected one animates its row.
                this.drawCursor(g, itemNum + 1, this.cursorFrame, itemX, itemY);
                if (this.state != 4) 
                {
                    // Underline the selected label.
                    int labelWidth = BitmapFont.stringWidth(m.label);
                    g.setColor(0xffff00); //yellow 16776960
                    // The underline sits one pixel below the font height, measured from the
                    // label's anchor.
                    g.drawLine(MenuItem.getAnchorX(m), MenuItem.getAnchorY(m) + BitmapFont.getHeight() + 1,
                        MenuItem.getAnchorX(m) + labelWidth, 
                        MenuItem.getAnchorY(m) + BitmapFont.getHeight() + 1
                    );
                }
            } 
            else 
            {
                this.drawCursor(g, itemNum + 1, (byte) 0, itemX, itemY);
            }
        }
    }

    /**
     * Input events.
     */
    public void onKeyPressed(int id) 
    {
        if (this.menus == null) 
        {
            return;
        }
        // Select during an animation jumps straight to state 0. If a select was already pending,
        // pendingSelect stays set, so the next update runs the item at once.
        if(this.state != 0 && id == 20) 
        {
            this.state = 0;
            this.velocityY = this.deltaY;
            this.velocityX = this.deltaX;
            this.idleCounter = 0;
            return;
        }

        // 1001 goes back. From the main menu it opens the exit confirmation when GameMain.ready is
        // set, and otherwise closes the MIDlet.
        if (id == 1001) 
        {
            if(this.currentMenu == 0) 
            {
                if(GameMain.ready) 
                {
                    this.enterMenu((byte) 13);
                } 
                else 
                {
                    try 
                    {
                        PoolMIDlet.instance.destroyApp(true);
                    }
                    catch(Exception ex) 
                    {
                        // No exception here.
                    }
                }
            } 
            else 
            {
                this.enterMenu((byte) -1);
            }
        } 
        // Keys other than select.
        else if (id != 20 && id != 1000) 
        {
            // Handle the 1 key up.
            if(id == 1) 
            {
                if (this.menus[this.currentMenu].kind == 1) 
                {
                    // Not negative...
                    this.scrollOffset = Math.max(0, this.scrollOffset - 10);
                    this.atEnd = false;
                } 
                else 
                {
                    --this.selectedItem;
                    // selectedItem is a byte, so stepping below 0 gives -1, which wraps to the
                    // last item.
                    if(this.selectedItem < 0) 
                    {
                        this.selectedItem = (byte) (this.menus[this.currentMenu].itemCount - 1);
                    }

                    //apply cursor move
                    this.state = 2;
                    this.updateScroll();
                    // State 2 hands the delta to velocity on the next frame. The wrap case and the
                    // options page get it now instead.
                    if ((this.selectedItem) 
                        == this.menus[this.currentMenu].itemCount - 1 
                        || this.currentMenu == 3) 
                    {

                        this.velocityY = this.deltaY;
                        this.velocityX = this.deltaX;
                    }
                }
            }
            // Handle the 6 key going down menu.
            else if (id == 6) 
            {
                if (this.menus[this.currentMenu].kind == 1) 
                {
                    if(!this.atEnd) 
                    {
                        // render sets atEnd once the last line is visible.
                        this.scrollOffset += 10;
                    }
                } 
                else 
                {
                    ++this.selectedItem;
                    if ((this.selectedItem) 
                        > this.menus[this.currentMenu].itemCount - 1) 
                    {
                        this.selectedItem = 0;
                    }

                    //apply cursor move
                    this.state = 2;
                    this.updateScroll();
                    if (this.selectedItem == 0 || this.currentMenu == 3) 
                    {
                        this.velocityY = this.deltaY;
                        this.velocityX = this.deltaX;
                    }
                }
            }
        } 
        else 
        {
            // Text pages, except page 10, go back on select.
            if (this.menus[this.currentMenu].kind == 1 
                && this.currentMenu != 10) 
            {
                
                this.enterMenu((byte) -1);
                return;
            }
            // Page 10 is a text page too, so it skips the animation and activates on the next
            // update.
            this.pendingSelect = true;

            // List pages fire the cursor first.
            if ((this.menus[this.currentMenu].kind) == 0 
            || this.menus[this.currentMenu].kind == 2) 
            {

                this.state = 1;
            }
        }
    }

    /**
     * Switches to the given page, or back to the parent page when
     * the target is -1.
     */
    private void enterMenu(byte target) 
    {
        // Going back to the parent page.
        if(target == -1) 
        {
            this.currentMenu = this.menus[this.currentMenu].backPage;
            // savedIndex was stored on the way in, so the row the user left is selected again.
            this.selectedItem = this.menus[this.currentMenu].savedIndex;

            // The main menu's saved index is shifted when its first item is absent.
            if (this.currentMenu == 0 && !GameMain.ready) 
            {
                // Going forward from the main menu saves selectedItem after activateItem has
                // shifted it up, and this undoes that shift. Example: with GameMain.ready false,
                // the third row (index 2) is saved as 3 and restored as 2.
                --this.selectedItem;
            }
        } 
        else 
        {
            // Forward moves record the current row so that back can restore it.
            this.menus[this.currentMenu].savedIndex = this.selectedItem;
            this.currentMenu = target;
            this.selectedItem = 0;
        }

        // If it's the main menu...
        if(this.currentMenu == 0) 
        {
            gameManager.setSoftKeys(1, 0);
        } 
        else 
        {
            gameManager.setSoftKeys(1, 2);
        }

        // Pages 3 and 5 use their own cursor start.
        if (this.currentMenu == 3 || this.currentMenu == 5) 
        {
            // The cursor and its trail start from this point. Pages 3 and 5 start it lower than
            // the other sub-pages.
            this.targetX = 115;
            this.targetY = 97;
        } 
        else 
        {
            if(this.currentMenu == 0) 
            {
                //Main Menu
                this.targetX = 105;
                this.targetY = 70;
            } 
            else 
            {
                //Any other menu
                this.targetX = 115;
                this.targetY = 90;
            }
        }

        // Set the scroll to the target coordinates normalised. They
        // must be multiplied by 100 to fit the velocity.
        this.scrollX = this.targetX * 100;
        this.scrollY = this.targetY * 100;
        if (this.menus[this.currentMenu].kind == 1) 
        {
            // Text pages always open at the top.
            this.scrollOffset = 0;
            this.atEnd        = false;
        }

        this.state = 0;
        this.pendingSelect = false;

        // Reset the item positions of the new page.
        this.menus[this.currentMenu].layoutItems();

        // Aim the cursor at the selected item's position.
        this.updateScroll();

        // Velocity equals the full distance, so state 3 covers it in about ten steps.
        this.velocityY = this.deltaY;
        this.velocityX = this.deltaX;
    }

    /**
     * Runs the selected item once the select key has been pressed with a
     * stationary cursor.
     */
    private void activateItem() 
    {
        switch (this.currentMenu) 
        {
            // Main menu
            case 0: {
                if(!GameMain.ready) {
                    // Without GameMain.ready the page has no first entry, so the index is shifted
                    // to line up with the six-entry case numbers below. enterMenu saves this
                    // shifted value and undoes the shift on return.
                    selectedItem++;
                }
                switch (selectedItem) 
                {
                    case 0 : 
                    {
                        gameManager.setNextScene(SplashScreen.gameScene);
                        return;
                    }
                    case 1 : 
                    {
                        if(GameMain.ready) {
                            this.enterMenu((byte) 14); // Confirm first
                        } else {
                            this.enterMenu((byte) 1);
                        }
                        return;
                    }
                    case 2 : 
                    {
                        if(GameMain.ready) {
                            this.enterMenu((byte) 15); // Confirm first
                        } else {
                            this.enterMenu((byte) 2);
                        }
                        return;
                    }
                    case 3 : 
                    {
                        this.enterMenu((byte) 3); // Options
                        return;
                    }
                    case 4 : 
                    {
                        this.enterMenu((byte) 4);
                        return;
                    }
                    case 5 : 
                    {
                        this.enterMenu((byte) 5);
                        return;
                    }
                }
                return;
            }

            case 1: 
            {
                eightBall = selectedItem == 0;                

                // On this page hasOpponent is the inverse of practice and vsComputer equals
                // it. startGame picks the panels from the pair.
                this.hasOpponent = !this.practice;
                this.vsComputer = this.hasOpponent;
                // Any row but the first goes through notice page 10 unless flag 5 is set. Page 10
                // returns here on back and starts the game on select.
                if ((!this.eightBall && !this.profile.getFlag((byte) 5))) 
                {
                    this.menus[10].backPage = this.currentMenu;
                    this.enterMenu((byte) 10);
                    return;
                }

                // Start it.
                this.startGame();
                return;
            }

            case 2: 
            {
                eightBall = selectedItem == 0;
                this.hasOpponent = true;
                this.vsComputer = false;
                if (!this.eightBall && !this.profile.getFlag((byte) 5)) 
                {
                    this.menus[10].backPage = this.currentMenu;
                    this.enterMenu((byte) 10);
                    return;
                }
                this.startGame();
                return;
            }

            // Options page: each item toggles a setting.
            case 3: 
            {
                switch (selectedItem) 
                {
                    case 0 : 
                    {
                        // The first options row plays its sound here, after the flip, instead of
                        // when the cursor hits it.
                        this.profile.setFlag((byte) 1, !this.profile.getFlag((byte) 1));
                                    
                        this.menus[this.currentMenu].items[selectedItem].sideLabel = 
                            (this.profile.getFlag((byte) 1)) ? strings[30] : strings[31];
                        gameManager.queueSound(1);
                        break;
                    }
                    case 1 : 
                    {
                        this.profile.setFlag(
                                (byte) 2, 
                                !this.profile.getFlag((byte) 2)
                        );
                                    
                        this.menus[this.currentMenu].items[selectedItem].sideLabel = 
                            (this.profile.getFlag((byte) 2)) ? strings[30] : strings[31];
                        gameManager.requestVibrate(100);
                        break;
                    }
                    case 2 : 
                    {
                        this.profile.setFlag((byte) 5, 
                            !this.profile.getFlag((byte) 5)
                        );
                        
                        this.menus[this.currentMenu].items[selectedItem].sideLabel = 
                            (this.profile.getFlag((byte) 5)) ? strings[30] : strings[31];
                        
                            break;
                    }
                    case 3 : 
                    {
                        practice = !practice;
                        this.menus[this.currentMenu].items[selectedItem].sideLabel = 
                            (practice) ? strings[30] : strings[31];
                        break;
                    }
                }
                // The profile is saved after every toggle, including the practice row, which
                // is not a profile flag.
                this.profile.save();
                
                // Set the scroll to the target coordinates normalised. They
                // must be multiplied by 100 to fit the velocity.
                this.scrollX = this.targetX * 100;
                this.scrollY = this.targetY * 100;

                // Aim the cursor at the selected item again.
                this.updateScroll();

                this.velocityY = this.deltaY;
                this.velocityX = this.deltaX;

                // Put the flung item back in place.
                this.menus[this.currentMenu].layoutItems();
                return;
            }

            case 4: 
            {
                this.enterMenu((byte) 0);
                return;
            }

            // Sub-menu listing the text pages.
            case 5: 
            {
                switch (selectedItem) 
                {
                    case 0 : 
                    {
                        this.enterMenu((byte) 6);
                        return;
                    }
                    case 1 : 
                    {
                        this.enterMenu((byte) 7);
                        return;
                    }
                    case 2 : 
                    {
                        this.enterMenu((byte) 8);
                        return;
                    }
                    case 3 : 
                    {
                        this.enterMenu((byte) 9);
                        return;
                    }
                    case 4 : 
                    {
                        this.enterMenu((byte) 11);
                        return;
                    }
                }
                return;
            }

            case 6: 
            case 7: 
            case 8: 
            case 9:
            case 11:
            {
                this.enterMenu((byte) 5);
                break;
            }

            // Notice page shown before starting.
            case 10: 
            {
                this.startGame();
                break;
            }

            // Sub-menu for Exit Game.
            case 13: 
            {
                switch (this.selectedItem) 
                {
                    case 0 : 
                    {
                        try 
                        {
                            PoolMIDlet.instance.destroyApp(true);

                        } catch(Exception ex) {
                            // No exception here.
                        }
                        return;
                    }
                    case 1 : 
                    {
                        this.enterMenu((byte) 0);
                        return;
                    }
                }
                return;
            }

            // Confirmation before page 1.
            case 14: 
            {
                switch (selectedItem) 
                {
                    case 0 : 
                    {
                        this.enterMenu((byte) 1);
                        return;
                    }
                    case 1 : 
                    {
                        this.enterMenu((byte) 0);
                        return;
                    }
                }
                return;
            }

            // Confirmation before page 2.
            case 15: 
            {
                switch (selectedItem) 
                {
                    case 0 : 
                    {
                        this.enterMenu((byte) 2);
                        return;
                    }
                    case 1 : 
                    {
                        this.enterMenu((byte) 0);
                        return;
                    }
                }
                return;
            }
        }
    }

    private void startGame() {

        // expertMode mirrors profile flag 5 at the moment the game starts.
        expertMode = this.profile.getFlag((byte) 5);

        // Panels: without an opponent, firstPlayer strings[36] only. With vsComputer 36
        // and 37; otherwise 38 and 39.
        if (!this.hasOpponent) 
        {
            firstPlayer = new LevelButton(strings[36], 0);
            secondPlayer = null;
        } 
        else 
        {
            if (this.vsComputer) 
            {
                firstPlayer = new LevelButton(strings[36], 0);
                secondPlayer = new LevelButton(strings[37], 2);
            } 
            else 
            {
                firstPlayer = new LevelButton(strings[38], 0);
                secondPlayer = new LevelButton(strings[39], 0);
            }
        }
        // Sets four seeds...
        Random rng = new Random();
        // Fresh seeds on every start. The same static array is passed to GameMain each time.
        for (int i = 0; i < 4; i++) 
        {
            seeds[i] = rng.nextInt();
        }

        // Start the game.
        GameMain.startGame(firstPlayer, secondPlayer, eightBall, seeds, expertMode);
        gameManager.setNextScene(SplashScreen.gameScene);
    }

    /**
     * Computes the distance from the cursor to the selected item.
     */
    private void updateScroll() 
    {
        // The selected item's position, scaled by 100.
        int targetScrollX = this.menus[this.currentMenu].items[this.selectedItem].x 
            * 100;
        int targetScrollY = this.menus[this.currentMenu].items[this.selectedItem].y 
            * 100;

        // Example: an item at x 6 with scrollX 11500 gives deltaX -10900.
        this.deltaY = targetScrollY - this.scrollY;
        this.deltaX = targetScrollX - this.scrollX;
    }

    /**
     * Handle input queueing.
     */
    public void update(long delta) 
    {
        // Activation waits until state is back to 0, so a select first plays the fire, travel and
        // fling animation. Pages that skip the animation activate on the next tick.
        if(this.pendingSelect && this.state == 0) 
        {
            this.activateItem();
            this.pendingSelect = false;
        }
        this.tick++;
    }
}
