/*
 * Applies header, footer and page-number settings to a .docx file with Apache POI and writes the
 * result as a new file, or empties existing headers and footers in a chosen range of sections.
 * setHeaderFooter first sets the per-section first-page flag and the document-wide odd/even
 * setting. It then creates default, first and even header/footer parts and points every section at
 * them. Last, it adds page-number parts built from Word PAGE and NUMPAGES fields.
 * deleteHeaderFooter picks header/footer parts by section mode, falling back to the nearest
 * earlier section that has references, and empties them. Both entry points report errors raised
 * while the document is processed through a HeaderFooterResult instead of throwing them.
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 页眉页脚处理器
 * 功能：设置页眉、页脚、页码
 */
@Slf4j
@Component
public class HeaderFooterProcessor {
    
    /**
     * Used whenever the per-call config gives no output directory; if the property is absent the
     * default is the relative path output, resolved against the process working directory.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;
    
    /**
     * 页眉页脚配置
     */
    @Data
    public static class HeaderFooterConfig {
        /**
         * When non-null and non-empty this overrides the injected outputDir for a single call.
         */
        private String outputDir; // 输出目录
        
        // 页眉配置
        private boolean enableHeader = false;
        private String headerContent = "";
        private String headerAlign = "center"; // left, center, right
        private String headerFontFamily = "SimSun";
        private int headerFontSize = 10;
        private String headerFontColor = "#000000";
        private List<String> headerFontStyle = new ArrayList<>(); // bold, italic, underline

        // 页眉横线
        private boolean headerShowBorder = false;
        private String headerBorderStyle = "single";
        private String headerBorderColor = "#000000";
        private int headerBorderWidth = 1;
        private int headerMarginTop = 15;

        // 页脚配置
        private boolean enableFooter = false;
        private String footerContent = "";
        private String footerAlign = "center";
        private String footerFontFamily = "SimSun";
        private int footerFontSize = 10;
        private String footerFontColor = "#000000";
        private List<String> footerFontStyle = new ArrayList<>();
        private int footerMarginBottom = 15;
        
        // 页码配置
        private boolean enablePageNumber = false;
        private String pageNumberPosition = "footer-center"; // header-left/center/right, footer-left/center/right
        private String pageNumberFormat = "1,2,3";
        private String pageNumberStyle = "fraction"; // simple, chinese, fraction, full
        /**
         * Values below 1 are raised to 1 wherever this is read: the section's pgNumType start, the
         * cached PAGE field text and the {page} placeholders. For example, 0 becomes 1.
         */
        private int pageNumberStart = 1;

        // 页面设置
        private boolean differentFirstPage = false;
        private boolean differentOddEven = false;
        /**
         * An empty or null first-page or even-page text falls back to headerContent or
         * footerContent through chooseSpecialContent. The matching enableHeader or enableFooter
         * flag must still be on.
         */
        private String firstPageHeader = "";
        private String firstPageFooter = "";
        private String evenPageHeader = "";
        private String evenPageFooter = "";

        // 删除页眉页脚配置
        private List<String> deleteRange = new ArrayList<>(Arrays.asList("header", "footer")); // 删除范围：header、footer
        /**
         * Compared case-insensitively; null or any value other than first, last or custom selects
         * every header/footer part.
         */
        private String sectionMode = "all"; // all 全部, first 首节, last 末节, custom 指定节
        /**
         * Read only in custom mode; numbers are 1-based, and ranges may be written high-to-low.
         */
        private String customSections = ""; // 指定节，如 1,2,5-7
    }
    
    /**
     * 处理结果
     */
    @Data
    public static class HeaderFooterResult {
        /**
         * Starts true and turns false only when processing inside the main try block throws;
         * outputName and outputPath are filled only on success.
         */
        private boolean success;
        private String outputName;
        private String outputPath;
        /**
         * Taken from the caught exception's message, which may itself be null.
         */
        private String errorMessage;
    }
    
    /**
     * 设置页眉页脚
     */
    public HeaderFooterResult setHeaderFooter(File inputFile, HeaderFooterConfig config) throws IOException {
        HeaderFooterResult result = new HeaderFooterResult();
        result.setSuccess(true);
        // A null or empty per-call directory falls back to the injected outputDir.
        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty() ? config.getOutputDir() : this.outputDir;
        // Directory creation and name resolution run outside the try block, so their IOException
        // propagates to the caller instead of becoming a failed result.
        Files.createDirectories(Path.of(targetOutputDir));
        // Output name comes from FileUtils, built from the input file name, an empty suffix and
        // the .docx extension within the target directory.
        String outputName = FileUtils.resolveUniqueOutputFileName(Path.of(targetOutputDir), inputFile.getName(), "", ".docx");
        String outputPath = targetOutputDir + File.separator + outputName;

        // Both streams are closed by try-with-resources; the document is written before it is
        // closed.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // Section flags go first, so titlePg and the even/odd setting exist when the FIRST and
            // EVEN parts below are referenced.
            applySectionOptions(document, config);

            // Header text is added only when enabled and non-empty; an empty headerContent skips
            // the default header even if enableHeader is true.
            if (config.isEnableHeader() && config.getHeaderContent() != null && !config.getHeaderContent().isEmpty()) {
                setHeader(document, inputFile, config, HeaderFooterType.DEFAULT, config.getHeaderContent(),
                        config.getHeaderAlign(), config.getHeaderFontFamily(),
                        config.getHeaderFontSize(), config.getHeaderFontColor(), config.getHeaderFontStyle());
            }

            if (config.isEnableFooter() && config.getFooterContent() != null && !config.getFooterContent().isEmpty()) {
                setFooter(document, inputFile, config, HeaderFooterType.DEFAULT, config.getFooterContent(),
                        config.getFooterAlign(), config.getFooterFontFamily(),
                        config.getFooterFontSize(), config.getFooterFontColor(), config.getFooterFontStyle());
            }

            if (config.isDifferentFirstPage()) {
                // Example: firstPageHeader "" and headerContent "Report" give a first-page header
                // of "Report".
                String firstHeaderContent = chooseSpecialContent(config.getFirstPageHeader(), config.getHeaderContent());
                String firstFooterContent = chooseSpecialContent(config.getFirstPageFooter(), config.getFooterContent());
                if (config.isEnableHeader() && firstHeaderContent != null && !firstHeaderContent.isEmpty()) {
                    setHeader(document, inputFile, config, HeaderFooterType.FIRST, firstHeaderContent,
                            config.getHeaderAlign(), config.getHeaderFontFamily(),
                            config.getHeaderFontSize(), config.getHeaderFontColor(), config.getHeaderFontStyle());
                }

                if (config.isEnableFooter() && firstFooterContent != null && !firstFooterContent.isEmpty()) {
                    setFooter(document, inputFile, config, HeaderFooterType.FIRST, firstFooterContent,
                            config.getFooterAlign(), config.getFooterFontFamily(),
                            config.getFooterFontSize(), config.getFooterFontColor(), config.getFooterFontStyle());
                }
            }

            // Even-page parts take effect only because applySectionOptions already set
            // evenAndOddHeadings in the document settings.
            if (config.isDifferentOddEven()) {
                String evenHeaderContent = chooseSpecialContent(config.getEvenPageHeader(), config.getHeaderContent());
                String evenFooterContent = chooseSpecialContent(config.getEvenPageFooter(), config.getFooterContent());
                if (config.isEnableHeader() && evenHeaderContent != null && !evenHeaderContent.isEmpty()) {
                    setHeader(document, inputFile, config, HeaderFooterType.EVEN, evenHeaderContent,
                            config.getHeaderAlign(), config.getHeaderFontFamily(),
                            config.getHeaderFontSize(), config.getHeaderFontColor(), config.getHeaderFontStyle());
                }

                if (config.isEnableFooter() && evenFooterContent != null && !evenFooterContent.isEmpty()) {
                    setFooter(document, inputFile, config, HeaderFooterType.EVEN, evenFooterContent,
                            config.getFooterAlign(), config.getFooterFontFamily(),
                            config.getFooterFontSize(), config.getFooterFontColor(), config.getFooterFontStyle());
                }
            }

            // Runs after the text parts. addPageNumber creates its own part per type, and
            // referInAllSections repoints every section's reference of that type to it.
            if (config.isEnablePageNumber()) {
                setPageNumber(document, config);
            }
            
            // Writes to the resolved output path; the input file is never overwritten by this
            // method.
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }
            
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            log.info("Header/footer updated: {}", outputPath);
            
        } catch (Exception e) {
            log.error("Set header/footer failed", e);
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
        }
        
        return result;
    }

    private void applySectionOptions(XWPFDocument document, HeaderFooterConfig config) {
        // Adds titlePg only to sections that lack the element, across every section returned by
        // sections().
        if (config.isDifferentFirstPage()) {
            for (CTSectPr sectPr : sections(document)) {
                if (!sectPr.isSetTitlePg()) {
                    CTOnOff titlePg = sectPr.addNewTitlePg();
                    titlePg.setVal(Boolean.TRUE);
                }
            }
        }

        if (config.isDifferentOddEven()) {
            // Odd/even headings are a single document-wide setting in settings.xml, not per
            // section.
            document.getSettings().setEvenAndOddHeadings(true);
        }
    }

    /**
     * Returns the body-level sectPr, which describes the last section, and creates an empty one
     * when the body has none. As a result, callers always get a non-null section.
     */
    private CTSectPr ensureSectPr(XWPFDocument document) {
        CTDocument1 ctDocument = document.getDocument();
        CTBody body = ctDocument.getBody();
        if (body.isSetSectPr()) {
            return body.getSectPr();
        }
        return body.addNewSectPr();
    }

    /**
     * 文档各节的 sectPr（段落中的分节符，最后是末节），按文档顺序
     */
    private List<CTSectPr> sections(XWPFDocument document) {
        // Only paragraphs directly in the body are scanned; each paragraph whose pPr carries a
        // sectPr ends one section.
        List<CTSectPr> sections = new ArrayList<>();
        for (XWPFParagraph para : document.getParagraphs()) {
            if (para.getCTP().isSetPPr() && para.getCTP().getPPr().isSetSectPr()) {
                sections.add(para.getCTP().getPPr().getSectPr());
            }
        }
        // The body sectPr is appended last, so the list is never empty and index 0 is the first
        // section.
        sections.add(ensureSectPr(document));
        return sections;
    }

    /**
     * 每一节都引用该页眉/页脚（POI 只把引用写入末节），替换同类型的原引用
     */
    private void referInAllSections(XWPFDocument document, XWPFHeaderFooter container, HeaderFooterType type) {
        // POI's HeaderFooterType and the schema's STHdrFtr use the same int codes, so the type
        // maps directly.
        STHdrFtr.Enum hdrFtrType = STHdrFtr.Enum.forInt(type.toInt());
        boolean header = container instanceof XWPFHeader;
        // For each section, any existing reference of the same type (default, first or even) is
        // removed before the new one is added. This keeps at most one reference per type.
        for (CTSectPr sectPr : sections(document)) {
            (header ? sectPr.getHeaderReferenceList() : sectPr.getFooterReferenceList())
                    .removeIf(ref -> ref.getType() == hdrFtrType);
            CTHdrFtrRef ref = header ? sectPr.addNewHeaderReference() : sectPr.addNewFooterReference();
            ref.setType(hdrFtrType);
            // The reference id is the relationship id POI assigned when the part was created,
            // linking the section to this part.
            ref.setId(document.getRelationId(container));
        }
    }
    
    /**
     * 设置页眉
     */
    private void setHeader(XWPFDocument document, File inputFile, HeaderFooterConfig config, HeaderFooterType type,
                           String content, String align, String fontFamily, int fontSize, String fontColor,
                           List<String> fontStyle) {
        try {
            // createHeader adds a new header part each call; earlier parts of the same type stay
            // in the package but are no longer referenced.
            XWPFHeader header = document.createHeader(type);
            referInAllSections(document, header, type);
            // The new part is emptied, so the paragraph below is its only content.
            clearContainer(header);
            XWPFParagraph para = header.createParagraph();
            para.setAlignment(getAlignment(align));

            XWPFRun run = para.createRun();
            // Placeholders such as {fileName} or {date} are replaced with static text before the
            // run is written.
            run.setText(resolveVariables(content, inputFile, config));
            run.setFontFamily(fontFamily);
            run.setFontSize(fontSize);
            // Word stores run colors as hex without '#', so parseColor strips it.
            run.setColor(parseColor(fontColor));
            applyFontStyle(run, fontStyle);
        } catch (Exception e) {
            log.error("Set header failed", e);
        }
    }
    
    /**
     * 设置页脚
     */
    private void setFooter(XWPFDocument document, File inputFile, HeaderFooterConfig config, HeaderFooterType type,
                           String content, String align, String fontFamily, int fontSize, String fontColor,
                           List<String> fontStyle) {
        try {
            // Same flow as setHeader, with a footer part and footer references.
            XWPFFooter footer = document.createFooter(type);
            referInAllSections(document, footer, type);
            clearContainer(footer);
            XWPFParagraph para = footer.createParagraph();
            para.setAlignment(getAlignment(align));

            XWPFRun run = para.createRun();
            run.setText(resolveVariables(content, inputFile, config));
            run.setFontFamily(fontFamily);
            run.setFontSize(fontSize);
            run.setColor(parseColor(fontColor));
            applyFontStyle(run, fontStyle);
        } catch (Exception e) {
            log.error("Set footer failed", e);
        }
    }
    
    /**
     * 设置页码
     */
    private void setPageNumber(XWPFDocument document, HeaderFooterConfig config) {
        try {
            String position = config.getPageNumberPosition();
            // Null or empty position defaults to footer-center; any value not starting with
            // "header" puts the number in a footer.
            if (position == null || position.isEmpty()) {
                position = "footer-center";
            }
            boolean headerPosition = position.startsWith("header");
            // 起始页码写入首节（w:pgNumType w:start），其后各节接续编号
            CTSectPr firstSection = sections(document).get(0);
            (firstSection.isSetPgNumType() ? firstSection.getPgNumType() : firstSection.addNewPgNumType())
                    .setStart(BigInteger.valueOf(Math.max(1, config.getPageNumberStart())));
            addPageNumber(document, HeaderFooterType.DEFAULT, headerPosition, position, config);

            // FIRST and EVEN number parts are added only when those layouts are enabled, matching
            // the parts setHeaderFooter creates.
            if (config.isDifferentFirstPage()) {
                addPageNumber(document, HeaderFooterType.FIRST, headerPosition, position, config);
            }

            if (config.isDifferentOddEven()) {
                addPageNumber(document, HeaderFooterType.EVEN, headerPosition, position, config);
            }
        } catch (Exception e) {
            log.error("Set page number failed", e);
        }
    }

    private void addPageNumber(XWPFDocument document, HeaderFooterType type, boolean headerPosition,
                               String position, HeaderFooterConfig config) {
        // The page number gets its own new part and is not appended to any header or footer
        // created earlier.
        XWPFHeaderFooter container = headerPosition
                ? document.createHeader(type)
                : document.createFooter(type);
        referInAllSections(document, container, type);
        XWPFParagraph para = container.createParagraph();
        // Position suffix decides alignment: "left" is checked before "right", and anything else,
        // including header-center, is centered.
        if (position.contains("left")) {
            para.setAlignment(ParagraphAlignment.LEFT);
        } else if (position.contains("right")) {
            para.setAlignment(ParagraphAlignment.RIGHT);
        } else {
            para.setAlignment(ParagraphAlignment.CENTER);
        }
        writePageNumberRuns(para, config);
    }

    private void writePageNumberRuns(XWPFParagraph para, HeaderFooterConfig config) {
        // A null or unrecognised style falls through to the fraction layout.
        String style = config.getPageNumberStyle() == null ? "fraction" : config.getPageNumberStyle();
        switch (style) {
            case "simple":
                // The cached PAGE value equals the start number, so the text shown before fields
                // are updated matches the first page.
                addFieldRun(para, "PAGE", String.valueOf(Math.max(1, config.getPageNumberStart())));
                break;
            case "chinese":
                addTextRun(para, "第");
                addFieldRun(para, "PAGE", String.valueOf(Math.max(1, config.getPageNumberStart())));
                addTextRun(para, "页");
                break;
            case "full":
                // Example with start 3: displays 第3页，共1页 until Word recalculates PAGE and
                // NUMPAGES.
                addTextRun(para, "第");
                addFieldRun(para, "PAGE", String.valueOf(Math.max(1, config.getPageNumberStart())));
                addTextRun(para, "页，共");
                addFieldRun(para, "NUMPAGES", "1");
                addTextRun(para, "页");
                break;
            case "fraction":
            default:
                // Fraction layout: PAGE field, the literal " / ", then a NUMPAGES field, e.g. 1 /
                // 1 before update.
                addFieldRun(para, "PAGE", String.valueOf(Math.max(1, config.getPageNumberStart())));
                addTextRun(para, " / ");
                addFieldRun(para, "NUMPAGES", "1");
                break;
        }
    }

    /**
     * Literal text runs always use SimSun at 10 pt, independent of the configured footer or header
     * font.
     */
    private void addTextRun(XWPFParagraph para, String text) {
        XWPFRun run = para.createRun();
        run.setText(text);
        run.setFontFamily("SimSun");
        run.setFontSize(10);
    }

    /**
     * Builds a Word complex field from five runs in fixed order: begin marker, instruction,
     * separate marker, cached result text, end marker. Word evaluates the instruction and treats
     * the text between separate and end as the last computed value.
     */
    private void addFieldRun(XWPFParagraph para, String fieldName, String cachedValue) {
        XWPFRun beginRun = para.createRun();
        beginRun.getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);

        XWPFRun instrRun = para.createRun();
        // The instruction is padded with spaces, giving e.g. " PAGE ".
        instrRun.getCTR().addNewInstrText().setStringValue(" " + fieldName + " ");

        XWPFRun separateRun = para.createRun();
        separateRun.getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);

        XWPFRun valueRun = para.createRun();
        // Only the cached-value run gets a font, so the displayed number follows SimSun 10 pt.
        valueRun.setText(cachedValue);
        valueRun.setFontFamily("SimSun");
        valueRun.setFontSize(10);

        XWPFRun endRun = para.createRun();
        endRun.getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
    }

    private void applyFontStyle(XWPFRun run, List<String> fontStyle) {
        // A null list leaves the run's formatting untouched. Otherwise each of bold, italic and
        // underline is set explicitly on or off.
        if (fontStyle == null) {
            return;
        }
        run.setBold(fontStyle.contains("bold"));
        run.setItalic(fontStyle.contains("italic"));
        run.setUnderline(fontStyle.contains("underline") ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
    }

    /**
     * Replaces the part's XML content with a fresh empty element, removing paragraphs, tables and
     * content controls at once.
     */
    private void clearContainer(XWPFHeaderFooter container) {
        // 清除全部内容（段落、表格、内容控件等）
        container._getHdrFtr().set(CTHdrFtr.Factory.newInstance());
        // readHdrFtr reloads POI's cached paragraph and table lists from the new XML; without it,
        // later createParagraph calls would work on stale lists.
        container.readHdrFtr();
    }

    private boolean shouldDeleteHeader(HeaderFooterConfig config) {
        // Null deleteRange means delete both; matching is exact and case-sensitive, so "Header"
        // would not match.
        return config.getDeleteRange() == null || config.getDeleteRange().contains("header");
    }

    private boolean shouldDeleteFooter(HeaderFooterConfig config) {
        return config.getDeleteRange() == null || config.getDeleteRange().contains("footer");
    }

    /**
     * Returns the subset of header or footer parts used by the sections the mode selects; in all
     * mode the input list itself is returned unchanged.
     */
    private <T extends XWPFHeaderFooter> List<T> selectBySectionMode(XWPFDocument document, List<T> containers,
                                                                     HeaderFooterConfig config) {
        if (containers == null || containers.isEmpty()) {
            return Collections.emptyList();
        }
        String mode = config.getSectionMode() == null ? "all" : config.getSectionMode();
        boolean first = "first".equalsIgnoreCase(mode);
        boolean last = "last".equalsIgnoreCase(mode);
        if (!first && !last && !"custom".equalsIgnoreCase(mode)) {
            return containers;
        }
        List<CTSectPr> sections = sections(document);
        // first maps to section 1 and last to the section count; custom numbers are clamped to the
        // count only inside ranges.
        List<Integer> sectionNumbers = first ? List.of(1) : last ? List.of(sections.size())
                : parseSectionNumbers(config.getCustomSections(), sections.size());
        // 按节号找该节引用的页眉/页脚：节没有自己的引用时沿用前面最近一节的
        boolean header = containers.get(0) instanceof XWPFHeader;
        List<T> selected = new ArrayList<>();
        for (Integer sectionNumber : sectionNumbers) {
            // Walks from the requested section toward section 1 and stops at the first section
            // with references. Out-of-range numbers such as 0 or 9 with 3 sections skip the loop
            // entirely. Example: custom "2" where section 2 has no header references uses section
            // 1's headers.
            for (int index = sectionNumber - 1; index >= 0 && index < sections.size(); index--) {
                CTSectPr sectPr = sections.get(index);
                List<CTHdrFtrRef> refs = header ? sectPr.getHeaderReferenceList() : sectPr.getFooterReferenceList();
                for (CTHdrFtrRef ref : refs) {
                    for (T container : containers) {
                        // Every reference type (default, first, even) of that section is matched;
                        // a part shared by several requested sections is added once.
                        if (ref.getId().equals(document.getRelationId(container)) && !selected.contains(container)) {
                            selected.add(container);
                        }
                    }
                }
                if (!refs.isEmpty()) {
                    break;
                }
            }
        }
        return selected;
    }

    private List<Integer> parseSectionNumbers(String customSections) {
        return parseSectionNumbers(customSections, Integer.MAX_VALUE);
    }

    /**
     * Turns a section list like "1,3,5-7" into 1-based numbers; ranges are clamped to
     * 1..sectionCount, single numbers are kept as given, and duplicates are kept.
     */
    private List<Integer> parseSectionNumbers(String customSections, int sectionCount) {
        List<Integer> sections = new ArrayList<>();
        if (customSections == null || customSections.trim().isEmpty()) {
            return sections;
        }
        // Full-width commas, ideographic commas, ASCII and full-width semicolons and whitespace
        // are all normalised to commas before splitting.
        String normalized = customSections.replaceAll("[\\uFF0C\\u3001;\\uFF1B\\s]+", ",");
        for (String part : normalized.split(",")) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            try {
                if (token.contains("-")) {
                    // Split at the first hyphen only; a token like "-3" leaves an empty start,
                    // fails parsing and is logged and skipped.
                    String[] bounds = token.split("-", 2);
                    int start = Integer.parseInt(bounds[0].trim());
                    int end = Integer.parseInt(bounds[1].trim());
                    // Bounds are ordered and clamped in long arithmetic, so a cap of
                    // Integer.MAX_VALUE cannot overflow the loop counter. Example with 5 sections:
                    // "7-3" gives 3, 4, 5.
                    long from = Math.max(1L, Math.min(start, end));
                    long to = Math.min((long) sectionCount, Math.max(start, end));
                    for (long i = from; i <= to; i++) {
                        sections.add((int) i);
                    }
                } else {
                    sections.add(Integer.parseInt(token));
                }
            } catch (NumberFormatException ignored) {
                log.warn("Ignore invalid section number: {}", token);
            }
        }
        return sections;
    }

    private String chooseSpecialContent(String specialContent, String fallbackContent) {
        // Null and empty both count as unset, so either falls back to the default content.
        return specialContent != null && !specialContent.isEmpty() ? specialContent : fallbackContent;
    }
    
    /**
     * 格式化页码
     */
    private String formatPageNumber(String style, int pageNum) {
        if (style == null) {
            return String.valueOf(pageNum);
        }
        switch (style) {
            case "simple":
                return String.valueOf(pageNum);
            case "chinese":
                return "第" + pageNum + "页";
            case "fraction":
                // 总页数使用占位值 1
                return pageNum + " / 1";
            case "full":
                return "第" + pageNum + "页，共1页";
            case "english":
                return "Page " + pageNum + " of 1";
            default:
                return String.valueOf(pageNum);
        }
    }

    /**
     * Produces static text: page placeholders become the start number and total pages becomes "1".
     * They are not live fields, unlike the page-number runs.
     */
    private String resolveVariables(String content, File inputFile, HeaderFooterConfig config) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // Only the last extension is stripped, so "report.v2.docx" yields "report.v2".
        String fileName = inputFile != null ? inputFile.getName().replaceAll("\\.[^.]+$", "") : "";
        LocalDateTime now = LocalDateTime.now();
        // Date and time are taken once, at processing time, in the JVM's default time zone.
        String date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        String page = String.valueOf(Math.max(1, config.getPageNumberStart()));
        String pages = "1";

        return content
            .replace("{pageNumber}", page)
            .replace("{page}", page)
            .replace("{页码}", page)
            .replace("{totalPages}", pages)
            .replace("{pages}", pages)
            .replace("{总页数}", pages)
            .replace("{fileName}", fileName)
            .replace("{filename}", fileName)
            .replace("{文件名}", fileName)
            .replace("{date}", date)
            .replace("{日期}", date)
            .replace("{time}", time)
            .replace("{时间}", time);
    }
    
    /**
     * 获取对齐方式
     */
    private ParagraphAlignment getAlignment(String align) {
        if (align == null) {
            return ParagraphAlignment.CENTER;
        }
        // Case-insensitive; any value other than left or right, such as justify, is centered.
        switch (align.toLowerCase()) {
            case "left": return ParagraphAlignment.LEFT;
            case "right": return ParagraphAlignment.RIGHT;
            default: return ParagraphAlignment.CENTER;
        }
    }
    
    /**
     * 解析颜色
     */
    private String parseColor(String color) {
        // Null or empty yields black. Otherwise a leading '#' is removed and the rest is passed
        // through unchecked, so "#FF0000" becomes "FF0000".
        if (color == null || color.isEmpty()) {
            return "000000";
        }
        if (color.startsWith("#")) {
            return color.substring(1);
        }
        return color;
    }
    
    /**
     * 删除页眉页脚
     */
    public HeaderFooterResult deleteHeaderFooter(File inputFile, HeaderFooterConfig config) throws IOException {
        HeaderFooterResult result = new HeaderFooterResult();
        result.setSuccess(true);
        // Same output-directory and naming rules as setHeaderFooter, also outside the try block.
        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty() ? config.getOutputDir() : this.outputDir;
        Files.createDirectories(Path.of(targetOutputDir));
        String outputName = FileUtils.resolveUniqueOutputFileName(Path.of(targetOutputDir), inputFile.getName(), "", ".docx");
        String outputPath = targetOutputDir + File.separator + outputName;

        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            if (shouldDeleteHeader(config)) {
                // Matching parts are emptied, not removed, so section references and header/footer
                // types stay in place and the pages show blank areas.
                for (XWPFHeader header : selectBySectionMode(document, document.getHeaderList(), config)) {
                    clearContainer(header);
                    header.createParagraph(); // 至少保留一个空段落
                }
            }

            if (shouldDeleteFooter(config)) {
                for (XWPFFooter footer : selectBySectionMode(document, document.getFooterList(), config)) {
                    clearContainer(footer);
                    footer.createParagraph(); // 至少保留一个空段落
                }
            }
            
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }
            
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            log.info("Header/footer deleted: {}", outputPath);
            
        } catch (Exception e) {
            log.error("Delete header/footer failed", e);
            result.setSuccess(false);
            result.setErrorMessage(e.getMessage());
        }
        
        return result;
    }

    private String shortenOutputBaseName(String baseName) {
        if (baseName == null || baseName.isBlank()) {
            return "output";
        }
        String cleaned = FileUtils.cleanOutputBaseName(baseName);
        int maxLength = 80;
        if (cleaned.length() <= maxLength) {
            return cleaned;
        }
        return cleaned.substring(0, maxLength);
    }
}
