/* Stand-in for AppMetrica's profile attributes (see YandexMetrica): a named string value. */
package com.yandex.metrica.profile;

public final class Attribute {
    final String key;
    final String value;

    private Attribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static Attribute customString(String key) {
        return new Attribute(key, null);
    }

    public Attribute withValue(String value) {
        return new Attribute(key, value);
    }
}
