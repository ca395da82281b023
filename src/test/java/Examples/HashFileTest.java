/*
 * Runs the HashFile example as a separate process on a temporary file and checks its standard
 * output against the JDK digests. It then checks the usage message and exit code when no hash type
 * is given.
 */
package Examples;

import Hashing.Expected;
import Hashing.HashType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HashFileTest {

    /**
     * Runs the example in its own JVM, since it exits on wrong arguments
     */
    private static Process Run(String... args) throws Exception {
        // Starts the same java binary with this JVM's class path, so the child process can load
        // HashFile and its dependencies.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HashFile.class.getName());
        builder.command().addAll(List.of(args));
        Process process = builder.start();
        // Waiting first matters because exitValue throws while the process is still running.
        process.waitFor();
        return process;
    }

    @Test
    void PrintsChecksumsOfFileAndUsageWithoutArguments(@TempDir Path folder) throws Exception {
        // Two chunks, the last one ending inside a sector
        byte[] data = Expected.Data(1024 * 1024 + 1000, 21);
        Path file = Files.write(folder.resolve("data.bin"), data);
        Process process = Run(file.toString(), "htMD5", "htSHA3_256");
        assertEquals(0, process.exitValue());
        // Types print in enum order, and 1,049,576 bytes make 2048 sectors plus 2 more, so the
        // last sector index is 2049.
        assertEquals("htMD5 " + Expected.Checksum(HashType.htMD5, data) + "\n"
                        + "htSHA3_256 " + Expected.Checksum(HashType.htSHA3_256, data) + "\n"
                        + "Last calculated sector: 2049\n",
                new String(process.getInputStream().readAllBytes()));

        process = Run(file.toString());
        assertEquals(1, process.exitValue());
        assertTrue(new String(process.getErrorStream().readAllBytes()).startsWith("Usage: HashFile FILE TYPE..."));
    }
}
