/*
 * Builds output file names for a directory. The base name loses its extension, and illegal
 * characters become underscores. A blank result falls back to "output", and the suffix and
 * extension are appended. resolveUniqueOutputFileName strips the extension with a regex, cleans
 * the name and then probes the disk for a free name. generateOutputFileName only composes the name
 * and never touches the disk.
 */
package com.syratra.common.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * 输出文件名工具
 * 清理文件名中的非法字符，生成输出目录中尚不存在的文件名（name.ext、name_2.ext、name_3.ext ...）
 */
public final class FileUtils {

    private FileUtils() {}

    /**
     * 原文件名去掉扩展名 + 后缀 + 扩展名，已存在时依次追加 _2、_3，不会覆盖输出目录中的已有文件（包括输入文件本身）
     */
    public static String resolveUniqueOutputFileName(Path dir, String originalFileName, String suffix, String extension) {
        // The regex drops only the last dot segment without whitespace: "report.v1.docx" becomes
        // "report.v1", and "notes" stays unchanged.
        String baseName = cleanOutputBaseName(originalFileName == null ? "" : originalFileName.replaceAll("\\.[^.\\s]+$", ""));
        // The extension is expected to include its dot: "a.docx", "_out", ".docx" gives
        // "a_out.docx" before the uniqueness check.
        return resolveUniqueFileName(dir, (baseName.isBlank() ? "output" : baseName) + (suffix == null ? "" : suffix) + extension);
    }

    /**
     * 文件名在目录中已存在时，在扩展名前依次追加 _2、_3
     */
    public static String resolveUniqueFileName(Path dir, String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 treats a leading-dot name such as ".env" as having no extension, so its
        // next candidate is ".env_2".
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
        String candidate = fileName;
        // The counter starts at 2 and rises until a name is free: if "a.docx" and "a_2.docx"
        // exist, the result is "a_3.docx".
        for (int counter = 2; Files.exists(dir.resolve(candidate)); counter++) {
            candidate = baseName + "_" + counter + extension;
        }
        return candidate;
    }

    /**
     * 将文件名不能包含的字符替换为下划线（中文保留）
     */
    public static String cleanOutputBaseName(String name) {
        // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
        // and control characters, and trims only after replacing.
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /**
     * 名称 + 后缀 + 扩展名；只去掉与目标扩展名相同的结尾，名称中的其他点（如 v1.2、Dr. Li）保留
     */
    public static String generateOutputFileName(String name, String suffix, String extension) {
        String baseName = name == null ? "" : name.trim();
        // The match ignores case, so "Report.DOCX" with ".docx" becomes "Report", while "v1.2"
        // keeps its dot.
        if (baseName.toLowerCase(Locale.ROOT).endsWith(extension.toLowerCase(Locale.ROOT))) {
            baseName = baseName.substring(0, baseName.length() - extension.length());
        }
        baseName = cleanOutputBaseName(baseName);
        return (baseName.isBlank() ? "output" : baseName) + (suffix == null ? "" : suffix) + extension;
    }
}
