package sydeno.qnc.sipagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SdpFileReader {

    public static final String SDP_PARAMETER_SEPARATOR = "\n";

    /**
     * Duzina najdulje SDP poruke koja se salje serveru. Maksimalna velicina SDP poruke je
     * <b>1024 okteta</b>.
     */
    public static final int SDP_MESSAGE_MAX_LENGTH = 1024;

    private FileReader fileReader;
    private BufferedReader bufferedReader;

    public SdpFileReader(String filePath) throws FileNotFoundException, IOException {
        fileReader = new FileReader(filePath);
        bufferedReader = new BufferedReader(fileReader);
        bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
    }

    public SdpFileReader(File file) throws FileNotFoundException, IOException {
        fileReader = new FileReader(file);
        bufferedReader = new BufferedReader(fileReader);
        bufferedReader.mark(SDP_MESSAGE_MAX_LENGTH);
    }

    public String getFileText() throws IOException {
        StringBuffer fileText = new StringBuffer("");
        bufferedReader.reset();
        String line = bufferedReader.readLine();
        while (line != null) {
            fileText.append(line);
            fileText.append(SDP_PARAMETER_SEPARATOR);
            line = bufferedReader.readLine();
        }
        return fileText.toString();
    }

    /**
     * Closes the file.
     */
    public void close() throws IOException {
        bufferedReader.close();
    }

    /**
     * Method meant to check if given file is SDP file. Currently every file is accepted.
     * 
     * @return always <b>true</b>
     * @throws IOException
     */
    public boolean isSDPFile() throws IOException {
        return true;
    }
}
