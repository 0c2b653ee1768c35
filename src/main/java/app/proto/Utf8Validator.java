/*
 * Checks whether a byte range holds well-formed UTF-8 by walking lead bytes as signed Java values
 * and testing each continuation byte.
 */
package app.proto;

public abstract class Utf8Validator {
    // Skips the leading ASCII run, then checks every multi-byte sequence up to the end index.
    public static boolean isValidUtf8(byte[] bytes, int i, int i2) {
        int i3;
        while (true) {
            i3 = 0;
            // A negative byte ends the ASCII run; an empty range (i >= i2) skips everything and
            // returns true.
            if (i >= i2 || bytes[i] < 0) {
                if (i < i2) {
                    while (i < i2) {
                        int i4 = i + 1;
                        byte b = bytes[i];
                        if (b >= 0) {
                            i = i4;
                        } else if (b < -32) {
                            // A two-byte lead cut off at the end is rejected; leads below -62
                            // (0xC0, 0xC1) are overlong, and the next byte must be a continuation
                            // (at most -65). For C3 A9, b is -61 and the next byte -87, so i
                            // advances by 2.
                            if (i4 >= i2) {
                                return false;
                            } else if (b < -62 || bytes[i4] > -65) {
                                return false;
                            } else {
                                i = i4 + 1;
                            }
                        } else if (b < -16) {
                            // A three-byte lead with fewer than two bytes left is handed to an
                            // external check whose result must equal zero.
                            if (i4 >= i2 - 1) {
                                return i3 == com.google.android.gms.internal.measurement.i_2.a(bytes, i4, i2);
                            }
                            int i5 = i4 + 1;
                            byte b2 = bytes[i4];
                            // After 0xE0 the second byte must be at least 0xA0 to reject overlong
                            // forms, and after 0xED it must be below 0xA0 to reject surrogates.
                            if (b2 > -65 || ((b == -32 && b2 < -96) || ((b == -19 && b2 >= -96) || bytes[i5] > -65))) {
                                return false;
                            }
                            i = i5 + 1;
                        } else if (i4 >= i2 - 2) {
                            // A four-byte lead with fewer than three bytes left goes to the same
                            // external check.
                            return i3 == com.google.android.gms.internal.measurement.i_2.a(bytes, i4, i2);
                        } else {
                            int i6 = i4 + 1;
                            byte b3 = bytes[i4];
                            // The shifted sum is nonzero for overlong forms and for code points
                            // above U+10FFFF, so both are rejected.
                            if (b3 > -65 || ((b << 28) + (b3 + 112)) >> 30 != 0) {
                                return false;
                            }
                            int i7 = i6 + 1;
                            if (bytes[i6] > -65 || bytes[i7] > -65) {
                                return false;
                            }
                            i = i7 + 1;
                        }
                    }
                }
                // Reached once the whole range is consumed without a rejection.
                return i3 == 0;
            }
            i++;
        }
    }
}
