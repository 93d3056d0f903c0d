// Stand-in for the naga NIO library: reads packets framed by a length header of headerSize bytes.
package naga.packetreader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Naga's packet reader takes bytes from a ByteBuffer without blocking and returns null until a
 * packet is complete; this one blocks on a stream.
 */
public class RegularPacketReader {
    private final int headerSize;
    private final boolean bigEndian;

    public RegularPacketReader(int headerSize, boolean bigEndian) {
        this.headerSize = headerSize;
        this.bigEndian = bigEndian;
    }

    /**
     * Blocks until one whole packet has arrived. Returns null when the stream ends between packets.
     */
    public byte[] readPacket(InputStream in) throws IOException {
        final byte[] header = new byte[headerSize];
        if (!readFully(in, header, true)) {
            return null;
        }
        long length = 0;
        for (int i = 0; i < headerSize; i++) {
            final int b = header[bigEndian ? i : headerSize - 1 - i] & 0xFF;
            length = (length << 8) | b;
        }
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Packet too large: " + length);
        }
        final byte[] packet = new byte[(int) length];
        readFully(in, packet, false);
        return packet;
    }

    private static boolean readFully(InputStream in, byte[] buffer, boolean endAllowed) throws IOException {
        int read = 0;
        while (read < buffer.length) {
            final int n = in.read(buffer, read, buffer.length - read);
            if (n < 0) {
                if (endAllowed && read == 0) {
                    return false;
                }
                throw new EOFException("Stream ended inside a packet");
            }
            read += n;
        }
        return true;
    }
}
