public class Body
{    
    
    /**
     * These static fields are shared by every Body, and init never resets them.
     */
    public static int firstHit = -1;
    public static int firstHitY = -1;
    public static int aimedBall = 1;
    
    public static int followedBall = -1;
    
    public static int spinVelocityX;

    public static int spinVelocityY;
    public static int spinSteps;
    public static int sideSpin;
    public static int targetCount;
    
    public int originX;
    public int originY;
    
    public int deltaX, deltaY;
    
    public int radius;
    
    public boolean active;
    
    public int number;
    
    public int level;
    public int multiplier;
        
    public boolean paused;

    public boolean inPocket = false;
    
    public boolean dead = false;
    
    public int[] path;
    
    public LevelButton pocketedBy;

    public int rollStartX;
    public int rollStartY;
    
    public int rollFrame;
    
    public boolean legalTarget;
    
    /*
     * Classifies the squared velocity into levels 1..6,
     * scaling the velocity down when it is very high
     */
    public final int speedLevel()
    {
        int velocitySquare = deltaX * deltaX + deltaY * deltaY;
        // The thresholds are the squares of 640, 1280, 1920, 2560 and 3200, so each level spans a
        // speed range of 640. deltaX² + deltaY² must fit in an int.
        if (velocitySquare < 1024 * 400)
        {
            return 1;
        }
        else if (velocitySquare < 1024 * 1600)
        {
            return 2;
        }
        else if (velocitySquare < 1024 * 3600)
        {
            return 3;
        }
        else if (velocitySquare < 1024 * 6400)
        {
            return 4;
        }
        else if (velocitySquare < 1024 * 10000)
        {
            return 5;
        }
        else
        {
            // ratio compares the squared speed with 640². For example, a squared speed of 1024 *
            // 40000 gives a ratio of 100, so deltaX and deltaY are cut to 35 / 100 of their
            // values.
            int ratio = velocitySquare / (1024 * 400);
            if (ratio > 35)
            {
                deltaX = deltaX * 35 / ratio;
                deltaY = deltaY * 35 / ratio;
            }
            return 6;
        }
    }
    
    public Body(int origX, int origY, int normX, int normY, int number)
    {
        init(origX, origY, normX, normY, number);
    }
    
    /*
     * Removes the first 3 elements from the path array
     */
    public void dropFirstTriple()
    {
        // path holds flat (x, y, l) triples. A path of three or fewer elements becomes null.
        if (this.path != null)
        {
            if (this.path.length > 3)
            {
                int[] temp = new int[this.path.length - 3];
                System.arraycopy(this.path, 3, temp, 0, temp.length);
                this.path = temp;
            }
            else
                this.path = null;
        }
    }
    
    /*
     * Extends the path array by 3 elements, adding the values
     * provided as arguments
     */
    public void appendTriple(int x, int y, int l)
    {
        // Each append copies the whole array, so the cost grows with the length of the path.
        if (this.path == null)
            this.path = new int[]{x, y, l};
        else
        {
            int oldSize = this.path.length;
            int[] newPath = new int[oldSize + 3];
            System.arraycopy(this.path, 0, newPath, 0, oldSize);
            newPath[oldSize] = x;
            newPath[oldSize + 1] = y;
            newPath[oldSize + 2] = l;
            this.path = newPath;
        }
    }
    
    /**
     * Resets all per-body state so a Body can be reused. Multiplier and level always restart at 1.
     */
    public void init(int origX, int origY, int normX, int normY, int number)
    {
        originX = origX;
        originY = origY;
        deltaX = normX;
        deltaY = normY;
        
        radius = 640;
        active = true;
        
        // Default multiplier and level to 1
        level = 1;
        multiplier = 1;
        
        this.number = number;
        
        paused = false;
        inPocket = false;
        dead = false;
        legalTarget = false;
        
        pocketedBy = null;
        
        path = null;
        
        rollStartX = origX;
        rollStartY = origY;
        rollFrame = 0;
    }
    
}
