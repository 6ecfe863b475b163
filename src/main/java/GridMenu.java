/*
 * Draws a scrollable grid of text items and optional icons inside a framed background, and moves a
 * selection over it in response to key codes. Construction loads the frame and cursor images into
 * static fields once, so iApp.resources must already be loaded, and rounds up the row count. After
 * that, paint draws each frame, handleKey moves or confirms the selection, removeItem shrinks the
 * list and tickScroll slides rows upward. The listener and the focused grid are static, so every
 * GridMenu shares them, and only the focused grid draws its cursor and hint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu {
	public String [] items;
	public String [] hints;
	public Image [] icons;
	public int originX;
	public int originY;
	public int visibleRows;
	public int columns;
	/**
	 * Shared by all instances: setListener on any menu replaces the listener for every menu, and
	 * notifyClick does nothing while it is null.
	 */
	public static GameCanvas2 listener;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Flat cell index, row * columns + column; it stays -1 until reset, and getSelectedIndex then
	 * reports -1.
	 */
	int selected = -1;
	int topRow;
	int rowCount;
	public boolean selectable = true;
	public boolean drawBackground = true;
	public boolean altBackground = true;
	public boolean showCursor;
	public String header = null;
	private int blinkTick;
	public int iconOffsetX;
	static Image cursorImage;
	static Image cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight;
	static Image edgeLeft, edgeTop, edgeRight, edgeBottom;
	public boolean autoScroll;
	/**
	 * Upward pixel shift applied to icons and text while tickScroll moves between rows; any key
	 * press in handleKey snaps it back to 0.
	 */
	int pixelOffsetY;
	public int itemCount;
	int frameTick;
	static GridMenu focusedGrid;
	public byte alignMode;
	int textColor = 0;

	public GridMenu(String[] itemList, int x, int y, int rows, int cols) {
		items = itemList;
		initialize(items == null? 0 : items.length, x, y, rows, cols);
	}

	private void initialize(int totalItems, int x, int y, int rows, int cols) {
		originX = x;
		originY = y;
		visibleRows = rows;
		columns = cols;
		cellWidth = 35;
		cellHeight = 16;
		showCursor = true;
		if (cursorImage == null) cursorImage = iApp.resources.loadImage("/h.i");
		if (cornerTopLeft == null) cornerTopLeft = iApp.resources.loadImage("/r0.i");
		if (cornerTopRight == null) cornerTopRight = iApp.resources.loadImage("/r1.i");
		if (cornerBottomLeft == null) cornerBottomLeft = iApp.resources.loadImage("/r2.i");
		if (cornerBottomRight == null) cornerBottomRight = iApp.resources.loadImage("/r3.i");
		if (edgeLeft == null) edgeLeft = iApp.resources.loadImage("/bar0.png");
		if (edgeTop == null) edgeTop = iApp.resources.loadImage("/bar1.png");
		if (edgeRight == null) edgeRight = iApp.resources.loadImage("/bar2.png");
		if (edgeBottom == null) edgeBottom = iApp.resources.loadImage("/bar3.png");
		itemCount = totalItems;
		// The row count is rounded up: 7 items in 3 columns give 2, then 3.
		rowCount = totalItems / columns;
		if (rowCount * columns < totalItems) ++rowCount;
	}

	public final void reset() {
		topRow = 0;
		selected = 0;
	}

	protected final void notifyClick(int button, int item) {
		if (listener != null) {
			listener.onMenuSelect(this, button, item);
		}
	}

	public final void setListener(GameCanvas2 l) {
		listener = l;
	}

	public final void requestFocus()
	{
		focusedGrid = this;
	}

	public final void paint(Graphics g) {
		frameTick += 70;
		if (frameTick > 10000) frameTick = 0;
		g.setFont(GameCanvas.smallFont);
		int headerHeight = header == null ? 0 : 15;
		if (drawBackground) {
			if (altBackground) g.setColor(0xe6faaafa);
			else
			g.setColor(250, 170, 250);
			int footerHeight = visibleRows == 0 || columns == 0 || items == null? 6 : 8;
			g.fillRect(originX, originY - 1, 8 + cellWidth * columns, cellHeight * visibleRows + footerHeight + headerHeight  - 1);
			g.setClip(originX - 1, originY - 2, 11 + cellWidth * columns, cellHeight * visibleRows + footerHeight + headerHeight + 1);
			int w = originX + cellWidth * columns - 1;
			int h = originY + cellHeight * visibleRows + footerHeight - 3 - 2 - 3 + headerHeight;
			// Edge images are tiled one more time than fits into w so the last tile reaches the
			// corner; the clip set above trims the overhang.
			for (int i = 0; i < w / edgeTop.getWidth() + 1; ++i) {
				GameCanvas.drawImage(g, edgeTop, originX - 1 + i * edgeTop.getWidth(), originY - 2);
				GameCanvas.drawImage(g, edgeBottom, originX - 1 + i * edgeTop.getWidth(), -2 + h + 4); }
			for (int i = 0; i < h / edgeLeft.getHeight() + 1; ++i) {
			GameCanvas.drawImage(g, edgeLeft, originX - 1, originY + i * edgeLeft.getHeight() + 1);
			GameCanvas.drawImage(g, edgeRight, w + 5, originY + i * edgeLeft.getHeight() + 1); }
			GameCanvas.drawImage(g, cornerTopLeft, originX - 1, originY - 2);
			GameCanvas.drawImage(g, cornerTopRight, w + 5, originY - 2);
			GameCanvas.drawImage(g, cornerBottomLeft, originX - 1, h + 1);
			GameCanvas.drawImage(g, cornerBottomRight, w + 5, h + 1);
			g.setClip(0,0, iApp.screenWidth, iApp.screenHeight);
		}
		if (header != null) {
			g.setColor(0);
			g.drawString(header, originX + 6, originY + 3, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = topRow; i < topRow + visibleRows; ++i) {
			for (int j = 0; j < columns; ++j) {
				int x = originX + cellWidth * j;
				int y = originY + cellHeight * (i - topRow);
				if (selected == i * columns + j && selectable)
				g.setColor(0x00ffff64); else g.setColor(GameCanvas2.whiteColor);
				if (icons != null && (i * columns + j < icons.length)) g.drawImage(icons[i * columns + j], x + iconOffsetX, y + headerHeight - pixelOffsetY, Graphics.TOP | Graphics.LEFT);
				if (items != null) {
					int centerOffsetX = 0;
					g.setColor(textColor);
					// Mode 1 centers the text over the whole grid width, not one cell: with
					// cellWidth 35, 2 columns and text 40 pixels wide, the offset is (70 - 40) / 2
					// - 3 = 12.
					if (alignMode == 1 && i * columns + j < items.length) centerOffsetX = (cellWidth * columns - GameCanvas.measureText(items[i * columns + j])) / 2 - 3;
					if (i * columns + j < items.length)
						g.drawString(items[i * columns + j], x + iconOffsetX + 13 + centerOffsetX, y + headerHeight  - pixelOffsetY + 5, Graphics.TOP | Graphics.LEFT);
				}

				if ( focusedGrid == this && selected == i * columns + j && selectable) {
					if (showCursor) {
						// blinkTick advances once per paint of the selected cell and runs 1, 2, 3,
						// 0, shifting the cursor and hint right by that many pixels so they
						// jiggle.
						if ( blinkTick++ > 2) { blinkTick = 0; }
						GameCanvas.drawImage(g, cursorImage, x + blinkTick + iconOffsetX, y + headerHeight - pixelOffsetY + 4); 
					}
					if (hints != null) GameCanvas.drawOutlinedText(g, hints[i * columns + j], x + blinkTick + iconOffsetX, y + headerHeight - 16, 0, 0, 0, 255, 255, 255);
				}
			}
		}
	}
	public final int getSelectedIndex() {
		// Returns -1 when there is nothing to pick: no arrays, no items, the initial -1, or a cell
		// past the last item, which moving down into a partly filled last row can reach.
		if (items == null && icons == null) return -1;
		if (itemCount <= 0) return -1;
		if (selected >= itemCount) return -1;
		return selected;
	}

	public final void handleKey(int key) {
		pixelOffsetY = 0;
		switch (key) {
		case -6:
		case -5:
		case '5':
			if (!selectable) break;
			if (getSelectedIndex() < 0 || getSelectedIndex() >= itemCount) break;
			notifyClick(0, getSelectedIndex());
			break;
		case -4:
		case '6':
			if (!selectable) break;
			if (columns > 1) {
			// Right steps only through the visible cells and wraps after the last one: with 3
			// visible rows and 2 columns, index 5 goes to 0 and topRow resets.
			if (selected < visibleRows * columns - 1) ++selected;
			else {
				selected = 0;
				topRow = 0;
			}}
			break;
		case -3:
		case '4':
			if (!selectable) break;
			if (columns > 1) {
			if (selected >= 1) --selected;
			else {
				// Left from the first cell jumps to the last item and scrolls so the last rows
				// fill the window: 10 rows with 4 visible give topRow 6.
				selected = itemCount - 1;
				topRow = rowCount > visibleRows ? rowCount - visibleRows : 0;
			}}
			break;
		case -2:
		case '8':
			if (!selectable) break;
			if (rowCount > 1) {
				// Down scrolls first when more rows lie below and the selection sits at or past
				// the window's middle; with one column, 4 visible rows, 10 rows, topRow 0 and
				// index 2, topRow becomes 1 and the index 3.
				if (rowCount - topRow > visibleRows) if  (selected - topRow >= visibleRows/2) ++topRow;
				if (selected < (rowCount - 1) * columns) selected += columns;
				else
				{ selected = 0; topRow = 0; } }
			break;
		case -1:
		case '2':
			if (!selectable) break;
			if (rowCount > 1) {
			if (topRow > 0)  if (selected - topRow <= visibleRows/2) --topRow;
			if (selected >= columns) selected -= columns;
			else {
				selected = (rowCount - 1) * columns;
				if (visibleRows > rowCount) topRow = 0; else
				topRow = rowCount - visibleRows;
			} }
			break;
		}
	}

	public final void removeItem(int index) {
		for (int i = index; i < itemCount - 1; ++i) {
			items[i] = items[i + 1];
		}
		--itemCount;
		// Rows are rounded up as in initialize: 7 items in 3 columns dropping to 6 leaves 2 rows;
		// a window taller than that shrinks to fit, and a window now running past the end scrolls
		// back one row while the selection index drops by one.
		rowCount = itemCount / columns;
		if (rowCount * columns < itemCount) ++rowCount;
		if (visibleRows > rowCount) {
			visibleRows = rowCount;
			if (selected >= rowCount) --selected;
		}
		if (rowCount - topRow < visibleRows) if (topRow > 0) { --topRow; --selected; }
	}

	public final void tickScroll() {
		// Each call shifts the rows up one pixel and, after cellHeight calls (16 by default),
		// advances topRow; it stops once the last rows fill the window.
		if (autoScroll && topRow < rowCount - visibleRows) {
			++pixelOffsetY;
			if (pixelOffsetY >= cellHeight) {
				pixelOffsetY = 0;
				++topRow;
			}
		}
	}

}
