/*
 * Holds the two length units. scaleTo gives 1 for the same unit, 1/25.4 from MM to INCH and 25.4
 * from INCH to MM.
 */
package com.lanverio.core.model;

public class UnitUtils {
    public enum Units {
        MM,
        INCH;

        /**
         * Factor that converts a length in this unit to the target unit.
         */
        public double scaleTo(Units target) {
            if (this == target) {
                return 1.0;
            }
            return this == MM ? 1.0 / 25.4 : 25.4;
        }
    }
}
