package com.renvozo.library.analytics.sdk.codec.serializer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Makes ProtoWriters over an output stream.
 */
public final class ProtoWriterFactory {
    private static final ProtoWriterFactory INSTANCE = new ProtoWriterFactory();

    private ProtoWriterFactory() {
    }

    public static ProtoWriterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param charset charset name for strings; null means UTF-8.
     */
    public ProtoWriter create(OutputStream out, String charset) {
        return new StreamProtoWriter(out, charset == null ? Charset.forName("UTF-8") : Charset.forName(charset));
    }

    private static final class StreamProtoWriter implements ProtoWriter {
        private final DataOutputStream out;
        private final Charset charset;

        StreamProtoWriter(OutputStream out, Charset charset) {
            this.out = new DataOutputStream(out);
            this.charset = charset;
        }

        @Override
        public void writeType(int type) throws IOException {
            out.writeByte(type);
        }

        @Override
        public void writeInt(int value) throws IOException {
            out.writeInt(value);
        }

        @Override
        public void writeLong(long value) throws IOException {
            out.writeLong(value);
        }

        @Override
        public void writeDouble(double value) throws IOException {
            out.writeDouble(value);
        }

        @Override
        public void writeString(String value) throws IOException {
            byte[] bytes = value == null ? new byte[0] : value.getBytes(charset);
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        @Override
        public void writeCount(int count) throws IOException {
            out.writeInt(count);
        }

        @Override
        public void beginArray() throws IOException {
            out.writeByte('[');
        }

        @Override
        public void endArray() throws IOException {
            out.writeByte(']');
        }

        @Override
        public void beginMap() throws IOException {
            out.writeByte('{');
        }

        @Override
        public void endMap() throws IOException {
            out.writeByte('}');
        }

        @Override
        public void beginItem() throws IOException {
            out.writeByte(',');
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }
}
