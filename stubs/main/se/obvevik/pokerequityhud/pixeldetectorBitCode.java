// Placeholder for the class that the RenderScript compiler generates from pixeldetector.rs. That source is
// not in the repository and no RenderScript compiler can be had here, so the bitcode is empty.
package se.obvevik.pokerequityhud;

public class pixeldetectorBitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
