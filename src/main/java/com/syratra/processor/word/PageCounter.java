/*
 * Returns a document's page count, trying in turn a per-path cache, the Aspose-based counter, and
 * then PageEstimator's layout estimate; it returns -1 when none of them gives a positive number.
 * The cache is a static concurrent map keyed by absolute path, and both counting methods and both
 * clear methods share it. An entry is reused only while the file's modification time and size
 * still match and the entry is less than one minute old. Only positive counts are ever stored.
 */
package com.syratra.processor.word;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 页数统计器
 * 使用 Aspose.Words 库实现更准确的页数统计
 * 支持缓存机制，避免重复计算同一文档
 * 
 * 如果 Aspose.Words 未能返回页数，将使用 PageEstimator（基于真实页面设置的改进估算算法）作为后备。
 */
@Slf4j
public final class PageCounter {

    private PageCounter() {}

    // 页数缓存：文件路径 -> 页数（附带文件大小、最后修改时间用于校验）
    private static final Map<String, CacheEntry> pageCache = new ConcurrentHashMap<>();
    // 缓存过期时间（毫秒）
    private static final long CACHE_EXPIRE_MS = 60 * 1000; // 1分钟

    /**
     * Snapshot of the file's state at the time it was counted, plus the creation time used for the
     * one-minute expiry.
     */
    private static class CacheEntry {
        final long lastModified;
        final long fileSize;
        final int pageCount;
        final long timestamp;

        CacheEntry(long lastModified, long fileSize, int pageCount) {
            this.lastModified = lastModified;
            this.fileSize = fileSize;
            this.pageCount = pageCount;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Any change to modification time or length, or an age of 60000 ms or more, makes the
         * entry stale; stale entries stay in the map until overwritten or cleared.
         */
        boolean isValid(File file) {
            return file.lastModified() == lastModified 
                && file.length() == fileSize 
                && (System.currentTimeMillis() - timestamp) < CACHE_EXPIRE_MS;
        }
    }

    /**
     * 获取文档页数（优先使用 Aspose.Words 进行准确页数统计）
     * 使用缓存机制，如果文件未修改则返回缓存的页数
     */
    public static int getPageCount(File inputFile) {
        // A null or missing file returns -1 without reading or writing the cache.
        if (inputFile == null || !inputFile.exists()) {
            return -1;
        }

        String cacheKey = inputFile.getAbsolutePath();
        CacheEntry cached = pageCache.get(cacheKey);
        if (cached != null && cached.isValid(inputFile)) {
            log.debug("使用缓存的页数: {}", cached.pageCount);
            return cached.pageCount;
        }

        // Only reached on a cache miss or stale entry; a result of zero or below falls through to
        // the estimator instead of being cached.
        int pageCount = AsposePageCounter.getPageCount(inputFile);
        if (pageCount > 0) {
            log.debug("使用Aspose获取页数: {}", pageCount);
            pageCache.put(cacheKey, new CacheEntry(inputFile.lastModified(), inputFile.length(), pageCount));
            return pageCount;
        }

        pageCount = PageEstimator.estimatePageCount(inputFile);
        if (pageCount > 0) {
            log.debug("使用PageEstimator估算页数: {}", pageCount);
            pageCache.put(cacheKey, new CacheEntry(inputFile.lastModified(), inputFile.length(), pageCount));
            return pageCount;
        }

        // 失败返回 -1，由调用者决定后续策略
        return -1;
    }

    /**
     * 精确页数统计：使用 Aspose.Words 获取精确页数，成功时写入缓存。
     * 仅当调用方确实需要高精度页数时使用此方法。
     */
    public static int getAccuratePageCount(File inputFile) {
        if (inputFile == null || !inputFile.exists()) {
            return -1;
        }

        // Never reads the cache and has no estimator fallback; a non-positive result is returned
        // as-is and not stored, while a positive one replaces any entry getPageCount would later
        // reuse.
        int pageCount = AsposePageCounter.getAccuratePageCount(inputFile);
        if (pageCount > 0) {
            String cacheKey = inputFile.getAbsolutePath();
            pageCache.put(cacheKey, new CacheEntry(inputFile.lastModified(), inputFile.length(), pageCount));
        }
        return pageCount;
    }

    /**
     * 清除页数缓存
     */
    public static void clearCache() {
        pageCache.clear();
    }

    /**
     * 清除指定文件的缓存
     */
    public static void clearCache(File file) {
        if (file != null) {
            // Removes the entry regardless of its validity, so the next getPageCount recounts this
            // path.
            pageCache.remove(file.getAbsolutePath());
        }
    }
}
