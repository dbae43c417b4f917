package androidx.activity;

/**
 * The voice-guidance prompt (kept under the name R8 gave it): the route step it speaks for (or
 * null), the text, and whether it is the "continue on the current road" reminder.
 */
public final class m_2 {
    public final Object c;
    public final Object d;
    public final boolean b;

    public m_2(Object step, String text, boolean b) {
        this.c = step;
        this.d = text;
        this.b = b;
    }
}
