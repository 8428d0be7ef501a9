/*
 * Command-line entry point that passes its arguments unchanged to the bundled dx tool's main
 * method.
 */
package coding.yu.javacompiler.helper.compile;

import com.duy.dx.command.Main;

/**
 * Android dx tool
 */
public class DexTool {

    public static void main(String[] args) {
        Main.main(args);
    }
}
