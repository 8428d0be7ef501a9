/*
 * Stand-in for the dx command entry point that the app was built with: it hands "--dex" runs on
 * to the dx served by Maven Central (com.android.dx). dx's own command-line mains call
 * System.exit when dexing fails, which would end the app's process, so this one runs the dexer
 * and reports a failure without exiting.
 */
package com.duy.dx.command;

import com.android.dx.command.dexer.Main.Arguments;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main {

    public static void main(String[] args) {
        List<String> dexArgs = new ArrayList<>(Arrays.asList(args));
        dexArgs.remove("--dex");
        try {
            Arguments arguments = new Arguments();
            // parse(String[]) also takes the input files and maps --output=<dir> to
            // <dir>/classes.dex; dx keeps it private.
            Method parse = Arguments.class.getDeclaredMethod("parse", String[].class);
            parse.setAccessible(true);
            parse.invoke(arguments, (Object) dexArgs.toArray(new String[0]));
            int result = com.android.dx.command.dexer.Main.run(arguments);
            if (result != 0) {
                System.err.println("dx failed with code " + result);
            }
        } catch (Exception e) {
            System.err.println("dx failed: " + e);
        }
    }
}
