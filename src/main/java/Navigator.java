/**
 * Picks and fires a computer shot through a search spread over many calls, with all state held in
 * shared static fields. start fixes the cue position, either the cue ball or a placement for ball
 * in hand, and sorts the legal targets nearest first. Each later call to advance examines one
 * target: it scores the six pockets by how well the cue-to-ball direction lines up with the
 * ball-to-pocket direction, then tries the good pockets best first through predictShot. A workable
 * shot is launched at once; otherwise the best candidate is remembered. Once every target has been
 * examined, that best shot, or a default power, is launched. advance returns true only when a shot
 * has been launched.
 */
public class Navigator
{
   /**
    * Pockets are stored as x,y pairs, so pocket i sits at indices 2i and 2i+1 for i from 0 to 5.
    */
   public static final int[] pockets = GameMain.holeCoords;
   public static Body[] nodes;
   public static int[] order;
   public static int[] distances;
   public static int step;
   public static int bestStep;
   public static int bestIndex;
   public static int bestScore;

   public static void reset()
   {
      order = null;
      distances = null;
   }

   /**
    * Prepares a search that advance then runs one candidate per call. With cueInHand, returns a
    * cue placement moved along y in steps of 640 until no ball is near.
    */
   public static int[] start(int targetObject, boolean cueInHand)
   {
      nodes = GameMain.sprites;
      int ox, oy;
      if (cueInHand)
      {
         ox = 41 * 256;
         oy = 28873;
         while (PoolTable.hasBallNear(ox, oy))
            oy += 10 * 64;
      }
      else
      {
         ox = nodes[0].originX;
         oy = nodes[0].originY;
      }
      // With targetObject 4 the list is empty, so the first call to advance takes the no-candidate
      // branch and shoots at power 15 * 256.
      if (targetObject == 4)
      {
         order = new int[0];
         distances = new int[0];
      }
      else
         sortByDistance(ox, oy);
      step = 0;
      bestStep = -1;
      bestIndex = -1;
      bestScore = -1;
      if (cueInHand)
         return new int[] { ox, oy };
      else
         return null;
   }

   /**
    * Requires Body.targetCount to be at least the number of legalTarget bodies after index 0, or the fill
    * overruns. Sorted nearest first.
    */
   private static void sortByDistance(int ox, int oy)
   {
      order = new int[Body.targetCount];
      distances = new int[Body.targetCount];
      // The loop skips index 0, the cue body. i counts filled slots, so only the first i entries
      // hold real targets.
      for (int i = 0, j = 1; j < nodes.length; ++j)
      {
         Body n = nodes[j];
         if (n.legalTarget)
         {
            order[i] = j;
            int dx = ox - n.originX;
            int dy = oy - n.originY;
            // The squared distance is shifted right by 7 before the root, so the stored value is
            // sqrt(dx² + dy²) / sqrt(128).
            distances[i++] = PoolTable.integerSqrt((dx * dx + dy * dy) >> 7);
         }
      }
      // A selection sort puts the nearest target first. Each swap moves the order and distances
      // entries together so they stay paired.
      for (int i = 0; i < order.length - 1; ++i)
      {
         int minInd = i;
         for (int j = i + 1; j < order.length; ++j)
            if (distances[j] < distances[minInd])
               minInd = j;
         if (i != minInd)
         {
            int t = order[i];
            order[i] = order[minInd];
            order[minInd] = t;
            t = distances[i];
            distances[i] = distances[minInd];
            distances[minInd] = t;
         }
      }
   }

   public static boolean advance()
   {
      Body p = nodes[0];
      // Every target has been examined without a direct shot, so the fallback shot is chosen here.
      if (step >= order.length)
      {
         int pv;
         if (order.length == 0) // no candidate balls
            pv = 15 * 256;
         else if (bestStep != -1)
         {
            Body o = nodes[order[bestStep]];
            int edx = pockets[2 * bestIndex] - o.originX;
            int edy = pockets[2 * bestIndex + 1] - o.originY;
            int ed = PoolTable.integerSqrt((edx * edx + edy * edy) >> 7);
            // The aim point lies beyond the ball on the side away from the pocket, offset in
            // proportion to (edx, edy) / ed.
            int aimX = o.originX - (edx * 640 * 2 / ed);
            int aimY = o.originY - (edy * 640 * 2 / ed);
            int[] trajectory = PoolTable.predictShot(p,
               (aimX - p.originX) * 10 * 128 / distances[bestStep],
               (aimY - p.originY) * 10 * 128 / distances[bestStep]);
            // Power grows with the cue-to-ball plus ball-to-pocket distance and falls as the
            // alignment score rises.
            pv = 3 * 7 * (distances[bestStep] + ed) / bestScore;
            AimGuide.loadTrajectory(new int[][] { trajectory });
         }
         else
            pv = 1920;
         AimGuide.launchShot(pv, false);
         return true;
      }
      Body o = nodes[order[step]];
      AimGuide.aimAt(o.number, false);
      int d = distances[step];
      int[] edd = new int[6], dots = new int[6];
      for (int i = 0; i < 6; ++i)
      {
         int edx = pockets[2 * i] - o.originX;
         int edy = pockets[2 * i + 1] - o.originY;
         edd[i] = PoolTable.integerSqrt((edx * edx + edy * edy) >> 7);
         // Clamping to 1 prevents a division by zero below when a ball sits on a pocket point.
         if (edd[i] == 0)
            edd[i] = 1;
         int dx = o.originX - p.originX;
         int dy = o.originY - p.originY;
         // This is a scaled dot product of the cue-to-ball and ball-to-pocket directions, so it
         // grows as the two line up.
         dots[i] = (((dx << 7) / d) * edx + ((dy << 7) / d) * edy) / edd[i];
      }
      // The threshold falls as the distance grows: d = 100 gives 1653, while d = 1000 gives 178,
      // so close targets need a straighter line.
      int thr = 20 * 8 * 1024 / d + 15;
      int cnt = 0;
      for (int i = 0; i < 6; ++i)
         if (dots[i] > thr)
            ++cnt;
      if (cnt == 0)
      {
         step += 1;
         return false;
      }
      // Pocket indices are written from the end backwards, so cnt falls back to 0 as the array
      // fills.
      int[] waynos = new int[cnt];
      for (int j = 0; j < 6; ++j)
         if (dots[j] > thr)
            waynos[--cnt] = j;
      // A selection sort orders the pockets by descending alignment, so the straightest one is
      // tried first.
      for (int i = 0; i < waynos.length - 1; ++i)
      {
         int maxInd = i;
         for (int j = i + 1; j < waynos.length; ++j)
            if (dots[waynos[j]] > dots[waynos[maxInd]])
               maxInd = j;
         if (i != maxInd)
         {
            int wti = waynos[i];
            waynos[i] = waynos[maxInd];
            waynos[maxInd] = wti;
         }
      }
      for (int ii = 0; ii < waynos.length; ++ii)
      {
         int i = waynos[ii];
         int edx = pockets[2 * i] - o.originX;
         int edy = pockets[2 * i + 1] - o.originY;
         int[] trajectory = PoolTable.predictShot(o,
            edx * 10 * 128 / edd[i], edy * 10 * 128 / edd[i]);
         // A positive first element rejects this pocket. -2 forces an aim check, and -1 is judged
         // by where the path stopped.
         if (trajectory[0] > 0)
            continue;
         boolean requiresAimOptimization = (trajectory[0] == -2);
         if (trajectory[0] == -1)
         {
            // rx and ry give how far the stop point (trajectory[6], [7]) lies along the path to
            // the pocket, in 1/128 steps. Below 64 on both axes the pocket is skipped, below 128
            // it is kept as a candidate, and 128 or more on either axis forces an aim check.
            int rx = (edx == 0 ? 0 : (((trajectory[6] - o.originX) << 7) / edx));
            int ry = (edy == 0 ? 0 : (((trajectory[7] - o.originY) << 7) / edy));
            if (rx < 128 && ry < 128)
            {
               if (rx < 64 && ry < 64)
                  continue;
            }
            else
               requiresAimOptimization = true;
         }
         if (requiresAimOptimization)
         {
            int ed = edd[i];
            int aimX = o.originX - (edx * 640 * 2 / ed);
            int aimY = o.originY - (edy * 640 * 2 / ed);
            int pa = (aimX - p.originX) * 10 * 128 / d;
            int pb = (aimY - p.originY) * 10 * 128 / d;
            trajectory = PoolTable.predictShot(p, pa, pb);
            // Shoots only if the cue path reports the target's number; otherwise the next pocket is
            // tried.
            if (trajectory[5] == o.number)
            {
               int pv7 = 3 * 7 * (d + ed) / dots[i];
               // Java's % keeps the sign of pb, so a negative pb is negated first; this keeps the
               // added offset between 0 and 3.
               int rem = pb % 4;
               if (pb < 0)
                  rem = -pb % 4;
               AimGuide.setAim(AimGuide.angleFromVector(pa, pb) + rem);
               AimGuide.launchShot(pv7, false);
               return true;
            }
         }
         else if (dots[i] > bestScore)
         {
            bestStep = step;
            bestIndex = i;
            bestScore = dots[i];
         }
      }
      // This target is finished without a shot, so the next call moves on to the next-nearest
      // target.
      step += 1;
      return false;
   }
}
