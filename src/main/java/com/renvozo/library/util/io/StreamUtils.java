/*
 * Static helpers for byte streams: wrapping part of an array as a stream, joining a stream's text
 * lines into one string, closing without throwing, and copying from an input to an output stream
 * either to the end or up to a byte limit. copy delegates to copyLimited, passing -1 to mean no
 * limit.
 */
package com.renvozo.library.util.io;

import com.renvozo.library.util.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils
{
   public static InputStream byteArrayStream(byte[] data, int start, int length)
   {
      return new ByteArrayInputStream(data, start, length);
   }

   public static String readToString(InputStream is) throws IOException
   {
      // Decodes with the platform default charset and does not close is.
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuffer sb = new StringBuffer();
      String str;
      while((str = reader.readLine()) != null)
      {
         // readLine strips the line terminators and nothing is put back, so "a\nb" yields "ab".
         sb.append(str);
      }

      return sb.toString();
   }

   public static final void closeQuietly(Closeable c)
   {
      try
      {
         if (c!= null)
         {
            c.close();
         }
      }
      catch (IOException e)
      {
         Logger.warning(e);
      }
   }

   public static final void copy(InputStream in, OutputStream out)
         throws IOException
   {
      copyLimited(in, out, -1);
   }

   public static final void copyLimited(InputStream in, OutputStream out, int limit)
         throws IOException
   {
      // -1 means copy until end of stream; any other limit must be zero or positive because it
      // becomes a read length.
      if (limit == -1)
      {
         byte[] buffer = new byte[0x2000];
         int count = 0;
         while ((count = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, count);
         }
      }
      else
      {
         byte[] buffer = new byte[0x2000];
         int readSize = buffer.length;
         if( limit < readSize)
         {
            readSize = limit;
         }
         int count = 0;
         long remain = limit;
         // With limit 10000, the first read takes up to 8192 bytes and remain drops to 1808. A
         // later read of up to 8192 bytes then writes only its first 1808, so more bytes than the
         // limit may be taken from in.
         while ((count = in.read(buffer, 0, readSize)) != -1)
         {
            if (remain <= count)
            {
               out.write(buffer, 0, (int)remain);
               break;
            }

            remain -= count;
            out.write(buffer, 0, count);
         }
      }
      out.flush();
   }
}
