// Stand-in for Google Mobile Ads' doubleclick.PublisherAdRequest: holds the custom targeting.
package com.google.android.gms.ads.doubleclick;

import java.util.HashMap;
import java.util.Map;

public class PublisherAdRequest {
    private final Map<String, String> customTargeting;
    private final String publisherProvidedId;

    private PublisherAdRequest(Builder builder) {
        customTargeting = builder.customTargeting;
        publisherProvidedId = builder.publisherProvidedId;
    }

    public Map<String, String> getCustomTargeting() {
        return customTargeting;
    }

    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public static class Builder {
        private final Map<String, String> customTargeting = new HashMap<>();
        private String publisherProvidedId;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder setPublisherProvidedId(String id) {
            publisherProvidedId = id;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
