/**
 * Decodes one animation record into fixed fields, then count three-byte entries, each giving a
 * bank id and an image base, with the third byte skipped. markImagesUsed walks the static
 * gameEngine's background banks named by those entries and flags each image they reference in
 * gameEngine.spriteImageUsed, so gameEngine and its banks must be set before it is called.
 */
public final class AnimationHeader {
    public static GameScreen gameEngine;

    public byte kind;
    public byte width;
    public byte height;
    public int speed;
    public byte health;
    public short score;
    public byte flags;
    public boolean hasDeathAnimation;
    public byte power;
    public byte attackKind;
    public byte shotSpeed;
    public byte stanceShotSpeed;
    public byte count;
    public byte[] bankIds;
    public byte[] imageBases;

    public AnimationHeader(ResourceReader reader, int index) {
        byte[] data = reader.loadRecord(index);
        int pos = 0;
        byte value;

        kind = data[pos++];
        width = data[pos++];
        height = data[pos++];

        // The speed byte is multiplied by 4, e.g. 3 becomes 12.
        speed = data[pos++] << 2;

        health = data[pos++];

        value = data[pos++];
        // Score is read as an unsigned byte, 0 to 255.
        score = (short) (value & 255);

        flags = data[pos++];
        power = data[pos++];
        attackKind = data[pos++];
        shotSpeed = data[pos++];
        stanceShotSpeed = data[pos++];
        count = data[pos++];

        bankIds = new byte[count];
        imageBases = new byte[count];

        for (int i = 0; i < count; i++) {
            bankIds[i] = data[pos++];
           
            imageBases[i] = data[pos++];
            pos++;
        }
    }

    public void markImagesUsed() {
        BackgroundBank c;

        for (int k = count - 1; k >= 0; --k) {
            c = gameEngine.backgroundBanks[bankIds[k]];
            for (int i = c.imageOffsets.length - 1; i >= 0; i--) {
                for (int j = c.repeats[i] - 1; j >= 0; j--) {
                    byte value = c.imageOffsets[i][j];
                    int index;
                    // Negative offsets are absolute image indices (-7 gives 7); others add the
                    // unsigned bank base, e.g. base 200 and offset 5 give 205.
                    if (value < 0) {
                        index = -value;
                    } else {
                        index = (imageBases[k] & 255) + value;
                    }
                    gameEngine.spriteImageUsed[index] = true;
                }
            }
            if (k == 0) {
                // the death animation is taken from the first bank
                hasDeathAnimation = (c.flags & 0x20) != 0;
            }
        }
    }
}
