/*
 * Fills a Word .docx template from a map of values and writes the result as a new file.
 * generateFromTemplate opens the template with Apache POI and substitutes placeholders in body
 * paragraphs. When enabled, it turns keys ending in _table into generated tables, then substitutes
 * placeholders in every table cell and saves the file under a name built by generateOutputName.
 * The placeholder syntax is normalized once per call, and the same format string is passed to
 * every helper so matching, counting and cleanup agree. Any paragraph whose text changes is
 * rewritten by updateParagraphText as a single run carrying the first run's formatting.
 */
package com.syratra.processor.word;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratra.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Word 模板处理器
 */
@Slf4j
@Component
public class TemplateProcessor {

    /**
     * Fallback output directory used when the per-call config gives none; the property
     * app.output-dir defaults to the relative path output.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * 模板配置
     */
    @Data
    public static class TemplateConfig {
        /**
         * When null or empty, generateFromTemplate writes into the injected default directory
         * instead.
         */
        private String outputDir;
        private Map<String, Object> options;
        /**
         * Read through normalizeVariableFormat: braces means {{name}}, dollar means ${name} and
         * square means [name]; case is ignored, and null, blank or unknown values fall back to
         * braces.
         */
        private String variableFormat = "braces";
        /**
         * column takes the file name from the dataMap value under nameColumn, sequence uses 1 and
         * custom uses customPrefix alone; any other value, or custom with an empty prefix, keeps
         * the template's base name.
         */
        private String namingRule = "column";
        /**
         * Key looked up in dataMap under the column rule; it is trimmed first, and a missing or
         * blank value leaves the template's base name.
         */
        private String nameColumn;
        /**
         * Sanitized before use; under every rule except custom it is joined in front of the name
         * with an underscore.
         */
        private String customPrefix = "";
        private String outputFormat = "docx";
        /**
         * When true, keys ending in _table are expanded into generated tables before ordinary cell
         * substitution runs.
         */
        private boolean supportTables = false; // 是否支持表格动态变量
    }

    /**
     * 模板处理结果
     */
    @Data
    public static class TemplateResult {
        /**
         * generateFromTemplate only sets this to true; errors while reading, editing or writing
         * the document reach the caller as thrown exceptions rather than through this flag.
         */
        private boolean success;
        private String outputName;
        private String outputPath;
        /**
         * One call produces one document, so total and successCount are set to 1 and failCount to
         * 0.
         */
        private int total;
        private int successCount;
        private int failCount;
        private String errorMessage;
    }

    /**
     * 根据模板生成 Word 文档
     */
    public TemplateResult generateFromTemplate(File templateFile, 
                                                Map<String, Object> dataMap,
                                                TemplateConfig config) throws IOException {
        TemplateResult result = new TemplateResult();
        result.setSuccess(true);

        // A null or empty config directory falls back to the injected default; createDirectories
        // then builds the path and does not fail if it already exists.
        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isEmpty()
                ? config.getOutputDir()
                : this.outputDir;
        Files.createDirectories(Path.of(targetOutputDir));

        // The name built from the template name, config and data is passed to
        // resolveUniqueFileName together with the target directory before being joined into the
        // full path.
        String outputName = FileUtils.resolveUniqueFileName(Path.of(targetOutputDir),
            generateOutputName(templateFile.getName(), dataMap, config));
        String outputPath = targetOutputDir + File.separator + outputName;

        int replacedCount = 0;
        boolean supportTables = config.isSupportTables();
        // Normalized once so every helper below sees one of braces, dollar or square.
        String variableFormat = normalizeVariableFormat(config.getVariableFormat());

        try (FileInputStream fis = new FileInputStream(templateFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // A null or empty dataMap skips all substitution, and the template is still written to
            // the output path.
            if (dataMap != null && !dataMap.isEmpty()) {
                // 第一步：替换段落中的普通变量
                for (XWPFParagraph paragraph : document.getParagraphs()) {
                    // Works on the paragraph's joined text, so a placeholder split across several
                    // runs is still found and replaced.
                    String text = paragraph.getText();
                    if (text != null) {
                        String newText = replaceVariables(text, dataMap,
                            variableFormat);
                        // replaceVariables hands back its input when no placeholder had a value,
                        // so untouched paragraphs keep their runs. For a key items_table with no
                        // items key, {{items}} survives here, and processDynamicTables can still
                        // find it; an items key would replace it first.
                        if (!text.equals(newText)) {
                            replacedCount += countVariableMatches(text, variableFormat);
                            updateParagraphText(paragraph, newText);
                        }
                    }
                }

                // 第二步：处理表格
                if (supportTables) {
                    // 如果启用动态表格，处理以 _table 结尾的表格数据
                    processDynamicTables(document, dataMap, variableFormat);
                }
                // 表格中的普通变量替换（启用动态表格时同样进行）
                for (XWPFTable table : document.getTables()) {
                    // Runs after processDynamicTables, so this loop also visits any tables it
                    // inserted and replaces placeholders that appear in their cell text.
                    for (XWPFTableRow row : table.getRows()) {
                        for (XWPFTableCell cell : row.getTableCells()) {
                            for (XWPFParagraph paragraph : cell.getParagraphs()) {
                                String text = paragraph.getText();
                                if (text != null) {
                                    String newText = replaceVariables(text, dataMap,
                                        variableFormat);
                                    if (!text.equals(newText)) {
                                        replacedCount += countVariableMatches(text, variableFormat);
                                        updateParagraphText(paragraph, newText);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The output is written while the document is still open; both streams close through
            // try-with-resources even if writing throws.
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }
        }

        result.setOutputName(outputName);
        result.setOutputPath(outputPath);
        result.setTotal(1);
        result.setSuccessCount(1);
        result.setFailCount(0);
        return result;
    }

    /**
     * 处理动态表格数据（键以 _table 结尾）
     * 支持一个占位符对应多行数据。
     */
    private void processDynamicTables(XWPFDocument document, Map<String, Object> dataMap, String variableFormat) {
        // A new ObjectMapper per call parses string values of _table keys as JSON arrays of
        // objects.
        ObjectMapper mapper = new ObjectMapper();
        
        // 找出所有需要动态表格的变量（以 _table 结尾）
        List<String> tableKeys = new ArrayList<>();
        // A key matches only by the literal suffix _table; its placeholder name is the key minus
        // those six characters, so items_table looks for {{items}} in braces format.
        for (String key : dataMap.keySet()) {
            if (key.endsWith("_table")) {
                tableKeys.add(key);
            }
        }
        
        if (tableKeys.isEmpty()) {
            return;
        }

        for (String tableKey : tableKeys) {
            // 记录所有段落，用于后续操作（前一个表格的占位符段落已删除，每个变量重新获取）
            List<XWPFParagraph> paragraphsToProcess = new ArrayList<>(document.getParagraphs());
            // A null value skips the key; a List is used as is through an unchecked cast, and
            // anything else is turned into a string and parsed as JSON.
            Object tableDataObj = dataMap.get(tableKey);
            if (tableDataObj == null) {
                continue;
            }
            
            // 解析 JSON 数据
            List<Map<String, Object>> tableData;
            try {
                if (tableDataObj instanceof List) {
                    tableData = (List<Map<String, Object>>) tableDataObj;
                } else {
                    tableData = mapper.readValue(tableDataObj.toString(), 
                        new TypeReference<List<Map<String, Object>>>() {});
                }
            } catch (Exception e) {
                // Unparseable data is logged and skipped, so one bad key does not stop the other
                // tables or the document.
                log.warn("解析表格数据失败: {}, 错误: {}",
                        tableKey, e.getMessage());
                continue;
            }
            
            // An empty list produces no table and leaves its placeholder paragraph in place.
            if (tableData.isEmpty()) {
                continue;
            }
            
            // 在段落中查找变量（从后往前遍历）
            String varName = tableKey.substring(0, tableKey.length() - 6); // 移除 _table 后缀
            
            // Scans from the last paragraph backwards and stops at the first match, so only the
            // last body paragraph holding the placeholder becomes a table; earlier occurrences
            // remain as text.
            for (int i = paragraphsToProcess.size() - 1; i >= 0; i--) {
                XWPFParagraph para = paragraphsToProcess.get(i);
                String text = para.getText();
                
                if (text == null || text.isEmpty()) {
                    continue;
                }
                
                // Only body-level paragraphs are searched, so a placeholder inside a table cell
                // never triggers table creation.
                boolean found = containsVariable(text, varName, variableFormat);
                if (found) {
                    // 找到变量占位符
                    if (tableData.isEmpty()) {
                        break;
                    }
                    
                    // 获取列名
                    Set<String> columns = tableData.get(0).keySet();
                    
                    // 在占位符段落所在位置创建表格（+1 行表头）
                    XmlCursor cursor = para.getCTP().newCursor();
                    // Columns come from the first row's keys; later rows get empty text for
                    // missing keys and lose any extra keys. insertNewTbl places the new table at
                    // the cursor, just before the placeholder paragraph.
                    XWPFTable table = document.insertNewTbl(cursor);
                    cursor.dispose();
                    // The header row is widened until it has one cell per column, then one row is
                    // appended per data item, so the table has tableData.size() plus one rows.
                    while (table.getRow(0).getTableCells().size() < columns.size()) {
                        table.getRow(0).createCell();
                    }
                    for (int rowIdx = 0; rowIdx < tableData.size(); rowIdx++) {
                        table.createRow();
                    }
                    
                    // 设置表格居中显示
                    table.setTableAlignment(TableRowAlign.CENTER);

                    int colIdx = 0;
                    // 创建表头（第一行）
                    for (String col : columns) {
                        // colIdx walks the columns in the key set's iteration order, so header
                        // cells and data cells line up by position.
                        XWPFTableCell headerCell = table.getRow(0).getCell(colIdx);
                        headerCell.setText(col);
                        
                        // 设置表头样式（加粗、居中）
                        List<XWPFParagraph> headerParas = headerCell.getParagraphs();
                        if (!headerParas.isEmpty()) {
                            // Centred alignment goes on the header cell's first paragraph, and
                            // bold size 11 goes on its first run; a run is created if setText left
                            // none.
                            XWPFParagraph headerPara = headerParas.get(0);
                            headerPara.setAlignment(ParagraphAlignment.CENTER);
                            // 表头文本所在的 run
                            XWPFRun headerRun = headerPara.getRuns().isEmpty()
                                ? headerPara.createRun() : headerPara.getRuns().get(0);
                            headerRun.setBold(true);
                            headerRun.setFontSize(11);
                        }
                        colIdx++;
                    }

                    // 填充数据（从第二行开始）
                    for (int rowIdx = 0; rowIdx < tableData.size(); rowIdx++) {
                        Map<String, Object> rowData = tableData.get(rowIdx);
                        colIdx = 0;
                        for (String col : columns) {
                            // Data row rowIdx lands in table row rowIdx + 1 because row 0 holds
                            // the header, and null values become empty cells; two items with keys
                            // name and qty fill rows 1 and 2 under headers name and qty.
                            XWPFTableCell cell = table.getRow(rowIdx + 1).getCell(colIdx);
                            Object cellValue = rowData.get(col);
                            cell.setText(cellValue != null ? cellValue.toString() : "");
                            
                            colIdx++;
                        }
                    }
                    
                    // 在可修改的文档 body 中查找并删除包含变量的段落
                    // 通过遍历 body elements 找到目标段落
                    int paraPos = -1;
                    // The placeholder paragraph is found among the body elements by identity and
                    // removed; the snapshot list is not updated, which is why it is rebuilt for
                    // each key.
                    for (int j = 0; j < document.getBodyElements().size(); j++) {
                        IBodyElement element = document.getBodyElements().get(j);
                        if (element instanceof XWPFParagraph p && p == para) {
                            paraPos = j;
                            break;
                        }
                    }
                    
                    if (paraPos >= 0) {
                        document.removeBodyElement(paraPos);
                    }
                    
                    // 同时清理表格中残留的该变量占位符
                    cleanTablePlaceholders(document, varName, variableFormat);
                    
                    log.info("动态创建表格: {}, 行数: {}",
                            varName, tableData.size());
                    // Only one table is created per key, at the match nearest the end of the
                    // document.
                    break;
                }
            }
        }
    }
    
    /**
     * 清理表格中的占位符
     */
    private void cleanTablePlaceholders(XWPFDocument document, String varName, String variableFormat) {
        // Builds a pattern for this one name with Pattern.quote, so its string form can be fed
        // back to replaceAll and still match the name literally.
        Pattern[] patterns = new Pattern[] { getVariablePattern(variableFormat, varName) };
        
        for (XWPFTable table : document.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph para : cell.getParagraphs()) {
                        String text = para.getText();
                        if (text == null || text.isEmpty()) {
                            continue;
                        }
                        
                        String newText = text;
                        for (Pattern p : patterns) {
                            newText = newText.replaceAll(p.pattern(), "");
                        }
                        
                        // Leftover non-blank text is rewritten through updateParagraphText, while
                        // a paragraph that is blank after removal loses all its runs; this also
                        // happens to cells that were whitespace-only before any placeholder was
                        // removed.
                        if (!text.equals(newText) && !newText.trim().isEmpty()) {
                            // 如果清理后段落还有文本，保留它们
                            updateParagraphText(para, newText);
                        } else if (newText.trim().isEmpty()) {
                            // 如果段落清理后为空，删除所有 runs
                            List<XWPFRun> runs = para.getRuns();
                            // Runs are removed from the last index down so the remaining indexes
                            // stay valid.
                            for (int i = runs.size() - 1; i >= 0; i--) {
                                para.removeRun(i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新段落文本 - 保持格式（字体、颜色、下滑线等）
     * 
     * 步骤：
     * 1. 保存第一个 run 的格式属性
     * 2. 删除所有旧的 runs
     * 3. 创建新的 run 并复制格式属性
     */
    private void updateParagraphText(XWPFParagraph paragraph, String newText) {
        if (paragraph == null) {
            return;
        }

        List<XWPFRun> runs = paragraph.getRuns();
        // With no runs there is no formatting to copy, so a plain run is added unless the new text
        // is null or empty.
        if (runs.isEmpty()) {
            // 如果没有 runs，创建一个新的
            if (newText != null && !newText.isEmpty()) {
                XWPFRun run = paragraph.createRun();
                run.setText(newText);
            }
            return;
        }

        // 1. 保存第一个 run 的所有格式属性
        XWPFRun firstRun = runs.get(0);
        // Only the first run's character formatting survives; styling on later runs, such as one
        // bold word mid-sentence, is lost when everything becomes one run.
        boolean bold = firstRun.isBold();
        boolean italic = firstRun.isItalic();
        boolean strike = firstRun.isStrikeThrough();
        UnderlinePatterns underline = firstRun.getUnderline();
        Double fontSize = firstRun.getFontSizeAsDouble();
        String fontFamily = firstRun.getFontFamily();
        String color = firstRun.getColor();
        boolean smallCaps = firstRun.isSmallCaps();
        boolean caps = firstRun.isCapitalized();
        int characterSpacing = firstRun.getCharacterSpacing();
        int kerning = firstRun.getKerning();

        // 2. 删除所有旧的 runs
        while (paragraph.getRuns().size() > 0) {
            paragraph.removeRun(0);
        }

        // 3. 创建新的 run 并复制所有格式属性
        if (newText != null && !newText.isEmpty()) {
            XWPFRun newRun = paragraph.createRun();
            newRun.setText(newText);

            // 复制所有格式属性
            newRun.setBold(bold);
            newRun.setItalic(italic);
            newRun.setStrikeThrough(strike);
            
            // Underline, size, font, colour, spacing and kerning are copied only when set on the
            // first run; a null font size means no size was set directly on that run, so none is
            // set on the new one.
            if (underline != null && underline != UnderlinePatterns.NONE) {
                newRun.setUnderline(underline);
            }
            
            if (fontSize != null) {
                newRun.setFontSize(fontSize);
            }
            
            if (fontFamily != null && !fontFamily.isEmpty()) {
                newRun.setFontFamily(fontFamily);
            }
            
            // 复制字体颜色
            if (color != null && !color.isEmpty()) {
                newRun.setColor(color);
            }
            
            newRun.setSmallCaps(smallCaps);
            newRun.setCapitalized(caps);
            
            if (characterSpacing != 0) {
                newRun.setCharacterSpacing(characterSpacing);
            }
            
            if (kerning != 0) {
                newRun.setKerning(kerning);
            }
        }
    }

    /**
     * Strips a trailing .docx or .doc from the template name, then replaces or extends it
     * according to namingRule. For contract.docx with rule column, nameColumn id, an id value of
     * Order 42 and prefix A, the name passed on is A_Order_42; with rule sequence it is A_1.
     */
    private String generateOutputName(String originalName, Map<String, Object> dataMap, TemplateConfig config) {
        String baseName = originalName.replaceAll("\\.(docx|doc)$", "");
        String namingRule = config.getNamingRule() == null ? "column" : config.getNamingRule();
        String prefix = sanitizeFilePart(config.getCustomPrefix());
        String nameColumn = config.getNameColumn() == null ? "" : config.getNameColumn().trim();

        String candidate = baseName;
        if ("column".equals(namingRule)) {
            if (dataMap != null && !nameColumn.isEmpty()) {
                Object value = dataMap.get(nameColumn);
                if (value != null && !value.toString().trim().isEmpty()) {
                    candidate = sanitizeFilePart(value.toString());
                }
            }
        } else if ("sequence".equals(namingRule)) {
            candidate = "1";
        } else if ("custom".equals(namingRule) && !prefix.isEmpty()) {
            candidate = prefix;
        }

        if (!prefix.isEmpty() && !"custom".equals(namingRule)) {
            candidate = prefix + "_" + candidate;
        }

        return FileUtils.generateOutputFileName(candidate, "", ".docx");
    }

    /**
     * Returns empty for null. After trimming, each run of backslash, slash, colon, asterisk,
     * question mark, quote, angle brackets or pipe becomes one underscore, and then each run of
     * whitespace does too, so Q4: sales becomes Q4__sales.
     */
    private String sanitizeFilePart(String value) {
        if (value == null) {
            return "";
        }
        String sanitized = value.trim().replaceAll("[\\\\/:*?\"<>|]+", "_");
        return sanitized.replaceAll("\\s+", "_");
    }

    /**
     * Trims and lower-cases with Locale.ROOT so the result does not depend on the default locale;
     * Dollar gives dollar, and anything unrecognised gives braces.
     */
    private String normalizeVariableFormat(String variableFormat) {
        if (variableFormat == null || variableFormat.isBlank()) {
            return "braces";
        }
        String normalized = variableFormat.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "braces", "dollar", "square" -> normalized;
            default -> "braces";
        };
    }

    /**
     * Generic form that captures any name in group 1; replacement and counting use it.
     */
    private Pattern getVariablePattern(String variableFormat) {
        return getVariablePattern(variableFormat, null);
    }

    /**
     * With a name, the name is quoted and there is no capture group, so group 1 exists only in the
     * generic form. The generic braces and dollar forms end the name at the first closing brace,
     * and square ends it at the first closing bracket, so {{a}} captures a.
     */
    private Pattern getVariablePattern(String variableFormat, String varName) {
        String escaped = varName == null ? "([^}]+)" : Pattern.quote(varName);
        return switch (normalizeVariableFormat(variableFormat)) {
            case "dollar" -> Pattern.compile("\\$\\{" + escaped + "\\}");
            case "square" -> Pattern.compile("\\[" + (varName == null ? "([^\\]]+)" : escaped) + "\\]");
            case "braces" -> Pattern.compile("\\{\\{" + escaped + "\\}\\}");
            default -> Pattern.compile("\\{\\{" + escaped + "\\}\\}");
        };
    }

    /**
     * Returns the input unchanged for null input or a null or empty map.
     */
    private String replaceVariables(String input, Map<String, Object> dataMap, String variableFormat) {
        if (input == null || dataMap == null || dataMap.isEmpty()) {
            return input;
        }

        Pattern pattern = getVariablePattern(variableFormat);
        Matcher matcher = pattern.matcher(input);
        StringBuffer buffer = new StringBuffer();
        boolean found = false;
        // A placeholder whose name has no value is skipped without appendReplacement, so the next
        // append or appendTail copies it through literally; with a=1, {{a}} and {{b}} becomes 1
        // and {{b}}.
        while (matcher.find()) {
            String varName = matcher.group(1);
            Object value = dataMap.get(varName);
            if (value == null) {
                continue;
            }
            found = true;
            // quoteReplacement keeps dollar signs and backslashes in values literal instead of
            // reading them as group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(value.toString()));
        }
        // When nothing was replaced the input comes back as is, so callers see equal text and skip
        // rewriting the paragraph.
        if (!found) {
            return input;
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * True when the exact placeholder for this one name appears anywhere in the text.
     */
    private boolean containsVariable(String input, String varName, String variableFormat) {
        return getVariablePattern(variableFormat, varName).matcher(input).find();
    }

    /**
     * Counts every placeholder in the given format, whether or not dataMap holds a value for it.
     */
    private int countVariableMatches(String input, String variableFormat) {
        if (input == null || input.isEmpty()) {
            return 0;
        }
        Pattern pattern = getVariablePattern(variableFormat);
        Matcher matcher = pattern.matcher(input);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
