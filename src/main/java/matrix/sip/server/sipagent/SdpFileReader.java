package matrix.sip.server.sipagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class is used to read the contents from a file.
 */
public class SdpFileReader {

    private FileReader fileReader;
    private BufferedReader bufferedReader;

    public static final String SDP_PARAMETER_SEPARATOR = "\n";
    public static final int SDP_MESSAGE_MAX_LENGTH = 1024;

    public SdpFileReader(String filePath) throws FileNotFoundException, IOException {
        // Create a new FileReader object.
        fileReader = new FileReader(filePath);

        // Create a new BuffferedReader object.
        bufferedReader = new BufferedReader(fileReader);

        // Mark the place we are reading from.
        bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
    }

    public SdpFileReader(File file) throws FileNotFoundException, IOException {
        // Create a new FileReader object.
        fileReader = new FileReader(file);

        // Create a new BuffferedReader object.
        bufferedReader = new BufferedReader(fileReader);

        // Mark the place we are reading from.
        bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
    }

    public String getFileText() throws IOException {
        // The buffer in which the file is stored.
        StringBuffer fileTextBuffer = new StringBuffer("");

        // Read input from the input stream, line by line,
        // and add each line to the fileTextBuffer object,
        // delimiting it with SDP_PARAMETER_SEPARATOR.

        bufferedReader.reset();
        String current = bufferedReader.readLine();
        while (current != null) {
            fileTextBuffer.append(current);
            fileTextBuffer.append(SDP_PARAMETER_SEPARATOR);
            current = bufferedReader.readLine();
        }

        return fileTextBuffer.toString();
    }

    // Closes the file.
    public void close() throws IOException {
        bufferedReader.close();
    }

    // Every file is currently treated as an SDP file.
    public boolean isSDPFile() throws IOException {
        return true;
    }
}
