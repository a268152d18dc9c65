/*
 * Groups the enums for tax base and tax rate. TaxRate pairs each letter code with an exact rate
 * and a display label, and getTaxRate decodes the single-character codes found in stored and JSON
 * text.
 */
package de.pelbebex.android.db;

import java.math.BigDecimal;

public interface Constants {

    public static enum TaxBase {
        Brutto, Netto, NULL;

        /**
         * Matches 'brutto' or 'netto' ignoring case; null and any other text give the NULL
         * constant, never a Java null.
         */
        public static TaxBase fromString(String s) {

            if ("brutto".equalsIgnoreCase(s)) {
                return Brutto;
            } else if ("netto".equalsIgnoreCase(s)) {
                return Netto;
            }

            return NULL;
        }
    }

    public static enum TaxRate {
        /**
         * Rates are exact decimal fractions, e.g. 0.19 stands for 19 %; NULL is 0 %.
         */
        A(new BigDecimal("0.19"), "A - 19 % - voller Steuersatz"), B(new BigDecimal("0.07"), "B - 7 % - ermäßigter Steuersatz"), C(new BigDecimal("0.16"), "C - 16 % - voller Steuersatz Vorjahr"), D(new BigDecimal("0.07"), "D - 7 % - ermäßigter Steuersatz bei innergemeinschaftlichem Erwerb"), E(
                new BigDecimal("0.19"), "E - 19 % - voller Steuersatz bei innergemeinschaftlichem Erwerb"), F(new BigDecimal("0.16"), "F - 16 % - voller Steuersatz Vorjahr bei innergemeinschaftlichem Erwerb"), G(
                new BigDecimal("0.095"), "G - 9,5 % - Hälfte des vollen Steuersatzes"), H(new BigDecimal("0.09"), "H - 9 % - freier Steuersatz"), NULL(BigDecimal.ZERO, "0 - 0 % - keine Berechnung der Vor- bzw. Umsatzsteuer");

        private BigDecimal taxRate;

        private String label;

        private TaxRate(BigDecimal taxRate, String label) {
            this.taxRate = taxRate;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public BigDecimal getTaxRate() {
            return taxRate;
        }

        /**
         * Each letter A to H resolves to the constant of the same name and '0' to NULL. Any other
         * character, lowercase letters included, gives null, so callers check the result for null.
         */
        public static TaxRate getTaxRate(char c) {
            switch (c) {
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
                return valueOf(Character.toString(c));
            case '0':
                return NULL;
            default:
                return null;
            }
        }
    }
}
