/*
 * Console helpers that ask the user for a yes/no answer, wait for a key press or a line of input,
 * and run external commands. The prompt methods read from a caller-supplied InputStream one
 * character at a time, and askForConfirm builds on waitForInputString. The runCommand overloads
 * all funnel into the three-argument version, which starts the process, optionally captures its
 * output and waits for its exit code. The deprecated overload uses its own reading loop instead.
 */
package util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import rv3D.Nullable;

import util.logging.Rvlog;

public class RvUtilCommandLine {

    /**
     * Number of unrecognized answers askForConfirm accepts before it gives up and returns false.
     */
    private static final int MAX_TRIES = 3;

    public static boolean askForConfirm(String msg, Boolean defaultAnswer,
                                        PrintStream out, InputStream in) throws IOException {
        // The capital letter in the hint marks the answer that a bare enter selects, e.g. a
        // default of true shows "Y/n".
        String def = "y/n";
        if (defaultAnswer != null) {
            def = defaultAnswer ? "Y/n" : "y/N";
        }
        for (int i = MAX_TRIES; i > 0; i--) {
            out.println(msg + " " + def + "[enter] to confirm choice");
            String inputString = waitForInputString(in);
            boolean done = true;
            boolean answer = false;
            // Input is lowercased, so "YES" and "Oui" are accepted; French words are accepted
            // alongside English ones.
            switch (inputString.toLowerCase()) {
                case "y":
                case "o":
                case "yes":
                case "oui":
                    answer = true;
                    break;
                case "n":
                case "non":
                case "no":
                    break;
                // An empty line takes the default when there is one; otherwise it falls through to
                // the default case and costs a try. End of stream also yields an empty line.
                case "":
                    if (defaultAnswer != null) {
                        answer = defaultAnswer;
                        break;
                    }
                    done = false;

                default:
                    done = false;
                    break;
            }
            if (done) {
                return answer;
            }
            out.println("sorry, " + inputString + " not recognized. please answer any of yes, y, oui, o, no, non or n");
            if (defaultAnswer != null) {
                out.println("you can just type enter for " + (defaultAnswer ? "yes" : "no"));
            }

            out.println(i + " tries remaining.");
        }
        out.println("3 tries used. Assuming NO.");
        return false;
    }


    public static boolean waitForInput(InputStream in, String msg) {
        return waitForInput(in, msg, System.out);
    }

    public static boolean waitForInput(InputStream in, String msg, PrintStream out) {
        out.printf(msg);
        try {
            // Only one character is consumed; any further typed characters stay in the stream for
            // the next reader.
            char c = (char) in.read();
            if (c == '\r') { // skip the '\n' of a '\r\n' line ending
                in.read();
            }
            return true;
        } catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return false;
    }

    /**
     * Reads characters until a newline and returns the trimmed line.
     */
    public static String waitForInputString(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        while (true) {
            // read returns -1 at end of stream, which ends the line just like a newline does.
            int inRead = in.read();
            if (inRead != -1) {
                char c = (char) inRead;
                if (c == '\n') { // end of input indicated by return.
                    break;
                }
                b.append(c);
            } else {
                break;
            }
            Thread.yield();
        }
        // Trimming removes the carriage return of a CRLF ending and surrounding spaces, so "
        // yes\r\n" yields "yes".
        return b.toString().trim();
    }

    public static int runCommand(String... vCommands) {
        return runCommand(null, null, vCommands);
    }

    public static int runCommand(StringWriter writer, String... aCommands) {
        return runCommand(writer, null, aCommands);
    }

    public static int runCommand(@Nullable StringWriter writer, @Nullable File pathCWD, String... aCommands) {
        // Null entries are dropped so optional arguments can be passed as null without breaking
        // ProcessBuilder.
        List<String> vCommands = new ArrayList<>(aCommands.length);
        for (String sCommand : aCommands) {
            if (sCommand != null) {
                vCommands.add(sCommand);
            }
        }
        Rvlog.logger.debug("runCommand: {}", vCommands);
        try {
            ProcessBuilder pb = new ProcessBuilder().command(vCommands);
            if (writer == null) {
                // Without a writer the child shares the JVM's standard streams, so its output
                // appears directly on the console.
                pb = pb.inheritIO();
            }
            if (pathCWD != null) {
                pb.directory(pathCWD);
            }
            // stderr is merged into stdout, so a writer receives both in arrival order.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            if (writer != null) {
                // Output is read to the end before waitFor, so a child producing large output does
                // not block on a full pipe.
                writer.append(IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8));
            }
            return proc.waitFor();
        } catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        } catch (InterruptedException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
        // 999 is returned both when the process could not start and when waiting was interrupted.
        return 999;
    }

    @Deprecated
    public static int runCommand(String dosCommand, StringBuilder sOut) {
        // -2 remains the result if exec or reading fails before an exit code is obtained.
        int exitCode = -2;
        try {
            Process process = Runtime.getRuntime().exec(dosCommand);
            InputStream in = process.getInputStream();
            char ch;
            // read's -1 end-of-stream value, cast to char, becomes 0xFFFF, which ends the loop.
            while ((ch = (char) in.read()) != 0xFFFF) {
                sOut.append(ch);
            }
            in.close();
            exitCode = process.waitFor();
            return exitCode;
        } catch (Exception ex) {
            Rvlog.logger.error("runCommand failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
        }
        return exitCode;
    }

}
