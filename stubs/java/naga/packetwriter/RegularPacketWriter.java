// Stand-in for the naga NIO library: frames packets with a length header of headerSize bytes.
package naga.packetwriter;

/**
 * Unlike naga, which rejects oversized lengths, this stub writes only their low header bytes.
 */
public class RegularPacketWriter {
    private final int headerSize;
    private final boolean bigEndian;

    public RegularPacketWriter(int headerSize, boolean bigEndian) {
        this.headerSize = headerSize;
        this.bigEndian = bigEndian;
    }

    /**
     * The header followed by the packet; an empty packet is the header alone, announcing length 0.
     */
    public byte[] frame(byte[] packet) {
        final byte[] framed = new byte[headerSize + packet.length];
        long length = packet.length;
        for (int i = 0; i < headerSize; i++) {
            framed[bigEndian ? headerSize - 1 - i : i] = (byte) (length & 0xFF);
            length >>>= 8;
        }
        System.arraycopy(packet, 0, framed, headerSize, packet.length);
        return framed;
    }
}
