/*
 * Turns a consent string into two strings of '0' and '1' characters, one for purposes and one for
 * vendors, and stores them through ConsentPreferences. decode is the entry point: it maps the
 * URL-safe base64 alphabet to the standard one, expands the bytes into a bit string, reads fields
 * at fixed bit offsets in parseConsentString, and ends with saveConsent. The fields carry state
 * between these steps: parseConsentString sets maxVendorId and, for range encoding,
 * consentSection, which buildVendorBits then reads to fill vendorBits.
 */
package it.ixnenex.isgdpr;

import android.content.Context;
import android.util.Base64;
import android.util.Log;


public class ConsentDecoder {
    /**
     * Both strings start empty, so input too short to parse is saved as empty strings.
     */
    private String purposeBits = "";
    private String vendorBits = "";
    private ConsentEntries consentSection;
    private int maxVendorId;
    private Context context;

    public ConsentDecoder(Context ctx){
        this.context = ctx;
    }

    /**
     * Expands each byte to eight characters, most significant bit first: the 0x80 mask tests the
     * top bit and the left shift brings the next one up, so 0xA0 gives "10100000" and the result
     * has eight characters per byte.
     */
    private StringBuilder toBitString(byte[] bytes) {

        StringBuilder bitString = new StringBuilder();
        for (byte aByte : bytes) {

            for (int i = 0; i < Byte.SIZE; i++) {
                bitString.append(((aByte & 0x80) == 0) ? 0 : 1);
                aByte = (byte) (aByte << 1);
            }
        }

        return bitString;
    }


    private int parseBinary(String string){
        return Integer.parseInt(string, 2);
    }

    /**
     * Index 0 of the array is unused so vendor ids map straight to indexes; ids outside
     * 1..maxVendorId are dropped and ranges are clamped, so a range whose start is above its end
     * sets nothing.
     */
    private void buildVendorBits(){
        boolean[] matchingVendors = new boolean[maxVendorId + 1];
        for (VendorRange vendorRange : consentSection.getEntries()) {
            if(vendorRange.getSingleOrRange() == '0'){
                int vendorId = parseBinary(vendorRange.getSingleVendorId());
                if(vendorId >= 1 && vendorId <= maxVendorId){
                    matchingVendors[vendorId] = true;
                }
            } else {
                int startId = parseBinary(vendorRange.getStartVendorId());
                int endId = parseBinary(vendorRange.getEndVendorId());
                int from = Math.max(startId, 1);
                int to = Math.min(endId, maxVendorId);
                for (int i = from; i <= to; i++) {
                    matchingVendors[i] = true;
                }
            }
        }

        StringBuilder bits = new StringBuilder();
        for (int i = 1; i <= maxVendorId; i++) {
            if(matchingVendors[i]){
                // A listed vendor gets the opposite of the default consent bit: with default '0',
                // maxVendorId 4 and one single entry for id 3 the result is "0010", and with
                // default '1' it is "1101".
                bits.append(consentSection.getDefaultConsent() == '0' ? "1" : "0");
            } else {
                bits.append(consentSection.getDefaultConsent() == '0' ? "0" : "1");
            }
        }
        vendorBits = bits.toString();
    }

    /**
     * Needs more than 172 bits so the encoding bit at 172 exists; purposes are bits 132..155 and
     * maxVendorId is bits 156..171. Bitfield encoding copies the next maxVendorId bits only when
     * all are present, while range encoding needs at least 186 bits for the default bit at 173 and
     * the 12-bit entry count at 174..185.
     */
    private void parseConsentString(StringBuilder consentString){
        if(consentString.length() > 172) {
            maxVendorId = parseBinary(consentString.substring(156, 172));
            char encoding = consentString.charAt(172);
            purposeBits = consentString.substring(132, 132 + 24);
            if(encoding == '0'){
                if(consentString.length() >= 173 + maxVendorId) {
                    vendorBits = consentString.substring(173, 173 + maxVendorId);
                }
            } else if(consentString.length() >= 186){
                consentSection = new ConsentEntries();
                char dconsent = consentString.charAt(173);
                consentSection.setDefaultConsent(dconsent);
                int numEntries = parseBinary(consentString.substring(174, 186));
                consentSection.setNumEntries(numEntries);
                int index  = 186;
                for (int i = 0; i < numEntries; i++) {
                    // Parsing stops at the first entry that would run past the end, keeping the
                    // entries already read even though numEntries still holds the declared count.
                    if(index >= consentString.length()){
                        break;
                    }
                    char singleOrRange = consentString.charAt(index);
                    int entryLength = singleOrRange == '0' ? 16 : 32;
                    if(index + 1 + entryLength > consentString.length()){
                        break;
                    }
                    VendorRange vendorRange = new VendorRange();
                    consentSection.getEntries().add(vendorRange);
                    vendorRange.setSingleOrRange(singleOrRange);
                    index = index + 1;
                    if(singleOrRange == '0'){
                        vendorRange.setSingleVendorId(consentString.substring(index, index + 16));
                        index = index + 16;
                    } else {
                        vendorRange.setStartVendorId(consentString.substring(index, index + 16));
                        index = index + 16;
                        vendorRange.setEndVendorId(consentString.substring(index, index + 16));
                        index = index + 16;

                    }
                }
                buildVendorBits();
            }
        }
    }

    private void saveConsent(){
        Log.d("ConsentDecoder","purposes: "+purposeBits);
        Log.d("ConsentDecoder","vendors: "+vendorBits);
        ConsentPreferences.setPurposeConsents(context, purposeBits);
        ConsentPreferences.setVendorConsents(context, vendorBits);
    }

    /**
     * s must not be null; malformed base64 throws IllegalArgumentException and returns before
     * saving, so stored preferences stay as they were.
     */
    public void decode(String s){
        byte[] bytes = null;
        try {
            s = s.replaceAll("_", "/").replaceAll("-", "+");
            bytes = Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return;
        }
        StringBuilder consentString = toBitString(bytes);
        parseConsentString(consentString);
        saveConsent();
    }

}
