/*
 * Counts the pages of a document file, trying the Aspose.Words library through reflection first
 * and falling back to PageEstimator when Aspose is absent or returns no positive count. Positive
 * results are cached per absolute path in a concurrent map, so repeat calls on an unchanged file
 * skip the work. getPageCount reads that cache first, while getAccuratePageCount always recounts
 * and then overwrites the entry. The clearCache overloads let callers drop all entries or one
 * file's entry.
 */
package com.syratra.processor.word;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AsposePageCounter {
    
    private static final String ASPOSE_WORDS_CLASS = "com.aspose.words.Document";
    /**
     * Probed once during class initialization; nothing in this class reassigns it, so the result
     * holds for the JVM's lifetime.
     */
    private static boolean asposeAvailable = checkAsposeAvailability();
    private static final Map<String, CacheEntry> pageCache = new ConcurrentHashMap<>();
    /**
     * 60000 ms is 60 seconds.
     */
    private static final long CACHE_EXPIRE_MS = 60000; // 1分钟缓存
    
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
         * An entry is reused only if the file's modification time and length still match and it is
         * under 60 s old; created at time t, it is valid at t+59999 ms but not at t+60000 ms.
         */
        boolean isValid(File file) {
            return file.lastModified() == lastModified 
                && file.length() == fileSize
                && System.currentTimeMillis() - timestamp < CACHE_EXPIRE_MS;
        }
    }
    
    private static boolean checkAsposeAvailability() {
        try {
            Class.forName(ASPOSE_WORDS_CLASS);
            log.info("Aspose.Words已可用");
            return true;
        } catch (ClassNotFoundException e) {
            log.warn("Aspose.Words未找到，将使用备选方案");
            return false;
        }
    }
    
    /**
     * Returns -1 for a null or missing file, or when neither Aspose nor the estimator yields a
     * positive count; only positive counts are cached, so failures are retried on every call.
     */
    public static int getPageCount(File inputFile) {
        if (inputFile == null || !inputFile.exists()) {
            return -1;
        }
        
        String cacheKey = inputFile.getAbsolutePath();
        CacheEntry cached = pageCache.get(cacheKey);
        if (cached != null && cached.isValid(inputFile)) {
            log.debug("使用缓存的页数: {}", cached.pageCount);
            return cached.pageCount;
        }
        
        if (asposeAvailable) {
            int count = getPageCountFromAspose(inputFile);
            if (count > 0) {
                pageCache.put(cacheKey, new CacheEntry(inputFile.lastModified(), inputFile.length(), count));
                return count;
            }
        }
        
        int estimated = PageEstimator.estimatePageCount(inputFile);
        if (estimated > 0) {
            log.debug("使用PageEstimator估算页数: {}", estimated);
            pageCache.put(cacheKey, new CacheEntry(inputFile.lastModified(), inputFile.length(), estimated));
            return estimated;
        }
        
        return -1;
    }
    
    /**
     * Reflection keeps Aspose optional at compile time; any exception, such as the file failing to
     * open, is logged at debug level and turned into -1.
     */
    private static int getPageCountFromAspose(File inputFile) {
        if (!asposeAvailable) return -1;
        
        try {
            Class<?> docClass = Class.forName(ASPOSE_WORDS_CLASS);
            
            // 创建Document实例
            Object document = docClass.getConstructor(String.class).newInstance(inputFile.getAbsolutePath());
            
            // 调用getPageCount方法
            Method getPageCount = docClass.getMethod("getPageCount");
            // The invoke result is an Integer and is unboxed here.
            int pageCount = (Integer) getPageCount.invoke(document);
            
            // 关闭文档
            Method close = docClass.getMethod("close");
            close.invoke(document);
            
            log.info("Aspose获取页数: {} 页 - {}", pageCount, inputFile.getName());
            return pageCount;
            
        } catch (Exception e) {
            log.debug("Aspose获取页数失败: {}", e.getMessage());
            return -1;
        }
    }
    
    /**
     * Ignores any cached value but stores a fresh positive count, so later getPageCount calls can
     * reuse it.
     */
    public static int getAccuratePageCount(File inputFile) {
        if (inputFile == null || !inputFile.exists()) {
            return -1;
        }
        
        int count = -1;
        if (asposeAvailable) {
            count = getPageCountFromAspose(inputFile);
        }
        
        if (count <= 0) {
            count = PageEstimator.estimatePageCount(inputFile);
        }
        
        if (count > 0) {
            String cacheKey = inputFile.getAbsolutePath();
            pageCache.put(cacheKey, new CacheEntry(inputFile.lastModified(), inputFile.length(), count));
        }
        
        return count;
    }
    
    public static void clearCache() {
        pageCache.clear();
    }
    
    /**
     * The key must be the absolute path, matching how entries are stored.
     */
    public static void clearCache(File file) {
        if (file != null) {
            pageCache.remove(file.getAbsolutePath());
        }
    }
    
    public static boolean isAvailable() {
        return asposeAvailable;
    }
}
