// Ball and cushion physics; balls and cushion segments are bucketed
// into horizontal bands by their y coordinate.
public class PoolTable {
    /**
     * Friction factors out of 128, indexed by squared speed / 51200; speeds past the last entry
     * use 123. Slower balls get smaller factors and lose more per tick, e.g. 111/128 keeps about
     * 87%.
     */
    public static final int[] frictionTable = new int[]{
        111, 121, 121, 122, 122
    };
    /**
     * Band i covers bandEdges[i] <= y < bandEdges[i+1]; seven edges give six bands, from 2048 to
     * 21760 units high.
     */
    public static final int[] bandEdges = new int[]{
        -12800, 1280, 3712, 5760, 7936, 16640, 38400
    };
    public static final int bandCount = bandEdges.length - 1;
    /**
     * Each row has a fixed capacity of 16; ballsPerBand counts the filled leading slots, and slots
     * past the count are kept null.
     */
    public static Body ballsByBand[][];
    public static Segment cushionsByBand[][];
    public static int ballsPerBand[];
    public static int tickCounter;
    public static int lastHitPair[];
    public static Body scratchBall;
    public static boolean collisionHappened;

    public static void initialize(Segment segments[]) {
        // One row more than bandCount: the upward transition in moveBalls writes to band + 1,
        // which for the top band is index bandCount.
        ballsByBand = new Body[bandCount + 1][];
        ballsPerBand = new int[bandCount + 1];
        for (int i = 0; i < ballsByBand.length; i++) {
            ballsByBand[i] = new Body[16];
            ballsPerBand[i] = 0;
        }
        cushionsByBand = buildCushionBands(segments);
        tickCounter = 0;
        lastHitPair = (new int[]{0, 0});
        // Reused by collideCushion for every end-point contact, which overwrites its fields each
        // time.
        scratchBall = new Body(0, 0, 0, 0, -1);
    }

    /**
     * Builds one exactly sized array per band with a counting pass, then a filling pass using the
     * same test. A segment spanning several bands is listed in each, so the two tests must stay
     * identical or the fill overruns or leaves nulls.
     */
    private static Segment[][] buildCushionBands(Segment segments[]) {
        Segment bands[][] = new Segment[bandCount][];
        for (int band = 0; band < bandCount; band++) {
            int yLow = bandEdges[band];
            int yHigh = bandEdges[band + 1];
            // first pass: count
            int count = 0;
            for (int i = 0; i < segments.length; i++) {
                if ((segments[i].y1 < yHigh && segments[i].y2 >= yLow) || (segments[i].y1 >= yLow && segments[i].y2 < yHigh)) {
                    count++;
                }
            }
            bands[band] = new Segment[count];
            // second pass: fill
            int index = 0;
            for (int i = 0; i < segments.length; i++) {
                if ((segments[i].y1 < yHigh && segments[i].y2 >= yLow) || (segments[i].y1 >= yLow && segments[i].y2 < yHigh)) {
                    bands[band][index++] = segments[i];
                }
            }
        }
        return bands;
    }

    // returns true if any existing ball lies within 1280 units of the given position
    public static boolean hasBallNear(int x, int y) {
        for (int b = 0; b < bandCount; b++) {
            for (int i = 0; i < ballsPerBand[b]; i++) {
                Body a = ballsByBand[b][i];
                int dx = a.originX - x;
                int dy = a.originY - y;
                // 1638400 is 1280 squared, so a distance of exactly 1280 counts as near. Every
                // band is searched, not just neighbours.
                if (dx * dx + dy * dy <= 1638400)
                    return true;
            }
        }
        return false;
    }

    /**
     * Any y below bandEdges[1] maps to band 0, even below bandEdges[0]; y at or above the last
     * edge maps to the top band. Example: y = 4000 lies in [3712, 5760) and gives band 2.
     */
    private static final int bandIndex(int yPos) {
        for (int i = 0; i < bandCount; i++) {
            if (yPos < bandEdges[i + 1])
                return i;
        }
        return bandCount - 1;
    }

    public static void addBall(Body body) {
        int band = bandIndex(body.originY);
        // Precondition: the band holds fewer than 16 balls, or the store throws
        // ArrayIndexOutOfBoundsException.
        ballsByBand[band][ballsPerBand[band]++] = body;
    }

    public static void removeBall(Body body) {
        for (int b = 0; b < bandCount; b++) {
            for (int i = 0; i < ballsPerBand[b]; i++) {
                if (ballsByBand[b][i] == body) {
                    // The last ball fills the hole, so order within a band is not kept. Only the
                    // first match is removed; an unlisted body changes nothing.
                    ballsByBand[b][i] = ballsByBand[b][--ballsPerBand[b]];
                    ballsByBand[b][ballsPerBand[b]] = null;
                    return;
                }
            }
        }
    }

    public static void clearBalls() {
        for (int b = 0; b < bandCount; b++) {
            for (int i = 0; i < ballsPerBand[b]; i++) {
                ballsByBand[b][i] = null;
            }
            ballsPerBand[b] = 0;
        }
    }

    /**
     * Advances every unpaused ball by one tick in multiplier sub-steps and returns whether any
     * ball touched a numbered ball (number >= 0). Bands run top down, so a ball that drops a band
     * is reached again later in the same call.
     */
    public static boolean moveBalls() {
        collisionHappened = false;
        int maxRadius = 1280;
        int collisionDistSq = 1638400;


        // iterate bands from the highest down
        for (int band = bandCount - 1; band >= 0; band--) {
            for (int bi = 0; bi < ballsPerBand[band]; bi++) {
                Body a = ballsByBand[band][bi];
                if (a.paused)
                    continue;


                // sub-step loop
                while (a.multiplier > 0) {
                    // timeStep × level is about 128, so a ball at level L moves about 1/L of its
                    // velocity per sub-step. Example: level 4 gives 32. Level must be at least 1.
                    int timeStep = 128 / a.level;  // 128 at level 1
                    int newBand = band;


                    // steer along the scripted path
                    if (a.path != null) {
                        // remaining distance to the path point
                        int remainX = a.path[1] - a.originX;
                        int remainY = a.path[2] - a.originY;
                        int steps;
                        // steps uses the axis with the larger remaining distance and is 128 times
                        // the sub-steps needed to reach the point. Example: remainX = 1280, deltaX
                        // = 10, timeStep = 128 moves 10 per sub-step, so steps = (1280<<14)/1280 =
                        // 16384 = 128 × 128. 99999 stands for never when that axis has no
                        // velocity.
                        if (remainX * remainX > remainY * remainY) {
                            steps = (a.deltaX == 0) ? 99999 : (remainX << 14) / (a.deltaX * timeStep);
                        } else {
                            steps = (a.deltaY == 0) ? 99999 : (remainY << 14) / (a.deltaY * timeStep);
                        }
                        // At most one sub-step left: snap and strike the target, or drop entries
                        // if the point is behind. A negative target id with 0 <= steps <= 128 is
                        // left as it is.
                        if (steps <= 128) {
                            int targetId = a.path[0];
                            if (targetId >= 0) {
                                a.originX = a.path[1];
                                a.originY = a.path[2];


                                // Searches bands within 1.5 radii (1920 units) of the point for
                                // the ball whose number equals the target id; setting snBand to
                                // snHigh before break ends both loops at the first match.
                                int snLow = bandIndex(a.originY - maxRadius * 3 / 2);
                                int snHigh = bandIndex(a.originY + maxRadius * 3 / 2);
                                Body snTarget = null;
                                for (int snBand = snLow; snBand <= snHigh; snBand++) {
                                    for (int ti = 0; ti < ballsPerBand[snBand]; ti++) {
                                        if (ballsByBand[snBand][ti].number == targetId) {
                                            snTarget = ballsByBand[snBand][ti];
                                            snBand = snHigh;
                                            break;
                                        }
                                    }
                                }


                                // a target no longer near the point can't be struck: drop the entry
                                if (snTarget == null) {
                                    a.dropFirstTriple();
                                } else {
                                    // attempt the hit (collideBalls drops the path entry when it reaches its target)
                                    collideBalls(a, snTarget);


                                    // nudge toward the target until it is set moving
                                    while (snTarget.paused) {
                                        a.originX -= (a.originX - snTarget.originX) / 10;
                                        a.originY -= (a.originY - snTarget.originY) / 10;
                                        collideBalls(a, snTarget);
                                    }
                                }
                            } else if (steps < 0) {
                                // passed the point: drop two path entries
                                a.dropFirstTriple();
                                a.dropFirstTriple();
                            }
                        } else {
                            // travel along the line
                            int dx = steps * a.deltaX * timeStep >> 14;
                            int dy = steps * a.deltaY * timeStep >> 14;
                            // off course: re-aim at the path point
                            if (((remainX - dx) * (remainX - dx) + (remainY - dy) * (remainY - dy)) / steps != 0) {
                                a.deltaX = (remainX << 14) / (steps * timeStep);
                                a.deltaY = (remainY << 14) / (steps * timeStep);
                            }
                        }
                    }


                    // >>7 removes the 128 in timeStep: deltaX = 400 at level 4 moves 400*32>>7 =
                    // 100.
                    a.originX += a.deltaX * timeStep >> 7;
                    a.originY += a.deltaY * timeStep >> 7;


                    // check for band transition
                    boolean bandChanged = false;
                    // A ball changes at most one band per sub-step. Going down, it joins the lower
                    // band, the last ball of this band fills its slot, and bi-- makes the next
                    // iteration visit that filler; the moved ball resumes when the outer loop
                    // reaches the lower band.
                    if (a.originY < bandEdges[band]) {
                        newBand = band - 1;
                        ballsByBand[newBand][ballsPerBand[newBand]++] = ballsByBand[band][bi];
                        ballsByBand[band][bi] = ballsByBand[band][--ballsPerBand[band]];
                        ballsByBand[band][ballsPerBand[band]] = null;
                        bi--;
                        bandChanged = true;
                    } else if (a.originY >= bandEdges[band + 1]) {
                        // The band above was already walked, so the loop jumps into it: band++ and
                        // bi = count - 2, which bi++ turns into the moved ball's slot. Revisiting
                        // the lower band afterwards reruns finished balls only with multiplier 0,
                        // so their sub-step loop does not run.
                        newBand = band + 1;
                        ballsByBand[newBand][ballsPerBand[newBand]++] = ballsByBand[band][bi];
                        ballsByBand[band][bi] = ballsByBand[band][--ballsPerBand[band]];
                        ballsByBand[band][ballsPerBand[band]] = null;
                        if (a.multiplier > 0) {
                            band++;
                            bi = ballsPerBand[band] - 2;
                        } else {
                            bi--;
                        }
                        bandChanged = true;
                    }


                    // ball-ball collisions within the (possibly new) band
                    for (int i = 0; i < ballsPerBand[newBand]; i++) {
                        Body b = ballsByBand[newBand][i];
                        if (b == a)
                            continue;
                        int ddx = a.originX - b.originX;
                        int ddy = a.originY - b.originY;
                        if (ddx * ddx + ddy * ddy < collisionDistSq) {
                            collideBalls(a, b);
                        }
                    }
                    // check adjacent bands for ball collisions when near boundaries
                    if (a.originY - maxRadius < bandEdges[newBand]) {
                        // close to lower boundary - check band below
                        for (int i = 0; i < ballsPerBand[newBand - 1]; i++) {
                            Body b = ballsByBand[newBand - 1][i];
                            int ddx = a.originX - b.originX;
                            int ddy = a.originY - b.originY;
                            if (ddx * ddx + ddy * ddy < collisionDistSq) {
                                collideBalls(a, b);
                            }
                        }
                    } else if (a.originY + maxRadius >= bandEdges[newBand + 1]) {
                        // close to upper boundary - check band above
                        for (int i = 0; i < ballsPerBand[newBand + 1]; i++) {
                            Body b = ballsByBand[newBand + 1][i];
                            int ddx = a.originX - b.originX;
                            int ddy = a.originY - b.originY;
                            if (ddx * ddx + ddy * ddy < collisionDistSq) {
                                collideBalls(a, b);
                            }
                        }
                    }


                    // cushion collisions in the (possibly new) band
                    for (int i = 0; i < cushionsByBand[newBand].length; i++) {
                        boolean found = true;
                        Segment seg = cushionsByBand[newBand][i];
                        // bounding box reject: no collision possible
                        if (a.originX < seg.x1) {
                            if (a.originX + a.radius < ((seg.x1 < seg.x2) ? seg.x1 : seg.x2)) {
                                found = false;
                            }
                        } else {
                            if (a.originX - a.radius > ((seg.x1 > seg.x2) ? seg.x1 : seg.x2)) {
                                found = false;
                            }
                        }
                        if (found) {
                            if (a.originY < seg.y1) {
                                if (a.originY + a.radius < ((seg.y1 < seg.y2) ? seg.y1 : seg.y2)) {
                                    found = false;
                                }
                            } else if (a.originY - a.radius > ((seg.y1 > seg.y2) ? seg.y1 : seg.y2)) {
                                found = false;
                            }
                        }
                        if (found) {
                            collideCushion(a, cushionsByBand[newBand][i]);
                        }
                    }


                    // speed-dependent friction, applied once per tick
                    if (a.multiplier-- == a.level) {
                        // Example: velocity (300, 0) gives 90000/51200 = 1, factor 121.
                        int speedIdx = (a.deltaX * a.deltaX + a.deltaY * a.deltaY) / 51200;
                        int friction = speedIdx < frictionTable.length ? frictionTable[speedIdx] : 123;
                        // round negative components toward zero
                        if (a.deltaX < 0)
                            a.deltaX++;
                        if (a.deltaY < 0)
                            a.deltaY++;
                        // scale by friction/128
                        a.deltaX = a.deltaX * friction >> 7;
                        a.deltaY = a.deltaY * friction >> 7;
                        // ball has stopped
                        if (a.deltaX == 0 && a.deltaY == 0) {
                            a.paused = true;
                            // Zeroing multiplier ends the sub-step loop for this tick.
                            a.multiplier = 0;
                        }
                    }

                    // After a transition, slot bi of this band no longer holds a, so the sub-step
                    // loop must not continue here.
                    if (bandChanged) break;

                }
            }
        }


        return collisionHappened;
    }


    // integer square root of (root * 128)
    public static final int integerSqrt(int root) {
        // Result is floor(sqrt(root × 128)), e.g. root = 2 gives 16. root must be below 2^24 for
        // the shift to fit; bits are tried from 32768 down, so results stay below 65536.
        root <<= 7;
        int sqrt = 0;
        int power = 32768;
        do {
            // try bit
            sqrt ^= power;
            // undo it if the square overshoots
            if (sqrt * sqrt > root) sqrt ^= power;
            // shift down to next power of two
            power >>= 1;
        } while (power > 0);
        return sqrt;
    }

    /**
     * When limits overlap: unpauses both, separates them and, unless a path rule returns early,
     * exchanges normal components at 119/128 and keeps tangents at 126/128. A b with active false
     * is fixed and only a bounces.
     */
    private static final void collideBalls(Body a, Body b) {
        // 1/ check overlap
        int deltaX = a.originX - b.originX;
        int deltaY = a.originY - b.originY;
        int dL = a.radius + b.radius;
        if (deltaX * deltaX + deltaY * deltaY >= dL * dL) return;


        // squared distances scaled down by 128
        int tng = dL * dL >> 7;
        int ssq = deltaX * deltaX + deltaY * deltaY >> 7;
        int m; // pythagorean distance
        m = integerSqrt(ssq);
        // Coincident centres give no normal direction and would divide by zero.
        if (m == 0) return;
        // Unit normal from b to a scaled by 128: a lying 300 to the right of b gives (128, 0).
        int nx = deltaX * 128 / m;
        int ny = deltaY * 128 / m;


        if ((ssq < tng) && (m < dL)) {
            // remove paused flag
            a.paused = false;
            b.paused = false;


            // work out normal and tangent components of dx
            // normal is (nx,ny)
            // tangent is (-ny,nx)
            int arn = a.deltaX * nx + a.deltaY * ny >> 7;
            int brn = b.deltaX * nx + b.deltaY * ny >> 7;
            int atn = a.deltaX * -ny + a.deltaY * nx >> 7;
            int btn = b.deltaX * -ny + b.deltaY * nx >> 7;


            // push the faster ball out of the overlap
            if (a.deltaX * a.deltaX + a.deltaY * a.deltaY > b.deltaX * b.deltaX + b.deltaY * b.deltaY) {
                // Moves the overlap plus 2 units, along +n for a or -n for b, so the pair ends
                // just apart.
                a.originX += nx * ((dL - m) + 2) >> 7;
                a.originY += ny * ((dL - m) + 2) >> 7;
            } else {
                b.originX += -nx * ((dL - m) + 2) >> 7;
                b.originY += -ny * ((dL - m) + 2) >> 7;
            }


            // a ball following a path drops the entry once it reaches its target
            if (a.path != null) {
                if (a.path[0] == b.number) {
                    a.dropFirstTriple();
                } else if (b.number >= 0) {
                    return;
                }
            } else if (b.path != null) {
                if (b.path[0] == a.number) {
                    b.dropFirstTriple();
                } else if (a.number >= 0) {
                    return;
                }
            }


            // a numbered ball was touched
            if (b.number >= 0) {
                // Negative depths, such as cushion ends (-5) and prediction bodies (-1, -2), never
                // set it.
                collisionHappened = true;
            }


            // balls moving apart: no bounce
            if (arn > brn) return;


            // restitution on the normal components
            int brnn = 119 * brn >> 7;
            int arnn = 119 * arn >> 7;


            // loss on the tangential components
            int atna = 126 * atn >> 7;
            int btna = 126 * btn >> 7;


            if (b.active) {
                a.deltaX = brnn * nx + atna * -ny >> 7;
                a.deltaY = brnn * ny + atna * nx >> 7;
                // increment level and frame multiplier if speed has reached a new threshold upwards
                int hitLevel = a.speedLevel();
                int hitBonus = hitLevel - a.level;
                if (hitBonus > 0) {
                    a.level += hitBonus;
                    a.multiplier += hitBonus;
                }


                b.deltaX = arnn * nx + btna * -ny >> 7;
                b.deltaY = arnn * ny + btna * nx >> 7;
                // increment level and frame multiplier if speed has reached a new threshold upwards
                hitLevel = b.speedLevel();
                hitBonus = hitLevel - b.level;
                if (hitBonus > 0) {
                    b.level += hitBonus;
                    b.multiplier += hitBonus;
                }


                // remember the first ball the cue ball strikes
                if (Body.firstHit == -1) {
                    // last cue ball shot has not struck yet
                    if (a.number == 0 && b.number > 0) {
                        Body.firstHit = b.number;
                        Body.firstHitY = b.originY;
                    } else if (b.number == 0 && a.number > 0) {
                        Body.firstHit = a.number;
                        Body.firstHitY = a.originY;
                    }
                }
                // followedBall passes along contacts: when the ball with that number touches another,
                // followedBall becomes the other's number. A negative followedBall is left alone.
                if (Body.followedBall >= 0) {
                    if (Body.followedBall == a.number) {
                        Body.followedBall = b.number;
                    } else if (Body.followedBall == b.number) {
                        Body.followedBall = a.number;
                    }
                }
            } else {
                // b is fixed (a cushion end point)
                a.deltaX = -arnn * nx + atna * -ny >> 7;
                a.deltaY = -arnn * ny + atna * nx >> 7;
            }
        }
    }


    /**
     * Bounces a off l when within radius of its line and between its ends; just before the x1 end,
     * or past x2 for number -5, it bounces off that end point as a fixed zero-radius ball.
     */
    private static final void collideCushion(Body a, Segment l) {
        int tg = l.y2 - l.y1;
        int tn = l.x2 - l.x1;


        // unit tangent (tx, ty) and normal (nx, ny), scaled by 128
        int tx = tn * 128 / l.length;
        int ty = tg * 128 / l.length;
        int nx = -ty;
        int ny = tx;


        // distance from the line
        int d = nx * (a.originX - l.x1) + ny * (a.originY - l.y1);
        d >>= 7;
        // too far from the cushion line
        if (d > a.radius) return;


        // position along the segment
        int na = tx * (a.originX - l.x1) + ty * (a.originY - l.y1);
        na >>= 7;
        // The centre projects onto the segment.
        boolean onLine = 0 <= na && na < l.length;
        if (onLine) {
            // remove paused flag
            a.paused = false;


            // split ball velocity into n and t
            int arn = nx * a.deltaX + tx * a.deltaY >> 7;
            int atn = tx * a.deltaX + ty * a.deltaY >> 7;


            // move ball to the surface
            d = a.radius - d;
            a.originX += d * nx >> 7;
            a.originY += d * tx >> 7;


            if (l.pocket) a.inPocket = true;


            // moving into the cushion: bounce
            if (arn < 0) {
                // Keeps about 81% of both components.
                arn = 104 * arn >> 7;
                atn = 104 * atn >> 7;


                // cue ball: apply the remaining spin along the cushion
                if (a.number == 0 && Body.sideSpin != 0) {
                    atn -= Body.sideSpin;
                    Body.sideSpin = Body.sideSpin * 2 / 3;
                }


                // back to x/y velocity
                a.deltaX = ((-arn * nx) + (atn * tx)) >> 7;
                a.deltaY = ((-arn * tx) + (atn * ty)) >> 7;
            }


            // a path entry aimed at a cushion is done
            if (a.path != null && a.path[0] == -1) {
                a.dropFirstTriple();
            }
        } else {
            // past an end of the segment: collide with the end point
            onLine = -a.radius < na && na < 0;
            boolean onLine2 = false;
            if (a.number == -5) {
                // Only prediction balls test the x2 end.
                onLine2 = l.length < na && na < l.length + a.radius;
            }


            if (onLine) {
                // Radius 0 makes the contact distance a.radius alone, and active false takes the
                // fixed-point branch; number -5 keeps the flag unset.
                scratchBall.init(l.x1, l.y1, 0, 0, -5);
                scratchBall.radius = 0;
                scratchBall.active = false;
                int atav = a.deltaY;
                collideBalls(a, scratchBall);


                // A changed deltaY shows a bounce happened, finishing a path entry aimed at a
                // cushion (-1).
                if (a.path != null && a.path[0] == -1 && a.deltaY != atav) {
                    a.dropFirstTriple();
                }
            } else if (onLine2) {
                scratchBall.init(l.x2, l.y2, 0, 0, -5);
                scratchBall.radius = 0;
                scratchBall.active = false;
                int atav = a.deltaY;
                collideBalls(a, scratchBall);


                if (a.path != null && a.path[0] == -1 && a.deltaY != atav) {
                    a.dropFirstTriple();
                }
            }
        }
    }

    /**
     * Returns the nearest hit along (dx, dy) or null if none. Element 0 holds the cue ball's number
     * for a ball hit and -1 or -2 for a cushion hit, whose data sit in elements 5 to 9.
     */
    public static int[] predictShot(Body cueBall, int dx, int dy) {
        int maxRadius = 1280;
        // 1280 squared / 128 = 12800, pre-scaled for the discriminant.
        int maxRadiusSq = maxRadius * maxRadius >> 7;
        int bestTime = Integer.MAX_VALUE;
        int[] bestResult = null;


        // Depths -1 and -2 keep these test collisions from setting collisionHappened or the
        // cue-ball records in Body.
        Body virtual = new Body(cueBall.originX, cueBall.originY, 0, 0, -1);
        Body hit = new Body(0, 0, 0, 0, -2);


        // 2 optimizations:
        // Branched ranges over circle-facing bands
        // Early terminate based on distance when hit found
        // determine scan range and direction
        int scanDir, range1, range2;
        // dy of 0 scans downward. Scanning starts one radius behind the cue ball; range2 is
        // exclusive.
        if (dy > 0) {
            // shooting toward higher y, scan bands upward
            scanDir = 1;
            range1 = bandIndex(cueBall.originY - maxRadius);
            range2 = bandCount;
        } else {
            // shooting toward lower y, scan bands downward
            scanDir = -1;
            range1 = bandIndex(cueBall.originY + maxRadius);
            range2 = -1;
        }


        // ball collision prediction
        for (int band = range1; band != range2; band += scanDir) {
            for (int bi = 0; bi < ballsPerBand[band]; bi++) {
                Body b = ballsByBand[band][bi];
                if (b.number == cueBall.number)
                    continue;


                // line-circle intersection t = line position
                int aox = cueBall.originX - b.originX;
                int aoy = cueBall.originY - b.originY;
                // With a = |d|²/128 and b2 = cross/128, cd = (r²|d|² - cross²)/2^21; splitting
                // b2's shift into 3 and 4 keeps its square in int range. Negative cd means a miss,
                // and so does a of 0: a direction under about 11 units can hit nothing.
                int a = (dx * dx + dy * dy) >> 7;
                int b2 = (aoy * dx - aox * dy) >> 7;
                int cd = ((maxRadiusSq * a) >> 7) - ((b2 >> 3) * (b2 >> 4));

                int t;
                if (cd >= 0 && a != 0) {
                    int bo = (dx * aox + dy * aoy);
                    // integerSqrt's ×128 plus <<7 give sqrt(r²|d|² - cross²); then t × (dx, dy) >>
                    // 7 is the displacement to contact.
                    int root = integerSqrt(cd) << 7;


                    int t1 = (-bo + root) / a;
                    int t2 = (-bo - root) / a;


                    // choose nearest non-negative t to find first encountered
                    if (t1 * t2 < 0) {
                        t = 0;
                        if (bo < 0) t = 0;     // approaching
                        else t = -1;    // separating
                    } else if (t1 * t2 == 0) {
                        t = t1 < t2 ? t1 : t2;
                    } else if (0 < t1 && 0 < t2) {
                        t = t2 < t1 ? t2 : t1;
                    } else {
                        t = t1;
                    }
                    // check distance terminate requirement
                    if (t >= 0 && t < bestTime) {
                        // contact point, pulled 1/20 toward the struck ball
                        int hitX = cueBall.originX + (t * dx >> 7);
                        hitX += (b.originX - hitX) / 20;
                        int hitY = cueBall.originY + (t * dy >> 7);
                        hitY += (b.originY - hitY) / 20;
                        // test the contact with a virtual collision
                        virtual.init(hitX, hitY, dx, dy, -1);
                        hit.init(b.originX, b.originY, 0, 0, -2);
                        // collideBalls clears paused only on overlap, so !hit.paused confirms
                        // contact.
                        hit.paused = true;
                        collideBalls(virtual, hit);
                        if (!hit.paused) {

                            // this is new best path; store hit results
                            bestTime = t;
                            bestResult = new int[]{
                                    cueBall.number,    // cue ball id
                                    hitX, // cue ball x @ hit
                                    hitY, // cue ball y @ hit
                                    virtual.deltaX,      // cue ball velocity after hit
                                    virtual.deltaY, //
                                    b.number,      // struck ball id
                                    b.originX,   // struck ball x @ hit
                                    b.originY,   // struck ball y @ hit
                                    hit.deltaX,      // struck ball x velocity after hit
                                    hit.deltaY, // struck ball y velocity after hit
                            };


                            // Later hits must be nearer, so the scan stops one band past the band
                            // of hitY plus radius; range2 only ever shrinks.
                            if (scanDir == 1) {
                                int far = bandIndex(hitY + maxRadius) + 1;
                                if (band < far && far < range2) {
                                    range2 = far;
                                }
                            } else {
                                int near = bandIndex(hitY - maxRadius) - 1;
                                if (range2 < near && near < band) {
                                    range2 = near;
                                }
                            }
                        }
                    }
                }
            }
            for (int ci = 0; ci < cushionsByBand[band].length; ci++) {
                Segment seg = cushionsByBand[band][ci];
                int segDx = seg.x2 - seg.x1;
                int segDy = seg.y2 - seg.y1;
                int tx = (segDx << 7) / seg.length;
                int ty = (segDy << 7) / seg.length;
                // Normal (ty, -tx), flipped so d >= 0 on the cue ball's side.
                int nx = ty;
                int ny = -tx;


                // find closest surface
                int t;
                int d = nx * (cueBall.originX - seg.x1) + ny * (cueBall.originY - seg.y1);
                if (d < 0) {
                    nx = -nx;
                    ny = -ny;
                    d = -d;
                }
                int n = (dx * nx + dy * ny) >> 7;
                // Negative n means moving toward the line; the clamp gives t = 0 when already
                // within 640.
                if (n < 0) {
                    // distance is scaled by 128; stop 640 units short of the line
                    if (d < 81920) {
                        d = 81920;
                    }
                    t = (d - 81920) / -n;
                    if (t >= 0 && t < bestTime) {
                        int hitX = cueBall.originX + ((dx * t) >> 7);
                        int hitY = cueBall.originY + ((dy * t) >> 7);
                        int l = (tx * (hitX - seg.x1) + ty * (hitY - seg.y1)) >> 7;
                        // Accepts contacts up to 640 units beyond either end.
                        if (l >= -5 * 128 && l < seg.length + 5 * 128) {


                            // nudge attempts before giving up
                            int maxBounces = 8;


                            int bounces = 0;
                            // Depth -5 enables end-point tests at both ends and skips spin.
                            Body ball = new Body(hitX, hitY, dx, dy, -5);
                            collideCushion(ball, seg);
                            // Nudges by 1/16 of the velocity until the bounce shows; the hit
                            // counts only if velocity changed within 8 nudges (bounces <= 8).
                            while (ball.deltaX == dx && ball.deltaY == dy && bounces++ <= maxBounces) {
                                ball.originX += dx / 16;
                                ball.originY += dy / 16;
                                collideCushion(ball, seg);
                            }


                            if (bounces <= maxBounces) {
                                // this is new best path; store hit results
                                bestTime = t;
                                int bac = ball.deltaX;
                                int bxc = ball.deltaY;
                                bestResult = new int[]{
                                        (seg.pocket ? -2 : -1),    // cushion marker
                                        0, // unused
                                        0, // unused
                                        0,      // unused
                                        0, //
                                        cueBall.number,      // cue ball id
                                        hitX,   // cue ball x @ hit
                                        hitY,   // cue ball y @ hit
                                        bac,      // x velocity after the bounce
                                        bxc, // y velocity after the bounce
                                };


                                if (scanDir == 1) {
                                    int far = bandIndex(hitY + maxRadius) + 1;
                                    if (band < far && far < range2) {
                                        range2 = far;
                                    }
                                } else {
                                    int near = bandIndex(hitY - maxRadius) - 1;
                                    if (range2 < near && near < band) {
                                        range2 = near;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return bestResult;
    }
}
