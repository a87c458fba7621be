/*
 * Binds Java to a RenderScript script loaded under the resource name distributions. It mirrors one
 * exported byte variable, HAND_SIZE, on the Java side. It wraps the distribution reduction, which
 * turns an I32 allocation or int array into 20 floats, and exposes seven invokable functions that
 * take no argument or one packed int. Each script variable and function is addressed by a fixed
 * export index, so those constants must stay in step with the script. Reduction results are read
 * lazily through resultArray20_float, which frees the script allocations on first read.
 */
package se.obvevik.pokerequityhud;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_distributions extends ScriptC {
    private static final String __rs_resource_name = "distributions";
    // Constructor
    public  ScriptC_distributions(RenderScript rs) {
        // Loads the script from the 32- and 64-bit bitcode supplied by distributionsBitCode; the
        // Elements are created once for the type checks and allocations below.
        super(rs,
              __rs_resource_name,
              distributionsBitCode.getBitCode32(),
              distributionsBitCode.getBitCode64());
        __U8 = Element.U8(rs);
        mRSLocal = rs;
        __F32 = Element.F32(rs);
        __I32 = Element.I32(rs);
    }

    private Element __U8;
    private RenderScript mRSLocal;
    private Element __F32;
    private Element __I32;
    /**
     * One reusable one-byte packer, created on the first set; the setter is synchronized because
     * every call shares it.
     */
    private FieldPacker __rs_fp_U8;
    private final static int mExportVarIdx_HAND_SIZE = 0;
    /**
     * Java-side copy starting at 2; get_HAND_SIZE returns it without reading from the script, so
     * it reflects only values set through this wrapper.
     */
    private short mExportVar_HAND_SIZE = 2;
    public synchronized void set_HAND_SIZE(short v) {
        if (__rs_fp_U8 != null) {
            __rs_fp_U8.reset();
        } else {
            __rs_fp_U8 = new FieldPacker(1);
        }
        // Packed as an unsigned byte, so only 0 to 255 fit.
        __rs_fp_U8.addU8(v);
        setVar(mExportVarIdx_HAND_SIZE, __rs_fp_U8);
        mExportVar_HAND_SIZE = v;
    }

    public short get_HAND_SIZE() {
        return mExportVar_HAND_SIZE;
    }

    public Script.FieldID getFieldID_HAND_SIZE() {
        return createFieldID(mExportVarIdx_HAND_SIZE, null);
    }

    private final static int mExportReduceIdx_distribution = 0;
    public ScriptC_distributions.resultArray20_float reduce_distribution(int[] ain) {
        if (ain == null) throw new RSIllegalArgumentException("Array \"in1\" is null!");
        // The array is copied into a temporary I32 allocation kept in mTempIns, so get() destroys
        // it after reading; with the Allocation overloads the caller keeps ownership of the input.
        Allocation ain_alloc = Allocation.createSized(mRSLocal, __I32, ain.length);
        ain_alloc.setAutoPadding(true);
        ain_alloc.copyFrom(ain);
        ScriptC_distributions.resultArray20_float result_distribution = reduce_distribution(ain_alloc, null);
        result_distribution.mTempIns = new Allocation[1];
        result_distribution.mTempIns[0] = ain_alloc;
        return result_distribution;
    }

    public ScriptC_distributions.resultArray20_float reduce_distribution(Allocation ain) {
        return reduce_distribution(ain, null);
    }

    public ScriptC_distributions.resultArray20_float reduce_distribution(Allocation ain, Script.LaunchOptions sc) {
        // The input element must be I32-compatible, checked before any output is allocated.
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        // A fresh 20-float output per call, owned by the returned wrapper.
        Allocation aout = Allocation.createSized(mRSLocal, __F32, 20);
        aout.setAutoPadding(true);
        // The launch options can restrict the input range; null covers the whole allocation.
        reduce(mExportReduceIdx_distribution, new Allocation[] {ain}, aout, sc);
        ScriptC_distributions.resultArray20_float result = new ScriptC_distributions.resultArray20_float(aout);
        return result;
    }

    private final static int mExportFuncIdx_init6Plus = 0;
    public void invoke_init6Plus() {
        invoke(mExportFuncIdx_init6Plus);
    }

    public Script.InvokeID getInvokeID_init6Plus() {
        return createInvokeID(mExportFuncIdx_init6Plus);
    }

    private final static int mExportFuncIdx_initHoldem = 1;
    public void invoke_initHoldem() {
        invoke(mExportFuncIdx_initHoldem);
    }

    public Script.InvokeID getInvokeID_initHoldem() {
        return createInvokeID(mExportFuncIdx_initHoldem);
    }

    private final static int mExportFuncIdx_initOmaha = 2;
    public void invoke_initOmaha() {
        invoke(mExportFuncIdx_initOmaha);
    }

    public Script.InvokeID getInvokeID_initOmaha() {
        return createInvokeID(mExportFuncIdx_initOmaha);
    }

    private final static int mExportFuncIdx_setOuterIterations = 3;
    public void invoke_setOuterIterations(int iterations) {
        // A new four-byte packer per call holds the single int argument.
        FieldPacker outerIt = new FieldPacker(4);
        outerIt.addI32(iterations);
        invoke(mExportFuncIdx_setOuterIterations, outerIt);
    }

    public Script.InvokeID getInvokeID_setOuterIterations() {
        return createInvokeID(mExportFuncIdx_setOuterIterations);
    }

    private final static int mExportFuncIdx_setInnerIterations = 4;
    public void invoke_setInnerIterations(int iterations) {
        FieldPacker innerIt = new FieldPacker(4);
        innerIt.addI32(iterations);
        invoke(mExportFuncIdx_setInnerIterations, innerIt);
    }

    public Script.InvokeID getInvokeID_setInnerIterations() {
        return createInvokeID(mExportFuncIdx_setInnerIterations);
    }

    private final static int mExportFuncIdx_setBoardCard = 5;
    /**
     * The card value is passed through unchanged as a signed 32-bit int.
     */
    public void invoke_setBoardCard(int card) {
        FieldPacker setBoardCard_v = new FieldPacker(4);
        setBoardCard_v.addI32(card);
        invoke(mExportFuncIdx_setBoardCard, setBoardCard_v);
    }

    public Script.InvokeID getInvokeID_setBoardCard() {
        return createInvokeID(mExportFuncIdx_setBoardCard);
    }

    private final static int mExportFuncIdx_setPrivateCard = 6;
    public void invoke_setPrivateCard(int card) {
        FieldPacker setPrivateCard_v = new FieldPacker(4);
        setPrivateCard_v.addI32(card);
        invoke(mExportFuncIdx_setPrivateCard, setPrivateCard_v);
    }

    public Script.InvokeID getInvokeID_setPrivateCard() {
        return createInvokeID(mExportFuncIdx_setPrivateCard);
    }

    /**
     * Holds a reduction's output allocation until the first read.
     */
    public static class resultArray20_float {
        private Allocation[] mTempIns = null;
        public float[] get() {
            // The first get copies the 20 floats out, destroys the output and any temporary
            // inputs, and caches the array; later calls return that same array, so callers share
            // one instance.
            if (!mGotResult) {
                float[] outArray = new float[20];
                mOut.copyTo(outArray);
                mResult = outArray;
                mOut.destroy();
                mOut = null;
                if (mTempIns != null) {
                    for (Allocation ain : mTempIns) {
                        ain.destroy();
                    }
                    mTempIns = null;
                }
                mGotResult = true;
            }
            return mResult;
        }
        private resultArray20_float(Allocation out) {
            mOut = out;
            mGotResult = false;
        }
        private Allocation mOut;
        private float[] mResult;
        private boolean mGotResult;
    }

}
