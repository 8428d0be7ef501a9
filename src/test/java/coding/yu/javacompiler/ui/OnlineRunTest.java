package coding.yu.javacompiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import coding.yu.javacompiler.R;

import com.sun.net.httpserver.HttpServer;

import compileservice.CompileServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Run items against the services' stand-in, which the app reaches through the JVM's proxy
 * setting.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRunTest {
    private static final String GREETER = "import java.util.Scanner;\n"
            + "public class Main {\n"
            + "    public static void main(String[] args) {\n"
            + "        String name = new Scanner(System.in).nextLine();\n"
            + "        System.out.println(\"Hello, \" + name.toUpperCase() + \"! \" + name.length());\n"
            + "    }\n"
            + "}\n";
    private static final String BROKEN = "public class Main {\n"
            + "    public static void main(String[] args) {\n"
            + "        int a = 1\n"
            + "    }\n"
            + "}\n";

    private static HttpServer sServer;

    @BeforeClass
    public static void startServices() throws Exception {
        sServer = CompileServer.start(0);
    }

    @AfterClass
    public static void stopServices() {
        sServer.stop(0);
    }

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static String run(String item, String code, String input, int proxyPort) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        final MainScreen screen = new MainScreen();
        screen.setCode(code);
        ((EditText) screen.activity.findViewById(R.id.edit_input)).setText(input);
        final int shown = ShadowDialog.getShownDialogs().size();
        screen.clickMenu(item);
        screen.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        return screen.dialogText();
    }

    @Test
    public void anyCodesRunsTheCodeWithTheInputAndReportsCompileErrors() throws Exception {
        assertRunsWithTheInputAndReportsCompileErrors("Run on AnyCodesCompiler");
    }

    @Test
    public void shucunwangRunsTheCodeWithTheInputAndReportsCompileErrors() throws Exception {
        assertRunsWithTheInputAndReportsCompileErrors("Run on ShucunwangCompiler");
    }

    private static void assertRunsWithTheInputAndReportsCompileErrors(String item) throws Exception {
        int port = sServer.getAddress().getPort();
        assertEquals("Hello, WORLD! 5\n\nConfirm\n", run(item, GREETER, "World", port));
        String failure = run(item, BROKEN, "", port);
        assertTrue(failure, failure.startsWith("Main.java:3: error: ';' expected"));
    }

    @Test
    public void anUnreachableServiceShowsTheNetworkMessage() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String expected = "Failed to connect to /127.0.0.1:" + closedPort + "\nConfirm\n";
        assertEquals(expected, run("Run on AnyCodesCompiler", GREETER, "World", closedPort));
        assertEquals(expected, run("Run on ShucunwangCompiler", GREETER, "World", closedPort));
    }
}
