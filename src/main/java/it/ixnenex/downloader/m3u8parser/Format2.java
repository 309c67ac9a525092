/*
 * Immutable description of one media track: codecs, bitrate, video size and frame rate, or audio
 * channels and sample rate. It is built through factory methods that set each field they do not
 * take to NO_VALUE, a null byte array, or a Long.MAX_VALUE duration. equals compares every stored
 * field except the hash cache, including initialization data byte by byte. hashCode is computed on
 * first use from a subset of those fields and then cached, which depends on the fields never
 * changing after construction.
 */
package it.ixnenex.downloader.m3u8parser;

import it.ixnenex.downloader.EqualityUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Format2 {

    /** The value used for fields that have not been set. */
    public static final int NO_VALUE = -1;

    /**
     * Zero means not yet computed; hashCode fills this on its first call.
     */
    private int hashCodeCache;

    public final String id;
    public final String label;
    public final String language;
    public final String codecs;
    /**
     * Numeric fields hold NO_VALUE (-1) when a factory does not set them.
     */
    public final int bitrate;
    public final int roleFlags;
    public final int width;
    public final int height;
    /**
     * Factories that pass NO_VALUE leave this at -1.0f, because the int widens to float.
     */
    public final float frameRate;
    public final int maxWidth;
    public final float volume;
    /**
     * A single byte array that every factory leaves null; it is separate from initDataList, which
     * holds a list of arrays.
     */
    public final byte[] initData;
    public final int maxHeight;
    public final int channelCount;
    public final int sampleRate;
    public final int encoderDelay;
    public final int selectionFlags;
    public final String mimeType;
    public final int accessibilityFlags;
    /**
     * Each factory sets this to Long.MAX_VALUE.
     */
    public final long durationUs;
    public final List<byte[]> initDataList;

    /**
     * Package-private full constructor. The sixteenth argument, named ignored, is not stored, and
     * arrays and lists are kept by reference without copying.
     */
    Format2(
            String id,
            String label,
            String language,
            String codecs,
            int bitrate,
            int roleFlags,
            int width,
            int height,
            float frameRate,
            int maxWidth,
            float volume,
            byte[] initData,
            int maxHeight,
            int channelCount,
            int sampleRate,
            int ignored,
            int encoderDelay,
            int selectionFlags,
            String mimeType,
            int accessibilityFlags,
            long durationUs,
            List<byte[]> initializationData) {
        this.id = id;
        this.label = label;
        this.language = language;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.roleFlags = roleFlags;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxWidth = maxWidth;
        this.volume = volume;
        this.initData = initData;
        this.maxHeight = maxHeight;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.encoderDelay = encoderDelay;
        this.selectionFlags = selectionFlags;
        this.mimeType = mimeType;
        this.accessibilityFlags = accessibilityFlags;
        this.durationUs = durationUs;
        // A null list becomes an empty list, so equals and its size check never meet null.
        this.initDataList = initializationData == null ? Collections.emptyList() : initializationData;
    }

    /**
     * Audio factory: keeps channel count, sample rate, MIME type and initialization data, and sets
     * the video size and frame rate to NO_VALUE.
     */
    public static Format2 createAudioFormat(
            String id,
            String label,
            String language,
            String codecs,
            int bitrate,
            int channelCount,
            int sampleRate,
            List<byte[]> initializationData,
            int selectionFlags,
            String mimeType) {
        return new Format2(
                id,
                label,
                language,
                codecs,
                bitrate,
                /* roleFlags= */ Format2.NO_VALUE,
                /* width= */ Format2.NO_VALUE,
                /* height= */ Format2.NO_VALUE,
                /* frameRate= */ Format2.NO_VALUE,
                /* maxWidth= */ Format2.NO_VALUE,
                /* volume= */ Format2.NO_VALUE,
                /* initData= */ null,
                /* maxHeight= */ Format2.NO_VALUE,
                channelCount,
                sampleRate,
                /* ignored= */ Format2.NO_VALUE,
                /* encoderDelay= */ Format2.NO_VALUE,
                selectionFlags,
                mimeType,
                /* accessibilityFlags= */ Format2.NO_VALUE,
                /* durationUs= */ Long.MAX_VALUE,
                initializationData);
    }

    /**
     * Text factory: the same as createFormat with accessibilityFlags set to NO_VALUE, so no media
     * fields or initialization data are set.
     */
    public static Format2 createTextFormat(
            String id,
            String label,
            String language,
            String codecs,
            int bitrate,
            int selectionFlags,
            String mimeType) {
        return createFormat(
                id,
                label,
                language,
                codecs,
                bitrate,
                selectionFlags,
                mimeType,
                /* accessibilityFlags= */ Format2.NO_VALUE);
    }

    /**
     * Generic factory with no media-specific fields; its null initializationData becomes an empty
     * list in the constructor.
     */
    public static Format2 createFormat(
            String id,
            String label,
            String language,
            String codecs,
            int bitrate,
            int selectionFlags,
            String mimeType,
            int accessibilityFlags) {
        return new Format2(
                id,
                label,
                language,
                codecs,
                bitrate,
                /* roleFlags= */ Format2.NO_VALUE,
                /* width= */ Format2.NO_VALUE,
                /* height= */ Format2.NO_VALUE,
                /* frameRate= */ Format2.NO_VALUE,
                /* maxWidth= */ Format2.NO_VALUE,
                /* volume= */ Format2.NO_VALUE,
                /* initData= */ null,
                /* maxHeight= */ Format2.NO_VALUE,
                /* channelCount= */ Format2.NO_VALUE,
                /* sampleRate= */ Format2.NO_VALUE,
                /* ignored= */ Format2.NO_VALUE,
                /* encoderDelay= */ Format2.NO_VALUE,
                selectionFlags,
                mimeType,
                accessibilityFlags,
                /* durationUs= */ Long.MAX_VALUE,
                /* initializationData= */ null);
    }

    /**
     * Video factory: keeps width, height and frame rate, and leaves mimeType null, unlike the
     * audio and generic factories.
     */
    public static Format2 createVideoFormat(
            String id,
            String label,
            String language,
            String codecs,
            int bitrate,
            int width,
            int height,
            float frameRate,
            List<byte[]> initializationData,
            int selectionFlags) {
        return new Format2(
                id,
                label,
                language,
                codecs,
                bitrate,
                /* roleFlags= */ Format2.NO_VALUE,
                width,
                height,
                frameRate,
                /* maxWidth= */ Format2.NO_VALUE,
                /* volume= */ Format2.NO_VALUE,
                /* initData= */ null,
                /* maxHeight= */ Format2.NO_VALUE,
                /* channelCount= */ Format2.NO_VALUE,
                /* sampleRate= */ Format2.NO_VALUE,
                /* ignored= */ Format2.NO_VALUE,
                /* encoderDelay= */ Format2.NO_VALUE,
                selectionFlags,
                /* mimeType= */ null,
                /* accessibilityFlags= */ Format2.NO_VALUE,
                /* durationUs= */ Long.MAX_VALUE,
                initializationData);
    }

    /**
     * Two formats are equal only when every stored field matches. hashCodeCache is left out, so an
     * instance with a cached hash still equals one without.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass rather than instanceof; because Format2 is final, both give the same
        // result.
        if (obj == null || Format2.class != obj.getClass()) {
            return false;
        }
        Format2 other = (Format2) obj;
        // frameRate and volume are compared with ==, so two NO_VALUE floats match. Strings go
        // through EqualityUtil.areEqual, and the single initData array is compared by content with
        // Arrays.equals.
        if (bitrate == other.bitrate
                && roleFlags == other.roleFlags
                && width == other.width
                && height == other.height
                && frameRate == other.frameRate
                && maxWidth == other.maxWidth
                && volume == other.volume
                && maxHeight == other.maxHeight
                && channelCount == other.channelCount
                && sampleRate == other.sampleRate
                && encoderDelay == other.encoderDelay
                && durationUs == other.durationUs
                && selectionFlags == other.selectionFlags
                && EqualityUtil.areEqual(id, other.id)
                && EqualityUtil.areEqual(mimeType, other.mimeType)
                && accessibilityFlags == other.accessibilityFlags
                && EqualityUtil.areEqual(label, other.label)
                && EqualityUtil.areEqual(language, other.language)
                && EqualityUtil.areEqual(codecs, other.codecs)
                && Arrays.equals(initData, other.initData)
                && initDataList.size() == other.initDataList.size()) {
            // Lists of equal size are then compared position by position, each array by content,
            // so the same arrays in a different order are unequal.
            for (int i = 0; i < initDataList.size(); i++) {
                if (!Arrays.equals(initDataList.get(i), other.initDataList.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Hashes only id, label, language, codecs, bitrate, width, height, channelCount, sampleRate,
     * mimeType and accessibilityFlags. equals compares all of these as well, so equal formats
     * always get equal hashes.
     */
    @Override
    public int hashCode() {
        // A real result of zero looks the same as an empty cache, so it is recomputed on each call
        // and gives the same value every time.
        if (hashCodeCache == 0) {
            // Each step multiplies the running value by 31 and adds the next field, with a null
            // string counting as 0.
            int result = 17;
            result = 31 * result + (id == null ? 0 : id.hashCode());
            result = 31 * result + (label == null ? 0 : label.hashCode());
            result = 31 * result + (language == null ? 0 : language.hashCode());
            result = 31 * result + (codecs == null ? 0 : codecs.hashCode());
            result = 31 * result + bitrate;
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + channelCount;
            result = 31 * result + sampleRate;
            result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
            result = 31 * result + accessibilityFlags;
            hashCodeCache = result;
        }
        return hashCodeCache;
    }

    @Override
    public String toString() {
        // Gives a summary only: codecs, flags, initialization data and duration are left out, so
        // two unequal formats can print the same text.
        return "Format("
                + id
                + ", "
                + label
                + ", "
                + language
                + ", "
                + bitrate
                + ", "
                + mimeType
                + ", "
                + "["
                + width
                + ", "
                + height
                + ", "
                + frameRate
                + "]"
                + ", ["
                + channelCount
                + ", "
                + sampleRate
                + "])";
    }
}
