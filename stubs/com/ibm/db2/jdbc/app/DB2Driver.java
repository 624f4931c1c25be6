/*
 * Stand-in for the IBM i native JDBC driver, which exists only on an IBM i host. It is not the
 * real driver: it knows only the statements PmiUpdateTimer sends. The host's job table is a plain
 * text file named by the system property db2stub.jobFile, one job a line: status (*ACTIVE or
 * *JOBQ), user, job name. A file that does not exist yet is an empty table.
 */
package com.ibm.db2.jdbc.app;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DB2Driver implements Driver {
    public static final String JOB_FILE_PROPERTY = "db2stub.jobFile";
    static final String URL = "jdbc:db2:*local";
    static final Pattern COUNT = Pattern.compile("SELECT COUNT\\(\\*\\) FROM TABLE\\(QSYS2\\.JOB_INFO\\("
        + "JOB_STATUS_FILTER => '([^']*)', JOB_USER_FILTER => '([^']*)'\\)\\) AS J WHERE J\\.JOB_NAME LIKE '%/([^']*)'");
    static final Pattern SUBMIT = Pattern.compile("SBMJOB .*\\bJOB\\(([^)]+)\\) .*\\bUSER\\(([^)]+)\\).*");

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        // Unlike a real Connection, which also offers createStatement, commit and the rest, this
        // proxy supports only one-argument prepareStatement and close; every other call throws.
        return proxy(Connection.class, (self, method, args) -> {
            if (method.getName().equals("prepareStatement") && args.length == 1)
                return statement((String)args[0]);
            if (method.getName().equals("close"))
                return null;
            throw new SQLFeatureNotSupportedException(method.getName());
        });
    }

    static PreparedStatement statement(String sql) {
        String[] parameter = new String[1];
        // The SQL is only matched when the statement runs: executeQuery answers just the one
        // job-count query, counted from the job file, and execute does not run the CL command but
        // appends the SBMJOB's user and job to that file as a *JOBQ line.
        return proxy(PreparedStatement.class, (self, method, args) -> {
            switch (method.getName()) {
                case "setString":
                    if ((Integer)args[0] != 1)
                        throw new SQLException("PARAMETER_INDEX");
                    parameter[0] = (String)args[1];
                    return null;
                case "executeQuery":
                    Matcher count = COUNT.matcher(sql);
                    if (!count.matches())
                        throw new SQLException("UNKNOWN_QUERY");
                    return result(countJobs(count.group(1), count.group(2), count.group(3)));
                case "execute":
                    Matcher submit = SUBMIT.matcher(parameter[0] == null ? "" : parameter[0]);
                    if (!sql.equals("CALL QSYS2.QCMDEXC(?)") || !submit.matches())
                        throw new SQLException("UNKNOWN_STATEMENT");
                    String line = "*JOBQ " + submit.group(2) + " " + submit.group(1) + System.lineSeparator();
                    Files.write(jobFile(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                    return false;
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    static int countJobs(String status, String user, String name) throws SQLException {
        Path file = jobFile();
        int count = 0;
        try {
            if (!Files.exists(file))
                return 0;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] job = line.trim().split("\\s+");
                if (job.length == 3 && job[0].equals(status) && job[1].equals(user) && job[2].equals(name))
                    count++;
            }
        } catch (IOException exception) {
            throw new SQLException("JOB_FILE_UNREADABLE", exception);
        }
        return count;
    }

    static ResultSet result(int count) {
        boolean[] read = new boolean[1];
        return proxy(ResultSet.class, (self, method, args) -> {
            switch (method.getName()) {
                case "next":
                    boolean first = !read[0];
                    read[0] = true;
                    return first;
                case "getInt":
                    if (!read[0] || (Integer)args[0] != 1)
                        throw new SQLException("NO_SUCH_COLUMN");
                    return count;
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(method.getName());
            }
        });
    }

    static Path jobFile() throws SQLException {
        String name = System.getProperty(JOB_FILE_PROPERTY);
        if (name == null)
            throw new SQLException(JOB_FILE_PROPERTY + " is not set");
        return Paths.get(name);
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    public boolean acceptsURL(String url) {
        return URL.equals(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * The version numbers are fixed at zero here, unlike the real driver, which reports its own.
     */
    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
