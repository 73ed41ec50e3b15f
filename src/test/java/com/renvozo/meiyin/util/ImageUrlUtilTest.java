/*
 * Checks that ImageUrlUtil adds the imageView2 size suffix and the imageInfo query only to http
 * and https addresses, and returns local paths as given and null as null.
 */
package com.renvozo.meiyin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ImageUrlUtilTest {

    @Test
    public void sizeSuffixIsAddedOnlyToHttpUrlsAndWebpOnlyWhenNotWebpAlready() {
        assertEquals("http://h/a.jpg?imageView2/2/w/300/h/400/format/webp",
                ImageUrlUtil.getMaxSizeImageUrl("http://h/a.jpg", 300, 400, true));
        // A .webp address gets the size suffix but no webp format part.
        assertEquals("http://h/a.webp?imageView2/2/w/300/h/400",
                ImageUrlUtil.getMaxSizeImageUrl("http://h/a.webp", 300, 400, true));
        // With the last argument false, no format is appended; a bare imageView2 query already
        // present is extended, not repeated.
        assertEquals("http://h/a.jpg?imageView2/2/w/10/h/20",
                ImageUrlUtil.getMaxSizeImageUrl("http://h/a.jpg?imageView2", 10, 20, false));
        assertEquals("/sdcard/a.jpg", ImageUrlUtil.getMaxSizeImageUrl("/sdcard/a.jpg", 300, 400, true));
        assertNull(ImageUrlUtil.getMaxSizeImageUrl(null, 1, 1, false));
    }

    @Test
    public void imageInfoQueryOnlyForHttp() {
        assertEquals("https://h/a.png?imageInfo", ImageUrlUtil.getImageInfoUrl("https://h/a.png"));
        assertEquals("file:///a.png", ImageUrlUtil.getImageInfoUrl("file:///a.png"));
    }
}
