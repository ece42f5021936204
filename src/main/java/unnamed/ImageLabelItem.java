package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List row with a centred title, a framed image from ListItem, and an optional icon beside a
 * wrapped subtitle.
 */
public class ImageLabelItem extends ListItem {

	public short[] title;
	public short[] codes;
	public short[] description;
	public Image icon;
	
	private static int padding = 2;

	public ImageLabelItem() {
		title = null;
		caption = null;
		icon = null;
	}
	
	public short[] getContent() {
		return codes;
	}
	
	public final short[] getDetail() {
		return author;
	}
	
	/**
	 * Field order here must match readData exactly; caption is not stored, so it is null after a
	 * read.
	 */
	public final void writeData(DataOutputStream output) throws IOException {
		Display3.writeShortArray(output, title);
		Display3.writeShortArray(output, description);
		Display3.writeShortArray(output, author);
		Display3.writeShortArray(output, codes);
	}

	public final void readData(DataInputStream input) throws IOException {
		title = Display3.readShortArray(input);
		description = Display3.readShortArray(input);
		author = Display3.readShortArray(input);
		codes = Display3.readShortArray(input);
	}
	
	/**
	 * The title row is always reserved, as paint does; the image and the gap below it only when
	 * there is an image (-padding takes that gap off again). Without both title and caption, the
	 * icon row takes the taller of icon and font height, and a caption alone one text row.
	 */
	public final int getPreferredHeight() {
		if (title == null || caption == null) {
			return padding + BitmapFont.currentHeight + (image != null ? image.getHeight() + padding : 0) + (icon != null ? Math.max(icon.getHeight(), BitmapFont.currentHeight) : caption != null ? BitmapFont.currentHeight : 0);
		} else {
			// Shift binds looser than plus, so the text-only case is (padding + font height) * 2,
			// e.g. (2 + 10) << 1 = 24.
			return (image != null ? image.getHeight() : -padding) + (icon != null ? (padding << 1) + BitmapFont.currentHeight + Math.max(icon.getHeight(), BitmapFont.currentHeight) : (padding + BitmapFont.currentHeight << 1));
		}
	}

	public final int getPreferredWidth() {
		// Six extra pixels give a three-pixel margin each side of the image.
		return (image != null ? image.getWidth() : 0) + 6;
	}
	
	public final void paintTitle(Graphics graphics, int x, int y) {
		ListItem.drawLabel(graphics, image, title, x, y);
	}
	
	public final void paint(Graphics graphics, int x, int y) {
		int offset = y;
		int titleWidth;
		BitmapFont.setCurrentFont(Display3.fontIndex);
		
		if (title != null) {
			// Titles wider than the row wrap at the image width; shorter ones are centred by
			// halving the spare width.
			if ((titleWidth = BitmapFont.measureText(title)) > getPreferredWidth()) {
				BitmapFont.drawWrapped(graphics, title, x + 2, offset, getPreferredWidth() - 6, 0);
			} else {
				BitmapFont.drawText(graphics, title, x + (getPreferredWidth() - titleWidth >> 1), offset, 0);
			}
		}

		// The title row is reserved even when there is no title, so the image keeps its position.
		offset = offset + (padding + BitmapFont.currentHeight);
		
		if (image != null) {
			int imageX = x + (getPreferredWidth() - image.getWidth() >> 1);
			graphics.drawImage(image, imageX, offset, 0);
			Display3.drawFrame(graphics, imageX, offset, image.getWidth(), image.getHeight(), isFocused() ? 5 : 6);
			offset += padding + image.getHeight();
		}
		
		// The caption starts with the full row width.
		int captionWidth = getPreferredWidth();
		if (icon != null) {
			graphics.drawImage(icon, x + 3, offset, 0);
			// The icon plus seven pixels of margin is taken off the caption's start and width.
			x += 7 + icon.getWidth();
			captionWidth -= 7 + icon.getWidth();
		}
		
		if (caption != null) {
			BitmapFont.drawWrapped(graphics, caption, x, offset, captionWidth, 0);
		}
		
	}

}
