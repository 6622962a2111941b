// Replacement for the RenderScript support library: a Gaussian blur in Java, run as one pass along
// the rows and one down the columns, with the kernel reaching radius pixels on each side.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private float radius = 5;
    private Allocation input;

    /**
     * Accepts any element, whereas the library throws unless it is U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Keeps any radius, whereas the library throws for a radius of 0 or less or above 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int reach = (int) Math.ceil(radius);
        float sigma = radius / 3;
        float[] kernel = new float[2 * reach + 1];
        float sum = 0;
        for (int k = -reach; k <= reach; k++) {
            kernel[k + reach] = (float) Math.exp(-k * k / (2 * sigma * sigma));
            sum += kernel[k + reach];
        }
        for (int k = 0; k < kernel.length; k++) {
            kernel[k] /= sum;
        }
        int[] rows = new int[input.pixels.length];
        pass(input.pixels, rows, input.type, kernel, 1, 0);
        pass(rows, output.pixels, input.type, kernel, 0, 1);
    }

    /**
     * Weighs each pixel's neighbours along (dx, dy) by the kernel, channel by channel; neighbours
     * past the edge repeat the edge pixel.
     */
    private static void pass(int[] from, int[] to, Type type, float[] kernel, int dx, int dy) {
        int reach = kernel.length / 2;
        for (int y = 0; y < type.height; y++) {
            for (int x = 0; x < type.width; x++) {
                float[] channels = new float[4];
                for (int k = -reach; k <= reach; k++) {
                    int sx = Math.min(Math.max(x + k * dx, 0), type.width - 1);
                    int sy = Math.min(Math.max(y + k * dy, 0), type.height - 1);
                    int pixel = from[sy * type.width + sx];
                    for (int c = 0; c < 4; c++) {
                        channels[c] += kernel[k + reach] * ((pixel >>> (8 * c)) & 0xFF);
                    }
                }
                int blurred = 0;
                for (int c = 0; c < 4; c++) {
                    blurred |= Math.min(Math.round(channels[c]), 255) << (8 * c);
                }
                to[y * type.width + x] = blurred;
            }
        }
    }
}
