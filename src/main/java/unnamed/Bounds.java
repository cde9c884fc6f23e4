/*
 * Loads game tables from three archive entries at construction: tile definitions with item and
 * recipe data from entry 31, per-lot room, opening and actor-slot layouts from entry 29, and
 * colour tables from entry 27. For each lot, loadFrame fills a 64x64 cell map of flag bytes,
 * paints two isometric tile boards and places actors through GameScreen. setReady does the same
 * for a board read from an image. drawTiles renders the boards around the camera set by setCameraX
 * and setCameraY, then orders, activates and paints actors. Projection helpers convert between
 * fixed-point world positions (tile << 19) and pixels, and findPath runs A* over a 32x32 window of
 * the cell map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bounds implements Paintable, Scheduler, Persistent {
	/**
	 * Direction codes read by isRectFree. T_BOT and T_BEFORE step along x, with T_BEFORE stepping
	 * by -1. T_TOP and T_AFTER step along y, with T_AFTER stepping by -1.
	 */
	private static final int T_BOT = 0;
	private static final int T_TOP = 1;
	private static final int T_BEFORE = 2;
	private static final int T_AFTER = 3;
	private GameCanvas game;
	/**
	 * The tile arrays from here through tileIcons are indexed by tile kind and filled together by
	 * loadTileData, so they share one length.
	 */
	private byte[] tileKinds;
	private short[] tileIds;
	private short[] tileAnimations;
	private int[] tileFlags;
	private short[] tileAnchors;
	private byte[] tileSpans;
	private byte[] tileRows;
	private short[] tileIcons;
	/**
	 * Per tile kind, the frame ids read by getFrameValue. Each inner array has its own length of
	 * at most 127.
	 */
	private short[][] frameTable;
	/**
	 * Footprint cell offsets per tile kind, in pairs: frameXs[kind][i] goes with frameYs[kind][i].
	 * getFootprintX and getFootprintY rotate them.
	 */
	private byte[][] frameXs;
	private byte[][] frameYs;
	private short[][] frameData;
	/**
	 * Four glyph ids per palette slot, addressed as (slot << 2) + facing.
	 */
	private short[] glyphIds;
	/**
	 * Per group, a flat list of value pairs: pair p sits at indices 2p and 2p + 1.
	 */
	private short[][] pointData;
	/**
	 * Byte layers from entry 31. Layer 0 holds filler ground codes and layer 1 edge ground codes,
	 * both used by loadFrame's join pass. Layers 1 to 3 map a room style to floor and wall codes
	 * through getLayerCode. Layer 4 lists the board tiles that setReady opens.
	 */
	private byte[][] frameMaps;
	private short[] itemLabels;
	/**
	 * Per-item flag words. Bit 4096 is the mask that getShopCount and getShopItem search for.
	 */
	private int[] itemFlags;
	private short[] itemBuyPrices;
	private short[] itemSellPrices;
	private byte[] itemCapacities;
	/**
	 * Item index produced by each recipe. findRecipeFor and getRecipeLabel both read it.
	 */
	private short[] recipeResults;
	private short[][] recipeIngredients;
	/**
	 * One entry per lot. Every per-lot array below (rooms, openings and actor slots) uses the same
	 * lot index as the mode passed to loadFrame.
	 */
	private short[] lotKinds;
	private byte[][] roomX;
	private byte[][] roomY;
	private byte[][] roomWidth;
	private byte[][] roomDepth;
	private byte[][] roomStyle;
	/**
	 * Opening start cells and lengths per lot. loadFrame rewrites the sign of openingLength in
	 * place, negative for an opening that runs along y, and takes Math.abs first so that loading
	 * the same lot again gives the same result.
	 */
	private byte[][] openingX;
	private byte[][] openingY;
	private byte[][] openingLength;
	/**
	 * Default actor slots per lot. Each slot id is an actor kind, or -1 for an empty slot. reset
	 * copies lot 0's slots into the live entity arrays.
	 */
	private byte[][] slotX;
	private byte[][] slotY;
	private short[][] slotIds;
	private byte[][] slotFacing;
	/**
	 * Index of the current lot, set by loadFrame. setReady sets it to 11 when a pending row
	 * exists.
	 */
	private int mode;
	/**
	 * The live 50-slot entity table used for lot 0 in place of its defaults. An id of -1 marks a
	 * free slot.
	 */
	private byte[] entityX;
	private byte[] entityY;
	private short[] entityIds;
	private byte[] entityFacing;
	private int viewDirty;
	private int viewTop;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Pixel position of world tile (0, 0), used by toPixelX and toPixelY. isoOriginX and
	 * isoOriginY hold the same point in 16.16 for toScreenX, toScreenY and the toWorld inverses.
	 */
	private int gridOffsetX;
	private int gridOffsetY;
	private int isoOriginX;
	private int isoOriginY;
	/**
	 * The cell map is 64 by 64. Half of each side is added to tile coordinates, so tiles -32 to 31
	 * on each axis map to cells and tile (0, 0) sits at the grid centre.
	 */
	private int gridWidth;
	private int gridHeight;
	private int halfGridWidth;
	private int halfGridHeight;
	/**
	 * One flag byte per cell, row-major. 0x80 blocks movement. loadFrame adds 0x40 to cells that
	 * rooms block, and gives floor cells 0x10 plus a room number from 1 in the low bits. setReady
	 * uses 0x20 and 0x10, which getMoveCost prices.
	 */
	private byte[] cellMap;
	/**
	 * board is the base tile layer. boardAlt is drawn over it as board.overlay.
	 */
	private Point3 board;
	private Point3 boardAlt;
	/**
	 * Camera centre in 16.16 pixels. drawTiles subtracts half the view from it to place the board.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Colour value tables, indexed by table number, and per-group choice lists that map a
	 * character's counter value to a table number.
	 */
	private int[][] colorTables;
	private byte[][] colorChoices;
	/**
	 * Start and end of the current search in tile coordinates, each taken from a fixed-point value
	 * >> 19.
	 */
	private int pathStartX;
	private int pathStartY;
	private int pathEndX;
	private int pathEndY;
	/**
	 * Up to ten previously used tile points, stored as x, y pairs (20 ints). findPath adds a
	 * penalty to these when flag 1 is set.
	 */
	private int[] pathBuffer;
	private int pathCount;
	/**
	 * Tile coordinates of the window's local (0, 0). A local cell (lx, ly) is world tile (lx +
	 * pathOffsetX, ly + pathOffsetY).
	 */
	private int pathOffsetX;
	private int pathOffsetY;
	/**
	 * Open and closed sets hold window cells packed as x | y << 8. At 1024 entries, each can hold
	 * every cell of the 32x32 window.
	 */
	private short[] openList;
	private int openCount;
	private short[] closedList;
	private int closedCount;
	/**
	 * Per window cell, its parent (packed the same way), cost so far, estimated remaining cost and
	 * their sum.
	 */
	private short[][] parentMap;
	private int[][] totalCost;
	private int[][] gCost;
	private int[][] hCost;
	/**
	 * Scratch space for the walk back from the end. It holds at most 256 steps.
	 */
	private short[] pathNodes;
	/**
	 * Search options. Bit 1 penalises points in pathBuffer. Bits 2 and 4 switch on terrain costs
	 * in getMoveCost. Bit 8 adds a turning cost in updateCost.
	 */
	private int pathFlags;

	static {
		int[] sizes = { 128, 256, 512, 1024 };
	}

	/**
	 * The tables load before initPathBuffers. The cell grid is only allocated by initGrid, through
	 * loadFrame or setReady, so cell queries need one of those first.
	 */
	public Bounds(GameCanvas game) {
		this.game = game;
		loadTileData();
		loadLayerData();
		loadColorTables();
		// initPathBuffers returns early once openList exists, so the search buffers are allocated
		// only once.
		initPathBuffers();
	}

	// load tile defs
	private void loadTileData() {
		// Reads entry 31 in one fixed order: tile records, glyphs, point groups, two skipped
		// bytes, layers, items and recipes. Any change to the data layout must keep that order.
		final DataArchive archive = game.getArchive();
		try {
			final DataInputStream in = new DataInputStream(archive.openEntry(31));
			// Each tile record holds kind byte, id, animation, int flags, anchor, two unused
			// shorts, span and row bytes and an icon. These are followed by byte-counted lists of
			// frame ids, x/y cell pairs and point shorts.
			final int count = in.readShort();
			final byte[] kinds = new byte[count];
			final short[] ids = new short[count];
			final short[] animations = new short[count];
			final int[] kindFlags = new int[count];
			final short[] anchors = new short[count];
			final short[] extraA = new short[count];
			final short[] extraB = new short[count];
			final byte[] spans = new byte[count];
			final byte[] rows = new byte[count];
			final short[] icons = new short[count];
			final short[][] frameSets = new short[count][];
			final byte[][] xSets = new byte[count][];
			final byte[][] ySets = new byte[count][];
			final short[][] dataSets = new short[count][];
			for (int i = 0; i < count; i++) {
				kinds[i] = in.readByte();
				ids[i] = in.readShort();
				animations[i] = in.readShort();
				kindFlags[i] = in.readInt();
				anchors[i] = in.readShort();
				// An anchor of -1 is stored as 0, so getTileAnchor never returns -1.
				if (anchors[i] == -1) {
					anchors[i] = 0;
				}
				// These two shorts are read only to keep the stream in step with the record
				// layout. They are not stored.
				extraA[i] = in.readShort();
				extraB[i] = in.readShort();
				spans[i] = in.readByte();
				rows[i] = in.readByte();
				icons[i] = in.readShort();
				// Counts read with readByte are signed, so each list holds at most 127 entries.
				final int idCount = in.readByte();
				final short[] frameIds = new short[idCount];
				for (int j = 0; j < idCount; j++) {
					frameIds[j] = in.readShort();
				}
				final int cellCount = in.readByte();
				final byte[] xs = new byte[cellCount];
				final byte[] ys = new byte[cellCount];
				for (int j = 0; j < cellCount; j++) {
					xs[j] = in.readByte();
					ys[j] = in.readByte();
				}
				final int pointCount = in.readByte();
				final short[] points = new short[pointCount];
				for (int j = 0; j < pointCount; j++) {
					points[j] = in.readShort();
				}
				frameSets[i] = frameIds;
				xSets[i] = xs;
				ySets[i] = ys;
				dataSets[i] = points;
			}
			// There are four glyph entries per palette slot, matching the (slot << 2) + facing indexing
			// in getGlyph. A stored count of 3 gives 12 shorts.
			final int paletteTotal = in.readShort() << 2;
			final short[] glyphs = new short[paletteTotal];
			for (int i = 0; i < paletteTotal; i++) {
				glyphs[i] = in.readShort();
			}
			final int groupCount = in.readByte();
			final short[][] pointSets = new short[groupCount][];
			for (int i = 0; i < groupCount; i++) {
				final int pairCount = in.readByte();
				// Each group stores pairCount pairs, so 3 pairs give 6 shorts.
				final short[] pairs = new short[pairCount << 1];
				for (int j = 0; j < pairs.length; j++) {
					pairs[j] = in.readShort();
				}
				pointSets[i] = pairs;
			}
			// Two bytes at this point in the entry are skipped without use.
			in.readByte();
			in.readByte();
			final int layerCount = in.readByte();
			final byte[][] layerSets = new byte[layerCount][];
			for (int i = 0; i < layerCount; i++) {
				final int layerLen = in.readByte();
				final byte[] layer = new byte[layerLen];
				in.readFully(layer);
				layerSets[i] = layer;
			}
			final int itemCount = in.readByte();
			final short[] labels = new short[itemCount];
			final int[] flagValues = new int[itemCount];
			final short[] buyPrices = new short[itemCount];
			final short[] sellPrices = new short[itemCount];
			final byte[] capacities = new byte[itemCount];
			for (int i = 0; i < itemCount; i++) {
				labels[i] = in.readShort();
				flagValues[i] = in.readInt();
				buyPrices[i] = in.readShort();
				sellPrices[i] = in.readShort();
				capacities[i] = in.readByte();
			}
			final int recipeCount = in.readByte();
			final short[] results = new short[recipeCount];
			final short[][] ingredientSets = new short[recipeCount][];
			for (int i = 0; i < recipeCount; i++) {
				// Result and ingredient values are single signed bytes widened to short, so they
				// range from -128 to 127.
				results[i] = in.readByte();
				final int ingredientCount = in.readByte();
				final short[] ingredients = new short[ingredientCount];
				for (int j = 0; j < ingredientCount; j++) {
					ingredients[j] = in.readByte();
				}
				ingredientSets[i] = ingredients;
			}
			// The fields are assigned only after the whole entry has parsed. On an IOException the
			// empty catch leaves every table null.
			in.close();
			tileKinds = kinds;
			tileIds = ids;
			tileAnimations = animations;
			tileFlags = kindFlags;
			tileAnchors = anchors;
			tileSpans = spans;
			tileRows = rows;
			tileIcons = icons;
			frameTable = frameSets;
			frameXs = xSets;
			frameYs = ySets;
			frameData = dataSets;
			glyphIds = glyphs;
			pointData = pointSets;
			frameMaps = layerSets;
			itemLabels = labels;
			itemFlags = flagValues;
			itemBuyPrices = buyPrices;
			itemSellPrices = sellPrices;
			itemCapacities = capacities;
			recipeResults = results;
			recipeIngredients = ingredientSets;
		} catch (IOException ex) {
		}
	}

	// load rooms, openings and actor slots
	private void loadLayerData() {
		// Entry 29 holds one record per lot: a lot kind, then byte-counted lists of rooms,
		// openings and actor slots.
		final DataArchive archive = game.getArchive();
		try {
			final DataInputStream in = new DataInputStream(archive.openEntry(29));
			final int count = in.readByte();
			final short[] lotKindArr = new short[count];
			final byte[][] roomXSets = new byte[count][];
			final byte[][] roomYSets = new byte[count][];
			final byte[][] roomWidthSets = new byte[count][];
			final byte[][] roomDepthSets = new byte[count][];
			final byte[][] roomStyleSets = new byte[count][];
			final byte[][] extraCells = new byte[count][];
			final byte[][] openXSets = new byte[count][];
			final byte[][] openYSets = new byte[count][];
			final byte[][] openLengthSets = new byte[count][];
			final byte[][] slotXSets = new byte[count][];
			final byte[][] slotYSets = new byte[count][];
			final short[][] slotIdSets = new short[count][];
			final byte[][] slotFacingSets = new byte[count][];
			for (int i = 0; i < count; i++) {
				lotKindArr[i] = in.readShort();
				final int roomCount = in.readByte();
				final byte[] xs = new byte[roomCount];
				final byte[] ys = new byte[roomCount];
				final byte[] widths = new byte[roomCount];
				final byte[] depths = new byte[roomCount];
				final byte[] styles = new byte[roomCount];
				final byte[] extras = new byte[roomCount];
				for (int j = 0; j < roomCount; j++) {
					xs[j] = in.readByte();
					ys[j] = in.readByte();
					widths[j] = in.readByte();
					depths[j] = in.readByte();
					// Style and the following extra value are stored as shorts and cut to their
					// low byte. The extras array is filled but never stored in a field.
					styles[j] = (byte) in.readShort();
					extras[j] = (byte) in.readShort();
				}
				final int openingCount = in.readByte();
				final byte[] openXs = new byte[openingCount];
				final byte[] openYs = new byte[openingCount];
				final byte[] openLens = new byte[openingCount];
				for (int k = 0; k < openingCount; k++) {
					openXs[k] = in.readByte();
					openYs[k] = in.readByte();
					openLens[k] = in.readByte();
				}
				final int slotCount = in.readByte();
				final byte[] slotXs = new byte[slotCount];
				final byte[] slotYs = new byte[slotCount];
				final short[] slots = new short[slotCount];
				final byte[] facings = new byte[slotCount];
				for (int j = 0; j < slotCount; j++) {
					slotXs[j] = in.readByte();
					slotYs[j] = in.readByte();
					slots[j] = in.readShort();
					// Facing is stored as a short and cut to a byte, the same width entityFacing
					// uses.
					facings[j] = (byte) in.readShort();
				}
				roomXSets[i] = xs;
				roomYSets[i] = ys;
				roomWidthSets[i] = widths;
				roomDepthSets[i] = depths;
				roomStyleSets[i] = styles;
				extraCells[i] = extras;
				openXSets[i] = openXs;
				openYSets[i] = openYs;
				openLengthSets[i] = openLens;
				slotXSets[i] = slotXs;
				slotYSets[i] = slotYs;
				slotIdSets[i] = slots;
				slotFacingSets[i] = facings;
			}
			in.close();
			lotKinds = lotKindArr;
			roomX = roomXSets;
			roomY = roomYSets;
			roomWidth = roomWidthSets;
			roomDepth = roomDepthSets;
			roomStyle = roomStyleSets;
			openingX = openXSets;
			openingY = openYSets;
			openingLength = openLengthSets;
			slotX = slotXSets;
			slotY = slotYSets;
			slotIds = slotIdSets;
			slotFacing = slotFacingSets;
		} catch (IOException ex) {
		}
	}

	public final int getMode() {
		return mode;
	}

	public final int getLotKind(int lot) {
		return lotKinds[lot];
	}

	// lot index
	public final int lotIndexOf(int value) {
		return GameCanvas.indexOf(value, lotKinds);
	}

	/**
	 * Takes the first slot whose id is -1 and always stores id 7 there. x and y are fixed-point
	 * positions, saved as tile coordinates (>> 19) in entityX and entityY. facing is truncated to a
	 * byte into entityFacing.
	 */
	public final int addEntity(int kind, int x, int y, int facing) {
		final int slot = GameCanvas.indexOf(-1, entityIds);
		entityIds[slot] = 7;
		entityX[slot] = (byte) (x >> 19);
		entityY[slot] = (byte) (y >> 19);
		entityFacing[slot] = (byte) facing;
		return slot;
	}

	public final void removeEntity(int slot) {
		entityIds[slot] = -1;
		// After freeing the slot, the household is asked to drop its blocked entry keyed by (0,
		// slot), so the two tables stay in step.
		game.getHousehold().removeBlocked(0, slot);
	}

	public final void reset() {
		// The four arrays are allocated once, with 50 slots, and reused on later resets.
		if (entityX == null) {
			entityX = new byte[50];
			entityY = new byte[50];
			entityIds = new short[50];
			entityFacing = new byte[50];
		}
		// All slots are freed first, then lot 0's default slots are copied into the front. Lot 0
		// must therefore define at most 50 slots, or arraycopy throws.
		GameCanvas.fill(entityIds, -1);
		final byte[] xs = slotX[0];
		final byte[] ys = slotY[0];
		final short[] ids = slotIds[0];
		final byte[] facings = slotFacing[0];
		System.arraycopy(xs, 0, entityX, 0, xs.length);
		System.arraycopy(ys, 0, entityY, 0, ys.length);
		System.arraycopy(ids, 0, entityIds, 0, ids.length);
		System.arraycopy(facings, 0, entityFacing, 0, facings.length);
	}

	public final void load(DataInputStream stream) throws IOException {
		// Each slot takes five bytes in id, x, y, facing order, matching save, so 50 slots make
		// 250 bytes. This needs the arrays created by reset.
		for (int i = 0; i < entityIds.length; i++) {
			entityIds[i] = stream.readShort();
			entityX[i] = stream.readByte();
			entityY[i] = stream.readByte();
			entityFacing[i] = stream.readByte();
		}
	}

	public final void save(DataOutputStream stream) throws IOException {
		// Writes 5 bytes per slot in the same field order load reads them, so the two stay
		// byte-compatible.
		for (int i = 0; i < entityIds.length; i++) {
			stream.writeShort(entityIds[i]);
			stream.writeByte(entityX[i]);
			stream.writeByte(entityY[i]);
			stream.writeByte(entityFacing[i]);
		}
	}

	// screen layout
	public final void setViewArea(int viewTop, int viewWidth, int viewHeight) {
		// These values feed setClip as (0, viewTop, viewWidth, viewHeight). viewTop is the top edge,
		// viewWidth the width and viewHeight the height of the view.
		viewDirty = 0;
		this.viewTop = viewTop;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	/**
	 * Left edge of the view. It matches the 0 that setClip and getScrollX use as the x origin.
	 */
	public final int getOrigin() {
		return 0;
	}

	public final int getViewTop() {
		return viewTop;
	}

	public final int getViewWidth() {
		return viewWidth;
	}

	public final int getViewHeight() {
		return viewHeight;
	}

	private void initGrid() {
		// Sets the grid size, the halves used to centre tile coordinates, and the pixel origin at
		// (512, 264) with its 16.16 copy in isoOriginX and isoOriginY.
		gridWidth = 64;
		gridHeight = 64;
		halfGridWidth = gridWidth >> 1;
		halfGridHeight = gridHeight >> 1;
		gridOffsetX = 512;
		isoOriginX = gridOffsetX << 16;
		gridOffsetY = 264;
		isoOriginY = gridOffsetY << 16;
		// The cell map is allocated once and cleared to 0 on every call, so no flags survive from
		// the previous map.
		if (cellMap == null) {
			cellMap = new byte[gridWidth * gridHeight];
		}
		GameCanvas.fill(cellMap, 0);
	}

	// map load
	public final void loadFrame(int frame) {
		// mode records the lot being built. Actor placement at the end reads it again.
		mode = frame;
		initGrid();
		final int index = frame;
		final Bounds m = this;
		GameCanvas gameRef = game;
		// Image 1 is the tile sheet for both boards. Both use the view rectangle set by
		// setViewArea, so that must run first.
		final Image image = DataArchive.loadImage(1);
		// The boards are created once and reused across frames. boardAlt is set as its overlay so that drawTiles
		// draws it over board.
		if (m.board == null) {
			final Point3 created = new Point3(36, 40, image, gameRef.getBackBuffer());
			created.setBounds(0, m.viewTop, m.viewWidth, m.viewHeight);
			m.board = created;
		}
		if (m.boardAlt == null) {
			final Point3 created = new Point3(36, 40, image, gameRef.getBackBuffer());
			m.boardAlt = created;
			created.setBounds(0, m.viewTop, m.viewWidth, m.viewHeight);
			m.board.overlay = created;
		}
		final byte[] roomXs = m.roomX[index];
		final byte[] roomYs = m.roomY[index];
		final byte[] roomWidths = m.roomWidth[index];
		final byte[] roomDepths = m.roomDepth[index];
		final byte[] roomStyles = m.roomStyle[index];
		final byte[] openXs = m.openingX[index];
		final byte[] openYs = m.openingY[index];
		final byte[] openLens = m.openingLength[index];
		final int roomCount = roomXs.length;
		final int openingCount = openXs.length;
		// rooms: floor cells plus a blocked border around each
		for (int i = 0; i < roomCount; i++) {
			final byte x = roomXs[i];
			final byte y = roomYs[i];
			final byte w = roomWidths[i];
			final byte d = roomDepths[i];
			// Floor cells keep their bits (mask 255) and gain 0x10 plus the room number from 1, so
			// the first room's cells get 0x11. The four border strips get 0x80. For a room at (2,
			// 3) with w 4 and d 2, the top strip runs from (1, 2) over 6 cells and the right
			// column is x 6, rows 3 to 4.
			m.fillCells(x, y, w, d, 255, i + 1 | 0x10);
			m.fillCells(x - 1, y - 1, w + 2, 1, 255, 128);
			m.fillCells(x - 1, y + d, w + 2, 1, 255, 128);
			m.fillCells(x - 1, y, 1, d, 255, 128);
			m.fillCells(x + w, y, 1, d, 255, 128);
		}
		// openings: clear the blocked bit along the wall they sit in
		for (int i = 0; i < openingCount; i++) {
			final byte x = openXs[i];
			final byte y = openYs[i];
			final int len = Math.abs(openLens[i]);
			// If the cell left of the opening's start is blocked, the opening sits in a wall that
			// runs along x. It clears 0x80 (mask -129, which is ~0x80) over len cells in x.
			// Otherwise it clears len cells in y and stores the length negated to record that
			// direction.
			if ((m.getCell(x - 1, y) & '\u0080') != 0) {
				m.fillCells(x, y, len, 1, -129, 0);
			} else {
				m.fillCells(x, y, 1, len, -129, 0);
				openLens[i] = (byte) (-len);
			}
		}
		// Every base cell starts as code 35 and every overlay cell as 36. The later passes treat
		// 36 as an empty overlay cell they may replace.
		GameCanvas.fill(m.board.cells, 35);
		GameCanvas.fill(m.boardAlt.cells, 36);
		final int halfW = m.halfGridWidth;
		// draw each room's floor and outline onto the isometric boards
		for (int i = 0; i < roomCount; i++) {
			// Grid (col, row) maps to board column col - row and board row col + row, the same
			// diamond as toScreenX. The walk covers width + depth board columns from the room's
			// left corner.
			final int col = halfW + roomXs[i];
			final int row = 0 + roomYs[i];
			final byte width = roomWidths[i];
			final byte depth = roomDepths[i];
			final byte style = roomStyles[i];
			final byte[] floorCells = m.board.cells;
			final byte[] outlineCells = m.boardAlt.cells;
			final int pitch = m.board.stride;
			final int diag = col - row;
			final int sum = col + row;
			final int steps = width + depth;
			final byte floorCode = m.getLayerCode(1, style);
			int x = diag - depth;
			int top = sum + depth;
			int bottom = top + 1;
			// top climbs one row per column while step < depth and then descends. bottom descends
			// while step < width and then climbs. The floor fills rows top to bottom + 1. For
			// width 2 and depth 1, the spans are 3, 4 and 3 rows.
			for (int step = 0; step < steps; step++) {
				final int onDepth = step < depth ? 1 : 0;
				final int onWidth = step < width ? 1 : 0;
				outlineCells[x + top * pitch] = onDepth != 0 ? (byte) 25 : (byte) 24;
				outlineCells[x + (top - 1) * pitch] = onDepth != 0 ? (byte) 20 : (byte) 23;
				outlineCells[x + bottom * pitch] = onWidth != 0 ? (byte) 31 : (byte) 32;
				final int span = bottom - top + 2;
				for (int k = 0; k < span; k++) {
					floorCells[x + (top + k) * pitch] = floorCode;
				}
				if (step == 0) {
					outlineCells[x - 1 + top * pitch] = 1;
				} else if (step == steps - 1) {
					outlineCells[x + 1 + top * pitch] = 0;
				}
				x++;
				if (step != width - 1) {
					bottom += onWidth != 0 ? 1 : -1;
				}
				if (step != depth - 1) {
					top += onDepth != 0 ? -1 : 1;
				}
			}
		}
		// draw the openings onto the overlay board
		for (int i = 0; i < openingCount; i++) {
			final byte x = openXs[i];
			final byte y = openYs[i];
			final byte signedLen = openLens[i];
			final int side;
			if (signedLen > 0) {
				side = m.getCell(x, y - 1);
			} else {
				side = m.getCell(x - 1, y);
			}
			// The low bits of the cell on the wall side give the room number. 0 means no room, so
			// such an opening uses style 2.
			final int room = (side & 0x000F) - 1;
			final byte style = (room == -1) ? 2 : roomStyles[room];
			final int len = Math.abs(signedLen);
			// orient 1 is an opening along x, drawn stepping down-right on the board. orient 2 is
			// an opening along y, drawn stepping up-right. Each step clears the two upper overlay
			// rows to 36 and puts the style's wall code below.
			final int orient = (signedLen < 0) ? 2 : 1;
			final int col = halfW + x;
			final int pitch = m.board.stride;
			final byte[] cells = m.boardAlt.cells;
			int bx = col - y;
			int by = col + y;
			if ((orient & 0x1) != 0x0) {
				--bx;
				final byte wallCode = m.getLayerCode(3, style);
				cells[bx + by * pitch] = 11;
				cells[bx + (by + 1) * pitch] = 22;
				cells[bx + (by + 2) * pitch] = wallCode;
				for (int j = 0; j < len; ++j) {
					++bx;
					++by;
					cells[bx + by * pitch] = 36;
					cells[bx + (by + 1) * pitch] = 36;
					cells[bx + (by + 2) * pitch] = wallCode;
				}
				++bx;
				++by;
				cells[bx + by * pitch] = 30;
				// The end piece is patched only if the cell below is still empty (36), so walls
				// already drawn there are kept.
				final int below = bx + (by + 1) * pitch;
				if (cells[below] == 36) {
					cells[below] = 23;
					cells[bx + (by + 2) * pitch] = 24;
				}
			} else {
				--bx;
				++by;
				--bx;
				++by;
				final byte wallCode = m.getLayerCode(2, style);
				cells[bx + by * pitch] = 30;
				final int below = bx + (by + 1) * pitch;
				if (cells[below] == 36) {
					cells[below] = 20;
					cells[bx + (by + 2) * pitch] = 25;
				}
				for (int j = 0; j < len; ++j) {
					++bx;
					--by;
					cells[bx + by * pitch] = 36;
					cells[bx + (by + 1) * pitch] = 36;
					cells[bx + (by + 2) * pitch] = wallCode;
				}
				++bx;
				--by;
				cells[bx + by * pitch] = 10;
				cells[bx + (by + 1) * pitch] = 21;
				cells[bx + (by + 2) * pitch] = wallCode;
			}
		}
		// join wall pieces and raise the edge walls
		final byte[] overlay = m.boardAlt.cells;
		final byte[] terrain = m.board.cells;
		final int stride = m.board.stride;
		final int rows = m.board.rows;
		final byte[] fillers = m.frameMaps[0];
		final byte[] edges = m.frameMaps[1];
		// Scans every board column except the outer two, one row pair (here, below) at a time. The
		// last row is only ever a 'below' cell.
		for (int x = 1; x < stride - 1; x++) {
			// At most one raised wall stack is built per column. Later matches in the same column
			// only replace an empty 36 with a cap code.
			boolean placed = false;
			for (int y = 0; y < rows - 1; y++) {
				final int here = x + y * stride;
				final int below = here + stride;
				byte ground = terrain[here];
				byte groundBelow = terrain[below];
				byte top = overlay[here];
				byte bottom = overlay[below];
				if (top == 31 && bottom == 36) {
					bottom = 23;
				}
				if (top == 32 && bottom == 36) {
					bottom = 20;
				}
				if ((top == 13 || top == 1) && bottom == 36) {
					bottom = 23;
					final int next = below + stride;
					if (overlay[next] == 36) {
						overlay[next] = 24;
					}
				}
				if ((top == 12 || top == 0) && bottom == 36) {
					bottom = 20;
					final int next = below + stride;
					if (overlay[next] == 36) {
						overlay[next] = 25;
					}
				}
				if (top == 23) {
					if (bottom != 20 && bottom != 1) {
						final int belowEdge = GameCanvas.indexOf(groundBelow, edges);
						if (belowEdge != -1 && bottom == 36) {
							bottom = 24;
						}
					} else {
						top = 0;
					}
				}
				if (top == 20) {
					if (bottom != 23 && bottom != 0) {
						final int belowEdge = GameCanvas.indexOf(groundBelow, edges);
						if (belowEdge != -1 && bottom == 36) {
							bottom = 25;
						}
					} else {
						top = 1;
					}
				}
				// edge is the position of the ground code in layer 1. Position 2 is swapped for a
				// random code from layer 0, so repeated loads of one lot can differ in those
				// cells.
				final int edge = GameCanvas.indexOf(ground, edges);
				if (edge != -1) {
					if (bottom != 20 && bottom != 1) {
						if (bottom != 23 && bottom != 0) {
							if (edge == 2) {
								ground = fillers[m.game.randomInt(0, fillers.length - 1)];
							}
							final byte right = overlay[x + 1 + y * stride];
							if (right == 1) {
								if (!placed) {
									// Writes a five-tile column in the five rows above the current
									// one, with a different tile in the highest, and a cap tile
									// one row higher still. This assumes y is at least 6.
									for (int k = 0; k < 5; k++) {
										overlay[x + (y - k - 1) * stride] = k == 4 ? (byte) 14 : (byte) 16;
									}
									top = 18;
									overlay[x + (y - 1 - 5) * stride] = 10;
									placed = true;
								} else if (top == 36) {
									top = 10;
								}
								if (bottom == 36) {
									bottom = 21;
								}
							}
							final byte left = overlay[x - 1 + y * stride];
							if (left == 0) {
								if (top == 36) {
									top = 11;
									bottom = 22;
								}
							} else if (left == 12) {
								if (!placed) {
									for (int k = 0; k < 5; k++) {
										overlay[x + (y - k - 1) * stride] = k == 4 ? (byte) 15 : (byte) 17;
									}
									top = 19;
									final int cap = x + (y - 1 - 5) * stride;
									overlay[cap] = 11;
									placed = true;
									final int corner = cap - (stride + 1);
									if (overlay[corner] == 30) {
										overlay[corner] = 31;
									}
								} else if (top == 36) {
									top = 11;
								}
								if (bottom == 36) {
									bottom = 22;
								}
							}
						} else if (!placed) {
							for (int k = 0; k < 5; k++) {
								overlay[x + (y - k - 1) * stride] = k == 3 ? (byte) 2 : (byte) 8;
							}
							top = 8;
							int cap = x + (y - 5 - 1) * stride;
							final byte beside = overlay[cap - 1];
							if (beside != 4 && beside != 30) {
								overlay[cap] = 30;
							} else {
								overlay[cap] = 31;
							}
							overlay[x + (y - 5) * stride] = 4;
							cap--;
							if (overlay[cap] == 30) {
								overlay[cap] = 32;
							}
							if (bottom == 23) {
								bottom = 6;
							} else if (bottom == 0) {
								bottom = 12;
							}
							placed = true;
						} else if (top == 36) {
							top = 31;
						}
					} else if (!placed) {
						for (int k = 0; k < 5; k++) {
							overlay[x + (y - k) * stride] = k == 4 ? (byte) 3 : (byte) 9;
						}
						top = 9;
						overlay[x + (y - 5 - 1) * stride] = 30;
						int cap = x + (y - 5) * stride;
						overlay[cap] = 5;
						cap--;
						if (overlay[cap] == 30) {
							overlay[cap] = 32;
						}
						if (bottom == 20) {
							bottom = 7;
						} else if (bottom == 1) {
							bottom = 13;
						}
						placed = true;
					} else if (top == 36) {
						top = 32;
					}
				}
				// The results are written back before the next row. The next iteration's 'here' is
				// this 'below', so a bottom rewritten here is read there as top.
				terrain[here] = ground;
				terrain[below] = groundBelow;
				overlay[here] = top;
				overlay[below] = bottom;
			}
		}
		// mark blocked cells and block cells under board edges and walls
		final byte[] wallCells = m.boardAlt.cells;
		final int wallStride = m.boardAlt.stride;
		final int wallRows = m.boardAlt.rows;
		final byte[] cellMapLocal = m.cellMap;
		// Cells blocked by rooms get 0x40 before the board edges and wall pieces add more blocked
		// cells. This lets isRectFree tell the two kinds of blocked cell apart.
		for (int i = 0; i < m.cellMap.length; i++) {
			if ((cellMapLocal[i] & 0x80) != 0) {
				cellMapLocal[i] |= 0x40;
			}
		}
		// Each board cell on the outer border, or holding one of the listed wall pieces, is read
		// as pixel (16x, 8y) in 16.16 and mapped back to its world tile, which is then blocked.
		// Board cell (32, 33) becomes pixel (512, 264) and so blocks tile (0, 0).
		for (int x = 0; x < wallStride; x++) {
			for (int y = 0; y < wallRows; y++) {
				final byte piece = wallCells[x + y * wallStride];
				if (x == 0 || x == wallStride - 1 || y == 0 || y == wallRows - 1 || piece == 9 || piece == 8 || piece == 19
						|| piece == 17 || piece == 15 || piece == 20 || piece == 3 || piece == 5 || piece == 23 || piece == 2 || piece == 4) {
					final int px = x << 20;
					final int py = y << 19;
					m.setCell(m.toWorldX(px, py) >> 19, m.toWorldY(px, py) >> 19, 255, 128);
				}
			}
		}
		// dirty makes drawTiles redraw the whole cache on the next frame instead of scrolling the
		// old one.
		m.board.dirty = true;
		// place the actors of this frame
		final int currentFrame = mode;
		final GameScreen screen = game.getScreen();
		byte[] xs = slotX[currentFrame];
		byte[] ys = slotY[currentFrame];
		short[] ids = slotIds[currentFrame];
		byte[] facings = slotFacing[currentFrame];
		// Frame 0 uses the live entity slots, as saved by save, instead of its loaded
		// defaults.
		if (mode == 0) {
			xs = entityX;
			ys = entityY;
			ids = entityIds;
			facings = entityFacing;
		}
		// Every slot with an id other than -1 is placed, with its slot index as the last argument.
		for (int slotCount = ids.length, i = 0; i < slotCount; i++) {
			final short id = ids[i];
			if (id != -1) {
				screen.placeActor(id, xs[i], ys[i], facings[i], i);
			}
		}
		// The player (actor kind 0) starts at the first slot with id 2 in lot 0, or id 3 in other
		// lots. In lot 0 the household members then take the later id-2 slots, while other lots
		// search id-2 slots from index 0.
		final int kind = mode == 0 ? 2 : 3;
		final int start = GameCanvas.indexOf(kind, ids);
		screen.placeActor(0, xs[start], ys[start], facings[start], 0);
		int slot = kind == 2 ? start : -1;
		final Npc household = screen.household;
		final int total = household.getCharacterCount();
		for (int character = 1; character < total; character++) {
			final int status;
			// Only characters from 1 up whose group is this lot and whose status has bit 0x8 are
			// placed. Each takes the next id-2 slot after the last one used.
			if (household.getCharacterGroup(character) == currentFrame && ((status = household.getSlotStatus(character)) & 0x8) != 0x0) {
				slot = GameCanvas.indexOf(2, ids, slot + 1);
				final Agent member = (Agent) screen.placeActor(1, xs[slot], ys[slot], facings[slot], character);
				// Members with status bit 0x10 get a 30% chance of sendHome.
				if ((status & 0x10) != 0x0 && m.game.rollChance() < 30) {
					screen.sendHome(member);
				}
			}
		}
	}

	public final boolean isRectFree(int x, int y, int z, int w, int dir) {
		boolean clear = true;
		// The loop runs once, so exactly one neighbour is tested: (x - 1, y) for T_BOT, (x + 1, y)
		// for T_BEFORE, (x, y - 1) for T_TOP and (x, y + 1) for T_AFTER. The result is true when
		// that cell has bit 0x40, and true for any other dir.
		if (dir == T_BOT || dir == T_BEFORE) {
			final int stepX = dir == T_BEFORE ? -1 : 1;
			final int baseX = x - stepX;
			int i = 0;
			while (i < 1 && clear) {
				clear = (getCell(baseX, y - i * stepX) & 64) != 0;
				i++;
			}
		} else if (dir == T_TOP || dir == T_AFTER) {
			final int stepY = dir == T_AFTER ? -1 : 1;
			final int baseY = y - stepY;
			int i = 0;
			while (i < 1 && clear) {
				clear = (getCell(x - i * stepY, baseY) & 64) != 0;
				i++;
			}
		}
		return clear;
	}

	public final void setReady(boolean startWork) {
		initGrid();
		GameCanvas gameRef = game;
		// Image 0 supplies a complete board. Unlike loadFrame, a new board is made on every call
		// and boardAlt is left as it was.
		final Point3 created = new Point3(DataArchive.loadImage(0), gameRef.getBackBuffer());
		created.setBounds(0, viewTop, viewWidth, viewHeight);
		board = created;
		final Bounds m = this;
		final Point3 o = m.board;
		final byte[] cells = o.cells;
		final int stride = o.stride;
		final int rows = o.rows;
		final byte[] openTiles = m.frameMaps[4];
		// Every cell starts blocked. Only tiles reached from layer-4 board tiles become open
		// below.
		GameCanvas.fill(m.cellMap, 128);
		for (int i = 0; i < stride; i++) {
			for (int j = 0; j < rows; j++) {
				final byte tile = cells[i + j * stride];
				// A matching board tile is mapped to its world tile the same way as the wall pass
				// in loadFrame. That tile has 0x80 cleared and gains 0x20, and its four neighbours
				// gain 0x10 with their other bits kept.
				if (GameCanvas.indexOf(tile, openTiles) != -1) {
					final int px = i << 20;
					final int py = j << 19;
					final int wx = m.toWorldX(px, py);
					final int wy = m.toWorldY(px, py);
					final int tx = wx >> 19;
					final int ty = wy >> 19;
					m.setCell(tx, ty, -129, 32);
					m.setCell(tx + 1, ty, 255, 16);
					m.setCell(tx - 1, ty, 255, 16);
					m.setCell(tx, ty + 1, 255, 16);
					m.setCell(tx, ty - 1, 255, 16);
				}
			}
		}
		final byte[] cellMapLocal = m.cellMap;
		// Cells with 0x20 lose 0x10, and cells with 0x10 lose 0x80. A neighbour marked 0x90
		// becomes the open 0x10, and an open tile marked 0x30 ends as 0x20. getMoveCost prices
		// both.
		for (int k = 0; k < cellMapLocal.length; k++) {
			final byte cell = cellMapLocal[k];
			int mask = 255;
			if ((cell & 32) != 0) {
				mask = 239;
			}
			if ((cell & 16) != 0) {
				mask &= -129;
			}
			cellMapLocal[k] = (byte) (cell & mask);
		}
		// spawn the actors and props stored in the board as (kind, x, y) triples
		final GameScreen screen = game.getScreen();
		final Point3 source = m.board;
		// Spawn and prop lists are flat (kind or animation, x, y) triples in board pixels. Each
		// point is shifted to 16.16 and projected to world space. A null list yields no entries.
		final int spawnCount = source.spawnPoints != null ? source.spawnPoints.length / 3 : 0;
		final short[] spawns = source.spawnPoints;
		for (int i = 0; i < spawnCount; i++) {
			final int at = i * 3;
			final short kind = spawns[at];
			final int x = spawns[at + 1] << 16;
			final int y = spawns[at + 2] << 16;
			screen.spawnActor(kind, m.toWorldX(x, y), m.toWorldY(x, y), 0, -1);
		}
		final int propCount = source.propPoints != null ? source.propPoints.length / 3 : 0;
		final short[] props = source.propPoints;
		for (int i = 0; i < propCount; i++) {
			final int at = i * 3;
			final short anim = props[at];
			final int x = props[at + 1] << 16;
			final int y = props[at + 2] << 16;
			// Each prop is spawned as actor kind 19 with the stored animation id. Animation 24
			// also gets an offset of -50.
			final Actor prop = screen.spawnActor(19, m.toWorldX(x, y), m.toWorldY(x, y), 0, -1);
			prop.setAnimationId(anim);
			if (anim == 24) {
				prop.setOffset(-50);
			}
		}
		final GameScreen current = gameRef.getScreen();
		// With startWork, the player starts at the house of lotKinds[0] and goes to work (action 81).
		// A pending row switches mode to 11 and starts the player at that row's house instead.
		if (startWork) {
			current.spawnActor(0, current.findActorByKind(lotKinds[0]), 0);
			current.performAction(81, null, 0, 0);
			return;
		}
		final int pending = gameRef.getPendingRow();
		if (pending != -1) {
			mode = 11;
			current.spawnActor(0, current.findActorByKind(lotKinds[pending]), 0);
			return;
		}
		// With no pending row, the player returns to the saved position, the companion slot (if
		// any) is spawned, and the saved position is then cleared with null.
		current.spawnActor(0, gameRef.getPlayerX(), gameRef.getPlayerY(), 0, 0);
		final int companion = gameRef.getCompanionSlot();
		if (companion != -1) {
			current.spawnActor(1, 0, 0, 0, companion);
		}
		gameRef.savePlayerPosition(null);
	}

	public final void releaseBoards() {
		// Both boards are dropped. The null checks in loadFrame create fresh ones on its next
		// call.
		board = null;
		boardAlt = null;
	}

	public final void drawTiles(Graphics graphics) {
		final Bounds m = this;
		final Point3 board = m.board;
		// The caller's clip is saved here and restored at the end, after the view clip and the
		// board clip have been used.
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, m.viewTop, m.viewWidth, m.viewHeight);
		// Centres the camera by subtracting half the view width (viewWidth) and half its height
		// (viewHeight) from the scroll position, in 16.16.
		board.cameraX = m.scrollX - (m.viewWidth >> 1 << 16);
		board.cameraY = m.scrollY - (m.viewHeight >> 1 << 16);
		final Point3 o = board;
		final Graphics g = graphics;
		final int areaX = g.getClipX();
		final int areaY = g.getClipY();
		final int areaW = g.getClipWidth();
		final int areaH = g.getClipHeight();
		final int boardX = o.cameraX >> 16;
		final int boardY = o.cameraY >> 16;
		// With a cache, the whole cache is redrawn when dirty or when the camera has moved more
		// than a full width or height since the last frame. Otherwise only the strips exposed by
		// dx and dy are drawn, and shiftX and shiftY track where the wrapped image now starts.
		if (o.useCache) {
			final Graphics cache = o.cacheGraphics;
			final int dx = boardX - o.lastX;
			final int dy = boardY - o.lastY;
			final int width = o.width;
			final int height = o.height;
			if (o.dirty || Math.abs(dx) > width || Math.abs(dy) > height) {
				o.dirty = false;
				o.drawClip(cache, boardX, boardY, 0, 0, width, height);
				if (o.overlay != null) {
					o.overlay.drawClip(cache, boardX, boardY, 0, 0, width, height);
				}
				o.shiftX = 0;
				o.shiftY = 0;
			} else {
				final int shiftX = o.shiftX;
				final int shiftY = o.shiftY;
				final int scrollHoriz = o.scrollHoriz(cache, boardX, shiftX, shiftY, dx, o.lastX, o.lastY);
				if (o.overlay != null) {
					o.overlay.scrollHoriz(cache, boardX, shiftX, shiftY, dx, o.lastX, o.lastY);
				}
				o.shiftX = scrollHoriz;
				final int scrollVert = o.scrollVert(cache, boardY, shiftY, dy, o.lastY, boardX, scrollHoriz);
				if (o.overlay != null) {
					o.overlay.scrollVert(cache, boardY, shiftY, dy, o.lastY, boardX, scrollHoriz);
				}
				o.shiftY = scrollVert;
			}
			final int drawW = width - o.shiftX;
			final int drawH = height - o.shiftY;
			cache.setClip(0, 0, width, height);
			// the cache wraps around, so it is drawn in four pieces
			g.drawRegion(o.cacheImage, o.shiftX, o.shiftY, drawW, drawH, 0, o.originX, o.originY, 20);
			g.drawRegion(o.cacheImage, 0, o.shiftY, o.shiftX, drawH, 0, o.originX + drawW, o.originY, 20);
			g.drawRegion(o.cacheImage, o.shiftX, 0, drawW, o.shiftY, 0, o.originX, drawH + o.originY, 20);
			g.drawRegion(o.cacheImage, 0, 0, o.shiftX, o.shiftY, 0, o.originX + drawW, drawH + o.originY, 20);
			o.lastX = boardX;
			o.lastY = boardY;
		} else {
			// Without a cache, the clip is clamped to the board's rectangle at (originX, originY),
			// and the board and its overlay draw straight to the screen.
			int cx = areaX;
			int cy = areaY;
			int cw = areaW;
			int ch = areaH;
			if (cx < o.originX) {
				cx = o.originX;
			}
			if (cy < o.originY) {
				cy = o.originY;
			}
			if (cx + cw > o.originX + o.width) {
				cw -= cx + cw - (o.originX + o.width);
			}
			if (cy + ch > o.originY + o.height) {
				ch -= cy + ch - (o.originY + o.height);
			}
			o.drawClip(g, boardX, boardY, cx, cy, cw, ch);
			if (o.overlay != null) {
				o.overlay.drawClip(g, boardX, boardY, cx, cy, cw, ch);
			}
		}
		g.setClip(areaX, areaY, areaW, areaH);
		// sort actors into drawing order
		final Actor[] sorted = m.game.getScreen().getActors();
		boolean swapped = false;
		// Bubble sort over the actor array, at most one pass per actor, stopping after the first
		// pass with no swap. The cached values it compares are chosen by which actor lies further
		// left in pixel x.
		for (int pass = 0; pass < sorted.length; ++pass) {
			for (int at = 1; at < sorted.length; ++at) {
				final Actor cur = sorted[at];
				final Actor prev = sorted[at - 1];
				if (m.toPixelX(cur.getPositionX(), cur.getPositionY()) < m.toPixelX(prev.getPositionX(), prev.getPositionY())) {
					if (cur.getCachedY() < prev.getCachedX()) {
						sorted[at - 1] = cur;
						sorted[at] = prev;
						swapped = true;
					}
				} else if (cur.getCachedX() < prev.getCachedY()) {
					sorted[at - 1] = cur;
					sorted[at] = prev;
					swapped = true;
				}
			}
			if (!swapped) {
				break;
			}
			swapped = false;
		}
		// only actors near the visible area are active
		final Actor[] actors = m.game.getScreen().getActors();
		// An actor is active when its screen point lies from x -50 to viewWidth + 50 and from
		// viewTop - 20 to viewTop + viewHeight + 60. With viewTop 20 and viewHeight 280, y runs
		// from 0 to 360.
		final int activeTop = m.viewTop - 20;
		final int activeRight = 0 + m.viewWidth + 50;
		final int activeBottom = m.viewTop + m.viewHeight + 60;
		final int offsetX = m.getScrollX();
		final int offsetY = m.getScrollY();
		for (int x = 0; x < actors.length; x++) {
			final Actor actor = actors[x];
			final int sx = offsetX + m.toPixelX(actor.getPositionX(), actor.getPositionY());
			final int sy = offsetY + m.toPixelY(actor.getPositionX(), actor.getPositionY());
			actor.setActive(sx >= -50 && sx <= activeRight && sy >= activeTop && sy <= activeBottom);
		}
		final Actor[] drawList = m.game.getScreen().getActors();
		for (int i = 0; i < drawList.length; i++) {
			final Actor actor = drawList[i];
			// Only active actors are painted, and extra flag 8192 hides an actor even when it is
			// active.
			if (actor.isActive() && !actor.hasExtraFlag(8192)) {
				actor.paint(graphics);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// viewport offset
	public final int getScrollX() {
		// The screen offset that puts the camera at the view centre. drawTiles adds it to actor
		// positions.
		return 0 + (viewWidth >> 1) - (scrollX >> 16);
	}

	/**
	 * With viewTop 20, viewHeight 280 and scrollY = 264 << 16, the offset is 20 + 140 - 264 =
	 * -104, so an actor at pixel y 264 lands at 160, the view centre.
	 */
	public final int getScrollY() {
		return viewTop + (viewHeight >> 1) - (scrollY >> 16);
	}

	// cell projection
	public final int toScreenX(int x, int y) {
		// This is a 2:1 isometric projection: screen x = 2(x - y), screen y = x + y, plus the
		// origin. In toPixelX and toPixelY, world tile (1, 0) (x = 524288, y = 0) lands on pixel
		// (528, 272). One tile along x therefore moves 16 px right and 8 px down from (512, 264).
		return (x - y << 1) + isoOriginX;
	}

	/**
	 * 16.16 counterpart of toPixelY, with the origin already in 16.16.
	 */
	public final int toScreenY(int x, int y) {
		return x + y + isoOriginY;
	}

	/**
	 * Takes fixed-point world positions. >> 15 is x - y doubled into pixels, and >> 16 in toPixelY
	 * is x + y in pixels.
	 */
	public final int toPixelX(int x, int y) {
		return (x - y >> 15) + gridOffsetX;
	}

	public final int toPixelY(int x, int y) {
		return (x + y >> 16) + gridOffsetY;
	}

	/**
	 * Inverse of toScreenX and toScreenY after subtracting the origin: x = (sx / 2 + sy) / 2 and y
	 * = (-sx / 2 + sy) / 2. World (524288, 0) projects to offsets (1048576, 524288), and those map
	 * back to x 524288.
	 */
	public final int toWorldX(int x, int y) {
		return ((x - isoOriginX >> 1) + (y - isoOriginY) >> 1);
	}

	public final int toWorldY(int x, int y) {
		return ((-(x - isoOriginX) >> 1) + (y - isoOriginY) >> 1);
	}

	// tile to fixed point, centred in the tile
	public static int fromTileX(int tile) {
		// 262144 is half of 1 << 19, so tile 2 becomes 1310720, the centre of that tile.
		return (tile << 19) + 262144;
	}

	public static int fromTileY(int tile) {
		return (tile << 19) + 262144;
	}

	public static int toTileX(int value) {
		// Arithmetic shift rounds toward negative infinity, so any value from -524288 to -1 gives
		// tile -1.
		return (value >> 19);
	}

	public static int toTileY(int value) {
		return (value >> 19);
	}

	public final boolean isWalkable(int x, int y) {
		return this.isOpen(x >> 19, y >> 19);
	}

	private boolean isOpen(int x, int y) {
		return (getCell(x, y) & 128) == 0;
	}

	/**
	 * Tile (-32, -32) maps to cell 0. Anything outside -32 to 31 on either axis reads as 128, so
	 * the area beyond the grid counts as blocked.
	 */
	public final int getCell(int x, int y) {
		final int cx = x + halfGridWidth;
		final int cy = y + halfGridHeight;
		if (cx >= 0 && cx < gridWidth && cy >= 0 && cy < gridHeight) {
			final int idx = cx + cy * gridWidth;
			return cellMap[idx];
		}
		return 128;
	}

	/**
	 * The new byte is (old & mask) | value. Mask 255 only adds bits, and mask -129 clears 0x80
	 * first. Positions outside the grid are ignored.
	 */
	private void setCell(int x, int y, int mask, int value) {
		final int cx = x + halfGridWidth;
		final int cy = y + halfGridHeight;
		if (cx >= 0 && cx < gridWidth && cy >= 0 && cy < gridHeight) {
			final byte[] cells = cellMap;
			final int idx = cx + cy * gridWidth;
			cells[idx] = (byte) ((cells[idx] & mask) | value);
		}
	}

	/**
	 * Uses the same mask rule as setCell but checks no bounds, so the rectangle must lie inside
	 * the grid. A w or h of 0 or less writes nothing.
	 */
	public final void fillCells(int x, int y, int w, int h, int mask, int value) {
		final byte[] cells = cellMap;
		final int gw = gridWidth;
		final int x0 = halfGridWidth + x;
		final int x1 = halfGridWidth + x + w;
		final int y0 = halfGridHeight + y;
		final int y1 = halfGridHeight + y + h;
		for (int cx = x0; cx < x1; cx++) {
			for (int cy = y0; cy < y1; cy++) {
				final int idx = cx + cy * gw;
				cells[idx] = (byte) ((cells[idx] & mask) | value);
			}
		}
	}

	public final Point3 getMapSize() {
		return board;
	}

	/**
	 * Takes the camera centre in 16.16 pixels. getCamX returns the same value unchanged.
	 */
	public final void setCameraX(int x) {
		scrollX = x;
	}

	public final void setCameraY(int y) {
		scrollY = y;
	}

	public final int getCamX() {
		return scrollX;
	}

	public final int getCamY() {
		return scrollY;
	}

	public final int getFootprintX(int kind, int cell, int turns) {
		// Turns footprint cell `cell` of tile `kind` by one quarter turn per step of `turns` (0 to
		// 3) and returns its x. getFootprintY returns its y. A span or row count of 0 counts as 1.
		// For example, span 2, x 0 and turns 2 give 1 - 0 - 2 = -1.
		int x = frameXs[kind][cell];
		byte y = frameYs[kind][cell];
		if (turns == 1) {
			x = y;
		} else if (turns == 2) {
			x = 1 - x - Math.max(tileSpans[kind], 1);
		} else if (turns == 3) {
			x = 1 - Math.max(tileRows[kind], 1) - y;
		}
		return x;
	}

	/**
	 * For example, rows 3, y 1 and turns 2 give 1 - 1 - 3 = -3. turns 1 takes the stored x, and
	 * any other value leaves y unchanged.
	 */
	public final int getFootprintY(int kind, int cell, int turns) {
		byte x = frameXs[kind][cell];
		int y = frameYs[kind][cell];
		if (turns == 1) {
			y = x;
		} else if (turns == 2) {
			y = 1 - y - Math.max(tileRows[kind], 1);
		} else if (turns == 3) {
			y = 1 - Math.max(tileSpans[kind], 1) - x;
		}
		return y;
	}

	public final short[] getActionOptions(int kind) {
		return frameData[kind];
	}

	private byte getLayerCode(int layer, int style) {
		return frameMaps[layer][style];
	}

	public final int getFootprintSize(int kind) {
		return frameXs[kind].length;
	}

	/**
	 * An index past the kind's frame list returns 0 instead of throwing.
	 */
	public final int getFrameValue(int kind, int index) {
		if (index < frameTable[kind].length) {
			return frameTable[kind][index];
		}
		return 0;
	}

	/**
	 * facing must be 0 to 3 to stay within the slot. Slot 2 with facing 1 reads index 9.
	 */
	public final int getGlyph(int slot, int facing) {
		return glyphIds[(slot << 2) + facing];
	}

	// pairs of values; falls back to the first entry when out of range
	public final int getPoint(int group, int pair, boolean second) {
		final short[] points = pointData[group];
		int idx = pair << 1;
		if (second) {
			idx++;
		}
		if (idx < points.length) {
			return points[idx];
		}
		if (second) {
			return 0;
		}
		return points[0];
	}

	// tile metadata
	public final int getTileKind(int kind) {
		return tileKinds[kind];
	}

	public final int getTileId(int kind) {
		return tileIds[kind];
	}

	public final int getDefaultAnimation(int kind) {
		return tileAnimations[kind];
	}

	public final int getTileFlags(int kind) {
		return tileFlags[kind];
	}

	public final int getTileAnchor(int kind) {
		return tileAnchors[kind];
	}

	public final int getTileSpan(int kind) {
		return tileSpans[kind];
	}

	public final int getTileRows(int kind) {
		return tileRows[kind];
	}

	public final int getTileIcon(int kind) {
		return tileIcons[kind];
	}

	// item and recipe data
	public final int getItemCount() {
		return itemLabels.length;
	}

	public final int getItemLabel(int item) {
		return itemLabels[item];
	}

	public final int getFlags(int item) {
		return itemFlags[item];
	}

	public final int getBuyPrice(int item) {
		return itemBuyPrices[item];
	}

	public final int getSellPrice(int item) {
		return itemSellPrices[item];
	}

	public final int getCapacity(int item) {
		return itemCapacities[item];
	}

	public final int getShopCount() {
		// Counting and lookup both go to GameCanvas helpers with bit 4096 of itemFlags as the
		// mask. n selects among the items that carry that bit.
		return GameCanvas.countFlagged(4096, itemFlags);
	}

	public final int getShopItem(int n) {
		return GameCanvas.findIndex(n, itemFlags, 4096);
	}

	public final int getRecipeResult(int recipe) {
		return recipeResults[recipe];
	}

	public final int getIngredientCount(int recipe) {
		return recipeIngredients[recipe].length;
	}

	public final int getIngredient(int recipe, int index) {
		return recipeIngredients[recipe][index];
	}

	/**
	 * Searches recipeResults for the item index, so it finds the recipe that produces that item.
	 */
	public final int findRecipeFor(int item) {
		return GameCanvas.indexOf(item, recipeResults);
	}

	public final int getRecipeLabel(int recipe) {
		// Returns the item label, not an action time, of the item that recipe `recipe` produces.
		return itemLabels[recipeResults[recipe]];
	}

	public final int findRecipeByLabel(int label) {
		// Returns the first recipe whose item label equals label, or -1 when there is none.
		for (int i = 0; i < recipeResults.length; i++) {
			if (getRecipeLabel(i) == label) {
				return i;
			}
		}
		return -1;
	}

	// colour tables
	private void loadColorTables() {
		// Entry 27 holds byte-counted int tables followed by byte-counted choice lists. As in the
		// other loaders, the fields stay null if reading fails.
		final DataArchive archive = game.getArchive();
		try {
			final DataInputStream in = new DataInputStream(archive.openEntry(27));
			final int count = in.readByte();
			final int[][] tables = new int[count][];
			for (int i = 0; i < count; i++) {
				final int valueCount = in.readByte();
				final int[] values = new int[valueCount];
				for (int j = 0; j < valueCount; j++) {
					values[j] = in.readInt();
				}
				tables[i] = values;
			}
			final int byteCount = in.readByte();
			final byte[][] choiceSets = new byte[byteCount][];
			for (int i = 0; i < byteCount; i++) {
				final byte[] choices = new byte[in.readByte()];
				in.readFully(choices);
				choiceSets[i] = choices;
			}
			in.close();
			colorTables = tables;
			colorChoices = choiceSets;
		} catch (IOException ex) {
		}
	}

	// copies two tables in at the first free (0xFF00FF) slot
	private void appendColors(int[] from, int[] to, int fromTable, int toTable) {
		// A negative table number leaves both arrays as they are.
		if (fromTable < 0 || toTable < 0) {
			return;
		}
		final int[] src1 = colorTables[fromTable];
		final int[] src2 = colorTables[toTable];
		int startAt = -1;
		// Only from is searched for the free marker. Both copies start at that same index, so from
		// and to stay aligned entry by entry.
		for (int iter = 0; iter < from.length; iter++) {
			if (from[iter] == 16711935) {
				startAt = iter;
				break;
			}
		}
		System.arraycopy(src1, 0, from, startAt, src1.length);
		System.arraycopy(src2, 0, to, startAt, src2.length);
	}

	public final int[] getColorTable(int table) {
		return colorTables[table];
	}

	public final byte[] getColorChoices(int group) {
		return colorChoices[group];
	}

	public final void fillColorSwap(int character, int[] from, int[] to) {
		final Npc npc = game.getHousehold();
		// Counters 3 to 9 and 1 select entries from choice groups 1 to 7 and 0. Counter 2 is not
		// read.
		final byte choice3 = colorChoices[1][npc.getCounter(character, 3)];
		final byte choice4 = colorChoices[2][npc.getCounter(character, 4)];
		final byte choice5 = colorChoices[3][npc.getCounter(character, 5)];
		final byte choice6 = colorChoices[4][npc.getCounter(character, 6)];
		final byte choice7 = colorChoices[5][npc.getCounter(character, 7)];
		final byte choice8 = colorChoices[6][npc.getCounter(character, 8)];
		final byte choice9 = colorChoices[7][npc.getCounter(character, 9)];
		final byte choice1 = colorChoices[0][npc.getCounter(character, 1)];
		// Every slot is marked free first, so each appendColors appends after the previous one and
		// the call order fixes the layout.
		for (int j = 0; j < from.length; j++) {
			from[j] = 16711935;
			to[j] = 16711935;
		}
		// Each pair copies a fixed source table into from and the character's chosen table into
		// to. from and to must be long enough to hold all eight tables side by side.
		appendColors(from, to, 11, choice3);
		appendColors(from, to, 34, choice4);
		appendColors(from, to, 20, choice5);
		appendColors(from, to, 30, choice6);
		appendColors(from, to, 31, choice7);
		appendColors(from, to, 32, choice8);
		appendColors(from, to, 33, choice9);
		appendColors(from, to, 5, choice1);
	}

	// reset path
	public final void resetPath() {
		pathCount = 0;
	}

	/**
	 * Takes tile coordinates, the form findPath compares against. pathBuffer holds 10 points, so
	 * an eleventh call before resetPath runs past its end.
	 */
	public final void addPathPoint(int x, int y) {
		final int at = pathCount << 1;
		pathBuffer[at] = x;
		pathBuffer[at + 1] = y;
		pathCount++;
	}

	// A* search on a 32x32 window centred between start and end
	public final int[] findPath(int startXFixed, int startYFixed, int endXFixed, int endYFixed, int flags) {
		// All search state is cleared on every call, so one Bounds can run only one search at a
		// time.
		closedCount = 0;
		openCount = 0;
		GameCanvas.fill(parentMap, 0);
		GameCanvas.fill(gCost, 0);
		GameCanvas.fill(totalCost, 0);
		GameCanvas.fill(hCost, 0);
		pathFlags = flags;
		pathStartX = startXFixed >> 19;
		pathStartY = startYFixed >> 19;
		pathEndX = endXFixed >> 19;
		pathEndY = endYFixed >> 19;
		// A blocked start or end returns an empty array at once.
		if (!isOpen(pathStartX, pathStartY) || !isOpen(pathEndX, pathEndY)) {
			return new int[0];
		}
		// The window's local origin is the midpoint of start and end less 16. For start (2, 3) and
		// end (10, 5) the offset is (-10, -12), putting start at (12, 15) and end at (20, 17).
		// Endpoints 32 or more apart in either axis fall outside and return empty.
		pathOffsetX = pathStartX + pathEndX - 32 >> 1;
		pathOffsetY = pathStartY + pathEndY - 32 >> 1;
		final int relX = pathStartX - pathOffsetX;
		final int relY = pathStartY - pathOffsetY;
		if (relX < 0 || relY < 0 || relX >= 32 || relY >= 32) {
			return new int[0];
		}
		final int rx = pathEndX - pathOffsetX;
		final int ry = pathEndY - pathOffsetY;
		if (rx < 0 || ry < 0 || rx >= 32 || ry >= 32) {
			return new int[0];
		}
		addOpen(pathStartX - pathOffsetX, pathStartY - pathOffsetY);
		boolean done = false;
		while (!done) {
			// A linear scan finds the open cell with the lowest total. On a tie, the earlier entry
			// wins.
			int best = -1;
			int bestCost = Integer.MAX_VALUE;
			for (int i = 0; i < openCount; i++) {
				final int ox = openList[i] & 255;
				final int oy = openList[i] >> 8 & 255;
				if (bestCost > totalCost[ox][oy]) {
					bestCost = totalCost[ox][oy];
					best = i;
				}
			}
			// An empty open list means the end cannot be reached inside the window, so an empty
			// array is returned.
			if (best == -1) {
				return new int[0];
			}
			final int cx = openList[best] & 255;
			final int cy = openList[best] >> 8 & 255;
			// dir 0 to 3 visit left, right, up and down. Diagonal moves are never made.
			for (int dir = 0; dir < 4; dir++) {
				final int nx = cx + (dir == 0 ? -1 : (dir == 1 ? 1 : 0));
				final int ny = cy + (dir == 2 ? -1 : (dir == 3 ? 1 : 0));
				boolean blocked = false;
				if (nx < 0 || ny < 0 || nx >= 32 || ny >= 32 || !isOpen(nx + pathOffsetX, ny + pathOffsetY)) {
					blocked = true;
				} else {
					final int key = nx | ny << 8;
					for (int n = 0; n < closedCount; n++) {
						if (key == closedList[n]) {
							blocked = true;
							break;
						}
					}
				}
				if (!blocked) {
					// addOpen returns false when the cell is already open, since closed cells
					// are filtered above. Such a cell is only re-parented when the route through
					// this cell is cheaper.
					if (addOpen(nx, ny)) {
						setParent(nx, ny, cx, cy);
						updateCost(nx, ny);
						// heuristic: manhattan distance, plus a penalty on already used points
						int dx = pathEndX - pathOffsetX - nx;
						int dy = pathEndY - pathOffsetY - ny;
						if (dx < 0) {
							dx = -dx;
						}
						if (dy < 0) {
							dy = -dy;
						}
						int penalty = 0;
						if ((pathFlags & 0x1) != 0x0) {
							for (int point = 0; point < pathCount; point++) {
								final int at = point << 1;
								if (nx + pathOffsetX == pathBuffer[at] && ny + pathOffsetY == pathBuffer[at + 1]) {
									penalty = 250;
									break;
								}
							}
						}
						// The estimate uses 10 per tile of Manhattan distance, while a step costs
						// 5 to 50 in getMoveCost. Remaining cost can therefore be over- or
						// under-estimated.
						hCost[nx][ny] = dx * 10 + dy * 10 + penalty;
						updateTotal(nx, ny);
					} else {
						final int current = gCost[nx][ny];
						if (gCost[cx][cy] + getMoveCost(nx, ny) < current) {
							setParent(nx, ny, cx, cy);
							updateCost(nx, ny);
							updateTotal(nx, ny);
						}
					}
				}
			}
			// The chosen cell moves to the closed list. The entries after it shift down one place
			// to keep the open list packed.
			closedList[closedCount] = openList[best];
			closedCount++;
			for (int n = best; n < openCount - 1; n++) {
				openList[n] = openList[n + 1];
			}
			openCount--;
			// The loop ends once the end cell itself has been expanded and closed.
			if (cx == pathEndX - pathOffsetX && cy == pathEndY - pathOffsetY) {
				done = true;
			}
		}
		// walk back from the end to the start
		int prevX = Integer.MAX_VALUE;
		int prevY = Integer.MAX_VALUE;
		int curX = pathEndX - pathOffsetX;
		int curY = pathEndY - pathOffsetY;
		final int endLX = pathStartX - pathOffsetX;
		final int endLY = pathStartY - pathOffsetY;
		int count = 0;
		short parent;
		// The walk follows parents from the end until it reaches the start, leaves the window,
		// repeats a cell or meets a parent of -1. The start cell is not recorded.
		while (curX >= 0 && curY >= 0 && curX < 32 && curY < 32 && (curX != endLX || curY != endLY)
				&& (prevX != curX || prevY != curY) && (parent = parentMap[curX][curY]) != -1) {
			pathNodes[count] = (short) (curX | curY << 8);
			count++;
			prevX = curX;
			prevY = curY;
			curX = parent & 255;
			curY = parent >> 8 & 255;
		}
		// The nodes are reversed into start-to-end order, and each becomes a tile centre in fixed
		// point. Local end (20, 17) with offset (-10, -12) gives tile (10, 5), which becomes (10
		// << 19) + 262144 and (5 << 19) + 262144.
		final int[] path = new int[count << 1];
		for (int i = 0; i < count; i++) {
			final int id = count - i - 1;
			final int wx = (pathNodes[id] & 255) + pathOffsetX;
			final int wy = (pathNodes[id] >> 8 & 255) + pathOffsetY;
			path[i << 1] = (wx << 19) + 262144;
			path[(i << 1) + 1] = (wy << 19) + 262144;
		}
		return path;
	}

	// scratch lists
	private void initPathBuffers() {
		if (openList != null) {
			return;
		}
		openList = new short[1024];
		openCount = 0;
		closedList = new short[1024];
		closedCount = 0;
		parentMap = new short[32][];
		for (int i = 0; i < parentMap.length; i++) {
			parentMap[i] = new short[32];
		}
		gCost = new int[32][];
		for (int i = 0; i < gCost.length; i++) {
			gCost[i] = new int[32];
		}
		totalCost = new int[32][];
		for (int i = 0; i < totalCost.length; i++) {
			totalCost[i] = new int[32];
		}
		hCost = new int[32][];
		for (int i = 0; i < hCost.length; i++) {
			hCost[i] = new int[32];
		}
		pathNodes = new short[256];
		pathCount = 0;
		// 20 ints hold the ten x, y tile points accepted by addPathPoint.
		pathBuffer = new int[20];
	}

	// adds the cell to the open list; false if it was already there
	private boolean addOpen(int x, int y) {
		// Packs the cell as x | y << 8. This works because window coordinates run from 0 to 31.
		final short s = (short) (x | y << 8);
		for (int n = 0; n < openCount; n++) {
			if (openList[n] == s) {
				return false;
			}
		}
		openList[openCount] = s;
		openCount++;
		return true;
	}

	private void setParent(int x, int y, int px, int py) {
		parentMap[x][y] = (short) (px | py << 8);
	}

	private int getMoveCost(int x, int y) {
		// With neither bit 2 nor bit 4 set, every step costs 15. Otherwise a 0x20 cell costs 5
		// under bit 2 and 50 under bit 4 alone, a 0x10 cell costs 10, and any other cell costs 15.
		if ((pathFlags & 6) != 0) {
			final int cell = getCell(x + pathOffsetX, y + pathOffsetY);
			if ((cell & 32) != 0) {
				if ((pathFlags & 2) != 0) {
					return 5;
				}
				return 50;
			}
			if ((cell & 16) != 0) {
				return 10;
			}
			return 15;
		}
		return 15;
	}

	// cost so far, with a penalty for turning when flag 8 is set
	private void updateCost(int x, int y) {
		final int cx = parentMap[x][y] & 255;
		final int cy = parentMap[x][y] >> 8 & 255;
		final int parentCost = gCost[cx][cy];
		int turnCost = 0;
		if ((pathFlags & 8) != 0) {
			final int px = parentMap[cx][cy] & 255;
			final int py = parentMap[cx][cy] >> 8 & 255;
			// A turn is charged when the grandparent, parent and cell do not all share one column
			// or one row. Grandparent (3, 4), parent (4, 4) and cell (4, 5) cost an extra 20.
			if ((px != cx || cx != x) && (py != cy || cy != y)) {
				turnCost = 20;
			}
		}
		gCost[x][y] = parentCost + getMoveCost(x, y) + turnCost;
	}

	// total cost
	private void updateTotal(int x, int y) {
		// The sum of cost so far and estimate is the value the open-list scan in findPath ranks
		// by.
		totalCost[x][y] = hCost[x][y] + gCost[x][y];
	}
}
