import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the resources of one build from its folder: id.png for images, and plain text in id.txt
 * for frames, frame sets and string tables (see README.md for the formats).
 */
public class Assets {

    /** The build's resource folder, such as "/catch/". Its MIDlet sets it. */
    static String folder = "/";

    /** Loads image id. */
    public static Image getImage(int id) {
        try {
            return Image.createImage(folder + id + ".png");
        }
        catch (IOException e) {
            throw new RuntimeException("image " + id + ": " + e);
        }
    }

    /**
     * Loads a frame list. Line i is frame i: the image region x, y, width, height in image id,
     * the origin x, y, the point x, y, then one group per hit layer, each after a ';', of four
     * numbers per rectangle.
     */
    public static Frame[] loadFrames(int id) {
        Vector lines = readLines(id);
        Image image = getImage(id);
        Frame[] frames = new Frame[lines.size()];
        for (int i = 0; i < frames.length; i++) {
            String line = (String) lines.elementAt(i);
            int semicolon = line.indexOf(';');
            int[] v = numbers(semicolon < 0 ? line : line.substring(0, semicolon));
            Frame frame = new Frame();
            frame.image = image;
            frame.imageX = v[0];
            frame.imageY = v[1];
            frame.width = v[2];
            frame.height = v[3];
            frame.originX = v[4];
            frame.originY = v[5];
            frame.pointX = v[6];
            frame.pointY = v[7];
            Vector layers = new Vector();
            while (semicolon >= 0) {
                int next = line.indexOf(';', semicolon + 1);
                layers.addElement(numbers(next < 0 ? line.substring(semicolon + 1)
                        : line.substring(semicolon + 1, next)));
                semicolon = next;
            }
            frame.layers = new int[layers.size()][];
            layers.copyInto(frame.layers);
            frames[i] = frame;
        }
        return frames;
    }

    /**
     * Loads an animation table without frames. Line n is animation n: the loop flag (1 loops,
     * 0 ends), then a frame index and a duration in ms for each step.
     */
    public static FrameSet loadFrameSet(int id) {
        Vector lines = readLines(id);
        FrameSet set = new FrameSet();
        set.animations = new int[lines.size()][];
        for (int i = 0; i < set.animations.length; i++) {
            set.animations[i] = numbers((String) lines.elementAt(i));
        }
        return set;
    }

    /** Called after each level-load step. Nothing is cached, so it only asks for a collection. */
    public static void freeMemory() {
        System.gc();
    }

    /** Reads the lines of id.txt. */
    static Vector readLines(int id) {
        InputStream in = Assets.class.getResourceAsStream(folder + id + ".txt");
        if (in == null) {
            throw new RuntimeException("missing resource " + id);
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        }
        catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
        }
        return lines;
    }

    /** Parses the whole numbers of a line, separated by spaces. */
    private static int[] numbers(String s) {
        Vector values = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf(' ', start);
            if (end < 0) {
                end = s.length();
            }
            if (end > start) {
                values.addElement(new Integer(Integer.parseInt(s.substring(start, end))));
            }
            start = end + 1;
        }
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return result;
    }
}
