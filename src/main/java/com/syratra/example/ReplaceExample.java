/*
 * Command-line entry point that starts a Spring context scanning the word processor package. It
 * takes WordProcessor from the context and fills its config with the search and replace arguments.
 * It then processes the input file and prints the match count and output path.
 */
package com.syratra.example;

import java.io.File;

import com.syratra.processor.word.WordProcessor;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：像外部应用一样由 Spring 上下文扫描 com.syratra.processor.word 创建组件，
 * 取出 WordProcessor 对一个 .docx 执行查找替换，输出匹配次数与输出文件路径。
 * 用法：ReplaceExample <input.docx> <查找内容> <替换内容>（输出目录由 -Dapp.output-dir 指定，默认 output）
 */
public class ReplaceExample {

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments it exits with status 2 before any context is created.
        if (args.length < 3) {
            System.err.println("用法: ReplaceExample <input.docx> <查找内容> <替换内容>");
            System.exit(2);
        }
        // try-with-resources closes the context even when processing throws.
        try (AnnotationConfigApplicationContext context =
                 new AnnotationConfigApplicationContext("com.syratra.processor.word")) {
            WordProcessor processor = context.getBean(WordProcessor.class);
            WordProcessor.ProcessConfig config = new WordProcessor.ProcessConfig();
            config.setSearchText(args[1]);
            config.setReplaceText(args[2]);

            WordProcessor.ProcessResult result = processor.processDocument(new File(args[0]), config);
            System.out.println("匹配次数: " + result.getMatchCount());
            System.out.println("输出文件: " + result.getOutputPath());
        }
    }
}
