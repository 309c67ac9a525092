/*
 * Maps the string codes "-1", "0" and "1" to enum constants and back, via getValue and fromValue.
 */
package it.ixnenex.isgdpr;

public enum CmpGdprStatus {
    CMPGDPRUnknown("-1"), CMPGDPRDisabled("0"), CMPGDPREnabled("1");

    private final String value;

    CmpGdprStatus(final String value) {
        this.value = value;
    }

    /**
     * Scans the constants comparing codes with equals; unmatched or null text yields null, not an
     * exception.
     */
    public static CmpGdprStatus fromValue(String text) {
        for (int i = 0; i < CmpGdprStatus.values().length; i++) {
            if (CmpGdprStatus.values()[i].value.equals(text)) {
                return CmpGdprStatus.values()[i];
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
