/*
 * Produces extracts from a Word .docx read with Apache POI: selected pages as a .docx or a zip of
 * per-page .docx files, the distinct embedded images as a zip, the text as a UTF-8 .txt file, or
 * paragraphs, table rows or keyword hits as one Excel sheet. Every public method picks the
 * config's output directory or the injected default and asks uniqueOutputFile for a name that does
 * not yet exist. It reports the outcome in an ExtractResult. Page extraction first tries a
 * Splitter class found by reflection, then falls back to page-break boundaries read with POI.
 * Multi-file outputs are written to a temporary subdirectory, zipped flat, and the directory is
 * then removed.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 提取功能处理器
 */
@Slf4j
@Component
public class ExtractProcessor {

    /**
     * Default target directory, injected from app.output-dir or "output" when the property is
     * absent; every extract method uses it whenever ExtractConfig.outputDir is null or empty.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * 提取配置类
     */
    @Data
    public static class ExtractConfig {
        // 基础配置
        private String outputDir;
        /**
         * Only extractContentToExcel reads this here: "keyword" and "table" select those modes,
         * and any other value, including this default, gives the full-paragraph listing.
         */
        private String extractMode = "range";
        /**
         * Read by page extraction: blank copies the whole file; otherwise it is parsed by
         * parsePageRange, where a malformed part throws and becomes a failed result.
         */
        private String pageRange = ""; // 如 "1-3" 或 "1,3,5"

        private String extractType = "docx";
        private boolean includeImages = true;
        /**
         * Gates the table section of the text output and the table scan in keyword-mode Excel; the
         * "table" Excel mode reads every table regardless.
         */
        private boolean includeTables = true;
        /**
         * Gates both the header and the footer sections of the text output.
         */
        private boolean includeHeaders = true;

        // 关键词提取配置
        private String keywords = ""; // 多个关键词用逗号或换行分隔
        private String outputFormat = "xlsx";

        // Excel输出配置
        private List<String> includeInfo = new ArrayList<>(); // 是否包含文件名、行号、表格编号等
        private String excelStructure = "single";

        // 来源信息
        private String sourceFileName = ""; // 源文件名，用于Excel输出
    }

    /**
     * 提取结果类
     */
    @Data
    public static class ExtractResult {
        /**
         * Set true at the start of every operation and flipped to false only on handled failures,
         * which also fill errorMessage.
         */
        private boolean success;
        private String outputName;
        private String outputPath;
        private int pageCount;
        /**
         * Meaning depends on the operation: pages extracted, distinct images saved, lines in the
         * text file (preamble included), or data rows written to Excel.
         */
        private int extractedCount;
        /**
         * Byte size of the single output file or the zip; stays 0 when the output file was not
         * found.
         */
        private long fileSize;
        private String errorMessage;
    }

    /**
     * 获取文档页数
     */
    public int getPageCount(File inputFile) {
        // Estimates the page count from POI's paragraph list with no layout engine. A paragraph
        // counts as one break if it has page-break-before or holds a page-type break run, even if
        // it has both. With N such paragraphs the result is N+1. With none, it is paragraphs/10
        // (integer division) plus the number of top-level tables, at least 1. Example: 25
        // paragraphs and 2 tables give 2 + 2 = 4.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // 通过分页符和自然段落估算页数
            int pageCount = 0;
            for (XWPFParagraph para : document.getParagraphs()) {
                if (para.isPageBreak() || hasExplicitPageBreak(para)) {
                    pageCount++;
                }
            }

            // Example: 3 break paragraphs mean 3 boundaries and so 4 pages.
            if (pageCount > 0) {
                // N 个分页符分出 N+1 页
                pageCount++;
            } else {
                // 如果没有分页符，使用段落数量估算
                int paraCount = document.getParagraphs().size();
                int tableCount = document.getTables().size();
                // 简单估算：每10段或1个表格算一页
                pageCount = Math.max(1, paraCount / 10 + tableCount);
            }

            // Keeps the result at 1 or more, so callers can use it as an upper bound without a
            // zero check.
            return Math.max(1, pageCount);
        } catch (Exception e) {
            log.error("获取页数失败", e);
            // Any read or parse error gives 1 instead of an exception, so a caller treats the file
            // as a single page.
            return 1;
        }
    }

    /**
     * 提取页面区域
     */
    public ExtractResult extractPages(File inputFile, ExtractConfig config) throws IOException {
        // The public entry for page extraction; all of its logic is in extractPagesAccurate.
        return extractPagesAccurate(inputFile, config);
    }

    /**
     * Only createDirectories can throw from here. Everything inside the try is turned into
     * success=false and the exception message. The order is: whole-file copy for a blank range,
     * range parsing, reflective page splitting, then explicit page-break boundaries.
     */
    private ExtractResult extractPagesAccurate(File inputFile, ExtractConfig config) throws IOException {
        ExtractResult result = new ExtractResult();
        result.setSuccess(true);

        // A non-empty per-call directory overrides the injected default.
        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir() : outputDir;
        Files.createDirectories(Path.of(targetOutputDir));

        // The regex strips only the last extension, e.g. "report.v2.docx" becomes "report.v2", and
        // the result is cleaned and cut to at most 80 characters.
        String baseName = shortenOutputBaseName(inputFile.getName().replaceAll("\\.[^.]+$", ""));
        String pageRange = config.getPageRange() == null ? "" : config.getPageRange().trim();

        try {
            // The count bounds the range parser: a non-positive answer falls back to PageCounter's
            // second method, and then to 1.
            int pageCount = PageCounter.getAccuratePageCount(inputFile);
            if (pageCount <= 0) {
                pageCount = PageCounter.getPageCount(inputFile);
            }
            if (pageCount <= 0) {
                pageCount = 1;
            }

            // With no range the source bytes are copied unchanged. The extracted count equals the
            // page count, since every page is included.
            if (pageRange.isEmpty()) {
                File outputFile = uniqueOutputFile(targetOutputDir, baseName, "", ".docx");
                String outputName = outputFile.getName();
                String outputPath = outputFile.getAbsolutePath();
                Files.copy(inputFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                result.setOutputName(outputName);
                result.setOutputPath(outputPath);
                result.setPageCount(pageCount);
                result.setExtractedCount(pageCount);
                result.setFileSize(new File(outputPath).length());
                return result;
            }

            // Pages outside 1..pageCount are silently dropped, so a range that is entirely out of
            // bounds gives an empty list and a failure.
            List<Integer> pageNumbers = parsePageRange(pageRange, pageCount);
            if (pageNumbers.isEmpty()) {
                result.setSuccess(false);
                result.setErrorMessage("Page range is invalid or out of bounds");
                return result;
            }

            // The helper has already filled name, path, count and size on success, so only the
            // page count is added here.
            if (tryExtractPagesWithAspose(inputFile, pageNumbers, targetOutputDir, baseName, result)) {
                result.setPageCount(pageCount);
                return result;
            }

            // Each entry is a half-open [start, end) index range into the body elements, one per
            // page found from explicit breaks.
            List<int[]> explicitRanges = findExplicitPageRanges(inputFile);
            if (explicitRanges.isEmpty()) {
                result.setSuccess(false);
                result.setErrorMessage("Exact page extraction requires Aspose.Words or explicit page breaks in the document");
                return result;
            }

            // pageCount above can differ from the number of explicit ranges, hence the second
            // bounds check. Example: 5 counted pages, 3 explicit ranges and page 4 requested end
            // in failure.
            if (pageNumbers.size() == 1) {
                int pageNum = pageNumbers.get(0);
                if (pageNum > explicitRanges.size()) {
                    result.setSuccess(false);
                    result.setErrorMessage("Requested page is outside the document's explicit page boundaries");
                    return result;
                }
                // Unlike the reflective path, a single page extracted this way keeps the plain
                // base name with no "_page_N" suffix.
                File outputFile = uniqueOutputFile(targetOutputDir, baseName, "", ".docx");
                String outputName = outputFile.getName();
                String outputPath = outputFile.getAbsolutePath();
                copyExplicitPageRange(inputFile, explicitRanges.get(pageNum - 1), outputPath);
                result.setOutputName(outputName);
                result.setOutputPath(outputPath);
                result.setExtractedCount(1);
            } else {
                // Per-page files go in a scratch folder named after the base. If any page is out
                // of bounds, the folder and all pages already written are removed before the
                // failure is returned.
                String subDir = targetOutputDir + File.separator + baseName + "_extracted_pages";
                Files.createDirectories(Path.of(subDir));
                for (int pageNum : pageNumbers) {
                    if (pageNum < 1 || pageNum > explicitRanges.size()) {
                        result.setSuccess(false);
                        result.setErrorMessage("Requested page " + pageNum + " is outside the document boundaries");
                        deleteDirectory(new File(subDir));
                        return result;
                    }
                    String outputName = baseName + "_page_" + pageNum + ".docx";
                    String outputPath = subDir + File.separator + outputName;
                    copyExplicitPageRange(inputFile, explicitRanges.get(pageNum - 1), outputPath);
                }

                // The zip name gets its own uniqueness check; the scratch folder is deleted only
                // after zipping finishes.
                File zipFile = uniqueOutputFile(targetOutputDir, baseName, "", ".zip");
                String zipName = zipFile.getName();
                String zipPath = zipFile.getAbsolutePath();
                zipDirectory(subDir, zipPath);
                deleteDirectory(new File(subDir));

                result.setOutputName(zipName);
                result.setOutputPath(zipPath);
                result.setExtractedCount(pageNumbers.size());
            }

            // pageCount here is the counted total for the document, not the number of pages
            // extracted.
            result.setPageCount(pageCount);
            File outputFile = new File(result.getOutputPath());
            if (outputFile.exists()) {
                result.setFileSize(outputFile.length());
            }
            return result;
        } catch (Exception e) {
            log.error("提取页面失败", e);
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
            return result;
        }
    }

    /**
     * Older estimate-based extraction: pages are fixed-size slices of the paragraph list, and
     * neither tables nor break positions are respected. Unlike the accurate path it has no catch,
     * so parse errors propagate to the caller. getPageCount is called twice, and each call opens
     * and parses the file again.
     */
    private ExtractResult extractPagesLegacy(File inputFile, ExtractConfig config) throws IOException {
        ExtractResult result = new ExtractResult();
        result.setSuccess(true);

        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir() : outputDir;

        Files.createDirectories(Path.of(targetOutputDir));

        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument sourceDoc = new XWPFDocument(fis)) {

            // A null or blank range here selects every estimated page, because parsePageRange
            // expands it to 1..total.
            List<Integer> pageNumbers = parsePageRange(config.getPageRange(), getPageCount(inputFile));
            String baseName = inputFile.getName().replaceAll("\\.[^.]+$", "");

            // A single page keeps the base name; each page of a multi-page request gets its own
            // document inside a zip.
            if (pageNumbers.size() == 1) {
                // 单页提取，输出为新文档
                File outputFile = uniqueOutputFile(targetOutputDir, baseName, "", ".docx");
                String outputName = outputFile.getName();
                String outputPath = outputFile.getAbsolutePath();

                createDocumentWithPages(sourceDoc, pageNumbers, outputPath);

                result.setOutputName(outputName);
                result.setOutputPath(outputPath);
                result.setExtractedCount(1);
            } else {
                // 多页提取，每页一个文档，打包为zip
                String subDir = targetOutputDir + File.separator + baseName + "_extracted_pages";
                Files.createDirectories(Path.of(subDir));

                for (int pageNum : pageNumbers) {
                    String outputName = baseName + "_page_" + pageNum + ".docx";
                    String outputPath = subDir + File.separator + outputName;
                    // The same source document is sliced once per page, each call receiving a
                    // one-element list.
                    createDocumentWithPages(sourceDoc, Arrays.asList(pageNum), outputPath);
                }

                // 打包为zip
                File zipFile = uniqueOutputFile(targetOutputDir, baseName, "", ".zip");
                String zipName = zipFile.getName();
                String zipPath = zipFile.getAbsolutePath();
                zipDirectory(subDir, zipPath);

                // 删除临时目录
                deleteDirectory(new File(subDir));
                
                result.setOutputName(zipName);
                result.setOutputPath(zipPath);
                result.setExtractedCount(pageNumbers.size());
            }

            // Reports the estimated total, not the number extracted.
            result.setPageCount(getPageCount(inputFile));

            File outputFile = new File(result.getOutputPath());
            if (outputFile.exists()) {
                result.setFileSize(outputFile.length());
            }

            log.info("提取页面完成：{} 页 -> {}", result.getExtractedCount(), result.getOutputPath());
            return result;
        }
    }

    /**
     * 提取图片
     */
    public ExtractResult extractImages(File inputFile, ExtractConfig config) throws IOException {
        // Writes every distinct picture in the document to a scratch folder, zips it as
        // "<base>_images.zip" and deletes the folder. Pictures are counted once per distinct byte
        // content. A document without pictures still yields a zip, just with no entries, and a
        // count of 0.
        ExtractResult result = new ExtractResult();
        result.setSuccess(true);

        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir() : outputDir;

        Files.createDirectories(Path.of(targetOutputDir));

        String baseName = shortenOutputBaseName(inputFile.getName().replaceAll("\\.[^.]+$", ""));
        // The scratch folder name comes from the base name alone and is removed completely after
        // zipping.
        String imagesDir = targetOutputDir + File.separator + baseName + "_images";
        Files.createDirectories(Path.of(imagesDir));

        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            int imageCount = 0;
            // One hash set spans both loops, so a picture reached through the package list and
            // again through a run is written only once.
            Set<String> savedImageHashes = new HashSet<>();

            // 遍历所有图片
            for (XWPFPictureData pictureData : document.getAllPictures()) {
                // The count is threaded through the helper, which returns it unchanged for null or
                // duplicate data; that keeps file numbers consecutive.
                imageCount = saveUniquePicture(pictureData, imagesDir, imageCount, savedImageHashes);
            }

            // 遍历段落中的图片
            for (XWPFParagraph para : document.getParagraphs()) {
                for (XWPFRun run : para.getRuns()) {
                    for (XWPFPicture picture : run.getEmbeddedPictures()) {
                        // The second pass covers pictures reached through body paragraph runs; its
                        // content hashes match those from the first pass when the bytes are
                        // identical.
                        imageCount = saveUniquePicture(picture.getPictureData(), imagesDir, imageCount, savedImageHashes);
                    }
                }
            }

            // 打包为zip
            File zipFile = uniqueOutputFile(targetOutputDir, baseName, "images", ".zip");
            String zipName = zipFile.getName();
            String zipPath = zipFile.getAbsolutePath();
            zipDirectory(imagesDir, zipPath);

            // 删除临时目录
            deleteDirectory(new File(imagesDir));
            
            result.setOutputName(zipName);
            result.setOutputPath(zipPath);
            result.setExtractedCount(imageCount);
            result.setFileSize(new File(zipPath).length());

            log.info("提取图片完成：{} 张 -> {}", imageCount, zipPath);
            return result;
        }
    }

    /**
     * 提取内容为文本
     */
    public ExtractResult extractContent(File inputFile, ExtractConfig config) throws IOException {
        // Writes a plain-text dump with a fixed preamble and then sections in order: body
        // paragraphs, optional tables, optional headers and footers. The base name is not
        // shortened here, but uniqueOutputFile shortens it anyway.
        ExtractResult result = new ExtractResult();
        result.setSuccess(true);

        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir() : outputDir;

        Files.createDirectories(Path.of(targetOutputDir));

        String baseName = inputFile.getName().replaceAll("\\.[^.]+$", "");
        File outputFile = uniqueOutputFile(targetOutputDir, baseName, "", ".txt");
        String outputName = outputFile.getName();
        String outputPath = outputFile.getAbsolutePath();

        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis);
             FileWriter writer = new FileWriter(outputPath, StandardCharsets.UTF_8);
             BufferedWriter bw = new BufferedWriter(writer)) {

            // 写入文件头
            bw.write("=== 文档内容提取 ===\n");
            // The preamble takes six lines, blank ones included, and they are counted in
            // extractedCount later.
            bw.write("文件名：" + inputFile.getName() + "\n");
            // Date.toString uses the JVM's default time zone, so the timestamp format varies with
            // the host.
            bw.write("提取时间：" + new Date() + "\n");
            bw.write("\n--- 文本内容 ---\n\n");

            // 提取段落文本
            for (XWPFParagraph para : document.getParagraphs()) {
                // Only non-blank body paragraphs are written; text inside tables comes from the
                // table section instead.
                String text = para.getText();
                if (text != null && !text.trim().isEmpty()) {
                    bw.write(text);
                    bw.newLine();
                }
            }

            // 提取表格内容
            if (config.isIncludeTables()) {
                // Cells are joined with tabs and the row is trimmed, which also removes tabs at
                // either end. Example: cells "", "B", "" give "\tB\t\t", which is written as "B".
                bw.write("\n--- 表格内容 ---\n");
                int tableNum = 1;
                for (XWPFTable table : document.getTables()) {
                    bw.write("\n表格 " + tableNum + ":\n");
                    for (XWPFTableRow row : table.getRows()) {
                        StringBuilder rowText = new StringBuilder();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            String cellText = cell.getText().trim();
                            rowText.append(cellText).append("\t");
                        }
                        bw.write(rowText.toString().trim());
                        bw.newLine();
                    }
                    tableNum++;
                }
            }

            // 提取页眉页脚
            if (config.isIncludeHeaders()) {
                // Paragraphs of every header part are written before those of any footer part;
                // blank paragraphs are skipped.
                bw.write("\n--- 页眉内容 ---\n");
                for (XWPFHeader header : document.getHeaderList()) {
                    for (XWPFParagraph para : header.getParagraphs()) {
                        String text = para.getText();
                        if (text != null && !text.trim().isEmpty()) {
                            bw.write(text);
                            bw.newLine();
                        }
                    }
                }

                bw.write("\n--- 页脚内容 ---\n");
                for (XWPFFooter footer : document.getFooterList()) {
                    for (XWPFParagraph para : footer.getParagraphs()) {
                        String text = para.getText();
                        if (text != null && !text.trim().isEmpty()) {
                            bw.write(text);
                            bw.newLine();
                        }
                    }
                }
            }

            // 先写出缓冲内容，再统计文件大小和行数
            bw.flush();

            // The size and line count are read back from disk after the flush, while the writer is
            // still open.
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            result.setFileSize(new File(outputPath).length());
            // Files.lines decodes UTF-8 by default, which matches the writer. Example: the 6
            // preamble lines plus 10 paragraph lines, with tables and headers off, give 16.
            try (Stream<String> lines = Files.lines(Path.of(outputPath))) {
                result.setExtractedCount((int) lines.count());
            }

            log.info("提取内容完成 -> {}", outputPath);
            return result;
        }
    }

    /**
     * 解析页面范围
     */
    private List<Integer> parsePageRange(String pageRange, int totalPages) {
        // Returns sorted, de-duplicated 1-based page numbers within 1..totalPages. Comma parts are
        // either "a-b" (inclusive) or a single number. Example: "5,1-3,2" with 4 pages gives [1,
        // 2, 3]. A reversed range such as "3-1" adds nothing. Non-numeric parts throw
        // NumberFormatException, and a part such as "3-" has no second element and throws too.
        List<Integer> pages = new ArrayList<>();

        if (pageRange == null || pageRange.trim().isEmpty()) {
            // 未指定范围，返回所有页面
            for (int i = 1; i <= totalPages; i++) {
                // totalPages of 0 or less gives an empty list here.
                pages.add(i);
            }
            return pages;
        }

        String[] parts = pageRange.split(",");
        for (String part : parts) {
            part = part.trim();
            if (part.contains("-")) {
                // 范围格式 "1-3"
                String[] range = part.split("-");
                int start = Integer.parseInt(range[0].trim());
                int end = Integer.parseInt(range[1].trim());
                // The loop stops at totalPages, so "2-99" on a 4-page document gives 2, 3 and 4;
                // values below 1 are skipped inside.
                for (int i = start; i <= end && i <= totalPages; i++) {
                    if (i >= 1 && !pages.contains(i)) {
                        pages.add(i);
                    }
                }
            } else {
                // 单页格式 "5"
                int pageNum = Integer.parseInt(part);
                if (pageNum >= 1 && pageNum <= totalPages && !pages.contains(pageNum)) {
                    pages.add(pageNum);
                }
            }
        }

        Collections.sort(pages);
        return pages;
    }

    /**
     * Splits pages by reflection on "com.aspose.words.Splitter", calling its static
     * extractPages(String, String, int, int) with a zero-based start and a count of 1 for each
     * page. It returns false when AsposePageCounter says the library is unavailable or when any
     * step throws, and the caller then falls back to explicit boundaries. On success it fills the
     * result itself.
     */
    private boolean tryExtractPagesWithAspose(File inputFile,
                                              List<Integer> pageNumbers,
                                              String targetOutputDir,
                                              String baseName,
                                              ExtractResult result) {
        if (!AsposePageCounter.isAvailable()) {
            return false;
        }
        try {
            // A missing class or method throws here and is caught below, so the library stays
            // optional at runtime.
            Class<?> splitterClass = Class.forName("com.aspose.words.Splitter");
            Method extractPages = splitterClass.getMethod(
                    "extractPages", String.class, String.class, int.class, int.class);

            if (pageNumbers.size() == 1) {
                int pageNum = pageNumbers.get(0);
                String outputName = baseName + "_page_" + pageNum + ".docx";
                String outputPath = targetOutputDir + File.separator + outputName;
                // Page numbers are 1-based, and the call takes a zero-based start: page 3 becomes
                // start index 2 with length 1.
                extractPages.invoke(null, inputFile.getAbsolutePath(), outputPath, pageNum - 1, 1);
                result.setOutputName(outputName);
                result.setOutputPath(outputPath);
                result.setExtractedCount(1);
                result.setFileSize(new File(outputPath).length());
                return true;
            }

            String subDir = targetOutputDir + File.separator + baseName + "_extracted_pages";
            Files.createDirectories(Path.of(subDir));
            for (int pageNum : pageNumbers) {
                String outputName = baseName + "_page_" + pageNum + ".docx";
                String outputPath = subDir + File.separator + outputName;
                extractPages.invoke(null, inputFile.getAbsolutePath(), outputPath, pageNum - 1, 1);
            }

            File zipFile = uniqueOutputFile(targetOutputDir, baseName, "", ".zip");
            String zipName = zipFile.getName();
            String zipPath = zipFile.getAbsolutePath();
            zipDirectory(subDir, zipPath);
            deleteDirectory(new File(subDir));

            result.setOutputName(zipName);
            result.setOutputPath(zipPath);
            result.setExtractedCount(pageNumbers.size());
            result.setFileSize(new File(zipPath).length());
            return true;
        } catch (Exception e) {
            // Logged only at debug level, since the caller goes on to the explicit-boundary route.
            log.debug("Aspose页切失败，回退到显式分页边界: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Splits the ordered body elements (paragraphs and tables) into half-open index ranges at
     * explicit boundaries. A page-break-before paragraph starts a new page at itself. A paragraph
     * holding a page break run, or one that SplitProcessor.hasPageSectionBreak accepts, ends the
     * page after itself; tables are never boundaries. Example: P0, T1, P2(break run), P3,
     * P4(break-before), P5 give [0,3], [3,4] and [4,6].
     */
    private List<int[]> findExplicitPageRanges(File inputFile) {
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {
            List<IBodyElement> elements = document.getBodyElements();
            List<int[]> pages = new ArrayList<>();
            int pageStart = 0;
            boolean foundBoundary = false;
            for (int i = 0; i < elements.size(); i++) {
                if (!(elements.get(i) instanceof XWPFParagraph paragraph)) {
                    continue;
                }
                // Checking i > pageStart avoids an empty range, e.g. when the first element has
                // break-before; the boundary still counts as found.
                if (paragraph.isPageBreak() && i > pageStart) {
                    pages.add(new int[]{pageStart, i});
                    pageStart = i;
                    foundBoundary = true;
                }
                // This runs after the check above, so a paragraph with both kinds of break first
                // closes the previous page and then becomes a one-element page.
                if (hasExplicitPageBreak(paragraph) || SplitProcessor.hasPageSectionBreak(paragraph)) {
                    int pageEnd = i + 1;
                    if (pageEnd > pageStart) {
                        pages.add(new int[]{pageStart, pageEnd});
                        pageStart = pageEnd;
                    }
                    foundBoundary = true;
                }
            }
            // Without any boundary the whole body would be one range, so an empty list is returned
            // and the caller reports that exact extraction is not possible.
            if (!foundBoundary) {
                return List.of();
            }
            // Elements after the last boundary form the final page.
            if (pageStart < elements.size()) {
                pages.add(new int[]{pageStart, elements.size()});
            }
            return pages;
        } catch (Exception e) {
            log.debug("解析显式分页边界失败: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Looks only at break elements in each run's XML whose type is PAGE; text-wrapping and column
     * breaks do not count.
     */
    private boolean hasExplicitPageBreak(XWPFParagraph paragraph) {
        for (XWPFRun run : paragraph.getRuns()) {
            for (CTBr pageBreak : run.getCTR().getBrList()) {
                if (pageBreak.getType() == STBrType.PAGE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens and parses the source again for each call, so extracting N pages parses it N times.
     * The range is clamped to the element list. Tables are placed whole and paragraphs are rebuilt
     * through copyParagraph. Other body element types are skipped, and no styles, headers or
     * footers are carried into the new document.
     */
    private void copyExplicitPageRange(File inputFile, int[] range, String outputPath) throws IOException {
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument sourceDoc = new XWPFDocument(fis);
             XWPFDocument newDoc = new XWPFDocument()) {
            List<IBodyElement> elements = sourceDoc.getBodyElements();
            for (int i = Math.max(0, range[0]); i < Math.min(range[1], elements.size()); i++) {
                if (elements.get(i) instanceof XWPFTable table) {
                    // createTable appends an empty placeholder, so setTable has a slot at the last
                    // index where it can put the source table.
                    newDoc.createTable();
                    newDoc.setTable(newDoc.getTables().size() - 1, table);
                } else if (elements.get(i) instanceof XWPFParagraph paragraph) {
                    XWPFParagraph newPara = newDoc.createParagraph();
                    copyParagraph(paragraph, newPara);
                }
            }
            // The output is written while both documents are still open, inside the outer
            // try-with-resources.
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                newDoc.write(fos);
            }
        }
    }

    /**
     * 创建包含指定页面的文档
     * 注意：此方法基于分页符估算页面边界，可能不够精确
     */
    private void createDocumentWithPages(XWPFDocument sourceDoc, List<Integer> pageNumbers, String outputPath) throws IOException {
        // Takes pages as equal slices of the paragraph list. Example: 45 paragraphs with 3
        // break-before paragraphs give 45 / 3 = 15 per page, so page 2 covers paragraphs 15 to 29.
        // Page 4 would start at 45 and copy nothing. Tables are not copied. Only an empty styles
        // part is created, and no style definitions are carried over from the source.
        try (XWPFDocument newDoc = new XWPFDocument()) {
            // 复制样式
            XWPFStyles sourceStyles = sourceDoc.getStyles();
            if (sourceStyles != null) {
                newDoc.createStyles();
            }

            // 按分页符数量估算每页的段落数
            int paraPerPage = Math.max(1, sourceDoc.getParagraphs().size() / Math.max(1, getPageCountFromDocument(sourceDoc)));

            for (int pageNum : pageNumbers) {
                int startPara = (pageNum - 1) * paraPerPage;
                int endPara = Math.min(startPara + paraPerPage, sourceDoc.getParagraphs().size());

                // 复制段落
                for (int i = startPara; i < endPara; i++) {
                    XWPFParagraph sourcePara = sourceDoc.getParagraphs().get(i);
                    XWPFParagraph newPara = newDoc.createParagraph();
                    copyParagraph(sourcePara, newPara);
                }

                // 如果不是最后一页，添加分页符
                if (pageNum != pageNumbers.get(pageNumbers.size() - 1)) {
                    XWPFParagraph breakPara = newDoc.createParagraph();
                    breakPara.setPageBreak(true);
                }
            }

            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                newDoc.write(fos);
            }
        }
    }

    /**
     * 获取文档的实际页数（基于分页符）
     */
    private int getPageCountFromDocument(XWPFDocument doc) {
        // Counts only break-before paragraphs and does not add 1, unlike getPageCount. Run-level
        // page breaks are ignored, and the minimum is 1 so the caller can divide by it.
        int pageCount = 0;
        for (XWPFParagraph para : doc.getParagraphs()) {
            if (para.isPageBreak()) {
                pageCount++;
            }
        }
        return Math.max(1, pageCount);
    }

    /**
     * 复制段落内容
     */
    private void copyParagraph(XWPFParagraph source, XWPFParagraph target) {
        // 复制对齐方式
        if (source.getAlignment() != null) {
            // Only alignment is copied at paragraph level; spacing, indentation and the style
            // reference are not.
            target.setAlignment(source.getAlignment());
        }

        // 复制文本和格式
        for (XWPFRun sourceRun : source.getRuns()) {
            XWPFRun targetRun = target.createRun();

            // 复制文本、制表符和换行（分页符是页边界，不复制）
            MergeProcessor.copyRunContent(sourceRun, targetRun, true);

            // 复制格式
            targetRun.setBold(sourceRun.isBold());
            // Only bold, italic, font size and font family are copied onto the new run; colour,
            // underline and other run properties are left at their defaults.
            targetRun.setItalic(sourceRun.isItalic());
            // POI reports -1 for a run without an explicit size, and passing that on would set an
            // invalid size.
            if (sourceRun.getFontSize() != -1) {
                targetRun.setFontSize(sourceRun.getFontSize());
            }
            if (sourceRun.getFontFamily() != null) {
                targetRun.setFontFamily(sourceRun.getFontFamily());
            }

            // 复制图片
            List<XWPFPicture> pictures = sourceRun.getEmbeddedPictures();
            // Each picture's bytes are embedded again in the target document with their original
            // type and file name, at the size read from the shape's extent.
            if (pictures != null && !pictures.isEmpty()) {
                for (XWPFPicture picture : pictures) {
                    try {
                        XWPFPictureData pictureData = picture.getPictureData();
                        if (pictureData != null) {
                            byte[] imageData = pictureData.getData();
                            String filename = pictureData.getFileName();
                            int pictureType = pictureData.getPictureType();

                            // 获取图片尺寸（从shape属性）
                            int width = 400;  // 默认值
                            // These point sizes apply whenever any part of the extent lookup is
                            // missing or throws.
                            int height = 300;  // 默认值

                            // 尝试从CTPicture获取真实尺寸
                            try {
                                CTPositiveSize2D size = picture.getCTPicture()
                                    .getSpPr()
                                    .getXfrm()
                                    .getExt();
                                // EMU转点（Points）：1英寸 = 914400 EMU = 72点
                                width = (int)(size.getCx() / 914400.0 * 72.0);
                                // Example: cx = 2743200 EMU is 3 inches, which is 216 points;
                                // Units.toEMU(216) turns that back into 2743200. Fractional points
                                // are truncated by the int cast.
                                height = (int)(size.getCy() / 914400.0 * 72.0);
                            } catch (Exception e) {
                                log.debug("无法获取图片尺寸，使用默认值");
                            }

                            // 添加图片到目标文档
                            targetRun.addPicture(
                                new ByteArrayInputStream(imageData),
                                pictureType,
                                filename,
                                Units.toEMU(width),   // 转换为EMU
                                Units.toEMU(height)
                            );
                        }
                    } catch (Exception e) {
                        // A picture that fails is skipped and logged, and the run's text and other
                        // pictures are still copied.
                        log.warn("复制图片失败: {}", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 打包目录为zip
     */
    private void zipDirectory(String dirPath, String zipPath) throws IOException {
        // Builds a flat zip from the top-level regular files only, using bare file names as entry
        // names and skipping subdirectories. If the directory cannot be listed, an empty but valid
        // zip is written.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            File dir = new File(dirPath);
            File[] files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        try (FileInputStream fis = new FileInputStream(file)) {
                            ZipEntry entry = new ZipEntry(file.getName());
                            zos.putNextEntry(entry);

                            // A 1 KB buffer streams each file without loading it whole into
                            // memory.
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                            zos.closeEntry();
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除目录
     */
    private void deleteDirectory(File dir) {
        // Deletes depth-first, because File.delete removes a directory only when it is empty; a
        // plain file or a missing path falls straight through to the delete call.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        dir.delete();
    }

    /**
     * 提取内容到Excel格式
     */
    public ExtractResult extractContentToExcel(File inputFile, ExtractConfig config) throws IOException {
        // Writes one sheet with a styled header row whose columns depend on extractMode and
        // includeInfo. The data rows of the same mode must build the same columns in the same
        // order, or values end up under the wrong headers. The extracted count is the number of
        // data rows.
        ExtractResult result = new ExtractResult();
        result.setSuccess(true);

        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir() : outputDir;

        Files.createDirectories(Path.of(targetOutputDir));

        String baseName = shortenOutputBaseName(inputFile.getName().replaceAll("\\.[^.]+$", ""));
        File outputFile = uniqueOutputFile(targetOutputDir, baseName, "", ".xlsx");
        String outputName = outputFile.getName();
        String outputPath = outputFile.getAbsolutePath();

        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis);
             XSSFWorkbook workbook = new XSSFWorkbook()) {

            // 创建工作表
            Sheet sheet = workbook.createSheet("提取内容");

            // 创建标题行（使用蓝色背景）
            int rowNum = 0;
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);

            // 确定列数（根据includeInfo是否包含文件名等）
            Row headerRow = sheet.createRow(rowNum++);
            int colIndex = 0;

            // The file-name column shows sourceFileName when it is set and non-blank, and
            // otherwise the input file's own name.
            if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("fileName")) {
                headerRow.createCell(colIndex++).setCellValue("文件名");
            }

            // 添加其他列（关键词、表格编号、行号、内容等）
            if ("keyword".equals(config.getExtractMode())) {
                // In keyword mode the "lineNumber" option adds one location column, used for
                // paragraph indexes and for "table-row" labels alike.
                headerRow.createCell(colIndex++).setCellValue("关键词");
                if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("lineNumber")) {
                    headerRow.createCell(colIndex++).setCellValue("行号");
                }
                headerRow.createCell(colIndex++).setCellValue("内容");
            } else if ("table".equals(config.getExtractMode())) {
                if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("tableNumber")) {
                    headerRow.createCell(colIndex++).setCellValue("表格序号");
                }
                if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("rowNumber")) {
                    headerRow.createCell(colIndex++).setCellValue("行号");
                }
                headerRow.createCell(colIndex++).setCellValue("内容");
            } else {
                headerRow.createCell(colIndex++).setCellValue("类型");
                headerRow.createCell(colIndex++).setCellValue("内容");
            }

            // 设置标题行样式
            for (int i = 0; i < colIndex; i++) {
                headerRow.getCell(i).setCellStyle(headerStyle);
            }

            // 提取内容并写入Excel
            int extractedCount = 0;

            if ("keyword".equals(config.getExtractMode())) {
                // 关键词提取
                String[] keywords = config.getKeywords() != null ? config.getKeywords().split("[\n,]+") : new String[0];

                // Counts every body paragraph, blank ones included, so the value written is the
                // 1-based paragraph index rather than a count of non-blank lines.
                int lineNum = 1;
                for (XWPFParagraph para : document.getParagraphs()) {
                    String text = para.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        // 检查是否包含关键词
                        for (String keyword : keywords) {
                            keyword = keyword.trim();
                            // The break below stops at the first matching keyword, so a paragraph
                            // gives at most one row. Example: keywords "alpha,beta" and a
                            // paragraph containing both give a single row tagged "alpha".
                            if (!keyword.isEmpty() && text.contains(keyword)) {
                                Row dataRow = sheet.createRow(rowNum++);
                                int dataCol = 0;

                                // 文件名（根据includeInfo配置）
                                if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("fileName")) {
                                    dataRow.createCell(dataCol++).setCellValue(config.getSourceFileName() != null && !config.getSourceFileName().isBlank() ? config.getSourceFileName() : inputFile.getName());
                                }

                                // 关键词
                                dataRow.createCell(dataCol++).setCellValue(keyword);

                                // 行号（根据includeInfo配置）
                                if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("lineNumber")) {
                                    dataRow.createCell(dataCol++).setCellValue(lineNum);
                                }

                                // 内容
                                dataRow.createCell(dataCol++).setCellValue(text.trim());

                                extractedCount++;
                                break;
                            }
                        }
                    }
                    lineNum++;
                }

                // 表格内容
                if (config.isIncludeTables()) {
                    // Table cells are joined with single spaces without trimming, and each table
                    // row is matched as one string; at most one record is written per row.
                    int tableNum = 1;
                    for (XWPFTable table : document.getTables()) {
                        int rowInTable = 1;
                        for (XWPFTableRow row : table.getRows()) {
                            StringBuilder rowText = new StringBuilder();
                            for (XWPFTableCell cell : row.getTableCells()) {
                                rowText.append(cell.getText()).append(" ");
                            }
                            String cellContent = rowText.toString().trim();

                            // 检查关键词
                            for (String keyword : keywords) {
                                keyword = keyword.trim();
                                if (!keyword.isEmpty() && cellContent.contains(keyword)) {
                                    Row dataRow = sheet.createRow(rowNum++);
                                    int dataCol = 0;

                                    // 文件名（根据includeInfo配置）
                                    if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("fileName")) {
                                        dataRow.createCell(dataCol++).setCellValue(config.getSourceFileName() != null && !config.getSourceFileName().isBlank() ? config.getSourceFileName() : inputFile.getName());
                                    }

                                    dataRow.createCell(dataCol++).setCellValue(keyword);

                                    // 表格序号+行号（根据includeInfo配置）
                                    if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("lineNumber")) {
                                        // The location is a combined "table N - row M" label
                                        // written in the same column as paragraph indexes.
                                        dataRow.createCell(dataCol++).setCellValue("表格" + tableNum + "-行" + rowInTable);
                                    }

                                    dataRow.createCell(dataCol++).setCellValue(cellContent);

                                    extractedCount++;
                                    break;
                                }
                            }
                            rowInTable++;
                        }
                        tableNum++;
                    }
                }

            } else if ("table".equals(config.getExtractMode())) {
                // 表格内容提取
                int tableNum = 1;
                // Writes one record per row of every top-level table, even when all cells are
                // empty; includeTables is not consulted in this mode.
                for (XWPFTable table : document.getTables()) {
                    int rowInTable = 1;
                    for (XWPFTableRow row : table.getRows()) {
                        Row dataRow = sheet.createRow(rowNum++);
                        int dataCol = 0;

                        // 文件名（根据includeInfo配置）
                        if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("fileName")) {
                            dataRow.createCell(dataCol++).setCellValue(config.getSourceFileName() != null && !config.getSourceFileName().isBlank() ? config.getSourceFileName() : inputFile.getName());
                        }

                        // 表格序号（根据includeInfo配置）
                        if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("tableNumber")) {
                            dataRow.createCell(dataCol++).setCellValue(tableNum);
                        }

                        // 行号（根据includeInfo配置）
                        if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("rowNumber")) {
                            dataRow.createCell(dataCol++).setCellValue(rowInTable);
                        }

                        // 内容（非空单元格以" | "拼接为一列）
                        StringBuilder rowText = new StringBuilder();
                        // Empty cells are dropped before joining: cells "A", "", "C" give "A | C".
                        for (XWPFTableCell cell : row.getTableCells()) {
                            String cellText = cell.getText().trim();
                            if (!cellText.isEmpty()) {
                                if (rowText.length() > 0) {
                                    rowText.append(" | ");
                                }
                                rowText.append(cellText);
                            }
                        }

                        dataRow.createCell(dataCol++).setCellValue(rowText.toString());
                        extractedCount++;
                        rowInTable++;
                    }
                    tableNum++;
                }

            } else {
                // 全文提取
                for (XWPFParagraph para : document.getParagraphs()) {
                    // Each non-blank body paragraph becomes one row typed as a paragraph; tables
                    // are not read in this mode.
                    String text = para.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        Row dataRow = sheet.createRow(rowNum++);
                        int dataCol = 0;

                        // 文件名（根据includeInfo配置）
                        if (config.getIncludeInfo() != null && config.getIncludeInfo().contains("fileName")) {
                            dataRow.createCell(dataCol++).setCellValue(config.getSourceFileName() != null && !config.getSourceFileName().isBlank() ? config.getSourceFileName() : inputFile.getName());
                        }

                        dataRow.createCell(dataCol++).setCellValue("段落");
                        dataRow.createCell(dataCol++).setCellValue(text.trim());
                        extractedCount++;
                    }
                }
            }

            // 自动调整列宽
            for (int i = 0; i < colIndex; i++) {
                // Column widths are in 1/256 of a character, so the 15000 cap is about 58
                // characters; autoSizeColumn measures the content that is already written, so it
                // has to come after the data.
                sheet.autoSizeColumn(i);
                // 根据内容调整列宽，但要设置最大值
                if (sheet.getColumnWidth(i) > 15000) {
                    sheet.setColumnWidth(i, 15000);
                }
            }

            // 写入文件
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                // The workbook is written while the source document is still open; nothing before
                // this point touches the output file.
                workbook.write(fos);
            }

            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            // Counts data rows only; the header row is not included.
            result.setExtractedCount(extractedCount);
            result.setFileSize(new File(outputPath).length());

            log.info("提取内容到Excel完成 -> {}, 共{}条记录", outputPath, extractedCount);
            return result;
        }
    }

    /**
     * Writes the picture unless its SHA-256 content hash is already in the set, and returns the
     * updated count, which the caller must pass back on the next call. Example: with count 2 and a
     * new "image7.png", it writes "image_3.png" and returns 3. Null data or a repeated hash
     * returns the count unchanged.
     */
    private int saveUniquePicture(XWPFPictureData pictureData,
                                  String imagesDir,
                                  int imageCount,
                                  Set<String> savedImageHashes) throws IOException {
        if (pictureData == null) {
            return imageCount;
        }
        byte[] data = pictureData.getData();
        String hash = sha256(data);
        // Set.add returns false for a hash already present, which is the duplicate check and the
        // recording step in one call.
        if (!savedImageHashes.add(hash)) {
            return imageCount;
        }
        String extension = getPictureExtension(pictureData.getFileName());
        String outputName = "image_" + (imageCount + 1) + extension;
        String outputPath = imagesDir + File.separator + outputName;
        try (FileOutputStream fos = new FileOutputStream(outputPath)) {
            fos.write(data);
        }
        return imageCount + 1;
    }

    /**
     * Returns 64 lowercase hex characters. Java platforms must support SHA-256, so the
     * Arrays.hashCode fallback is reached only if the digest call itself throws.
     */
    private String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            return String.valueOf(Arrays.hashCode(data));
        }
    }

    /**
     * Keeps everything from the last dot, dot included: "image12.jpeg" gives ".jpeg". A null name
     * or one without a dot gives ".bin".
     */
    private String getPictureExtension(String fileName) {
        if (fileName == null) {
            return ".bin";
        }
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex >= 0 ? fileName.substring(dotIndex) : ".bin";
    }

    /**
     * Returns a path that does not exist when checked, without creating it. A non-blank suffix is
     * cleaned and prefixed with "_", and the base is shortened to leave room for the suffix.
     * Collisions then try "_2", "_3" and so on: if "report_images.zip" exists,
     * "report_images_2.zip" is returned.
     */
    private File uniqueOutputFile(String outputDir, String baseName, String suffix, String extension) {
        String safeSuffix = (suffix == null || suffix.isBlank()) ? "" : "_" + FileUtils.cleanOutputBaseName(suffix);
        String safeBaseName = shortenOutputBaseName(baseName, safeSuffix.length());
        File candidate = new File(outputDir, safeBaseName + safeSuffix + extension);
        int index = 2;
        while (candidate.exists()) {
            candidate = new File(outputDir, safeBaseName + safeSuffix + "_" + index + extension);
            index++;
        }
        return candidate;
    }

    private String shortenOutputBaseName(String baseName) {
        return shortenOutputBaseName(baseName, 0);
    }

    /**
     * A null or blank name becomes "output". Otherwise the cleaned name is cut to 80 characters
     * minus the reserved suffix length, but not below 20. Example: a reserved 7 characters
     * ("_images") gives 73, and a reserved 70 still gives 20.
     */
    private String shortenOutputBaseName(String baseName, int reservedSuffixLength) {
        if (baseName == null || baseName.isBlank()) {
            return "output";
        }
        String cleaned = FileUtils.cleanOutputBaseName(baseName);
        int maxLength = Math.max(20, 80 - Math.max(0, reservedSuffixLength));
        if (cleaned.length() <= maxLength) {
            return cleaned;
        }
        return cleaned.substring(0, maxLength);
    }
}
