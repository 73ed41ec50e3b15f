/*
 * Wraps another RequestBody so that, while OkHttp writes it to the network, a listener receives
 * the running total of bytes written and the body's content length. writeTo places a counting
 * ForwardingSink between the wrapped body and the sink it is handed. Length and media type are
 * delegated to the wrapped body.
 */
package com.renvozo.download.upload;

import com.renvozo.download.util.LogHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    private static final String TAG = "a";
    
    private final RequestBody body;
    private final ProgressListener listener;
    private BufferedSink sink;

    public ProgressRequestBody(RequestBody body, ProgressRequestBody.ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }
    
    /**
     * Called after each chunk reaches the underlying sink, with the cumulative byte count and the
     * total from contentLength. That total may be -1 when the wrapped body does not know its
     * length.
     */
    public interface ProgressListener {
        void onProgress(long rawBytesWritten, long rawContentLength);
    }
    
    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            
            long bytesWritten = 0L;
            long totalBytes = 0L;
            
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                try {
                    super.write(source, byteCount);
                    
                    // The length is fetched on the first write and then kept; if the wrapped body
                    // reports zero, it is asked again on every write.
                    if (totalBytes == 0L) {
                        totalBytes = contentLength();
                    }
                    
                    //增加当前写入的字节数
                    bytesWritten += byteCount;
                    //回调上传接口
                    LogHelper.LOGGER.debug(TAG, "sink : " + bytesWritten + "/" + totalBytes);
                    if (listener != null) {
                        listener.onProgress(bytesWritten, totalBytes);
                    }
                } catch (IllegalStateException e) {
                    throw new IOException(e.getMessage());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e.getMessage());
                }
            }
        };
    }
    
    /**
     * 重写调用实际的请求体的contentLength
     */
    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }
    
    /**
     * 重写调用实际的请求体的contentType
     */
    @Override
    public MediaType contentType() {
        return body.contentType();
    }
    
    /**
     * 重写进行写入
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        // The wrapped sink is built on each writeTo, around the sink that call is given.
        //包装完成的BufferedSink
        this.sink = Okio.buffer(wrapSink(sink));
        //写入
        body.writeTo(this.sink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        this.sink.flush();
    }
}
