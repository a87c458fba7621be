/*
 * Gives Java code access to the "imagematcher" script's "matching" reduction, which combines three
 * equal-length uchar4 inputs into four ints. The byte-array overload checks each array, copies it
 * into a temporary Allocation and forwards to the Allocation overload. That overload checks
 * element types and shapes, allocates a four-int output and launches the reduction without waiting
 * for it. The returned resultArray4_int reads the output lazily: its first get() copies the ints
 * out and then destroys the output and any temporary inputs it holds.
 */
package se.obvevik.pokerequityhud;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_imagematcher extends ScriptC {
    private static final String __rs_resource_name = "imagematcher";
    // Constructor
    public  ScriptC_imagematcher(RenderScript rs) {
        super(rs, __rs_resource_name, imagematcherBitCode.getBitCode32(), imagematcherBitCode.getBitCode64());
        // The context is kept so that reduce_matching can create the input and output Allocations
        // later.
        mRSLocal = rs;        __I32 = Element.I32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private RenderScript mRSLocal;
    private Element __I32;
    private Element __U8_4;

    private final static int mExportReduceIdx_matching = 0;
    /**
     * Each array must be non-null and a whole number of 4-byte elements long. For example, 1200
     * bytes becomes a 300-element uchar4 Allocation. The checks for in2 and in3 run after ain1
     * already exists.
     */
    public resultArray4_int reduce_matching(byte[] in1Bytes, byte[] in2Bytes, byte[] in3Bytes) {
        if (in1Bytes == null) {
            throw new RSIllegalArgumentException("Array \"in1\" is null!");
        }
        if ((in1Bytes.length % 4) != 0) {
            throw new RSIllegalArgumentException("Array \"in1\" is not a multiple of 4 in length!");
        }
        int arrayLength0 = in1Bytes.length / 4;
        Allocation ain1 = Allocation.createSized(mRSLocal, __U8_4, arrayLength0);
        ain1.setAutoPadding(true);
        ain1.copyFrom(in1Bytes);
        if (in2Bytes == null) {
            throw new RSIllegalArgumentException("Array \"in2\" is null!");
        }
        if ((in2Bytes.length % 4) != 0) {
            throw new RSIllegalArgumentException("Array \"in2\" is not a multiple of 4 in length!");
        }
        int arrayLength1 = in2Bytes.length / 4;
        // Lengths are compared in elements, so 1200 bytes against 1204 bytes compares 300 with 301
        // and throws.
        if (arrayLength0 != arrayLength1) {
            throw new RSRuntimeException("Array length mismatch between parameters \"in1\" and \"in2\"!");
        }
        Allocation ain2 = Allocation.createSized(mRSLocal, __U8_4, arrayLength1);
        ain2.setAutoPadding(true);
        ain2.copyFrom(in2Bytes);
        if (in3Bytes == null) {
            throw new RSIllegalArgumentException("Array \"in3\" is null!");
        }
        if ((in3Bytes.length % 4) != 0) {
            throw new RSIllegalArgumentException("Array \"in3\" is not a multiple of 4 in length!");
        }
        int arrayLength2 = in3Bytes.length / 4;
        if (arrayLength0 != arrayLength2) {
            throw new RSRuntimeException("Array length mismatch between parameters \"in1\" and \"in3\"!");
        }
        Allocation ain3 = Allocation.createSized(mRSLocal, __U8_4, arrayLength2);
        ain3.setAutoPadding(true);
        ain3.copyFrom(in3Bytes);
        resultArray4_int result = reduce_matching(ain1, ain2, ain3, null);
        // The temporary inputs are attached to the result so that the first get() destroys them
        // along with the output.
        result.mTempIns = new Allocation[] { ain1, ain2, ain3 };
        return result;
    }

    public resultArray4_int reduce_matching(Allocation ain1, Allocation ain2, Allocation ain3) {
        return reduce_matching(ain1, ain2, ain3, null);
    }

    /**
     * ain2 and ain3 are each compared against ain1, so all three must share one type and shape; sc
     * can limit the range the reduction covers.
     */
    public resultArray4_int reduce_matching(Allocation ain1, Allocation ain2, Allocation ain3, Script.LaunchOptions sc) {
        if (!ain1.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!ain2.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Verify dimensions
        Type tIn1 = ain1.getType();
        Type tIn2 = ain2.getType();
        if ((tIn1.getCount() != tIn2.getCount()) ||
            (tIn1.getX() != tIn2.getX()) ||
            (tIn1.getY() != tIn2.getY()) ||
            (tIn1.getZ() != tIn2.getZ()) ||
            (tIn1.hasFaces() != tIn2.hasFaces()) ||
            (tIn1.hasMipmaps() != tIn2.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain1 and ain2!");
        }
        if (!ain3.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Verify dimensions
        Type tIn3 = ain3.getType();
        if ((tIn1.getCount() != tIn3.getCount()) ||
            (tIn1.getX() != tIn3.getX()) ||
            (tIn1.getY() != tIn3.getY()) ||
            (tIn1.getZ() != tIn3.getZ()) ||
            (tIn1.hasFaces() != tIn3.hasFaces()) ||
            (tIn1.hasMipmaps() != tIn3.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain1 and ain3!");
        }

        // Create an instance to return the result
        Allocation out = Allocation.createSized(mRSLocal, __I32, 4);
        out.setAutoPadding(true);
        // Invoke the reduction, sending the result directly to the output
        reduce(mExportReduceIdx_matching, new Allocation[] { ain1, ain2, ain3 }, out, sc);
        // Nothing is copied back here; the values appear only when get() is called.
        return new resultArray4_int(out);
    }

    /**
     * Holds the output Allocation, plus any temporary inputs, until the first get() reads and
     * releases them.
     */
    public static class resultArray4_int {
        private Allocation mOut;
        private Allocation[] mTempIns = null;
        private int[] mResult;
        private boolean mGotResult;

        /**
         * The first call copies the four ints, destroys the Allocations and caches the array.
         * Later calls return that same array object, so a caller that changes it changes what
         * every later call returns.
         */
        public int[] get() {
            if (!mGotResult) {
                int[] nakedRet;
                nakedRet = new int[4];
                mOut.copyTo(nakedRet);
                mResult = nakedRet;
                // Once destroyed, mOut is cleared so it cannot be read again; a result whose get()
                // is never called keeps its Allocations.
                mOut.destroy();
                mOut = null;
                if (mTempIns != null) {
                    for (Allocation tempAll : mTempIns) {
                        tempAll.destroy();
                    }
                    mTempIns = null;
                }
                mGotResult = true;
            }
            return mResult;
        }

        /**
         * Only reduce_matching creates results, and it always passes a freshly allocated output.
         */
        private resultArray4_int(Allocation out) {
            mOut = out;
            mGotResult = false;
        }
    }

}
