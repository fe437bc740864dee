/*
 * Opens a Word .docx with Apache POI, runs the cleanup passes that the OptimizeConfig flags switch
 * on, writes the result to a new file in an output directory, and reports the sizes and a list of
 * what changed. optimizeCompress runs the passes in a fixed order on one in-memory XWPFDocument:
 * blank content, extra spaces, blank pages, empty tables, paragraph trimming, comment markers,
 * revision marks (through RevisionProcessor), image removal, then image recompression.
 * deepCompress sets two flags on the caller's config and then delegates to optimizeCompress.
 * manageRevisions loads a document, hands it to RevisionProcessor with the configured operation
 * and types, and saves it. The blank-content and blank-page passes both use isBlankParagraph and
 * isOnlyPageBreak to decide which paragraphs count as empty.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Word 文档优化处理器
 * 
 * 负责文档的优化和清理操作，包括：
 * 1. 优化压缩 - 清理冗余元素
 * 2. 深度压缩 - 开启深度压缩标志后执行优化压缩
 * 
 * 同时提供修订管理功能：
 * 1. 接受修订
 * 2. 拒绝修订
 * 3. 删除修订标记
 */
@Slf4j
@Component
public class OptimizeProcessor {

    /**
     * Fallback output directory, "output" when the property is absent; used whenever a config's
     * own outputDir is null or empty.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * Shared by optimizeCompress, which always asks for the "delete" operation, and
     * manageRevisions, which passes the caller's operation through.
     */
    @Autowired
    private RevisionProcessor revisionProcessor;

    /**
     * 优化压缩配置
     */
    @Data
    public static class OptimizeConfig {
        /**
         * The defaults drop blank paragraphs, comment markers and revision marks but keep images
         * and styles; callers change them through the Lombok-generated setters.
         */
        private boolean removeBlankContent = true;      // 删除空白内容
        private boolean removeComments = true;          // 删除批注
        private boolean removeRevisions = true;         // 删除修订标记
        private boolean removeAltChunks = true;         // 删除交替内容块
        private boolean removeImages = false;           // 删除图片
        private boolean cleanUnusedStyles = false;      // 清理未使用样式
        /**
         * deepCompress() forces this flag and cleanUnusedStyles to true before delegating to
         * optimizeCompress.
         */
        private boolean deepCompress = false;           // 深度压缩模式
        /**
         * Null or empty falls back to the injected outputDir field.
         */
        private String outputDir;                       // 输出目录（为空则使用默认）
        
        // 图片处理选项
        private boolean compressImages = false;         // 压缩图片
        /**
         * Handed directly to Thumbnailator's outputQuality; a value outside 0.0–1.0 makes that
         * call throw, and the per-image catch then skips the image.
         */
        private double imageQuality = 0.85;             // 图片质量 (0.0-1.0)
        /**
         * Caps both width and height; 0 or a negative value leaves the pixel size unchanged.
         */
        private double maxResolution = 0;               // 最大分辨率 (像素，0表示不限制)
        /**
         * "keep" derives the format from the picture's file extension; any other value is used as
         * the Thumbnailator format name, and the result is only written back when it matches the
         * part's extension.
         */
        private String imageFormat = "keep";            // 图片格式: jpg/png/webp/keep
        private boolean removeImageMetadata = false;    // 移除图片元数据
        
        // 精简选项
        private boolean removeExtraSpaces = false;      // 去除多余空格
        private boolean removeEmptyTables = false;      // 删除空表格
        /**
         * Null or empty means body only; the entries "body", "header" and "footer" select which
         * areas removeBlankContentEnhanced cleans.
         */
        private List<String> deleteLocations = new ArrayList<>();
        /**
         * "remove" deletes every whitespace run inside a qualifying text run; any other value
         * collapses each whitespace run to one space.
         */
        private String spaceHandling = "normalize";
        private String lineBreakHandling = "remove";
        
        // 优化选项
        private boolean deleteEmptyTextboxes = false;   // 删除空文本框
        private boolean deleteEmptyShapes = false;      // 删除空形状
        /**
         * Enables removeBlankPages, whose page-break handling depends on keepPageBreaks.
         */
        private boolean deleteBlankPages = false;       // 删除空白页
        private boolean trimParagraphs = false;         // 清理首尾段落
        /**
         * When true, paragraphs holding only a page break survive and stripped form-feed
         * characters are not counted as removals.
         */
        private boolean keepPageBreaks = false;         // 保留分页符
        private boolean keepSectionBreaks = false;      // 保留分节符
    }

    /**
     * 修订管理配置
     */
    @Data
    public static class RevisionConfig {
        /**
         * Passed unchanged to RevisionProcessor.processRevisions as the operation name.
         */
        private String operationType = "accept";        // accept接受, reject拒绝, delete删除
        private String revisionRange = "all";           // 修订范围
        private String authorName;                      // 作者名称（按作者筛选）
        private String dateRange;                       // 日期范围
        /**
         * Passed unchanged to RevisionProcessor as the revision-type filter.
         */
        private List<String> revisionTypes = new ArrayList<>();  // 修订类型筛选
        private String outputDir;
    }

    /**
     * 优化压缩结果
     */
    @Data
    public static class OptimizeResult {
        private boolean success;
        private String outputName;
        private String outputPath;
        private long originalSize;
        private long optimizedSize;
        /**
         * Percentage of the original size that was saved; negative when the output file is larger
         * than the input.
         */
        private double compressRatio;
        /**
         * One readable line per pass that reported a nonzero count, in the order the passes ran.
         */
        private List<String> removedItems;         // 删除的项目列表
    }

    /**
     * 修订管理结果
     */
    @Data
    public static class RevisionResult {
        private boolean success;
        private String outputName;
        private String outputPath;
        /**
         * The count returned by RevisionProcessor.processRevisions.
         */
        private int processedCount;                // 处理的修订数量
        private String errorMessage;               // 错误信息
    }

    // ==================== 优化压缩 ====================

    /**
     * 优化压缩文档
     * 
     * @param inputFile 输入文件
     * @param config 优化配置
     * @return 优化结果
     */
    public OptimizeResult optimizeCompress(File inputFile, OptimizeConfig config) throws IOException {
        OptimizeResult result = new OptimizeResult();
        // Nothing in this method clears the success flag; I/O failures surface as thrown
        // exceptions instead.
        result.setSuccess(true);
        result.setRemovedItems(new ArrayList<>());
        
        // A per-request directory wins over the injected default only when it is non-null and
        // non-empty.
        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty() 
                ? config.getOutputDir() : outputDir;
        // createDirectories also succeeds when the directory already exists.
        Files.createDirectories(Path.of(targetOutputDir));
        
        // The output name comes from FileUtils, given the target directory, the input's name, an
        // empty suffix and the .docx extension.
        String outputName = FileUtils.resolveUniqueOutputFileName(
                Path.of(targetOutputDir), inputFile.getName(), "", ".docx");
        String outputPath = targetOutputDir + File.separator + outputName;
        
        // Read from the input file before anything is written, so it reflects the untouched
        // document.
        result.setOriginalSize(inputFile.length());
        
        // Try-with-resources closes both the document and the input stream, even when a pass
        // throws.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {
            
            int totalRemoved = 0;
            
            // 精简功能
            if (config.isRemoveBlankContent()) {
                // This pass runs before removeBlankPages; isBlankParagraph rejects page-break-only
                // paragraphs, so those are left for the blank-page pass to keep or drop according
                // to keepPageBreaks.
                int removed = removeBlankContentEnhanced(document, config);
                totalRemoved += removed;
                if (removed > 0) result.getRemovedItems().add("Removed " + removed + " blank elements");
            }
            
            if (config.isRemoveExtraSpaces()) {
                int removed = removeExtraSpaces(document, config);
                totalRemoved += removed;
                if (removed > 0) result.getRemovedItems().add("Normalized " + removed + " spaces");
            }
            
            if (config.isDeleteBlankPages()) {
                int removed = removeBlankPages(document, config);
                totalRemoved += removed;
                if (removed > 0) result.getRemovedItems().add("Removed " + removed + " blank pages");
            }
            
            if (config.isRemoveEmptyTables()) {
                int removed = removeEmptyTables(document);
                totalRemoved += removed;
                if (removed > 0) result.getRemovedItems().add("Removed " + removed + " empty tables");
            }
            
            if (config.isTrimParagraphs()) {
                int trimmed = trimParagraphs(document);
                if (trimmed > 0) result.getRemovedItems().add("Trimmed " + trimmed + " paragraphs");
            }
            
            // 优化功能
            if (config.isRemoveComments()) {
                int removed = removeComments(document);
                if (removed > 0) result.getRemovedItems().add("Removed " + removed + " comments");
            }
            
            if (config.isRemoveRevisions()) {
                // 删除修订标记：即 RevisionProcessor 的 delete 操作
                int removed = revisionProcessor.processRevisions(document, "delete", List.of(), List.of());
                if (removed > 0) result.getRemovedItems().add("Removed " + removed + " revisions");
            }
            
            if (config.isRemoveImages()) {
                int removed = removeImages(document);
                if (removed > 0) result.getRemovedItems().add("Removed " + removed + " images");
            }
            
            // 图片压缩功能
            if (config.isCompressImages()) {
                int compressed = compressImages(document, config);
                if (compressed > 0) result.getRemovedItems().add("Compressed " + compressed + " images");
            }
            
            // 保存文档
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                // Written while the document is still open, inside the outer try block.
                document.write(fos);
            }
        }
        
        // 计算压缩比
        File outputFile = new File(outputPath);
        // Measured after the output stream has closed, so the length covers the whole written
        // file.
        result.setOptimizedSize(outputFile.length());
        // For example, an original of 1,000,000 bytes and an output of 800,000 bytes gives a ratio
        // of 20.0.
        result.setCompressRatio(calculateCompressRatio(result.getOriginalSize(), result.getOptimizedSize()));
        result.setOutputName(outputName);
        result.setOutputPath(outputPath);
        
        return result;
    }

    /**
     * 深度压缩文档
     * 
     * @param inputFile 输入文件
     * @param config 优化配置
     * @return 优化结果
     */
    public OptimizeResult deepCompress(File inputFile, OptimizeConfig config) throws IOException {
        // 开启深度压缩与样式清理标志
        config.setDeepCompress(true);
        config.setCleanUnusedStyles(true);
        
        return optimizeCompress(inputFile, config);
    }

    // ==================== 修订管理 ====================

    /**
     * 管理修订（接受/拒绝/删除）
     * 
     * @param inputFile 输入文件
     * @param config 修订配置
     * @return 处理结果
     */
    public RevisionResult manageRevisions(File inputFile, RevisionConfig config) throws IOException {
        RevisionResult result = new RevisionResult();
        // As in optimizeCompress, failures propagate as exceptions rather than clearing this flag.
        result.setSuccess(true);
        
        // Same fallback rule as optimizeCompress: the config's directory only when non-null and
        // non-empty.
        String outDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir() : outputDir;
        Files.createDirectories(Path.of(outDir));
        
        String outputName = FileUtils.resolveUniqueOutputFileName(
                Path.of(outDir), inputFile.getName(), "", ".docx");
        String outputPath = outDir + File.separator + outputName;
        
        int processedCount = 0;
        
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {
            
            // 由 RevisionProcessor 处理正文、表格、文本框、页眉、页脚中的修订
            processedCount = revisionProcessor.processRevisions(document, config.getOperationType(),
                    config.getRevisionTypes(), List.of());
            
            // 保存文档
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }
            
            // The result fields are set only after document.write has completed without throwing.
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            result.setProcessedCount(processedCount);
            
            log.info("修订管理完成: {}, 处理数量: {}", outputName, processedCount);
        }
        
        return result;
    }

    // ==================== 压缩工具方法 ====================

    /**
     * 删除正文中的空白段落
     */
    private int removeBlankContent(XWPFDocument document) {
        // Handles only top-level body paragraphs; paragraphs inside tables sit under an XWPFTable
        // element and are not visited here. The loop runs over a copy of the element list, and
        // each paragraph's current position is looked up again just before removal, so earlier
        // deletions cannot point the index at the wrong element.
        int removed = 0;
        
        // 从后向前遍历防止索引偏移问题
        List<IBodyElement> bodyElements = new ArrayList<>(document.getBodyElements());
        
        for (int i = bodyElements.size() - 1; i >= 0; i--) {
            IBodyElement element = bodyElements.get(i);
            
            if (element instanceof XWPFParagraph paragraph) {
                if (isBlankParagraph(paragraph)) {
                    try {
                        int pos = document.getPosOfParagraph(paragraph);
                        // A negative position means the paragraph is no longer in the body, and it
                        // is skipped without being counted.
                        if (pos >= 0) {
                            document.removeBodyElement(pos);
                            removed++;
                        }
                    } catch (Exception e) {
                        // A failed removal is logged at debug level and left out of the count.
                        log.debug("无法删除空白段落: {}", e.getMessage());
                    }
                }
            }
        }
        
        log.info("删除了 {} 个空白段落", removed);
        return removed;
    }
    
    /**
     * 判断段落是否为空白
     */
    private boolean isBlankParagraph(XWPFParagraph paragraph) {
        // 1. 检查文本内容，不间断空格视为普通空格
        String text = paragraph.getText();
        if (text != null && !text.replace('\u00A0', ' ').trim().isEmpty()) {
            return false;
        }
        
        // 2. 包含图片的段落不算空白
        for (XWPFRun run : paragraph.getRuns()) {
             // A run holding an embedded picture keeps the paragraph, even when the paragraph has
             // no text.
             if (run.getEmbeddedPictures() != null && !run.getEmbeddedPictures().isEmpty()) {
                 return false;
             }
        }

        // 3. 含分页符、分节符、图表或形状的段落不算空白（分页符由删除空白页按保留选项处理）
        String xml = paragraph.getCTP().xmlText();
        // A sectPr element carries a section break, and removing its paragraph would merge two
        // sections; drawing, pict and object markup hold shapes, charts and embedded objects that
        // getText does not expose.
        if (isOnlyPageBreak(paragraph) || xml.contains("sectPr") || xml.contains("<w:drawing")
                || xml.contains("<w:pict") || xml.contains("<w:object")) {
            return false;
        }
        
        return true;
    }

    /**
     * 删除批注标记，返回批注数与删除的标记数之和
     */
    private int removeComments(XWPFDocument document) {
        int removed = 0;
        
        try {
            // 统计文档中的批注数量
            if (document.getComments() != null) {
                // The count starts from the number of entries in the comments part, then each
                // range marker and reference removed below is added to it.
                removed = document.getComments().length;
            }
            
            // 遍历段落清理批注引用和范围标记
            // 1. 主体段落 (Body Paragraphs)
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                removed += removeCommentsFromParagraph(paragraph);
            }
            
            // 2. 表格中的段落 (Table Paragraphs)
            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            removed += removeCommentsFromParagraph(paragraph);
                        }
                    }
                }
            }
            
            // 3. 页眉页脚 (Headers/Footers)
            for (XWPFHeader header : document.getHeaderList()) {
                for (XWPFParagraph paragraph : header.getParagraphs()) {
                    removed += removeCommentsFromParagraph(paragraph);
                }
            }
            for (XWPFFooter footer : document.getFooterList()) {
                for (XWPFParagraph paragraph : footer.getParagraphs()) {
                    removed += removeCommentsFromParagraph(paragraph);
                }
            }
            
            log.info("删除了 {} 条批注", removed);
        } catch (Exception e) {
            // An exception stops the remaining walks, but the count gathered so far is still
            // returned.
            log.debug("删除批注时出错: {}", e.getMessage());
        }
        
        return removed;
    }
    
    /**
     * 从单个段落中移除批注标记
     */
    private int removeCommentsFromParagraph(XWPFParagraph paragraph) {
        int removed = 0;
        try {
            // A paragraph without an underlying CTP contributes nothing.
            if (paragraph.getCTP() == null) return 0;
            
            // 1. 移除 CommentRangeStart
            for (int i = paragraph.getCTP().sizeOfCommentRangeStartArray() - 1; i >= 0; i--) {
                paragraph.getCTP().removeCommentRangeStart(i);
                removed++;
            }
            
            // 2. 移除 CommentRangeEnd
            for (int i = paragraph.getCTP().sizeOfCommentRangeEndArray() - 1; i >= 0; i--) {
                paragraph.getCTP().removeCommentRangeEnd(i);
                removed++;
            }
            
            // 3. 移除 Run 上的批注引用
            for (XWPFRun run : paragraph.getRuns()) {
                if (run.getCTR() != null) {
                    // Same reverse-index removal, applied to the comment references inside each
                    // run.
                    for (int i = run.getCTR().sizeOfCommentReferenceArray() - 1; i >= 0; i--) {
                        run.getCTR().removeCommentReference(i);
                        removed++;
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway through still returns the markers already removed from this
            // paragraph.
            log.debug("删除段落批注失败: {}", e.getMessage());
        }
        return removed;
    }

    /**
     * 删除图片
     */
    private int removeImages(XWPFDocument document) {
        // Walks the same areas as removeComments: body paragraphs, top-level table cells, headers
        // and footers.
        int removed = 0;
        
        // 1. 主体段落 (Body Paragraphs)
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            removed += removeImagesFromParagraph(paragraph);
        }
        
        // 2. 表格中的段落 (Table Paragraphs)
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        removed += removeImagesFromParagraph(paragraph);
                    }
                }
            }
        }
        
        // 3. 页眉页脚 (Headers/Footers)
        for (XWPFHeader header : document.getHeaderList()) {
            for (XWPFParagraph paragraph : header.getParagraphs()) {
                removed += removeImagesFromParagraph(paragraph);
            }
        }
        for (XWPFFooter footer : document.getFooterList()) {
            for (XWPFParagraph paragraph : footer.getParagraphs()) {
                removed += removeImagesFromParagraph(paragraph);
            }
        }
        
        log.info("删除了 {} 张图片", removed);
        return removed;
    }
    
    /**
     * 从单个段落中移除图片
     */
    private int removeImagesFromParagraph(XWPFParagraph paragraph) {
        int removed = 0;
        try {
            List<XWPFRun> runs = paragraph.getRuns();
            // 倒序遍历处理 Run (防止索引错乱)
            for (int i = runs.size() - 1; i >= 0; i--) {
                XWPFRun run = runs.get(i);
                List<XWPFPicture> pictures = run.getEmbeddedPictures();
                if (pictures != null && !pictures.isEmpty()) {
                    // Counts pictures rather than runs: a run with two embedded pictures adds 2,
                    // and the whole run, including any text it holds, is then removed.
                    removed += pictures.size();
                    // 含图片的 Run 整个删除
                    paragraph.removeRun(i);
                }
            }
        } catch (Exception e) {
            log.debug("删除段落图片失败: {}", e.getMessage());
        }
        return removed;
    }

    /**
     * 计算压缩比例
     */
    private double calculateCompressRatio(long original, long optimized) {
        // A zero original size returns 0 instead of dividing by zero.
        if (original == 0) return 0;
        // For example, original 500 and optimized 400 gives (100 / 500) * 100 = 20.0.
        return (double) (original - optimized) / original * 100;
    }

    /**
     * 压缩图片
     * 压缩结果更小且与图片部件声明的格式相同时，写回文档中的图片数据
     */
    private int compressImages(XWPFDocument document, OptimizeConfig config) {
        int compressed = 0;
        
        try {
            // Works on the picture parts in the package rather than on the runs that reference
            // them.
            List<XWPFPictureData> pictures = document.getAllPictures();
            
            if (pictures == null || pictures.isEmpty()) {
                log.info("文档中没有图片");
                return 0;
            }
            
            for (XWPFPictureData pictureData : pictures) {
                try {
                    byte[] originalData = pictureData.getData();
                    // Empty picture data is skipped and does not count as compressed.
                    if (originalData == null || originalData.length == 0) continue;
                    
                    // 读取图片
                    BufferedImage originalImage = ImageIO.read(
                        new ByteArrayInputStream(originalData));
                    
                    // ImageIO.read returns null when no installed reader recognises the bytes, so
                    // such pictures are left unchanged.
                    if (originalImage == null) {
                        log.debug("无法读取图片: {}", pictureData.getFileName());
                        continue;
                    }
                    
                    // 计算新尺寸
                    int originalWidth = originalImage.getWidth();
                    int originalHeight = originalImage.getHeight();
                    int newWidth = originalWidth;
                    int newHeight = originalHeight;
                    
                    if (config.getMaxResolution() > 0) {
                        double maxDim = config.getMaxResolution();
                        if (originalWidth > maxDim || originalHeight > maxDim) {
                            // Scales by the tighter of the two limits; for example, 4000x3000 with
                            // a limit of 1000 gives min(0.25, 0.333) = 0.25, and the target is
                            // 1000x750, truncated to whole pixels.
                            double scale = Math.min(maxDim / originalWidth, maxDim / originalHeight);
                            newWidth = (int) (originalWidth * scale);
                            newHeight = (int) (originalHeight * scale);
                        }
                    }
                    
                    // 图片部件声明的格式（由扩展名确定）
                    String partFileName = pictureData.getFileName() == null ? "" : pictureData.getFileName().toLowerCase();
                    // Takes the text after the last dot and maps "jpeg" to "jpg", so "image1.JPEG"
                    // becomes "jpg"; with no dot, lastIndexOf gives -1 and the whole name is used.
                    String partFormat = partFileName.substring(partFileName.lastIndexOf('.') + 1).replace("jpeg", "jpg");

                    // 确定输出格式
                    String format = config.getImageFormat();
                    // Under "keep", unknown extensions fall back to "png"; for example, a ".gif"
                    // part is encoded as PNG, which does not match its partFormat "gif", so that
                    // result is discarded.
                    if ("keep".equals(format)) {
                        // 根据文件扩展名确定格式
                        String fileName = pictureData.getFileName();
                        if (fileName != null) {
                            fileName = fileName.toLowerCase();
                            if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                                format = "jpg";
                            } else if (fileName.endsWith(".png")) {
                                format = "png";
                            } else if (fileName.endsWith(".webp")) {
                                format = "webp";
                            } else {
                                format = "png"; // 默认使用 PNG
                            }
                        } else {
                            format = "png";
                        }
                    }
                    
                    // 压缩图片
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Thumbnailator's size() fits the image inside the given box while keeping its
                    // aspect ratio, and the bytes are produced entirely in memory.
                    Thumbnails.of(originalImage)
                        .size(newWidth, newHeight)
                        .outputQuality(config.getImageQuality())
                        .outputFormat(format)
                        .toOutputStream(baos);
                    
                    byte[] compressedData = baos.toByteArray();
                    
                    // 检查压缩后大小；格式不同则不写回，图片仍按部件声明的类型读取
                    if (compressedData.length < originalData.length && format.equals(partFormat)) {
                        try {
                            // Overwrites the picture part's content in place; the counter rises
                            // only after the write has completed.
                            try (OutputStream out = pictureData.getPackagePart().getOutputStream()) {
                                out.write(compressedData);
                            }
                            log.debug("图片压缩: {} -> {} bytes (节省 {}%)", 
                                originalData.length, compressedData.length,
                                (1 - (double) compressedData.length / originalData.length) * 100);
                            compressed++;
                        } catch (Exception e) {
                            log.debug("更新图片数据失败: {}", e.getMessage());
                        }
                    }
                    
                } catch (Exception e) {
                    // A failure on one picture skips only that picture; the loop continues with
                    // the next.
                    log.debug("压缩单个图片失败: {}", e.getMessage());
                }
            }
            
            log.info("压缩了 {} 张图片", compressed);
        } catch (Exception e) {
            // Failures outside the per-picture loop end the pass and return the number already
            // compressed.
            log.warn("压缩图片时出错: {}", e.getMessage());
        }
        
        return compressed;
    }

    /**
     * 生成输出文件名
     */
    private String generateOutputName(String originalName, String suffix) {
        return FileUtils.generateOutputFileName(originalName, "", ".docx");
    }

    // ==================== 优化增强方法 ====================

    /**
     * 增强的空白内容删除
     * 支持按位置删除（正文、页眉、页脚）
     */
    private int removeBlankContentEnhanced(XWPFDocument document, OptimizeConfig config) {
        int removed = 0;
        List<String> locations = config.getDeleteLocations();
        // For example, ["header"] turns off body processing and processes headers only, while a
        // null or empty list processes the body alone.
        boolean processBody = locations == null || locations.isEmpty() || locations.contains("body");
        boolean processHeader = locations != null && locations.contains("header");
        boolean processFooter = locations != null && locations.contains("footer");
        
        // 处理正文空白内容
        if (processBody) {
            removed += removeBlankContent(document);
        }
        
        // 处理页眉空白内容
        if (processHeader) {
            for (XWPFHeader header : document.getHeaderList()) {
                // Iterates over a copy because removeParagraph changes the header's own paragraph
                // list.
                for (XWPFParagraph paragraph : new ArrayList<>(header.getParagraphs())) {
                    if (isBlankParagraph(paragraph)) {
                        try {
                            header.removeParagraph(paragraph);
                            removed++;
                        } catch (Exception e) {
                            log.debug("删除页眉空白段落失败: {}", e.getMessage());
                        }
                    }
                }
            }
        }
        
        // 处理页脚空白内容
        if (processFooter) {
            for (XWPFFooter footer : document.getFooterList()) {
                // Same copy-then-remove pattern as for headers.
                for (XWPFParagraph paragraph : new ArrayList<>(footer.getParagraphs())) {
                    if (isBlankParagraph(paragraph)) {
                        try {
                            footer.removeParagraph(paragraph);
                            removed++;
                        } catch (Exception e) {
                            log.debug("删除页脚空白段落失败: {}", e.getMessage());
                        }
                    }
                }
            }
        }
        
        log.info("删除了 {} 个空白元素", removed);
        return removed;
    }

    /**
     * 去除多余空格
     * 处理含连续空格的 Run 中的空白字符
     */
    private int removeExtraSpaces(XWPFDocument document, OptimizeConfig config) {
        int count = 0;
        String handling = config.getSpaceHandling();
        
        // 处理所有段落
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            for (XWPFRun run : paragraph.getRuns()) {
                // Only the run's first text element is read and rewritten.
                String text = run.getText(0);
                // A run qualifies only if it contains two adjacent spaces; for example, "a  b\tc"
                // becomes "a b c" when normalising and "abc" under "remove", while "a\t\tb" alone
                // is not touched.
                if (text != null && text.contains("  ")) {
                    String newText;
                    if ("remove".equals(handling)) {
                        // 全部移除空白
                        newText = text.replaceAll("\\s+", "");
                    } else {
                        // 标准化为单个空格
                        newText = text.replaceAll("\\s+", " ");
                    }
                    run.setText(newText, 0);
                    count++;
                }
            }
        }
        
        // 处理表格中的空格
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        for (XWPFRun run : paragraph.getRuns()) {
                            String text = run.getText(0);
                            if (text != null && text.contains("  ")) {
                                String newText;
                                if ("remove".equals(handling)) {
                                    newText = text.replaceAll("\\s+", "");
                                } else {
                                    newText = text.replaceAll("\\s+", " ");
                                }
                                run.setText(newText, 0);
                                count++;
                            }
                        }
                    }
                }
            }
        }
        
        log.info("处理了 {} 处多余空格", count);
        return count;
    }

    /**
     * 删除空表格
     * 检查表格是否无有效内容
     */
    private int removeEmptyTables(XWPFDocument document) {
        int removed = 0;
        // A copy of the table list walked in reverse, with each table's position looked up again
        // via getPosOfTable before removal.
        List<XWPFTable> tables = new ArrayList<>(document.getTables());
        
        for (int i = tables.size() - 1; i >= 0; i--) {
            XWPFTable table = tables.get(i);
            if (isTableEmpty(table)) {
                try {
                    document.removeBodyElement(document.getPosOfTable(table));
                    removed++;
                } catch (Exception e) {
                    log.debug("删除空表格失败: {}", e.getMessage());
                }
            }
        }
        
        log.info("删除了 {} 个空表格", removed);
        return removed;
    }

    /**
     * 判断表格是否为空
     */
    private boolean isTableEmpty(XWPFTable table) {
        // A table counts as empty when no cell has non-blank text and no cell run holds an
        // embedded picture; a table with no rows is therefore empty.
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                String text = cell.getText();
                if (text != null && !text.trim().isEmpty()) {
                    return false;
                }
                // 检查单元格中是否有图片
                for (XWPFParagraph para : cell.getParagraphs()) {
                    for (XWPFRun run : para.getRuns()) {
                        if (run.getEmbeddedPictures() != null && !run.getEmbeddedPictures().isEmpty()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 清理首尾段落空格
     */
    private int trimParagraphs(XWPFDocument document) {
        int count = 0;
        
        // Only top-level body paragraphs are trimmed.
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            String text = paragraph.getText();
            // The cheap edge-character test runs first; trim() then confirms that something would
            // actually change, for example " Title\t" becomes "Title".
            if (text != null && (text.startsWith(" ") || text.startsWith("\t") || 
                                  text.endsWith(" ") || text.endsWith("\t"))) {
                String trimmed = text.trim();
                if (!trimmed.equals(text)) {
                    // 只去掉开头和末尾文本中的空格、制表符，保留各 run 的格式、超链接、域和图片
                    trimParagraphEdge(paragraph, true);
                    trimParagraphEdge(paragraph, false);
                    count++;
                }
            }
        }
        
        log.info("清理了 {} 个段落的首尾空格", count);
        return count;
    }

    /**
     * Walks the runs from the start, or from the end when trailing, and inside each run walks its
     * child XML elements in the same direction. Text elements lose spaces and tabs at that edge,
     * and the walk stops at the first text element with something left; tab elements are deleted,
     * run properties are skipped, and any other child, such as a break or drawing, ends the walk.
     * For example, leading runs "  " then "  Hi" become "" and "Hi".
     */
    private void trimParagraphEdge(XWPFParagraph paragraph, boolean leading) {
        List<XWPFRun> runs = new ArrayList<>(paragraph.getRuns());
        if (!leading) {
            Collections.reverse(runs);
        }
        for (XWPFRun run : runs) {
            List<XmlObject> children = new ArrayList<>();
            // Children are collected into a list first so that deleting a tab element cannot
            // disturb the cursor that is still iterating; dispose releases the cursor.
            XmlCursor cursor = run.getCTR().newCursor();
            for (boolean found = cursor.toFirstChild(); found; found = cursor.toNextSibling()) {
                children.add(cursor.getObject());
            }
            cursor.dispose();
            if (!leading) {
                Collections.reverse(children);
            }
            for (XmlObject child : children) {
                if (child instanceof CTText t) {
                    // The regex is anchored to the start for leading trimming and to the end for
                    // trailing trimming, so inner spaces and tabs stay.
                    t.setStringValue(t.getStringValue().replaceAll(leading ? "^[ \\t]+" : "[ \\t]+$", ""));
                    if (!t.getStringValue().isEmpty()) {
                        return;
                    }
                } else if ("tab".equals(child.getDomNode().getLocalName())) {
                    XmlCursor tab = child.newCursor();
                    tab.removeXml();
                    tab.dispose();
                } else if (!(child instanceof CTRPr)) {
                    return; // 图片、换行等内容：空白到此为止
                }
            }
        }
    }

    /**
     * 删除空白页
     * 检测并删除分页符段落和多余的连续空段落
     */
    private int removeBlankPages(XWPFDocument document, OptimizeConfig config) {
        // Works in three phases: page-break-only paragraphs, runs of three or more blank
        // paragraphs, and form-feed characters inside run text.
        int removed = 0;
        boolean keepPageBreaks = config.isKeepPageBreaks();
        
        // 使用 getBodyElements 以便正确删除段落
        List<IBodyElement> bodyElements = new ArrayList<>(document.getBodyElements());
        
        // 1. 删除只含分页符的段落 (如果配置不保留)
        if (!keepPageBreaks) {
            // Phase 1 only runs when page breaks are not kept; positions are looked up again
            // before each removal.
            for (int i = bodyElements.size() - 1; i >= 0; i--) {
                IBodyElement element = bodyElements.get(i);
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph para = (XWPFParagraph) element;
                    if (isOnlyPageBreak(para)) {
                        try {
                            int pos = document.getPosOfParagraph(para);
                            if (pos >= 0) {
                                document.removeBodyElement(pos);
                                removed++;
                            }
                        } catch (Exception e) {
                            log.debug("删除分页符段落失败: {}", e.getMessage());
                        }
                    }
                }
            }
        }
        
        // 2. 删除连续的多个空段落
        // 重新获取元素列表，因为上面可能删除了一些
        bodyElements = new ArrayList<>(document.getBodyElements());
        int consecutiveBlankCount = 0;
        
        // Walks backwards, and only paragraphs change the counter; a table between blank
        // paragraphs leaves it untouched. For example, five blank paragraphs in a row keep the two
        // nearest the end and remove the three before them.
        for (int i = bodyElements.size() - 1; i >= 0; i--) {
            IBodyElement element = bodyElements.get(i);
            if (element instanceof XWPFParagraph) {
                XWPFParagraph para = (XWPFParagraph) element;
                // 只有当段落真正空白且不包含分页符时才计数
                if (isBlankParagraph(para) && !isOnlyPageBreak(para)) {
                    consecutiveBlankCount++;
                    // 保留最多2个连续空段落，其余删除
                    if (consecutiveBlankCount > 2) {
                        try {
                            int pos = document.getPosOfParagraph(para);
                            if (pos >= 0) {
                                document.removeBodyElement(pos);
                                removed++;
                            }
                        } catch (Exception e) {
                            log.debug("删除连续空白段落失败: {}", e.getMessage());
                        }
                    }
                } else {
                    // Any non-blank paragraph resets the run of consecutive blanks.
                    consecutiveBlankCount = 0;
                }
            }
        }
        
        // 3. 移除段落 Run 文本中的换页符
        for (XWPFParagraph para : document.getParagraphs()) {
            List<XWPFRun> runs = para.getRuns();
            if (runs.isEmpty()) continue;
            
            for (int i = runs.size() - 1; i >= 0; i--) {
                XWPFRun run = runs.get(i);
                String text = run.getText(0);
                if (text != null && text.contains("\f")) {
                    // With page breaks kept, the characters are still stripped and emptied runs
                    // are still removed, but the counter is not incremented.
                    if (keepPageBreaks) {
                        // 保留分页符时同样清理换页符字符，但不计数；Run 变空则删除
                        text = text.replace("\f", "");
                        if (text.isEmpty()) {
                           para.removeRun(i);
                        } else {
                            run.setText(text, 0);
                        }
                    } else {
                        text = text.replace("\f", "");
                        if (text.isEmpty()) {
                            para.removeRun(i);
                        } else {
                            run.setText(text, 0);
                        }
                        // Each run that had form feeds counts once, however many it contained.
                        removed++;
                    }
                }
            }
        }
        
        log.info("删除了 {} 个空白页元素", removed);
        return removed;
    }
    
    /**
     * 判断段落是否只有分页符
     */
    private boolean isOnlyPageBreak(XWPFParagraph para) {
        // Text other than whitespace disqualifies the paragraph; a paragraph whose only text is a
        // form feed can still qualify.
        String text = para.getText();
        // 如果有文本（且不是换页符），则不算纯分页符段落
        if (text != null && !text.trim().isEmpty() && !text.equals("\f")) {
            return false;
        }
        
        // 方式1: 直接检查段落是否为分页符
        if (para.isPageBreak()) {
            return true;
        }
        
        // 方式2: 检查 Run 中的换页符或分页 br 元素
        for (XWPFRun run : para.getRuns()) {
            String runText = run.getText(0);
            // A form feed in the run's first text element counts as a page break.
            if (runText != null && runText.contains("\f")) {
                return true;
            }
            
            // 检查原始 XML 中的 br 标签
            if (run.getCTR() != null && run.getCTR().sizeOfBrArray() > 0) {
                for (int i = 0; i < run.getCTR().sizeOfBrArray(); i++) {
                    CTBr br = run.getCTR().getBrArray(i);
                    // Only breaks of type page count; line and column breaks leave the paragraph
                    // unmatched.
                    if (br.getType() != null && br.getType() == STBrType.PAGE) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
}
