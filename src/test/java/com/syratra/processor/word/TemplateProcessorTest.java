/*
 * Tests TemplateProcessor: filling placeholders in three variable syntaxes, filling across run
 * boundaries, naming the outputs, and replacing placeholder paragraphs with tables built from list
 * data. Most cases build a one-paragraph template, generate into a folder under the test's
 * temporary directory, and read the first output paragraph or the output name back.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TemplateProcessorTest extends ProcessorTestSupport {

    @Autowired
    TemplateProcessor templateProcessor;

    @Test
    void fillsEachVariableFormat() throws Exception {
        // The integer 30 must come out as "30" in the text.
        Map<String, Object> data = Map.of("name", "Li", "age", 30);
        assertEquals("Li is 30.", firstParagraph(generate("{{name}} is {{age}}.", data, config("braces"))));
        assertEquals("Li is 30.", firstParagraph(generate("${name} is ${age}.", data, config("dollar"))));
        assertEquals("Li is 30.", firstParagraph(generate("[name] is [age].", data, config("square"))));
        // unknown keys stay as they are
        assertEquals("Li and {{unknown}}", firstParagraph(generate("{{name}} and {{unknown}}", data, config("braces"))));
    }

    /**
     * The placeholder is split as "Dear {{na" and "me}}," across two runs, so matching must work
     * on the paragraph's joined text, not run by run.
     */
    @Test
    void fillsAPlaceholderSplitOverTwoRuns() throws Exception {
        XWPFDocument document = new XWPFDocument();
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.createRun().setText("Dear {{na");
        paragraph.createRun().setText("me}},");
        File template = save(document, "split-runs.docx");

        TemplateProcessor.TemplateResult result =
            templateProcessor.generateFromTemplate(template, Map.of("name", "Wang"), config("braces"));

        assertEquals("Dear Wang,", firstParagraph(result));
    }

    @Test
    void namesOutputsByTheirRules() throws Exception {
        TemplateProcessor.TemplateConfig column = config("braces");
        column.setNameColumn("title");
        // The name is taken from the title value; "v1.2" keeps its dot.
        assertEquals("v1.2.docx", generate("{{title}}", Map.of("title", "v1.2"), column).getOutputName());
        // The space in "Dr. Li" becomes an underscore.
        assertEquals("Dr._Li.docx", generate("{{title}}", Map.of("title", "Dr. Li"), column).getOutputName());
        // The same name a second time in the same folder gets "_2".
        assertEquals("Dr._Li_2.docx", generate("{{title}}", Map.of("title", "Dr. Li"), column).getOutputName());

        TemplateProcessor.TemplateConfig custom = config("braces");
        custom.setNamingRule("custom");
        custom.setCustomPrefix("合同 A");
        // The custom prefix "合同 A" is used as the whole name, with its space made an underscore.
        assertEquals("合同_A.docx", generate("x", Map.of("k", "v"), custom).getOutputName());

        TemplateProcessor.TemplateConfig sequence = config("braces");
        sequence.setNamingRule("sequence");
        sequence.setCustomPrefix("batch");
        // The sequence rule appends the running number to the prefix, starting at 1.
        assertEquals("batch_1.docx", generate("x", Map.of("k", "v"), sequence).getOutputName());
    }

    @Test
    void placesTwoDynamicTablesAtTheirPlaceholdersInTheDefaultFolder() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("{{items}}");
        document.createParagraph().createRun().setText("After {{name}}");
        document.createParagraph().createRun().setText("{{staff}}");
        document.createTable(1, 1).getRow(0).getCell(0).setText("Cell {{name}}");
        File template = save(document, "dynamic.docx");
        TemplateProcessor.TemplateConfig config = config("braces");
        // Table support makes a key such as "items_table" fill the paragraph holding {{items}}.
        config.setSupportTables(true);
        // With no output folder given, output lands in app.output-dir from the test properties,
        // which the first check confirms.
        config.setOutputDir(null);
        // the later table's key first
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("staff_table", List.of(Map.of("who", "Wang")));
        // The items rows arrive as a JSON string and the staff rows as a list of maps; both forms
        // must produce a table.
        data.put("items_table", "[{\"item\":\"Pen\",\"qty\":2},{\"item\":\"Ink\",\"qty\":5}]");
        data.put("name", "Li");

        TemplateProcessor.TemplateResult result = templateProcessor.generateFromTemplate(template, data, config);

        assertEquals(new File("target/test-output").getAbsoluteFile(), new File(result.getOutputPath()).getAbsoluteFile().getParentFile());
        try (XWPFDocument output = open(result.getOutputPath())) {
            List<IBodyElement> elements = output.getBodyElements();
            // Each of the two placeholder paragraphs becomes a table, so the body holds the items
            // table, "After Li", the staff table and the template's own table.
            assertEquals(4, elements.size());
            // Placeholders inside existing table cells are filled too.
            assertEquals("Cell Li", ((XWPFTable) elements.get(3)).getRow(0).getCell(0).getText());
            XWPFTable items = assertInstanceOf(XWPFTable.class, elements.get(0));
            assertEquals("After Li", ((XWPFParagraph) elements.get(1)).getText());
            XWPFTable staff = assertInstanceOf(XWPFTable.class, elements.get(2));
            // The header row comes from the keys in the JSON's order, and the number 2 appears as
            // "2".
            assertEquals(List.of("item", "qty"), rowTexts(items, 0));
            assertEquals(List.of("Pen", "2"), rowTexts(items, 1));
            assertEquals(List.of("Ink", "5"), rowTexts(items, 2));
            assertEquals(List.of("who"), rowTexts(staff, 0));
            assertEquals(List.of("Wang"), rowTexts(staff, 1));
        }
    }

    private TemplateProcessor.TemplateResult generate(String text, Map<String, Object> data,
                                                      TemplateProcessor.TemplateConfig config) throws Exception {
        // The template is saved as template.docx each time, overwriting the previous one within a
        // test.
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText(text);
        return templateProcessor.generateFromTemplate(save(document, "template.docx"), data, config);
    }

    private TemplateProcessor.TemplateConfig config(String format) {
        TemplateProcessor.TemplateConfig config = new TemplateProcessor.TemplateConfig();
        config.setVariableFormat(format);
        // Outputs go to a folder inside the test's temporary directory, so they are removed along
        // with it.
        config.setOutputDir(tempDir.resolve("generated").toString());
        return config;
    }

    private static String firstParagraph(TemplateProcessor.TemplateResult result) throws Exception {
        try (XWPFDocument output = open(result.getOutputPath())) {
            return output.getParagraphs().get(0).getText();
        }
    }

    private static List<String> rowTexts(XWPFTable table, int row) {
        return table.getRow(row).getTableCells().stream().map(cell -> cell.getText()).toList();
    }
}
