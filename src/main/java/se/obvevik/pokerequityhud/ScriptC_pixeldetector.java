/*
 * Gives Java code access to the "pixeldetector" script. It sets the script's globals: cards and
 * suites bound as pointers, an unsigned 32-bit nrCards, an unsigned 8-bit alpha, cardLayer and
 * backgroundLayer Allocations, and suiteLayer, an array of four Allocations. It also launches two
 * kernels: initializeToZero over one uchar4 image, and updateLayers over image, background and
 * card inputs of the same shape. Setters write to the script first and keep Java copies for the
 * getters. sIs64Bit is computed once when the class loads and sets the byte layout used to pack
 * suiteLayer.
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

public class ScriptC_pixeldetector extends ScriptC {
    private static final String __rs_resource_name = "pixeldetector";
    // Constructor
    public  ScriptC_pixeldetector(RenderScript rs) {
        super(rs, __rs_resource_name, pixeldetectorBitCode.getBitCode32(), pixeldetectorBitCode.getBitCode64());
        __U32 = Element.U32(rs);
        mExportVar_nrCards = 0;
        // Only the Java-side copy starts at 20, and get_alpha returns it until set_alpha is
        // called.
        mExportVar_alpha = (short) 20;
        __U8 = Element.U8(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U32;
    private Element __U8;
    private Element __ALLOCATION;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_U32;
    private FieldPacker __rs_fp_U8;
    private final static int mExportVarIdx_cards = 0;
    private Allocation mExportVar_cards;
    /**
     * Binding exposes the Allocation's memory to the script through a pointer; null is passed
     * straight to bindAllocation.
     */
    public void bind_cards(Allocation v) {
        mExportVar_cards = v;
        if(v == null) bindAllocation(null, mExportVarIdx_cards);
        else bindAllocation(v, mExportVarIdx_cards);
    }

    public Allocation get_cards() {
        return mExportVar_cards;
    }

    private final static int mExportVarIdx_suites = 1;
    private Allocation mExportVar_suites;
    public void bind_suites(Allocation v) {
        mExportVar_suites = v;
        if(v == null) bindAllocation(null, mExportVarIdx_suites);
        else bindAllocation(v, mExportVarIdx_suites);
    }

    public Allocation get_suites() {
        return mExportVar_suites;
    }

    private final static int mExportVarIdx_nrCards = 2;
    private long mExportVar_nrCards;
    /**
     * One 4-byte FieldPacker is reused and reset on each call; addU32 rejects values outside 0
     * through 4294967295.
     */
    public synchronized void set_nrCards(long v) {
        if (__rs_fp_U32 != null) {
            __rs_fp_U32.reset();
        } else {
            __rs_fp_U32 = new FieldPacker(4);
        }
        __rs_fp_U32.addU32(v);
        setVar(mExportVarIdx_nrCards, __rs_fp_U32);
        mExportVar_nrCards = v;
    }

    public long get_nrCards() {
        return mExportVar_nrCards;
    }

    public Script.FieldID getFieldID_nrCards() {
        return createFieldID(mExportVarIdx_nrCards, null);
    }

    private final static int mExportVarIdx_alpha = 3;
    private short mExportVar_alpha;
    /**
     * The value is stored in a short but packed into a single byte, so addU8 accepts only 0
     * through 255; for example, 300 is rejected before setVar is reached.
     */
    public synchronized void set_alpha(short v) {
        if (__rs_fp_U8 != null) {
            __rs_fp_U8.reset();
        } else {
            __rs_fp_U8 = new FieldPacker(1);
        }
        __rs_fp_U8.addU8(v);
        setVar(mExportVarIdx_alpha, __rs_fp_U8);
        mExportVar_alpha = v;
    }

    public short get_alpha() {
        return mExportVar_alpha;
    }

    public Script.FieldID getFieldID_alpha() {
        return createFieldID(mExportVarIdx_alpha, null);
    }

    private final static int mExportVarIdx_cardLayer = 4;
    private Allocation mExportVar_cardLayer;
    /**
     * The script is updated before the cache, so a failed setVar leaves get_cardLayer unchanged.
     */
    public synchronized void set_cardLayer(Allocation v) {
        setVar(mExportVarIdx_cardLayer, v);
        mExportVar_cardLayer = v;
    }

    public Allocation get_cardLayer() {
        return mExportVar_cardLayer;
    }

    public Script.FieldID getFieldID_cardLayer() {
        return createFieldID(mExportVarIdx_cardLayer, null);
    }

    private final static int mExportVarIdx_backgroundLayer = 5;
    private Allocation mExportVar_backgroundLayer;
    /**
     * Like cardLayer, this is set as a value global and not bound, and the cache is updated after
     * the script.
     */
    public synchronized void set_backgroundLayer(Allocation v) {
        setVar(mExportVarIdx_backgroundLayer, v);
        mExportVar_backgroundLayer = v;
    }

    public Allocation get_backgroundLayer() {
        return mExportVar_backgroundLayer;
    }

    public Script.FieldID getFieldID_backgroundLayer() {
        return createFieldID(mExportVarIdx_backgroundLayer, null);
    }

    private final static int mExportVarIdx_suiteLayer = 6;
    private Allocation[] mExportVar_suiteLayer;
    /**
     * v must have at least four entries: only v[0] to v[3] are packed, extra entries are ignored,
     * and a shorter array throws partway through. The caller's array is stored as given, so later
     * edits to it change what get_suiteLayer returns but not what the script holds.
     */
    public synchronized void set_suiteLayer(Allocation[] v) {
        mExportVar_suiteLayer = v;
        // Four Allocation references are packed at 32 bytes each on 64-bit (4 x 32 = 128) and 4
        // bytes each on 32-bit (4 x 4 = 16).
        FieldPacker fp_suiteLayer = new FieldPacker(sIs64Bit ? 128 : 16);
        for (int i = 0; i < 4; i++) {
            fp_suiteLayer.addObj(v[i]);
        }

        // Despite its name, this array gives setVar the global's dimensions: one dimension of four
        // ALLOCATION elements.
        int elementSizes[] = { 4 };
        setVar(mExportVarIdx_suiteLayer, fp_suiteLayer, __ALLOCATION, elementSizes);
    }

    public Allocation[] get_suiteLayer() {
        return mExportVar_suiteLayer;
    }

    public Script.FieldID getFieldID_suiteLayer() {
        return createFieldID(mExportVarIdx_suiteLayer, null);
    }

    private final static int mExportForEachIdx_initializeToZero = 1;
    public Script.KernelID getKernelID_initializeToZero() {
        return createKernelID(mExportForEachIdx_initializeToZero, 57, null, null);
    }

    public void forEach_initializeToZero(Allocation ain_imagePixel) {
        forEach_initializeToZero(ain_imagePixel, null);
    }

    /**
     * Only the element type is checked; the kernel runs over every cell of ain_imagePixel and
     * produces no output Allocation.
     */
    public void forEach_initializeToZero(Allocation ain_imagePixel, Script.LaunchOptions sc) {
        if (!ain_imagePixel.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        forEach(mExportForEachIdx_initializeToZero, ain_imagePixel, null, null, sc);
    }

    private final static int mExportForEachIdx_updateLayers = 2;
    public Script.KernelID getKernelID_updateLayers() {
        return createKernelID(mExportForEachIdx_updateLayers, 57, null, null);
    }

    public void forEach_updateLayers(Allocation ain_imagePixel, Allocation ain_backgroundPixel, Allocation ain_cardPixel) {
        forEach_updateLayers(ain_imagePixel, ain_backgroundPixel, ain_cardPixel, null);
    }

    /**
     * All three inputs must be uchar4, and the background and card inputs are each compared
     * against the image, so all three share one shape.
     */
    public void forEach_updateLayers(Allocation ain_imagePixel, Allocation ain_backgroundPixel, Allocation ain_cardPixel, Script.LaunchOptions sc) {
        if (!ain_imagePixel.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!ain_backgroundPixel.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!ain_cardPixel.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Verify dimensions
        Type tIn_imagePixel = ain_imagePixel.getType();
        Type tIn_backgroundPixel = ain_backgroundPixel.getType();
        if ((tIn_imagePixel.getCount() != tIn_backgroundPixel.getCount()) ||
            (tIn_imagePixel.getX() != tIn_backgroundPixel.getX()) ||
            (tIn_imagePixel.getY() != tIn_backgroundPixel.getY()) ||
            (tIn_imagePixel.getZ() != tIn_backgroundPixel.getZ()) ||
            (tIn_imagePixel.hasFaces() != tIn_backgroundPixel.hasFaces()) ||
            (tIn_imagePixel.hasMipmaps() != tIn_backgroundPixel.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain_imagePixel and ain_backgroundPixel!");
        }

        // Verify dimensions
        Type tIn_cardPixel = ain_cardPixel.getType();
        if ((tIn_imagePixel.getCount() != tIn_cardPixel.getCount()) ||
            (tIn_imagePixel.getX() != tIn_cardPixel.getX()) ||
            (tIn_imagePixel.getY() != tIn_cardPixel.getY()) ||
            (tIn_imagePixel.getZ() != tIn_cardPixel.getZ()) ||
            (tIn_imagePixel.hasFaces() != tIn_cardPixel.hasFaces()) ||
            (tIn_imagePixel.hasMipmaps() != tIn_cardPixel.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain_imagePixel and ain_cardPixel!");
        }

        // The position of each Allocation in this array decides which kernel input it becomes, so
        // the order image, background, card must not change.
        forEach(mExportForEachIdx_updateLayers, new Allocation[] { ain_imagePixel, ain_backgroundPixel, ain_cardPixel }, null, null, sc);
    }

    /**
     * Chooses between the 64-bit and 32-bit sizes in set_suiteLayer.
     */
    private static boolean sIs64Bit;
    static {
        // From API 23 the process reports its own bitness; older releases read RenderScript's
        // private pointer size by reflection, where 8 bytes means 64-bit.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            boolean is64Bit = false;
            try {
                java.lang.reflect.Field fld = android.renderscript.RenderScript.class.getDeclaredField("sPointerSize");
                fld.setAccessible(true);
                is64Bit = fld.getInt(null) == 8;
            } catch (java.lang.Throwable e) {
                // If the reflection fails in any way the class assumes 32-bit, and suiteLayer is
                // then packed in 16 bytes.
                is64Bit = false;
            }
            sIs64Bit = is64Bit;
        }
    }

}
