/*
 * Resolves host names for OkHttp through a process-wide domain-to-IP map: entries added with
 * addCache are checked first by OkHttpDns.lookup, and a host with no dotted cached value falls
 * back to the system resolver. One OkHttpDns is kept in a static field that getOkHttpDns and
 * OkHttpDns.getInstance both fill lazily, and the context passed in is never stored.
 */
package com.ralleza.androidhost.base.network;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

public class DnsUtils {

    private static final Dns SYSTEM = Dns.SYSTEM;
    private static OkHttpDns instance = null;
    public static ConcurrentHashMap<String, String> dnsCache = new ConcurrentHashMap<>();

    public static OkHttpDns getOkHttpDns(Context context) {
        if (instance == null) {
            instance = new OkHttpDns(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Overwrites any earlier IP for the domain and always returns true; a null domain or ip makes
     * ConcurrentHashMap throw NullPointerException.
     */
    public static boolean addCache(String domain, String ip) {
        dnsCache.put(domain, ip);
        return true;
    }

    public static void removeCache(String domain) {
        dnsCache.remove(domain);
    }

    public static String getIpByDomainInCache(String domain) {
        if (dnsCache.containsKey(domain)) {
            return dnsCache.get(domain);
        } else {
            return null;
        }
    }

    private static String getIpByHostAsync(String domain) {
        if (dnsCache.containsKey(domain)) {
            return dnsCache.get(domain);
        } else {
            return null;
        }
    }

    public static class OkHttpDns implements Dns {

        private OkHttpDns(Context context) {

        }

        /**
         * Shares the outer instance field, so this returns the same object as getOkHttpDns.
         */
        public static OkHttpDns getInstance(Context context) {
            if (instance == null) {
                instance = new OkHttpDns(context);
            }
            return instance;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            //从缓存中获取host对应的IP
            String ip = getIpByHostAsync(hostname);
            //如果没有对应IP则走默认手机当前网络解析
            if (ip != null && ip.trim().contains(".")) {
                return Arrays.asList(InetAddress.getAllByName(ip));
            } else {
                // Missing, blank or dotless values, IPv6 literals like ::1 included, end up here.
                return SYSTEM.lookup(hostname);
            }
        }
    }

}
