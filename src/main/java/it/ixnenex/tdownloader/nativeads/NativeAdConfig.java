/*
 * Immutable set made of a row layout resource id and the ids of the views inside it. The nested
 * Builder has chaining setters, and build copies every value into the final fields. The fields are
 * package-private, so renderers in this package read them directly.
 */
package it.ixnenex.tdownloader.nativeads;

/**
 * The layout of a native-ad row and the ids of its views.
 */
public class NativeAdConfig {
    /**
     * NativeAdWrapper.createView reads this to inflate the row.
     */
    final int layoutId;
    /**
     * A view id that is never set stays 0, which is not a valid resource id.
     */
    final int titleId;
    final int textId;
    final int mainImageId;
    final int iconImageId;
    final int ctaId;
    final int privacyIconId;

    NativeAdConfig(Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.mainImageId = builder.mainImageId;
        this.iconImageId = builder.iconImageId;
        this.ctaId = builder.ctaId;
        this.privacyIconId = builder.privacyIconId;
    }

    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int mainImageId;
        private int iconImageId;
        private int ctaId;
        private int privacyIconId;

        /**
         * The layout id is required and fixed at construction; every view id is optional.
         */
        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setTextId(int textId) {
            this.textId = textId;
            return this;
        }

        public Builder setMainImageId(int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public Builder setIconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder setCtaId(int ctaId) {
            this.ctaId = ctaId;
            return this;
        }

        public Builder setPrivacyIconId(int privacyIconId) {
            this.privacyIconId = privacyIconId;
            return this;
        }

        /**
         * Each call builds a new object from the current values, so one builder can produce
         * several configs.
         */
        public NativeAdConfig build() {
            return new NativeAdConfig(this);
        }
    }
}
