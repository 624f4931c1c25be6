/*
 * Runs a long-lived scheduler that, while a properties file enables it, submits a batch job
 * through the local database's command procedure, but only when none of the jobs checked by
 * GATE_SQL are active or queued. main picks a root directory and holds an exclusive lock file for
 * the life of the loop. Every 15 seconds the loop rereads the config, adjusts the Policy deadline
 * and interval, and calls singleCycle with a NativeDb driver. Errors are reduced to fixed codes,
 * and each code is printed once until a pass succeeds. With --preflight the program only reads the
 * config and counts jobs, taking no lock and submitting nothing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public final class PmiUpdateTimer {
    static final String JOB = "PMIUTK15";
    static final String USER = "PMIQRY";
    static final String SUBMIT = "SBMJOB CMD(CALL PGM(PMIAGENT/PMIUTICK)) JOB(PMIUTK15) USER(PMIQRY) JOBQ(QSYS/QSYSNOMAX) CCSID(37) LOG(0 00 *NOLIST)";
    static final int DEFAULT_SECONDS = 900;
    static final int RETRY_SECONDS = 60;
    static final int WAKE_SECONDS = 15;

    /**
     * Each query counts the jobs with one name, either active or queued, for the submitting user;
     * jobsInFlight sums all six, so any one such job blocks a new submission.
     */
    static final String[] GATE_SQL = new String[] {
        "SELECT COUNT(*) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '*ACTIVE', JOB_USER_FILTER => 'PMIQRY')) AS J WHERE J.JOB_NAME LIKE '%/PMIUTK15'",
        "SELECT COUNT(*) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '*JOBQ', JOB_USER_FILTER => 'PMIQRY')) AS J WHERE J.JOB_NAME LIKE '%/PMIUTK15'",
        "SELECT COUNT(*) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '*ACTIVE', JOB_USER_FILTER => 'PMIQRY')) AS J WHERE J.JOB_NAME LIKE '%/PMICOMP'",
        "SELECT COUNT(*) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '*JOBQ', JOB_USER_FILTER => 'PMIQRY')) AS J WHERE J.JOB_NAME LIKE '%/PMICOMP'",
        "SELECT COUNT(*) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '*ACTIVE', JOB_USER_FILTER => 'PMIQRY')) AS J WHERE J.JOB_NAME LIKE '%/PMIENG03'",
        "SELECT COUNT(*) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '*JOBQ', JOB_USER_FILTER => 'PMIQRY')) AS J WHERE J.JOB_NAME LIKE '%/PMIENG03'"
    };

    /**
     * Keeps the database out of singleCycle, so the scheduling logic can run against any Driver.
     */
    interface Driver {
        int jobsInFlight() throws Exception;
        void submit() throws Exception;
    }

    /**
     * Mutable deadline state: due holds a System.nanoTime value, and main replaces intervalSeconds
     * in place when the config changes.
     */
    static final class Policy {
        long due;
        int intervalSeconds;

        Policy(int intervalSeconds, long nowNanos) {
            this.intervalSeconds = intervalSeconds;
            // A new policy is due at once.
            due = nowNanos;
        }

        // Compares by difference so nanoTime wrap-around does not matter.
        boolean isDue(long nowNanos) {
            return nowNanos - due >= 0L;
        }

        void submitted(long nowNanos) {
            due = plus(nowNanos, intervalSeconds);
        }

        void retry(long nowNanos) {
            due = plus(nowNanos, RETRY_SECONDS);
        }

        /**
         * Computes the same deadline as submitted; only the caller's reason differs.
         */
        void postpone(long nowNanos) {
            due = plus(nowNanos, intervalSeconds);
        }

        static long plus(long now, int seconds) {
            // The long factor keeps the product in long: 900 seconds gives 900,000,000,000 ns,
            // beyond int range.
            return now + seconds * 1000000000L;
        }
    }

    static final class Settings {
        final boolean enabled;
        final int seconds;

        Settings(boolean enabled, int seconds) {
            this.enabled = enabled;
            this.seconds = seconds;
        }

        /**
         * Missing keys default to enabled=false and intervalSeconds=900, and each value is trimmed
         * before checking; " 600 " is accepted as 600, while 299 fails with INTERVAL_OUT_OF_RANGE.
         */
        static Settings read(Path path) throws Exception {
            // With NOFOLLOW_LINKS a symlink is not a regular file, so the check refuses a config
            // reached through a link.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path))
                throw new IOException("CONFIG_NOT_REGULAR");
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
            }
            // Any other key fails the whole read, so a misspelt key cannot silently fall back to a
            // default.
            for (String key : properties.stringPropertyNames()) {
                if (!key.equals("enabled") && !key.equals("intervalSeconds"))
                    throw new IOException("UNKNOWN_CONFIG_KEY");
            }
            String enabledText = properties.getProperty("enabled", "false").trim();
            // Only exactly "true" or "false" is accepted; "TRUE" or "yes" is an error rather than
            // false.
            if (!enabledText.equals("true") && !enabledText.equals("false"))
                throw new IOException("ENABLED_INVALID");
            int seconds;
            try {
                seconds = Integer
                    .parseInt(properties.getProperty("intervalSeconds", String.valueOf(DEFAULT_SECONDS)).trim());
            } catch (NumberFormatException exception) {
                throw new IOException("INTERVAL_NOT_INTEGER");
            }
            if (seconds < 300 || seconds > 86400)
                throw new IOException("INTERVAL_OUT_OF_RANGE");
            return new Settings(enabledText.equals("true"), seconds);
        }
    }

    static final class NativeDb implements Driver {
        public int jobsInFlight() throws Exception {
            // Loads the native driver class so that DriverManager can resolve the jdbc:db2:*local
            // URL.
            Class.forName("com.ibm.db2.jdbc.app.DB2Driver");
            int count = 0;
            try (Connection database = DriverManager.getConnection("jdbc:db2:*local")) {
                for (String sql : GATE_SQL) {
                    try (PreparedStatement statement = database.prepareStatement(sql);
                         ResultSet result = statement.executeQuery()) {
                        // A COUNT(*) query returns one row, so a missing row is treated as a
                        // failure instead of as zero.
                        if (!result.next())
                            throw new SQLException("JOB_INFO_EMPTY");
                        count += result.getInt(1);
                    }
                }
            }
            return count;
        }

        public void submit() throws Exception {
            Class.forName("com.ibm.db2.jdbc.app.DB2Driver");
            try (Connection database = DriverManager.getConnection("jdbc:db2:*local");
                 PreparedStatement statement = database.prepareStatement("CALL QSYS2.QCMDEXC(?)")) {
                // The command text is bound as a parameter to QCMDEXC; SBMJOB only queues the job,
                // so a normal return means it was submitted, not that it ran.
                statement.setString(1, SUBMIT);
                statement.execute();
            }
        }
    }

    static Path readRoot(String[] args) {
        // && binds tighter than ||, so this accepts no arguments or exactly --preflight, and both
        // use the default root.
        if (args.length == 0 || args.length == 1 && args[0].equals("--preflight")) {
            return Paths.get("/QIBM/UserData/ProtectMyi/PMIUPD/Timer");
        }
        if (args.length == 2 && args[0].equals("--root")) {
            return Paths.get(args[1]);
        }
        throw new IllegalArgumentException("ARGUMENTS_INVALID");
    }

    static void verifyDirectory(Path directory) throws IOException {
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(directory))
            throw new IOException("ROOT_NOT_PRIVATE_DIRECTORY");
    }

    /**
     * Only these fixed codes reach the output; exception messages and stack traces are never
     * printed.
     */
    static String safeError(Exception exception) {
        if (exception instanceof SQLException)
            return "NATIVE_SQL_FAIL_CLOSED";
        if (exception instanceof IOException)
            return "FILESYSTEM_OR_CONFIG_FAIL_CLOSED";
        return "RUNTIME_FAIL_CLOSED";
    }

    /**
     * Returns true only when a submission was made. Example: with interval 900 and zero jobs
     * counted, due moves to now+900 s and the job is submitted; with three jobs counted, due moves
     * to now+60 s and nothing is submitted.
     */
    static boolean singleCycle(Policy policy, long now, Driver driver) throws Exception {
        if (!policy.isDue(now))
            return false;
        if (driver.jobsInFlight() > 0) {
            policy.retry(now);
            return false;
        }
        // The deadline advances before submit, so if submit throws, the deadline is not yet due
        // and main's error handler leaves it a full interval ahead.
        policy.submitted(now);
        driver.submit();
        return true;
    }

    public static void main(String[] args) throws Exception {
        Path root = readRoot(args);
        verifyDirectory(root);
        // Preflight returns before any lock is taken, so it can run beside an active timer.
        if (args.length == 1 && args[0].equals("--preflight")) {
            Settings settings = Settings.read(root.resolve("timer.properties"));
            int existing = new NativeDb().jobsInFlight();
            System.out.println("PMI_TIMER_PREFLIGHT=READ_ONLY_PASS");
            System.out.println("PMI_TIMER_INTERVAL_SECONDS=" + settings.seconds);
            System.out.println("PMI_TIMER_ENABLED=" + settings.enabled);
            System.out.println("PMI_TIMER_EXISTING_JOB_COUNT=" + existing);
            return;
        }

        Path configPath = root.resolve("timer.properties");
        Path lockPath = root.resolve("timer.lock");
        // A symlink is refused as the lock file before it is opened or created.
        if (Files.isSymbolicLink(lockPath))
            throw new IOException("LOCK_SYMLINK");
        // The channel stays open for the whole loop; closing it would release the lock.
        try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock ownerLock;
            try {
                // tryLock returns null when another process holds the lock and throws when this
                // JVM already holds it; both cases mean another timer is running.
                ownerLock = channel.tryLock();
            } catch (OverlappingFileLockException exception) {
                throw new IOException("DUPLICATE_TIMER");
            }
            if (ownerLock == null)
                throw new IOException("DUPLICATE_TIMER");
            try (FileLock owner = ownerLock) {
                // Starts with the default interval; the first successful config read replaces it.
                Policy policy = new Policy(DEFAULT_SECONDS, System.nanoTime());
                boolean wasEnabled = false;
                String lastError = "";
                System.out.println("PMI_TIMER=STARTED_JAVA8_NO_NATIVE_COMPILER");
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Settings settings = Settings.read(configPath);
                        // While enabled, a changed interval pushes the deadline a full new
                        // interval from now; for example, a change from 900 to 600 gives due =
                        // now+600 s. While disabled, the new value is only stored.
                        if (settings.seconds != policy.intervalSeconds) {
                            policy.intervalSeconds = settings.seconds;
                            if (wasEnabled)
                                policy.postpone(System.nanoTime());
                        }
                        if (!settings.enabled) {
                            if (wasEnabled) {
                                System.out.println("PMI_TIMER=DISABLED");
                            }
                            wasEnabled = false;
                        } else {
                            long now = System.nanoTime();
                            // On a change from disabled to enabled, including the first enabled
                            // read, the deadline is reset so a submission is tried in this pass,
                            // subject to the in-flight check.
                            if (!wasEnabled)
                                policy.due = now;
                            wasEnabled = true;
                            if (singleCycle(policy, now, new NativeDb()))
                                System.out.println("PMI_TIMER=TICK_JOB_SUBMITTED_NOT_COMMITTED");
                        }
                        // Clearing the last code after a good pass lets a recurring failure be
                        // reported again.
                        lastError = "";
                    } catch (Exception exception) {
                        // Report each distinct failure once until it clears.
                        String code = safeError(exception);
                        if (!code.equals(lastError))
                            System.err.println("PMI_TIMER=" + code);
                        lastError = code;
                        // Only a deadline that has already passed is moved 60 s out; a future
                        // deadline is kept as it is.
                        if (policy.isDue(System.nanoTime()))
                            policy.retry(System.nanoTime());
                    }
                    try {
                        // Waking every 15 s means a deadline is met within about 15 s plus the
                        // query time.
                        Thread.sleep(WAKE_SECONDS * 1000L);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and leaves the loop; the try-with-resources
                        // blocks then release the lock and close the channel.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }
}
