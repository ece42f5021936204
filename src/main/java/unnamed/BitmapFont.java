package unnamed;

import com.privebex.mtclient.core.Midlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font: each font file holds an id byte, a UTF charset string and a
// sequence of glyph strips. A strip starts with a marker byte: the marker code
// is followed by one width byte per charset character, a non-negative value
// reuses the widths of an earlier strip, and any other negative value adds an
// empty slot. Each non-empty strip then holds an int length and the image bytes.

// Text is encoded as shorts: (font id << 8) | charset index, with -1 for a
// space, -2 for a line break and -3 for an unknown character.


public final class BitmapFont {

	/**
	 * Read as a signed byte this marker is negative, so it never collides with a strip index that
	 * reuses widths.
	 */
	private static byte markerCode = (byte) 0xFE;

	/**
	 * These codes are negative as shorts, so no real glyph code can equal them while font ids stay
	 * below 0x80.
	 */
	public static final short SC_EOL = (short) 0xFFFE;
	public static final short SC_SPACE = (short) 0xFFFF;
	public static final short SC_ERROR = (short) 0xFFFD;

	public static final short[] newlineSeq = new short[] { SC_EOL }; 

	public static short[] ellipsis = new short[3];
	public static int ellipsisWidth = 0;

	public static short codeAsterisk;
	public static short asteriskWidth;
	public static short codePeriod;

	// Encoded text rows loaded by loadGlyphRows
	private static short[][] glyphRows = null;

	// Font data
	private Image[] images = null;
	private short[][] glyphMetrics = null;

	public static short currentHeight, paddedHeight, boxHeight, spaceWidth;
	public static int charGap = 1;
	
	private static int fontCount = 0;

	private String charset = null;
	private byte fontId;

	public static short[] lineHeights = null;
	
	private static Hashtable fontsById = null;

	// Loads table of texts
	public static void loadGlyphRows(String fileName) {

		DataInputStream input = null;
		short rowsNumber;

		try {
			input = new DataInputStream(Midlet.openResource(Midlet.resourceDir + fileName));

			rowsNumber = input.readShort();
			glyphRows = new short[rowsNumber][];

			for (int i = 0; i < rowsNumber; i++) {
				// Here we load row codes
				short codesNumber = input.readShort();
				short[] rowCodes = new short[codesNumber];
				for (int j = 0; j < codesNumber; j++) {
					rowCodes[j] = input.readShort();
				}
				glyphRows[i] = rowCodes;
			}

			// Predefined common codes
			ellipsisWidth = encodeInto("...", ellipsis);
			
			codeAsterisk = encodeString("*")[0];
			asteriskWidth = (short) measureGlyph(codeAsterisk);
			codePeriod = encodeString(".")[0];
		} catch (Exception e) {
			System.out.println("error reading texts: " + e);
			e.printStackTrace();
		} finally {
			// Close stream
			try { if (input != null) { input.close(); } }	catch (Exception e) {}
			System.gc();
		}
	}

	public static short[] getGlyphRow(int index) {
		return glyphRows[index];
	}

	public static void loadFonts(String[] resources) {

		fontsById = new Hashtable();

		fontCount = resources.length;
		DataInputStream input;
		short[] metrics;

		ShortBuffer lineHeightsList = new ShortBuffer();

		BitmapFont font;

		for (int i = 0; i < fontCount; i++) {
			input = null;
			InputStream in = null;
			try {
				in = Midlet.openResource(Midlet.resourceDir + resources[i]);
				// A missing font resource is skipped, and loading moves on to the next file.
				if (in == null) {
					continue;
				}
				input = new DataInputStream(in);
				font = new BitmapFont();
				font.fontId = input.readByte();
				font.charset = input.readUTF();

				fontsById.put(new Byte(font.fontId), font);

				int charsetLength = font.charset.length();

				Vector tmpImages = new Vector();
				Vector tmpGlyphMetrics = new Vector();

				int marker;
				byte fontLineIndex = 0;
				
				// Reading ends at end of stream. A data byte of 0xFF reads as 255, so it does not end
				// the loop early.
				while ((marker = input.read()) != -1) {

					byte rowIndex = (byte) marker; 

					if (rowIndex >= 0) {
						// Reuses the width table of an earlier strip. That index must already
						// exist in the list or elementAt throws.
						metrics = (short[]) tmpGlyphMetrics.elementAt(rowIndex);
					} else {
						if (rowIndex == markerCode) {
							// Pairs of glyph X offset and glyph width
							metrics = new short[charsetLength * 2];
							// Each glyph's x offset is the running sum of the widths before it.
							// Widths 3, 5, 4 give offsets 0, 3, 8.
							short widthsSum = 0, width = 0;
							for (int k = 0; k < metrics.length; k += 2) {
								metrics[k] = widthsSum;
								width = input.readByte();
								metrics[k + 1] = width;
								widthsSum += width;
							}
						} else {
							// Temporary add placeholders
							tmpImages.addElement(null);
							tmpGlyphMetrics.addElement(null);
							fontLineIndex++;
							continue;
						}
					}

					byte[] bytes = new byte[input.readInt()];
					input.readFully(bytes);
					Image im = Image.createImage(bytes, 0, bytes.length);
					// Line heights are shared across fonts, so only the first font to reach a
					// strip index records its height.
					if (fontLineIndex >= lineHeightsList.size) lineHeightsList.add((short) im.getHeight());

					tmpGlyphMetrics.addElement(metrics);
					tmpImages.addElement(im);

					fontLineIndex++;
				}

				int len = tmpImages.size();
				font.glyphMetrics = new short[len][];
				font.images = new Image[len];
				tmpGlyphMetrics.copyInto(font.glyphMetrics);
				tmpImages.copyInto(font.images);

			} catch (Exception e) {
				Midlet.showError("'" + resources[i] + "': " + e);
			} finally {
				// Close stream
				try { if (input != null) { input.close(); } }	catch (Exception e) {}
				System.gc();
			}
		}
		
		lineHeights = lineHeightsList.copyRange(0, lineHeightsList.size);
		
		// Font slot 0 must have a line height, or this throws.
		setCurrentFont(0);
	}

	// Loads table of charmaps
	public static void loadCharMap(String fileName)  {
		short rowsNumber;
		DataInputStream input = null;
		try {
			input = new DataInputStream(Midlet.openResource(Midlet.resourceDir + fileName));
			charBase = input.readInt();
			rowsNumber = input.readShort();
			charCodes = new short[rowsNumber];
			// Read short row codes
			for (int i = 0; i < rowsNumber; i++) {
				charCodes[i] = input.readShort();
			}

			charCodeMap = new Hashtable();
			
			// Maps each of nine input characters to the code of the digit 1 through 9. This needs
			// the fonts already loaded.
			for (int i = 1; i <= 9; i++) {
				char c = input.readChar();
				charCodeMap.put(new String(new char[] {c}), new Short((encodeString(String.valueOf(i))[0])));
			}

		} catch (Exception e) {
			System.out.println("error reading char map: " + e);
		} finally {
			// Close stream
			try { if (input != null) { input.close(); } }	catch (Exception e) {}
		}
	}

	// Codes of the characters starting at charBase
	private static short[] charCodes;
	private static int charBase;
	private static Hashtable charCodeMap = null;

	public static short getCharCode(int c) {
		if(inCharRange(c))
			return charCodes[c - charBase];
		return SC_ERROR;
	}

	public static boolean inCharRange(int c) {
		if (charCodes != null) {
			if (c >= charBase && c < charBase + charCodes.length)
				return true;
			return false;
		}
		return false;
	}

	public static short lookupCode(String c) {
		Short code;
		if ((code = (Short) charCodeMap.get(c)) != null) {
			return code.shortValue();
		}

		return SC_ERROR;
	}

	public static int drawText(Graphics g, short[] codes, int x, int y, int anchor) {
		return drawRun(g, codes, 0, codes.length, x, y, anchor);
	}

	public static int drawWrapped(Graphics g, short[] codes, int x, int y, int wraplen, int anchor) {
		if (wraplen <= 0) return x;
		// The high 16 bits of measureFit hold the number of glyphs that fit.
		int len = measureFit(codes, wraplen, true) >> 16;
		if (len != codes.length) {
			x = drawRun(g, codes, 0, len, x, y, anchor);
			// After the truncated run the ellipsis keeps the vertical anchor but is drawn
			// left-anchored from the pen position.
			if ((anchor & Graphics.VCENTER) != 0)
				anchor = Graphics.VCENTER | Graphics.LEFT;
			else if ((anchor & Graphics.BOTTOM) != 0)
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			else
				anchor = 0;
			return drawRun(g, ellipsis, 0, 3, x, y, anchor);
		} else {
			return drawRun(g, codes, 0, codes.length, x, y, anchor);
		}
	}

	public static int measureFit(short[] codes, int wraplen, boolean wrapEllipsis) {
		int glyphWidth;
		int width = 0;
		short glyphCount = 0;

		for (int i = 0; i < codes.length; i++) {
			// The ellipsis branch drops glyphs from the end, starting with the last glyph
			// that fit. It stops at no glyph, when not even the ellipsis fits.
			if ((width + (glyphWidth = measureGlyph(codes[i]))) <= wraplen) {
				glyphCount++;
				width += glyphWidth;
			} else {
				break;
			}
		}

		if (glyphCount != codes.length && wrapEllipsis) {
			width += ellipsisWidth;
			while (width > wraplen && glyphCount > 0) {
				width -= measureGlyph(codes[--glyphCount]);
			}
		} else {
			// No glyph follows the last one, so its trailing gap is dropped.
			width -= charGap;
		}

		// Packs the count above the width. Three glyphs 17 pixels wide give (3 << 16) | 17.
		return (Math.max(0, glyphCount) << 16) | width;
	}

	public static short[] clipText(short[] codes, int maxWidth, boolean isEllipsis) {

		int fitInfo = measureFit(codes, maxWidth, isEllipsis);
		int len = fitInfo >> 16;

		if (len != codes.length) {
			short[] truncated;
			if (isEllipsis) {
				truncated = new short[len + 3];
				// Copy parent codes and ellipsis codes
				System.arraycopy(codes, 0, truncated, 0, len);
				System.arraycopy(ellipsis, 0, truncated, len,  3);
			} else {
				truncated = new short[len];
				System.arraycopy(codes, 0, truncated, 0, len);
			}
			
			// Pass truncated text codes
			return truncated;
			
		} else {
			// Pass text with no changes
			return codes;
		}
		
	}

	public static int drawRun(Graphics g, short[] codes, int offset, int length, int x, int y, int anchor) {
		
		int sourceX;
		int width;
		int glyphIndex;
		int i;
		int len;
		int step;
		int drawX = x;
		short[] widthsTable = null;
		
		BitmapFont loadedFont = null;
		
		Image glyphsImage = null;
		short code;
		byte fontIndex, lastFontIndex = -1;
		int targetY;
		
		short lineHeight = lineHeights[currentFont];
		
		// Right-anchored text is drawn from its last glyph backwards, so drawX ends at the text's
		// left edge.
		if ((anchor & Graphics.RIGHT) != 0) {
		    // Right anchoring: draw backwards from the last glyph
		    i = Math.min(offset + length, codes.length) - 1;
		    len = offset - 1;
		    step = -1;	
		} else {
			if ((anchor & Graphics.HCENTER) != 0) {
				// Centring is done here by shifting drawX by half the text width, and each glyph
				// is then drawn left-anchored.
				anchor = (anchor ^ Graphics.HCENTER) | Graphics.LEFT;
				drawX -= measureRange(codes, offset, length) >> 1;
			}

			i = offset;
			len = Math.min(offset + length, codes.length);
			step = 1;
		}

	    // Vertical anchors become TOP with a computed y, because each glyph slice is drawn on its
	    // own.
	    if ((anchor & Graphics.VCENTER) != 0) {
	        targetY = y - (lineHeight >> 1);
	        anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
	    } else if ((anchor & Graphics.BOTTOM) != 0) {
	        targetY = y - lineHeight;
	        anchor = (anchor ^ Graphics.BOTTOM) | Graphics.TOP;
	    } else {
	    	targetY = y;
	    }

		while (i != len) {
			// Load font on font index shift
						
			if ((code = codes[i]) == SC_ERROR) {
				i += step;
				continue;
			} else if (code == SC_SPACE) {
				// Space segment, skip empty drawX
				drawX += step > 0 ? (lineHeights[currentFont] >> 2) + charGap : -(lineHeights[currentFont] >> 2) - charGap;
				i += step;
				continue;
			} else if (code == SC_EOL) {
				// Drawing stops at the first line break, and the rest of the run is left undrawn.
				return drawX;
			}
			
			fontIndex = (byte) (code >> 8);
			
			// The font is looked up only when the font id changes between glyphs.
			if (lastFontIndex != fontIndex) {
				lastFontIndex = fontIndex;
				loadedFont = (BitmapFont) fontsById.get(new Byte(fontIndex));				
				widthsTable = loadedFont.glyphMetrics[currentFont];
				glyphsImage = loadedFont.images[currentFont];
			}
			
			glyphIndex = code & 0xff;
			sourceX = widthsTable[glyphIndex << 1];
			width = widthsTable[(glyphIndex << 1) + 1];
			
			// Draw the text glyph
			GameCanvas.drawRegion(g, glyphsImage, sourceX, 0, width, lineHeight, 0, drawX, targetY, anchor);

			// Advance pointer by char code width
			drawX += step > 0 ? width + charGap : -width - charGap;

			i += step;
		}

		// Return the pen position after the last glyph
		return drawX;
	}
	
	public static short encodeChar(char c) {
		if (c == ' ') {
			return SC_SPACE;
		}
		if (c == '\n') {
			return SC_EOL;
		}

		short code = SC_ERROR;
		int index;
		BitmapFont font;
		Enumeration e = fontsById.elements();

		while (e.hasMoreElements()) {
			font =  (BitmapFont) e.nextElement();
			// Fonts are searched in Hashtable order, so a character present in several fonts can
			// map to any of them.
			if ((index = font.charset.indexOf(c)) != -1) {
				code = (short) ((font.fontId << 8) | index);
				break;
			}			
		}

		return code;
	}

	public static int measureText(short[] codes) {
		return measureRange(codes, 0, codes.length);
	}

	public static int measureTextWithFont(short[] codes, int offset, int length, int fontIndex) {
		setCurrentFont(fontIndex);
		return measureRange(codes, offset, length);
	}

	public static int measureRange(short[] codes, int offset, int length) {
		int i;
		int range = 0;
		int imax;

		if (codes.length == 0) {
			return 0;
		}

		imax = Math.min(codes.length, offset + length);

		for (i = offset; i < imax; i++) {
			range += measureGlyph(codes[i]);
		}

		// Substract last char gap, if there is possible text overflow
		range -= charGap;

		return Math.max(0, range);
	}

	public static int measureGlyph(short code) {
		int width = 0;

		if (code == SC_SPACE) {
			width = (lineHeights[currentFont] >> 2) + charGap;
		} else {
			if (code != SC_EOL && code != SC_ERROR) {
				// The high byte selects the font and the low byte the glyph. The width sits at odd
				// index 2 × index + 1 in that font's table.
				width = ((BitmapFont) fontsById.get(new Byte((byte) (code >> 8)))).glyphMetrics[currentFont][((code & 0xff) << 1) + 1] + charGap;
			} else {
				// Ignore EOL, ERROR
				width = 0;
			}
		}
		
		return width;
	}

	public static short[] encodeString(String str) {
		if (str == null || str.length() == 0) return null;
		
		short[] codes = new short[str.length()];
		encodeInto(str, codes);
		return codes;
	}

	private static int encodeInto(String str, short[] codes) {
		int i;
		int width = 0;
		// Fills the codes back to front and returns the total width without the final gap.
		for (i = str.length(); --i >= 0;) {
			codes[i] = encodeChar(str.charAt(i));				
			width += measureGlyph(codes[i]);
		}

		// Substract last char gap, if there is possible text overflow
		width -= charGap;

		return Math.max(0, width);
	}

	public static void setCurrentFont(int fontIndex) {
		currentFont = fontIndex;
		currentHeight = lineHeights[currentFont];
		// Adds an eighth of the height, and at least 1. A height of 16 gives a padded height of
		// 18.
		paddedHeight = (short) (currentHeight + Math.max((currentHeight >> 3), 1));
		spaceWidth = (short) ((lineHeights[currentFont] >> 2) + charGap); 
		// Text sits in the middle of its padded row, so the offset is half the padding.
		boxHeight = (short) ((paddedHeight - currentHeight) >> 1);
	}

	private static int currentFont = 0;

	public static String decodeText(short[] codes) {
		if (codes == null) return null;
		else return decodeRange(codes, 0, codes.length);
	}

	public static short[] sliceCodes(short[] codes, int id, int index, int end) {
		// end is an index, not a length: the slice covers codes[index..end).
		if (codes == null && id > 0) codes = getGlyphRow(id);
		
		if (codes == null || index < 0 || end > codes.length) return null;

		short[] slice = new short[end - index];
		
		for (int i = index, j = 0; i < end; i++, j++) {
			slice[j] = codes[i]; 
		}
		
		return slice;
	}
		
	private static String decodeRange(short[] codes, int offset, int length) {
		StringBuffer ret = new StringBuffer();
		String currentCharset = null;
		byte fontIndex, lastFontIndex = -1;
		BitmapFont font;
		int i;
		int imax;
		short code;

		imax = Math.min(offset + length, codes.length);

		for (i = offset; i < imax; i++) {
			if ((code = codes[i]) == SC_EOL) {
				ret.append("\n");
			} else if (code == SC_SPACE) {
				ret.append(" ");
			} else if (code != SC_ERROR) {
				fontIndex = (byte) (code >> 8);
				if (lastFontIndex != fontIndex) {
					lastFontIndex = fontIndex;
					font = (BitmapFont) fontsById.get(new Byte(fontIndex)); 
					currentCharset = font.charset;
				}

				// Other
				ret.append(currentCharset.charAt(code & 0xff));
			
			}
		}

		return ret.toString();
	}

	// Splits codes[offset..end) into lines no wider than wraplen, starting at lines[firstLine].
	// Returns the number of lines written.
	public static int wrapLines(short[] codes, int offset, int end, short[][] lines,
			int firstLine, short[] maxRowLen, short[] lineWidths, int wraplen, int select, int[] selectInfo) {
		int i;
		int lineCount = 0;
		int from = Math.max(offset, 0);
		int to = Math.min(codes.length, end);
		int line = firstLine;
		int start = from;
		int width = 0; // Width of whole row (multiple segments + space segments separation)
		int boxWidth = 0; // Width since the last space or line break
		int segmentWrapIndex = -1;
		int glyphWidth;
		short code;
		
		// Line width calculation mechanism
		boolean calculateLineWidth = lineWidths != null || maxRowLen != null;

		// Stops when the output lines are full, so the rest of the text is left unwrapped.
		for (i = from; i < to && line < lines.length; i++) {
			width += (glyphWidth = measureGlyph(code = codes[i]));
			boxWidth += glyphWidth;
			
			if (code == SC_SPACE || code == SC_EOL) {
				segmentWrapIndex = i;
				boxWidth = 0;
			}
			
			boolean eol = i == to - 1;
			
			// A line closes on overflow, on a line break, or at the last character.
			if (width >= wraplen || code == SC_EOL || eol) {
				int segmentStart = start;
				// Special situations for trimming last space, EOL or full line segment
				// 1. Line starts with space, other than this line doesn't have spaces at all
				// 2. Able to fit everything on one line
				if (segmentWrapIndex == start && code != SC_EOL || eol && code == SC_SPACE) {
					segmentWrapIndex = -1;
				}

				short[] outCodes;

				if (segmentWrapIndex >= 0) {

					if (eol) {
						// Fit full segment, or trim trailing characters?
						if (width <= wraplen) {
							segmentWrapIndex = i + 1;
						} else {
							// The last glyph does not fit, so it is stepped back and taken again
							// for the next line.
							i--;
						}
					}

					// Line without the trailing space or line break
					outCodes = new short[segmentWrapIndex - start];
					
					// Store line width in lineWidths, maxRowLen arrays for edit control calculations
					if (calculateLineWidth) {
						final short lineWidth;

						// Trimmed twice: trailing space and full row or line break
						if (code == SC_EOL)		
							lineWidth = (short) (width - boxWidth);
						// Line trimmed on space, and because of overflow and long word
						else if (eol && width <= wraplen)
							lineWidth = (short) width;
						// Line trim on space
						else 
							lineWidth = (short) (width - boxWidth - spaceWidth);
						
						if (lineWidths != null) lineWidths[line] = lineWidth;
						if (maxRowLen != null) maxRowLen[0] = (short) Math.max(maxRowLen[0], lineWidth);
					}

					// Next line starts after the space or line break
					start = segmentWrapIndex + 1;
					// Carry the width of the word after the break
					width = boxWidth;
					segmentWrapIndex = -1;
				} else {
					short adjustedWordWidth = 0;

					// Overflow word in the end
					if (eol && width <= wraplen) {
						adjustedWordWidth = (short) width;
						// Everything fits, so the end moves past the last glyph and it is copied
						// into this line.
						i++;
						eol = false;
					} else {
						adjustedWordWidth = (short) (width - glyphWidth);
					}
					
					if (lineWidths != null) lineWidths[line] = adjustedWordWidth;
					if (maxRowLen != null) maxRowLen[0] = (short) Math.max(maxRowLen[0], adjustedWordWidth); 
					
					outCodes = new short[i - start];
					start = i;
					// The glyph that overflowed opens the next line, so its width starts the
					// count.
					width = glyphWidth;

					// Return back that last word will be parsed
					if (eol) i--;
				}
				
				// Copy characters to an array
				System.arraycopy(codes, segmentStart, outCodes, 0, outCodes.length);
				
				// Check whether cursor and calculate width
				if (select >= 0) {
					// selectInfo holds the width up to and including the selected glyph, then the
					// line, then the column.
					if (select >= segmentStart && select < segmentStart + outCodes.length) {
						// Measure whole length until this char
						int curWidth = measureRange(outCodes, 0, select - segmentStart + 1);

						selectInfo[0] = curWidth;
						selectInfo[1] = line;
						selectInfo[2] = select - segmentStart;
						select = -1;
					} else if (select == segmentStart - 1 && (codes[select] == SC_SPACE || codes[select] == SC_EOL)) {
						selectInfo[0] = 0;
						selectInfo[1] = line;
						selectInfo[2] = -1;
						select = -1;
					}
				}
												
				lines[line++] = outCodes;
			}
		}
		
		lineCount = line - firstLine;
		
		return lineCount;
	}

	public static short[] fillGlyphs(short code, int count, int maxWidth) {
		if (count <= 0 && maxWidth <= 0) return null;
		
		ShortBuffer out = count > 0 ? new ShortBuffer(count) : new ShortBuffer();
		
		int length = 0;
		int width = 0;
		
		int glyphWidth = measureGlyph(code);
		
		while (true) {
			width += glyphWidth;
			// Count break limit
			if ((maxWidth > 0 && width >= maxWidth) || count > 0 && length >= count) break;

			out.add(code);
			length++;
		}
		
		short[] ret = new short[length];
		System.arraycopy(out.data, 0, ret, 0, length);
		
		return ret;
	}
	
	public static short[] joinCodes(short[][] codes) {
		
		ShortBuffer out = new ShortBuffer();
	
		short[] segment;
		
		for (int k = 0; k < codes.length; k++) {
			if ((segment = codes[k]) != null) {
				for (int l = 0; l < segment.length; l++) {
					out.add(segment[l]);
				}
			}
		}
		
		if (out.size == 0) return null;
		
		// Trimming makes data exactly size long, so the array can be returned directly.
		out.trim();

		return out.data;
	}

	public static boolean equalCodes(short[] codes, short[] other) {
		
		if (codes == null && other == null) {
			return true;
		} else if (codes == null) {
			return false;
		} else if (other == null) {
			return false;
		} else if (codes.length != other.length) {
			return false;
		}

		int n = codes.length, i;

		for (i = 0; i < n; i++) {
			if (codes[i] != other[i]) break;
		}
		
		if (i == n) return true;
		else return false;
		
	}
}
