// Replacement for the RenderScript support library: the size of an Allocation.
package android.support.v8.renderscript;

/**
 * Unlike RenderScript's Type, there is no Builder and no getX() here.
 */
public class Type {

    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
