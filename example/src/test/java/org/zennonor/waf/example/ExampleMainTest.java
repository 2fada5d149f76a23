/*
 * Runs the index command on a four-line file whose third line is empty, and checks the printed
 * count, matches, tokens and metrics.
 */
package org.zennonor.waf.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExampleMainTest {
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void indexesTheLinesAndPrintsTheCountMatchesAndTokens() throws Exception {
        final File file = temporaryFolder.newFile();
        Files.writeString(file.toPath(), "the quick brown fox\njumps over\n\na fox again\n");
        final PrintStream out = System.out;
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Captures stdout; the finally block restores it even if main throws.
        System.setOut(new PrintStream(output, true));
        try {
            ExampleMain.main(new String[] { "index", "-f", file.getPath(), "-q", "Quick Fox" });
        } finally {
            System.setOut(out);
        }
        final String printed = output.toString();
        // The totals follow from the file: 4 lines, 1 empty and invalid, 3 put, so 3 changed of 4
        // gives the ratio 0.75.
        for (final String expected : new String[] { "models in the index: 3\n", "match, line 1: the quick brown fox\n", "match, line 4: a fox again\n",
                "tokens of the query: [quick, fox]\n", "IndexCommand.invalidModels, count=1\n", "IndexCommand.changedModelsRatio, value=0.75\n" }) {
            assertTrue(printed, printed.contains(expected));
        }
        // The second line shares no term with the query, so it must not be printed as a match.
        assertFalse(printed, printed.contains("jumps"));
    }
}
