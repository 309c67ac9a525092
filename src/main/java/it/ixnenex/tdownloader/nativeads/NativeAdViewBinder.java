/*
 * Subclass whose Builder wraps each NativeAdConfig.Builder setter in a shorter name that returns
 * the subclass Builder. Chained calls therefore keep the subclass type, and build yields a
 * NativeAdViewBinder.
 */
package it.ixnenex.tdownloader.nativeads;

/**
 * A NativeAdConfig built with the shorter builder names the cloud folder screen uses.
 */
public class NativeAdViewBinder extends NativeAdConfig {

    NativeAdViewBinder(Builder builder) {
        super(builder);
    }

    public static class Builder extends NativeAdConfig.Builder {

        public Builder(int layoutId) {
            super(layoutId);
        }

        public Builder titleId(int id) {
            setTitleId(id);
            return this;
        }

        public Builder textId(int id) {
            setTextId(id);
            return this;
        }

        public Builder mainImageId(int id) {
            setMainImageId(id);
            return this;
        }

        public Builder iconImageId(int id) {
            setIconImageId(id);
            return this;
        }

        /**
         * Maps onto setCtaId.
         */
        public Builder callToActionId(int id) {
            setCtaId(id);
            return this;
        }

        public Builder privacyIconId(int id) {
            setPrivacyIconId(id);
            return this;
        }

        @Override
        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }
}
