package z.playw.engine.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the
 * jar / classpath root.
 */
public final class ImageBank {
    /**
     * Created on first use and kept for the rest of the run.
     */
    private static ImageBank instance;

    public static ImageBank getInstance() {
        if (instance == null) {
            instance = new ImageBank();
        }
        return instance;
    }

    /** The whole bytes of the resource "/" + name, or null when it is missing. */
    public byte[] load(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read reports the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read failure gives null, the same as a missing resource, so callers cannot tell
            // the two apart.
            return null;
        } finally {
            // Runs after success and failure alike; an error while closing is dropped so it cannot
            // replace the result.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The Image of the resource "/" + name, or null when it is missing. Decoded from the loaded
     * bytes, so it does not depend on which class the device resolves a resource path against.
     */
    public static Image loadImage(String name) {
        byte[] data = getInstance().load(name);
        if (data == null) {
            return null;
        }
        // Decodes the whole array, from offset 0 to its length.
        return Image.createImage(data, 0, data.length);
    }
}
