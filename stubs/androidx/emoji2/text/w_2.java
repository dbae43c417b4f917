// Stand-in for androidx.emoji2.text.TypefaceEmojiRasterizer (R8 name w_2): c holds the flag bits.
package androidx.emoji2.text;

public class w_2 {
    public int c;
}
