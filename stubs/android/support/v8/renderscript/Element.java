// Replacement for the RenderScript support library: the only element used is 8-bit ARGB, which
// is how Allocation holds its pixels.
package android.support.v8.renderscript;

public class Element {

    /**
     * Ignores rs and returns a new Element on each call.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
