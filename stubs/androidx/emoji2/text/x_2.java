// Stand-in for androidx.emoji2.text.TypefaceEmojiSpan (R8 name x_2).
package androidx.emoji2.text;

public class x_2 {
    public final w_2 a;

    public x_2(w_2 rasterizer) {
        this.a = rasterizer;
    }
}
