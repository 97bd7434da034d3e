package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * The OpenSubtitles file hash: the file size plus the sum of the first and the last 64 KiB read as
 * little-endian 64-bit words, as 16 hex digits.
 */
final class MovieHash {
    private static final int CHUNK = 64 * 1024;

    private MovieHash() {
    }

    static String compute(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long size = in.length();
            int chunk = (int) Math.min(CHUNK, size);
            long head = sum(in, 0, chunk);
            long tail = sum(in, Math.max(0, size - CHUNK), chunk);
            return String.format(Locale.ROOT, "%016x", size + head + tail);
        }
    }

    private static long sum(RandomAccessFile in, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.seek(offset);
        in.readFully(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        while (buffer.remaining() >= 8) {
            sum += buffer.getLong();
        }
        return sum;
    }
}
