// Stand-in for TensorFlow Lite inference, whose native library cannot load here: a run leaves
// the outputs as they are given, so the model finds nothing.
package se.obvevik.pokerequityhud.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.tensorflow.lite.Interpreter;

import java.util.Map;

/**
 * Inputs are ignored, whereas the real Interpreter runs the model and writes its results into
 * outputs.
 */
@Implements(value = Interpreter.class, isInAndroidSdk = false)
public class ShadowInterpreter {
    @Implementation
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    }
}
