// Stand-in for the host program's bit buffer: bits written MSB-first, read back as bytes.
package z9.drivers.access.dataformat;

import java.math.BigInteger;

public class BitBuffer {
    private final boolean[] bits;
    private final int numBits;
    private int written;

    /** numBits is the encoded length, maxBits the capacity. */
    public BitBuffer(int numBits, int maxBits) {
        this.numBits = numBits;
        this.bits = new boolean[Math.max(numBits, maxBits)];
    }

    public void put(BigInteger value, int bitCount) throws DataFormatterException {
        if (value.signum() < 0 || value.bitLength() > bitCount) {
            throw new DataFormatterException("Value " + value + " does not fit in " + bitCount + " bits");
        }
        if (written + bitCount > bits.length) {
            throw new DataFormatterException("More than " + bits.length + " bits");
        }
        for (int i = bitCount - 1; i >= 0; i--) {
            bits[written++] = value.testBit(i);
        }
    }

    /** The first numBits bits, MSB-first, the last byte padded with zero bits. */
    public byte[] getBytes() {
        byte[] bytes = new byte[(numBits + 7) / 8];
        for (int i = 0; i < numBits; i++) {
            if (bits[i]) bytes[i / 8] |= (byte) (0x80 >> (i % 8));
        }
        return bytes;
    }
}
