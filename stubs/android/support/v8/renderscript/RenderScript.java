// Replacement for the RenderScript support library, which is not served and whose native code
// does not run here: a context that the Java Allocation and ScriptIntrinsicBlur beside it take.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    /**
     * Ignores context and starts no native context, unlike the library.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
