/*
 * Identifies a cached DNS answer by hostname plus network id; equals and hashCode both use the two
 * fields, so instances work as hash map keys.
 */
package com.renvozo.fastdns.cache;

public class AddressKey {

    /**
     * The fields are public and mutable, so changing one while the key sits in a hash map changes
     * its hash and the entry can no longer be found.
     */
    public String hostname = "";
    public int netId = 0;

    public AddressKey(String hostname, int netId) {
        this.hostname = hostname;
        this.netId = netId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressKey that = (AddressKey) o;

        if (netId != that.netId) return false;
        return hostname != null ? hostname.equals(that.hostname) : that.hostname == null;
    }

    @Override
    public int hashCode() {
        // Example: a null hostname with netId 7 gives hash 0 * 31 + 7 = 7.
        int result = hostname != null ? hostname.hashCode() : 0;
        result = 31 * result + netId;
        return result;
    }

    @Override
    public String toString() {
        return "AddressKey{" +
                "hostname='" + hostname + '\'' +
                ", netId=" + netId +
                '}';
    }
}
