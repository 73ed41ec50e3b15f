package com.renvozo.fastdns.cache;

import android.util.LruCache;

/**
 * 解析结果缓存：按 {@link AddressKey}（域名 + 网络）保存 {@link DnsCacheEntry}，按条数做 LRU 淘汰。
 */
public class AddressLruCache extends LruCache<AddressKey, DnsCacheEntry> {

    public AddressLruCache(int maxSize) {
        super(maxSize);
    }
}
