/*
 * Command-line entry point: it requires "--config <path>" and a TEX_HOME environment variable,
 * exits with status 1 if either is missing, and otherwise passes the path to TexInitializer.
 */
package com.zenmedex.tex;

public class TexExecutor {

    public static void main(String[] args) {
        if (args.length < 2) {
            printCommandArgsAndExit();
        }

        if (!args[0].equals("--config")) {
            printCommandArgsAndExit();
        }

        if(System.getenv("TEX_HOME") == null) {
            System.out.println("TEX_HOME env is not set");
            System.exit(1);
        }

        TexInitializer initializer = new TexInitializer();
        initializer.initialize(args[1]);
    }

    private static void printCommandArgsAndExit() {
        System.out.println("TexExecutor --config <Config File Location>");
        System.exit(1);
    }
}
