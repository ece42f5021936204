package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the list rows (ItemView, ImageLabelItem, Character, MediaItem). ItemList sizes and paints
 * its children only through Widget, so getWidth, getHeight and paintOverlay hand over to the
 * row's own hooks.
 */
public abstract class ListItem extends Widget {

	public Image image = null;
	public byte[] imageData = null;
	public short[] label = null;
	public short[] caption = null;
	public short[] author = null;
	public String key = null;
	public boolean pending = false;
	// True once the full details are loaded.
	public boolean loaded = false;
	public short[] data = null;
	public boolean grouped = false;

	// The row ItemList.select last moved to; rows are never shown, so Widget.isActive stays false.
	private static ListItem focused = null;

	// Saved state keeps what the server sent beside the row's own fields: its image bytes, key,
	// pending flag and whether the details are loaded.
	public final void read(DataInputStream in) throws IOException {
		imageData = Display3.readBytes(in);
		if (imageData != null) {
			image = Image.createImage(imageData, 0, imageData.length);
		}
		key = in.readBoolean() ? in.readUTF() : null;
		pending = in.readBoolean();
		loaded = in.readBoolean();
		readData(in);
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeInt(imageData == null ? 0 : imageData.length);
		if (imageData != null) {
			out.write(imageData);
		}
		out.writeBoolean(key != null);
		if (key != null) {
			out.writeUTF(key);
		}
		out.writeBoolean(pending);
		out.writeBoolean(loaded);
		writeData(out);
	}

	public abstract void readData(DataInputStream in) throws IOException;

	public abstract void writeData(DataOutputStream out) throws IOException;

	// Text for the top pane of Navigator's detail overlay
	public abstract short[] getContent();

	// Text for the bottom pane of Navigator's detail overlay
	public abstract short[] getDetail();

	public abstract int getPreferredWidth();

	public abstract int getPreferredHeight();

	public abstract void paint(Graphics g, int x, int y);

	public final int getWidth() {
		return getPreferredWidth();
	}

	public final int getHeight() {
		return getPreferredHeight();
	}

	// moveAndPaint has already moved the position to the cell ItemList gave.
	public final void paintOverlay(Graphics g) {
		paint(g, getPosX(), getPosY());
	}

	public void onFocus() {
		focused = this;
	}

	public final boolean isFocused() {
		return focused == this;
	}

	/**
	 * Draws the image at x, y and the text after it, both centred in the taller of the image and
	 * the font.
	 */
	public static void drawLabel(Graphics g, Image image, short[] text, int x, int y) {
		int rowHeight = BitmapFont.currentHeight;
		if (image != null) {
			rowHeight = Math.max(image.getHeight(), rowHeight);
			g.drawImage(image, x, y + (rowHeight - image.getHeight() >> 1), 0);
			x += image.getWidth() + 5;
		}
		if (text != null) BitmapFont.drawText(g, text, x, y + (rowHeight - BitmapFont.currentHeight >> 1), 0);
	}
}
