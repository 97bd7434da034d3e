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
public final class MovieHash {
    public static final int CHUNK = 64 * 1024;

    private MovieHash() {
    }

    public static String compute(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long size = in.length();
            byte[] head = new byte[(int) Math.min(CHUNK, size)];
            byte[] tail = new byte[head.length];
            in.readFully(head);
            in.seek(Math.max(0, size - CHUNK));
            in.readFully(tail);
            return compute(size, head, tail);
        }
    }

    /**
     * head and tail are the first and the last 64 KiB of the file (all of it when smaller).
     */
    public static String compute(long size, byte[] head, byte[] tail) {
        return String.format(Locale.ROOT, "%016x", size + sum(head) + sum(tail));
    }

    private static long sum(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        while (buffer.remaining() >= 8) {
            sum += buffer.getLong();
        }
        return sum;
    }
}
