/*
 * Maps an input between 0 and 1 onto a table of evenly spaced samples by straight-line
 * interpolation between neighbors.
 */
package android.support.v4.view.x;

import android.view.animation.Interpolator;

/* Interpolates linearly between evenly spaced values of a lookup table. */
abstract class d_2 implements Interpolator {
    private final float[] a;
    private final float b;

    protected d_2(float[] values) {
        this.a = values;
        this.b = 1.0f / (this.a.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0.0f) {
            return 0.0f;
        }
        // With five entries and input 0.6, the index is 2 and the fraction 0.4, so the result is
        // table[2] plus 0.4 of the gap to table[3].
        int min = Math.min((int) (((float) (this.a.length - 1)) * input), this.a.length - 2);
        float step = this.b;
        float fraction = (input - (((float) min) * step)) / step;
        float[] table = this.a;
        float start = table[min];
        return ((table[min + 1] - start) * fraction) + start;
    }
}
