/*
 * Builds a table that turns each Axis constant into a fixed case number, so code can branch on
 * Axis through an int array indexed by ordinal. The static block fills it once, when the class is
 * first initialized. Numbers run from 1 for kNothing to 11 for kZ, in declaration order.
 */
package com.weltarel.catchtheshapeshifter;

class AxisSwitchMap {
    /**
     * Sized to the constant count at run time; any slot left unassigned stays 0, which matches no
     * numbered case.
     */
    static final int[] $SwitchMap$com$weltarel$catchtheshapeshifter$Axis = new int[Axis.values().length];

    static {
        try {
            // Each assignment has its own try, so a NoSuchFieldError for one constant skips only
            // that slot. For example, if kRX were absent at run time, the other slots would still
            // get 1, 2 and 4 through 11.
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kNothing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kNegRX.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kRX.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kNegRZ.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kRZ.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kNegX.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kX.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kNegY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kY.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kNegZ.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$weltarel$catchtheshapeshifter$Axis[Axis.kZ.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
    }
}
