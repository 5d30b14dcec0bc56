/*
 * Draws one popup at a time on an MIDP Graphics: a selectable menu with icons, a paged message
 * under a title, or a framed text box, with all state held in static fields. A caller runs init
 * once, then showMenu, showMessage or showBox (each of which clears earlier state through reset),
 * then fills the popup with setItem or setText, and calls paint each frame, which picks a painter
 * by type. Text is split into lines and pages by wrapPages, and scroll moves between pages.
 * RenderState.enabled is set whenever content changes and is cleared after painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupPanel
{
	// 1 = menu, 2 = message, 3 = text box
	protected static int type = -1;
	public static Image titleImage;
	private static String[] titleLines;
	private static int[] palette;
	private static int margin;
	/**
	 * The saved fields record the latest showBox arguments and setText text, but only while
	 * RenderState.getMode() returns 1; boxSaved marks that they are filled.
	 */
	public static boolean boxSaved;
	public static int savedX;
	public static int savedY;
	public static int savedWidth;
	public static int savedHeight;
	public static int savedBorder;
	public static int savedAlign;
	public static int[] savedColors;
	public static String savedText;
	private static int align = 0;
	private static boolean paged;
	private static int page;
	private static Image arrowImage;
	private static boolean lastPage;
	private static int itemCount = 0;
	protected static int selected = 0;
	/**
	 * Zero means the title animation has not started; the first multi-line paint stores the
	 * current time here.
	 */
	private static long titleStartTime;
	private static Image[] itemIcons;
	private static String[][] itemLines;
	private static int[] itemStates;
	private static int iconHeight;
	private static int iconWidth;
	/**
	 * Wrapped text of a message or box, indexed [page][line]; an entry of the form "img=N" refers
	 * to inlineImages[N].
	 */
	private static String[][] pages;
	private static int textWidth = -1;
	private static int x = -1;
	private static int y = -1;
	private static int width = -1;
	private static int height = -1;
	private static int titleHeight = -1;
	private static int titleY = -1;
	private static int border = -1;
	// text, background and frame colors of a text box; -1 means palette default
	private static int[] boxColors = new int[3];
	private static Font titleFont;
	private static Font bodyFont;
	private static Image[] inlineImages;
	private static boolean noTitle;

	/**
	 * Must run before any show method or paint, because the fonts, palette and arrow strip it sets
	 * are used without null checks.
	 */
	public static final void init(int[] colors)
	{
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		margin = 20;
		palette = colors;
		arrowImage = ImageBank.loadImage(1);
		RenderState.enabled = true;
	}

	public static final void paint(Graphics g)
	{
		switch (type)
		{
		    case 1:
			paintMenu(g);
			break;

		    case 2:
			paintMessage(g);
			break;

		    case 3:
			paintBox(g);
			break;

		    default:
			break;
		}

		// only an animated multi-line title needs further repaints
		if (noTitle || titleLines == null || titleLines.length == 1)
			RenderState.enabled = false;
	}

	/**
	 * Allocates item arrays of size count, which setItem then fills. The title band pushes the
	 * list below it, and setTitle trims width and height to the screen.
	 */
	public static final void showMenu(int count, Image image, String title, int alignment, int left, int top, int boxWidth,
			int boxHeight, String subtitle)
	{
		itemCount = 0;
		reset();
		itemIcons = new Image[count];
		itemLines = new String[count][];
		itemStates = new int[count];
		x = left;
		y = top;
		width = boxWidth;
		height = boxHeight;
		type = 1;
		align = alignment;
		setTitle(image, title, subtitle);
		// Clearing the start time restarts the title animation from its first line on the next
		// paint.
		titleStartTime = 0L;
		RenderState.enabled = true;
	}

	public static final void showMessage(Image image, String title, int alignment, int left, int top, int boxWidth,
			int boxHeight, String subtitle)
	{
		reset();
		type = 2;
		x = left;
		y = top;
		width = boxWidth;
		height = boxHeight;
		border = 255;
		align = alignment;
		setTitle(image, title, subtitle);
		// Message text is inset 16 pixels on each side, which matches the textX offset of 16 that
		// paintText uses for type 2.
		textWidth = width - 32 - 0;
		RenderState.enabled = true;
	}

	public static final void showBox(int left, int top, int boxWidth, int boxHeight, int borderStyle, int alignment,
			int[] colors)
	{
		reset();
		type = 3;
		border = borderStyle;
		align = alignment;
		x = left;
		y = top;
		width = boxWidth;
		// Clamps the box to the screen's right and bottom edges; with a 176-pixel screen, x = 20
		// and width 200, width becomes 156.
		width = Math.min(width, GameMIDlet.screenWidth - x);
		height = boxHeight;
		height = Math.min(height, GameMIDlet.screenHeight - y);
		textWidth = width - 16 - 0;
		if (colors != null)
		{
			for (int i = 0; i < 3; i++)
				boxColors[i] = colors[i];
		}

		RenderState.enabled = true;
		if (RenderState.getMode() == 1)
		{
			savedX = left;
			savedY = top;
			savedWidth = boxWidth;
			savedHeight = boxHeight;
			savedBorder = borderStyle;
			savedAlign = alignment;
			savedColors = colors;
			boxSaved = true;
		}
	}

	public static final void hide()
	{
		reset();
		RenderState.enabled = true;
	}

	/**
	 * itemCount grows by one only when index passes the current count, so items are expected in
	 * ascending order from 0. iconWidth is the widest icon given so far, so each label is wrapped
	 * against the icons set up to this call.
	 */
	public static final void setItem(int index, Image icon, String label, int state)
	{
		if (type == 1)
		{
			if (icon != null)
			{
				iconHeight = Math.max(iconHeight, icon.getHeight());
				iconWidth = Math.max(iconWidth, icon.getWidth());
			}

			if (index + 1 > itemCount)
				itemCount++;
			if (icon != null)
				itemIcons[index] = icon;
			itemLines[index] = wrap(label, width - 24 - iconWidth, bodyFont);
			itemStates[index] = state;
		}
	}

	public static final void setText(String text)
	{
		// The usable page height is the popup height less 34 pixels. When the text fits on one
		// page, lastPage is set at once, so the box shows its end mark and no scrolling is
		// enabled.
		pages = wrapPages(text, height - 24 - 10, textWidth, bodyFont);
		bodyFont.getHeight();
		if (pages.length > 1)
		{
			paged = true;
			page = 0;
		}
		else
			lastPage = true;
		RenderState.enabled = true;
		if (RenderState.getMode() == 1)
			savedText = text;
	}

	/**
	 * Pages are clamped to the valid range; for example, with 3 pages, scroll(5) from page 1 stops
	 * at page 2 and sets lastPage. The menu selection is copied from RenderState.selectedIndex on
	 * every call, whether or not the popup is paged.
	 */
	public static final void scroll(int delta)
	{
		if (paged)
		{
			page += delta;
			page = Math.max(0, page);
			page = Math.min(pages.length - 1, page);
			lastPage = page == pages.length - 1;
		}

		RenderState.enabled = true;
		selected = RenderState.selectedIndex;
	}

	public static final boolean isLastPage()
	{
		return lastPage;
	}

	/**
	 * A null title becomes a single empty line flagged by noTitle. Otherwise the title is wrapped
	 * to the screen width less 25 pixels when there is an image beside it, or less 8 pixels
	 * without one.
	 */
	private static void setTitle(Image image, String title, String subtitle)
	{
		noTitle = false;
		titleImage = image;
		if (title == null)
		{
			titleLines = new String[] { "" };
			noTitle = true;
		}
		else
		{
			int lineWidth = GameMIDlet.screenWidth - 1;
			if (titleImage != null)
				lineWidth -= 25;
			else
				lineWidth -= 8;
			titleLines = wrap(title, lineWidth, titleFont);
		}

		titleY = 0;
		// The title band is 30 pixels tall, or the image height plus 2 if that is taller, and the
		// popup's top y is pushed below the band.
		titleHeight = 30;
		if (titleImage != null)
			titleHeight = Math.max(titleHeight, titleImage.getHeight() + 2);
		y = Math.max(y, titleY + titleHeight);
		if (width == -1)
			width = GameMIDlet.screenWidth;
		width = Math.min(width, GameMIDlet.screenWidth - x);
		if (height == -1)
			height = GameMIDlet.screenHeight;
		// Keeps a margin free at the bottom; on a 208-pixel screen with y = 30 and a margin of 20,
		// height is capped at 158.
		height = Math.min(GameMIDlet.screenHeight - y - margin, height);
		RenderState.enabled = true;
	}

	/**
	 * Restores every layout value to -1 and empties the content arrays, so each show method starts
	 * from a blank popup. boxSaved is cleared only in mode 1, the same mode in which showBox
	 * records it.
	 */
	private static void reset()
	{
		type = 0;
		titleLines = null;
		lastPage = false;
		page = 0;
		itemCount = 0;
		selected = 0;
		titleImage = null;
		itemIcons = null;
		iconHeight = 0;
		iconWidth = 0;
		inlineImages = null;
		itemLines = null;
		itemStates = null;
		pages = null;
		textWidth = -1;
		x = -1;
		y = -1;
		width = -1;
		height = -1;
		titleHeight = -1;
		titleY = -1;
		border = -1;
		for (int i = 0; i < boxColors.length; i++)
			boxColors[i] = -1;
		paged = false;
		if (RenderState.getMode() == 1)
			boxSaved = false;
	}

	private static void paintMenu(Graphics g)
	{
		paintTitle(g);
		if (RenderState.enabled)
		{
			// A row is as tall as the font or the tallest icon plus 2. An item wrapped to n lines
			// takes one row plus n-1 font heights.
			int rowHeight = Math.max(bodyFont.getHeight(), iconHeight + 2);
			g.setFont(bodyFont);
			int textX = x + 16 + iconWidth;
			int iconX = x + 8;
			if (align == 1)
				textX = x + (width >> 1);
			int listTop = y + 12 + 5;
			// Example: height 134 gives a 100-pixel list, which holds 5 rows of 20 pixels, so 2
			// rows stay above the selection.
			int listHeight = height - 34;
			int visibleRows = listHeight / rowHeight;
			int rowsAbove = visibleRows - 1 >> 1;
			int iconOffset = rowHeight - iconHeight >> 1;
			int textOffset = rowHeight - bodyFont.getHeight() >> 1;
			int selectedTop = rowHeight;
			int totalHeight = 0;
			for (int item = 0; item < itemCount; item++)
			{
				String[] lines = itemLines[item];
				if (item == selected)
					selectedTop = totalHeight;
				totalHeight += rowHeight + bodyFont.getHeight() * (lines.length - 1);
			}

			// keep the selected item roughly centred in the visible list
			int scrollOffset = selectedTop - rowsAbove * rowHeight;
			boolean moreAbove = false;
			boolean moreBelow = false;
			// When the selected item has more lines than there are rows from its position down,
			// the view scrolls further, by up to rowsAbove rows. The result is then clamped
			// between 0 and the total height less one visible page.
			if (visibleRows - rowsAbove < itemLines[selected].length)
				scrollOffset += Math.min(rowsAbove * rowHeight,
						(itemLines[selected].length - (visibleRows - rowsAbove)) * rowHeight);
			int lineY = listTop - Math.max(0, Math.min(scrollOffset, totalHeight - visibleRows * rowHeight));
			for (int item = 0; item < itemCount; item++)
			{
				String[] lines = itemLines[item];
				if (item == selected)
				{
					// The highlight is capped at the visible height, except when the instance
					// value is 1, where the full item height is filled in a fixed color.
					int highlightHeight = Math.min(rowHeight + (visibleRows - 1) * bodyFont.getHeight(),
							rowHeight + bodyFont.getHeight() * (lines.length - 1));
					g.setColor(palette[6]);
					if (GameMIDlet.getInstance().value != 1)
						g.fillRect(x + 8, lineY, width - 16, highlightHeight);
					else
					{
						g.setColor(9486550);
						g.fillRect(x + 8, lineY, width - 16, rowHeight + bodyFont.getHeight() * (lines.length - 1));
					}
				}

				if (itemStates[item] == 2)
					g.setColor(palette[5]);
				else
				{
					g.setColor(palette[2]);
					if (GameMIDlet.getInstance().value == 1 || GameMIDlet.getInstance().value == 4)
						g.setColor(0);
					if (item == selected)
					{
						g.setColor(palette[7]);
						if (GameMIDlet.getInstance().value == 1)
							g.setColor(16777215);
					}
				}

				int anchor = Graphics.TOP | Graphics.HCENTER;
				if (align == 0)
					anchor = Graphics.TOP | Graphics.LEFT;
				for (int line = 0; line < lines.length; line++)
				{
					// Only lines lying fully inside the list area are drawn. A hidden line sets
					// the up arrow if it belongs to an item before the selected one, or the down
					// arrow otherwise.
					if (lineY >= listTop && lineY + rowHeight <= listTop + listHeight)
					{
						if (itemIcons[item] != null && line == 0)
						{
							int iconShift = 0;
							if (align == 1)
							{
								int widest = 0;
								for (int other = 0; other < lines.length; other++)
									widest = Math.max(widest, bodyFont.stringWidth(lines[other]));
								// When items are centered, the icon is moved so that it ends 8
								// pixels left of the widest centered line. For example, textX 88,
								// iconX 8, iconWidth 16 and widest 60 give a shift of 26, so the
								// icon spans 34 to 50 and the text starts at 58.
								iconShift = textX - iconX - (iconWidth + 8 + (widest >> 1));
							}

							g.drawImage(itemIcons[item], iconX + iconShift, lineY + iconOffset,
									Graphics.TOP | Graphics.LEFT);
						}

						g.drawString(lines[line], textX, lineY + textOffset, anchor);
					}
					else if (item < selected)
						moreAbove = true;
					else
						moreBelow = true;
					if (line < lines.length - 1)
						lineY += bodyFont.getHeight();
				}

				lineY += rowHeight;
			}

			if (moreAbove)
				drawUpArrow(g, x + width / 2 - 6, y + 5, true);
			if (moreBelow)
				drawDownArrow(g, x + width / 2 - 6, y + height - 12 - 5, false);
		}
	}

	private static void paintMessage(Graphics g)
	{
		paintTitle(g);
		if (RenderState.enabled)
			paintText(g, false);
	}

	/**
	 * The background and the four frame lines are drawn only for a non-zero border style, while
	 * the text is always painted.
	 */
	private static void paintBox(Graphics g)
	{
		if (RenderState.enabled)
		{
			int right = x + width;
			int bottom = y + height;
			g.setClip(x, y, right, bottom);
			if (border != 0)
			{
				if (boxColors[1] == -1)
					g.setColor(palette[4]);
				else
					g.setColor(boxColors[1]);
				g.fillRect(x, y, width, height);
				if (boxColors[2] == -1)
					g.setColor(palette[8]);
				else
					g.setColor(boxColors[2]);
				g.drawLine(x, y, right, y);
				g.drawLine(right, y, right, bottom);
				g.drawLine(x, bottom, right, bottom);
				g.drawLine(x, y, x, bottom);
			}

			paintText(g, true);
		}
	}

	private static void paintTitle(Graphics g)
	{
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		// When the instance value is 1, 2 or 4, no title band is drawn; the whole screen is
		// cleared to white instead. With value 2, titleImage and pages must both be set, because
		// the image is centered against the height of the text.
		if (GameMIDlet.getInstance().value != 2 && GameMIDlet.getInstance().value != 4
				&& GameMIDlet.getInstance().value != 1)
		{
			int textX = 9;
			g.setColor(palette[1]);
			if (noTitle)
			{
				if (RenderState.enabled && titleImage != null)
					g.drawImage(titleImage, GameMIDlet.screenWidth >> 1, 1 + titleY, Graphics.TOP | Graphics.HCENTER);
			}
			else if ((RenderState.enabled || titleLines.length > 1) && titleImage != null)
			{
				g.drawImage(titleImage, 1, 1 + titleY, Graphics.TOP | Graphics.LEFT);
				textX = 26;
			}

			if (titleLines != null)
			{
				int textY = titleY + (titleHeight - titleFont.getHeight() >> 1);
				g.setColor(palette[0]);
				g.setFont(titleFont);
				int anchor = Graphics.TOP | Graphics.LEFT;
				if (titleImage == null && align == 1)
				{
					textX = GameMIDlet.screenWidth >> 1;
					anchor = Graphics.TOP | Graphics.HCENTER;
				}

				if (titleLines.length > 1)
				{
					// each line is shown for 1.5 s, sliding up into the next one during the last 0.5 s
					long now = System.currentTimeMillis();
					if (titleStartTime == 0L)
						titleStartTime = now;
					int elapsed = (int) (now - titleStartTime);
					int cycle = elapsed % (1500 * titleLines.length + 500);
					int lineIndex = cycle / 1500;
					int phase = cycle % 1500;
					if (lineIndex < titleLines.length)
						phase -= 1000;
					else
						lineIndex = -1;
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					// The clip is narrowed to the title band so that sliding lines are cut at its
					// edges, and the caller's clip is put back afterwards.
					g.setClip(0, titleY, GameMIDlet.screenWidth, titleHeight);
					String current = null;
					if (lineIndex >= 0)
						current = titleLines[lineIndex];
					if (phase < 0)
					{
						if (current != null)
							g.drawString(current, textX, textY, anchor);
					}
					else
					{
						String next = null;
						if (lineIndex + 1 < titleLines.length)
							next = titleLines[lineIndex + 1];
						int shift = titleHeight * phase / 500;
						if (current != null)
							g.drawString(current, textX, textY - shift, anchor);
						if (next != null)
							g.drawString(next, textX, textY + titleHeight - shift, anchor);
					}

					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				else if (RenderState.enabled)
					g.drawString(titleLines[0], textX, textY, anchor);
			}
		}
		else if (RenderState.enabled)
		{
			g.setColor(16777215);
			g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			if (GameMIDlet.getInstance().value == 2)
			{
				int imageY = (GameMIDlet.screenHeight - margin >> 1) - (bodyFont.getHeight() * pages.length >> 1);
				g.drawImage(titleImage, GameMIDlet.screenWidth >> 1, imageY, Graphics.HCENTER | Graphics.VCENTER);
				// Moves the text top to 12 pixels above the bottom edge of the centered image,
				// which places the message just under it.
				y = imageY + (titleImage.getHeight() >> 1) - 12;
			}
		}
	}

	private static void paintText(Graphics g, boolean showEndMark)
	{
		int left = x;
		int right = x + width;
		int centerX = x + width / 2;
		int top = y;
		int bottom = y + height;
		int lineY = top + 5;
		int lineHeight = bodyFont.getHeight();
		int textX = left + 8;
		if (type == 2)
			textX += 8;
		if (boxColors[0] == -1)
			g.setColor(palette[2]);
		else
			g.setColor(boxColors[0]);
		if (GameMIDlet.getInstance().value == 2)
			g.setColor(0);
		g.setFont(bodyFont);
		if (paged && page > 0)
			drawUpArrow(g, centerX - 6, top + 2, false);
		lineY += 12;
		g.setClip(left, top, right, bottom);
		for (int line = 0; line < pages[page].length; line++)
		{
			if (pages[page][line].indexOf("img=") == -1)
			{
				if (align != 1)
					g.drawString(pages[page][line], textX, lineY, Graphics.TOP | Graphics.LEFT);
				else
					g.drawString(pages[page][line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
				lineY += lineHeight;
			}
			else if (inlineImages != null && inlineImages.length != 0)
			{
				// A line of the form "img=N" draws inlineImages[N] and moves down by that image's
				// height instead of one line height.
				int imageIndex = Integer.parseInt(pages[page][line].substring(4));
				if (align != 1)
					g.drawImage(inlineImages[imageIndex], textX, lineY, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(inlineImages[imageIndex], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
				lineY += inlineImages[imageIndex].getHeight();
			}
		}

		// On the last page, only a box, which passes showEndMark, shows the end mark. Earlier
		// pages of paged text show the continuation arrow.
		if (lastPage)
		{
			if (showEndMark)
				drawDownArrow(g, centerX - 6, bottom - 12 - 1, true);
		}
		else if (paged)
			drawDownArrow(g, centerX - 6, bottom - 12 - 1, false);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	/**
	 * The arrow image is a vertical strip of 12-pixel frames shown through a 12x12 clip. The up
	 * arrow uses the top frame. The down arrow's image is shifted up 12 pixels to show the second
	 * frame, or 24 pixels with endMark to show the third.
	 */
	public static final void drawUpArrow(Graphics g, int arrowX, int arrowY, boolean resetClip)
	{
		g.setClip(arrowX, arrowY, 12, 12);
		g.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
		if (resetClip)
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	public static final void drawDownArrow(Graphics g, int arrowX, int arrowY, boolean endMark)
	{
		if (endMark)
		{
			int imageY = arrowY - 24;
			g.setClip(arrowX, arrowY, 12, 12);
			g.drawImage(arrowImage, arrowX, imageY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.setClip(arrowX, arrowY, 12, 12);
			g.drawImage(arrowImage, arrowX, arrowY - 12, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	public static final String[] wrap(String text, int maxWidth, Font font)
	{
		// With no height limit, all lines land on one page, which is returned as a plain line
		// array.
		return wrapPages(text, -1, maxWidth, font)[0];
	}

	// Lines are separated by the literal two-character sequence \n; "img=<id>" embeds an image.
	// A maxHeight of -1 puts everything on a single page.
	public static final String[][] wrapPages(String text, int maxHeight, int maxWidth, Font font)
	{
		int start = 0;
		int length = text.length();
		Vector lines = new Vector();
		Vector pageList = new Vector();
		int pageHeight = 0;
		Vector images = new Vector();
		int lineEnd;
		do
		{
			// The separator is found as a two-character literal, so each step handles one source
			// line.
			if ((lineEnd = text.indexOf("\\n", start)) == -1)
				lineEnd = length;
			boolean done = false;
			// A line containing "img=" is taken as an image whose id is the text after the line's
			// first four characters, up to the next separator. It is loaded and stored by index;
			// like a text line, it starts a new page when it would overflow maxHeight.
			if (text.indexOf("img=", start) != -1 && text.indexOf("img=", start) < lineEnd)
			{
				int imageEnd;
				if ((imageEnd = text.indexOf("\\n", start)) == -1)
					imageEnd = length;
				Image image = ImageBank.loadImage(Integer.parseInt(text.substring(start + 4, imageEnd)));
				images.addElement(image);
				int imageHeight = image.getHeight();
				if (maxHeight != -1 && pageHeight + imageHeight > maxHeight)
				{
					pageList.addElement(lines);
					pageHeight = 0;
					lines = new Vector();
				}

				pageHeight += imageHeight;
				lines.addElement("img=" + (images.size() - 1));
				start = imageEnd + "\\n".length();
				done = true;
			}

			while (!done)
			{
				int end = start;
				int lineWidth = 0;
				int breakAt = -1;
				// Measures the growing prefix one character at a time until it reaches maxWidth or
				// the end of the line. It records a break after each space, and after a period
				// that is followed by something other than a space or another period.
				while (lineWidth < maxWidth && end < lineEnd)
				{
					char ch = text.charAt(end);
					lineWidth = font.substringWidth(text, start, end - start + 1);
					end++;
					if (ch == ' ')
						breakAt = end;
					else if (ch == '.' && end < lineEnd && text.charAt(end) != ' ' && text.charAt(end) != '.')
						breakAt = end;
				}

				if (end == lineEnd && lineWidth <= maxWidth)
					done = true;
				else if (breakAt != -1)
				{
					// A break after a space leaves the space out of this line and starts the next
					// line after it. A break after a period keeps the period. With no break point,
					// the character that overflowed moves to the next line.
					if (text.charAt(breakAt - 1) == '.')
						end = breakAt;
					else
						end = breakAt - 1;
				}
				else
					end--;
				int fontHeight = font.getHeight();
				if (maxHeight != -1 && pageHeight + fontHeight > maxHeight)
				{
					pageList.addElement(lines);
					pageHeight = 0;
					lines = new Vector();
				}

				pageHeight += fontHeight;
				lines.addElement(text.substring(start, end));
				if (!done && breakAt != -1)
					end = breakAt;
				// Skips the two separator characters once a source line is finished.
				if (done && end < length)
					end += 2;
				start = end;
			}
		}
		while (lineEnd < length);
		pageList.addElement(lines);
		String[][] strings = new String[pageList.size()][];
		for (int pageIndex = 0; pageIndex < pageList.size(); pageIndex++)
		{
			Vector pageLines = (Vector) pageList.elementAt(pageIndex);
			int size = pageLines.size();
			strings[pageIndex] = new String[size];
			for (int line = 0; line < size; line++)
				strings[pageIndex][line] = (String) pageLines.elementAt(line);
		}

		// Every call, including the calls made through wrap for titles and menu items, replaces
		// inlineImages. A text's images are therefore available only until the next wrap or
		// wrapPages call.
		inlineImages = new Image[images.size()];
		for (int imageIndex = 0; imageIndex < images.size(); imageIndex++)
			inlineImages[imageIndex] = (Image) images.elementAt(imageIndex);
		return strings;
	}
}
