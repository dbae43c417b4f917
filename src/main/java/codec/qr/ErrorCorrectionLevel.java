package codec.qr;

/**
 * <p>Error correction levels, each carrying the bit value that encodes it.</p>
 *
 */
public enum ErrorCorrectionLevel {

  L(0x01),
  M(0x00),
  Q(0x03),
  H(0x02);

  /**
   * Indexed by bit value, so FOR_BITS[level.getBits()] returns that level; the order must match
   * the constants.
   */
  private static final ErrorCorrectionLevel[] FOR_BITS = {M, L, H, Q};
  private final int bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  /**
   * @return the bit value encoding this level
   */
  public final int getBits() {
    return bits;
  }

}
