/*
 * Rewrites the size, spacing, text wrapping, paragraph alignment, rotation and border of images in
 * a Word .docx file and saves the result as a new file. adjustLayout opens the document and walks
 * body paragraphs, body tables, headers and footers, passing the runs of each paragraph to the run
 * handler. Each run yields two kinds of target: DrawingML drawings (inline or anchored), whose
 * outer extent and wrap settings change, and embedded pictures, whose own shape transform is
 * resized, rotated and bordered. Both paths use the same width filter and alignment lookup, and
 * only drawings add to the reported count. The whole document is changed in memory and written
 * once at the end.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPicture;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STWrapText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 图片版式调整处理器
 * 批量调整文档中的图片大小、对齐、环绕等版式属性
 */
@Slf4j
@Component
public class ImageLayoutProcessor {

    /**
     * Base output directory, "output" when the property is absent; it is also the root that any
     * per-call override must stay inside.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * Options for one call. Sizes are in pixels at 96 per inch, distances and border width are in
     * points, and rotation is in degrees.
     */
    @Data
    public static class ImageLayoutConfig {
        // 选择调整的图片
        private String selectMode = "all"; // all - 全部图片，其他值按尺寸筛选
        /**
         * These flags choose which parts are scanned; includeBody covers both top-level paragraphs
         * and paragraphs inside top-level tables.
         */
        private boolean includeBody = true;
        private boolean includeHeader = true;
        private boolean includeFooter = true;
        private boolean includeTextbox = true;

        // 尺寸筛选（像素）
        private int minWidth = 0;
        /**
         * The width bounds are inclusive and are only checked when selectMode is anything other
         * than "all".
         */
        private int maxWidth = 10000;

        // 大小调整
        private boolean enableSize = true;
        /**
         * The drawing path treats any value other than "fixed" or "percent" as scale, while the
         * picture path keeps the size unchanged for values it does not know.
         */
        private String sizeMode = "scale"; // scale - 缩放, fixed - 固定宽高, percent - 按百分比
        /**
         * 100 keeps the size, apart from rounding down to whole pixels; 50 halves both sides.
         */
        private int scalePercent = 100;
        private int fixedWidth = 400;
        private int fixedHeight = 300;
        /**
         * This is a percentage of a fixed 794-pixel page width, so 50 gives 397 pixels.
         */
        private int widthPercent = 50;
        /**
         * When set, the height follows the original height-to-width ratio instead of using
         * fixedHeight, or instead of matching the width in percent mode.
         */
        private boolean keepAspectRatio = true;

        // 对齐方式
        private boolean enableAlignment = true;
        /**
         * Compared without regard to case; any value other than left, center or right leaves
         * paragraph alignment unchanged.
         */
        private String horizontalAlign = "center"; // left, center, right
        private String verticalAlign = "middle";

        // 文字环绕
        private boolean enableWrapping = true;
        private String wrapType = "square";
        /**
         * Gap in points between the image and the surrounding text, applied to all four sides; 3.0
         * pt becomes 38100 EMU.
         */
        private double wrapDistance = 3.0;
        /**
         * Read only when enableWrapping is true, and only for anchored images.
         */
        private String wrapSide = "both";

        // 位置调整
        private boolean enablePosition = false;
        private String positionType = "relative";
        private double positionX = 0;
        private double positionY = 0;
        private String relativeTo = "page";

        // 高级效果
        private boolean enableEffects = false;
        /**
         * Multiplied by 60000 to get DrawingML angle units, so 90 becomes 5400000.
         */
        private int rotation = 0; // 旋转角度（度）
        private boolean addBorder = false;

        /**
         * Six hex digits with an optional leading '#', converted into three RGB bytes.
         */
        private String borderColor = "#000000";
        private int borderWidth = 1;

        // 压缩
        private boolean compressImages = false;
        private int compressionQuality = 85;

        // 去除元数据
        private boolean removeMetadata = false;

        // 输出目录（如果指定则覆盖默认配置）
        private String outputDir;
    }

    /**
     * Outcome of adjustLayout. success is set to true at the start, and failures in this class
     * surface as thrown exceptions, not through errorMessage.
     */
    @Data
    public static class ImageLayoutResult {
        private boolean success;
        private String outputName;
        private String outputPath;
        private long fileSize;
        /**
         * Number of drawing shapes, inline plus anchored, that passed the filter; embedded
         * pictures do not add to it.
         */
        private int processedCount;
        private String errorMessage;
    }

    /**
     * Throws IOException if the override directory escapes the base, if the input cannot be read
     * or parsed, or if the output cannot be written; the output file is created only after every
     * selected area has been processed.
     */
    public ImageLayoutResult adjustLayout(File inputFile, ImageLayoutConfig config) throws IOException {
        ImageLayoutResult result = new ImageLayoutResult();
        result.setSuccess(true);

        // A non-null override replaces the configured directory, and only an override is checked
        // against the base.
        String outDir = config.getOutputDir() != null ? config.getOutputDir() : outputDir;
        if (config.getOutputDir() != null) {
            requireWithinBaseDir(outDir);
        }
        Files.createDirectories(Path.of(outDir));
        // The output name is built by FileUtils from the input name and a .docx extension,
        // resolved against the target directory.
        String outputName = FileUtils.resolveUniqueOutputFileName(
                Path.of(outDir), inputFile.getName(), "", ".docx");
        String outputPath = outDir + File.separator + outputName;

        int processedCount = 0;

        // Both the input stream and the document are closed when the block exits, on error as
        // well.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // 处理正文图片
            if (config.isIncludeBody()) {
                processedCount += processImagesInBody(document, config);
            }

            // 处理表格图片（正文中的表格）
            if (config.isIncludeBody()) {
                // Tables are walked separately because the document's paragraph list holds only
                // top-level paragraphs; a table nested inside a cell is not visited.
                processedCount += processImagesInTables(document, config);
            }

            // 处理页眉
            if (config.isIncludeHeader()) {
                processedCount += processImagesInHeaders(document, config);
            }

            // 处理页脚
            if (config.isIncludeFooter()) {
                processedCount += processImagesInFooters(document, config);
            }

            // 保存文档
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }

            File outputFile = new File(outputPath);
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            // The file size is read from disk after the output stream has been closed.
            result.setFileSize(outputFile.length());
            result.setProcessedCount(processedCount);

            log.info("图片布局调整完成: {}, 处理数量: {}", outputName, processedCount);
        }

        return result;
    }

    /**
     * Both paths are made absolute and normalized before the comparison, so ".." segments cannot
     * climb out; Path.startsWith compares whole path elements, so "output2" does not count as
     * inside "output".
     */
    private void requireWithinBaseDir(String dir) throws IOException {
        Path base = Path.of(outputDir).toAbsolutePath().normalize();
        Path target = Path.of(dir).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("输出目录不在允许的范围内: " + dir);
        }
    }

    private int processImagesInBody(XWPFDocument document, ImageLayoutConfig config) {
        int count = 0;
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            count += processImagesInParagraph(paragraph, config);
        }
        return count;
    }

    private int processImagesInTables(XWPFDocument document, ImageLayoutConfig config) {
        int count = 0;
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        count += processImagesInParagraph(paragraph, config);
                    }
                }
            }
        }
        return count;
    }

    private int processImagesInHeaders(XWPFDocument document, ImageLayoutConfig config) {
        int count = 0;
        for (XWPFHeader header : document.getHeaderList()) {
            for (XWPFParagraph paragraph : header.getParagraphs()) {
                count += processImagesInParagraph(paragraph, config);
            }
        }
        return count;
    }

    private int processImagesInFooters(XWPFDocument document, ImageLayoutConfig config) {
        int count = 0;
        for (XWPFFooter footer : document.getFooterList()) {
            for (XWPFParagraph paragraph : footer.getParagraphs()) {
                count += processImagesInParagraph(paragraph, config);
            }
        }
        return count;
    }

    private int processImagesInParagraph(XWPFParagraph paragraph, ImageLayoutConfig config) {
        int count = 0;
        List<XWPFRun> runs = paragraph.getRuns();
        for (XWPFRun run : runs) {
            count += processImagesInRun(run, config, paragraph);
        }
        return count;
    }

    /**
     * A run can hold both w:drawing elements and embedded pictures. The loop only uses the larger
     * count as its bound, and each list is processed up to its own length.
     */
    private int processImagesInRun(XWPFRun run, ImageLayoutConfig config, XWPFParagraph paragraph) {
        int count = 0;
        List<CTDrawing> drawings = run.getCTR().getDrawingList();
        List<XWPFPicture> pictures = run.getEmbeddedPictures();

        int imageCount = Math.max(drawings.size(), pictures.size());
        for (int i = 0; i < imageCount; i++) {
            if (i < drawings.size()) {
                // Drawing results are counted; picture processing returns nothing and is not
                // counted.
                count += processDrawing(drawings.get(i), config, paragraph);
            }
            if (i < pictures.size()) {
                // The picture's own a:xfrm extent is a separate element from the drawing's
                // wp:extent, so each one is resized by its own rules.
                processPicture(pictures.get(i), config, paragraph);
            }
        }

        return count;
    }

    /**
     * Inline and anchored shapes share the filter and the resize step. Inline shapes then get only
     * their distance from text, and anchored shapes also get a wrap mode.
     */
    private int processDrawing(CTDrawing drawing, ImageLayoutConfig config, XWPFParagraph paragraph) {
        int count = 0;

        for (CTInline inline : drawing.getInlineList()) {
            if (isOutsideSizeFilter(inline.getExtent(), config)) {
                continue;
            }
            adjustExtent(inline.getExtent(), config);
            applyInlineSpacing(inline, config);
            count++;
        }

        for (CTAnchor anchor : drawing.getAnchorList()) {
            if (isOutsideSizeFilter(anchor.getExtent(), config)) {
                continue;
            }
            adjustExtent(anchor.getExtent(), config);
            applyAnchorLayout(anchor, config);
            count++;
        }

        // Alignment is set on the enclosing paragraph, so it moves every run in that paragraph,
        // and it happens only when at least one shape in this drawing was processed.
        if (count > 0 && config.isEnableAlignment()) {
            ParagraphAlignment alignment = getParagraphAlignment(config.getHorizontalAlign());
            if (alignment != null) {
                paragraph.setAlignment(alignment);
            }
        }

        return count;
    }

    /**
     * 尺寸筛选：按宽度（像素）筛选时不在范围内的图片不处理（绘图与图片形状共用）
     */
    private boolean isOutsideSizeFilter(CTPositiveSize2D extent, ImageLayoutConfig config) {
        if (extent == null || "all".equals(config.getSelectMode())) {
            return false;
        }
        // Divides by 914400 EMU per inch and multiplies by 96 pixels per inch, then truncates: cx
        // 1905000 gives 200 pixels.
        int width = (int) (extent.getCx() / 914400.0 * 96);
        // With the default bounds of 0 and 10000, an image is skipped only if it is wider than
        // 10000 pixels.
        return width < config.getMinWidth() || width > config.getMaxWidth();
    }

    private void adjustExtent(CTPositiveSize2D extent, ImageLayoutConfig config) {
        if (extent == null || !config.isEnableSize()) {
            return;
        }

        long originalWidthEmu = extent.getCx();
        long originalHeightEmu = extent.getCy();
        // Pixels are truncated to whole numbers before resizing, so even a 100% scale can drop up
        // to one pixel's worth of EMU.
        int originalWidth = (int) (originalWidthEmu / 914400.0 * 96);
        int originalHeight = (int) (originalHeightEmu / 914400.0 * 96);
        int newWidth;
        int newHeight;

        switch (config.getSizeMode()) {
            // With the aspect ratio kept, a 200x100 image at fixedWidth 400 becomes 400x200; a
            // zero original width falls back to fixedHeight instead of dividing by zero.
            case "fixed" -> {
                newWidth = config.getFixedWidth();
                newHeight = config.isKeepAspectRatio()
                    ? (originalWidth == 0 ? config.getFixedHeight() : (int) (originalHeight * ((double) newWidth / originalWidth)))
                    : config.getFixedHeight();
            }
            case "percent" -> {
                // The page width is fixed at 794 pixels whatever the document's real page size.
                int pageWidth = 794;
                newWidth = (int) (pageWidth * config.getWidthPercent() / 100.0);
                // A zero original width makes the image square instead of dividing by zero.
                newHeight = config.isKeepAspectRatio()
                    ? (originalWidth == 0 ? newWidth : (int) (originalHeight * ((double) newWidth / originalWidth)))
                    : newWidth;
            }
            // "scale" 及其他值均按百分比缩放
            default -> {
                // A scalePercent of 50 turns 200x100 into 100x50.
                double scale = config.getScalePercent() / 100.0;
                newWidth = (int) (originalWidth * scale);
                newHeight = (int) (originalHeight * scale);
            }
        }

        // Converts back to EMU with integer math: 100 pixels gives 952500.
        extent.setCx(newWidth * 914400L / 96);
        extent.setCy(newHeight * 914400L / 96);
        log.debug("设置图片尺寸: {}x{} -> {}x{} 像素", originalWidth, originalHeight, newWidth, newHeight);
    }

    private void applyInlineSpacing(CTInline inline, ImageLayoutConfig config) {
        // A negative wrapDistance is clamped to zero; Units.EMU_PER_POINT is 12700.
        long distance = Math.max(0, Math.round(config.getWrapDistance() * Units.EMU_PER_POINT));
        inline.setDistT(distance);
        inline.setDistB(distance);
        inline.setDistL(distance);
        inline.setDistR(distance);
    }

    private void applyAnchorLayout(CTAnchor anchor, ImageLayoutConfig config) {
        long distance = Math.max(0, Math.round(config.getWrapDistance() * Units.EMU_PER_POINT));
        anchor.setDistT(distance);
        anchor.setDistB(distance);
        anchor.setDistL(distance);
        anchor.setDistR(distance);

        // 环绕方式只能有一种：先去掉已有的任何一种
        if (anchor.isSetWrapTight()) {
            anchor.unsetWrapTight();
        }
        if (anchor.isSetWrapThrough()) {
            anchor.unsetWrapThrough();
        }
        if (anchor.isSetWrapTopAndBottom()) {
            anchor.unsetWrapTopAndBottom();
        }
        // With wrapping disabled, the anchor gets wrapNone so text does not flow around it;
        // wrapSquare is removed first so that only one wrap element remains.
        if (!config.isEnableWrapping()) {
            if (anchor.isSetWrapSquare()) {
                anchor.unsetWrapSquare();
            }
            if (!anchor.isSetWrapNone()) {
                anchor.addNewWrapNone();
            }
            return;
        }

        if (anchor.isSetWrapNone()) {
            anchor.unsetWrapNone();
        }
        if (anchor.isSetWrapSquare()) {
            // An existing wrapSquare is dropped and created again, so its old wrapText value does
            // not carry over.
            anchor.unsetWrapSquare();
        }
        // 环绕方向（wrapText 必填）："both" 为两侧，其余为 left、right、largest
        STWrapText.Enum wrapText = STWrapText.Enum.forString(config.getWrapSide());
        // forString returns null for a string that is not a valid wrap value, such as "both",
        // which is why BOTH_SIDES is the fallback.
        anchor.addNewWrapSquare().setWrapText(wrapText != null ? wrapText : STWrapText.BOTH_SIDES);
    }

    /**
     * Any exception while changing this picture is logged and swallowed, so one bad image does not
     * stop the rest of the document.
     */
    private void processPicture(XWPFPicture picture, ImageLayoutConfig config, XWPFParagraph paragraph) {
        try {
            CTPicture ctPic = picture.getCTPicture();
            CTShapeProperties spPr = ctPic.getSpPr();

            // A picture with no shape properties or no transform is left as it is.
            if (spPr == null || spPr.getXfrm() == null) {
                log.warn("图片缺少形状属性，跳过处理");
                return;
            }

            CTTransform2D xfrm = spPr.getXfrm();
            CTPositiveSize2D ext = xfrm.getExt();

            if (ext == null) {
                log.warn("图片缺少尺寸信息，跳过处理");
                return;
            }

            // 获取当前尺寸（EMU 转像素）
            long originalWidthEmu = ext.getCx();
            long originalHeightEmu = ext.getCy();
            int originalWidth = (int) (originalWidthEmu / 914400.0 * 96);
            int originalHeight = (int) (originalHeightEmu / 914400.0 * 96);

            // 尺寸筛选
            if (isOutsideSizeFilter(ext, config)) {
                log.debug("图片宽度 {} 不在范围内 [{}, {}]，跳过处理",
                    originalWidth, config.getMinWidth(), config.getMaxWidth());
                return;
            }

            // 大小调整
            if (config.isEnableSize()) {
                int newWidth, newHeight;

                // Unlike the drawing path, an unknown sizeMode keeps the current size here,
                // although the value is still rounded to whole pixels.
                switch (config.getSizeMode()) {
                    case "scale" -> {
                        // 按百分比缩放
                        double scale = config.getScalePercent() / 100.0;
                        newWidth = (int) (originalWidth * scale);
                        newHeight = (int) (originalHeight * scale);
                    }
                    case "fixed" -> {
                        // 固定宽高
                        newWidth = config.getFixedWidth();
                        if (config.isKeepAspectRatio()) {
                            double ratio = (double) newWidth / originalWidth;
                            newHeight = (int) (originalHeight * ratio);
                        } else {
                            newHeight = config.getFixedHeight();
                        }
                    }
                    case "percent" -> {
                        // 按百分比（相对于页面宽度）
                        int pageWidth = 794; // 默认 A4 宽度（像素）
                        newWidth = (int) (pageWidth * config.getWidthPercent() / 100.0);
                        if (config.isKeepAspectRatio()) {
                            double ratio = (double) newWidth / originalWidth;
                            newHeight = (int) (originalHeight * ratio);
                        } else {
                            newHeight = newWidth; // 简化处理
                        }
                    }
                    default -> {
                        newWidth = originalWidth;
                        newHeight = originalHeight;
                    }
                }

                // 设置新尺寸（EMU）
                long newWidthEmu = newWidth * 914400L / 96L;
                long newHeightEmu = newHeight * 914400L / 96L;
                ext.setCx(newWidthEmu);
                ext.setCy(newHeightEmu);

                log.debug("设置图片尺寸: {}x{} -> {}x{} 像素",
                    originalWidth, originalHeight, newWidth, newHeight);
            }

            // 对齐设置（通过父段落对齐）
            if (config.isEnableAlignment()) {
                ParagraphAlignment alignment = getParagraphAlignment(config.getHorizontalAlign());
                if (alignment != null) {
                    paragraph.setAlignment(alignment);
                    log.debug("设置段落对齐: {}", config.getHorizontalAlign());
                }
            }

            // 旋转（度 * 60000）
            if (config.isEnableEffects() && config.getRotation() != 0) {
                // xfrm rot is in 60000ths of a degree, and positive values turn the picture
                // clockwise.
                int rot = config.getRotation() * 60000;
                xfrm.setRot(rot);
                log.debug("设置图片旋转角度: {} 度", config.getRotation());
            }

            // 边框
            if (config.isEnableEffects() && config.isAddBorder()) {
                try {
                    CTLineProperties ln = spPr.getLn();
                    if (ln == null) {
                        ln = spPr.addNewLn();
                    }
                    // 宽度：磅转 EMU（1 pt = 12700 EMU）
                    ln.setW(config.getBorderWidth() * Units.EMU_PER_POINT);

                    // 设置颜色
                    String borderColor = config.getBorderColor();
                    if (borderColor != null && !borderColor.isEmpty()) {
                        // Reuses the line's existing solid fill if there is one, otherwise creates
                        // it.
                        CTSolidColorFillProperties solidFill = ln.isSetSolidFill()
                            ? ln.getSolidFill()
                            : ln.addNewSolidFill();
                        String hexColor = borderColor.replace("#", "");
                        // An odd number of digits makes the conversion read past the end and
                        // throw; the catch below logs it, and the width stays set while no new
                        // color is written.
                        byte[] colorBytes = hexStringToByteArray(hexColor);
                        // 替换线条原有的颜色，而不是再追加一个
                        solidFill.set(CTSolidColorFillProperties.Factory.newInstance());
                        solidFill.addNewSrgbClr().setVal(colorBytes);
                    }
                    log.debug("设置图片边框: {}px, 颜色: {}", config.getBorderWidth(), config.getBorderColor());
                } catch (Exception e) {
                    // A border failure is logged only at debug level, and the rotation and size
                    // changes already made stay in place.
                    log.debug("设置边框失败: {}", e.getMessage());
                }
            }

        } catch (Exception e) {
            log.warn("处理图片时出错: {}", e.getMessage());
        }
    }

    /**
     * 将十六进制颜色字符串转换为字节数组
     * @param s 十六进制字符串（如 "000000" 或 "FF0000"）
     * @return RGB 字节数组
     */
    private byte[] hexStringToByteArray(String s) {
        // Two hex digits make one byte, so "FF0000" gives 0xFF, 0x00, 0x00; the caller strips the
        // '#' first.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Lower-casing lets "Center" match; a null align throws here.
     */
    private ParagraphAlignment getParagraphAlignment(String align) {
        return switch (align.toLowerCase()) {
            case "left" -> ParagraphAlignment.LEFT;
            case "center" -> ParagraphAlignment.CENTER;
            case "right" -> ParagraphAlignment.RIGHT;
            default -> null;
        };
    }
}
