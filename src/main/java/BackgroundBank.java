/*
 * An animation bank: the frames of one sprite layer, read from a /res/bp record:
 * flags (bit n: a frame for action n), frameIds[8], frame count, then per frame:
 * duration (4 ms units, 0 or less: still), steps, limit, loops (0/1), has extra (0/1),
 * and per step: image offset, x offset, y offset (and extra x, extra y when it has extra).
 */
public final class BackgroundBank {
    public byte flags;
    public byte[] frameIds = new byte[8];
    public byte[] durations;
    public byte[] repeats;
    public byte[] limits;
    public int holdMask;
    public byte[][] imageOffsets;
    public byte[][] xOffsets;
    public byte[][] yOffsets;
    public byte[][] extraX;
    public byte[][] extraY;

    public BackgroundBank(ResourceReader reader, int index) {
        byte[] data = reader.loadRecord(index);
        int pos = 0;
        this.flags = data[pos++];
        for (int action = 0; action < 8; action++) {
            this.frameIds[action] = data[pos++];
        }
        int frameCount = data[pos++];
        this.durations = new byte[frameCount];
        this.repeats = new byte[frameCount];
        this.limits = new byte[frameCount];
        this.imageOffsets = new byte[frameCount][];
        this.xOffsets = new byte[frameCount][];
        this.yOffsets = new byte[frameCount][];
        this.extraX = new byte[frameCount][];
        this.extraY = new byte[frameCount][];
        for (int frame = 0; frame < frameCount; frame++) {
            this.durations[frame] = data[pos++];
            byte steps = this.repeats[frame] = data[pos++];
            this.limits[frame] = data[pos++];
            if (data[pos++] != 0) {
                this.holdMask |= 1 << frame;
            }
            boolean extra = data[pos++] != 0;
            this.imageOffsets[frame] = new byte[steps];
            this.xOffsets[frame] = new byte[steps];
            this.yOffsets[frame] = new byte[steps];
            if (extra) {
                this.extraX[frame] = new byte[steps];
                this.extraY[frame] = new byte[steps];
            }
            for (int step = 0; step < steps; step++) {
                this.imageOffsets[frame][step] = data[pos++];
                this.xOffsets[frame][step] = data[pos++];
                this.yOffsets[frame][step] = data[pos++];
                if (extra) {
                    this.extraX[frame][step] = data[pos++];
                    this.extraY[frame][step] = data[pos++];
                }
            }
        }
    }
}
