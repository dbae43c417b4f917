// Stand-in for androidx.emoji2.text.FontRequestEmojiCompatConfig.FontProviderHelper (used as a type only).
package pool;

public class ObjectPool {
}
