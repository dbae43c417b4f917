package cn.zalleno.mapsdk.internal;

/**
 * The voice-guidance prompt: the route step it speaks for (or
 * null), the text, and whether it is the "continue on the current road" reminder.
 */
public final class VoicePrompt {
    public final Object c;
    public final Object d;
    public final boolean b;

    public VoicePrompt(Object step, String text, boolean b) {
        this.c = step;
        this.d = text;
        this.b = b;
    }
}
