// Stand-in for the RenderScript runtime under Robolectric: an IO-input Allocation gets a Surface,
// which the native runtime would create.
package se.obvevik.pokerequityhud.shadows;

import android.renderscript.Allocation;
import android.renderscript.RSInvalidStateException;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject
    private Allocation realAllocation;
    private Surface surface;

    @Implementation
    protected Surface getSurface() {
        int usage = ReflectionHelpers.getField(realAllocation, "mUsage");
        if ((usage & Allocation.USAGE_IO_INPUT) == 0) {
            throw new RSInvalidStateException("Allocation is not a surface texture.");
        }
        if (surface == null) {
            surface = new Surface();
        }
        return surface;
    }
}
