package engine;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The SMS port and text of a payment, read from a resource of two UTF-8 lines: port, then text.
 */
public final class SiteInfo {
    private String port;
    private String content;

    public static SiteInfo load(String path, MIDlet midlet) throws Exception {
        InputStream input = midlet.getClass().getResourceAsStream(path);
        byte[] data = new byte[256];
        int length = new DataInputStream(input).read(data);
        input.close();
        String text = new String(data, 0, length, "UTF-8").trim();
        SiteInfo info = new SiteInfo();
        int lineEnd = text.indexOf('\n');
        info.port = text.substring(0, lineEnd).trim();
        info.content = text.substring(lineEnd + 1).trim();
        return info;
    }

    public String getPort() {
        return port;
    }

    public String getContent() {
        return content;
    }
}
