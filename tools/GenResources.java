import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the binary resources the client loads into src/main/resources. Run by hand from the
 * project root when they need to change: java tools/GenResources.java
 * - font.bin: one bitmap font (id 0) whose charset is the printable ASCII characters '!'..'~'
 * - texts.bin: the texts table; row n holds the placeholder "#n"
 * - charmap.bin: an empty qwerty map and the chars '1'..'9'
 * - the images Settings.imageSetNames and the spinner name, as blank placeholders with the
 *   geometry the code cuts from them (radiobutton/checkbox show their checked/unchecked halves)
 */
public class GenResources {

    static final String DIR = "src/main/resources/";
    static final String CHARSET = charset();
    static final int ROWS = 311;

    /**
     * These are the 94 printable ASCII characters '!' (0x21) to '~' (0x7E). A code in texts.bin is
     * a character's index in this string, so font.bin and texts.bin must share it.
     */
    static String charset() {
        StringBuilder b = new StringBuilder();
        for (char c = '!'; c <= '~'; c++) {
            b.append(c);
        }
        return b.toString();
    }

    public static void main(String[] args) throws IOException {
        font();
        texts();
        charmap();
        blank("menu_icons", 24 * 8, 24);
        blank("portal_icons", 24 * 8, 24);
        blank("item_sel_rect_set", 12, 24);
        blank("menu_item_sel_grad_set", 4, 16);
        blank("titleside_grad_set", 4, 18);
        blank("dialog_icons", 16 * 3, 16);
        blank("player_controls", 24 * 6, 24 * 2);
        blank("logintileset", 16, 16);
        blank("softbtn_grad", 4, 16);
        blank("frame_corner", 4, 4);
        blank("mess_pictograms", 10, 20);
        blank("arrows", 7 * 4, 7);
        blank("play_pic", 12, 12);
        blank("spinner", 12 * 6, 12);
        check("radiobutton");
        check("checkbox");
    }

    static void font() throws IOException {
        Font awt = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(awt);
        // Every glyph gets the advance of 'W', a full cell of the monospaced font. A 7-pixel cell
        // makes the strip 658 pixels wide.
        int w = m.charWidth('W');
        int h = m.getAscent() + m.getDescent();
        BufferedImage strip = new BufferedImage(w * CHARSET.length(), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        // With antialiasing off, every pixel is either black or transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awt);
        g.setColor(Color.BLACK);
        for (int i = 0; i < CHARSET.length(); i++) {
            g.drawString(String.valueOf(CHARSET.charAt(i)), i * w, m.getAscent());
        }
        byte[] png = png(strip);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeUTF(CHARSET);
        out.writeByte(0xFE);
        for (int i = 0; i < CHARSET.length(); i++) {
            // writeByte keeps only the low 8 bits, so the cell width must stay under 256.
            out.writeByte(w);
        }
        out.writeInt(png.length);
        out.write(png);
        write("font.bin", bytes.toByteArray());
    }

    static void texts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(ROWS);
        for (int n = 0; n < ROWS; n++) {
            // row 210 is sliced to its first 8 codes, so it carries its placeholder twice
            String text = n == 210 ? "#210#210" : "#" + n;
            out.writeShort(text.length());
            for (int i = 0; i < text.length(); i++) {
                // Each character is written as its CHARSET index, so "#5" gives 2, 20. A character
                // outside CHARSET would give -1.
                out.writeShort(CHARSET.indexOf(text.charAt(i)));
            }
        }
        write("texts.bin", bytes.toByteArray());
    }

    static void charmap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(0);
        for (char c = '1'; c <= '9'; c++) {
            out.writeChar(c);
        }
        write("charmap.bin", bytes.toByteArray());
    }

    static void blank(String name, int w, int h) throws IOException {
        // A new ARGB image starts with all pixels zero, so it is fully transparent.
        write(name + ".png", png(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)));
    }

    static void check(String name) throws IOException {
        // The left 10x10 half gets a filled 8x8 square and the right half an outline. drawRect(11,
        // 1, 7, 7) also covers 8x8 pixels.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(1, 1, 8, 8);
        g.drawRect(11, 1, 7, 7);
        write(name + ".png", png(image));
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // The path is relative to the working directory, so run this from the project root. The
        // folder must already exist, and an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(DIR + name))) {
            out.write(data);
        }
    }
}
