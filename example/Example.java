import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;

/**
 * The host application's part: configures log4j from the file named by the first argument, then logs each line of
 * standard input with its first word in the MDC under the sifting Key USER ("-" for none) and the rest as message.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        PropertyConfigurator.configure(args[0]);
        Logger logger = Logger.getLogger(Example.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            // The limit of 2 keeps the rest of the line, inner spaces included, as one message; a
            // blank line gives one empty word and is skipped.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("-")) {
                MDC.remove("USER");
            } else {
                MDC.put("USER", words[0]);
            }
            logger.info(words.length > 1 ? words[1] : "");
        }
        // Closes all appenders so their output is complete before the JVM exits.
        LogManager.shutdown();
    }
}
