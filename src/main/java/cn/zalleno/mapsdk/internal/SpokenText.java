package cn.zalleno.mapsdk.internal;

/** The form in which a guidance text is spoken. */
public final class SpokenText {
    private SpokenText() {
    }

    public static String normalize(String text) {
        return RouteUtils.normalizeChineseTurn(text);
    }
}
