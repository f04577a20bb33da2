package kd.hr.hrptc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.mvc.ScriptHost;

/**
 * Runs a script through the start on the example data (or data of its own) and gives back what it
 * printed; anything logged to stderr, or a command's error, fails the test.
 */
public final class HostScript {
    private HostScript() {
    }

    public static String run(String script) {
        return run(exampleData(), script);
    }

    public static String run(String data, String script) {
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true, StandardCharsets.UTF_8));
        String output;
        try {
            output = ScriptHost.run(data, script);
        } finally {
            System.setErr(err);
        }
        assertEquals("", errors.toString(StandardCharsets.UTF_8), "stderr");
        assertFalse(output.contains("error:"), output);
        return output;
    }

    /** The example data with rows put first into a table. */
    public static String with(String table, String rows) {
        return exampleData().replace("\"" + table + "\": [", "\"" + table + "\": [" + rows + ",");
    }

    public static String exampleData() {
        try {
            return Files.readString(Path.of("examples/data.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
