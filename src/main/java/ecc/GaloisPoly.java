/*
 * Polynomials over a GaloisField are kept without leading zero coefficients, so the first
 * coefficient is nonzero except in the one-coefficient zero polynomial; degree and isZero both
 * rely on that.
 */
package ecc;

import java.util.Arrays;

/** Polynomial over a GaloisField, coefficients from the highest degree down. */
public final class GaloisPoly {
    public final GaloisField field;
    public final int[] coefficients;

    public GaloisPoly(GaloisField field, int[] coefficients) {
        this.field = field;
        int first = 0;
        // Strips leading zeros but always keeps the last entry, so an all-zero array becomes [0].
        while (first < coefficients.length - 1 && coefficients[first] == 0) {
            first++;
        }
        this.coefficients = first == 0 ? coefficients : Arrays.copyOfRange(coefficients, first, coefficients.length);
    }

    public int degree() {
        return coefficients.length - 1;
    }

    public boolean isZero() {
        return coefficients[0] == 0;
    }

    /**
     * In characteristic 2, adding and subtracting are the same XOR; the shorter array is aligned
     * to the low-degree end, e.g. [1,2,3] plus [5,6] gives [1, 2^5 = 7, 3^6 = 5], renormalized in
     * case the leading terms cancel.
     */
    public GaloisPoly addOrSubtract(GaloisPoly other) {
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] smaller = coefficients;
        int[] larger = other.coefficients;
        if (smaller.length > larger.length) {
            smaller = other.coefficients;
            larger = coefficients;
        }
        int[] sum = new int[larger.length];
        int diff = larger.length - smaller.length;
        System.arraycopy(larger, 0, sum, 0, diff);
        for (int i = diff; i < larger.length; i++) {
            sum[i] = smaller[i - diff] ^ larger[i];
        }
        return new GaloisPoly(field, sum);
    }
}
