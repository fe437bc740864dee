/*
 * Applies content styles (fonts and paragraph formatting) and page styles (paper size, margins,
 * columns) to a .docx file and writes the result as a new file in an output directory. Both public
 * entry points read the input with Apache POI XWPF, pick targets by the configured scope, change
 * them in memory, write the document under a name from FileUtils.resolveUniqueOutputFileName, and
 * return a StyleResult with the name, path, size and a count. Content styling goes through a scope
 * switch to selectors (all, keyword, paragraph range, heading level, style name), and each
 * selector hands paragraphs to applyStyleToParagraph, which sets run-level font and
 * paragraph-level formatting. Page styling gathers section property elements, narrows them by a
 * section or page range parsed by parseRange, and edits pgSz, pgMar and cols on each one. The only
 * state kept between calls is the injected default output directory.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 样式处理器
 * 内容样式：字体 + 段落；页面样式：纸张 + 边距 + 分栏
 */
@Component
@Slf4j
public class StyleProcessor {

    /**
     * Default output directory, used whenever the request config leaves outputDir null; injected
     * from app.output-dir, with "output" when the property is absent.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * 内容样式配置
     */
    @Data
    public static class ContentStyleConfig {
        /**
         * Chosen in setContentStyle: "all", "selection" or "style"; any other value styles nothing
         * but still writes a copy with a count of 0, and null makes the string switch throw
         * NullPointerException.
         */
        private String applyScope = "all";
        /**
         * Only read when applyScope is "selection": "keyword", "paragraph" or "heading"; other
         * values give a count of 0.
         */
        private String selectionType = "keyword";
        /**
         * Comma-separated; each entry is trimmed before matching and blank entries are skipped.
         */
        private String keywords;
        /**
         * 1-based list of numbers and ranges parsed by parseRange, e.g. "1,3-4" selects the first,
         * third and fourth top-level paragraphs.
         */
        private String paragraphRange;
        /**
         * Each level n matches paragraph style ids "Heading" + n or "标题" + n, ignoring case.
         */
        private List<Integer> headingLevels = new ArrayList<>();
        /**
         * Compared case-insensitively with each top-level paragraph's style id; null matches
         * nothing.
         */
        private String styleName;

        /**
         * Gates applyFontStyle, which then runs on every run of every targeted paragraph.
         */
        private boolean enableFont = false;
        private String fontFamily;
        private Integer fontSize;
        /**
         * Accepts "#RRGGBB", "rgb(r,g,b)" or bare hex, normalised by convertColorToHex.
         */
        private String fontColor = "#000000";
        /**
         * Whenever the list is non-null, bold, italic, underline and strikethrough are each
         * switched on or off, so an empty list clears all four.
         */
        private List<String> fontStyles = new ArrayList<>();
        /**
         * "none" or null skips highlighting; recognised colour names become a shading fill,
         * unknown names are ignored.
         */
        private String highlightColor = "none";

        /**
         * Gates applyParagraphStyle; on its own it makes every targeted paragraph count as
         * processed.
         */
        private boolean enableParagraph = false;
        private String alignment;
        private Double lineSpacing;
        /**
         * Multiplied by 10 before being passed to POI, so 12 is written as 120; spaceAfter works
         * the same way.
         */
        private Integer spaceBefore;
        private Integer spaceAfter;
        /**
         * Counted in units of 420 twips; zero, negative or null leaves the indent unchanged.
         */
        private Integer firstLineIndent;
        /**
         * Per-request output directory that takes precedence over the injected default.
         */
        private String outputDir;
    }

    /**
     * 页面样式配置
     */
    @Data
    public static class PageStyleConfig {
        /**
         * Scopes starting with "section" read sectionRange, those starting with "page" read
         * pageRange; anything else, or a blank range, edits every collected section.
         */
        private String applyScope = "all";
        private String pageRange;
        private String sectionRange;

        private boolean enablePaper = true;
        /**
         * Resolved case-insensitively by getPaperSize; "custom" switches to customWidth and
         * customHeight in centimetres, which must then be non-null.
         */
        private String paperSize = "A4";
        private Integer customWidth;
        private Integer customHeight;
        /**
         * Only "landscape" swaps width and height; every other value keeps portrait proportions.
         */
        private String orientation = "portrait";

        private boolean enableMargins = true;
        private String marginPreset = "normal";
        /**
         * All margins and the gutter are in centimetres, converted at 567 twips per centimetre,
         * and must be non-null while enableMargins is set.
         */
        private Double marginTop = 2.54;
        private Double marginBottom = 2.54;
        private Double marginLeft = 3.18;
        private Double marginRight = 3.18;
        private Double gutter = 0.0;

        /**
         * Off by default, so column settings are only written when explicitly requested.
         */
        private boolean enableLayout = false;
        private String pageLayout = "single";
        /**
         * Either a decimal count parsed with Integer.parseInt or "custom" to use customColumns.
         */
        private String columns = "1";
        private Integer customColumns = 2;
        /**
         * Centimetres between columns; written only when more than one column is set.
         */
        private Double columnSpacing = 1.27;
        /**
         * Adds a separator line only when more than one column is set; false never removes an
         * existing one.
         */
        private boolean columnLine = false;
        private String outputDir;
    }

    /**
     * 样式处理结果
     */
    @Data
    public static class StyleResult {
        /**
         * Set to true before any work; failures reach the caller as exceptions, not as a false
         * result.
         */
        private boolean success;
        private String outputName;
        private String outputPath;
        /**
         * Byte length of the written output file.
         */
        private long fileSize;
        /**
         * For content styling, the number of paragraphs actually changed; page styling always
         * reports 1.
         */
        private int processedCount; // 处理的段落数量
        private String errorMessage;
    }

    /**
     * 设置内容样式
     */
    public StyleResult setContentStyle(File inputFile, ContentStyleConfig config) throws IOException {
        // Content styling: resolve the output location, load the document, dispatch by scope,
        // write the copy, then fill in the result.
        StyleResult result = new StyleResult();
        result.setSuccess(true);

        // 确定输出目录
        String outDir = config.getOutputDir() != null ? config.getOutputDir() : this.outputDir;
        // Creates the whole directory tree, so the later FileOutputStream can open its path even
        // on first use.
        Files.createDirectories(Path.of(outDir));

        // 生成输出文件名（不拼接后缀）
        String outputName = FileUtils.resolveUniqueOutputFileName(Path.of(outDir), inputFile.getName(), "", ".docx");
        // Built by string concatenation, so a relative outDir yields a relative path that resolves
        // against the working directory.
        String outputPath = outDir + File.separator + outputName;

        int processedCount = 0;

        // Both resources close even when styling or writing throws; the input file is only read
        // and never overwritten.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // 根据应用范围处理
            switch (config.getApplyScope()) {
                // A null applyScope throws NullPointerException from the string switch; an unknown
                // value leaves processedCount at 0.
                case "all":
                    processedCount = applyStyleToAll(document, config);
                    break;
                case "selection":
                    processedCount = applyStyleToSelection(document, config);
                    break;
                case "style":
                    processedCount = applyStyleToSpecificStyle(document, config);
                    break;
            }

            // 保存结果
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }

            // The length is read after the output stream has closed, so it covers all bytes
            // written.
            File outputFile = new File(outputPath);
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            result.setFileSize(outputFile.length());
            result.setProcessedCount(processedCount);

            log.info("内容样式设置完成: {}, 处理数量: {}", outputName, processedCount);
        }

        return result;
    }

    /**
     * 设置页面样式
     */
    public StyleResult setPageStyle(File inputFile, PageStyleConfig config) throws IOException {
        // Page styling follows the same load, modify, write and report sequence as
        // setContentStyle, but edits section properties instead of paragraphs.
        StyleResult result = new StyleResult();
        result.setSuccess(true);

        // 确定输出目录
        String outDir = config.getOutputDir() != null ? config.getOutputDir() : this.outputDir;
        Files.createDirectories(Path.of(outDir));

        // 生成输出文件名（不拼接后缀）
        String outputName = FileUtils.resolveUniqueOutputFileName(Path.of(outDir), inputFile.getName(), "", ".docx");
        String outputPath = outDir + File.separator + outputName;

        // The inner collectSectionProperties call runs before selectSectionsByScope and creates
        // the body sectPr if missing, so the body section is always present when the scope is
        // resolved.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // 获取所有节属性，按应用范围选择
            List<CTSectPr> sectionProperties = selectSectionsByScope(document, collectSectionProperties(document), config);

            // 应用页面设置
            for (CTSectPr sectPr : sectionProperties) {
                // For each selected section, size, margins and columns are applied in that order,
                // each only when its flag is set.
                if (config.isEnablePaper()) {
                    setPageSize(sectPr, config);
                }
                if (config.isEnableMargins()) {
                    setPageMargins(sectPr, config);
                }
                if (config.isEnableLayout()) {
                    setColumns(sectPr, config);
                }
            }

            // 保存结果
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }

            File outputFile = new File(outputPath);
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            result.setFileSize(outputFile.length());
            // Fixed at 1 however many sections were changed.
            result.setProcessedCount(1);

            log.info("页面样式设置完成: {}", outputName);
        }

        return result;
    }

    /**
     * 按应用范围选择节：section 按节号（文档顺序），page 取这些页所在的节（按分页符与分节符数页）；其余为全部节
     */
    private List<CTSectPr> selectSectionsByScope(XWPFDocument document, List<CTSectPr> all, PageStyleConfig config) {
        // A null scope is treated as empty, so it falls through to editing all sections.
        String scope = config.getApplyScope() == null ? "" : config.getApplyScope();
        String range = scope.startsWith("section") ? config.getSectionRange()
                : scope.startsWith("page") ? config.getPageRange() : null;
        // Without a range the full list from collectSectionProperties is returned, including
        // sectPr found in headers, footers, footnotes and tables.
        if (range == null || range.isBlank()) {
            return all;
        }
        // Rebuilds its own section list from top-level paragraphs only, in document order, so
        // section numbers here can differ from positions in the list passed in.
        List<CTSectPr> sections = new ArrayList<>();
        // Maps each 0-based page index to a section index; the first page always belongs to
        // section 0.
        List<Integer> sectionOfPage = new ArrayList<>(List.of(0));
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            // Any paragraph whose XML text contains a page-type break starts a new page in the
            // current section; the test is a plain substring match on the serialised XML.
            if (paragraph.getCTP().xmlText().contains("w:type=\"page\"")) {
                sectionOfPage.add(sections.size());
            }
            // A paragraph holding a sectPr closes that section, so the page after it belongs to
            // the next section index.
            if (paragraph.getCTP().isSetPPr() && paragraph.getCTP().getPPr().isSetSectPr()) {
                sections.add(paragraph.getCTP().getPPr().getSectPr());
                sectionOfPage.add(sections.size());
            }
        }
        // The body sectPr is the last section and is appended after all paragraph-level ones.
        sections.add(document.getDocument().getBody().getSectPr());
        List<CTSectPr> selected = new ArrayList<>();
        // Example: paragraph A with a page break, then paragraph B carrying a sectPr, gives
        // sectionOfPage [0, 0, 1] and sections [B, body]; pageRange "3" gives index 2, section 1,
        // the body sectPr, while "1" gives index 0 and B's section.
        for (int index : parseRange(range)) {
            int section = scope.startsWith("section") ? index
                    : index >= 0 && index < sectionOfPage.size() ? sectionOfPage.get(index) : -1;
            // Out-of-range indices are dropped, and several pages in one section add that section
            // only once; the result keeps the order of the range.
            if (section >= 0 && section < sections.size() && !selected.contains(sections.get(section))) {
                selected.add(sections.get(section));
            }
        }
        return selected;
    }

    /**
     * 收集文档中的所有节属性
     */
    private List<CTSectPr> collectSectionProperties(XWPFDocument document) {
        // 使用列表保持顺序，添加前检查避免重复
        List<CTSectPr> sectionProperties = new ArrayList<>();

        // 1. 从document body的sectPr收集（最后一节）
        CTDocument1 ctDocument = document.getDocument();
        // The body sectPr is added first and created when absent, so at least one section is
        // always edited.
        CTBody ctBody = ctDocument.getBody();
        CTSectPr bodySectPr = ctBody.getSectPr();
        if (bodySectPr == null) {
            bodySectPr = ctBody.addNewSectPr();
        }
        sectionProperties.add(bodySectPr);
        // XPath search for w:sectPr at any depth in the main document, skipping entries already in
        // the list.
        collectSectionPropertiesFromXml(ctDocument, sectionProperties);

        // 2. 遍历所有body容器收集paragraph内部的sectPr
        collectSectionProperties(document, sectionProperties);
        for (XWPFHeader header : document.getHeaderList()) {
            collectSectionProperties(header, sectionProperties);
        }
        for (XWPFFooter footer : document.getFooterList()) {
            collectSectionProperties(footer, sectionProperties);
        }
        for (XWPFFootnote footnote : document.getFootnotes()) {
            collectSectionProperties(footnote, sectionProperties);
        }

        return sectionProperties;
    }

    /**
     * Visits top-level body elements: paragraphs are checked directly and tables are walked cell
     * by cell.
     */
    private void collectSectionProperties(IBody body, List<CTSectPr> sectionProperties) {
        for (IBodyElement bodyElement : body.getBodyElements()) {
            if (bodyElement instanceof XWPFParagraph paragraph) {
                collectParagraphSectionProperties(Collections.singletonList(paragraph), sectionProperties);
            } else if (bodyElement instanceof XWPFTable table) {
                collectSectionProperties(table, sectionProperties);
            }
        }
    }

    /**
     * The XPath declares the WordprocessingML namespace as prefix w; only results that are
     * CTSectPr instances are kept.
     */
    private void collectSectionPropertiesFromXml(XmlObject xmlObject, List<CTSectPr> sectionProperties) {
        XmlObject[] sectPrNodes = xmlObject.selectPath(
                "declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main' .//w:sectPr");
        for (XmlObject sectPrNode : sectPrNodes) {
            if (sectPrNode instanceof CTSectPr sectPr && !sectionProperties.contains(sectPr)) {
                sectionProperties.add(sectPr);
            }
        }
    }

    private void collectSectionProperties(XWPFTable table, List<CTSectPr> sectionProperties) {
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                collectSectionProperties(cell, sectionProperties);
            }
        }
    }

    /**
     * Checks the cell's own paragraphs, then recurses into its nested tables to any depth.
     */
    private void collectSectionProperties(XWPFTableCell cell, List<CTSectPr> sectionProperties) {
        collectParagraphSectionProperties(cell.getParagraphs(), sectionProperties);
        for (XWPFTable nestedTable : cell.getTables()) {
            collectSectionProperties(nestedTable, sectionProperties);
        }
    }

    /**
     * Guards on a present CTP and pPr before reading sectPr, so paragraphs without properties are
     * skipped.
     */
    private void collectParagraphSectionProperties(List<XWPFParagraph> paragraphs, List<CTSectPr> sectionProperties) {
        for (XWPFParagraph paragraph : paragraphs) {
            if (paragraph.getCTP() != null && paragraph.getCTP().isSetPPr()
                    && paragraph.getCTP().getPPr().isSetSectPr()) {
                CTSectPr sectPr = paragraph.getCTP().getPPr().getSectPr();
                if (sectPr != null && !sectionProperties.contains(sectPr)) {
                    sectionProperties.add(sectPr);
                }
            }
        }
    }

    /**
     * 应用样式到整个文档
     */
    private int applyStyleToAll(XWPFDocument document, ContentStyleConfig config) {
        // Covers top-level paragraphs, then paragraphs in cells of top-level tables; tables nested
        // inside cells, headers and footers are not visited.
        int count = 0;

        // 处理所有段落
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            if (applyStyleToParagraph(paragraph, config)) {
                count++;
            }
        }

        // 处理表格中的段落
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        if (applyStyleToParagraph(paragraph, config)) {
                            count++;
                        }
                    }
                }
            }
        }

        // Counts paragraphs that reported a change; with both enableFont and enableParagraph off
        // this is 0.
        return count;
    }

    /**
     * 应用样式到选中内容
     */
    private int applyStyleToSelection(XWPFDocument document, ContentStyleConfig config) {
        // A null selectionType throws NullPointerException from the string switch; unknown values
        // return 0.
        int count = 0;

        switch (config.getSelectionType()) {
            case "keyword":
                count = applyStyleByKeyword(document, config);
                break;
            case "paragraph":
                count = applyStyleByParagraphRange(document, config);
                break;
            case "heading":
                count = applyStyleByHeadingLevel(document, config);
                break;
        }

        return count;
    }

    /**
     * 应用样式到特定样式的内容
     */
    private int applyStyleToSpecificStyle(XWPFDocument document, ContentStyleConfig config) {
        int count = 0;
        // Compared with getStyle, the paragraph's style id; only top-level body paragraphs are
        // checked, not table cells.
        String targetStyle = config.getStyleName();

        // 处理段落样式
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            String style = paragraph.getStyle();
            if (style != null && style.equalsIgnoreCase(targetStyle)) {
                if (applyStyleToParagraph(paragraph, config)) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * 应用样式到段落
     */
    private boolean applyStyleToParagraph(XWPFParagraph paragraph, ContentStyleConfig config) {
        // A paragraph with no runs and only enableFont set reports no change and is not counted.
        boolean modified = false;

        // 应用字体设置
        if (config.isEnableFont()) {
            // 处理所有run
            for (XWPFRun run : paragraph.getRuns()) {
                applyFontStyle(run, config);
                modified = true;
            }
        }

        // 应用段落设置
        if (config.isEnableParagraph()) {
            applyParagraphStyle(paragraph, config);
            modified = true;
        }

        return modified;
    }

    /**
     * 应用字体样式
     */
    private void applyFontStyle(XWPFRun run, ContentStyleConfig config) {
        // 字体族
        if (config.getFontFamily() != null && !config.getFontFamily().isEmpty()) {
            // 西文、中文、复杂文种各字符范围都设置（已有的 eastAsia 等字体也替换）
            for (XWPFRun.FontCharRange range : XWPFRun.FontCharRange.values()) {
                run.setFontFamily(config.getFontFamily(), range);
            }
        }

        // 字号
        if (config.getFontSize() != null) {
            run.setFontSize(config.getFontSize());
        }

        // 字体颜色
        if (config.getFontColor() != null && !config.getFontColor().isEmpty()) {
            // 颜色格式转换：#RRGGBB -> RRGGBB
            String color = convertColorToHex(config.getFontColor());
            run.setColor(color);
        }

        // 字体样式
        if (config.getFontStyles() != null) {
            // Each flag is written explicitly, so any style absent from the list is removed from
            // the run.
            run.setBold(config.getFontStyles().contains("bold"));
            run.setItalic(config.getFontStyles().contains("italic"));
            run.setUnderline(config.getFontStyles().contains("underline")
                    ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
            run.setStrikeThrough(config.getFontStyles().contains("strikethrough"));
        }

        // 高亮颜色（以该颜色的底纹显示）
        if (config.getHighlightColor() != null && !"none".equals(config.getHighlightColor())) {
            log.debug("设置高亮颜色: {}", config.getHighlightColor());
            // The named highlight is rendered as run shading with this hex fill through
            // WordProcessor.applyRunShading; unrecognised names return null and are skipped.
            String fill = getHighlightColor(config.getHighlightColor());
            if (fill != null) {
                WordProcessor.applyRunShading(run, fill);
            }
        }
    }

    /**
     * 将各种颜色格式转换为6位十六进制颜色值
     * 支持格式: #RRGGBB, rgb(r,g,b)；其他字符串只保留十六进制字符
     */
    private String convertColorToHex(String color) {
        // Null or empty falls back to black.
        if (color == null || color.isEmpty()) {
            return "000000";
        }

        // 已经是#RRGGBB格式
        if (color.startsWith("#")) {
            // The leading "#" is dropped and letters are upper-cased, so "#ff8800" becomes
            // "FF8800"; the length is not checked.
            return color.substring(1).toUpperCase();
        }

        // rgb(r,g,b)格式
        if (color.startsWith("rgb")) {
            try {
                // Keeps only digits, commas and whitespace, so "rgb(255, 128, 0)" becomes "255,
                // 128, 0", which splits into three parts and formats as "FF8000".
                String nums = color.replaceAll("[^0-9,\\s]", "").trim();
                String[] parts = nums.split("[,\\s]+");
                if (parts.length >= 3) {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    return String.format("%02X%02X%02X", r, g, b);
                }
            } catch (Exception e) {
                // A parse failure is logged and falls through to the hex-character filter below.
                log.debug("颜色转换失败: {}", color);
            }
        }

        // 去掉所有非十六进制字符
        return color.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    /**
     * 应用段落样式
     */
    private void applyParagraphStyle(XWPFParagraph paragraph, ContentStyleConfig config) {
        // 对齐方式
        if (config.getAlignment() != null && !config.getAlignment().isEmpty()) {
            // Only the five exact lowercase names map; anything else returns null and the
            // alignment stays unchanged.
            ParagraphAlignment align = getParagraphAlignment(config.getAlignment());
            if (align != null) {
                paragraph.setAlignment(align);
            }
        }

        // 行间距
        if (config.getLineSpacing() != null) {
            paragraph.setSpacingBetween(config.getLineSpacing());
        }

        // 段前距
        if (config.getSpaceBefore() != null) {
            paragraph.setSpacingBefore(config.getSpaceBefore() * 10);
        }

        // 段后距
        if (config.getSpaceAfter() != null) {
            paragraph.setSpacingAfter(config.getSpaceAfter() * 10);
        }

        // 首行缩进（每单位 420 twips）
        if (config.getFirstLineIndent() != null && config.getFirstLineIndent() > 0) {
            // Example: a value of 2 gives an 840-twip first-line indent.
            int indent = config.getFirstLineIndent() * 420;
            paragraph.setIndentationFirstLine(indent);
        }
    }

    /**
     * 按关键字应用样式
     */
    private int applyStyleByKeyword(XWPFDocument document, ContentStyleConfig config) {
        int count = 0;
        if (config.getKeywords() == null || config.getKeywords().isEmpty()) {
            return count;
        }

        // Split on commas only; entries keep surrounding spaces until trimmed in the match below.
        String[] keywords = config.getKeywords().split(",");

        for (XWPFParagraph paragraph : document.getParagraphs()) {
            String text = paragraph.getText();
            if (text != null) {
                for (String keyword : keywords) {
                    // Matching is case-sensitive substring search over top-level paragraph text;
                    // table cells are not searched.
                    if (!keyword.isBlank() && text.contains(keyword.trim())) {
                        if (applyStyleToParagraph(paragraph, config)) {
                            count++;
                        }
                        // Stops at the first matching keyword so each paragraph is styled and
                        // counted at most once.
                        break; // 一个段落只计算一次
                    }
                }
            }
        }

        return count;
    }

    /**
     * 按段落范围应用样式
     */
    private int applyStyleByParagraphRange(XWPFDocument document, ContentStyleConfig config) {
        int count = 0;
        if (config.getParagraphRange() == null || config.getParagraphRange().isEmpty()) {
            return count;
        }

        // 解析范围 (例如: "1-5" 或 "1,3,5-7")
        List<Integer> paragraphIndices = parseRange(config.getParagraphRange());

        // Indices are 0-based here; a number repeated in the range styles that paragraph again and
        // counts it twice.
        List<XWPFParagraph> paragraphs = document.getParagraphs();
        for (int idx : paragraphIndices) {
            if (idx >= 0 && idx < paragraphs.size()) {
                if (applyStyleToParagraph(paragraphs.get(idx), config)) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * 按标题级别应用样式
     */
    private int applyStyleByHeadingLevel(XWPFDocument document, ContentStyleConfig config) {
        int count = 0;
        if (config.getHeadingLevels() == null || config.getHeadingLevels().isEmpty()) {
            return count;
        }

        for (XWPFParagraph paragraph : document.getParagraphs()) {
            String style = paragraph.getStyle();
            if (style != null) {
                // 检查是否为标题级别
                for (int level : config.getHeadingLevels()) {
                    // Example: level 2 matches "Heading2" or "heading2" but not "Heading 2".
                    if (style.equalsIgnoreCase("Heading" + level)
                        || style.equalsIgnoreCase("标题" + level)) {
                        if (applyStyleToParagraph(paragraph, config)) {
                            count++;
                        }
                        break;
                    }
                }
            }
        }

        return count;
    }

    /**
     * 设置页面大小
     */
    private void setPageSize(CTSectPr sectPr, PageStyleConfig config) {
        // 获取或创建pgSz元素
        CTPageSz pageSz = sectPr.getPgSz();
        if (pageSz == null) {
            pageSz = sectPr.addNewPgSz();
        }

        long width, height;

        // 获取纸张尺寸（单位：缇，1英寸 = 1440缇）
        if ("custom".equals(config.getPaperSize())) {
            // 自定义尺寸，转换为缇（1cm = 567缇）
            width = config.getCustomWidth() * 567L;
            height = config.getCustomHeight() * 567L;
        } else {
            // 标准纸张尺寸
            long[] size = getPaperSize(config.getPaperSize());
            width = size[0];
            height = size[1];
        }

        // 方向设置
        if ("landscape".equals(config.getOrientation())) {
            long temp = width;
            width = height;
            height = temp;
        }

        // 设置页面尺寸
        pageSz.setW(BigInteger.valueOf(width));
        pageSz.setH(BigInteger.valueOf(height));
    }

    /**
     * 设置页面边距
     */
    private void setPageMargins(CTSectPr sectPr, PageStyleConfig config) {
        // 获取或创建pgMar元素
        CTPageMar pageMar = sectPr.getPgMar();
        if (pageMar == null) {
            pageMar = sectPr.addNewPgMar();
        }

        // 转换边距为缇（1cm = 567缇）
        long top = (long) (config.getMarginTop() * 567);
        long bottom = (long) (config.getMarginBottom() * 567);
        long left = (long) (config.getMarginLeft() * 567);
        long right = (long) (config.getMarginRight() * 567);
        long gutter = (long) (config.getGutter() * 567);

        // 设置页边距
        pageMar.setTop(BigInteger.valueOf(top));
        pageMar.setBottom(BigInteger.valueOf(bottom));
        pageMar.setLeft(BigInteger.valueOf(left));
        pageMar.setRight(BigInteger.valueOf(right));
        pageMar.setGutter(BigInteger.valueOf(gutter));
    }

    /**
     * 设置分栏
     */
    private void setColumns(CTSectPr sectPr, PageStyleConfig config) {
        // 获取或创建cols元素
        CTColumns cols = sectPr.getCols();
        if (cols == null) {
            cols = sectPr.addNewCols();
        }

        // 根据布局设置计算栏数
        int numCols;
        // A non-numeric value other than "custom" makes Integer.parseInt throw
        // NumberFormatException.
        if ("custom".equals(config.getColumns())) {
            numCols = config.getCustomColumns();
        } else {
            numCols = Integer.parseInt(config.getColumns());
        }

        // 设置栏数
        cols.setNum(BigInteger.valueOf(numCols));

        // With one column the existing spacing and separator attributes are left as they were.
        if (numCols > 1) {
            // 设置分栏间距（单位：缇）
            long spacing = (long) (config.getColumnSpacing() * 567);
            cols.setSpace(BigInteger.valueOf(spacing));

            // 分栏线
            if (config.isColumnLine()) {
                cols.setSep("1");
            }
        }
    }

    /**
     * 获取段落对齐方式
     */
    private ParagraphAlignment getParagraphAlignment(String alignment) {
        switch (alignment) {
            case "left":
                return ParagraphAlignment.LEFT;
            case "center":
                return ParagraphAlignment.CENTER;
            case "right":
                return ParagraphAlignment.RIGHT;
            case "both":
                return ParagraphAlignment.BOTH;
            case "distribute":
                return ParagraphAlignment.DISTRIBUTE;
            default:
                return null;
        }
    }

    /**
     * 获取高亮颜色字符串
     */
    private String getHighlightColor(String color) {
        // Names match case-insensitively; the returned values are six-digit hex fills, and unknown
        // names give null.
        switch (color.toLowerCase()) {
            case "yellow":
                return "FFFF00";
            case "green":
                return "00FF00";
            case "cyan":
                return "00FFFF";
            case "magenta":
                return "FF00FF";
            case "blue":
                return "0000FF";
            case "red":
                return "FF0000";
            case "darkblue":
                return "000080";
            case "darkcyan":
                return "008080";
            case "darkgreen":
                return "008000";
            case "darkred":
                return "800000";
            case "darkyellow":
                return "808000";
            case "darkgray":
                return "808080";
            case "lightgray":
                return "C0C0C0";
            default:
                return null;
        }
    }

    /**
     * 获取纸张尺寸（单位：缇，1英寸 = 1440缇）
     */
    private long[] getPaperSize(String paperSize) {
        // Names match case-insensitively; unknown names fall back to the A4 size, and null throws
        // NullPointerException.
        switch (paperSize.toUpperCase()) {
            case "A3":
                return new long[]{16838, 23814}; // 297mm x 420mm
            case "A4":
                return new long[]{11906, 16838}; // 210mm x 297mm
            case "A5":
                return new long[]{8419, 11906};  // 148mm x 210mm
            case "B4":
                return new long[]{14173, 20012}; // 250mm x 353mm
            case "B5":
                return new long[]{9921, 14173};  // 175mm x 250mm
            case "LETTER":
                return new long[]{12240, 15840}; // 8.5" x 11"
            case "LEGAL":
                return new long[]{12240, 20160}; // 8.5" x 14"
            default:
                return new long[]{11906, 16838}; // 默认A4
        }
    }

    /**
     * 解析范围字符串
     */
    private List<Integer> parseRange(String rangeStr) {
        // Converts a 1-based list to 0-based indices, e.g. "1,3-4" gives [0, 2, 3]; a reversed
        // range such as "5-3" adds nothing, and callers drop any negative index.
        List<Integer> indices = new ArrayList<>();
        String[] parts = rangeStr.split(",");

        for (String part : parts) {
            part = part.trim();
            if (part.contains("-")) {
                // 范围表达式 (例如: 1-5)
                String[] range = part.split("-");
                int start = Integer.parseInt(range[0].trim()) - 1;
                int end = Integer.parseInt(range[1].trim()) - 1;
                for (int i = start; i <= end; i++) {
                    indices.add(i);
                }
            } else {
                // 单个索引
                indices.add(Integer.parseInt(part) - 1);
            }
        }

        return indices;
    }

}
