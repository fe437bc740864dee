/*
 * Checks ImageLayoutProcessor.adjustLayout on a document with one inline and one anchored picture,
 * built by pictures. Sizes are compared in whole pixels through EMU_PER_PIXEL. Each resize must
 * update both the drawing extent and the picture shape's transform, or the two disagree. Tests
 * cover percentage scaling, fixed and percent widths, alignment, wrapping, border and rotation,
 * and the width filter. Several outputs go through schema validation, which catches duplicated or
 * misordered layout elements.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.xmlbeans.XmlOptions;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STWrapText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.springframework.beans.factory.annotation.Autowired;

/** An inline picture of 200 x 100 px in the first paragraph, an anchored one of 400 x 200 px in the second. */
class ImageLayoutProcessorTest extends ProcessorTestSupport {

    /**
     * 914400 EMU per inch over 96 pixels per inch.
     */
    private static final int EMU_PER_PIXEL = 9525;

    @Autowired
    ImageLayoutProcessor imageLayoutProcessor;

    @Test
    void scalesAlignsAndWrapsInlineAndAnchoredPictures() throws Exception {
        ImageLayoutProcessor.ImageLayoutConfig config = new ImageLayoutProcessor.ImageLayoutConfig();
        // At 50% the inline 200 x 100 px becomes 100 x 50, and the anchored 400 x 200 becomes 200
        // x 100.
        config.setScalePercent(50);
        config.setHorizontalAlign("right");

        ImageLayoutProcessor.ImageLayoutResult result = imageLayoutProcessor.adjustLayout(pictures(), config);

        assertEquals(2, result.getProcessedCount());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertSize(100, 50, inline(output).getExtent());
            assertSize(100, 50, shape(output, 0).getXfrm().getExt());
            assertSize(200, 100, anchor(output).getExtent());
            assertSize(200, 100, shape(output, 1).getXfrm().getExt());
            // The anchored picture was built with wrapNone but comes back square-wrapped on both
            // sides.
            assertEquals(STWrapText.BOTH_SIDES, anchor(output).getWrapSquare().getWrapText());
            assertTrue(output.getDocument().validate());
            // 38100 EMU is 4 px or 3 pt of distance from the surrounding text.
            assertEquals(38100, anchor(output).getDistT());
            assertEquals(38100, inline(output).getDistL());
            assertEquals(ParagraphAlignment.RIGHT, output.getParagraphs().get(0).getAlignment());
            assertEquals(ParagraphAlignment.RIGHT, output.getParagraphs().get(1).getAlignment());
        }
    }

    @Test
    void replacesAnyWrapOfAnAnchoredPictureAndLeavesTableImagesWithTheBody() throws Exception {
        // For each starting wrap, with wrapping off or on, the output must still validate and must
        // not keep top-and-bottom wrapping. A second wrap element next to the old one would fail
        // validation.
        for (String wrap : List.of("<wp:wrapNone/>", "<wp:wrapTopAndBottom/>")) {
            for (boolean wrapping : new boolean[] {false, true}) {
                ImageLayoutProcessor.ImageLayoutConfig config = new ImageLayoutProcessor.ImageLayoutConfig();
                config.setEnableWrapping(wrapping);
                try (XWPFDocument output = open(imageLayoutProcessor.adjustLayout(pictures(wrap), config).getOutputPath())) {
                    assertTrue(output.getDocument().validate(), wrap + wrapping);
                    assertFalse(anchor(output).isSetWrapTopAndBottom());
                }
            }
        }

        // A picture inside a table cell; with the body excluded it must not be counted, so table
        // pictures belong with the body.
        XWPFDocument document = new XWPFDocument();
        document.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0).createRun().addPicture(
            new ByteArrayInputStream(png(20, 10, false)), Document.PICTURE_TYPE_PNG, "cell.png",
            200 * EMU_PER_PIXEL, 100 * EMU_PER_PIXEL);
        ImageLayoutProcessor.ImageLayoutConfig headersOnly = new ImageLayoutProcessor.ImageLayoutConfig();
        headersOnly.setIncludeBody(false);
        headersOnly.setScalePercent(50);
        assertEquals(0, imageLayoutProcessor.adjustLayout(save(document, "cell.docx"), headersOnly).getProcessedCount());
    }

    @Test
    void setsFixedAndPercentSizesKeepingTheAspectRatio() throws Exception {
        File input = pictures();
        ImageLayoutProcessor.ImageLayoutConfig fixed = new ImageLayoutProcessor.ImageLayoutConfig();
        // With the ratio kept, width 300 scales both 2:1 pictures to 300 x 150 px.
        fixed.setSizeMode("fixed");
        fixed.setFixedWidth(300);
        try (XWPFDocument output = open(imageLayoutProcessor.adjustLayout(input, fixed).getOutputPath())) {
            assertSize(300, 150, inline(output).getExtent());
            assertSize(300, 150, anchor(output).getExtent());
            assertSize(300, 150, shape(output, 1).getXfrm().getExt());
        }

        // With the ratio off, both dimensions come out at the same 397 px, so the height follows
        // the percentage and not the original 100 px.
        ImageLayoutProcessor.ImageLayoutConfig percent = new ImageLayoutProcessor.ImageLayoutConfig();
        percent.setSizeMode("percent");
        percent.setWidthPercent(50);
        percent.setKeepAspectRatio(false);
        try (XWPFDocument output = open(imageLayoutProcessor.adjustLayout(input, percent).getOutputPath())) {
            assertSize(397, 397, inline(output).getExtent());
            assertSize(397, 397, shape(output, 0).getXfrm().getExt());
        }
    }

    @Test
    void addsBorderAndRotation() throws Exception {
        ImageLayoutProcessor.ImageLayoutConfig config = new ImageLayoutProcessor.ImageLayoutConfig();
        config.setEnableSize(false);
        config.setEnableEffects(true);
        config.setAddBorder(true);
        config.setBorderColor("#FF0000");
        config.setBorderWidth(2);
        config.setRotation(90);

        // Run twice, the second time on the bordered output with a new colour, to show the border
        // is replaced rather than added again.
        String bordered = imageLayoutProcessor.adjustLayout(pictures(), config).getOutputPath();
        config.setBorderColor("#00FF00");
        try (XWPFDocument output = open(imageLayoutProcessor.adjustLayout(new File(bordered), config).getOutputPath())) {
            assertTrue(output.getDocument().validate());
            CTShapeProperties shape = shape(output, 0);
            // 2 pt at 12700 EMU per point.
            assertEquals(25400, shape.getLn().getW());
            assertArrayEquals(new byte[] {0, (byte) 0xFF, 0}, shape.getLn().getSolidFill().getSrgbClr().getVal());
            // DrawingML rotation is in 60000ths of a degree: 90 × 60000.
            assertEquals(5400000, shape.getXfrm().getRot());
            // Size adjustment is off, so the inline picture keeps 200 x 100 px.
            assertSize(200, 100, inline(output).getExtent());
        }
    }

    @Test
    void leavesPicturesOutsideTheSizeFilterAlone() throws Exception {
        ImageLayoutProcessor.ImageLayoutConfig config = new ImageLayoutProcessor.ImageLayoutConfig();
        // Only widths from 150 to 250 px qualify: the inline 200 px picture is halved, while the
        // anchored 400 px one stays as it was.
        config.setSelectMode("size");
        config.setMinWidth(150);
        config.setMaxWidth(250);
        config.setScalePercent(50);

        ImageLayoutProcessor.ImageLayoutResult result = imageLayoutProcessor.adjustLayout(pictures(), config);

        assertEquals(1, result.getProcessedCount());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertSize(100, 50, inline(output).getExtent());
            assertSize(400, 200, anchor(output).getExtent());
            assertSize(400, 200, shape(output, 1).getXfrm().getExt());
        }
    }

    private File pictures() throws Exception {
        return pictures("<wp:wrapNone/>");
    }

    /**
     * wrap is inserted before docPr, the place the anchor schema gives a wrap element.
     */
    private File pictures(String wrap) throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().addPicture(new ByteArrayInputStream(png(20, 10, false)),
            Document.PICTURE_TYPE_PNG, "inline.png", 200 * EMU_PER_PIXEL, 100 * EMU_PER_PIXEL);
        XWPFRun anchored = document.createParagraph().createRun();
        anchored.addPicture(new ByteArrayInputStream(png(40, 20, false)),
            Document.PICTURE_TYPE_PNG, "anchored.png", 400 * EMU_PER_PIXEL, 200 * EMU_PER_PIXEL);
        // turn the inline drawing into an anchored one
        CTDrawing drawing = anchored.getCTR().getDrawingArray(0);
        // The wp prefix is forced so the string replacements find the tags. An anchor needs its
        // positioning attributes, plus simplePos and both offsets ahead of the extent.
        String xml = drawing.xmlText(new XmlOptions().setSaveSuggestedPrefixes(Map.of(
                "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "wp")))
            .replace("<wp:inline ", "<wp:anchor simplePos=\"0\" relativeHeight=\"0\" behindDoc=\"0\" locked=\"0\""
                + " layoutInCell=\"1\" allowOverlap=\"1\" ")
            .replace("</wp:inline>", "</wp:anchor>")
            .replace("<wp:extent", "<wp:simplePos x=\"0\" y=\"0\"/><wp:positionH relativeFrom=\"column\">"
                + "<wp:posOffset>0</wp:posOffset></wp:positionH><wp:positionV relativeFrom=\"paragraph\">"
                + "<wp:posOffset>0</wp:posOffset></wp:positionV><wp:extent")
            .replace("<wp:docPr", wrap + "<wp:docPr");
        // Parsing and setting replaces the drawing's content in place, keeping the run and its
        // picture relation.
        drawing.set(CTDrawing.Factory.parse(xml));
        return save(document, "pictures.docx");
    }

    private static CTInline inline(XWPFDocument document) {
        return document.getParagraphs().get(0).getRuns().get(0).getCTR().getDrawingArray(0).getInlineArray(0);
    }

    private static CTAnchor anchor(XWPFDocument document) {
        return document.getParagraphs().get(1).getRuns().get(0).getCTR().getDrawingArray(0).getAnchorArray(0);
    }

    /**
     * Paragraph 0 gives the inline picture's shape properties and paragraph 1 the anchored one's.
     */
    private static CTShapeProperties shape(XWPFDocument document, int paragraph) {
        return document.getParagraphs().get(paragraph).getRuns().get(0).getEmbeddedPictures().get(0)
            .getCTPicture().getSpPr();
    }

    /**
     * Exact equality means a resize must land on a whole number of pixels.
     */
    private static void assertSize(long widthPx, long heightPx, CTPositiveSize2D size) {
        assertEquals(widthPx * EMU_PER_PIXEL, size.getCx(), "width");
        assertEquals(heightPx * EMU_PER_PIXEL, size.getCy(), "height");
    }
}
