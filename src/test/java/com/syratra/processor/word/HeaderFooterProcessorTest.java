/*
 * Covers HeaderFooterProcessor's setHeaderFooter and deleteHeaderFooter on small Word documents
 * built with Apache POI. The set tests read the output's header/footer policy to check placeholder
 * substitution, alignment, run font, the PAGE and NUMPAGES field codes, and the first-page and
 * even-page variants. The section test checks the rendered page texts instead. The delete tests
 * compare the text left in every header and footer part after clearing all sections, the first
 * only, or a chosen list. body builds the one-paragraph input most tests share, and its file name
 * is what the file-name placeholders resolve to.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.springframework.beans.factory.annotation.Autowired;

class HeaderFooterProcessorTest extends ProcessorTestSupport {

    @Autowired
    HeaderFooterProcessor headerFooterProcessor;

    @Test
    void setsHeaderAndFooterWithVariablesAlignmentAndFont() throws Exception {
        // Both the Chinese and the English file-name placeholders resolve to the base name without
        // extension: "报告" from 报告.docx. In a one-page document {page}/{pages} comes out as 1/1.
        HeaderFooterProcessor.HeaderFooterConfig config = new HeaderFooterProcessor.HeaderFooterConfig();
        config.setEnableHeader(true);
        config.setHeaderContent("{文件名} - {page}/{pages}");
        config.setHeaderAlign("left");
        config.setHeaderFontFamily("Arial");
        config.setHeaderFontSize(12);
        config.setHeaderFontColor("#0000FF");
        config.setHeaderFontStyle(List.of("bold", "italic"));
        config.setEnableFooter(true);
        config.setFooterContent("Footer {fileName}");
        config.setFooterAlign("right");

        HeaderFooterProcessor.HeaderFooterResult result = headerFooterProcessor.setHeaderFooter(body("报告"), config);

        assertTrue(result.isSuccess(), result.getErrorMessage());
        try (XWPFDocument output = open(result.getOutputPath())) {
            XWPFParagraph header = output.getHeaderFooterPolicy().getDefaultHeader().getParagraphs().get(0);
            assertEquals("报告 - 1/1", header.getText());
            assertEquals(ParagraphAlignment.LEFT, header.getAlignment());
            XWPFRun run = header.getRuns().get(0);
            assertEquals("Arial", run.getFontFamily());
            assertEquals(12, run.getFontSizeAsDouble());
            // The colour is stored without its leading #.
            assertEquals("0000FF", run.getColor());
            assertTrue(run.isBold() && run.isItalic());
            XWPFParagraph footer = output.getHeaderFooterPolicy().getDefaultFooter().getParagraphs().get(0);
            assertEquals("Footer 报告", footer.getText());
            assertEquals(ParagraphAlignment.RIGHT, footer.getAlignment());
        }
    }

    @Test
    void writesPageNumbersInEachStyleAndPosition() throws Exception {
        File input = body("numbers");
        // Each call writes a fresh output from the same input. The Chinese styles render as "page
        // 1" and "page 1 of 1", and only the styles that show a total add a NUMPAGES field.
        assertPageNumber(input, "simple", "footer-center", "1", ParagraphAlignment.CENTER, " PAGE ");
        assertPageNumber(input, "chinese", "header-left", "第1页", ParagraphAlignment.LEFT, " PAGE ");
        assertPageNumber(input, "full", "footer-right", "第1页，共1页", ParagraphAlignment.RIGHT, " PAGE ", " NUMPAGES ");
        assertPageNumber(input, "fraction", "header-center", "1 / 1", ParagraphAlignment.CENTER, " PAGE ", " NUMPAGES ");
    }

    @Test
    void setsADifferentFirstPageAndEvenPages() throws Exception {
        HeaderFooterProcessor.HeaderFooterConfig config = new HeaderFooterProcessor.HeaderFooterConfig();
        config.setEnableHeader(true);
        config.setHeaderContent("Default");
        config.setDifferentFirstPage(true);
        config.setFirstPageHeader("First");
        config.setDifferentOddEven(true);
        config.setEvenPageHeader("Even");

        HeaderFooterProcessor.HeaderFooterResult result = headerFooterProcessor.setHeaderFooter(body("pages"), config);

        try (XWPFDocument output = open(result.getOutputPath())) {
            XWPFHeaderFooterPolicy policy = output.getHeaderFooterPolicy();
            assertEquals("Default", policy.getDefaultHeader().getText().strip());
            assertEquals("First", policy.getFirstPageHeader().getText().strip());
            assertEquals("Even", policy.getEvenPageHeader().getText().strip());
            // titlePg on the body section and evenAndOddHeadings in settings are the Word switches
            // that make the first-page and even headers take effect.
            assertTrue(output.getDocument().getBody().getSectPr().isSetTitlePg());
            assertTrue(output.getSettings().getEvenAndOddHeadings());
        }
    }

    @Test
    void numbersEverySectionOnFromTheStartPage() throws Exception {
        XWPFDocument document = pagedDocument("One", "Two", "Three", "Four");
        // section 1 ends with page two
        document.getParagraphs().get(1).getCTP().addNewPPr().addNewSectPr();
        // The page break run of that paragraph is emptied so the section break does not leave an
        // extra blank page.
        document.getParagraphs().get(1).getRuns().get(1).getCTR().setBrArray(new CTBr[0]);
        HeaderFooterProcessor.HeaderFooterConfig config = new HeaderFooterProcessor.HeaderFooterConfig();
        config.setEnableHeader(true);
        config.setHeaderContent("Head");
        config.setEnableFooter(true);
        config.setFooterContent("Foot");
        config.setEnablePageNumber(true);
        config.setPageNumberStyle("simple");
        config.setPageNumberPosition("header-right");
        config.setPageNumberStart(5);

        HeaderFooterProcessor.HeaderFooterResult result = headerFooterProcessor.setHeaderFooter(save(document, "sections.docx"), config);

        // Numbering starts at 5 and runs on across the section break to 8 instead of restarting.
        // Both sections also get the header and footer.
        assertEquals(List.of("Head 5 One Foot", "Head 6 Two Foot", "Head 7 Three Foot", "Head 8 Four Foot"),
            pages(result.getOutputPath()));
    }

    @Test
    void deletesTablesAndContentControlsOfHeadersAndFooters() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("Body");
        // The header holds a table and the footer a content control wrapping a paragraph, which
        // are two places beyond plain header paragraphs.
        document.createHeader(HeaderFooterType.DEFAULT).createTable(1, 1).getRow(0).getCell(0).setText("Header table");
        document.createFooter(HeaderFooterType.DEFAULT)._getHdrFtr().addNewSdt().set(CTSdtBlock.Factory.parse(
            "<w:sdt xmlns:w=\"" + W_NS + "\"><w:sdtContent><w:p><w:r><w:t>No. 2</w:t></w:r></w:p></w:sdtContent></w:sdt>",
            UNWRAPPED));
        File input = save(document, "controls.docx");
        // A baseline proving pages reads both texts, so the later "Body" shows they were deleted,
        // not merely missed.
        assertEquals(List.of("Header table Body No. 2"), pages(input.getPath()));

        HeaderFooterProcessor.HeaderFooterResult result =
            headerFooterProcessor.deleteHeaderFooter(input, new HeaderFooterProcessor.HeaderFooterConfig());

        assertEquals(List.of("Body"), pages(result.getOutputPath()));
    }

    @Test
    void deletesHeadersAndFootersOfAllTheFirstOrChosenSections() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("Body");
        // One header and one footer are created for each of the three HeaderFooterType values.
        for (HeaderFooterType type : HeaderFooterType.values()) {
            document.createHeader(type).createParagraph().createRun().setText("Header " + type);
            document.createFooter(type).createParagraph().createRun().setText("Footer " + type);
        }
        File input = save(document, "delete.docx");

        HeaderFooterProcessor.HeaderFooterConfig all = new HeaderFooterProcessor.HeaderFooterConfig();
        // Each of the three parts is kept but emptied, for headers and footers alike.
        assertEquals(List.of("", "", ""), headerTexts(headerFooterProcessor.deleteHeaderFooter(input, all), true));
        assertEquals(List.of("", "", ""), headerTexts(headerFooterProcessor.deleteHeaderFooter(input, all), false));

        // section 1 refers to its own default and first-page headers, section 2 to a third header
        XWPFDocument sections = new XWPFDocument();
        XWPFParagraph one = sections.createParagraph();
        one.createRun().setText("One");
        sections.createParagraph().createRun().setText("Two");
        CTSectPr section1 = one.getCTP().addNewPPr().addNewSectPr();
        List<String> texts = List.of("Header 1", "First 1", "Header 2");
        for (String text : texts) {
            // Creation order picks the type: Header 1 is DEFAULT, First 1 is the second value and
            // Header 2 the third.
            XWPFHeader header = sections.createHeader(HeaderFooterType.values()[texts.indexOf(text)]);
            CTSectPr last = sections.getDocument().getBody().getSectPr();
            header.createParagraph().createRun().setText(text);
            CTHdrFtrRef ref = (text.endsWith("2") ? last : section1).addNewHeaderReference();
            ref.setType(text.startsWith("First") ? STHdrFtr.FIRST : STHdrFtr.DEFAULT);
            ref.setId(sections.getRelationId(header));
        }
        CTSectPr last = sections.getDocument().getBody().getSectPr();
        // The body-level section is left with only its last reference, the one to Header 2, so
        // section 2 points at that header alone.
        last.setHeaderReferenceArray(new CTHdrFtrRef[] {last.getHeaderReferenceArray(last.sizeOfHeaderReferenceArray() - 1)});
        File twoSections = save(sections, "sections.docx");

        HeaderFooterProcessor.HeaderFooterConfig first = new HeaderFooterProcessor.HeaderFooterConfig();
        first.setSectionMode("first");
        first.setDeleteRange(List.of("header"));
        // Only headers are in the delete range, so every footer keeps its "Footer" text.
        HeaderFooterProcessor.HeaderFooterResult firstResult = headerFooterProcessor.deleteHeaderFooter(input, first);
        assertTrue(headerTexts(firstResult, false).stream().allMatch(text -> text.startsWith("Footer")));
        // First-section mode clears the two headers section 1 refers to and leaves Header 2.
        assertEquals(List.of("", "", "Header 2"),
            headerTexts(headerFooterProcessor.deleteHeaderFooter(twoSections, first), true));

        HeaderFooterProcessor.HeaderFooterConfig custom = new HeaderFooterProcessor.HeaderFooterConfig();
        custom.setSectionMode("custom");
        // The list uses a full-width comma and names a section 3 that does not exist; only section
        // 2's header must be cleared.
        custom.setCustomSections("2，3");
        assertEquals(List.of("Header 1", "First 1", ""),
            headerTexts(headerFooterProcessor.deleteHeaderFooter(twoSections, custom), true));
    }

    /**
     * position decides whether the default header or footer is read. The instructions keep their
     * surrounding spaces as stored, and they must appear in run order.
     */
    private void assertPageNumber(File input, String style, String position, String cachedText,
                                  ParagraphAlignment alignment, String... fields) throws Exception {
        HeaderFooterProcessor.HeaderFooterConfig config = new HeaderFooterProcessor.HeaderFooterConfig();
        config.setEnablePageNumber(true);
        config.setPageNumberStyle(style);
        config.setPageNumberPosition(position);

        HeaderFooterProcessor.HeaderFooterResult result = headerFooterProcessor.setHeaderFooter(input, config);

        try (XWPFDocument output = open(result.getOutputPath())) {
            XWPFHeaderFooter container = position.startsWith("header")
                ? output.getHeaderFooterPolicy().getDefaultHeader()
                : output.getHeaderFooterPolicy().getDefaultFooter();
            XWPFParagraph paragraph = container.getParagraphs().get(0);
            assertEquals(cachedText, paragraph.getText());
            assertEquals(alignment, paragraph.getAlignment());
            List<String> instructions = paragraph.getRuns().stream()
                .filter(run -> run.getCTR().sizeOfInstrTextArray() > 0)
                .map(run -> run.getCTR().getInstrTextArray(0).getStringValue()).toList();
            assertEquals(List.of(fields), instructions);
        }
    }

    /**
     * Lists every header or footer part in the package, not per section, with surrounding
     * whitespace stripped.
     */
    private static List<String> headerTexts(HeaderFooterProcessor.HeaderFooterResult result, boolean headers)
            throws Exception {
        try (XWPFDocument output = open(result.getOutputPath())) {
            List<? extends XWPFHeaderFooter> containers = headers ? output.getHeaderList() : output.getFooterList();
            return containers.stream().map(container -> container.getText().strip()).toList();
        }
    }

    /**
     * The name given becomes the file's base name, which the file-name placeholders use.
     */
    private File body(String name) throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("Body");
        return save(document, name + ".docx");
    }
}
