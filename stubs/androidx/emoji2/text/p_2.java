// Stand-in for androidx.emoji2.text.EmojiProcessor.EmojiProcessCallback (R8 name p_2).
package androidx.emoji2.text;

public interface p_2 {
    Object b();

    boolean e(CharSequence text, int start, int end, w_2 rasterizer);
}
