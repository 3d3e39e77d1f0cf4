public class Segment 
{
    
    //x1, y1: start point of the segment
    //x2, y2: end point of the segment
    //length: scaled length of the segment
    //pocket: whether the segment is a pocket mouth
    public int x1, y1, x2, y2, length;
    public boolean pocket;
    
    public Segment(int startX, int startY, int endX, int endY, boolean _pocket)
    {
        x1 = startX;
        y1 = startY;
        x2 = endX;
        y2 = endY;
        int diffX = endX - startX;
        int diffY = endY - startY;
        // The squared distance is shifted right by 7, which divides it by 128 and rounds down,
        // before the root is taken. diffX² + diffY² must stay within int range.
        length = PoolTable.integerSqrt((diffX * diffX + diffY * diffY) >> 7);
        pocket = _pocket;
    }
    
}
