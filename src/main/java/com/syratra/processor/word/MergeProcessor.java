/*
 * Merges a list of Word .docx files into one new document with Apache POI. mergeDocuments orders
 * the inputs, picks an output folder and a free file name, then reads each file in turn. It puts a
 * separator between files and copies each top-level paragraph and table. copyParagraph and
 * copyTable pass work down to copyRun, which uses copyRunContent for text and copyPictures for
 * images. Once all files are in, headings that look like a table of contents can be dropped, and
 * the document is written out. validateMerge can later check the written file's structure.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 文档合并处理器
 * 功能：合并多个文档为一个文档，支持图片、表格、样式保留
 */
@Slf4j
@Component
public class MergeProcessor {

    /**
     * Fallback folder, used when the MergeConfig passed in has no outputDir of its own or has an
     * empty one.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * 合并配置类
     */
    @Data
    public static class MergeConfig {
        private String outputDir;
        private boolean addPageBreak = true;
        /**
         * Cleaned by normalizeDocxOutputName; null or blank becomes merged.docx.
         */
        private String outputFileName;
        private String outputName;
        /**
         * Only the first file that is merged without error counts as first. If the first input
         * fails, the second one's styles are kept.
         */
        private boolean useFirstDocStyle = false; // 是否使用第一个文档的样式
        private String pageNumberMode = "continuous";
        /**
         * Only "delete", in any case, removes table-of-contents heading paragraphs; any other
         * value keeps them.
         */
        private String tocMode = "delete";
        /**
         * "name", "modified", "created" or "custom", matched case-sensitively; any other value
         * sorts by name.
         */
        private String sortMode = "name";
        /**
         * Only "desc", in any case, reverses the order; "custom" mode ignores this field.
         */
        private String sortOrder = "asc";
        /**
         * "page", "section" and "blank" each add a page-break paragraph; "none", null or an
         * unknown value adds nothing.
         */
        private String separator = "page";
    }

    /**
     * 合并结果类
     */
    @Data
    public static class MergeResult {
        /**
         * Starts true and becomes false only when there are no inputs or none could be merged.
         */
        private boolean success;
        private String outputName;
        private String outputPath;
        private int mergedCount;
        /**
         * Names of the files in the order they were merged, with skipped and failed files left
         * out.
         */
        private List<String> mergedFiles;
        private String errorMessage;
        // 验证结果
        private boolean validated;
        /**
         * Set only by validateMerge; validated says a check ran, and validationPassed says whether
         * it passed.
         */
        private boolean validationPassed;
        private String validationMessage;
    }

    /**
     * 合并多个Word文档
     * @param inputFiles 输入文件列表
     * @param config 合并配置
     * @return 合并结果
     */
    public MergeResult mergeDocuments(List<File> inputFiles, MergeConfig config) throws IOException {
        MergeResult result = new MergeResult();
        result.setSuccess(true);
        result.setMergedCount(0);
        result.setMergedFiles(new ArrayList<>());

        // An empty request returns before any folder is created or any file is written.
        if (inputFiles == null || inputFiles.isEmpty()) {
            result.setSuccess(false);
            result.setErrorMessage("No files to merge");
            return result;
        }

        // 排序文件
        List<File> sortedFiles = sortFiles(inputFiles, config.getSortMode(), config.getSortOrder());

        // 准备输出
        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir()
                : this.outputDir;
        // Makes any missing parent folders and does nothing if the folder already exists.
        Files.createDirectories(Path.of(targetOutputDir));
        // The name is cleaned first and then made unique, so "report.pdf" becomes "report.docx",
        // and FileUtils picks another name if that one is taken.
        String outputName = makeUniqueOutputName(targetOutputDir, normalizeDocxOutputName(config.getOutputFileName()));
        String outputPath = targetOutputDir + File.separator + outputName;

        // 创建新文档
        try (XWPFDocument mergedDocument = new XWPFDocument()) {
            // 合并所有文档
            int fileIndex = 0;
            // Files are read in sorted order, and fileIndex counts only the ones merged so far.
            for (File inputFile : sortedFiles) {
                // A missing file does not move fileIndex on, so it never causes a separator.
                if (!inputFile.exists()) {
                    log.warn("File not found: {}", inputFile.getPath());
                    continue;
                }

                log.info("Merging file: {}", inputFile.getName());

                // 添加分隔符
                if (fileIndex > 0) {
                    // No separator goes before the first merged file, so the output never starts
                    // with a blank page.
                    addSeparator(mergedDocument, config.getSeparator());
                }

                // Both the stream and the source document close when this file is done. Right
                // after this, applySourceStyle works out to true unless useFirstDocStyle is set
                // and this is not the first merged file.
                try (FileInputStream fis = new FileInputStream(inputFile);
                     XWPFDocument sourceDoc = new XWPFDocument(fis)) {

                    // 复制文档内容
                    boolean applySourceStyle = !config.isUseFirstDocStyle() || fileIndex <= 0;

                    // 遍历源文档的所有元素
                    for (IBodyElement element : sourceDoc.getBodyElements()) {
                        // Only paragraphs and tables are copied; any other kind of body element is
                        // passed over.
                        if (element instanceof XWPFParagraph) {
                            XWPFParagraph paragraph = (XWPFParagraph) element;
                            XWPFParagraph newParagraph = mergedDocument.createParagraph();
                            copyParagraph(paragraph, newParagraph, sourceDoc, mergedDocument, applySourceStyle);
                        } else if (element instanceof XWPFTable) {
                            XWPFTable table = (XWPFTable) element;
                            // POI's createTable gives a table with a default row; copyTable
                            // removes it before copying rows.
                            XWPFTable newTable = mergedDocument.createTable();
                            copyTable(table, newTable, sourceDoc, mergedDocument, applySourceStyle);
                        }
                    }

                    // A file is counted only after all its elements are copied without an
                    // exception.
                    result.getMergedFiles().add(inputFile.getName());
                    result.setMergedCount(result.getMergedCount() + 1);
                    fileIndex++;
                } catch (Exception e) {
                    // The error is logged and the loop goes on; fileIndex stays the same, so the
                    // next good file is still treated as first if none has been merged yet.
                    log.error("Failed to merge file: {}", inputFile.getName(), e);
                }
            }

            // This runs after every file is copied, so headings from every source are matched.
            if ("delete".equalsIgnoreCase(config.getTocMode())) {
                removeTocLikeParagraphs(mergedDocument);
            }

            // 保存合并后的文档
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                // The document is written even when nothing was merged, so the file exists with an
                // empty body.
                mergedDocument.write(fos);
            }
        }

        if (result.getMergedCount() == 0) {
            result.setSuccess(false);
            result.setErrorMessage("No files could be merged");
        }
        result.setOutputName(outputName);
        result.setOutputPath(outputPath);

        log.info("Merge completed: {} files merged to {}", result.getMergedCount(), outputPath);
        return result;
    }

    /**
     * Examples: "../out/Report.DOCX" gives "Report.DOCX", "a.txt" gives "a.docx", ".hidden" gives
     * ".hidden.docx" because a dot at index 0 is kept, and null gives "merged.docx".
     */
    private String normalizeDocxOutputName(String outputName) {
        if (outputName == null || outputName.trim().isEmpty()) {
            return "merged.docx";
        }
        String normalized = outputName.trim();
        // Keeps only the last part of the path, so folder parts in the name cannot change the
        // output folder.
        normalized = new File(normalized).getName();
        if (normalized.toLowerCase(Locale.ROOT).endsWith(".docx")) {
            return normalized;
        }
        int dotIndex = normalized.lastIndexOf('.');
        if (dotIndex > 0) {
            normalized = normalized.substring(0, dotIndex);
        }
        // Example: "x/ .txt" keeps " .txt", and cutting at the dot leaves " ", so "merged" is
        // used.
        if (normalized.isBlank()) {
            normalized = "merged";
        }
        return normalized + ".docx";
    }

    private String makeUniqueOutputName(String outputDir, String outputName) {
        return FileUtils.resolveUniqueFileName(Path.of(outputDir), outputName);
    }

    /**
     * 排序文件
     */
    private List<File> sortFiles(List<File> files, String sortMode, String sortOrder) {
        if (files == null || files.isEmpty()) {
            return new ArrayList<>();
        }
        // The list is copied so the caller's list is never put in a new order.
        List<File> sortedList = new ArrayList<>(files);

        // The switch compares strings exactly, so "Modified" falls through to name order.
        String mode = sortMode == null ? "name" : sortMode;
        Comparator<File> comparator;
        switch (mode) {
            case "modified":
                comparator = Comparator.comparingLong(File::lastModified);
                break;
            case "created":
                // Reads the file system's creation time; if the attributes cannot be read, it uses
                // the last-modified time instead.
                comparator = Comparator.comparingLong(file -> {
                    try {
                        return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
                    } catch (IOException e) {
                        return file.lastModified();
                    }
                });
                break;
            case "custom":
                // Returns before sortOrder is read, so "custom" keeps the input order even when
                // "desc" is set.
                return sortedList; // 保留传入顺序
            case "name":
            default:
                // Plain string order is case-sensitive and not numeric: "B.docx" comes before
                // "a.docx", and "10.docx" before "2.docx".
                comparator = Comparator.comparing(File::getName);
        }
        if ("desc".equalsIgnoreCase(sortOrder)) {
            comparator = comparator.reversed();
        }
        // List.sort is stable, so files with the same time keep their input order.
        sortedList.sort(comparator);
        return sortedList;
    }

    /**
     * 添加分隔符
     */
    private void addSeparator(XWPFDocument document, String separatorType) {
        if (separatorType == null || "none".equalsIgnoreCase(separatorType)) {
            return;
        }
        switch (separatorType.toLowerCase(Locale.ROOT)) {
            case "page":
            case "section":
            case "blank":
                XWPFParagraph paragraph = document.createParagraph();
                // Sets page-break-before on an empty paragraph, so it and the next file's content
                // start on a new page; "section" does exactly the same as "page".
                paragraph.setPageBreak(true);
                if ("blank".equalsIgnoreCase(separatorType)) {
                    paragraph.createRun().setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 复制段落（保留样式）
     */
    private void copyParagraph(XWPFParagraph source, XWPFParagraph target, XWPFDocument sourceDoc, XWPFDocument targetDoc, boolean applySourceStyle) {
        // 设置段落对齐方式
        if (source.getAlignment() != null) {
            // Alignment is copied only when the source sets it, so the target's default is kept
            // otherwise.
            target.setAlignment(source.getAlignment());
        }

        // 设置段落缩进
        if (source.getIndentationLeft() != -1) {
            // POI returns -1 for an indentation that is not set, so unset values are left out
            // rather than written as -1.
            target.setIndentationLeft(source.getIndentationLeft());
        }
        if (source.getIndentationRight() != -1) {
            target.setIndentationRight(source.getIndentationRight());
        }
        if (source.getIndentationFirstLine() != -1) {
            target.setIndentationFirstLine(source.getIndentationFirstLine());
        }

        if (applySourceStyle && source.getStyle() != null) {
            // Only the style ID is stored on the paragraph; the style definitions are copied below
            // so the ID points to a real style.
            target.setStyle(source.getStyle());
            // 样式定义（连同它基于、链接的样式）一并复制到新文档
            XWPFStyle style = sourceDoc.getStyles() == null ? null : sourceDoc.getStyles().getStyle(source.getStyle());
            if (style != null) {
                // Returns the target's styles part, making it first if it does not exist yet.
                XWPFStyles styles = targetDoc.createStyles();
                // The list holds the style and the styles it is based on or linked to. An ID
                // already in the target is not replaced, so if two files define "Heading1"
                // differently, the first one added is kept.
                for (XWPFStyle used : sourceDoc.getStyles().getUsedStyleList(style)) {
                    if (!styles.styleExist(used.getStyleId())) {
                        styles.addStyle(used);
                    }
                }
            }
        }

        // 复制所有runs
        for (XWPFRun sourceRun : source.getRuns()) {
            XWPFRun targetRun = target.createRun();
            // Each source run becomes one new run in the same order, so the text order is kept.
            copyRun(sourceRun, targetRun, sourceDoc, targetDoc, applySourceStyle);
        }
    }

    /**
     * 复制Run（保留格式和图片）
     */
    private void copyRun(XWPFRun source, XWPFRun target, XWPFDocument sourceDoc, XWPFDocument targetDoc, boolean applySourceStyle) {
        // 复制文本内容（文本、制表符、换行符和分页符按原顺序）
        copyRunContent(source, target, false);

        // Bold, italic, underline and strike-through are always copied; size, font and colour
        // follow applySourceStyle.
        target.setBold(source.isBold());
        target.setItalic(source.isItalic());
        target.setUnderline(source.getUnderline());
        target.setStrikeThrough(source.isStrikeThrough());

        if (applySourceStyle) {
            // -1 means the run has no size of its own, so it is left to inherit one.
            if (source.getFontSize() != -1) {
                target.setFontSize(source.getFontSize());
            }
            if (source.getFontFamily() != null) {
                target.setFontFamily(source.getFontFamily());
            }
            if (source.getColor() != null) {
                target.setColor(source.getColor());
            }
        }

        // Pictures are added after the text, so an image lands at the end of its run.
        copyPictures(source, target, sourceDoc, targetDoc);
    }

    /**
     * 按 run 内顺序复制文本（w:t）、制表符（w:tab）和换行符（w:br，保留类型）；skipPageBreaks 时跳过页面分页符
     */
    static void copyRunContent(XWPFRun source, XWPFRun target, boolean skipPageBreaks) {
        // The end cursor sits on the target run's end token, so each copyXml adds after what was
        // copied before it, in source order.
        XmlCursor cursor = source.getCTR().newCursor();
        XmlCursor end = target.getCTR().newCursor();
        end.toEndToken();
        // Walks only the run's direct children; run properties (w:rPr) do not match, so copyRun
        // sets formatting on its own.
        for (boolean found = cursor.toFirstChild(); found; found = cursor.toNextSibling()) {
            String name = cursor.getName().getLocalPart();
            // Counts as a page break only when w:br has type page; line and column breaks are
            // always copied.
            boolean pageBreak = cursor.getObject() instanceof CTBr && ((CTBr) cursor.getObject()).getType() == STBrType.PAGE;
            if (("t".equals(name) || "tab".equals(name) || "br".equals(name)) && !(skipPageBreaks && pageBreak)) {
                cursor.copyXml(end);
            }
        }
        // Both cursors are disposed to free the XML store's resources.
        cursor.dispose();
        end.dispose();
    }

    /**
     * 复制图片
     */
    private void copyPictures(XWPFRun source, XWPFRun target, XWPFDocument sourceDoc, XWPFDocument targetDoc) {
        try {
            List<XWPFPicture> pictures = source.getEmbeddedPictures();
            for (XWPFPicture picture : pictures) {
                try {
                    XWPFPictureData pictureData = picture.getPictureData();
                    byte[] data = pictureData.getData();
                    int pictureType = pictureData.getPictureType();
                    String filename = pictureData.getFileName();
                    
                    // 获取尺寸逻辑：尝试从XWPFPicture获取（单位为磅），或者使用默认值
                    double widthPoints = picture.getWidth();
                    // Both values are in points, rounded to whole points, and zero or less means
                    // the size is unknown.
                    double heightPoints = picture.getDepth(); // 注意：Depth通常对应高度

                    int width = widthPoints > 0 ? (int) Math.round(widthPoints) : 0;
                    int height = heightPoints > 0 ? (int) Math.round(heightPoints) : 0;

                    // 优化：如果无法获取尺寸，尝试从图片数据中读取
                    if (width <= 0 || height <= 0) {
                        try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
                            // ImageIO.read returns null for formats it cannot decode, and the
                            // default size is then used. Pixel counts are used as points, so an
                            // 800x600 image becomes 800pt by 600pt.
                            BufferedImage img = ImageIO.read(bis);
                            if (img != null) {
                                width = img.getWidth();
                                height = img.getHeight();
                            }
                        } catch (Exception e) {
                            log.debug("Read image size from bytes failed: {}", e.getMessage());
                        }

                        // Either side that is still unknown is set to its default of 400pt by
                        // 300pt.
                        if (width <= 0) width = 400;
                        if (height <= 0) height = 300;
                    }

                    try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
                        // Units.toEMU turns points into EMU at 12700 per point, so 400pt becomes
                        // 5,080,000 EMU.
                        target.addPicture(bis, pictureType, filename, Units.toEMU(width), Units.toEMU(height));
                    }
                } catch (Exception e) {
                    // A bad picture is skipped; the outer catch deals with errors while listing
                    // the run's pictures.
                    log.error("Failed to copy picture", e);
                }
            }
        } catch (Exception e) {
            log.error("Error copying pictures", e);
        }
    }

    /**
     * 复制表格（简化版，复制主要内容）
     */
    private void copyTable(XWPFTable source, XWPFTable target, XWPFDocument sourceDoc, XWPFDocument targetDoc, boolean applySourceStyle) {
        // 清除目标表格的默认行
        while (target.getNumberOfRows() > 0) {
            // Clears the default row from createTable so the row count matches the source.
            target.removeRow(0);
        }

        // 复制所有行
        for (XWPFTableRow sourceRow : source.getRows()) {
            // A new row can have fewer cells than the source row, such as the first row of an
            // emptied table.
            XWPFTableRow targetRow = target.createRow();

            // 复制行高
            if (sourceRow.getHeight() != -1) {
                // Row height is copied only when the source sets one.
                targetRow.setHeight(sourceRow.getHeight());
            }

            // 复制所有单元格
            for (int i = 0; i < sourceRow.getTableCells().size(); i++) {
                XWPFTableCell sourceCell = sourceRow.getTableCells().get(i);
                // getCell returns null past the row's last cell, so missing cells are added as
                // needed.
                XWPFTableCell targetCell = targetRow.getCell(i);

                if (targetCell == null) {
                    targetCell = targetRow.createCell();
                }

                // 复制单元格内容（段落），第一个段落写入单元格自带的空段落
                for (XWPFParagraph para : sourceCell.getParagraphs()) {
                    // A new cell already holds one empty paragraph, so the first source paragraph,
                    // found by identity, fills it and the rest are added after. Only cell
                    // paragraphs are copied, not cell properties.
                    XWPFParagraph newPara = para == sourceCell.getParagraphs().get(0)
                            ? targetCell.getParagraphs().get(0) : targetCell.addParagraph();
                    copyParagraph(para, newPara, sourceDoc, targetDoc, applySourceStyle);
                }
            }
        }
    }

    private void removeTocLikeParagraphs(XWPFDocument document) {
        // Goes from the end to the start so removing a paragraph does not shift the ones not yet
        // checked.
        for (int i = document.getParagraphs().size() - 1; i >= 0; i--) {
            XWPFParagraph paragraph = document.getParagraphs().get(i);
            String text = paragraph.getText();
            if (text == null) {
                continue;
            }
            String normalized = text.trim().toLowerCase(Locale.ROOT);
            // "Table of Contents 1" and "目录 一" match, but "Contents" does not. Only top-level
            // heading paragraphs are removed, not the entries under them.
            if (normalized.equals("目录")
                    || normalized.equals("table of contents")
                    || normalized.startsWith("目录 ")
                    || normalized.startsWith("table of contents ")) {
                // Turns the paragraph's place among paragraphs into its place among body elements,
                // which counts tables too.
                int pos = document.getPosOfParagraph(paragraph);
                if (pos >= 0) {
                    document.removeBodyElement(pos);
                }
            }
        }
    }

    /**
     * 验证合并结果
     * @param result 合并结果
     * @return 验证后的结果
     */
    public MergeResult validateMerge(MergeResult result) {
        // Returns before touching any file; the check counts as run but failed.
        if (result.getOutputPath() == null || result.getOutputPath().isEmpty()) {
            result.setValidated(true);
            result.setValidationPassed(false);
            result.setValidationMessage("输出路径为空");
            return result;
        }

        // 使用统一的验证逻辑
        ValidationHelper.ValidationResult validationResult = ValidationHelper.validateDocxStructure(result.getOutputPath());

        // The outcome and message come straight from ValidationHelper's check of the .docx
        // structure.
        result.setValidated(true);
        result.setValidationPassed(validationResult.isPassed());
        result.setValidationMessage(validationResult.getMessage());

        return result;
    }
}
