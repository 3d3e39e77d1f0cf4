/**
 * One menu row: its label, an optional side label and its anchor. x and y are positions derived
 * from the anchor, and layout restores them after they are moved.
 */
public class MenuItem 
{
    public int x,y;
    public String label;
    public String sideLabel;
    private int anchorX;
    private int anchorY;

    public MenuItem(String label, int anchorX, int anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.label   = label;
        this.layout();
    }
    
    public void layout() {
        // Anchor (20, 30) gives (6, 29).
        x = anchorX - 14;
        y = anchorY - 1;
    }
    
    public static int getAnchorX(MenuItem i) {
        return i.anchorX;
    }

    public static int getAnchorY(MenuItem i) {
        return i.anchorY;
    }
}
