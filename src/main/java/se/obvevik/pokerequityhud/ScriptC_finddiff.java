/*
 * Gives Java code access to the "finddiff" RenderScript script: it sets the script's globals and
 * launches its spotDifferences kernel. base and current are set as Allocation globals.
 * specialAreas and specialAreasChange are bound as pointer globals. nrSpecialAreas is packed as an
 * unsigned 32-bit value. Each setter writes to the script first and then keeps a Java copy, which
 * the getter returns without reading the script back. forEach_spotDifferences checks that the
 * uint4 input and the uint output have the same shape, then runs the kernel over them, so globals
 * must be set before that launch.
 */
package se.obvevik.pokerequityhud;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_finddiff extends ScriptC {
    private static final String __rs_resource_name = "finddiff";
    // Constructor
    public  ScriptC_finddiff(RenderScript rs) {
        // The runtime loads the script resource by name and takes whichever of the 32-bit or
        // 64-bit bitcode matches the process.
        super(rs, __rs_resource_name, finddiffBitCode.getBitCode32(), finddiffBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        // Only the Java-side copy starts at 0, and get_nrSpecialAreas returns it until
        // set_nrSpecialAreas is called.
        mExportVar_nrSpecialAreas = 0;
        // These Element handles are created once per context and reused by every type check in
        // forEach_spotDifferences.
        __U32 = Element.U32(rs);
        __U32_4 = Element.U32_4(rs);
    }

    private Element __ALLOCATION;
    private Element __U32;
    private Element __U32_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_U32;
    /**
     * Each index is the global's slot in the script, and setVar, bindAllocation and createFieldID
     * all address the global through it.
     */
    private final static int mExportVarIdx_base = 0;
    private Allocation mExportVar_base;
    /**
     * The script is updated before the cache, so if setVar throws, get_base keeps returning the
     * previous Allocation.
     */
    public synchronized void set_base(Allocation v) {
        setVar(mExportVarIdx_base, v);
        mExportVar_base = v;
    }

    public Allocation get_base() {
        return mExportVar_base;
    }

    /**
     * This returns a handle to the base global that can be used to wire it into a ScriptGroup.
     */
    public Script.FieldID getFieldID_base() {
        return createFieldID(mExportVarIdx_base, null);
    }

    private final static int mExportVarIdx_current = 1;
    private Allocation mExportVar_current;
    public synchronized void set_current(Allocation v) {
        setVar(mExportVarIdx_current, v);
        mExportVar_current = v;
    }

    public Allocation get_current() {
        return mExportVar_current;
    }

    public Script.FieldID getFieldID_current() {
        return createFieldID(mExportVarIdx_current, null);
    }

    private final static int mExportVarIdx_specialAreas = 2;
    private Allocation mExportVar_specialAreas;
    /**
     * A bound Allocation is reached through a pointer, so the script works on that Allocation's
     * memory and not on a copy; null is passed straight to bindAllocation.
     */
    public void bind_specialAreas(Allocation v) {
        mExportVar_specialAreas = v;
        if(v == null) bindAllocation(null, mExportVarIdx_specialAreas);
        else bindAllocation(v, mExportVarIdx_specialAreas);
    }

    public Allocation get_specialAreas() {
        return mExportVar_specialAreas;
    }

    private final static int mExportVarIdx_specialAreasChange = 3;
    private Allocation mExportVar_specialAreasChange;
    public void bind_specialAreasChange(Allocation v) {
        mExportVar_specialAreasChange = v;
        if(v == null) bindAllocation(null, mExportVarIdx_specialAreasChange);
        else bindAllocation(v, mExportVarIdx_specialAreasChange);
    }

    public Allocation get_specialAreasChange() {
        return mExportVar_specialAreasChange;
    }

    private final static int mExportVarIdx_nrSpecialAreas = 4;
    private long mExportVar_nrSpecialAreas;
    /**
     * One 4-byte FieldPacker is reused and reset on each call so the value is always written from
     * offset 0. addU32 accepts only 0 through 4294967295 and rejects anything outside that range.
     */
    public synchronized void set_nrSpecialAreas(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_nrSpecialAreas, __rs_fp_U32);
        mExportVar_nrSpecialAreas = v;
    }

    public long get_nrSpecialAreas() {
        return mExportVar_nrSpecialAreas;
    }

    public Script.FieldID getFieldID_nrSpecialAreas() {
        return createFieldID(mExportVarIdx_nrSpecialAreas, null);
    }

    private final static int mExportForEachIdx_spotDifferences = 1;
    public Script.KernelID getKernelID_spotDifferences() {
        return createKernelID(mExportForEachIdx_spotDifferences, 35, null, null);
    }

    public void forEach_spotDifferences(Allocation ain, Allocation aout) {
        forEach_spotDifferences(ain, aout, null);
    }

    /**
     * The element checks come before any shape check, so a uchar4 input fails with a type mismatch
     * even when its size is right.
     */
    public void forEach_spotDifferences(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(__U32_4)) {
            throw new RSRuntimeException("Type mismatch with U32_4!");
        }
        if (!aout.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }

        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Input and output must agree in every dimension and in their faces and mipmaps flags; for
        // example, a 640x480 input needs a 640x480 output.
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // No user data is passed; the kernel writes one uint per input cell into aout.
        forEach(mExportForEachIdx_spotDifferences, ain, aout, null, sc);
    }

}
