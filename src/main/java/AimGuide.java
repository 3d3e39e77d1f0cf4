/*
 * Holds the static state for aiming and striking the cue ball: the aim angle, the cue-tip offset,
 * the shot power, a predicted trajectory of at most two events, and the on-screen cue and panel.
 * init must run first to allocate the arrays. start then begins an aim, and aimAt, rotateAim,
 * setAim and moveCue change it. updateAnimation is called once per frame and steps the handState
 * machine. computeCueGeometry and traceSegment turn fixed-point world positions into pixels by
 * adding yShift and shifting right by 7. When the stroke animation ends, updateAnimation gives the
 * cue ball its velocity and spin, hands the predicted events to the balls and returns true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AimGuide {
   
   /**
    * Cue ball position in world units; render draws pixel values that are these shifted right by
    * 7, so 128 units make one pixel.
    */
   public static int ballX;
   public static int ballY;
   
   /**
    * Aim direction at 15360 units per turn, in four quadrants of 3840: 0 points along +x, 3840
    * along +y, 7680 along -x and 11520 along -y.
    */
   public static int angle;
   /**
    * Shot strength, swept between 320 and 3840 by the power bar and capped at 3840 by launchShot.
    */
   public static int power;
   /**
    * Eleven x,y pixel pairs for the cue outline: pairs 0-2 at the tip, 3-5 further back and 6-10
    * at the butt.
    */
   public static int[] cuePoints;
   public static int buttEdgeColor1;
   public static int buttEdgeColor2;
   public static int shaftEdgeColor1;
   public static int shaftEdgeColor2;
   
   public static int eventCount;
   /**
    * One pixel line per event as {x1, y1, x2, y2}, or x1 == -1 when the segment is too short to
    * draw; entries are allocated on first use and then reused.
    */
   public static int[][] path;
   /**
    * Events from PoolTable.predictShot. A negative first field marks the form that keeps the ball
    * index at [5] and its point at [6],[7]; otherwise the ball index is at [0] and its point at
    * [1],[2].
    */
   public static int[][] events;
   public static Body[] balls;
   
   public static Image panelImage;
   public static Image powerStrip;
   public static Image powerMeter;
   /**
    * Vertical offset in world units, added to y before the shift to pixels.
    */
   public static int yShift;
   public static int handFrame;
   /**
    * Cue-tip offset on the panel crosshair, kept within radius 16 by moveCue; u feeds sideSpin and
    * v the spin velocity when the ball is struck.
    */
   public static int u;
   public static int v;
   /**
    * Panel top in pixels; at 172 render does not draw the panel, and updateAnimation slides it 12
    * px per frame.
    */
   public static int handY;
   /**
    * Used as the signed step added to power each frame in state 3; its sign flips at either end of
    * the range.
    */
   public static int powerBarPosition;
   public static int powerBarDirection;
   public static int shotDelay;
   public static boolean reset;
   /**
    * 0 idle, 1 aiming, 2 panel raised, 3 power bar, 4 stroke; render, setYShift and
    * updateAnimation branch on it.
    */
   public static int handState;
   /**
    * Number of path entries render draws; moveCue may set it one below eventCount.
    */
   public static int segmentCount;
   public static int handX;
   
   public static void init()
   {
      AimGuide.ballX = 0;
      AimGuide.ballY = 0;
      AimGuide.angle = 0;
      AimGuide.eventCount = 0;
      AimGuide.segmentCount = 0;
      AimGuide.handFrame = 0;
      // 22 ints hold the 11 cue points; path and events get two slots each, which caps a
      // trajectory at two segments.
      AimGuide.cuePoints = new int[22];
      AimGuide.path = new int[2][];
      AimGuide.events = new int[2][];
      AimGuide.powerMeter = null;
      AimGuide.handState = 0;
   }
   
   public static void start(boolean showTrajectory)
   {
      AimGuide.balls = GameMain.sprites;
      AimGuide.reset = showTrajectory;
      // balls[0] serves as the cue ball throughout this class.
      AimGuide.ballX = AimGuide.balls[0].originX;
      AimGuide.ballY = AimGuide.balls[0].originY;
      AimGuide.u = 0;
      AimGuide.v = 0;
      AimGuide.power = 1920;
      AimGuide.handFrame = 0;
      // Only from the idle state are the panel parked and the old trajectory dropped; starting
      // from any other state keeps the existing events.
      if (AimGuide.handState == 0)
      {
         AimGuide.handY = 172;
         AimGuide.eventCount = 0;
         AimGuide.segmentCount = 0;
      }
      AimGuide.handState = 1;
   }
   
   public static void aimAt(int n, boolean b)
   {
      Body.aimedBall = n;
      // Points the aim from the cue ball toward ball n, then redraws the cue at its resting
      // distance of 1280 units.
      AimGuide.angle = angleFromVector(
											AimGuide.balls[n].originX - AimGuide.ballX,
											AimGuide.balls[n].originY - AimGuide.ballY);
      computeCueGeometry(1280);
      AimGuide.shotDelay = b ? 1 : 0;
   }
   
   public static void hidePanel()
   {
      AimGuide.handState = 2;
   }
   
   public static void startPowerPreview()
   {
      AimGuide.power = 320;
      AimGuide.powerBarPosition = 234;
      AimGuide.handX = 164;
      AimGuide.handState = 3;
   }
   
   public static void rotateAim(int n)
   {
      // Rotating invalidates the prediction, so events and segments are cleared and the frame
      // counter restarts; in state 1 the next two frames then predict and draw it again.
      AimGuide.eventCount = 0;
      AimGuide.segmentCount = 0;
      AimGuide.handFrame = 0;
      AimGuide.shotDelay = 0;
      // Adding 15360 before the modulus keeps the result in 0..15359 for steps down to -15359,
      // e.g. angle 100 turned by -300 gives 15160.
      AimGuide.angle = (AimGuide.angle + n + 15360) % 15360;
      computeCueGeometry(1280);
   }
   
   public static void moveCue(int deltaU, int deltaV)
   {
      // Scales the moved offset down by 16/16, 15/16 ... 9/16 until it fits inside radius 16 (256
      // = 16 squared). From (14, 10) with delta (2, 0), 16/16 gives 356 and 14/16 gives 260, but
      // 13/16 gives (13, 8) = 233 and is taken. If no factor fits, u and v stay as they were.
      for (int i = 16; i > 8; --i)
      {
         int candidateU = (AimGuide.u + deltaU) * i / 16;
         int candidateV = (AimGuide.v + deltaV) * i / 16;
         if ((candidateU * candidateU + candidateV * candidateV) <= 256)
         {
            AimGuide.u = candidateU;
            AimGuide.v = candidateV;
            // A centred u shows every event's segment; any sideways offset hides the last one.
            // With u nonzero and no events, segmentCount is left alone.
            if (AimGuide.u == 0)
            {
               AimGuide.segmentCount = AimGuide.eventCount;
            }
            else if (AimGuide.eventCount > 0)
            {
               AimGuide.segmentCount = AimGuide.eventCount - 1;
            }
            break;
         }
      }
   }
   
   public static void setAim(int angle)
   {
      AimGuide.eventCount = 0;
      AimGuide.segmentCount = 0;
      AimGuide.angle = angle;
      computeCueGeometry(1280);
   }
   
   private static void computeCueGeometry(int radius)
   {
      // unitVector is 128 units long along the aim and perp is it turned a quarter turn. radius is
      // how far behind the ball the tip sits, because every point is later subtracted from the
      // ball position.
      int[] unitVector = pointOnCircle(AimGuide.angle, 128);
      int perpX = -unitVector[1];
      int perpY = unitVector[0];
      int[] points = AimGuide.cuePoints;
      int[] origin = pointOnCircle(AimGuide.angle, radius);
      // The tip triangle has half the perp width on each side and a middle point one unit length
      // forward.
      points[0] = origin[0] - perpX / 2;
      points[1] = origin[1] - perpY / 2;
      points[2] = origin[0] + unitVector[0];
      points[3] = origin[1] + unitVector[1];
      points[4] = origin[0] + perpX / 2;
      points[5] = origin[1] + perpY / 2;
      // 3840 units further back the shaft widens to the full perp width, with its middle point
      // pushed three unit lengths forward.
      int[] longReach = pointOnCircle(AimGuide.angle, radius + 3840);
      points[6] = longReach[0] - perpX;
      points[7] = longReach[1] - perpY;
      points[8] = longReach[0] + 3 * unitVector[0];
      points[9] = longReach[1] + 3 * unitVector[1];
      points[10] = longReach[0] + perpX;
      points[11] = longReach[1] + perpY;
      // The butt row is built as five offsets across the full perp width around a centre 7424
      // units beyond radius; the loop below adds that centre to them.
      int[] centerOffset = pointOnCircle(AimGuide.angle, radius + 7424);
      points[12] = -perpX;
      points[13] = -perpY;
      points[14] = -perpX / 2 + unitVector[0];
      points[15] = -perpY / 2 + unitVector[1];
      points[16] = 0;
      points[17] = 0;
      points[18] = perpX / 2 + unitVector[0];
      points[19] = perpY / 2 + unitVector[1];
      points[20] = perpX;
      points[21] = perpY;
      for (int i = 0; i < 22; i += 2)
      {
         if (i >= 12)
         {
            points[i] += centerOffset[0];
            points[i + 1] += centerOffset[1];
         }
         // Subtracting from the ball puts the cue on the side opposite the aim. Java binds the
         // minus before >> 7, so the whole difference becomes pixels.
         points[i] = AimGuide.ballX - points[i] >> 7;
         points[i + 1] =
            AimGuide.ballY - points[i + 1] + AimGuide.yShift >> 7;
      }
      // The two edge colours move apart from their base by a multiple of scale, which follows the
      // aim's x component (perpY is unitVector[0]), so the edges shade differently as the cue
      // turns.
      int scale = perpY * 15 >> 7;
      AimGuide.buttEdgeColor1 = 4992022 - 262657 * scale;
      AimGuide.buttEdgeColor2 = 4992022 + 262657 * scale;
      AimGuide.shaftEdgeColor1 = 14200953 - 66052 * scale;
      AimGuide.shaftEdgeColor2 = 14200953 + 66052 * scale;
   }
   
   private static void rebuildTrajectory()
   {
      // Rebuilds path from events. Each segment runs from its ball's position to the event's
      // point, except that after a negative-first-field event the next segment starts at that
      // event's point [6],[7], so the lines join up.
      boolean chained = false;
      for (int i = 0; i < AimGuide.eventCount; ++i)
      {
         int[] ev = AimGuide.events[i];
         boolean wasChainEvent = ev[0] < 0;
         Body cueBall;
         int targetUX;
         int targetUY;
         if (wasChainEvent)
         {
            cueBall = AimGuide.balls[ev[5]];
            targetUX = ev[6];
            targetUY = ev[7];
         }
         else
         {
            cueBall = AimGuide.balls[ev[0]];
            targetUX = ev[1];
            targetUY = ev[2];
         }
         int startUX;
         int startUY;
         if (chained)
         {
            startUX = AimGuide.events[i - 1][6];
            startUY = AimGuide.events[i - 1][7];
         }
         else
         {
            startUX = cueBall.originX;
            startUY = cueBall.originY;
         }
         traceSegment(startUX, startUY, targetUX, targetUY, i);
         chained = wasChainEvent;
      }
      // Afterwards every event is drawn, whatever moveCue chose.
      AimGuide.segmentCount = AimGuide.eventCount;
   }
   
   private static void renderHits(boolean repositionToFinal)
   {
      // Feeds the cue ball y and the end y of each drawable segment to GameMain.clampScroll. With
      // repositionToFinal, the ball goes first, then the second-to-last segment with true and the
      // last with false. Otherwise every segment goes from last to first with true, ending with
      // the ball with false.
      if (repositionToFinal)
      {
         GameMain.clampScroll(AimGuide.ballY, false);
         for (int i = 0; i < AimGuide.segmentCount; ++i)
         {
            int[] segment = AimGuide.path[i];
            if (segment == null)
            {
               continue;
            }
            if (segment[0] != -1)
            {
               // Undoes the ">> 7" and the yShift to get back a world y. The low 7 bits are
               // lost.
               int screenY = (segment[3] << 7) - AimGuide.yShift;
               if (i == AimGuide.segmentCount - 2)
               {
                  GameMain.clampScroll(screenY, true);
               }
               else if (i == AimGuide.segmentCount - 1)
               {
                  GameMain.clampScroll(screenY, false);
               }
            }
         }
         return;
      }
      for (int i = AimGuide.segmentCount - 1; i >= 0; --i)
      {
         int[] segment = AimGuide.path[i];
         if (segment == null)
         {
            continue;
         }
         if (segment[0] != -1)
         {
            int screenY = (segment[3] << 7) - AimGuide.yShift;
            GameMain.clampScroll(screenY, true);
         }
      }
      GameMain.clampScroll(AimGuide.ballY, false);
   }
   
   private static void traceSegment(
										int startUX,
										int startUY,
										int endUX,
										int endUY,
										int i)
   {
      // Reusing the array lets repeated rebuilds run without new allocations.
      if (AimGuide.path[i] == null)
      {
         AimGuide.path[i] = new int[4];
      }
      int[] ap = AimGuide.path[i];
      int dx = endUX - startUX;
      int dy = endUY - startUY;
      // Length is the root of the squared distance shifted right by 7, the same measure
      // pointOnCircle uses. Below 768 the segment gets x1 == -1, and render and renderHits skip
      // it.
      int len = PoolTable.integerSqrt(dx * dx + dy * dy >> 7);
      if (len < 768)
      {
         ap[0] = -1;
         return;
      }
      if (i == 1)
      {
         // the second segment's length is capped depending on the first one
         int prevLen = 0;
         int[] prev = AimGuide.path[0];
         if (prev != null && prev[0] != -1)
         {
            int prevDX = prev[2] - prev[0];
            int prevDY = prev[3] - prev[1];
            // prev holds pixels, so shifting its squared length left by 7 brings it to the same
            // scale as len.
            prevLen =
               PoolTable.integerSqrt(prevDX * prevDX + prevDY * prevDY << 7);
         }
         // The cap falls as the first line grows and meets at both joins. Under 1843 it is 11059;
         // from 1843 to 18431 it is 11980 - prevLen / 2 (4000 gives 9980); from 18432 on it is
         // 2764, which is 11980 - 9216.
         int cap =
            prevLen >= 1843 ? prevLen < 18432 ? 11980 - prevLen / 2 : 2764 : 11059;
         if (len > cap)
         {
            // Scaling dx and dy by cap / len shortens the line without turning it, and the end
            // point is moved to match.
            dx = dx * cap / len;
            dy = dy * cap / len;
            len = cap;
            endUX = startUX + dx;
            endUY = startUY + dy;
         }
      }
      // The start is moved 384 length units along the segment before conversion, so the drawn line
      // begins clear of its starting point.
      ap[0] = startUX + dx * 384 / len >> 7;
      ap[1] = startUY + dy * 384 / len + AimGuide.yShift >> 7;
      ap[2] = endUX >> 7;
      ap[3] = endUY + AimGuide.yShift >> 7;
   }
   
   public static void extendTrajectory(boolean requireMultiBounce)
   {
      // With no events yet, predicts the cue ball's first event from the current angle using a
      // shot vector of radius 1920; a null prediction leaves events empty.
      if (AimGuide.eventCount == 0)
      {
         AimGuide.segmentCount = 0;
         Body sim = AimGuide.balls[0];
         int[] shotVector = pointOnCircle(AimGuide.angle, 1920);
         int[] shotEvent =
            new int[]{ 999,
            0, 0, 0, 0, sim.number, sim.originX,
            sim.originY, shotVector[0], shotVector[1] };
         int[] fired =
            PoolTable.predictShot(
									 sim,
									 shotEvent[8],
									 shotEvent[9]);
         if (fired == null)
            return;
         AimGuide.events[AimGuide.eventCount++] = fired;
      }
      if (!requireMultiBounce)
      {
         return;
      }
      // Only with requireMultiBounce does it go on to predict the second event from the first. It
      // stops when the previous event's first field is -2 or predictShot returns null.
      while (AimGuide.eventCount < 2)
      {
         AimGuide.segmentCount = 0;
         int[] prev = AimGuide.events[AimGuide.eventCount - 1];
         if (prev[0] == -2)
            return;
         Body disp = AimGuide.balls[prev[5]];
         // If the ball does not already sit at the event's position, a temporary Body is built
         // there with the event's velocity [8],[9], so the prediction starts from that point.
         if (disp.originX != prev[6] || disp.originY != prev[7])
         {
            disp =
               new Body(
						   prev[6],
						   prev[7],
						   prev[8],
						   prev[9],
						   prev[5]);
         }
         int[] next =
            PoolTable.predictShot(disp, prev[8], prev[9]);
         if (next == null)
            return;
         AimGuide.events[AimGuide.eventCount++] = next;
      }
   }
   
   public static void loadTrajectory(int[][] events)
   {
      // events.length must not exceed the two slots of AimGuide.events; an empty array leaves the
      // angle unchanged.
      AimGuide.eventCount = events.length;
      for (int i = 0; i < AimGuide.eventCount; ++i)
      {
         int[] ev = events[i];
         AimGuide.events[i] = ev;
         // Only the first event sets the aim, from its ball's position toward its point, reading
         // whichever field layout it uses.
         if (i == 0)
         {
            if (ev[0] < 0)
            {
               Body disp = AimGuide.balls[ev[5]];
               AimGuide.angle =
                  angleFromVector(
								      ev[6] - disp.originX,
								      ev[7] - disp.originY);
            }
            else
            {
               Body disp = AimGuide.balls[ev[0]];
               AimGuide.angle =
                  angleFromVector(
								      ev[1] - disp.originX,
								      ev[2] - disp.originY);
            }
         }
      }
      // Segments stay hidden until moveCue or a rebuild sets segmentCount.
      AimGuide.segmentCount = 0;
      computeCueGeometry(1280);
   }
   
   public static boolean updateAnimation()
   {
      int targetHandY;
      int step;
      // In state 2 the panel slides up 12 px per frame until its top is one panel height above
      // 172. In every other state it slides back down to 172, where render stops drawing it.
      if (AimGuide.handState == 2)
      {
         targetHandY = 172 - AimGuide.panelImage.getHeight();
         step = -12;
         if (AimGuide.handY != targetHandY)
         {
            AimGuide.handY += step;
            if (AimGuide.handY < targetHandY)
            {
               AimGuide.handY = targetHandY;
            }
         }
      }
      else if (AimGuide.handY != 172)
      {
         step = 12;
         AimGuide.handY += step;
         if (AimGuide.handY > 172)
         {
            AimGuide.handY = 172;
         }
      }
      switch (AimGuide.handState)
      {
         // With the trajectory shown, frame 1 predicts only the first event and frame 2 adds the
         // second, each followed by a rebuild of the drawn path; later frames change nothing.
         case 1:
            if (AimGuide.reset)
            {
               AimGuide.handFrame++;
               if (AimGuide.handFrame == 1 ||
                      AimGuide.handFrame == 2)
               {
                  extendTrajectory(AimGuide.handFrame == 2);
                  rebuildTrajectory();
                  if (AimGuide.handFrame == 2 &&
                         Body.followedBall == -1)
                  {
                     renderHits(true);
                  }
               }
            }
            break;
         case 3:
            // Bounces the power between its limits, e.g. 3800 plus 234 gives 4034, which is
            // clamped to 3840 with the step turned to -234.
            AimGuide.power += AimGuide.powerBarPosition;
            if (AimGuide.power > 3840)
            {
               AimGuide.power = 3840;
               AimGuide.powerBarPosition =
                  -AimGuide.powerBarPosition;
            }
            else if (AimGuide.power < 320)
            {
               AimGuide.power = 320;
               AimGuide.powerBarPosition =
                  -AimGuide.powerBarPosition;
            }
            // A new 12x120 image is made each frame, with the whole strip drawn first as the
            // background.
            AimGuide.powerMeter = Image.createImage(12, 120);
            Graphics g =
               AimGuide.powerMeter.getGraphics();
            g.drawImage(
							AimGuide.powerStrip,
							0,
							0,
							Graphics.TOP | Graphics.LEFT);
            // The filled part of the meter comes from powerStrip's second 12-px column, clipped to a
            // height proportional to power. For example, power 1920 gives 60 px.
            int dY = 120 * AimGuide.power / 3840;
            g.setClip(0, 120 - dY, 12, dY);
            g.drawImage(
							AimGuide.powerStrip,
							-12,
							0,
							Graphics.TOP | Graphics.LEFT);
                        break;
            case 4:
            // Frames below 5 only count up. Frames 5 to 12 draw the cue back to 2 * power * frame
            // / 13 (power 3840 at frame 5 gives 2953). Frame 13 sits midway between the full
            // draw-back and 640, frame 14 is at 640, and frame 15 strikes.
            if (AimGuide.handFrame >= 5)
            {
               if (AimGuide.handFrame < 13)
               {
                  int radius =
                     7680 * AimGuide.power / 3840 * AimGuide.handFrame / 13;
                  computeCueGeometry(radius);
               }
               else if (AimGuide.handFrame == 13)
               {
                  int radius =
                     (7680 * AimGuide.power / 3840 + 640) / 2;
                  computeCueGeometry(radius);
               }
               else if (AimGuide.handFrame == 14)
               {
                  int radius = 640;
                  computeCueGeometry(radius);
               }
               else
               {
                  // The cue ball moves along the aim at a speed set by power. v gives a spin
                  // velocity against its own sign, and spinSteps grows with both |v| and power,
                  // e.g. v = 8 at power 3840 gives 12.
                  int[] unitVector =
                     pointOnCircle(
									   AimGuide.angle,
									   AimGuide.power);
                  AimGuide.balls[0].paused = false;
                  AimGuide.balls[0].deltaX = unitVector[0];
                  AimGuide.balls[0].deltaY = unitVector[1];
                  Body.spinVelocityX =
                     -AimGuide.v * unitVector[0] / 16;
                  Body.spinVelocityY =
                     -AimGuide.v * unitVector[1] / 16;
                  Body.spinSteps =
                     ((AimGuide.v < 0 ? -AimGuide.v : AimGuide.v) + 4) *
                        AimGuide.power / 3840;
                  // u = 16 at power 3840 gives sideSpin -1280.
                  Body.sideSpin =
                     -AimGuide.u * AimGuide.power / 48;
                  // Positive sideSpin, which comes from negative u, drops the last predicted event
                  // before the events are handed to the balls.
                  if (Body.sideSpin > 0 &&
                         AimGuide.eventCount > 0)
                  {
                     --AimGuide.eventCount;
                  }
                  // Each remaining event goes to its ball: the negative-first-field form passes -1
                  // and its point, the other passes field [5] and its point.
                  for (int i = 0;
                         i < AimGuide.eventCount;
                         ++i)
                  {
                     int[] ev = AimGuide.events[i];
                     if (ev[0] < 0)
                     {
                        AimGuide.balls[ev[5]].appendTriple(
														   -1,
														   ev[6],
														   ev[7]);
                     }
                     else
                     {
                        AimGuide.balls[ev[0]].appendTriple(
														   ev[5],
														   ev[1],
														   ev[2]);
                     }
                  }
                  // Clearing the counts and returning to state 0 ends the stroke; true tells the
                  // caller the ball has been struck.
                  AimGuide.eventCount = 0;
                  AimGuide.segmentCount = 0;
                  AimGuide.handState = 0;
                  return true;
               }
            }
            ++AimGuide.handFrame;
            break;
         case 0:
         default:
            break;
      }
      return false;
   }
   
   public static void launchShot(int power, boolean immediate)
   {
      AimGuide.power =
         power > 3840 ? 3840 : power;
      // immediate starts the counter at 1, which adds four idle frames before the draw-back at
      // frame 5; otherwise the draw-back begins on the next frame.
      AimGuide.handFrame = immediate ? 1 : 5;
      // Completes the two-event prediction if aiming stopped before frame 2, so the balls receive
      // both events.
      if (AimGuide.eventCount < 2)
      {
         extendTrajectory(true);
      }
      renderHits(false);
      AimGuide.handState = 4;
   }
   
   /**
    * cuePoints and path store screen coordinates that include yShift, so both must be rebuilt when yShift
    * changes.
    */
   public static void setYShift(int dy)
   {
      AimGuide.yShift = dy;
      // The cue is redrawn here only in states 1 to 3; in state 4, updateAnimation recomputes it
      // during the draw-back frames.
      if (AimGuide.handState == 1 ||
             AimGuide.handState == 2 ||
                    AimGuide.handState == 3)
      {
         computeCueGeometry(1280);
      }
      if (AimGuide.segmentCount > 0)
      {
         rebuildTrajectory();
      }
   }
   
   public static void render(Graphics g)
   {
      if (AimGuide.handState == 3 ||
             AimGuide.handState == 4)
      {
         // The power meter is drawn only for a currentPlayer of kind 0, and only once state 3 has
         // built a meter image.
         if (GameMain.currentPlayer.kind == 0 &&
                AimGuide.powerMeter != null)
         {
            g.drawImage(
						   AimGuide.powerMeter,
						   AimGuide.handX,
						   4,
						   Graphics.TOP | Graphics.LEFT);
         }
      }
      if (AimGuide.reset)
      {
         g.setColor(0);
         for (int i = 0; i < AimGuide.segmentCount; ++i)
         {
            int[] seg = AimGuide.path[i];
            if (seg[0] != -1)
            {
               g.drawLine(seg[0], seg[1], seg[2], seg[3]);
            }
         }
      }
      int[] points = AimGuide.cuePoints;
      g.setColor(14200953);
      // The shaft fill joins each tip point to each middle point except the pairs 0-3 and 2-5,
      // which are drawn next as the two shaded edges.
      for (int i = 0; i < 3; ++i)
      {
         for (int j = 3; j < 6; ++j)
         {
            if (j - i != 3 || i == 1)
            {
               g.drawLine(
							   points[2 * i],
							   points[2 * i + 1],
							   points[2 * j],
							   points[2 * j + 1]);
            }
         }
      }
      g.setColor(AimGuide.shaftEdgeColor1);
      g.drawLine(points[0], points[1], points[6], points[7]);
      g.setColor(AimGuide.shaftEdgeColor2);
      g.drawLine(points[4], points[5], points[10], points[11]);
      g.setColor(4992022);
      // The butt fill joins middle points 3-5 to butt points 6-10, again leaving out the outer
      // pairs 3-6 and 5-10 that get the edge colours below.
      for (int i = 3; i < 6; ++i)
      {
         for (int j = 6; j < 11; ++j)
         {
            if (j + i != 15 && j + i != 9)
            {
               g.drawLine(
							   points[2 * i],
							   points[2 * i + 1],
							   points[2 * j],
							   points[2 * j + 1]);
            }
         }
      }
      g.setColor(AimGuide.buttEdgeColor1);
      g.drawLine(points[6], points[7], points[12], points[13]);
      g.setColor(AimGuide.buttEdgeColor2);
      g.drawLine(points[10], points[11], points[20], points[21]);
      if (AimGuide.handY != 172)
      {
         g.drawImage(
						AimGuide.panelImage,
						11,
						AimGuide.handY,
						Graphics.TOP | Graphics.LEFT);
         if (AimGuide.handY + 9 + 10 < 182)
         {
            BitmapFont.draw(
							   g,
							   GameMenu.strings[61],
							   46,
							   AimGuide.handY + 9,
							   20);
         }
         g.setColor(0);
         // The crosshair centre is the panel origin (11, handY) plus (15, 12) plus the cue-tip
         // offset u, v, with 4 px arms.
         int cx = 11 + AimGuide.u + 15;
         int cy = AimGuide.handY + AimGuide.v + 12;
         int len = 4;
         g.drawLine(cx, cy - 4, cx, cy + 4);
         g.drawLine(cx - 4, cy, cx + 4, cy);
      }
   }
   
   /**
    * Inverse of pointOnCircle: within each quadrant the angle grows linearly with |dy|'s share of
    * |dx| + |dy|, e.g. (1, 1) gives 1920, (-1, 1) 5760, (-1, -1) 9600 and (1, -1) 13440. A zero
    * vector divides by zero, so the two positions must differ.
    */
   public static int angleFromVector(int dx, int dy)
   {
      return dx >= 0 ?
                dy >= 0 ?
                dy * 3840 / (dx + dy) :
                  (3840 * 3) + dx * 3840 / (dx - dy) :
                dy >= 0 ?
                  (3840 * 1) + dx * 3840 / (dx - dy) : (3840 * 3) -
                (dx * 3840 / (dx + dy));
   }
   
   /**
    * Walks the diamond |dx| + |dy| = 3840 linearly with angle (1920 gives (1920, 1920)). It then
    * divides by mag, the shifted square root also used for segment lengths, and multiplies by
    * radius, so all directions come out at a common length. angle must lie in 0..15359, since
    * outside that range dx and dy stay 0.
    */
   private static int[] pointOnCircle(int angle, int radius)
   {
      int dx = 0;
      int dy = 0;
      if (angle < 3840)
      {
         dx = (3840 * 1) - angle;
         dy = angle;
      }
      else if (angle < (3840 * 2))
      {
         dx = (3840 * 1) - angle;
         dy = (3840 * 2) - angle;
      }
      else if (angle < (3840 * 3))
      {
         dx = angle - (3840 * 3);
         dy = (3840 * 2) - angle;
      }
      else if (angle < (3840 * 4))
      {
         dx = angle - (3840 * 3);
         dy = angle - (3840 * 4);
      }
      int mag = PoolTable.integerSqrt(dx * dx + dy * dy >> 7);
      dx = dx * radius / mag;
      dy = dy * radius / mag;
      return new int[]{ dx, dy };
   }
}
