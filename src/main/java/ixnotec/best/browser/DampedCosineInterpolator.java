package ixnotec.best.browser;

import android.view.animation.Interpolator;

/**
 * Interpolator that produces a damped cosine oscillation for use in animations.
 */
class DampedCosineInterpolator implements Interpolator {
    /**
     * The rate of decay of the oscillation's amplitude, for use in the x
     * component of the exponential function.
     */
    private double amplitudeDecay = 1.0;

    /**
     * The frequency of oscillation, applied to x inside the cosine.
     */
    private double frequency = 10.0;

    /**
     * Constructor.
     *
     * @param decay
     *            The amplitude decay for the oscillation.
     * @param frequency
     *            The frequency of the oscillation.
     */
    DampedCosineInterpolator(double decay, double frequency) {
        // decay must not be 0. With 0, x = 0 gives -0/0, which is NaN.
        this.amplitudeDecay = decay;
        this.frequency = frequency;
    }

    /**
     * Computes 1 - e^(-x/decay) * cos(frequency * x). It starts at 0, overshoots, and does not end
     * at exactly 1. For example, decay 1 and frequency 10 give 1 + 0.368 * 0.839, about 1.31, at x
     * = 1.
     */
    @Override
    public float getInterpolation(float x) {
        return (float) (-1.0D * Math.pow(Math.E, -x / this.amplitudeDecay)
                * Math.cos(this.frequency * x) + 1.0D);
    }
}
