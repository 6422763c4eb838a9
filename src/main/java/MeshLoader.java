import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// Loads mesh data for a model from a resource
public final class MeshLoader {

    private short vertexCount;
    private short indexCount;
    private short[] vertexData;
    private short[] indexData;
    private short groupCount;
    private short totalFrames;
    private short[] groups;
    private short[] frameData;
    private short sequenceCount;
    private short[] sequences;
    private static Image[] images;

   
    /**
     * File layout: vertexCount, 6 shorts per vertex, groupCount, indexCount, then per group two
     * shorts and 4 * count indices; then sequenceCount, totalFrames, and per sequence three shorts
     * and 3 * count frame shorts. Any read failure is printed and leaves fields partly filled; the
     * stream is closed either way.
     */
    public final void load(String filename) {
        DataInputStream input = null;
        try {
            input = new DataInputStream(getClass().getResourceAsStream(filename));
            vertexCount = input.readShort();
         
            vertexData = new short[6 * vertexCount];
            for (int i = 0; i < vertexData.length; i++) {
                vertexData[i] = input.readShort();
            }
            
            groupCount = input.readShort();
          
            // Each group takes 3 slots; the third holds the group's start in indexData, filled in
            // below rather than read.
            groups = new short[3 * groupCount];
            indexCount = input.readShort();

            indexData = new short[4 * indexCount];
            short start = 0;
            for (int i = 0; i < groups.length; i+= 3) {
                groups[i] = input.readShort();
                groups[(i+1)] = input.readShort();
                groups[(i+2)] = start;
                // The count in the group's second slot is times 4 entries; if counts add up to
                // more than indexCount the write overflows and the load stops at the catch.
                for (int i1 = 0; i1 < (groups[(i+1)] << 2); i1++) {
                    indexData[(start + i1)] = input.readShort();
                }
                start += groups[(i+1)] << 2;
            }

            sequenceCount = input.readShort();
           
            sequences = new short[4 * sequenceCount];
            totalFrames = input.readShort();
           
            frameData = new short[3 * totalFrames];
            start = 0;
            for (int i = 0; i < sequences.length; i+= 4) {
                sequences[i] = input.readShort();
                sequences[(i+1)] = input.readShort();
                sequences[(i+2)] = input.readShort();
                // The fourth slot records where this sequence's frame data starts, which
                // getFrameDuration relies on.
                sequences[(i+3)] = start;
                for (int i1 = 0; i1 < sequences[(i+2)] * 3; i1++) {
                    frameData[(start + i1)] = input.readShort();
                }
                start += sequences[(i+2)] * 3;
            }

        } catch (Exception e) {
            System.out.println(e);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void clear() {
        vertexCount = 0;
        indexCount = 0;
        vertexData = null;
        indexData = null;
        groupCount = 0;
        totalFrames = 0;
        groups = null;
        frameData = null;
        sequenceCount = 0;
        sequences = null;
        // Arrays are dropped before the gc request so the memory can be reclaimed.
        System.gc();
    }

    public static void releaseImages() {
        images = null;
        Painter.collectGarbage();
    }

    /**
     * Sequences are 4 shorts wide, so sequence << 2 is the record start. Example: sequence 3 starts
     * at index 12.
     */
    public final short getSequenceWidth(int sequence) {
        return sequences[sequence << 2];
    }

    public final short getSequenceHeight(int sequence) {
        return sequences[(sequence << 2) + 1];
    }

    public final short getFrameCount(int sequence) {
        return sequences[(sequence << 2) + 2];
    }

    public final short getFrameDuration(int sequence, int frame) {
        // Returns the middle short of the frame's 3-short record, offset from the sequence's
        // stored start.
        return frameData[sequences[(sequence << 2) + 3] + frame * 3 + 1];
    }
}
