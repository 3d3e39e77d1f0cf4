import javax.microedition.lcdui.Graphics;

/* Abstract class to represent the various stages of the game. */
public abstract class Scene
{
    
    public void onShow()
    {
    }
    
    public void onHide()
    {
    }
    
    /**
     * Every scene must paint itself, and all other hooks do nothing unless overridden.
     */
    public abstract void render(Graphics g);

    public void update(long msLateCorrection)
    {
    }
    
    public void onKeyPressed(int vkey)
    {
    }
    
    public void onKeyReleased(int vkey)
    {
    }
    
}
