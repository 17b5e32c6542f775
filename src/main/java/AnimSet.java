import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation set, read from /aN.txt; its sheet /aN.png is loaded when first drawn and
 * released by reset. A frame is two shorts in frameData: its duration in bits 10-14 and the
 * index of its pair of boxes (body, attack) in boxes.
 */
public final class AnimSet {
    /**
     * Each state's offset into frameData, in shorts, so twice its first frame's number.
     */
    public short[] stateIndex;
    public byte[] frameCounts;
    public short[] frameData;
    public byte[] motionData;
    public byte[] motionIndex;
    public short[][] boxes;
    public int id;
    public Image image;

    /**
     * The file holds the state count and the number of states it lists, then for each listed
     * state: its number, frame count and motion (velX velY accX accY), and a line a frame:
     * duration, body box, attack box. States it does not list play the first one listed.
     */
    public AnimSet(int id, InputStream in) throws IOException {
        this.id = id;
        int stateCount = Game.readInt(in);
        int listed = Game.readInt(in);
        stateIndex = new short[stateCount];
        frameCounts = new byte[stateCount];
        motionIndex = new byte[stateCount];
        motionData = new byte[listed * 5];
        // Room for 1024 frames here, but allBoxes takes two entries a frame, so a set holds at
        // most 512 frames before an index goes out of range.
        short[] frames = new short[2048];
        short[][] allBoxes = new short[1024][];
        int frameCount = 0;
        for (int entry = 0; entry < listed; entry++) {
            int state = Game.readInt(in);
            int count = Game.readInt(in);
            // Stored doubled because each frame takes two shorts; a state whose first frame is
            // frame 5 stores 10.
            stateIndex[state] = (short) (frameCount << 1);
            frameCounts[state] = (byte) count;
            // Unlisted states keep index 0, the first listed entry's motion. The fifth byte of
            // each entry is never filled and stays 0.
            motionIndex[state] = (byte) entry;
            for (int i = 0; i < 4; i++) {
                motionData[entry * 5 + i] = (byte) Game.readInt(in);
            }
            for (int f = 0; f < count; f++, frameCount++) {
                // Duration goes into bits 10 up; 31 gives 31744, while 32 or more overflows the
                // short and goes negative.
                frames[frameCount << 1] = (short) (Game.readInt(in) << 10);
                // The frame's own number, which getFrameBox doubles to reach its body and attack
                // boxes.
                frames[(frameCount << 1) + 1] = (short) frameCount;
                for (int type = 0; type < 2; type++) {
                    short[] box = allBoxes[(frameCount << 1) + type] = new short[4];
                    for (int i = 0; i < 4; i++) {
                        box[i] = (short) Game.readInt(in);
                    }
                }
            }
            // The first listed state is copied into every state, and later entries then overwrite
            // their own; this is how unlisted states play the first one.
            if (entry == 0) {
                for (int other = 0; other < stateCount; other++) {
                    stateIndex[other] = stateIndex[state];
                    frameCounts[other] = (byte) count;
                }
            }
        }
        frameData = new short[frameCount << 1];
        System.arraycopy(frames, 0, frameData, 0, frameData.length);
        boxes = new short[frameCount << 1][];
        System.arraycopy(allBoxes, 0, boxes, 0, boxes.length);
    }

    // type 1 the body box, 2 the attack box: left, top, right, bottom from the feet
    public short[] getFrameBox(int type, int state, int frame) {
        // Type 1 picks the even (body) entry and type 2 the odd (attack) one. The frame is not
        // checked against frameCounts.
        return boxes[(frameData[stateIndex[state] + (frame << 1) + 1] << 1) + type - 1];
    }

    // fills the frame's body box with the sheet, mirrored about x when the actor faces left
    public void draw(Graphics g, int state, int frame, int x, int y, boolean mirrored) {
        if (image == null) {
            image = Game.loadImage("/a" + id + ".png");
        }
        short[] box = getFrameBox(1, state, frame);
        // The box 10..30 at x 100 has its left edge at 110, or at 70 when mirrored.
        int left = x + (mirrored ? -box[2] : box[0]);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect only narrows the current clip, so just the box's area of the sheet shows. The
        // sheet's top-left corner lands on the box's top-left.
        g.clipRect(left, y + box[1], box[2] - box[0], box[3] - box[1]);
        g.drawImage(image, left, y + box[1], Graphics.TOP | Graphics.LEFT);
        // Puts back the clip saved above, since clipRect alone could only have narrowed it
        // further.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Drops the sheet; the next draw loads it again.
     */
    public void reset() {
        image = null;
    }
}
