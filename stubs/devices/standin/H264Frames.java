/*
 * Stand-in for a camera's video encoder, for runs and tests: a valid H.264 (Baseline, Annex B)
 * stream of the given size whose every picture is an IDR of I_PCM macroblocks in one flat colour.
 * Every 25th access unit, the first among them, carries SPS and PPS in front of its slice; the
 * others start with an access unit delimiter.
 */
package standin;

import java.io.ByteArrayOutputStream;

public class H264Frames {
    private final int mWidth;
    private final int mHeight;
    private int mCount = 0;

    /** width and height: multiples of 16. */
    public H264Frames(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** The next access unit. */
    public byte[] next() {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        if (mCount % 25 == 0) {
            nal(au, 0x67, sps());
            nal(au, 0x68, pps());
        } else {
            nal(au, 0x09, new byte[] { (byte) 0xF0 });
        }
        nal(au, 0x65, idr(mCount % 2, (byte) (0x40 + (mCount * 8) % 0x80)));
        mCount++;
        return au.toByteArray();
    }

    private byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0);
        b.ue(mWidth / 16 - 1).ue(mHeight / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    private byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    private byte[] idr(int idrPicId, byte luma) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId).u(1, 0).u(1, 0).se(0).ue(1);
        for (int mb = 0; mb < (mWidth / 16) * (mHeight / 16); mb++) {
            b.ue(25).align();
            for (int i = 0; i < 384; i++) {
                b.u(8, i < 256 ? luma & 0xFF : 0x80);
            }
        }
        return b.trailing();
    }

    /** Start code, header and payload with emulation prevention. */
    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte v : rbsp) {
            if (zeros >= 2 && (v & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur = 0;
        private int n = 0;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((value >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            return u(len - 1, 0).u(len, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (n != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return out.toByteArray();
        }
    }
}
