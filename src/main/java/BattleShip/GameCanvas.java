package BattleShip;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;


// Engine canvas of the game: the game thread draws into the off-screen image behind `graphics`
// and shows it with updateScreen(). It also holds the images, frame tables, texts, key latches,
// the settings record store and the music player.
public class GameCanvas extends Canvas {
	// Raw key codes of MicroEmulator's default device (org/microemu/device/default/device.xml,
	// ButtonDetaultDeviceKeyCodes). The digit keys keep the MIDP codes 48..57, '*' 42, '#' 35.
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	// Anchors for drawImage (and, as plain anchors, for drawText).
	static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
	static final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
	static final int anchorTopRight = Graphics.TOP | Graphics.RIGHT;
	static final int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
	static final int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
	static final int anchorMiddleLeft = Graphics.LEFT | Graphics.VCENTER;

	// Image slots the engine itself draws: header and footer bars, title picture.
	private static final int HEADER_SLOT = 16;
	private static final int FOOTER_SLOT = 17;
	private static final int TITLE_SLOT = 81;
	private static final int SLOT_CAPACITY = 128;
	private static final int FRAME_CAPACITY = 128;
	private static final int TEXT_CAPACITY = 64;
	private static final int MESSAGE_CAPACITY = 320;
	private static final int FRAME_MILLIS = 110;
	// Key latch flags: the game has seen the press / the key is already up again.
	private static final int KEY_READ = 1;
	private static final int KEY_RELEASED = 2;

	// Screen
	Graphics graphics;
	int screenWidth;
	int screenHeight;
	int centerX;
	int centerY;
	// x and y just past the right and bottom screen edges, where fly-in sprites start.
	int offsetX;
	int offsetY;
	// Bottom of the title picture in the title menu: the picture keeps the place it has on the
	// loading screens (top at 0).
	int titleY;
	// True while the canvas is shown (showNotify/hideNotify).
	boolean isShown;
	// True while the blocking text viewer is open.
	boolean textViewerOpen;
	boolean pauseRequested;

	// Shutter transition, interpreted by MainPRG.animateTransition: mode, opening in progress,
	// y of the upper panel's top and of the lower panel's bottom.
	int transitionMode;
	boolean transitionActive;
	int topEdge;
	int bottomEdge;

	// Loading bar
	int loadingSteps;
	int loadingProgress;

	// Images and frames
	Image[] images;
	private int[] frameX;
	private int[] frameY;
	int[] frameWidths;
	int[] frameHeights;
	boolean usePalette;

	// Texts
	String[] texts;
	String[] messages;
	int language;
	boolean endOfFile;

	// Records and sound
	RecordStore recordStore;
	int volume;

	Image buffer;
	private Font currentFont;
	private int savedClipX;
	private int savedClipY;
	private int savedClipWidth;
	private int savedClipHeight;
	private final Hashtable resources;
	private int[] paletteFrom;
	private int[] paletteTo;
	private Reader textReader;
	private String nextTextLine;
	private final Hashtable keyStates;
	private final Random randomGenerator;
	private String storeName;
	private boolean soundEnabled;
	javax.microedition.media.Player[] sounds;
	private String[] soundPaths;
	private String[] soundTypes;

	public GameCanvas() {
		images = new Image[SLOT_CAPACITY];
		frameX = new int[FRAME_CAPACITY];
		frameY = new int[FRAME_CAPACITY];
		frameWidths = new int[FRAME_CAPACITY];
		frameHeights = new int[FRAME_CAPACITY];
		messages = new String[MESSAGE_CAPACITY];
		resources = new Hashtable();
		keyStates = new Hashtable();
		randomGenerator = new Random();
		currentFont = Font.getDefaultFont();
		volume = 100;
		// Drawing goes to the off-screen image, so it is safe before the host calls showNotify.
		isShown = true;
	}

	// ---- Screen ----

	final void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		centerX = width / 2;
		centerY = height / 2;
		offsetX = width;
		offsetY = height;
		topEdge = 0;
		bottomEdge = height;
		// A new buffer brings a new Graphics with no clip or translation from before. resetPaint
		// must follow, because it reads `graphics`.
		buffer = Image.createImage(width, height);
		graphics = buffer.getGraphics();
		resetPaint();
	}

	final void setupDisplay() {
		setFullScreenMode(true);
		// setScreenSize must have run first: resetPaint and clearScreen both use `graphics`.
		resetPaint();
		clearScreen();
	}

	protected final void paint(Graphics g) {
		if (buffer != null) {
			g.drawImage(buffer, 0, 0, anchorTopLeft);
		}
		g.setColor(0);
		// The canvas can be larger than the buffer made by setScreenSize. The strips right of and
		// below the buffer are filled black so nothing else shows there.
		if (getWidth() > screenWidth) {
			g.fillRect(screenWidth, 0, getWidth() - screenWidth, getHeight());
		}
		if (getHeight() > screenHeight) {
			g.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
		}
	}

	protected final void showNotify() {
		isShown = true;
	}

	// The host may hide the canvas after showing it again (setCurrent of the shown canvas), so
	// the display is asked whether the canvas is still the one it shows.
	protected final void hideNotify() {
		isShown = super.isShown();
	}

	// Shows the frame drawn through `graphics`; this is also the end of a frame for the key latches.
	final void updateScreen() {
		// Dropping released keys before the repaint makes this call the frame end the key latches
		// count in.
		dropReleasedKeys();
		repaint();
		serviceRepaints();
	}

	// Full-screen clip, no translation, black, default font.
	final void resetPaint() {
		// translate adds to the current origin, so moving by minus the current translation puts
		// the origin back at 0,0.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.setStrokeStyle(Graphics.SOLID);
		currentFont = Font.getDefaultFont();
		graphics.setFont(currentFont);
	}

	final void saveClip() {
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
	}

	final void restoreClip() {
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	// Clears the whole screen to black, whatever the clip; the clip and colour are kept.
	final void clearScreen() {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int colour = graphics.getColor();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(colour);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Start of a menu frame, inside the current clip: a background other than 0 clears to black,
	// bars draws the header and footer images.
	final void prepareFrame(int background, boolean bars) {
		if (background != 0) {
			int colour = graphics.getColor();
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(colour);
		}
		if (bars) {
			drawImage(HEADER_SLOT, 0, 0, anchorTopLeft);
			drawImage(FOOTER_SLOT, 0, screenHeight, anchorBottomLeft);
		}
	}

	// One step of the loading bar, drawn offset pixels above its usual place and shown at once.
	final void drawLoading(String caption, int offset) {
		loadingProgress++;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int colour = graphics.getColor();
		Font font = currentFont;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int barX = 20;
		int barWidth = screenWidth - 40;
		int barY = screenHeight - 24 + offset;
		// Full by default: with no step count, or once progress reaches it. Example: screenWidth
		// 240 gives barWidth 200 and 199 pixels to fill; step 4 of 10 fills 199*4/10 = 79.
		int filled = barWidth - 1;
		if (loadingSteps > 0 && loadingProgress < loadingSteps) {
			filled = (barWidth - 1) * loadingProgress / loadingSteps;
		}
		graphics.setColor(0);
		graphics.fillRect(barX, barY, barWidth, 6);
		graphics.setColor(255, 255, 255);
		// drawRect covers barWidth+1 by 7 pixels. The inside from barX+1 is barWidth-1 wide, which
		// is why filled never exceeds barWidth-1.
		graphics.drawRect(barX, barY, barWidth, 6);
		graphics.setColor(255, 174, 0);
		graphics.fillRect(barX + 1, barY + 1, filled, 5);
		if (caption != null && caption.length() > 0) {
			setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			graphics.setColor(255, 255, 255);
			drawText(1, centerX, barY - 2, caption, 3);
		}
		// The caller may be in the middle of a frame, so font, colour and clip go back to what
		// they were before the bar is shown.
		currentFont = font;
		graphics.setFont(font);
		graphics.setColor(colour);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		updateScreen();
	}

	// ---- Images and frames ----

	// Reads the pack: entries of writeUTF(name), writeInt(length), length bytes, until EOF.
	final void openResourceFile(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return;
		}
		DataInputStream data = new DataInputStream(in);
		try {
			while (true) {
				String name;
				// Only an end of file right where a name would start ends the pack cleanly. An end
				// inside an entry is an IOException and fails the whole load.
				try {
					name = data.readUTF();
				} catch (EOFException end) {
					break;
				}
				byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				// A name that appears twice keeps the later bytes. A missing pack returns above
				// and leaves the table as it was.
				resources.put(name, bytes);
			}
		} catch (IOException e) {
			throw new IllegalStateException(new StringBuffer().append("Broken resource pack ").append(path).append(": ").append(e).toString());
		} finally {
			close(data);
		}
	}

	final void loadImage(int slot, String name) {
		// A pack entry takes precedence over a stand-alone .png of the same name.
		byte[] bytes = (byte[]) resources.get(name);
		if (bytes == null) {
			bytes = readResource(new StringBuffer().append(name).append(".png").toString());
		}
		if (bytes == null) {
			throw new IllegalArgumentException(new StringBuffer().append("Image ").append(name).append(" is neither in the resource pack nor a .png resource").toString());
		}
		Image image = Image.createImage(bytes, 0, bytes.length);
		// Recolouring uses the palette loaded at this moment. Images loaded before a later
		// loadPalette keep their old colours.
		if (usePalette && paletteFrom != null) {
			image = recolour(image);
		}
		if (slot >= images.length) {
			// A slot beyond the array grows it to exactly slot+1 entries.
			Image[] grown = new Image[slot + 1];
			System.arraycopy(images, 0, grown, 0, images.length);
			images = grown;
		}
		images[slot] = image;
		if (slot == TITLE_SLOT) {
			titleY = image.getHeight();
		}
	}

	// Palette lines "RRGGBB RRGGBB": from-colour, to-colour. Replaces the previous palette.
	final void loadPalette(String path) {
		Vector lines = readLines(path);
		int[] from = new int[lines.size()];
		int[] to = new int[lines.size()];
		int count = 0;
		for (int i = 0; i < lines.size(); i++) {
			Vector words = split((String) lines.elementAt(i));
			if (words.size() >= 2) {
				// Only the low 24 bits are kept, matching the alpha-free comparison in recolour.
				// Lines with fewer than two words are skipped and do not take a palette entry.
				from[count] = Integer.parseInt((String) words.elementAt(0), 16) & 0xFFFFFF;
				to[count] = Integer.parseInt((String) words.elementAt(1), 16) & 0xFFFFFF;
				count++;
			}
		}
		paletteFrom = new int[count];
		paletteTo = new int[count];
		System.arraycopy(from, 0, paletteFrom, 0, count);
		System.arraycopy(to, 0, paletteTo, 0, count);
	}

	// Frame table lines "x y width height"; line n is global frame firstFrame+n. Each frame is
	// clipped to the sheet image in slot, so drawRegion never reads outside it.
	final void loadAnimation(int slot, String path, int firstFrame) {
		Vector lines = readLines(path);
		// The sheet must already be loaded for the frames to be clipped; without it the sizes are
		// stored as written.
		Image sheet = slot >= 0 && slot < images.length ? images[slot] : null;
		int frame = firstFrame;
		for (int i = 0; i < lines.size(); i++) {
			Vector words = split((String) lines.elementAt(i));
			// A short line is skipped and does not use up a frame number.
			if (words.size() < 4) {
				continue;
			}
			if (frame >= frameWidths.length) {
				growFrames(frame + 1);
			}
			int x = Integer.parseInt((String) words.elementAt(0));
			int y = Integer.parseInt((String) words.elementAt(1));
			int width = Integer.parseInt((String) words.elementAt(2));
			int height = Integer.parseInt((String) words.elementAt(3));
			if (sheet != null) {
				// Example: sheet 100 wide, x 90, width 16 gives width 10. A frame starting outside
				// the sheet ends up with width or height 0 or less, and drawFrame skips it.
				width = Math.min(width, sheet.getWidth() - x);
				height = Math.min(height, sheet.getHeight() - y);
			}
			frameX[frame] = x;
			frameY[frame] = y;
			frameWidths[frame] = width;
			frameHeights[frame] = height;
			frame++;
		}
	}

	final int imageWidth(int slot) {
		Image image = image(slot);
		return image == null ? 0 : image.getWidth();
	}

	final int imageHeight(int slot) {
		Image image = image(slot);
		return image == null ? 0 : image.getHeight();
	}

	final void drawImage(int slot, int x, int y, int anchor) {
		Image image = image(slot);
		if (image != null) {
			graphics.drawImage(image, x, y, anchor);
		}
	}

	// Draws global frame `frame` of the sheet in slot; align 0 centres the frame on x (y),
	// otherwise x (y) is its left (top) edge.
	final void drawFrame(int slot, int frame, int x, int y, int alignX, int alignY) {
		Image sheet = image(slot);
		if (sheet == null || frame < 0 || frame >= frameWidths.length) {
			return;
		}
		int width = frameWidths[frame];
		int height = frameHeights[frame];
		if (width <= 0 || height <= 0) {
			return;
		}
		if (alignX == 0) {
			// Integer halving: width 15 moves x left by 7.
			x -= width / 2;
		}
		if (alignY == 0) {
			y -= height / 2;
		}
		graphics.drawRegion(sheet, frameX[frame], frameY[frame], width, height,
				javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, anchorTopLeft);
	}

	private Image image(int slot) {
		return slot >= 0 && slot < images.length ? images[slot] : null;
	}

	private void growFrames(int size) {
		int[] grownX = new int[size];
		int[] grownY = new int[size];
		int[] grownWidths = new int[size];
		int[] grownHeights = new int[size];
		System.arraycopy(frameX, 0, grownX, 0, frameX.length);
		System.arraycopy(frameY, 0, grownY, 0, frameY.length);
		System.arraycopy(frameWidths, 0, grownWidths, 0, frameWidths.length);
		System.arraycopy(frameHeights, 0, grownHeights, 0, frameHeights.length);
		frameX = grownX;
		frameY = grownY;
		frameWidths = grownWidths;
		frameHeights = grownHeights;
	}

	// Every pixel of a from-colour gets its to-colour; alpha is kept.
	private Image recolour(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int rgb = pixels[i] & 0xFFFFFF;
			for (int j = 0; j < paletteFrom.length; j++) {
				// When a colour appears twice in the palette, its first line wins.
				if (rgb == paletteFrom[j]) {
					pixels[i] = (pixels[i] & 0xFF000000) | paletteTo[j];
					break;
				}
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	// ---- Text ----

	// Loads the text table of `language`: line i of /lang0<language>.txt is texts[i].
	final void loadTexts() {
		Vector lines = readLines(new StringBuffer().append("/lang0").append(Integer.toString(language)).append(".txt").toString());
		// The table always has at least 64 entries, and lines the file lacks read as "". This
		// keeps fixed indices such as 16 and 48 inside the table.
		texts = new String[Math.max(TEXT_CAPACITY, lines.size())];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = i < lines.size() ? (String) lines.elementAt(i) : "";
		}
	}

	// Copies lines firstLine..lastLine of a text file (negative: from the start / to the end),
	// at most count of them, into table from index `from`.
	final void loadData(String path, int firstLine, int lastLine, String[] table, int from, int count) {
		Vector lines = readLines(path);
		int end = lines.size() - 1;
		// A lastLine past the file is limited to the last line. An empty file gives end -1 and
		// copies nothing.
		if (lastLine >= 0 && lastLine < end) {
			end = lastLine;
		}
		int index = from;
		// Copying stops at the end of the table or after count lines, whichever comes first; count
		// 0 copies nothing.
		for (int line = Math.max(firstLine, 0); line <= end && index < table.length && index - from < count; line++) {
			table[index++] = (String) lines.elementAt(line);
		}
	}

	final void openTextFile(String path) {
		closeTextFile();
		textReader = openReader(path);
		endOfFile = false;
		// One line is read ahead, so endOfFile is already true when the last line is handed out. A
		// missing file sets it at once.
		advanceTextLine();
	}

	// Returns the next line ("" once the file is exhausted); endOfFile turns true as soon as no
	// further line remains.
	final String readLine() {
		String line = nextTextLine == null ? "" : nextTextLine;
		advanceTextLine();
		return line;
	}

	final void closeTextFile() {
		close(textReader);
		textReader = null;
		nextTextLine = null;
		// After closing, readLine returns "" and endOfFile stays true.
		endOfFile = true;
	}

	private void advanceTextLine() {
		nextTextLine = null;
		if (textReader != null) {
			try {
				nextTextLine = nextLine(textReader);
			} catch (IOException e) {
				nextTextLine = null;
			}
		}
		if (nextTextLine == null) {
			endOfFile = true;
		}
	}

	// Blocking paged viewer: the file from line firstLine on, wrapped to the screen if wrap.
	// Down, right and the right soft key turn to the next page, up and left to the previous one;
	// fire, 5 and the left soft key (back) leave.
	final void showTextFile(String path, int firstLine, boolean wrap) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int colour = graphics.getColor();
		Font font = currentFont;
		setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Vector fileLines = readLines(path);
		Vector lines = new Vector();
		for (int i = Math.max(firstLine, 0); i < fileLines.size(); i++) {
			String line = (String) fileLines.elementAt(i);
			// The loop always ends, because fitText returns at least one character. Its width of
			// screenWidth-4 matches the 2-pixel margin the lines are drawn at.
			while (wrap && textWidth(line) > screenWidth - 4) {
				String part = fitText(line, screenWidth - 4);
				lines.addElement(part);
				line = line.substring(part.length());
			}
			lines.addElement(line);
		}
		// The text starts below the header image, or 2 pixels down without one.
		int top = Math.max(imageHeight(HEADER_SLOT), 2);
		// The bottom leaves room for the footer image, or for one line plus 2 pixels that carries
		// the page number and labels at screenHeight-1.
		int bottom = screenHeight - Math.max(imageHeight(FOOTER_SLOT), fontHeight() + 2);
		int linesPerPage = Math.max(1, (bottom - top) / fontHeight());
		// Ceiling division with at least one page. Example: 33 lines at 16 per page give 3 pages;
		// an empty file still shows 1/1.
		int pages = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
		int page = 0;
		textViewerOpen = true;
		// Clearing keys first stops the key that opened the viewer from turning or closing the
		// first page.
		clearKeys();
		boolean open = true;
		while (open) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			clearScreen();
			prepareFrame(0, true);
			graphics.setColor(255, 255, 255);
			for (int i = 0; i < linesPerPage && page * linesPerPage + i < lines.size(); i++) {
				drawText(0, 2, top + i * fontHeight(), (String) lines.elementAt(page * linesPerPage + i), 1);
			}
			if (texts != null) {
				// texts needs entries 16 and 48. The right label only shows while a next page
				// exists.
				drawText(1, 4, screenHeight - 1, texts[16], 2);
				if (page < pages - 1) {
					drawText(1, screenWidth - 4, screenHeight - 1, texts[48], -2);
				}
			}
			drawText(1, centerX, screenHeight - 1, new StringBuffer().append(page + 1).append('/').append(pages).toString(), 3);
			updateScreen();
			sleep(FRAME_MILLIS);
			// A plain | calls every isKeyPressed, so each of the keys gets marked as read.
			if (isKeyPressed(KEY_DOWN) | isKeyPressed(KEY_RIGHT) | isKeyPressed(KEY_SOFT_RIGHT)) {
				releaseKey(KEY_DOWN);
				releaseKey(KEY_RIGHT);
				releaseKey(KEY_SOFT_RIGHT);
				if (page < pages - 1) {
					page++;
				}
			}
			if (isKeyPressed(KEY_UP) | isKeyPressed(KEY_LEFT)) {
				releaseKey(KEY_UP);
				releaseKey(KEY_LEFT);
				if (page > 0) {
					page--;
				}
			}
			// The leaving key is not released here; clearKeys after the loop drops it so the
			// screen below does not see it.
			if (isKeyPressed(KEY_FIRE) | isKeyPressed(Canvas.KEY_NUM5) | isKeyPressed(KEY_SOFT_LEFT)) {
				open = false;
			}
		}
		clearKeys();
		textViewerOpen = false;
		currentFont = font;
		graphics.setFont(font);
		graphics.setColor(colour);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	final void setFont(int face, int style, int size) {
		currentFont = Font.getFont(face, style, size);
		graphics.setFont(currentFont);
	}

	final int fontHeight() {
		return currentFont.getHeight();
	}

	final int textWidth(String text) {
		return currentFont.stringWidth(text);
	}

	// The longest prefix of line that fits maxWidth, ending after a space when there is one;
	// never empty.
	final String fitText(String line, int maxWidth) {
		int fit = 1;
		// fit starts at 1, so even a first character wider than maxWidth is returned. This keeps
		// the wrap loop moving.
		while (fit < line.length() && currentFont.substringWidth(line, 0, fit + 1) <= maxWidth) {
			fit++;
		}
		if (fit < line.length()) {
			// The search starts at index fit, so a space just after the part that fits is found
			// too. The space stays at the end of this piece and the next piece starts with a word.
			int space = line.lastIndexOf(' ', fit);
			if (space > 0) {
				fit = space + 1;
			}
		}
		return line.substring(0, Math.min(fit, line.length()));
	}

	// Draws text in the current font and colour. shadow 1 puts a black copy one pixel down and
	// right underneath. align: 0 centre/top, 1 left/top, -1 right/top, 2 left/bottom,
	// -2 right/bottom, 3 centre/bottom; any other value is a Graphics anchor.
	final void drawText(int shadow, int x, int y, String text, int align) {
		if (text == null) {
			return;
		}
		int anchor = align;
		switch (align) {
			case 0:
				anchor = Graphics.HCENTER | Graphics.TOP;
				break;
			case 1:
				anchor = Graphics.LEFT | Graphics.TOP;
				break;
			case -1:
				anchor = Graphics.RIGHT | Graphics.TOP;
				break;
			case 2:
				anchor = Graphics.LEFT | Graphics.BOTTOM;
				break;
			case -2:
				anchor = Graphics.RIGHT | Graphics.BOTTOM;
				break;
			case 3:
				anchor = Graphics.HCENTER | Graphics.BOTTOM;
				break;
			default:
				break;
		}
		if (shadow == 1) {
			int colour = graphics.getColor();
			graphics.setColor(0);
			graphics.drawString(text, x + 1, y + 1, anchor);
			graphics.setColor(colour);
		}
		graphics.drawString(text, x, y, anchor);
	}

	private Reader openReader(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			// An unsupported encoding is an IOException and makes the resource count as missing.
			return new InputStreamReader(in, "UTF-8");
		} catch (IOException e) {
			close(in);
			return null;
		}
	}

	// All lines of a UTF-8 text resource; empty when it is missing.
	private Vector readLines(String path) {
		Vector lines = new Vector();
		Reader reader = openReader(path);
		if (reader != null) {
			try {
				for (String line = nextLine(reader); line != null; line = nextLine(reader)) {
					lines.addElement(line);
				}
			} catch (IOException e) {
				throw new IllegalStateException(new StringBuffer().append("Cannot read ").append(path).append(": ").append(e).toString());
			} finally {
				close(reader);
			}
		}
		return lines;
	}

	// The next line without "\r" and "\n" (and without a byte-order mark), or null at the end.
	private static String nextLine(Reader reader) throws IOException {
		int c = reader.read();
		// A last line without "\n" is still returned, and a file ending in "\n" yields no extra
		// empty line.
		if (c < 0) {
			return null;
		}
		StringBuffer line = new StringBuffer();
		while (c >= 0 && c != '\n') {
			// "\r" and the mark are dropped wherever they occur, so "\r\n" and "\n" files read
			// alike; a lone "\r" does not end a line.
			if (c != '\r' && c != 0xFEFF) {
				line.append((char) c);
			}
			c = reader.read();
		}
		return line.toString();
	}

	// Words of a line separated by spaces or tabs.
	private static Vector split(String line) {
		Vector words = new Vector();
		int start = -1;
		// Going one past the end closes the last word. Runs of spaces or tabs give no empty words.
		for (int i = 0; i <= line.length(); i++) {
			boolean gap = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
			if (gap && start >= 0) {
				words.addElement(line.substring(start, i));
				start = -1;
			} else if (!gap && start < 0) {
				start = i;
			}
		}
		return words;
	}

	private byte[] readResource(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int read = in.read(chunk); read >= 0; read = in.read(chunk)) {
				bytes.write(chunk, 0, read);
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(new StringBuffer().append("Cannot read ").append(path).append(": ").append(e).toString());
		} finally {
			close(in);
		}
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	private static void close(Reader reader) {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
		}
	}

	// ---- Keys ----

	// A press stays latched until releaseKey or the key's release. A release before the game has
	// read the press keeps it until the end of the frame after the release, so short taps between
	// two polls are not lost, and a tap that the open screen does not read is not left to the next.
	protected final void keyPressed(int keyCode) {
		// A new press always starts again at 0, dropping any read or released mark left from an
		// earlier tap.
		keyStates.put(new Integer(keyCode), new Integer(0));
	}

	protected final void keyReleased(int keyCode) {
		synchronized (keyStates) {
			Integer key = new Integer(keyCode);
			Integer state = (Integer) keyStates.get(key);
			if (state != null) {
				if ((state.intValue() & KEY_READ) != 0) {
					// The press was already seen, so the release ends it at once.
					keyStates.remove(key);
				} else {
					keyStates.put(key, new Integer(KEY_RELEASED));
				}
			}
		}
	}

	final boolean isKeyPressed(int keyCode) {
		synchronized (keyStates) {
			Integer key = new Integer(keyCode);
			Integer state = (Integer) keyStates.get(key);
			if (state == null) {
				return false;
			}
			if ((state.intValue() & KEY_READ) == 0) {
				// The first read marks the press as seen; a later release then removes it right
				// away.
				keyStates.put(key, new Integer(state.intValue() | KEY_READ));
			}
			return true;
		}
	}

	final void releaseKey(int keyCode) {
		// With the latch gone, a key still held reads as not pressed until it is pressed again,
		// and its release finds nothing to change.
		keyStates.remove(new Integer(keyCode));
	}

	final void clearKeys() {
		keyStates.clear();
	}

	private void dropReleasedKeys() {
		synchronized (keyStates) {
			// Keys are collected first and removed after the enumeration, so the table is not
			// shrunk while it is being walked.
			Vector done = new Vector();
			for (Enumeration keys = keyStates.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				int state = ((Integer) keyStates.get(key)).intValue();
				if (state == (KEY_READ | KEY_RELEASED)) {
					done.addElement(key);
				} else if (state == KEY_RELEASED) {
					// An unread tap gets one more frame, in which it still reads as pressed, and
					// is dropped at the end of that frame.
					keyStates.put(key, new Integer(KEY_READ | KEY_RELEASED));
				}
			}
			for (int i = 0; i < done.size(); i++) {
				keyStates.remove(done.elementAt(i));
			}
		}
	}

	// The pause that pauseApp asks for: the request is taken and the music stops.
	final void onPause() {
		// Stopping keeps each sound's position, so a later playMusic goes on from there.
		pauseRequested = false;
		if (sounds != null) {
			for (int slot = 0; slot < sounds.length; slot++) {
				playMusic(slot, false);
			}
		}
	}

	// ---- Record store ----

	final void openRecordStore(String name) {
		storeName = name;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			recordStore = null;
		}
	}

	final void closeRecordStore() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
		recordStore = null;
	}

	final int countRecords(RecordStore store) {
		try {
			return store == null ? 0 : store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	// A missing or empty record reads as "".
	final String readRecord(int id) {
		// The store is closed again only when this call opened it; a store opened by
		// openRecordStore stays open. With no store the read fails inside the try and gives "".
		boolean opened = openIfClosed();
		String value = "";
		try {
			byte[] data = recordStore.getRecord(id);
			// The record system returns null for a record that holds no data.
			if (data != null) {
				value = new String(data, "UTF-8");
			}
		} catch (Exception e) {
			value = "";
		}
		if (opened) {
			closeRecordStore();
		}
		return value;
	}

	// Writes record id, adding empty records first when the store is still shorter; a closed
	// store is opened for the write.
	final void setRecord(String value, int id) {
		boolean opened = openIfClosed();
		try {
			byte[] data = value.getBytes("UTF-8");
			recordStore.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		}
		if (opened) {
			closeRecordStore();
		}
	}

	final void addRecord(String value) {
		boolean opened = openIfClosed();
		try {
			byte[] data = value.getBytes("UTF-8");
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
		}
		if (opened) {
			closeRecordStore();
		}
	}

	private boolean openIfClosed() {
		// With no store name there is nothing to open. The result says whether this call opened
		// the store, so callers close only what they opened.
		if (recordStore != null || storeName == null) {
			return false;
		}
		openRecordStore(storeName);
		return recordStore != null;
	}

	// ---- Sound ----

	// Makes room for sound slots 0..slots and switches sound on or off.
	final void initMusic(int slots, boolean enabled) {
		soundEnabled = enabled;
		ensureSoundSlot(slots);
	}

	final void loadSound(int slot, String path, String type) {
		ensureSoundSlot(slot);
		playMusic(slot, false);
		soundPaths[slot] = path;
		soundTypes[slot] = type;
		sounds[slot] = createSound(slot);
	}

	// true: the sound loops, started only if it is not already playing; false: it stops.
	final void playMusic(int slot, boolean play) {
		if (sounds == null || slot < 0 || slot >= sounds.length) {
			return;
		}
		try {
			if (play) {
				// The player is rebuilt after it was closed, but only while its path is set;
				// createSound clears the path on failure, so there is no retry every frame.
				if (soundEnabled && (sounds[slot] == null || sounds[slot].getState() == javax.microedition.media.Player.CLOSED) && soundPaths[slot] != null) {
					sounds[slot] = createSound(slot);
				}
				if (soundEnabled && sounds[slot] != null && sounds[slot].getState() != javax.microedition.media.Player.STARTED) {
					// The loop count can only be set on a player that is not started, which this
					// branch ensures. -1 loops without end.
					sounds[slot].setLoopCount(-1);
					sounds[slot].start();
				}
			} else if (sounds[slot] != null && sounds[slot].getState() == javax.microedition.media.Player.STARTED) {
				sounds[slot].stop();
			}
		} catch (Throwable t) {
		}
	}

	// Moves the play position of the sound in slot (0,0,0 rewinds it); a playing sound goes on
	// from there, a stopped one starts there next time.
	final void setMusic(int slot, int minutes, int seconds, int millis) {
		if (sounds == null || slot < 0 || slot >= sounds.length || sounds[slot] == null) {
			return;
		}
		try {
			// Media time is in microseconds. Example: 1 min 2 s 500 ms gives (62*1000+500)*1000 =
			// 62,500,000. The long arithmetic keeps large values from overflowing.
			sounds[slot].setMediaTime(((minutes * 60L + seconds) * 1000L + millis) * 1000L);
		} catch (Throwable t) {
		}
	}

	// Sets `volume` (0..100) and applies it to the sound in slot.
	final void setVolume(int slot, int level) {
		// Example: 150 becomes 100. Players created later also get this level through createSound.
		volume = Math.max(0, Math.min(100, level));
		if (sounds != null && slot >= 0 && slot < sounds.length) {
			applyVolume(sounds[slot]);
		}
	}

	private void ensureSoundSlot(int slot) {
		if (sounds != null && slot < sounds.length) {
			return;
		}
		// The arrays grow to exactly slot+1, so initMusic(slots, ...) gives slots+1 entries.
		javax.microedition.media.Player[] grownSounds = new javax.microedition.media.Player[slot + 1];
		String[] grownPaths = new String[slot + 1];
		String[] grownTypes = new String[slot + 1];
		if (sounds != null) {
			System.arraycopy(sounds, 0, grownSounds, 0, sounds.length);
			System.arraycopy(soundPaths, 0, grownPaths, 0, soundPaths.length);
			System.arraycopy(soundTypes, 0, grownTypes, 0, soundTypes.length);
		}
		sounds = grownSounds;
		soundPaths = grownPaths;
		soundTypes = grownTypes;
	}

	// A player for the slot's resource, or null (and no further tries) when the host cannot play it.
	private javax.microedition.media.Player createSound(int slot) {
		InputStream in = getClass().getResourceAsStream(soundPaths[slot]);
		try {
			if (in != null) {
				javax.microedition.media.Player player = Manager.createPlayer(in, soundTypes[slot]);
				// The player is realized and prefetched here, so a later start does not have to
				// acquire its resources first.
				player.realize();
				player.prefetch();
				applyVolume(player);
				return player;
			}
		} catch (Throwable t) {
		}
		soundPaths[slot] = null;
		return null;
	}

	private void applyVolume(javax.microedition.media.Player player) {
		try {
			if (player != null) {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volume);
				}
			}
		} catch (Throwable t) {
		}
	}

	// ---- Maths and time ----

	// Sine of an angle in degrees (negative allowed) with amplitude 128.
	final int sine(int degrees) {
		// The remainder keeps the sign, and floor(x+0.5) rounds half up. Examples: sine(90) is
		// 128, sine(30) is 64, and sine(-30) is floor(-63.5) = -64.
		return (int) Math.floor(Math.sin(Math.toRadians(degrees % 360)) * 128.0 + 0.5);
	}

	final int abs(int value) {
		return value < 0 ? -value : value;
	}

	// Uniform in 0..n-1; 0 when n is not positive.
	final int random(int n) {
		return n > 0 ? randomGenerator.nextInt(n) : 0;
	}

	final void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
