/*
 * Estimates a .docx page count from its XML without laying it out. Page size and margins come from
 * the body's final section properties, with A4 and one-inch defaults filling gaps. The usable
 * area's height divides the summed height of paragraphs (lines from character count and line
 * spacing, plus spacing and inline pictures) and table rows. Explicit page and section breaks are
 * then added on top. Any exception during the estimate falls back to 2000 characters per page.
 */
package com.syratra.processor.word;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

/**
 * 页数估算器
 * 使用改进的算法估算Word文档的页数，基于真实页面设置、段落、表格等
 */
@Slf4j
public class PageEstimator {
    
    // A4 页面尺寸（Word内部单位：英寸的1/1440）
    private static final int A4_WIDTH_TWIPS = 11906;  // A4宽度
    private static final int A4_HEIGHT_TWIPS = 16838; // A4高度
    /**
     * Margin and page-size fallback used by getPageSettings whenever a value is missing or not
     * positive.
     */
    private static final int DEFAULT_MARGIN = 1440;    // 默认边距（1英寸 = 1440 twips）
    private static final int TWIPS_PER_INCH = 1440;   // 1英寸 = 1440 twips

    // OOXML 图片尺寸常量（EMU, 1英寸=914400 EMU, 1 twip=1/1440英寸）
    private static final int EMU_PER_TWIP = 635; // 914400 / 1440 = 635 EMU per twip
    
    // 字符密度：每英寸字符数（用于更细粒度的估算模型）
    private static final double CHARS_PER_INCH = 10.0;

    // 默认字号（points）
    private static final int DEFAULT_FONT_SIZE = 11;
    
    /**
     * 估算文档页数（基于真实页面设置）
     */
    public static int estimatePageCount(XWPFDocument document) {
        // Result is explicit breaks plus ceil(content height / usable height), at least 1; with
        // defaults the usable area is 11906-2880 = 9026 twips wide and 16838-2880 = 13958 tall.
        try {
            // 获取页面设置（从文档的节属性中获取）
            PageSettings settings = getPageSettings(document);
            
            // 计算可用的内容高度（Twips）
            int contentHeight = settings.pageHeight 
                - settings.topMargin 
                - settings.bottomMargin;
            
            // 计算可用的内容宽度（Twips）
            int contentWidth = settings.pageWidth 
                - settings.leftMargin 
                - settings.rightMargin;
            
            // Margins at least as large as the page leave no usable area, so the whole layout is
            // replaced by A4 defaults rather than dividing by zero or a negative height.
            if (contentHeight <= 0 || contentWidth <= 0) {
                log.warn("Invalid page content area, using default A4 layout: width={}, height={}", 
                    contentWidth, contentHeight);
                // 使用默认A4设置重新计算
                settings = PageSettings.defaultSettings();
                contentHeight = settings.pageHeight - settings.topMargin - settings.bottomMargin;
                contentWidth = settings.pageWidth - settings.leftMargin - settings.rightMargin;
            }
            
            log.debug("页面设置: 宽度={}, 高度={}, 上边距={}, 下边距={}, 左边距={}, 右边距={}",
                settings.pageWidth, settings.pageHeight,
                settings.topMargin, settings.bottomMargin,
                settings.leftMargin, settings.rightMargin);
            log.debug("内容区域: 宽度={}, 高度={}", contentWidth, contentHeight);
            
            // 计算显式分页符
            int explicitPageBreaks = countExplicitPageBreaks(document);
            
            // 估算总内容高度（包括段落、表格等），传入内容宽度以考虑文本换行和字符密度
            int totalContentHeight = estimateContentHeight(document, contentWidth);
            
            // 计算分页数
            int pagesFromContent = Math.max(1, (int) Math.ceil((double) totalContentHeight / contentHeight));
            // Breaks are added to, not merged with, the content pages: 2 breaks and 30000 twips of
            // content give 2 + ceil(30000/13958) = 2 + 3 = 5.
            int totalPages = explicitPageBreaks + pagesFromContent;
            
            log.info("页数估算: 显式分页符={}, 内容高度={}, 页面高度={}, 内容页数={}, 总页数={}",
                explicitPageBreaks, totalContentHeight, contentHeight, pagesFromContent, totalPages);
            
            return Math.max(1, totalPages);
            
        } catch (Exception e) {
            log.warn("页数估算失败: {}", e.getMessage());
            // 回退到简单的字符数估算
            return estimateByCharCount(document);
        }
    }
    
    /**
     * 从文件估算页数
     */
    public static int estimatePageCount(File file) {
        // Returns -1 only when the file cannot be opened or parsed; failures inside the estimate
        // itself still yield the character-count fallback.
        try (FileInputStream fis = new FileInputStream(file);
             XWPFDocument document = new XWPFDocument(fis)) {
            return estimatePageCount(document);
        } catch (Exception e) {
            log.warn("无法读取文档进行页数估算: {}", e.getMessage());
            return -1;
        }
    }
    
    /**
     * 获取页面设置（从文档属性中）
     */
    private static PageSettings getPageSettings(XWPFDocument document) {
        // Fields start at A4 defaults, so a failure partway through leaves earlier-read values
        // mixed with defaults.
        PageSettings settings = new PageSettings();
        try {
            // 从文档的节属性中获取页面设置
            // 注意：节属性 (sectPr) 在文档的 body 中
            CTDocument1 ctDocument = document.getDocument();
            CTBody body = ctDocument.getBody();
            
            // Only the body-level section properties, which describe the last section, are read;
            // sections ending inside paragraphs do not affect the page size.
            if (body != null && body.isSetSectPr()) {
                CTSectPr sectPr = body.getSectPr();
                
                // 获取页面尺寸
                if (sectPr.isSetPgSz()) {
                    CTPageSz pageSz = sectPr.getPgSz();
                    if (pageSz.getW() != null) {
                        // Each read value goes through normalizeToTwips, so anything above 200000
                        // is treated as EMU and divided by 635.
                        int w = ((BigInteger) pageSz.getW()).intValue();
                        settings.pageWidth = normalizeToTwips(w);
                    }
                    if (pageSz.getH() != null) {
                        int h = ((BigInteger) pageSz.getH()).intValue();
                        settings.pageHeight = normalizeToTwips(h);
                    }
                }
                
                // 获取页面边距
                if (sectPr.isSetPgMar()) {
                    CTPageMar pageMar = sectPr.getPgMar();
                    if (pageMar.getTop() != null) {
                        int top = ((BigInteger) pageMar.getTop()).intValue();
                        settings.topMargin = normalizeToTwips(top);
                    }
                    if (pageMar.getBottom() != null) {
                        int bottom = ((BigInteger) pageMar.getBottom()).intValue();
                        settings.bottomMargin = normalizeToTwips(bottom);
                    }
                    if (pageMar.getLeft() != null) {
                        int left = ((BigInteger) pageMar.getLeft()).intValue();
                        settings.leftMargin = normalizeToTwips(left);
                    }
                    if (pageMar.getRight() != null) {
                        int right = ((BigInteger) pageMar.getRight()).intValue();
                        settings.rightMargin = normalizeToTwips(right);
                    }
                }
            }
            
            // 如果没有获取到设置，使用默认A4设置
            if (settings.pageWidth <= 0) settings.pageWidth = A4_WIDTH_TWIPS;
            // Together with the width check above, any missing, zero or negative dimension is
            // replaced by its A4 default.
            if (settings.pageHeight <= 0) settings.pageHeight = A4_HEIGHT_TWIPS;
            if (settings.topMargin <= 0) settings.topMargin = DEFAULT_MARGIN;
            if (settings.bottomMargin <= 0) settings.bottomMargin = DEFAULT_MARGIN;
            if (settings.leftMargin <= 0) settings.leftMargin = DEFAULT_MARGIN;
            if (settings.rightMargin <= 0) settings.rightMargin = DEFAULT_MARGIN;
            
        } catch (Exception e) {
            log.debug("获取页面设置失败，使用默认值: {}", e.getMessage());
        }
        
        return settings;
    }
    
    /**
     * 计算显式分页符数量
     */
    private static int countExplicitPageBreaks(XWPFDocument document) {
        // A paragraph flagged page-break-before, or one holding its own section properties, adds
        // one and skips its runs. Otherwise each run with at least one page-type br adds one, and
        // the first run whose first text segment contains a form feed adds one and ends that
        // paragraph's scan. Tables are not scanned.
        int count = 0;
        for (IBodyElement element : document.getBodyElements()) {
            if (element instanceof XWPFParagraph para) {
                // 检查段落分页符
                if (para.isPageBreak()) {
                    count++;
                    continue;
                }
                
                // 检查节分页符
                if (para.getCTP() != null && para.getCTP().isSetPPr()) {
                    // Any paragraph-level section properties count as a page break, whatever their
                    // section type.
                    if (para.getCTP().getPPr().isSetSectPr()) {
                        count++;
                        continue;
                    }
                }
                
                // 检查Run级别的分页符
                for (XWPFRun run : para.getRuns()) {
                    // Only the run's first text segment is checked for a form feed.
                    String text = run.getText(0);
                    if (text != null && text.contains("\f")) {
                        count++;
                        break;
                    }
                    // 检查Run级别的分页符（CTBr）
                    if (run.getCTR() != null) {
                        if (run.getCTR().sizeOfBrArray() > 0) {
                            for (int i = 0; i < run.getCTR().sizeOfBrArray(); i++) {
                                CTBr br = run.getCTR().getBrArray(i);
                                if (br.getType() != null && br.getType() == STBrType.PAGE) {
                                    count++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return count;
    }
    
    /**
     * 估算内容总高度（Twips），使用基于字符密度和行高的改进算法
     */
    private static int estimateContentHeight(XWPFDocument document, int contentWidth) {
        // Body elements other than paragraphs and tables contribute no height.
        int totalHeight = 0;
        
        for (IBodyElement element : document.getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                totalHeight += estimateParagraphHeight((XWPFParagraph) element, contentWidth);
            } else if (element instanceof XWPFTable) {
                totalHeight += estimateTableHeight((XWPFTable) element, contentWidth);
            }
        }
        
        return totalHeight;
    }
    
    /**
     * 估算段落高度（Twips），使用每段实际字符数与行高估算，再加上图片高度
     */
    private static int estimateParagraphHeight(XWPFParagraph para, int contentWidth) {
        int height = 0;
        String text = para.getText();
        
        // Lines come from string length over a fixed 10 chars per inch. With a 9026-twip width,
        // 9026/1440*10 = 62.68 gives 62 chars per line, so 150 chars take ceil(150/62) = 3 lines.
        // At 11pt with no spacing that is 3*330 = 990 twips plus before/after spacing and
        // pictures.
        if (text != null && !text.isEmpty()) {
            // 获取段落字体大小（points），默认11
            int fontSize = getParagraphFontSize(para);
            // 获取段落行距（twips）
            int lineHeight = getLineHeight(para, fontSize); // twips
            // 估算每行字符数（基于内容区宽度与字符密度）
            int charsPerLine = Math.max(1, (int) Math.floor((contentWidth / (double) TWIPS_PER_INCH) * CHARS_PER_INCH));
            int lines = Math.max(1, (int) Math.ceil(text.length() / (double) charsPerLine));
            
            // 段落前后间距（twips）
            int spacingBefore = getSpacingBefore(para);
            int spacingAfter = getSpacingAfter(para);
            
            // 文本行高（含行距）+ 前后间距
            height = lines * lineHeight + spacingBefore + spacingAfter;
            
            // 计算段落中所有内嵌图片并累加高度
            height += estimatePicturesHeight(para);
            return height;
        }
        
        // 空段落（或图片占位）：使用默认行高估算，加上其中图片的高度
        int emptyLine = getLineHeight(para, 12);
        return emptyLine + estimatePicturesHeight(para);
    }

    /**
     * 段落中内嵌图片的总高度（Twips）
     */
    private static int estimatePicturesHeight(XWPFParagraph para) {
        int height = 0;
        for (XWPFRun run : para.getRuns()) {
            List<XWPFPicture> pictures = run.getEmbeddedPictures();
            for (XWPFPicture picture : pictures) {
                // POI 给出的图片高度单位为磅（points），1 磅 = 20 twips，非正值忽略
                double picHeight = picture.getDepth();
                if (picHeight > 0) {
                    int imgHeightTwips = Math.max(1, (int) Math.ceil(picHeight * 20));
                    height += imgHeightTwips;
                }
            }
        }
        return height;
    }
    
    /**
     * 估算表格高度（Twips）
     */
    private static int estimateTableHeight(XWPFTable table, int contentWidth) {
        int height = 0;
        List<XWPFTableRow> rows = table.getRows();
        
        for (XWPFTableRow row : rows) {
            // A row is the largest of 432 twips (or its positive fixed height, taken as twips) and
            // its tallest cell. Each cell wraps text in an equal share of the full content width:
            // 4 cells of 9026 get 2256 twips, about 15 chars per line. Only cell paragraphs are
            // measured, so nested tables add nothing.
            int rowHeight = 432; // 默认0.3英寸 = 432 twips
            
            // 如果行有固定高度，使用固定高度（行高通常以twips为单位）
            if (row.getHeight() > 0) {
                rowHeight = row.getHeight();
            }
            
            // 检查单元格内容，可能需要更多行
            for (XWPFTableCell cell : row.getTableCells()) {
                int cellHeight = 0;
                for (XWPFParagraph para : cell.getParagraphs()) {
                    // 同一单元格的段落上下排列，高度相加
                    cellHeight += estimateParagraphHeight(para, contentWidth / row.getTableCells().size());
                }
                rowHeight = Math.max(rowHeight, cellHeight);
            }
            
            height += rowHeight;
        }
        
        return height;
    }
    
    /**
     * 获取段落字体大小（points）
     */
    private static int getParagraphFontSize(XWPFParagraph para) {
        // The first run with a positive size decides the paragraph's size; with no such run, 11pt
        // is used.
        for (XWPFRun run : para.getRuns()) {
            int size = run.getFontSize();
            if (size > 0) return size;
        }
        return DEFAULT_FONT_SIZE;
    }
    
    /**
     * 获取行高（twips），基于字体大小和行距设置
     */
    private static int getLineHeight(XWPFParagraph para, int fontSize) {
        // 基础行高：字体大小 * 1.5，单位转换为 twips
        int defaultLineHeight = Math.max(240, (int) Math.ceil(fontSize * 20 * 1.5)); // points * 20 = twips (WordprocessingML uses twips where 20 twips = 1pt)
        
        // An explicit spacing line value is read as a multiple of 240 applied to the font size in
        // twips, e.g. 360 at 11pt gives 1.5*220 = 330. The lineRule attribute is not read, and
        // results never go below 240. Without it, the default is 1.5 times the font size, e.g.
        // ceil(11*20*1.5) = 330.
        if (para.getCTP() != null && para.getCTP().isSetPPr()) {
            CTPPr ppr = para.getCTP().getPPr();
            if (ppr.isSetSpacing()) {
                CTSpacing spacing = ppr.getSpacing();
                // spacing.line 通常以 twips（240 twips 表示单倍行距）为单位
                if (spacing.getLine() != null) {
                    BigInteger line = (BigInteger) spacing.getLine();
                    int lineValue = line.intValue();
                    // 若 line 值 > 0，则按 240 twips 为基准换算
                    if (lineValue > 0) {
                        return Math.max(240, (int) Math.ceil((lineValue / 240.0) * (fontSize * 20.0)));
                    }
                }
            }
        }
        
        return defaultLineHeight;
    }
    
    /**
     * 获取段落前间距（twips）
     */
    private static int getSpacingBefore(XWPFParagraph para) {
        // Absent spacing gives 0; a present value passes through normalizeToTwips like page
        // measurements.
        if (para.getCTP() != null && para.getCTP().isSetPPr()) {
            CTPPr ppr = para.getCTP().getPPr();
            if (ppr.isSetSpacing()) {
                CTSpacing spacing = ppr.getSpacing();
                if (spacing.getBefore() != null) {
                    return normalizeToTwips(((BigInteger) spacing.getBefore()).intValue());
                }
            }
        }
        return 0;
    }
    
    /**
     * 获取段落后间距（twips）
     */
    private static int getSpacingAfter(XWPFParagraph para) {
        // Same lookup as getSpacingBefore, applied to the after-spacing attribute.
        if (para.getCTP() != null && para.getCTP().isSetPPr()) {
            CTPPr ppr = para.getCTP().getPPr();
            if (ppr.isSetSpacing()) {
                CTSpacing spacing = ppr.getSpacing();
                if (spacing.getAfter() != null) {
                    return normalizeToTwips(((BigInteger) spacing.getAfter()).intValue());
                }
            }
        }
        return 0;
    }
    
    /**
     * 通过字符数估算（回退方案）
     */
    private static int estimateByCharCount(XWPFDocument document) {
        // Fallback counts text in paragraphs and table cells only, ignoring breaks and pictures;
        // 4500 characters give ceil(4500/2000) = 3 pages, and an empty document gives 1.
        int totalChars = 0;
        
        for (IBodyElement element : document.getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                String text = ((XWPFParagraph) element).getText();
                if (text != null) {
                    totalChars += text.length();
                }
            } else if (element instanceof XWPFTable) {
                // 表格内容也计算
                for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph para : cell.getParagraphs()) {
                            String text = para.getText();
                            if (text != null) {
                                totalChars += text.length();
                            }
                        }
                    }
                }
            }
        }
        
        // 基于字符数估算（按每页2000字符），确保至少返回1页
        return Math.max(1, (int) Math.ceil(totalChars / 2000.0));
    }
    
    /**
     * 页面设置类
     */
    private static class PageSettings {
        /**
         * Mutable holder whose field initialisers are the A4 defaults; defaultSettings just
         * returns a fresh instance.
         */
        int pageWidth = A4_WIDTH_TWIPS;   // A4 width in twips
        int pageHeight = A4_HEIGHT_TWIPS;  // A4 height in twips
        int topMargin = DEFAULT_MARGIN;    // 1 inch
        int bottomMargin = DEFAULT_MARGIN;
        int leftMargin = DEFAULT_MARGIN;
        int rightMargin = DEFAULT_MARGIN;
        
        static PageSettings defaultSettings() {
            return new PageSettings();
        }
    }

    /**
     * Normalize a measurement that might be expressed in EMU or twips to twips.
     * Heuristic: EMU values are typically > 200k (1 inch = 914400 EMU),
     * so if the value > 200000 interpret it as EMU and convert to twips by dividing by EMU_PER_TWIP.
     */
    private static int normalizeToTwips(int value) {
        // Zero and negative values pass through unchanged so callers can substitute defaults.
        // Values up to 200000 are kept as twips, while larger ones are divided by 635 and rounded,
        // e.g. 914400 becomes 1440, and never fall below 1.
        if (value <= 0) return value;
        // threshold: 200000 EMU ~ 0.218 inch (reasonable threshold)
        if (value > 200000) {
            return Math.max(1, Math.round(value / (float) EMU_PER_TWIP));
        }
        return value;
    }
}
