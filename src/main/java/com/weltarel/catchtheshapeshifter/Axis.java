/*
 * Eleven axis values: kNothing, then each of five axes in a negative and positive form.
 */
package com.weltarel.catchtheshapeshifter;

enum Axis {
    kNothing,
    kNegRX,
    kRX,
    kNegRZ,
    kRZ,
    kNegX,
    kX,
    kNegY,
    kY,
    kNegZ,
    kZ
}
