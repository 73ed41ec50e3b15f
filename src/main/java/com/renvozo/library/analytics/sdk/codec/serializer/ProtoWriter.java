package com.renvozo.library.analytics.sdk.codec.serializer;

import java.io.IOException;

/**
 * Writes the binary record format of the upload packet. All numbers are big-endian.
 * <ul>
 * <li>type marker: 1 byte (0 absent, 1 present)</li>
 * <li>int: 4 bytes; long: 8 bytes; double: 8 bytes (IEEE 754)</li>
 * <li>string: 4-byte byte length, then the bytes in the writer's charset (UTF-8 unless given)</li>
 * <li>array: '[', count (4 bytes), each item ',' + item, ']'; map: '{', count, each item ',' +
 * key + value, '}'</li>
 * </ul>
 */
public interface ProtoWriter {
    void writeType(int type) throws IOException;

    void writeInt(int value) throws IOException;

    void writeLong(long value) throws IOException;

    void writeDouble(double value) throws IOException;

    /**
     * A null string is written as an empty one.
     */
    void writeString(String value) throws IOException;

    void writeCount(int count) throws IOException;

    void beginArray() throws IOException;

    void endArray() throws IOException;

    void beginMap() throws IOException;

    void endMap() throws IOException;

    void beginItem() throws IOException;

    void flush() throws IOException;
}
