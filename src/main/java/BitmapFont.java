/*
 * Draws text from a font whose glyphs sit side by side in one PNG strip, with one advance width
 * per glyph read from a matching binary resource. load must run before any other static method,
 * because every lookup goes through the static fonts array. draw splits the string into lines at
 * each '_', shifts each line for the horizontal anchor using measure, then draws one glyph at a
 * time by clipping to a single cell and offsetting the whole strip. Characters outside a font's
 * range draw nothing but still advance by one cell width.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
   private static BitmapFont[] fonts;

   private Image image;
   private byte[] widths;
   private char firstChar;
   private char lastChar;
   private int cellWidth;
   private int imageHeight;
   private int yOffset;

   public static void load() throws IOException
   {
      fonts = new BitmapFont[1];
      // Index 0 is the fallback font; forChar searches only from index 1 on, so with this single
      // entry every character resolves to it.
      fonts[0] = new BitmapFont("basic", '!', ']', 0);
   }

   private BitmapFont(String s, char firstChar, char lastChar, int yOffset) throws IOException
   {
      this.firstChar = firstChar;
      this.lastChar = lastChar;
      this.yOffset = yOffset;
      // The range is inclusive: '!' through ']' gives 93 - 33 + 1 = 61 glyphs.
      int numChars = lastChar - firstChar + 1;
      widths = new byte[numChars];
      image = Image.createImage("/" + s + ".png");
      // All cells are equally wide, and glyph k starts at x = k * cellWidth; any leftover pixels
      // from the integer division are ignored.
      cellWidth = image.getWidth() / numChars;
      imageHeight = image.getHeight();
      DataInputStream stream = new DataInputStream(getClass()
         .getResourceAsStream("/" + s + ".bin"));
      // One width byte per glyph is expected; readFully throws EOFException if the resource is
      // shorter.
      stream.readFully(widths);
      stream.close();
   }

   private static BitmapFont forChar(char ch)
   {
      for (int i = 1; i < fonts.length; ++i)
      {
         BitmapFont f = fonts[i];
         if (ch >= f.firstChar && ch <= f.lastChar)
            return f;
      }
      return fonts[0];
   }

   /**
    * Characters outside the range, such as a space, take a full cell, matching the skip in draw.
    */
   private final int widthOf(char ch)
   {
      if (ch >= firstChar && ch <= lastChar)
         return (int) widths[ch - firstChar];
      else
         return cellWidth;
   }

   public static int stringWidth(String s)
   {
      return measure(s, 0, s.length());
   }

   private static int measure(String s, int start, int end)
   {
      int w = 0;
      for (int i = start; i < end; ++i)
      {
         char ch = s.charAt(i);
         w += forChar(ch).widthOf(ch);
         w += 0;
      }
      return w - 0;
   }

   public static int getHeight()
   {
      return fonts[0].imageHeight;
   }

   public static void draw(Graphics g, String s, int x, int y, int anchor)
   {
      // Each glyph narrows the clip, so the caller's clip is saved here and restored once all
      // lines are drawn.
      int ox = g.getClipX(), oy = g.getClipY(), ow = g.getClipWidth(), oh = g.getClipHeight();
      int off = 0;
      int eolPos;
      do
      {
         // Each '_' ends a line; the last segment runs to the end of the string, which also ends
         // the loop. A trailing '_' adds one empty line.
         eolPos = s.indexOf('_', off);
         if (eolPos == -1)
            eolPos = s.length();
         int ax = x;
         if ((anchor & Graphics.RIGHT) != 0)
            ax -= measure(s, off, eolPos);
         else if ((anchor & Graphics.HCENTER) != 0)
            ax -= measure(s, off, eolPos) / 2;
         // The vertical anchor places the first line; each later line goes 10 px below.
         if (off == 0 && (anchor & Graphics.BOTTOM) != 0)
            y -= getHeight();
         else if (off == 0 && (anchor & Graphics.BASELINE) != 0)
            y -= getHeight();
         else if (off == 0 && (anchor & Graphics.VCENTER) != 0)
            y -= getHeight() / 2;
         for (int i = off; i < eolPos; ++i)
         {
            char ch = s.charAt(i);
            BitmapFont f = forChar(ch);
            if (ch < f.firstChar || ch > f.lastChar)
            {
               ax += f.cellWidth;
               continue;
            }
            // The strip is drawn shifted left so that glyph x2ch lands at ax, and the clip hides
            // the rest; with cellWidth 8, glyph 3 is drawn at ax - 24.
            int x2ch = ch - f.firstChar;
            g.setClip(ax, y + f.yOffset, f.cellWidth, f.imageHeight);
            g.drawImage(f.image, ax - x2ch * f.cellWidth,
               y + f.yOffset, Graphics.TOP | Graphics.LEFT);
            // The pen advances by the glyph's own width rather than the cell width, which gives
            // proportional spacing.
            ax += f.widths[x2ch];
         }
         // The line step is a fixed 10 pixels, whatever getHeight returns.
         y += 10;
         off = eolPos + 1;
      } while (eolPos != s.length());
      g.setClip(ox, oy, ow, oh);
   }
}
