/*
 * Shares one 30-entry ExpirableCache of products across the process; both static methods lock the
 * class, so get and add never overlap.
 */
package com.a9.pisa.cache;

import com.a9.pisa.product.Product;

public class ProductCache {
    private static int CACHE_SIZE = 30;
    private static final ExpirableCache<String, Product> s_cache = new ExpirableCache<String, Product>(CACHE_SIZE);

    synchronized public static Product get(String key) {
        return (Product) s_cache.get(key);
    }

    synchronized public static void add(String key, Product value) {
        s_cache.add(key, value);
    }
}
