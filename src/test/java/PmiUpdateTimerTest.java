/*
 * Drives PmiUpdateTimer through its public entry points, using a temporary root and a job file
 * that the stubbed IBM i JDBC driver reads and writes. Each test names that file through the
 * db2stub.jobFile system property. Before each test System.out is swapped for an in-memory buffer,
 * and afterwards it is restored, so the printed PMI_TIMER lines can be compared as text. Failures
 * are checked by exact exception message, which serves as the error code. The cycle logic is
 * tested apart from JDBC by handing singleCycle a counting fake driver.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PmiUpdateTimerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Holds the stream in place when this test instance was made, so restoreOutput can put it back
     * after captureOutput has replaced it.
     */
    final PrintStream original = System.out;

    interface Action {
        void run() throws Exception;
    }

    @Before
    public void captureOutput() {
        // Autoflush is on so bytes printed by the timer thread reach the buffer at once, where the
        // polling loop in the first test looks for them.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(original);
    }

    String printed() {
        // Turns the platform line separator into \n so the expected strings hold on any operating
        // system.
        return output.toString().replace(System.lineSeparator(), "\n");
    }

    static void write(Path file, String... lines) throws Exception {
        Files.write(file, Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /**
     * fail raises an AssertionError, which is not an Exception, so it escapes the catch and a call
     * that does not throw still fails the test; any thrown Exception must carry exactly the given
     * code as its message.
     */
    static void assertFails(String code, Action action) {
        try {
            action.run();
            fail("expected " + code);
        } catch (Exception exception) {
            assertEquals(code, exception.getMessage());
        }
    }

    @Test
    public void timerSubmitsWhenNoJobIsInFlightAndHoldsItsRoot() throws Exception {
        Path root = folder.getRoot().toPath();
        Path jobs = root.resolve("jobs.txt");
        System.setProperty("db2stub.jobFile", jobs.toString());
        write(root.resolve("timer.properties"), "enabled=true");
        // main with only --root keeps running, so it gets its own thread and is later stopped by
        // interrupt; an exception it throws is only printed, and the assertions below then fail.
        Thread timer = new Thread(() -> {
            try {
                PmiUpdateTimer.main(new String[] {"--root", root.toString()});
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        try {
            timer.start();
            // Polls at most 100 times at 100 ms, about ten seconds, until the submit line has been
            // printed.
            for (int i = 0; i < 100 && !output.toString().contains("TICK_JOB_SUBMITTED_NOT_COMMITTED"); i++)
                Thread.sleep(100);
            assertEquals("PMI_TIMER=STARTED_JAVA8_NO_NATIVE_COMPILER\nPMI_TIMER=TICK_JOB_SUBMITTED_NOT_COMMITTED\n",
                printed());
            // The stub driver appended this single line when the timer submitted its job, so
            // exactly one submit happened.
            assertEquals(Arrays.asList("*JOBQ PMIQRY PMIUTK15"), Files.readAllLines(jobs));
            // The first timer still runs on this root, so a second start on the same root must be
            // refused.
            assertFails("DUPLICATE_TIMER", () -> PmiUpdateTimer.main(new String[] {"--root", root.toString()}));
        } finally {
            timer.interrupt();
            // Waits up to five seconds; the isAlive check then proves the timer loop ends when
            // interrupted.
            timer.join(5000);
        }
        assertFalse(timer.isAlive());
    }

    @Test
    public void preflightCountsOnlyMatchingJobsAtTheFixedRoot() throws Exception {
        Path root = Paths.get("/QIBM/UserData/ProtectMyi/PMIUPD/Timer");
        Files.createDirectories(root);
        // Preflight takes no --root, so the settings go to the fixed root it reads; enabled is
        // absent and is reported as false.
        write(root.resolve("timer.properties"), "intervalSeconds=600");
        Path jobs = folder.newFile("jobs.txt").toPath();
        System.setProperty("db2stub.jobFile", jobs.toString());
        write(jobs, "*ACTIVE PMIQRY PMICOMP", "*JOBQ PMIQRY PMIENG03", "*ACTIVE OTHER PMIUTK15",
            "*OUTQ PMIQRY PMIUTK15", "*JOBQ PMIQRY PMIOTHER");
        PmiUpdateTimer.main(new String[] {"--preflight"});
        assertEquals("PMI_TIMER_PREFLIGHT=READ_ONLY_PASS\nPMI_TIMER_INTERVAL_SECONDS=600\nPMI_TIMER_ENABLED=false\n"
            + "PMI_TIMER_EXISTING_JOB_COUNT=2\n", printed());
        // All five lines are still there and no timer.lock exists, so preflight neither submitted
        // a job nor locked the root.
        assertEquals(5, Files.readAllLines(jobs).size());
        assertFalse(Files.exists(root.resolve("timer.lock")));
    }

    @Test
    public void badArgumentsAndRootsStop() throws Exception {
        Path file = folder.newFile("plain").toPath();
        assertFails("ARGUMENTS_INVALID", () -> PmiUpdateTimer.main(new String[] {"--preflight", "--root", "x"}));
        assertFails("ROOT_NOT_PRIVATE_DIRECTORY", () -> PmiUpdateTimer.main(new String[] {"--root", file.toString()}));
    }

    @Test
    public void settingsRefuseAnythingButTheTwoKnownKeysInRange() throws Exception {
        Path config = folder.getRoot().toPath().resolve("timer.properties");
        Path link = folder.getRoot().toPath().resolve("link.properties");
        // Writing no lines leaves an empty file; the link to it is refused, while the empty file
        // itself gives the defaults, disabled and 900.
        write(config);
        Files.createSymbolicLink(link, config);
        assertFails("CONFIG_NOT_REGULAR", () -> PmiUpdateTimer.Settings.read(link));
        PmiUpdateTimer.Settings missing = PmiUpdateTimer.Settings.read(config);
        assertFalse(missing.enabled);
        assertEquals(900, missing.seconds);
        // Each row holds the expected code first and the file lines after it; an unknown key is
        // refused even next to a valid one, and 299 and 86401 fall just outside the range whose
        // top, 86400, is accepted below.
        String[][] refused = {
            {"UNKNOWN_CONFIG_KEY", "enabled=true", "interval=300"},
            {"ENABLED_INVALID", "enabled=yes"},
            {"INTERVAL_NOT_INTEGER", "intervalSeconds=15m"},
            {"INTERVAL_OUT_OF_RANGE", "intervalSeconds=299"},
            {"INTERVAL_OUT_OF_RANGE", "intervalSeconds=86401"}};
        for (String[] row : refused) {
            write(config, Arrays.copyOfRange(row, 1, row.length));
            assertFails(row[0], () -> PmiUpdateTimer.Settings.read(config));
        }
        // Spaces around key and value are trimmed.
        write(config, "enabled = true ", "intervalSeconds=86400");
        PmiUpdateTimer.Settings given = PmiUpdateTimer.Settings.read(config);
        assertTrue(given.enabled);
        assertEquals(86400, given.seconds);
    }

    /**
     * Counts its calls so the cycle test can prove which steps ran; failSubmit makes submit throw
     * an SQLException whose message is the code assertFails checks.
     */
    static final class FakeDriver implements PmiUpdateTimer.Driver {
        int inFlight;
        int checks;
        int submits;
        boolean failSubmit;

        public int jobsInFlight() {
            checks++;
            return inFlight;
        }

        public void submit() throws Exception {
            submits++;
            if (failSubmit)
                throw new java.sql.SQLException("SUBMIT_FAILED");
        }
    }

    @Test
    public void singleCycleWaitsForDueTimeAndJobsInFlight() throws Exception {
        long now = 1000L;
        PmiUpdateTimer.Policy policy = new PmiUpdateTimer.Policy(300, now + 1L);
        FakeDriver driver = new FakeDriver();
        // The cycle runs one unit before due, so it returns false without asking the driver
        // anything.
        assertFalse(PmiUpdateTimer.singleCycle(policy, now, driver));
        assertEquals(0, driver.checks);

        driver.inFlight = 1;
        // At due with one job in flight nothing is submitted, and due moves forward by
        // 60000000000.
        assertFalse(PmiUpdateTimer.singleCycle(policy, now + 1L, driver));
        assertEquals(0, driver.submits);
        assertEquals(now + 1L + 60000000000L, policy.due);

        driver.inFlight = 0;
        driver.failSubmit = true;
        // With nothing in flight the cycle submits once and lets the failure through, yet due has
        // still moved by a further 300000000000, the 300 given to the policy times 1000000000.
        assertFails("SUBMIT_FAILED", () -> PmiUpdateTimer.singleCycle(policy, policy.due, driver));
        assertEquals(1, driver.submits);
        assertEquals(now + 1L + 360000000000L, policy.due);
    }
}
