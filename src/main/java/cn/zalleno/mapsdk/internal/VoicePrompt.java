package cn.zalleno.mapsdk.internal;

/**
 * The voice-guidance prompt: the route step it speaks for (or null), the text, and whether it is
 * the "continue on the current road" reminder.
 */
public final class VoicePrompt {
    public final RouteStep step;
    public final String text;
    public final boolean reminder;

    public VoicePrompt(RouteStep step, String text, boolean reminder) {
        this.step = step;
        this.text = text;
        this.reminder = reminder;
    }
}
