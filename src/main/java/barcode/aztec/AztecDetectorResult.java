/*
 * Holds what the Aztec detector found: the sampled bit matrix and corner points passed to the
 * superclass, plus three detection values.
 */
package barcode.aztec;

import barcode.ResultPoint;
import barcode.common.BitMatrix;

import app.proto.x_2;

public final class AztecDetectorResult extends x_2 {
    public final int q;
    public final int p;
    public final boolean o;

    public AztecDetectorResult(BitMatrix bits, ResultPoint[] points, boolean o, int p, int q) {
        super(5, bits, points);
        this.o = o;
        this.p = p;
        this.q = q;
    }
}
