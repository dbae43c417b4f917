/*
 * Reads lines from the LineSource in reader until an empty line and collects them as name/value
 * pairs in a Headers. limit is a shared budget: each line read is passed the current limit and
 * then subtracts its own length. reader and limit must be set before readHeaders is called.
 */
package cn.zalleno.mapsdk.internal;

import http.Headers;
import stream.LineSource;

import java.io.EOFException;

/**
 * 逐行读取头部，直到遇到空行。
 *
 * <p>每行在第一个冒号处（从第二个字符起查找）拆成名称和值；
 * 没有冒号时名称为空，开头的冒号会被去掉。
 */
public final class MetadataParser {

    // 剩余可读取的长度上限，每读一行减去该行长度
    public long limit;

    // 行数据来源
    public Object reader;

    public Headers readHeaders() throws EOFException {
        HeadersBuilder builder = new HeadersBuilder(13);
        while (true) {
            String line = ((LineSource) reader).readLine(limit);
            // The next readLine receives the reduced budget; only characters are counted, not line
            // terminators.
            limit -= (long) line.length();
            if (line.length() == 0) {
                return builder.build();
            }
            // The search starts at index 1, so a leading colon is not treated as the separator.
            // For example, ":path:/x" gives the name ":path" and the value "/x". Values are not
            // trimmed.
            int index = line.indexOf(':', 1);
            if (index != -1) {
                String name = line.substring(0, index);
                index++;
                String value = line.substring(index);
                builder.add(name, value);
                continue;
            }
            // charAt(0) is reached only for non-empty lines, because empty lines returned earlier.
            if (line.charAt(0) == ':') {
                line = line.substring(1);
            }
            builder.add("", line);
        }
    }
}
