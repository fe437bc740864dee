/*
 * Checks a .docx file in order of increasing cost: that the path names an existing regular file,
 * that it is non-empty, that it opens as a zip containing both required entries, and finally that
 * XWPFDocument can load it. Every failure, including exceptions, becomes a ValidationResult with
 * passed false and a message naming the reason.
 */
package com.syratra.processor.word;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipFile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * 输出文档结构验证
 * 确认文件是 POI 能打开的 .docx（包含 [Content_Types].xml 与 word/document.xml 的 zip），从不抛出异常
 */
@Slf4j
public final class ValidationHelper {

    private ValidationHelper() {}

    /**
     * 验证结果
     */
    @Data
    @AllArgsConstructor
    public static class ValidationResult {
        private boolean passed;
        private String message;
    }

    /**
     * A null path yields "文件不存在: null" without touching the disk.
     */
    public static ValidationResult validateDocxStructure(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return new ValidationResult(false, "文件不存在: " + path);
        }
        if (file.length() == 0) {
            return new ValidationResult(false, "文件为空: " + file.getName());
        }
        // The zip check runs before POI loading so that a missing part gets its own specific
        // message.
        try (ZipFile zip = new ZipFile(file)) {
            for (String entry : new String[] {"[Content_Types].xml", "word/document.xml"}) {
                if (zip.getEntry(entry) == null) {
                    return new ValidationResult(false, "文档缺少 " + entry);
                }
            }
        } catch (Exception e) {
            return new ValidationResult(false, "文件不是有效的 zip 压缩包: " + e.getMessage());
        }
        // The document is opened only to prove it loads; it is closed at once and nothing is
        // written.
        try (FileInputStream fis = new FileInputStream(file);
             XWPFDocument document = new XWPFDocument(fis)) {
            return new ValidationResult(true, "文档结构验证通过");
        } catch (Exception e) {
            log.warn("文档结构验证失败: {}", e.getMessage());
            return new ValidationResult(false, "文档无法打开: " + e.getMessage());
        }
    }
}
