/*
 * Drives the command-line program end to end: each test starts ./run as a child process with
 * chosen arguments, then checks the exit status and the combined output. One helper gathers stdout
 * and stderr together as UTF-8 and waits for the process to exit. Another picks an unused local
 * port, so Oracle URLs point at a place where nothing listens. The tests cover the usage text,
 * argument errors, plain and SSL connections through a PostgreSQL JDBC URL, trust-store options
 * that reach the Oracle thin driver, and a URL built from host, port and SID.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program through ./run, as a user does; the database tests need stubs/oracle-db running. */
class OracleConnectionTest {

    /**
     * PostgreSQL JDBC URL on local port 15432; runs that connect through it need a server
     * listening there.
     */
    private static final String STAND_IN = "jdbc:postgresql://127.0.0.1:15432/postgres";

    private record Result(int status, String output) {}

    private static Result run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("./run"));
        command.addAll(List.of(args));
        // Merging stderr into stdout puts error text in the same output string the tests match
        // against.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor stops a child that fills its pipe buffer from blocking
        // forever.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS choose a free port, and the socket closes on return, so
        // nothing listens there, though another process could still take it first.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void helpPrintsEachOptionOnItsOwnLine() throws Exception {
        // The trailing "-u" has no value yet the run exits 0, while the same gap exits 1 below, so
        // help is handled before argument checks.
        Result result = run("-help", "-u");
        assertEquals(0, result.status());
        List<String> lines = result.output().lines().toList();
        // Each entry must appear as a whole line with exactly this spacing and spelling.
        for (String line : List.of("run [options] ", " -pwd <DB password>", " -url <Oracle thin url>", " -ssl",
                " -trustorefile < trust store file location>", " -trustoretype < PKCS12 or JKS or ..>",
                " -trustorePwd <trust store password>")) {
            assertTrue(lines.contains(line), line);
        }
        assertTrue(result.output().endsWith("\n"));
    }

    @Test
    void missingValueOrPasswordPrintsMessageAndUsage() throws Exception {
        Result noValue = run("-pwd", "tiger", "-u");
        assertEquals(1, noValue.status());
        // The error message comes first, followed by the usage block.
        assertTrue(noValue.output().startsWith("Invalid arguments, no DB user\nUsage:\n"), noValue.output());
        Result noPassword = run("-u", "scott", "-url", STAND_IN);
        assertEquals(1, noPassword.status());
        assertTrue(noPassword.output().startsWith("DB password not specified!! \nUsage:\n"), noPassword.output());
    }

    @Test
    void plainCheckConnectsAndWrongPasswordFails() throws Exception {
        Result ok = run("-u", "scott", "-pwd", "tiger", "-url", STAND_IN);
        assertEquals(0, ok.status(), ok.output());
        // The plain path prints five exclamation marks and the SSL path one, so each pattern shows
        // which path ran; E and minus allow a time printed in scientific notation.
        assertTrue(ok.output().matches("Connected to the database Success!!!!!\nRound Trip time: [0-9.E-]+ ms\n"), ok.output());
        Result bad = run("-u", "scott", "-pwd", "wrong", "-url", STAND_IN);
        assertEquals(1, bad.status());
        // The driver's SQL state is printed first on failure.
        assertTrue(bad.output().startsWith("SQL State: 28P01\n"), bad.output());
    }

    @Test
    void sslCheckConnects() throws Exception {
        Result result = run("-ssl", "-u", "scott", "-pwd", "tiger", "-url", STAND_IN + "?sslmode=require");
        assertEquals(0, result.status(), result.output());
        assertTrue(result.output().matches("Connected to the database Success!\nRound Trip time: [0-9.E-]+ ms\n"), result.output());
    }

    @Test
    void trustStoreSettingsReachTheOracleDriver(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("trust.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which is then saved under the password later
        // given as -trustorePwd.
        keyStore.load(null, null);
        try (FileOutputStream out = new FileOutputStream(store.toFile())) {
            keyStore.store(out, "secret".toCharArray());
        }
        // With the trust store given, the driver gets as far as ORA-12541 on this unused port;
        // without it, the run reports ORA-17958 instead.
        String url = "jdbc:oracle:thin:@tcps://127.0.0.1:" + freePort() + "/XE";
        Result with = run("-ssl", "-u", "x", "-pwd", "y", "-url", url,
                "-trustorefile", store.toString(), "-trustoretype", "PKCS12", "-trustorePwd", "secret");
        assertEquals(1, with.status());
        assertTrue(with.output().contains("ORA-12541"), with.output());
        Result without = run("-ssl", "-u", "x", "-pwd", "y", "-url", url);
        assertEquals(1, without.status());
        assertTrue(without.output().contains("ORA-17958"), without.output());
    }

    @Test
    void hostPortAndSidMakeTheUrl() throws Exception {
        int port = freePort();
        // No -url is passed, so the ORA-12541 message naming this host and port shows the URL was
        // built from -h, -p and -sid.
        Result result = run("-h", "127.0.0.1", "-p", String.valueOf(port), "-sid", "XE", "-u", "x", "-pwd", "y");
        assertEquals(1, result.status());
        assertTrue(result.output().contains("ORA-12541: Cannot connect. No listener at host 127.0.0.1 port " + port),
                result.output());
    }
}
