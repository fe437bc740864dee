/*
 * Splits a Word (.docx) file into several smaller .docx files and packs them into one ZIP archive.
 * splitDocument opens the source with Apache POI and writes each part into a fresh timestamped
 * temporary folder. Parts are cut either by pages or by sections: explicit page breaks first, then
 * a fixed paragraphs-per-page estimate, and headings, section breaks or text markers for sections.
 * Every cut ends in createSectionOutput, which copies a half-open paragraph range [start, end)
 * into a new document, names it and records it in the shared SplitResult. Once at least one part
 * exists, the folder is zipped beside the output directory and then deleted.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 拆分处理器
 * 将Word文档按章节或段落拆分
 */
@Slf4j
@Component
public class SplitProcessor {

    /**
     * Fallback root for all output, used when the request's SplitConfig gives no outputDir; the
     * default "output" is resolved against the process working directory.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * 拆分配置
     */
    @Data
    public static class SplitConfig {
        /**
         * When non-null and non-empty this replaces the injected application output directory for
         * one call.
         */
        private String outputDir;  // 输出目录
        
        // 拆分基础
        private String splitMode = "sections";  // sections(章节), pages(页码)
        
        // 页码拆分配置
        private String pagesSplitRule = "fixed";  // fixed(固定页数), custom(自定义)
        /**
         * Read by the fixed-page split; zero or negative falls back to 10.
         */
        private int pagesPerFile = 10;  // 每文件页数
        /**
         * Comma-separated 1-based pages or inclusive ranges such as "1-3, 5"; used only when
         * pagesSplitRule is "custom" and the string is non-empty.
         */
        private String customRanges = "";  // 自定义范围
        
        // 章节拆分配置
        private String sectionDetection = "auto";  // auto(自动), breaks(分节符), manual(手动)
        /**
         * Newline-separated text fragments, read only in "manual" detection; a paragraph
         * containing any non-blank fragment starts a new part.
         */
        private String sectionMarkers = "";  // 手动标记
        private boolean includeEmptySections = false;  // 包含空白节
        private boolean mergeSinglePage = false;  // 合并单页
        
        // 命名规则
        private String namingRule = "sequence";  // sequence(序号), content(内容), custom(自定义)
        private String namePrefix = "文档_";  // 文件前缀
        private String contentSource = "firstLine";  // firstLine(首行)
        private String nameTemplate = "{原文件名}_{序号}";  // 自定义命名模板
        /**
         * "letter" gives A, B, … Z, AA, "roman" gives I, II, …; any other value gives plain
         * decimal.
         */
        private String numberFormat = "number";  // number(数字), letter(字母), roman(罗马)
        /**
         * First sequence number given to a part; each later part adds one, so the letter and roman
         * forms start from it too.
         */
        private int startNumber = 1;  // 起始序号
        
        // 输出选项
        private boolean createFolder = true;  // 创建子文件夹
        private boolean preserveFormat = true;  // 保留格式
        private boolean generateIndex = false;  // 生成索引文档
        private boolean keepHeaderFooter = true;  // 保留页眉页脚
        /**
         * When true each output receives a copy of the source style table so copied style
         * references still resolve.
         */
        private boolean keepStyles = true;  // 保留样式
        private boolean optimizeSize = false;  // 优化文件大小
    }

    /**
     * 拆分结果
     */
    @Data
    public static class SplitResult {
        private boolean success;
        /**
         * Incremented once per part file actually written; splitDocument zips only when it is
         * above zero.
         */
        private int count;  // 拆分部分数
        /**
         * Set to the size of the finished ZIP archive, not the sum of the part sizes.
         */
        private long totalSize;
        private String zipOutputName;  // ZIP压缩包文件名
        private String zipOutputPath;  // ZIP压缩包完整路径
        private List<String> outputNames = new ArrayList<>();
        /**
         * Paths point into the timestamped temporary folder, which splitDocument deletes after
         * zipping.
         */
        private List<String> outputPaths = new ArrayList<>();
        private String errorMessage;
    }

    /**
     * 拆分Word文档，将所有输出文件打包成zip
     */
    public SplitResult splitDocument(File inputFile, SplitConfig config) throws IOException {
        // Success starts as true; failures surface as IOException from this method rather than
        // through this flag.
        SplitResult result = new SplitResult();
        result.setSuccess(true);
        
        // An empty configured directory is treated like null, so "" still falls back to the
        // injected default.
        String targetOutputDir = (config.getOutputDir() != null && !config.getOutputDir().isEmpty()) 
                ? config.getOutputDir() : outputDir;
        
        // 创建临时输出目录
        String baseName = inputFile.getName().replaceAll("\\.[^.]+$", "");
        // The millisecond timestamp gives each call its own scratch folder, so parts from
        // concurrent splits of same-named files do not mix.
        String tempDir = targetOutputDir + File.separator + baseName + "_split_" + System.currentTimeMillis();
        Files.createDirectories(Path.of(tempDir));
        
        // Both the stream and the POI document close before zipping; every part has already been
        // written to disk by then.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {
            
            // Any mode other than exactly "pages", including null, takes the section path.
            if ("pages".equals(config.getSplitMode())) {
                splitByPages(document, inputFile, tempDir, config, result);
            } else {
                splitBySections(document, inputFile, tempDir, config, result);
            }
        }
        
        // 创建zip文件
        if (result.getCount() > 0) {
            // The ZIP name is derived from the input file name via FileUtils so an existing
            // archive in the target directory is not overwritten.
            String zipFileName = FileUtils.resolveUniqueOutputFileName(
                    Path.of(targetOutputDir), inputFile.getName(), "", ".zip");
            String zipPath = targetOutputDir + File.separator + zipFileName;
            
            // Name and path are stored only after the archive was written, so on an IOException
            // the result keeps them unset.
            createZipFile(tempDir, zipPath, result);
            result.setZipOutputName(zipFileName);
            result.setZipOutputPath(zipPath);
            
            // 计算zip文件大小
            File zipFile = new File(zipPath);
            // Measured after the ZipOutputStream is closed inside createZipFile, so the length
            // includes the central directory.
            result.setTotalSize(zipFile.length());
            
            // 清理临时目录
            deleteDirectory(new File(tempDir));
        }
        
        log.info("拆分完成：{} 个文件，打包为 {}，总大小 {} 字节", 
                result.getCount(), result.getZipOutputName(), result.getTotalSize());
        return result;
    }
    
    /**
     * 创建ZIP文件
     */
    private void createZipFile(String sourceDir, String zipPath, SplitResult result) throws IOException {
        // Closing the stream writes the ZIP central directory; the archive is complete only after
        // this block exits.
        try (ZipOutputStream zos = new ZipOutputStream(
                new FileOutputStream(zipPath))) {
            File dir = new File(sourceDir);
            // listFiles returns null if the path is not a readable directory, in which case an
            // empty archive is produced.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // Entries use bare file names, so the archive is flat with no folder
                        // prefix.
                        ZipEntry entry = new ZipEntry(file.getName());
                        zos.putNextEntry(entry);
                        try (FileInputStream fis = new FileInputStream(file)) {
                            byte[] buffer = new byte[4096];
                            int len;
                            // read returns -1 at end of file; the loop stops on that, or on any
                            // non-positive count.
                            while ((len = fis.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }
                        }
                        zos.closeEntry();
                    }
                }
            }
        }
    }
    
    /**
     * 删除目录及其内容
     */
    private void deleteDirectory(File dir) {
        // Children are removed first because File.delete fails on a non-empty directory.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        // The boolean result is ignored, so a file that cannot be removed leaves part of the
        // folder behind silently.
        dir.delete();
    }

    /**
     * 按页码拆分文档
     */
    private void splitByPages(XWPFDocument sourceDoc, File inputFile, String targetDir, SplitConfig config, SplitResult result) throws IOException {
        List<XWPFParagraph> paragraphs = sourceDoc.getParagraphs();
        int totalParagraphs = paragraphs.size();
        
        // A document with no body paragraphs still yields one output file so the caller always
        // gets an archive.
        if (totalParagraphs == 0) {
            createSingleOutput(sourceDoc, inputFile, targetDir, config, result, 1);
            return;
        }
        
        // Custom ranges apply only when the rule is "custom" and the range text is non-empty;
        // otherwise fixed-size chunks are used.
        if ("custom".equals(config.getPagesSplitRule()) && config.getCustomRanges() != null && !config.getCustomRanges().isEmpty()) {
            // 自定义范围拆分
            splitByCustomRanges(sourceDoc, inputFile, targetDir, config, result);
        } else {
            // 固定页数拆分
            splitByFixedPages(sourceDoc, inputFile, targetDir, config, result);
        }
    }
    
    /**
     * 按固定页数拆分
     */
    private void splitByFixedPages(XWPFDocument sourceDoc, File inputFile, String targetDir, SplitConfig config, SplitResult result) throws IOException {
        List<XWPFParagraph> paragraphs = sourceDoc.getParagraphs();
        int totalParagraphs = paragraphs.size();
        // Example for the explicit-page path: 23 detected pages with pagesPerFile 10 give three
        // files covering pages 1–10, 11–20 and 21–23.
        int pagesPerFile = config.getPagesPerFile() > 0 ? config.getPagesPerFile() : 10;

        // 优先使用文档中的显式分页符
        List<int[]> explicitPages = findExplicitPageRanges(paragraphs);
        if (!explicitPages.isEmpty()) {
            int sectionNumber = config.getStartNumber();
            // Each file spans from the first paragraph of its first page to the end index of its
            // last page.
            for (int startPage = 0; startPage < explicitPages.size(); startPage += pagesPerFile) {
                int endPage = Math.min(startPage + pagesPerFile, explicitPages.size());
                createSectionOutput(sourceDoc, inputFile, targetDir, config, result,
                        explicitPages.get(startPage)[0],
                        explicitPages.get(endPage - 1)[1],
                        sectionNumber++);
            }
            // When real page breaks exist, the paragraph-count estimate below is never used.
            return;
        }

        // 这里使用简化的段落数量估算（每页估算30段落）
        int paragraphsPerPage = 30;
        // Without explicit breaks a page is assumed to be 30 paragraphs, so 10 pages per file
        // means chunks of 300 paragraphs, the last one shorter.
        int paragraphsPerFile = pagesPerFile * paragraphsPerPage;
        
        int sectionNumber = config.getStartNumber();
        
        for (int start = 0; start < totalParagraphs; start += paragraphsPerFile) {
            int end = Math.min(start + paragraphsPerFile, totalParagraphs);
            createSectionOutput(sourceDoc, inputFile, targetDir, config, result, 
                    start, end, sectionNumber);
            sectionNumber++;
        }
    }
    
    /**
     * 按自定义范围拆分
     */
    private void splitByCustomRanges(XWPFDocument sourceDoc, File inputFile, String targetDir, SplitConfig config, SplitResult result) throws IOException {
        List<XWPFParagraph> paragraphs = sourceDoc.getParagraphs();
        int totalParagraphs = paragraphs.size();
        List<int[]> explicitPages = findExplicitPageRanges(paragraphs);
        int paragraphsPerPage = 30;
        
        // Entries are processed in the order written, so overlapping or repeated ranges each
        // produce their own file.
        String[] ranges = config.getCustomRanges().split(",");
        int sectionNumber = config.getStartNumber();
        
        for (String range : ranges) {
            range = range.trim();
            if (range.isEmpty()) continue;
            
            int startPage, endPage;
            try {
                // A trailing dash such as "3-" leaves only one element after split, which throws
                // ArrayIndexOutOfBoundsException and is caught below.
                if (range.contains("-")) {
                    String[] parts = range.split("-");
                    startPage = Integer.parseInt(parts[0].trim());
                    endPage = Integer.parseInt(parts[1].trim());
                } else {
                    startPage = Integer.parseInt(range);
                    endPage = startPage;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                log.warn("忽略无效的页码范围: {}", range);
                continue;
            }
            
            int startPara;
            int endPara;
            if (!explicitPages.isEmpty()) {
                // With explicit pages, a start outside 1..pageCount skips the entry entirely
                // rather than clamping it.
                if (startPage < 1 || startPage > explicitPages.size()) {
                    continue;
                }
                // The end page is raised to the start page and capped at the last page, so "5-2"
                // becomes page 5 alone and "3-99" runs to the final page.
                int boundedEndPage = Math.min(Math.max(startPage, endPage), explicitPages.size());
                startPara = explicitPages.get(startPage - 1)[0];
                endPara = explicitPages.get(boundedEndPage - 1)[1];
            } else {
                // Estimated mapping at 30 paragraphs per page: "2-3" becomes paragraphs [30, 90),
                // with the end capped at the paragraph count.
                startPara = (Math.max(1, startPage) - 1) * paragraphsPerPage;
                endPara = Math.min(endPage * paragraphsPerPage, totalParagraphs);
            }
            
            // A start beyond the document produces no file and does not consume a sequence number.
            if (startPara < totalParagraphs) {
                createSectionOutput(sourceDoc, inputFile, targetDir, config, result, 
                    startPara, endPara, sectionNumber);
                sectionNumber++;
            }
        }
    }

    /**
     * 按章节拆分文档
     */
    private void splitBySections(XWPFDocument sourceDoc, File inputFile, String targetDir, SplitConfig config, SplitResult result) throws IOException {
        List<XWPFParagraph> paragraphs = sourceDoc.getParagraphs();
        
        if (paragraphs.isEmpty()) {
            createSingleOutput(sourceDoc, inputFile, targetDir, config, result, 1);
            return;
        }
        
        // 查找章节分隔点
        List<Integer> sectionBreaks = findSectionBreaks(paragraphs, config);
        
        if (sectionBreaks.isEmpty()) {
            // 没有找到章节分隔，按段落组拆分
            splitByParagraphGroups(sourceDoc, inputFile, targetDir, config, result);
        } else {
            // 按章节分隔点拆分
            int startIndex = 0;
            int sectionNumber = config.getStartNumber();
            
            // One pass more than the number of breaks, so the final part runs from the last break
            // to the end of the document.
            for (int i = 0; i <= sectionBreaks.size(); i++) {
                int endIndex = (i < sectionBreaks.size()) ? sectionBreaks.get(i) : paragraphs.size();
                
                // Skips zero-length parts, for example a heading at index 0 or a section break
                // after the very last paragraph.
                if (endIndex > startIndex) {
                    createSectionOutput(sourceDoc, inputFile, targetDir, config, result, 
                            startIndex, endIndex, sectionNumber);
                    sectionNumber++;
                }
                startIndex = endIndex;
            }
        }
    }

    /**
     * 将文档中的显式分页符转换为逻辑页范围。
     */
    private List<int[]> findExplicitPageRanges(List<XWPFParagraph> paragraphs) {
        List<int[]> pages = new ArrayList<>();
        int pageStart = 0;
        // Tracks whether any boundary was seen at all; a lone page-break-before on the first
        // paragraph records no range, so this flag stays false.
        boolean foundBoundary = false;

        for (int i = 0; i < paragraphs.size(); i++) {
            XWPFParagraph paragraph = paragraphs.get(i);
            // POI 会直接标记部分段落是分页。
            if (paragraph.isPageBreak() && i > pageStart) {
                pages.add(new int[]{pageStart, i});
                pageStart = i;
                foundBoundary = true;
            }

            // 段落内部的 w:br type="page" 也会产生分页，但不会设置 isPageBreak。
            // 页面类型分节符（w:sectPr）自身就是一条新页边界，即使不是纯文档尾段落也要切页。
            if (hasExplicitPageBreak(paragraph) || hasPageSectionBreak(paragraph)) {
                // Run breaks and page-type section breaks end the page after this paragraph, so
                // the boundary falls after index i. Example: five paragraphs with a page break
                // inside paragraph 2 give pages [0,3) and [3,5).
                int pageEnd = i + 1;
                if (pageEnd > pageStart) {
                    pages.add(new int[]{pageStart, pageEnd});
                    pageStart = pageEnd;
                }
                foundBoundary = true;
            }
        }

        if (!foundBoundary) {
            // An empty result tells callers to use the 30-paragraphs-per-page estimate instead.
            return List.of();
        }
        // Adds the trailing page after the last boundary; skipped when the last boundary sits
        // exactly at the end.
        if (pageStart < paragraphs.size()) {
            pages.add(new int[]{pageStart, paragraphs.size()});
        }
        return pages;
    }

    /**
     * Scans the underlying XML break elements of every run; line and column breaks are ignored,
     * only the page type counts.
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
     * Word 的“下一页”分节符会通过 w:sectPr/w:type 表达页面边界。
     * 未显式声明 type 时使用 OOXML 默认值“下一页”，因此同样视为页边界。
     */
    static boolean hasPageSectionBreak(XWPFParagraph paragraph) {
        // Only paragraphs carrying their own sectPr end a section; the document-level final sectPr
        // outside paragraphs is not inspected here.
        if (!paragraph.getCTP().isSetPPr() || !paragraph.getCTP().getPPr().isSetSectPr()) {
            return false;
        }
        CTSectPr section = paragraph.getCTP().getPPr().getSectPr();
        // Absent type counts as a page boundary; only "continuous" does not, while even-page,
        // odd-page and other types do.
        return !section.isSetType() || !"continuous".equals(String.valueOf(section.getType().getVal()));
    }
    
    /**
     * 查找章节分隔点
     */
    private List<Integer> findSectionBreaks(List<XWPFParagraph> paragraphs, SplitConfig config) {
        List<Integer> breaks = new ArrayList<>();
        
        // Manual mode needs a non-null marker string; with null it falls through to the last
        // branch and detects headings instead.
        if ("manual".equals(config.getSectionDetection()) && config.getSectionMarkers() != null) {
            // 手动模式：根据标记查找
            String[] markers = config.getSectionMarkers().split("\n");
            for (int i = 0; i < paragraphs.size(); i++) {
                String text = paragraphs.get(i).getText();
                for (String marker : markers) {
                    String trimmedMarker = marker.trim();
                    // 空白标记会匹配任意段落，跳过
                    if (!trimmedMarker.isEmpty() && text.contains(trimmedMarker)) {
                        breaks.add(i);
                        break;
                    }
                }
            }
        } else if ("breaks".equals(config.getSectionDetection())) {
            // 分节符模式：查找sectPr元素
            for (int i = 0; i < paragraphs.size(); i++) {
                XWPFParagraph para = paragraphs.get(i);
                // 检查段落是否包含分节符
                if (para.getCTP() != null) {
                    // Break indices here are i + 1, while the heading and marker modes use i,
                    // because the sectPr paragraph closes its section.
                    if (para.getCTP().isSetPPr() && para.getCTP().getPPr().isSetSectPr()) {
                        // 带分节符的段落是本节最后一段，下一节从其后开始
                        breaks.add(i + 1);
                    }
                }
            }
        } else {
            // 自动模式：检测标题样式
            for (int i = 0; i < paragraphs.size(); i++) {
                XWPFParagraph para = paragraphs.get(i);
                String style = para.getStyle();
                // Both English style IDs and localized names are matched; heading levels 1 and 2
                // each start a new part.
                if (style != null && (style.contains("Heading1") || style.contains("标题 1") 
                        || style.contains("Heading2") || style.contains("标题 2"))) {
                    breaks.add(i);
                }
            }
        }
        
        return breaks;
    }
    
    /**
     * 按段落组拆分（当无法识别章节时）
     */
    private void splitByParagraphGroups(XWPFDocument sourceDoc, File inputFile, String targetDir, SplitConfig config, SplitResult result) throws IOException {
        List<XWPFParagraph> paragraphs = sourceDoc.getParagraphs();
        int totalParagraphs = paragraphs.size();
        
        // 根据文档大小决定拆分数量
        int paragraphsPerFile = Math.max(1, totalParagraphs / Math.max(1, totalParagraphs / 10));
        int sectionNumber = config.getStartNumber();
        
        for (int start = 0; start < totalParagraphs; start += paragraphsPerFile) {
            int end = Math.min(start + paragraphsPerFile, totalParagraphs);
            createSectionOutput(sourceDoc, inputFile, targetDir, config, result, 
                    start, end, sectionNumber);
            sectionNumber++;
        }
    }
    
    /**
     * 创建单个输出文件
     */
    private void createSingleOutput(XWPFDocument sourceDoc, File inputFile, String targetDir, SplitConfig config, SplitResult result, int sectionNumber) throws IOException {
        // Covers the whole paragraph list; with an empty document the output file has no
        // paragraphs.
        createSectionOutput(sourceDoc, inputFile, targetDir, config, result, 
                0, sourceDoc.getParagraphs().size(), sectionNumber);
    }
    
    /**
     * 创建章节输出文件
     */
    private void createSectionOutput(XWPFDocument sourceDoc, File inputFile, String targetDir, 
            SplitConfig config, SplitResult result, int startPara, int endPara, int sectionNumber) 
            throws IOException {
        try (XWPFDocument newDoc = new XWPFDocument()) {
            // 复制样式
            if (config.isKeepStyles()) {
                // Copied before any paragraph is created so styles exist when paragraph style IDs
                // are applied.
                copyStyles(sourceDoc, newDoc);
            }
            
            // 复制段落
            List<XWPFParagraph> paragraphs = sourceDoc.getParagraphs();
            // The extra bound guards ranges whose end exceeds the paragraph count.
            for (int i = startPara; i < endPara && i < paragraphs.size(); i++) {
                XWPFParagraph sourcePara = paragraphs.get(i);
                XWPFParagraph newPara = newDoc.createParagraph();
                // The first copied paragraph drops its page-break-before so a part does not open
                // on a blank page; the last drops section properties and page breaks so it does
                // not end with one.
                copyParagraph(sourcePara, newPara, i > startPara, i < endPara - 1);
            }
            
            // 生成输出文件名
            String outputName = FileUtils.resolveUniqueFileName(Path.of(targetDir), generateOutputName(inputFile.getName(), sectionNumber, config, 
                    paragraphs, startPara));
            // FileUtils.resolveUniqueFileName is applied against the temporary folder before this
            // path is built, so two parts with the same generated name do not overwrite each
            // other.
            String outputPath = targetDir + File.separator + outputName;
            
            // 保存文件
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                newDoc.write(fos);
            }
            
            result.getOutputNames().add(outputName);
            result.getOutputPaths().add(outputPath);
            // Counted only after the write succeeded; an IOException leaves the count unchanged.
            result.setCount(result.getCount() + 1);
        }
    }
    
    /**
     * 复制段落
     */
    private void copyParagraph(
            XWPFParagraph source,
            XWPFParagraph target,
            boolean preservePageBreakBefore,
            boolean preserveTrailingPageBreak) {
        if (source.getAlignment() != null) {
            target.setAlignment(source.getAlignment());
        }
        if (source.getStyle() != null) {
            target.setStyle(source.getStyle());
        }
        // Page-break-before is re-applied only for non-first paragraphs, matching the flag passed
        // by createSectionOutput.
        if (preservePageBreakBefore && source.isPageBreak()) {
            target.setPageBreak(true);
        }
        if (preserveTrailingPageBreak
                && source.getCTP().isSetPPr() && source.getCTP().getPPr().isSetSectPr()) {
            if (!target.getCTP().isSetPPr()) {
                target.getCTP().addNewPPr();
            }
            // set replaces the new empty sectPr with the source XML content.
            target.getCTP().getPPr().addNewSectPr().set(source.getCTP().getPPr().getSectPr());
        }

        for (XWPFRun sourceRun : source.getRuns()) {
            XWPFRun targetRun = target.createRun();

            // 按 run 内顺序复制文本和换行符；输出的最后一个段落跳过页面分页符。
            MergeProcessor.copyRunContent(sourceRun, targetRun, !preserveTrailingPageBreak);

            targetRun.setBold(sourceRun.isBold());
            targetRun.setItalic(sourceRun.isItalic());

            // POI reports -1 when a run has no explicit size, in which case the size is inherited
            // from the style.
            if (sourceRun.getFontSize() != -1) {
                targetRun.setFontSize(sourceRun.getFontSize());
            }
            if (sourceRun.getFontFamily() != null) {
                targetRun.setFontFamily(sourceRun.getFontFamily());
            }
            if (sourceRun.getColor() != null) {
                targetRun.setColor(sourceRun.getColor());
            }
        }
    }

    /**
     * 复制样式
     */
    private void copyStyles(XWPFDocument source, XWPFDocument target) {
        try {
            XWPFStyles sourceStyles = source.getStyles();
            // Without a styles part in the source nothing is copied and the target keeps POI's
            // default styles.
            if (sourceStyles != null) {
                // 复制源文档的样式表，段落引用的样式（如标题）得以保留
                target.createStyles().setStyles(source.getStyle());
            }
        } catch (Exception e) {
            // Failure is logged at debug level and the part is still written, only without the
            // source style table.
            log.debug("复制样式失败：{}", e.getMessage());
        }
    }
    
    /**
     * 生成输出文件名
     */
    private String generateOutputName(String originalName, int sectionNumber, SplitConfig config, 
            List<XWPFParagraph> paragraphs, int startPara) {
        // The extension is stripped first and the remaining base name is passed through
        // FileUtils.cleanOutputBaseName.
        String baseName = FileUtils.cleanOutputBaseName(originalName.replaceAll("\\.[^.]+$", ""));
        String suffix = "";
        
        // 序号格式
        switch (config.getNumberFormat()) {
            case "letter":
                // A..Z 之后按 AA、AB… 继续，与表格列名相同
                StringBuilder letters = new StringBuilder();
                // Bijective base-26: 28 gives (27 % 26) = B, then n = 1 gives A, so "AB"; zero or
                // negative numbers give an empty string.
                for (int n = sectionNumber; n > 0; n = (n - 1) / 26) {
                    letters.insert(0, (char) ('A' + (n - 1) % 26));
                }
                suffix = "_" + letters;
                break;
            case "roman":
                suffix = "_" + toRoman(sectionNumber);
                break;
            default:  // number
                suffix = "_" + sectionNumber;
                break;
        }
        
        // 命名规则
        String prefix = config.getNamePrefix() != null
                ? config.getNamePrefix().replaceAll("[\\\\/:*?\"<>|]", "_") : "";
        
        // Content naming falls back to the default pattern when the first paragraph of the part is
        // blank.
        if ("content".equals(config.getNamingRule()) && paragraphs != null && startPara < paragraphs.size()) {
            // 根据内容命名
            String content = paragraphs.get(startPara).getText().trim();
            if (content.length() > 20) {
                // The title is cut to 20 characters; it carries no sequence number, so duplicates
                // rely on the unique-name resolution in createSectionOutput.
                content = content.substring(0, 20);
            }
            // 清理文件名中的非法字符
            content = content.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!content.isEmpty()) {
                return prefix + content + ".docx";
            }
        } else if ("custom".equals(config.getNamingRule()) && config.getNameTemplate() != null) {
            // 自定义命名模板
            String name = config.getNameTemplate();
            name = name.replace("{原文件名}", baseName);
            // The template always uses the decimal sequence number regardless of numberFormat, and
            // the prefix is not applied.
            name = name.replace("{序号}", String.valueOf(sectionNumber));
            // Date and time come from two separate clock reads, so they can straddle a midnight
            // boundary.
            name = name.replace("{日期}", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            name = name.replace("{时间}", new SimpleDateFormat("HHmmss").format(new Date()));
            // 清理文件名中的非法字符
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
            return name + ".docx";
        }
        
        // Default form, for example prefix "文档_", base "report" and number 3 give
        // "文档_report_3.docx".
        return prefix + baseName + suffix + ".docx";
    }
    
    /**
     * 数字转罗马数字
     */
    private String toRoman(int number) {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        
        // Greedy subtraction from largest to smallest value: 1994 gives M, CM, XC, IV, so
        // "MCMXCIV"; zero or negative numbers give an empty string.
        for (int i = 0; i < values.length; i++) {
            while (number >= values[i]) {
                sb.append(symbols[i]);
                number -= values[i];
            }
        }
        
        return sb.toString();
    }
}
