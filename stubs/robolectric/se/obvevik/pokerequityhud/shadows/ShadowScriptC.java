// Stand-in for the RenderScript runtime under Robolectric: lets ScriptC scripts load although
// their bitcode is a placeholder. Their kernels then run as no-ops, like all RenderScript work
// under Robolectric.
package se.obvevik.pokerequityhud.shadows;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Gives every script the same handle without reading the bitcode.
 */
@Implements(ScriptC.class)
public class ShadowScriptC {
    @Implementation
    protected static long internalStringCreate(RenderScript rs, String resName, byte[] bitcode) {
        // Any nonzero handle passes ScriptC's load check, which throws on 0.
        return 1;
    }
}
