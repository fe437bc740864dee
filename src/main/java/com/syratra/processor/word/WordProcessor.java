/*
 * Runs find-and-replace, delete or highlight over a .docx file with Apache POI and saves the
 * result as a new, uniquely named file, leaving the input file unchanged. The file entry point can
 * first back up the input, then loads the document and walks the chosen scopes: body paragraphs,
 * table cells, text boxes, headers and footers. Each paragraph goes through one routine that
 * builds a regex from the configured match type, matches it against the joined run text and writes
 * the changes back into the existing runs. Per-paragraph match counts are summed and, when asked
 * for, kept as log entries that are exported to an Excel sheet beside the output.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Word文档处理核心类
 * 负责执行查找、替换、删除等操作
 */
@Component
@Slf4j
public class WordProcessor {

    /**
     * WordprocessingML namespace, used to find the w:p paragraph elements inside text box content
     * handled as plain DOM.
     */
    private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * Default output directory from the app.output-dir property, used only when the config gives
     * no non-blank outputDir; a relative value resolves against the process working directory.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * Directory for backup copies, created on demand by createBackup.
     */
    @Value("${app.backup-dir:backups}")
    private String backupDir;

    // 匹配类型
    public static final String MATCH_TYPE_EXACT = "exact";      // 精准匹配
    /**
     * Match types are compared with switch on the exact string, so a null or unrecognised value
     * falls through to exact matching in buildPattern.
     */
    public static final String MATCH_TYPE_REGEX = "regex";      // 正则匹配
    public static final String MATCH_TYPE_FUZZY = "fuzzy";      // 模糊匹配
    public static final String MATCH_TYPE_WILDCARD = "wildcard"; // 通配符匹配

    // 搜索范围
    public static final String SCOPE_BODY = "body";         // 正文
    /**
     * Scope values are checked with List.contains on the config's searchScope, so they must match
     * these strings exactly, case included.
     */
    public static final String SCOPE_HEADER = "header";     // 页眉
    public static final String SCOPE_FOOTER = "footer";     // 页脚
    public static final String SCOPE_FOOTNOTES = "footnotes"; // 脚注
    public static final String SCOPE_ENDNOTES = "endnotes";   // 尾注
    public static final String SCOPE_COMMENTS = "comments";   // 批注
    public static final String SCOPE_TABLE = "table";       // 表格
    public static final String SCOPE_TEXTBOX = "textbox";   // 文本框

    // 操作类型
    public static final String ACTION_REPLACE = "replace";
    /**
     * Any other action string still counts matches but leaves the paragraph unchanged, because
     * processParagraph only writes for replace, delete and highlight.
     */
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_HIGHLIGHT = "highlight";

    /**
     * 处理Word文档 - 主入口
     */
    public ProcessResult processDocument(File inputFile, ProcessConfig config) throws IOException {
        // The second log call reads searchScope and action through the config, so a null config
        // fails here before any file work.
        log.info("开始处理文档: {}", inputFile.getName());
        log.info("处理配置: matchType={}, caseSensitive={}, wholeWord={}, searchScope={}, action={}",
                config.getMatchType(), config.isCaseSensitive(), config.isWholeWord(),
                config.getSearchScope(), config.getAction());

        // A blank config outputDir is treated as absent, e.g. "  " falls back to the injected
        // outputDir.
        String targetOutputDir = config.getOutputDir() != null && !config.getOutputDir().isBlank()
            ? config.getOutputDir() : outputDir;
        // The output directory (and the backup, below) are created before the document is parsed,
        // so they exist even if processing later fails.
        Files.createDirectories(Path.of(targetOutputDir));

        // 备份
        File backupFile = null;
        // The backup is copied from the untouched input file before loading, so it holds the
        // original bytes.
        if (config.isCreateBackup()) {
            backupFile = createBackup(inputFile);
            log.info("已创建备份: {}", backupFile.getName());
        }

        // One entry is added per paragraph that had at least one match, not per match.
        List<ProcessLogEntry> logEntries = new ArrayList<>();

        // 加载文档
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // Passing the file name and list makes the private overload record log entries; the
            // public two-argument overload passes nulls and records none.
            int totalMatchCount = processDocument(document, config, inputFile.getName(), logEntries);

            // 保存文档
            String outputFileName = FileUtils.resolveUniqueOutputFileName(Path.of(targetOutputDir),
                inputFile.getName(), "", ".docx");
            // The name comes from FileUtils.resolveUniqueOutputFileName over the target directory,
            // so an existing output is not overwritten by this name choice.
            File outputFile = new File(targetOutputDir, outputFileName);

            // The document is written while the input stream is still open, since both belong to
            // the enclosing try-with-resources.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                document.write(fos);
            }

            log.info("文档处理完成，匹配次数: {}，输出文件: {}", totalMatchCount, outputFile.getAbsolutePath());

            // 构建结果
            ProcessResult result = new ProcessResult();
            result.setSuccess(true);
            result.setMatchCount(totalMatchCount);
            result.setOutputPath(outputFile.getAbsolutePath());
            result.setOutputName(outputFile.getName());
            if (backupFile != null) {
                result.setBackupPath(backupFile.getAbsolutePath());
                result.setBackupName(backupFile.getName());
            }

            // 导出日志
            if (config.isExportLog() && !logEntries.isEmpty()) {
                // The log workbook gets its own unique name in the same directory, with an .xlsx
                // extension.
                String logFileName = FileUtils.resolveUniqueOutputFileName(Path.of(targetOutputDir),
                        inputFile.getName(), "", ".xlsx");
                File logFile = new File(targetOutputDir, logFileName);
                exportLogExcel(logEntries, logFile);
                result.setLogPath(logFile.getAbsolutePath());
                result.setLogName(logFile.getName());
            }

            // noMatch is the only signal of zero hits; success is still true and an output file is
            // still written.
            result.setNoMatch(totalMatchCount == 0);
            return result;

        } catch (Exception e) {
            // Every failure inside the block, including the IllegalArgumentException from an
            // invalid pattern, is logged and rethrown as an IOException that keeps the cause.
            log.error("文档处理失败", e);
            throw new IOException("文档处理失败: " + e.getMessage(), e);
        }
    }

    /**
     * 处理文档
     */
    public int processDocument(XWPFDocument document, ProcessConfig config) {
        // Works on an already loaded document in memory; the caller owns saving it, and no log
        // entries are collected.
        return processDocument(document, config, null, null);
    }

    /**
     * 处理文档（带日志收集）
     */
    private int processDocument(XWPFDocument document, ProcessConfig config,
                               String fileName, List<ProcessLogEntry> logEntries) {
        // Scopes run in a fixed order: body, tables, text boxes, headers, footers, and each adds
        // its per-paragraph counts to this total.
        int totalMatchCount = 0;

        // 1. 处理正文段落
        if (config.getSearchScope().contains(SCOPE_BODY)) {
            // getParagraphs returns only top-level body paragraphs; paragraphs inside tables are
            // reached only through the table scope below.
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (XWPFParagraph paragraph : paragraphs) {
                int count = processParagraph(paragraph, config);
                if (count > 0) {
                    totalMatchCount += count;
                    if (logEntries != null && fileName != null) {
                            logEntries.add(new ProcessLogEntry(fileName, SCOPE_BODY,
                                config.getMatchType(), config.getSearchText(), config.getReplaceText(),
                                    config.getAction(), count, new Date()));
                    }
                }
            }
        }

        // 2. 处理表格
        if (config.getSearchScope().contains(SCOPE_TABLE)) {
            // Every paragraph of every cell of each top-level table is processed the same way as a
            // body paragraph and logged under the table scope.
            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            int count = processParagraph(paragraph, config);
                            if (count > 0) {
                                totalMatchCount += count;
                                if (logEntries != null && fileName != null) {
                                    logEntries.add(new ProcessLogEntry(fileName, SCOPE_TABLE,
                                        config.getMatchType(), config.getSearchText(), config.getReplaceText(),
                                        config.getAction(), count, new Date()));
                                }
                            }
                        }
                    }
                }
            }
        }

        // 2.1 处理文本框（DrawingML / VML 中的 w:txbxContent），修改写回文档
        if (config.getSearchScope().contains(SCOPE_TEXTBOX)) {
            // TextboxXmlSupport is given a callback that processes one w:txbxContent element at a
            // time; the count it returns is added to the total.
            totalMatchCount += TextboxXmlSupport.processTextBoxes(document,
                txbxContent -> processTextBoxParagraphs(txbxContent, document, config, fileName, logEntries));
        }

        // 3. 处理页眉
        if (config.getSearchScope().contains(SCOPE_HEADER)) {
            // Each header part in the document's header list is processed paragraph by paragraph.
            for (XWPFHeader header : document.getHeaderList()) {
                for (XWPFParagraph paragraph : header.getParagraphs()) {
                    int count = processParagraph(paragraph, config);
                    if (count > 0) {
                        totalMatchCount += count;
                        if (logEntries != null && fileName != null) {
                                    logEntries.add(new ProcessLogEntry(fileName, SCOPE_HEADER,
                                        config.getMatchType(), config.getSearchText(), config.getReplaceText(),
                                        config.getAction(), count, new Date()));
                        }
                    }
                }
            }
        }

        // 4. 处理页脚
        if (config.getSearchScope().contains(SCOPE_FOOTER)) {
            // Footers follow the same steps as headers and are logged under the footer scope.
            for (XWPFFooter footer : document.getFooterList()) {
                for (XWPFParagraph paragraph : footer.getParagraphs()) {
                    int count = processParagraph(paragraph, config);
                    if (count > 0) {
                        totalMatchCount += count;
                        if (logEntries != null && fileName != null) {
                                    logEntries.add(new ProcessLogEntry(fileName, SCOPE_FOOTER,
                                        config.getMatchType(), config.getSearchText(), config.getReplaceText(),
                                        config.getAction(), count, new Date()));
                        }
                    }
                }
            }
        }

        // The sum counts matches that passed the whole-word check, across all enabled scopes.
        return totalMatchCount;
    }

    /**
     * 处理单个段落
     */
    private int processParagraph(XWPFParagraph paragraph, ProcessConfig config) {
        // Applies the action to one paragraph and returns how many matches were counted; every
        // scope, text boxes included, goes through here.
        int count = 0;
        String text = paragraph.getText();

        if (text == null || text.isEmpty()) {
            return 0;
        }

        // 查找内容为空时不处理
        if (config.getSearchText() == null || config.getSearchText().isEmpty()) {
            return 0;
        }

        // Matching runs over the runs' first text elements (getText(0)), not over
        // paragraph.getText(), so offsets line up with what the write-back code can edit.
        List<XWPFRun> runs = paragraph.getRuns();

        String searchText = config.getSearchText();
        // A null replaceText becomes "", so replace with no replacement text removes matches like
        // delete does.
        String replaceText = config.getReplaceText() != null ? config.getReplaceText() : "";

        // The pattern is rebuilt for each paragraph; an invalid regex throws here the first time a
        // non-empty paragraph is reached.
        Pattern pattern = buildPattern(searchText, config);
        if (pattern == null) {
            return 0;
        }

        // 构建完整文本及每个run的起始偏移
        StringBuilder fullTextBuilder = new StringBuilder();
        // Entry i is the length of the joined text before run i; runs "ab", null, "cd" give
        // offsets 0, 2, 2 and fullText "abcd".
        List<Integer> runStartOffsets = new ArrayList<>();
        for (XWPFRun run : runs) {
            runStartOffsets.add(fullTextBuilder.length());
            String runText = run.getText(0);
            if (runText != null) {
                fullTextBuilder.append(runText);
            }
        }
        String fullText = fullTextBuilder.toString();

        // 匹配所有出现位置
        Matcher matcher = pattern.matcher(fullText);
        // sb collects the rewritten text through appendReplacement; it is only used for replace
        // and delete.
        StringBuffer sb = new StringBuffer();
        List<int[]> replacedMatches = new ArrayList<>();
        // Whole-word filtering applies only when asked for and the search text is suited to it,
        // see shouldEnforceWholeWord.
        boolean enforceWholeWord = config.isWholeWord() && shouldEnforceWholeWord(searchText);
        // Matches are found left to right without overlap, so "aa" in "aaa" is found once, at 0 to
        // 2.
        while (matcher.find()) {
            boolean shouldReplaceOrDelete = ACTION_REPLACE.equals(config.getAction()) || ACTION_DELETE.equals(config.getAction());
            if (enforceWholeWord) {
                boolean isWord = false;
                int start = matcher.start();
                int end = matcher.end();
                // A match is a whole word when the character before and the one after are not
                // letters or digits, or are the text's edges; in "cat catalog", "cat" counts at 0
                // but not at 4.
                if ((start == 0 || !Character.isLetterOrDigit(fullText.charAt(start - 1)))
                    && (end == fullText.length() || !Character.isLetterOrDigit(fullText.charAt(end)))) {
                    isWord = true;
                }
                if (isWord) {
                    count++;
                    replacedMatches.add(new int[]{matcher.start(), matcher.end()});
                    if (ACTION_REPLACE.equals(config.getAction())) {
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(replaceText));
                    } else if (ACTION_DELETE.equals(config.getAction())) {
                        matcher.appendReplacement(sb, "");
                    }
                } else if (shouldReplaceOrDelete) {
                    // A match rejected as a non-word is appended as its own text, so replace and
                    // delete leave it in place.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
                }
            } else {
                count++;
                replacedMatches.add(new int[]{matcher.start(), matcher.end()});
                if (ACTION_REPLACE.equals(config.getAction())) {
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(replaceText));
                } else if (ACTION_DELETE.equals(config.getAction())) {
                    matcher.appendReplacement(sb, "");
                } else if (shouldReplaceOrDelete) {
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
                }
            }
        }

        // Nothing is written unless at least one match was counted; appendTail then adds the text
        // after the last match.
        if (count > 0) {
            if (ACTION_REPLACE.equals(config.getAction()) || ACTION_DELETE.equals(config.getAction())) {
                matcher.appendTail(sb);
                if (!runs.isEmpty()) {
                    // For delete, "" is passed as the replacement so the run-level rewrite removes
                    // the matched text.
                    updateParagraphRunsText(paragraph, runs, runStartOffsets, sb.toString(), replacedMatches,
                        ACTION_REPLACE.equals(config.getAction()) ? replaceText : "");
                } else {
                    // With no runs the paragraph is rebuilt as one plain run holding the new text.
                    updateParagraphText(paragraph, sb.toString());
                }
            } else if (ACTION_HIGHLIGHT.equals(config.getAction())) {
                // 高亮操作需要特殊处理
                highlightParagraph(paragraph, fullText, pattern, config);
            }
        }

        return count;
    }

    /**
     * 构建正则表达式模式
     */
    private Pattern buildPattern(String searchText, ProcessConfig config) {
        // A null match type is treated as exact; every branch applies CASE_INSENSITIVE unless
        // caseSensitive is set.
        String matchType = config.getMatchType() != null ? config.getMatchType() : MATCH_TYPE_EXACT;

        try {
            switch (matchType) {
                case MATCH_TYPE_REGEX:
                    // 正则匹配 - 直接使用
                    int flags = config.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
                    // The search text is used as a regex as is, so its groups and anchors apply; a
                    // replacement text is still inserted literally.
                    return Pattern.compile(searchText, flags);

                case MATCH_TYPE_WILDCARD:
                    // 通配符：* 匹配任意字符，? 匹配单个字符
                    // 转换为正则：* -> .*，? -> .
                    String regex = wildcardToRegex(searchText);
                    flags = config.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
                    // "a*b?.txt" becomes "(?s)a.*b.\.txt"; the star is greedy and, with the (?s)
                    // flag, also spans line breaks.
                    return Pattern.compile(regex, flags);

                case MATCH_TYPE_FUZZY:
                    // 模糊匹配：按顺序出现各字符，字符之间允许任意内容
                    String fuzzyRegex = buildFuzzyRegex(searchText);
                    flags = config.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
                    // "abc" becomes \Qa\E.*\Qb\E.*\Qc\E; without DOTALL the gaps stay within a
                    // line, and the greedy gaps make "ac" in "abcac" match the whole "abcac".
                    return Pattern.compile(fuzzyRegex, flags);

                case MATCH_TYPE_EXACT:
                default:
                    // 精准匹配：转义特殊字符
                    // 如果需要全词匹配，逻辑在更高层或特殊处理，这里保持基础模式
                    String escaped = Pattern.quote(searchText);
                    flags = config.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
                    // Pattern.quote makes every character literal, so "a.b" matches only the text
                    // "a.b".
                    return Pattern.compile(escaped, flags);
            }
        } catch (Exception e) {
            log.error("正则表达式构建失败: {}", searchText, e);
            // Syntax errors come back as IllegalArgumentException, which the file entry point
            // turns into an IOException.
            throw new IllegalArgumentException("Invalid match expression: " + e.getMessage(), e);
        }
    }

    /**
     * Returns false for blank text, for text holding any Han, Hiragana, Katakana or Hangul
     * character, and for text without a letter, digit or underscore; e.g. "foo" gives true, "--"
     * and "中文" give false.
     */
    private boolean shouldEnforceWholeWord(String searchText) {
        if (searchText == null || searchText.isBlank()) {
            return false;
        }
        for (int i = 0; i < searchText.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(searchText.charAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return false;
            }
        }
        // The underscore passes this test, but the boundary check in processParagraph treats '_'
        // as a separator since it is not a letter or digit.
        return searchText.chars().anyMatch(ch -> Character.isLetterOrDigit(ch) || ch == '_');
    }

    /**
     * An empty input gives "", which compiles to a pattern matching the empty string;
     * processParagraph never gets that far, since it returns early on empty search text.
     */
    private String buildFuzzyRegex(String searchText) {
        if (searchText == null || searchText.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        char[] chars = searchText.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // 逐字符转义，并在字符之间插入 .*
            sb.append(Pattern.quote(String.valueOf(c)));
            if (i < chars.length - 1) {
                sb.append(".*");
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the regex metacharacters listed below with a backslash and maps '*' to ".*" and '?'
     * to "."; every other character is copied as is.
     */
    private String wildcardToRegex(String wildcard) {
        StringBuilder sb = new StringBuilder();
        // 让 . 也能匹配换行符
        sb.append("(?s)");
        // Characters such as '-' or ',' are copied unescaped, since outside a character class they
        // are literal in a regex.
        for (char c : wildcard.toCharArray()) {
            switch (c) {
                case '*':
                    sb.append(".*");
                    break;
                case '?':
                    sb.append(".");
                    break;
                case '.':
                case '^':
                case '$':
                case '+':
                case '(':
                case ')':
                case '[':
                case ']':
                case '{':
                case '}':
                case '\\':
                case '|':
                    sb.append('\\').append(c);
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 更新段落文本（移除所有run，并用新文本创建一个run）
     */
    private void updateParagraphText(XWPFParagraph paragraph, String newText) {
        // 移除所有现有run
        while (paragraph.getRuns().size() > 0) {
            // Removing index 0 until the list is empty drops every run together with its
            // formatting.
            paragraph.removeRun(0);
        }

        // 创建一个新的run
        if (newText != null && !newText.isEmpty()) {
            // No run is created for an empty result, so the paragraph ends up with no runs.
            XWPFRun run = paragraph.createRun();
            run.setText(newText);
        }
    }

    /**
     * 更新段落文本：长度不变时按run切分替换结果，否则逐个匹配修改所在的run
     */
    private void updateParagraphRunsText(XWPFParagraph paragraph, List<XWPFRun> runs,
                                         List<Integer> runStartOffsets, String newText,
                                         List<int[]> matches, String replacement) {
        // Keeps the runs and their formatting, and changes only the text of each run's first text
        // element.
        if (runs.isEmpty()) {
            updateParagraphText(paragraph, newText);
            return;
        }

        // This total equals the length of the fullText that the matches were found in.
        int oldTotalLength = 0;
        for (XWPFRun run : runs) {
            String runText = run.getText(0);
            if (runText != null) {
                oldTotalLength += runText.length();
            }
        }

        if (newText == null) {
            newText = "";
        }

        // Equal lengths let the new text be cut at the old run offsets: runs "ab","cd" with "bc"
        // replaced by "XY" give "aXYd", so the runs become "aX" and "Yd".
        if (newText.length() == oldTotalLength) {
            for (int i = 0; i < runs.size(); i++) {
                XWPFRun run = runs.get(i);
                int start = runStartOffsets.get(i);
                int end = (i + 1 < runStartOffsets.size()) ? runStartOffsets.get(i + 1) : oldTotalLength;
                // Math.min stops the last slice from running past the new text; an empty slice
                // clears that run.
                String updated = newText.substring(start, Math.min(end, newText.length()));
                run.setText(updated, 0);
            }
            return;
        }

        // 文本长度变化时从后往前逐个匹配修改：匹配起点所在的run写入替换文本，匹配覆盖的其余文字从各自的run中去掉；
        // run 本身（格式、图片、制表符、域）全部保留
        for (int m = matches.size() - 1; m >= 0; m--) {
            int start = matches.get(m)[0];
            int end = matches.get(m)[1];
            for (int i = runs.size() - 1; i >= 0; i--) {
                String runText = runs.get(i).getText(0);
                int runStart = runStartOffsets.get(i);
                // Skips runs that end at or before the match start and runs that start after it at
                // or beyond its end; the rest hold part of the match.
                if (runText == null || runStart + runText.length() <= start || runStart > start && runStart >= end) {
                    continue;
                }
                int to = Math.min(end - runStart, runText.length());
                if (runStart <= start) {
                    // The run holding the match start keeps its prefix, gets the replacement and
                    // keeps its text after the match: runs "Hello ","wor","ld" with "world"
                    // replaced by "X" end as "Hello ","X","".
                    runs.get(i).setText(runText.substring(0, start - runStart) + replacement + runText.substring(to), 0);
                    break;
                }
                // A later run covered by the match loses its covered prefix; in that example "ld"
                // becomes "" while the run itself stays.
                runs.get(i).setText(runText.substring(to), 0);
            }
        }
    }

    /**
     * 高亮段落中的匹配文本
     */
    private void highlightParagraph(XWPFParagraph paragraph, String text, Pattern pattern, ProcessConfig config) {
        // text 与查找相同，是各 run 文本的拼接
        if (text.isEmpty()) {
            return;
        }

        // Matching runs again on the same joined text and pattern as processParagraph, so the
        // positions agree with its count.
        Matcher matcher = pattern.matcher(text);
        List<int[]> matches = new ArrayList<>();
        // The same whole-word rule as in processParagraph is applied through isWholeWordMatch.
        boolean enforceWholeWord = config.isWholeWord() && shouldEnforceWholeWord(config.getSearchText());

        while (matcher.find()) {
            if (enforceWholeWord && !isWholeWordMatch(text, matcher.start(), matcher.end())) {
                continue;
            }
            matches.add(new int[]{matcher.start(), matcher.end()});
        }

        if (matches.isEmpty()) {
            return;
        }

        // Falls back to yellow FFFF00 when the configured colour cannot be read.
        String fillColor = normalizeHexColor(config.getHighlightColor(), "FFFF00");

        // 在匹配边界处拆分 run（拆出的 run 复制原格式），只给匹配部分加底纹；其余内容、格式和图片保持不变
        for (int m = matches.size() - 1; m >= 0; m--) {
            // Splitting does not change the joined text, so every match offset stays valid while
            // runs are split.
            int start = matches.get(m)[0];
            int end = matches.get(m)[1];
            int runStart = 0;
            // A copy of the run list is walked because runs are inserted while the loop runs; the
            // inserted runs are not visited by this pass.
            for (XWPFRun run : new ArrayList<>(paragraph.getRuns())) {
                String runText = run.getText(0) == null ? "" : run.getText(0);
                // from and to are the match bounds inside this run; from >= to means the run lies
                // outside the match.
                int from = Math.max(start - runStart, 0);
                int to = Math.min(end - runStart, runText.length());
                runStart += runText.length();
                if (from >= to) {
                    continue;
                }
                // The run's current index is looked up each time, since earlier splits move it.
                int pos = paragraph.getRuns().indexOf(run);
                if (to < runText.length()) {
                    // Text after the match goes to a new run right after this one, with the same
                    // formatting.
                    copyRunFormat(run, paragraph.insertNewRun(pos + 1)).setText(runText.substring(to));
                }
                // With a prefix, the matched text goes to a new formatted run placed before the
                // tail run; e.g. run "foobar" with match 3 to 6 becomes "foo" plus a shaded "bar".
                XWPFRun highlightRun = from > 0 ? copyRunFormat(run, paragraph.insertNewRun(pos + 1)) : run;
                highlightRun.setText(runText.substring(from, to), 0);
                if (from > 0) {
                    run.setText(runText.substring(0, from), 0);
                }
                // The shading is set on the matched part only; the prefix and tail runs keep their
                // formatting unshaded.
                applyRunShading(highlightRun, fillColor);
            }
        }
    }

    /**
     * Gives the target run the source's run properties when the source has any, and returns the
     * target so calls can be chained.
     */
    private static XWPFRun copyRunFormat(XWPFRun source, XWPFRun target) {
        if (source.getCTR().isSetRPr()) {
            target.getCTR().setRPr(source.getCTR().getRPr());
        }
        return target;
    }

    /**
     * Same boundary rule as the inline check in processParagraph: a letter or digit on either side
     * rejects the match.
     */
    private boolean isWholeWordMatch(String text, int start, int end) {
        boolean leftBoundary = start == 0 || !Character.isLetterOrDigit(text.charAt(start - 1));
        boolean rightBoundary = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
        return leftBoundary && rightBoundary;
    }

    /**
     * Sets a clear-pattern shading with auto colour and the given hex fill on the run properties,
     * creating them if the run has none.
     */
    static void applyRunShading(XWPFRun run, String fillColor) {
        CTRPr rPr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
        CTShd shading = rPr.addNewShd();
        shading.setVal(STShd.CLEAR);
        shading.setColor("auto");
        shading.setFill(fillColor);
    }

    /**
     * Accepts "#RRGGBB", "#RGB" or "rgb(r,g,b)" forms; anything else, such as a bare "FFFF00"
     * without '#', returns the fallback.
     */
    private String normalizeHexColor(String color, String fallback) {
        if (color == null || color.isBlank()) {
            return fallback;
        }
        String trimmed = color.trim();
        if (trimmed.startsWith("#")) {
            String hex = trimmed.substring(1);
            if (hex.length() == 3) {
                // Short form doubles each digit: "#fa0" becomes "ffaa00", returned as "FFAA00".
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }
            if (hex.matches("(?i)[0-9a-f]{6}")) {
                return hex.toUpperCase(Locale.ROOT);
            }
        }
        // Only the first three comma-separated values are used and each is clamped: "rgb(300, 0,
        // 12)" gives "FF000C", and "rgba(1,2,3,0.5)" gives "010203".
        if (trimmed.toLowerCase(Locale.ROOT).startsWith("rgb")) {
            int start = trimmed.indexOf('(');
            int end = trimmed.indexOf(')');
            if (start >= 0 && end > start) {
                String[] parts = trimmed.substring(start + 1, end).split(",");
                if (parts.length >= 3) {
                    try {
                        int r = clampColor(Integer.parseInt(parts[0].trim()));
                        int g = clampColor(Integer.parseInt(parts[1].trim()));
                        int b = clampColor(Integer.parseInt(parts[2].trim()));
                        return String.format("%02X%02X%02X", r, g, b);
                    } catch (NumberFormatException ignored) {
                        return fallback;
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Limits a channel to 0 to 255 so the two-digit hex format always fits.
     */
    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * 创建备份文件
     */
    private File createBackup(File inputFile) throws IOException {
        // The backup directory comes from the app.backup-dir property and is created if missing.
        Files.createDirectories(Path.of(backupDir));

        // The timestamp goes before the last extension: "a.b.docx" becomes
        // "a.b_backup_<millis>.docx", and a name without a dot just gets the suffix.
        String backupName = inputFile.getName().replaceFirst("(\\.[^.]*)?$",
                "_backup_" + System.currentTimeMillis() + "$1");
        File backupFile = new File(backupDir, backupName);

        // Files.copy without options fails if the backup name already exists.
        Files.copy(inputFile.toPath(), backupFile.toPath());
        return backupFile;
    }

    /**
     * 导出日志Excel
     */
    private void exportLogExcel(List<ProcessLogEntry> entries, File logFile) throws IOException {
        // Builds one sheet named "log" with a header row and one row per entry, all in memory.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("log");
            int rowIdx = 0;

            // 表头
            Row header = sheet.createRow(rowIdx++);
            header.createCell(0).setCellValue("文件");
            header.createCell(1).setCellValue("位置");
            header.createCell(2).setCellValue("匹配类型");
            header.createCell(3).setCellValue("查找内容");
            header.createCell(4).setCellValue("替换内容");
            header.createCell(5).setCellValue("操作");
            header.createCell(6).setCellValue("匹配次数");
            header.createCell(7).setCellValue("时间");

            // 数据行
            for (ProcessLogEntry entry : entries) {
                Row row = sheet.createRow(rowIdx++);
                row.createCell(0).setCellValue(nullSafe(entry.getFileName()));
                row.createCell(1).setCellValue(nullSafe(entry.getLocation()));
                row.createCell(2).setCellValue(nullSafe(entry.getMatchType()));
                row.createCell(3).setCellValue(nullSafe(entry.getFindText()));
                row.createCell(4).setCellValue(nullSafe(entry.getReplaceText()));
                row.createCell(5).setCellValue(nullSafe(entry.getAction()));
                row.createCell(6).setCellValue(entry.getMatchCount());
                // Null text fields become empty cells; the timestamp is written as Date.toString
                // text, not as an Excel date.
                row.createCell(7).setCellValue(entry.getTimestamp() == null ? "" : entry.getTimestamp().toString());
            }

            // 调整列宽
            for (int i = 0; i <= 7; i++) {
                // Auto-sizes the eight columns written above, 0 through 7.
                sheet.autoSizeColumn(i);
            }

            // The workbook is written before try-with-resources closes it.
            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                workbook.write(fos);
            }
        }
        log.info("日志已导出: {}", logFile.getName());
    }

    /**
     * Keeps setCellValue from being given a null string.
     */
    private String nullSafe(String v) {
        return v == null ? "" : v;
    }

    /**
     * 生成输出文件名
     */
    private String generateOutputName(String originalName, String suffix) {
        // Delegates to FileUtils.generateOutputFileName with an empty suffix argument and the
        // .docx extension.
        return FileUtils.generateOutputFileName(originalName, "", ".docx");
    }

    /**
     * 处理文本框中的段落，有匹配时用处理后的内容替换文本框中原段落的内容
     */
    private TextboxXmlSupport.MutationResult processTextBoxParagraphs(Element txbxContent, XWPFDocument document,
            ProcessConfig config, String fileName, List<ProcessLogEntry> logEntries) {
        // getElementsByTagNameNS finds all descendant w:p elements and returns a live list, so it
        // is copied into a plain list before any paragraph is changed.
        NodeList nodes = txbxContent.getElementsByTagNameNS(W_NS, "p");
        List<Element> paragraphs = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            paragraphs.add((Element) nodes.item(i));
        }

        int totalCount = 0;
        // Each paragraph is parsed into a standalone CTP, processed through processParagraph, and
        // written back only when it had matches.
        for (Element paragraphElement : paragraphs) {
            try {
                // A paragraph that fails to parse is skipped and noted at debug level; the others
                // are still processed.
                CTP ctp = CTP.Factory.parse(paragraphElement, new XmlOptions().setLoadReplaceDocumentElement(null));
                // The wrapping XWPFParagraph edits the parsed copy, not the DOM element, so the
                // result must be copied back below.
                int count = processParagraph(new XWPFParagraph(ctp, document), config);
                if (count <= 0) {
                    continue;
                }
                totalCount += count;
                // The element's old children are all removed first, so the copied content replaces
                // them rather than adding to them.
                while (paragraphElement.hasChildNodes()) {
                    paragraphElement.removeChild(paragraphElement.getFirstChild());
                }
                // importNode copies each processed child into the element's owning DOM document,
                // as nodes from the parsed copy cannot be appended directly.
                NodeList children = ctp.getDomNode().getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    paragraphElement.appendChild(paragraphElement.getOwnerDocument().importNode(children.item(i), true));
                }
                if (logEntries != null && fileName != null) {
                    logEntries.add(new ProcessLogEntry(fileName, SCOPE_TEXTBOX,
                        config.getMatchType(), config.getSearchText(), config.getReplaceText(),
                        config.getAction(), count, new Date()));
                }
            } catch (XmlException e) {
                log.debug("解析文本框段落失败: {}", e.getMessage());
            }
        }
        // The changed flag is true whenever any paragraph was counted; highlight also counts, so
        // its shading is written back.
        return new TextboxXmlSupport.MutationResult(totalCount, totalCount > 0);
    }

    /**
     * 处理配置
     */
    @Data
    public static class ProcessConfig {
        /**
         * An empty or null searchText makes every paragraph return 0, so the whole run reports no
         * match.
         */
        private String searchText;           // 查找内容
        private String replaceText;          // 替换内容
        /**
         * Defaults give case-insensitive exact matching with replace over the body scope only.
         */
        private String matchType = MATCH_TYPE_EXACT; // 匹配类型
        private boolean caseSensitive = false;       // 区分大小写
        private boolean wholeWord = false;           // 全字匹配
        private String action = ACTION_REPLACE;      // 操作类型
        /**
         * Read through normalizeHexColor, so "#FFFF00" becomes the fill "FFFF00".
         */
        private String highlightColor = "#FFFF00";   // 高亮颜色
        /**
         * Arrays.asList gives a fixed-size list; a config that needs other scopes sets a new list.
         */
        private List<String> searchScope = Arrays.asList(SCOPE_BODY); // 搜索范围
        private boolean createBackup = false;        // 创建备份
        private boolean exportLog = false;           // 导出日志
        private boolean saveRule = false;            // 保存规则
        private String outputDir;                    // 输出目录
    }

    /**
     * 处理结果
     */
    @Data
    public static class ProcessResult {
        /**
         * Set to true only on the success path; failures are thrown as IOException instead.
         */
        private boolean success;
        private int matchCount;
        private String outputPath;
        private String outputName;
        private String backupPath;
        private String backupName;
        private String logPath;
        private String logName;
        /**
         * True when the summed match count is zero, even though an output file was still written.
         */
        private boolean noMatch;
        /**
         * These three fields stay unset until validateProcess fills them in.
         */
        private boolean validated;
        private boolean validationPassed;
        private String validationMessage;
    }

    /**
     * 处理日志条目
     */
    @Data
    @AllArgsConstructor
    public static class ProcessLogEntry {
        /**
         * Each entry describes one paragraph with at least one match, stamped when it was
         * recorded.
         */
        private String fileName;
        /**
         * Holds the scope constant of where the paragraph was found; table cells are logged as
         * "table" as well.
         */
        private String location;    // body/textbox/header/footer
        private String matchType;
        private String findText;
        private String replaceText;
        private String action;
        private int matchCount;
        private Date timestamp;
    }

    /**
     * 处理完成后验证文档结构
     */
    public ProcessResult validateProcess(ProcessResult result) {
        // An empty output path is reported as a failed validation rather than thrown, and the same
        // result object is returned.
        if (result.getOutputPath() == null || result.getOutputPath().isEmpty()) {
            result.setValidated(true);
            result.setValidationPassed(false);
            result.setValidationMessage("输出路径为空");
            return result;
        }
        
        // The saved .docx is checked by ValidationHelper, so this must be called after
        // processDocument has written the file.
        ValidationHelper.ValidationResult validationResult = 
            ValidationHelper.validateDocxStructure(result.getOutputPath());
        
        // Mutates and returns the passed result, so callers can use either reference.
        result.setValidated(true);
        result.setValidationPassed(validationResult.isPassed());
        result.setValidationMessage(validationResult.getMessage());
        
        return result;
    }
}
