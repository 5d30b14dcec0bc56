/*
 * Holds one loaded track as parallel static arrays indexed by point. allocate must run first to
 * create room for 450 points; loadTrack then fills them from a resource and sets the theme and
 * level. findSegment uses checkCrossing and getPosition to locate the segment holding a point,
 * while isSpecial, getAngle and getSegmentDelta read single points and return fixed defaults
 * outside the route. getPosition extends the route beyond both ends in 4096-unit steps, and all
 * state, including the outPos scratch array, is static and shared.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PathData
{

    /**
     * -1 means no track is loaded; reset restores it.
     */
    static int loadedSegments = -1;
    static int segmentTotal;
    
    static int pointCount;

    //(x, y) in route units. 4096 unit = 1 segment.
    static int[]  xs;
    static int[]  ys;

    /**
     * Per-point heading in degrees; point 0 always gets 0.
     */
    static int[]  angles;
    //In pixels.
    static int[]  screenX;
    static int[]  screenY;
    /**
     * Screen points offset from each point by MathUtil.sin of its angle and of angle + 90, with 20
     * as the second argument.
     */
    static int[]  boundX;
    static int[]  boundY;
    /**
     * Low byte holds the point's kind (0, 2 or 3); the code byte shifted right by 2 is stored from
     * bit 16 up.
     */
    static int[]  flags;

    static int scrollPos;
    static int extraCount;

    /**
     * Scratch output for getPosition inside checkCrossing; shared, so calls must not overlap.
     */
    private static int[] outPos = new int[2];

    /**
     * Must run before loadTrack, which writes pointCount entries into these arrays.
     */
    static final void allocate()
    {
        int len = 450;

        xs = new int[len];
        ys = new int[len];
        
        screenX = new int[len];
        screenY = new int[len];

        angles = new int[len];

        flags = new int[len];
        
        boundX = new int[len];
        boundY = new int[len];
    }
    
    static final boolean loadTrack(int levelId)
    {
        // Running totals, because each point stores a delta from the previous one.
        int x = 0;
        int y = 0;

        DataInputStream input = null;

        try
        {
            input = ImageBank.openResource(66);

            pointCount = input.readInt();

            for (int i = 0; i < pointCount; i++)
            {
                if (i != 0)
                {
                    // Point 0 has no angle in the stream.
                    angles[i] = input.readShort();
                }
                else
                    angles[i] = 0;

                // Long points carry 16 bit deltas and a code byte, short ones 8 bit deltas
                if (input.readBoolean())
                {
                    x = x + input.readShort();
                    y = y + input.readShort();
                    byte code = input.readByte();
                    //bgbit
                    int bgbit = (code & 2) == 2 ? 2 : 0;
                    //obsbit
                    int obsbit = (code & 1) == 1 ? 3 : bgbit;
                    // Kind is 3 when bit 0 of code is set, else 2 when bit 1 is set, else 0; e.g.
                    // code 6 gives kind 2 plus 1 << 16, so flags 65538 and isSpecial is true,
                    // while code 7 gives kind 3.
                    flags[i] = obsbit | (code >> 2) << 16;
                }
                else
                {
                    // Short points carry no code byte, so their flags are 0.
                    x = x + input.readByte();
                    y = y + input.readByte();
                    flags[i] = 0;
                }
                
                int sx = Units.intToFixed(x);
                // Y is flipped against the screen height, so a larger track y sits higher on
                // screen.
                int sy = Units.intToFixed(GameMIDlet.screenHeight - y);
                
                xs[i] = sx;
                ys[i] = sy;
                
                screenX[i] = Units.fixedToInt(sx);
                screenY[i] = Units.fixedToInt(sy);
                
                int angle = angles[i];
                int offsetX = MathUtil.sin((angle), 20);
                int offsetY = MathUtil.sin((angle + 90), 20);
                boundX[i] = screenX[i] + offsetX;
                boundY[i] = screenY[i] + offsetY;
            }
        }

        catch (IOException exception)
        {
          // On a read error the theme and level are not set and loadedSegments keeps its value;
          // the finally block still closes the stream.
          return false;
        }

        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                    // The shared ImageBank streams are closed too, but only when the stream was
                    // opened.
                    ImageBank.closeStreams();
                }
                catch (IOException ioException) {}
            }
        }

        loadedSegments = segmentTotal;
        // e.g. segmentTotal 12 gives scale 2, which is passed to both the theme and the level.
        int scale = loadedSegments / 5;

        Units.setTheme(scale);
        DCLoop.playLevel(scale);

        return true;
    }
    
    static final void reset()
    {
        // The arrays are kept; only the count and the loaded marker are cleared.
        loadedSegments = -1;
        pointCount = 0;
    }

    /**
     * Is the current segment in the "special" state?
     *
     * @param i_iSeg segment index
     * @return True if the current segment is in the "special" state, otherwise false.
     */
    static final boolean isSpecial(int i_iSeg)
    {
        if (i_iSeg < 0 || i_iSeg >= pointCount)
            return false;

        // Only kind 2 counts; kind 3 also had bit 1 in its code but is not special.
        if ((flags[i_iSeg] & 0xff) == 2)
                return true;

        return false;
    }
    
    static final int getAngle(int index)
    {
        if (index < 0 || index >= pointCount)
            return 0;

        return angles[index];
    }

    static final void getPosition(int i_iSeg, int[] io_piPos)
    {
        //Inside of the route
        if (i_iSeg >= 0 && i_iSeg < pointCount)
        {
            io_piPos[0] = xs[i_iSeg];
            io_piPos[1] = ys[i_iSeg];
        }
        else if (i_iSeg < 0)
        {
            // Before the route start, x falls with distance in 4096-unit segments at the first
            // point's height.
            io_piPos[0] = 4096 * i_iSeg;
            io_piPos[1] = ys[0];
        }
        else if (i_iSeg >= pointCount)
        {
            // Past the end, x restarts from 0 and grows 4096 per segment, e.g. pointCount + 2
            // gives 8192, at the last point's height.
            i_iSeg = i_iSeg - pointCount;
            io_piPos[0] = 4096 * i_iSeg;
            io_piPos[1] = ys[pointCount - 1];
        }
        else
        {
            io_piPos[0] = xs[i_iSeg];
            io_piPos[1] = ys[i_iSeg];
        }
    }

    private static final boolean checkCrossing(int seg, int x, int y)
    {
        // Tests the boundary at the next point, which ends segment seg.
        seg++;

        int angle = 0;

        if (seg >= 0 && seg < pointCount)
            angle = angles[seg];

        getPosition(seg, outPos);

        // The boundary direction comes from the next point's angle shifted by 180 and 90 degrees
        // at magnitude 4096, and segmentCrosses is given it together with that point and (x, y).
        if (MathUtil.segmentCrosses (MathUtil.sin(angle + 180, 4096), -MathUtil.sin(angle + 90, 4096), outPos[0],
        outPos[1], x, y))
            return true;

        // When the heading is within 0 to 90 or 270 to 360 degrees, being at or beyond the point's
        // x also counts as crossed.
        if ((angle >= 0 && angle <= 90) ||
            (angle >= 270 && angle <= 360))
        {
            if (x >= outPos[0])
                return true;
        }

        return false;
    }

    /**
     * Starting from segStart, if that segment's end boundary is already crossed it walks forward
     * to the first segment whose end is not, returning pointCount + 1000 past the route; otherwise
     * it walks back to the first crossed boundary and returns the segment after it, or 0. e.g.
     * from 5 with boundary 3 crossed and 4 and 5 not, it returns 4.
     */
    static final int findSegment(int segStart, int x, int y)
    {
        if (segStart >= pointCount)
        {
            // Indices already past the route are returned unchanged.
            return segStart;
        }
        else
        {
            if (checkCrossing(segStart, x, y))
            {
                while(true)
                {
                    ++segStart;
                    
                    if (segStart >= pointCount)
                        return pointCount + 1000;

                    if (checkCrossing(segStart, x, y) == false) break;
                }


                return segStart;
            }

            while(true)
            {
                --segStart;

                // Clamped at 0 once segment 0 has been checked too.
                if (segStart < 0)
                    return 0;

                if (checkCrossing(segStart, x, y)) break;
            }

            ++segStart;
        }

        return segStart;
    }
    
    /**
     * Stores the step from point i to point i + 1 in route units.
     */
    static final void getSegmentDelta(int i, int[] io_piDelta)
    {
        // Out of range, and from the last point on, a flat one-segment step is returned.
        if (i <= 0 || i >= pointCount - 1)
        {
            io_piDelta[0] = 4096;
            io_piDelta[1] = 0;

            return;
        }
        
        io_piDelta[0] = xs[i + 1] - xs[i];
        io_piDelta[1] = ys[i + 1] - ys[i];
    }
    
}
