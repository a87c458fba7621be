/*
 * Runs the offline equity generators HoldemSimulation, OmahaSimulation and Simulation, checking a
 * known equity and the Java source they print. capture swaps System.out for an in-memory stream,
 * silences System.err and restores both in finally. With stopAtFirstPut, a long run ends at its
 * first map entry. assertFillsDeclaredMap then parses the captured text with two regexes. Tests
 * that shrink a generator's static repetitions or opponent count restore the old values in
 * finally, since those statics outlive the test.
 */
package se.obvevik.pokerequityhud.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The offline generators: their equities and the Java source they print. */
public class SimulationTest {
    /**
     * Captures the declared map's name in group 1.
     */
    private static final Pattern DECLARATION =
            Pattern.compile("public HashMap<String, float\\[\\]> (\\w+)=new HashMap<>\\(\\);");
    /**
     * Group 1 is the map the entry goes into and group 3 the comma-separated floats; the key must
     * be four two-character tokens, such as "HA SK C5 D5".
     */
    private static final Pattern PUT =
            Pattern.compile("\\s*(\\w+)\\.put\\(\"(\\w\\w ){3}\\w\\w\" ,new float\\[\\]\\{([^}]*)\\}\\);");

    /** Thrown by the capturing stream to end a generator after its first map entry. */
    private static class FirstEntryPrinted extends RuntimeException {
    }

    private interface Generator {
        void run() throws Exception;
    }

    /** Runs a generator with System.out captured, optionally stopping at its first put line. */
    private static String capture(boolean stopAtFirstPut, Generator generator) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                // Each write is checked on its own, so a ".put(" split across two writes would not
                // stop the run. The bytes are kept before the throw, so the line is still
                // captured. PrintStream only swallows IOException, so this unchecked exception
                // reaches capture's catch.
                if (stopAtFirstPut && new String(b, off, len, StandardCharsets.UTF_8).contains(".put(")) {
                    throw new FirstEntryPrinted();
                }
            }
        };
        PrintStream out = System.out;
        PrintStream err = System.err;
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            generator.run();
        } catch (FirstEntryPrinted stopped) {
            // The rest of the run is not needed.
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Checks that every put line fills the declared map with count equities in [0, 1]. */
    private static void assertFillsDeclaredMap(String source, int count) {
        Matcher declaration = DECLARATION.matcher(source);
        assertTrue(source, declaration.find());
        List<String> puts = new ArrayList<>();
        for (String line : source.split("\n")) {
            if (!line.contains(".put(")) continue;
            Matcher put = PUT.matcher(line);
            assertTrue(line, put.matches());
            assertEquals(declaration.group(1), put.group(1));
            String[] values = put.group(3).split(",");
            assertEquals(count, values.length);
            for (String value : values) {
                float equity = Float.parseFloat(value);
                assertTrue(value, equity >= 0 && equity <= 1);
            }
            puts.add(line);
        }
        // Exactly one put line is accepted: the Omaha generator must print a single entry, and the
        // table generator's run is cut off at its first.
        assertEquals(1, puts.size());
    }

    @Test
    public void pocketAcesWinAbout85PercentHeadsUp() {
        int repetitions = HoldemSimulation.repetitions;
        int opponents = HoldemSimulation.nrOpponents;
        HoldemSimulation.repetitions = 5000;
        HoldemSimulation.nrOpponents = 1;
        try {
            ArrayList<Card> aces = new ArrayList<>(List.of(new Card(0, 12), new Card(3, 12)));
            HoldemSimulation sim = new HoldemSimulation(aces, new ArrayList<>(), new ArrayList<>());
            // The sum over 5000 must fall within 0.03 of 0.85, that is 0.82 to 0.88, with ties
            // counted as whole wins.
            assertEquals(0.85, (sim.wins[0] + sim.ties[0]) / 5000, 0.03);
        } finally {
            HoldemSimulation.repetitions = repetitions;
            HoldemSimulation.nrOpponents = opponents;
        }
    }

    @Test
    public void omahaGeneratorPrintsItsHandIntoTheDeclaredMap() throws Exception {
        String source = capture(false, () -> OmahaSimulation.main(new String[0]));
        // Each entry must hold as many floats as the generator's static nrOpponents.
        assertFillsDeclaredMap(source, OmahaSimulation.nrOpponents);
        // The printed source must end closed, with a method brace and then the class brace.
        assertTrue(source.endsWith("    }\n}\n"));
    }

    @Test
    public void omahaTableGeneratorPrintsIntoTheDeclaredMap() throws Exception {
        int repetitions = Simulation.repetitions;
        // Kept small so the run is short; capture also stops it at the first entry.
        Simulation.repetitions = 100;
        try {
            String source = capture(true, () -> Simulation.main(new String[0]));
            assertFillsDeclaredMap(source, Simulation.nrOpponents);
            // The per-hand debug lines stay out of the printed source.
            assertFalse(source.contains("hand: "));
        } finally {
            Simulation.repetitions = repetitions;
        }
    }
}
