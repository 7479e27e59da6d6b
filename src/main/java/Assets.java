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
            Vector groups = split((String) lines.elementAt(i), ';');
            int[] v = numbers((String) groups.elementAt(0));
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
            frame.layers = new int[groups.size() - 1][];
            for (int layer = 0; layer < frame.layers.length; layer++) {
                frame.layers[layer] = numbers((String) groups.elementAt(layer + 1));
            }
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
        Vector lines = split(text, '\n');
        if (((String) lines.lastElement()).length() == 0) {
            lines.removeElementAt(lines.size() - 1);
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (line.endsWith("\r")) {
                lines.setElementAt(line.substring(0, line.length() - 1), i);
            }
        }
        return lines;
    }

    /** Parses the whole numbers of a text, separated by spaces. */
    private static int[] numbers(String s) {
        Vector parts = split(s, ' ');
        int[] values = new int[parts.size()];
        int n = 0;
        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.elementAt(i);
            if (part.length() > 0) {
                values[n++] = Integer.parseInt(part);
            }
        }
        int[] result = new int[n];
        System.arraycopy(values, 0, result, 0, n);
        return result;
    }

    /** Splits s at every c. */
    private static Vector split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        for (int end = s.indexOf(c); end >= 0; end = s.indexOf(c, start)) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }
}
