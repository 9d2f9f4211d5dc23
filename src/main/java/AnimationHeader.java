public final class AnimationHeader {
    public static GameScreen gameEngine;

    public byte kind;
    public byte group;
    public byte layer;
    public int pitch;
    public byte speed;
    public short duration;
    public byte baseTile;
    public boolean visible;
    public byte hitBox;
    public byte frames;
    public byte anchorX;
    public byte anchorY;
    public byte count;
    public byte[] tileIds;
    public byte[] offsets;

    public AnimationHeader(ResourceReader reader, int index) {
        byte[] data = reader.loadRecord(index);
        int pos = 0;
        byte value;

        kind = data[pos++];
        group = data[pos++];
        layer = data[pos++];

        pitch = data[pos++] << 2;

        speed = data[pos++];

        value = data[pos++];
        duration = (short) (value & 255);

        baseTile = data[pos++];
        hitBox = data[pos++];
        frames = data[pos++];
        anchorX = data[pos++];
        anchorY = data[pos++];
        count = data[pos++];

        tileIds = new byte[count];
        offsets = new byte[count];

        for (int i = 0; i < count; i++) {
            tileIds[i] = data[pos++];
           
            offsets[i] = data[pos++];
            pos++;
        }
    }

    public void flagTiles() {
        BackgroundBank c;

        for (int k = count - 1; k >= 0; --k) {
            c = gameEngine.backgroundBanks[tileIds[k]];
            for (int i = c.imageOffsets.length - 1; i >= 0; i--) {
                for (int j = c.repeats[i] - 1; j >= 0; j--) {
                    byte value = c.imageOffsets[i][j];
                    int index;
                    if (value < 0) {
                        index = -value;
                    } else {
                        index = (offsets[k] & 255) + value;
                    }
                    gameEngine.spriteImageUsed[index] = true;
                }
            }
            if (k == 0) {
                // visibility is taken from the first bank
                visible = (c.flags & 0x20) != 0;
            }
        }
    }
}
