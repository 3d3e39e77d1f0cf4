/*
 * Builds a button image from the static background, the title right-aligned 2 px from the top
 * right, and a row of pocketed balls starting at x = 2, 10 px apart. rebuild redraws it from the
 * current GameMain.sprites, and background must be set before any button is made.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelButton
{

   public LevelButton(String title, int filter)
   {
      this.image = null;
      this.title = title;
      this.kind = filter;
      this.locked = false;
      this.visible = true;
      this.dirty = false;
      // Filter 2 locks the button and resets Navigator. The filter field itself always starts at
      // -1, so rebuild shows only the balls this button pocketed.
      if (filter == 2)
      {
         this.locked = true;
         Navigator.reset();
      }
      this.filter = -1;
      rebuild();
   }

   public void rebuild()
   {
      int dx = 2;
      int dy = dx;
      int w = background.getWidth();
      int h = background.getHeight();
      System.gc();
      this.image = Image.createImage(w, h);
      System.gc();
      Graphics g = this.image.getGraphics();
      g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The title ends 2 px from the right edge.
      BitmapFont.draw(g, this.title, w - dx, dy, Graphics.TOP | Graphics.RIGHT);
      Body[] array = GameMain.sprites;
      if (array != null)
      {
         // draw the pocketed balls that match this button's filter
         for (int i = 1; i < array.length; ++i)
         {
            Body b = array[i];
            if (b.dead)
            {
               // Ball 0 is skipped. Filter 2 shows every dead ball above 8, plus the 8 if this
               // button pocketed it. Filter 1 does the same for balls below 8. Any other filter
               // shows only the balls whose pocketedBy is this button.
               boolean flag = b.pocketedBy == this;
               if (this.filter == 2)
               {
                  flag = (flag && b.number == 8) || b.number > 8;
               }
               else if (this.filter == 1)
               {
                  flag = (flag && b.number == 8) || b.number < 8;
               }
               if (flag)
               {
                  GameMain.drawSprite(g, b.number, 0, dx, dy);
                  dx += 10;
               }
            }
         }
      }
      System.gc();
   }

   public String title;
   public int kind;
   public boolean locked;
   public boolean winner;
   public boolean visible;
   public boolean dirty;
   public int filter;
   public Image image;

   public static Image background;
}
