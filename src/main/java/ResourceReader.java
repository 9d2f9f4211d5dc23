/*
 * Reads numbered records from a packed resource: a big-endian 16-bit record count, a 16-bit size
 * per record, then the records back to back. The header is read on first use; after that the
 * stream only moves forward, with position and currentIndex tracking where it stands, and seekTo
 * reopens the resource to go backwards. close drops the stream, so the next call reads the header
 * again.
 */
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {
    public String resourcePath;
    public int count, dataStart, position, currentIndex, prevIndex;
    public byte[] buffer;
    public InputStream stream;
    public boolean opened, headerRead;
    public int[] offsets;
    public short[] sizes;

    public ResourceReader(String filename) {
        resourcePath = filename;
    }

    /**
     * Offsets are absolute from the start of the file: with 3 records data starts at (3+1)*2 = 8,
     * so sizes 10 and 20 give offsets 8, 18 and 38. Exceptions are swallowed and opened stays
     * false, so the next call tries again.
     */
    private void readHeader() {
        try {
            stream = getClass().getResourceAsStream(resourcePath);
            count = (stream.read() << 8) + stream.read();
            offsets = new int[count];
            sizes = new short[count];
            int pos = (count + 1) * 2;
            dataStart = pos;
            for (int i = 0; i < count; i++) {
                offsets[i] = pos;
                sizes[i] = (short) ((stream.read() << 8) + stream.read());
                pos += sizes[i];
            }
            position = dataStart;
            currentIndex = prevIndex = 0;
            opened = true;
            headerRead = true;
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the header was read; afterwards the next read reopens the resource at
     * record 0.
     */
    public void close() {
        if (!opened) {
            return;
        }

        try {
            stream.close();
            stream = null;
            buffer = null;
            opened = false;
        } catch (IOException e) {
        }
    }

    public byte[] readRecord() {
        if (!opened) {
            readHeader();
        }

        try {
            short size = sizes[currentIndex];
            buffer = new byte[size];
            int count = 0;
            // One read may return fewer bytes than asked, so it loops until the whole record is
            // in.
            while (count < size) {
                count += stream.read(buffer, count, size - count);
            }
            position += size;
            currentIndex++;
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The caller's array must hold at least the record's size, which is also the return value.
     */
    public int readRecordInto(byte[] buf) {
        if (!opened) {
            readHeader();
        }

        try {
            short size = sizes[currentIndex];
            int count = 0;
            while (count < size) {
                count += stream.read(buf, count, size - count);
            }
            position += size;
            currentIndex++;
            return count;
        } catch (IOException e) {
            return 0;
        }
    }
    public final byte[] loadRecord(int record) {
        if (!opened) {
            readHeader();
        }
        seekTo(record);
        return readRecord();
    }

    public final int loadRecordInto(int record, byte[] buf) {
        if (!opened) {
            readHeader();
        }
        seekTo(record);
        return readRecordInto(buf);
    }

    public void seekTo(int index) {
        if (!opened) {
            readHeader();
        }
        try {
            // Forward moves skip from position to the record's offset; backward moves reopen the
            // stream and skip from byte 0. Seeking to the current record does nothing.
            if (index > currentIndex) {
                skipBytes(offsets[index] - position);
                currentIndex = index;
            } else if (index < currentIndex) {
                stream.close();
                stream = getClass().getResourceAsStream(resourcePath);
                int pos = offsets[index];
                position = 0;
                skipBytes(pos);
                currentIndex = index;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Advances past the current record without reading it and reports whether there was one.
     */
    public boolean hasNext() {
        if (!opened) {
            readHeader();
        }

        try {
            if (currentIndex >= count) {
                return false;
            }
            skipBytes(sizes[currentIndex]);
            currentIndex++;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private final void skipBytes(int size) throws IOException {
        long count = stream.skip(size);
        while (count < size) {
            count += stream.skip(size - count);
        }
        position += size;
    }
}
