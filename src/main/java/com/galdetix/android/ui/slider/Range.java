/*
 * Maps linearly between a float span and fractions of it, and clamps points into the span.
 */
package com.galdetix.android.ui.slider;

/**
 * A span from start to end, used by C4SliderView both for values and for x positions. A fraction
 * from 0 to 1 maps onto the span through value(), and back through scale().
 */
class Range {
    float start;
    float end;

    Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    float length() {
        return end - start;
    }

    /**
     * Clamps x into [start, end].
     */
    float lasso(float x) {
        return Math.max(start, Math.min(end, x));
    }

    /**
     * The fraction of the span at which x lies: start gives 0, end gives 1.
     */
    float scale(float x) {
        // With start 100 and end 300, scale(150) is 0.25 and value(0.25) is 150. When start equals
        // end, the float division gives NaN or infinity instead of throwing.
        return (x - start) / length();
    }

    /**
     * The point at the given fraction of the span.
     */
    float value(float fraction) {
        return start + fraction * length();
    }
}
