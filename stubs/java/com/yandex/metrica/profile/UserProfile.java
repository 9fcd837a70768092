/* Stand-in for AppMetrica's user profile (see YandexMetrica): the attributes applied to it. */
package com.yandex.metrica.profile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UserProfile {
    /**
     * A public map of key to value, which AppMetrica's UserProfile does not expose.
     */
    public final Map<String, String> attributes;

    private UserProfile(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, String> attributes = new LinkedHashMap<>();

        public Builder apply(Attribute attribute) {
            attributes.put(attribute.key, attribute.value);
            return this;
        }

        public UserProfile build() {
            return new UserProfile(new LinkedHashMap<>(attributes));
        }
    }
}
