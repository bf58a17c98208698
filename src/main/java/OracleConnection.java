/*
 * Command-line check that opens one Oracle JDBC connection, runs a validity check on it and prints
 * how long that check took. main reads flag/value pairs into local strings, requires a user and
 * password, and builds a thin url from host, port and sid when none is given. The -ssl flag picks
 * a branch that first loads the driver class by name and adds trust store settings to the
 * connection properties. Both branches then connect, time one isValid call, print the result and
 * close the connection.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class OracleConnection {

    /**
     * Prints the optional message and the usage text, then ends the process with the given status,
     * so callers rely on it never returning.
     */
    private static void printUsage(String message, int exitStatus) {
        if (message != null) System.out.println(message);
        System.out.print(USAGE);
        System.exit(exitStatus);
    }
    private static final String USAGE =
              "Usage:\n"
            + "run [options] \n"
            + " -h <DB host>\n"
            + " -p <DB port>\n"
            + " -sid <DB sid>\n"
            + " -u <DB user>\n"
            + " -pwd <DB password>\n"
            + " -url <Oracle thin url>\n"
            + " -ssl\n"
            + " -trustorefile < trust store file location>\n"
            + " -trustoretype < PKCS12 or JKS or ..>\n"
            + " -trustorePwd <trust store password>\n";
    /**
     * Flags may come in any order; a repeated flag keeps its last value, and an argument matching
     * no flag is skipped without error.
     */
    public static void main(String[] args) {
        String host = "";
        String port = "";
        String sid = "";
        String user = "";
        String password = "";
        String url = "";
        int ssl = 0;
        String trustStoreFile = "";
        String trustStoreType = "";
        String trustStorePassword = "";
        for (int optIdx=0; optIdx < args.length; optIdx++) {
            String option = args[optIdx];
            if ("-help".equals(option)) {
                // -help exits with status 0 before any later argument is read.
                printUsage(null, 0);
            }
            else if (option.equals("-h")) {
                // The pre-increment moves past the flag to its value, so "-h dbhost" uses two
                // slots; if the flag is the last argument, printUsage exits before the
                // out-of-range read on the next line.
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB host", 1);
                host = args[optIdx];
            }
            else if (option.equals("-p")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB port", 1);
                port = args[optIdx];
            }
            else if (option.equals("-sid")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB sid", 1);
                sid = args[optIdx];
            }
            else if (option.equals("-u")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB user", 1);
                user = args[optIdx];
            }
            else if (option.equals("-pwd")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB password", 1);
                password = args[optIdx];
            }
            else if (option.equals("-ssl")) {
                // -ssl takes no value, so the index is not advanced.
                ssl = 1;
            }
            else if (option.equals("-url")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB thin url", 1);
                url = args[optIdx];
            }
            else if (option.equals("-trustorefile")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB trust store file", 1);
                trustStoreFile = args[optIdx];
            }
            else if (option.equals("-trustoretype")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB trust store type", 1);
                trustStoreType = args[optIdx];
            }
            else if (option.equals("-trustorePwd")) {
                if (++optIdx >= args.length) printUsage("Invalid arguments, no DB trust store password", 1);
                trustStorePassword = args[optIdx];
            }
        }
        // Only user and password are required. Every other setting stays an empty string unless it
        // is given; without -url, the url is built from host, port and sid.
        if (user.isEmpty()) printUsage("DB user not specified!! ", 1);
        if (password.isEmpty()) printUsage("DB password not specified!! ", 1);
        // For example host "dbhost", port "1521" and sid "ORCL" give
        // "jdbc:oracle:thin:@dbhost:1521:ORCL"; an explicit -url bypasses all three.
        if (url.isEmpty()) url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
        // The driver reads the login from these keys; the ssl branch adds its trust store keys to
        // the same object.
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        Connection connection = null;
        if (ssl != 0) {
            try {
                // If the class is missing, the method returns after printing, so the process ends
                // without the exit status 1 used for connection errors.
                Class.forName("oracle.jdbc.driver.OracleDriver");
            } catch (ClassNotFoundException e) {
                System.out.println("ERROR: Oracle JDBC Driver not found");
                e.printStackTrace();
                return;
            }
            // All three trust store values are set even when left empty, since no check is made
            // that they were given.
            properties.setProperty("javax.net.ssl.trustStore", trustStoreFile);
            properties.setProperty("javax.net.ssl.trustStoreType", trustStoreType);
            properties.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            try {
                connection = DriverManager.getConnection(url, properties);
                if (connection != null) {
                    System.out.println("Connected to the database Success!");
                    long start = System.nanoTime();
                    double s1 = start / 1e9;
                    double ms1 = (start % 1e9) / 1e6;
                    // The 5 is a timeout in seconds; the nanoTime calls on either side bracket
                    // only this check, not the connect.
                    boolean isValid = connection.isValid(5);
                    long end = System.nanoTime();
                    double s2 = end / 1e9;
                    double ms2 = (end % 1e9) / 1e6;
                    // elapsed time from the full timestamps, so a second boundary cannot make it negative
                    double rtt = (end - start) / 1e6;
                    System.out.println("Round Trip time: " + rtt + " ms");
                    connection.close();
                } else {
                    System.out.println("Failed to make connection!");
                }
            } catch (SQLException e) {
                // SQL failures print only the state and message to standard error and exit with
                // status 1; any other exception prints its stack trace and also exits with 1.
                System.err.format("SQL State: %s\n%s", e.getSQLState(), e.getMessage());
                System.exit(1);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        } else {
            try {
                // Unlike the ssl branch, no driver class is loaded here and only user and password
                // go to the driver.
                connection = DriverManager.getConnection(url, properties);
                if (connection != null) {
                    System.out.println("Connected to the database Success!!!!!");
                    long s1 = System.nanoTime();
                    double dtbs1 = s1 / 1e9;
                    double dtbms1 = (s1 % 1e9) / 1e6;
                    // Timed the same way as the ssl branch, with the same 5 second timeout.
                    boolean isValid = connection.isValid(5);
                    long e1 = System.nanoTime();
                    double dtbs2 = e1 / 1e9;
                    double dtbms2 = (e1 % 1e9) / 1e6;
                    // elapsed time from the full timestamps, so a second boundary cannot make it negative
                    double rtt = (e1 - s1) / 1e6;
                    System.out.println("Round Trip time: " + rtt + " ms");
                    connection.close();
                } else {
                    System.out.println("Failed to make connection!");
                }
            } catch (SQLException e) {
                System.err.format("SQL State: %s\n%s", e.getSQLState(), e.getMessage());
                System.exit(1);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
    }
}
