package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the tables read from archive entries 31, 29 and 27. It also holds the 64x64 cell grid used
 * for collision and path search, and the isometric projection between world and screen. It builds
 * the rooms of a frame, renders the boards and runs a 32x32 A* search. World positions are fixed
 * point with 16 fractional bits and a tile is 8 units wide, so tile = value >> 19.
 */
public final class Bounds implements Paintable, Scheduler, Persistent {
	private static final int T_BOT = 0;
	private static final int T_TOP = 1;
	private static final int T_BEFORE = 2;
	private static final int T_AFTER = 3;
	private GameCanvas game;
	private byte[] tileKinds;
	private short[] tileIds;
	private short[] tileOffsets;
	private int[] tileTimes;
	private short[] tileAnchors;
	private byte[] tileSpans;
	private byte[] tileRows;
	private short[] tileWidths;
	private short[][] frameTable;
	private byte[][] frameXs;
	private byte[][] frameYs;
	private short[][] frameData;
	private short[] glyphIds;
	private short[][] pointData;
	private byte[][] frameMaps;
	private short[] actionCodes;
	private int[] actionTimes;
	private short[] actionSpeeds;
	private short[] actionDurations;
	private byte[] actionFlags;
	private short[] actionGroups;
	private short[][] groupMembers;
	private short[] rowIds;
	private byte[][] hotspotTypes;
	private byte[][] hotspotSubtypes;
	private byte[][] hotspotStates;
	private byte[][] hotspotGroups;
	private byte[][] hotspotLinks;
	private byte[][] anchorHeights;
	private byte[][] anchorColors;
	private byte[][] anchorMarks;
	private byte[][] slotKinds;
	private byte[][] slotInfo;
	private short[][] frameSlots;
	private byte[][] slotTypes;
	private int mode;
	private byte[] entityX;
	private byte[] entityY;
	private short[] entityIds;
	private byte[] entityZ;
	private int viewDirty;
	private int viewX;
	private int viewY;
	private int viewHeight;
	private int gridOffsetX;
	private int gridOffsetY;
	private int isoOriginX;
	private int isoOriginY;
	private int gridWidth;
	private int gridHeight;
	private int halfGridWidth;
	private int halfGridHeight;
	private byte[] cellMap;
	private Point3 board;
	private Point3 boardAlt;
	private int scrollX;
	private int scrollY;
	private int[][] pathFrames;
	private byte[][] pathBytes;
	private int pathStartX;
	private int pathStartY;
	private int pathEndX;
	private int pathEndY;
	private int[] pathBuffer;
	private int pathCount;
	private int pathOffsetX;
	private int pathOffsetY;
	private short[] openList;
	private int openCount;
	private short[] closedList;
	private int closedCount;
	private short[][] parentMap;
	private int[][] totalCost;
	private int[][] gCost;
	private int[][] hCost;
	private short[] pathNodes;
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
		loadPathTables();
		initPathBuffers();
	}

	// load tile defs
	private void loadTileData() {
		// Parses entry 31 into local arrays and assigns the fields only after the whole entry has
		// been read. On IOException nothing is assigned and the fields keep their previous values,
		// which are null on first load. Counts read with readByte are signed, so each of those
		// lists holds at most 127 entries.
		final DataArchive archive = game.getArchive();
		try {
			final DataInputStream in = new DataInputStream(archive.openEntry(31));
			final int count = in.readShort();
			final byte[] kinds = new byte[count];
			final short[] ids = new short[count];
			final short[] offsets = new short[count];
			final int[] times = new int[count];
			final short[] anchors = new short[count];
			final short[] extraA = new short[count];
			final short[] extraB = new short[count];
			final byte[] spans = new byte[count];
			final byte[] rows = new byte[count];
			final short[] widths = new short[count];
			final short[][] frameSets = new short[count][];
			final byte[][] xSets = new byte[count][];
			final byte[][] ySets = new byte[count][];
			final short[][] dataSets = new short[count][];
			for (int i = 0; i < count; i++) {
				kinds[i] = in.readByte();
				ids[i] = in.readShort();
				offsets[i] = in.readShort();
				times[i] = in.readInt();
				anchors[i] = in.readShort();
				// -1 in the stream is stored as anchor 0.
				if (anchors[i] == -1) {
					anchors[i] = 0;
				}
				// These two values are read only to keep the stream position in step with the
				// record layout.
				extraA[i] = in.readShort();
				extraB[i] = in.readShort();
				spans[i] = in.readByte();
				rows[i] = in.readByte();
				widths[i] = in.readShort();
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
			// There are four glyph entries per palette slot, matching the (i << 2) + i2 indexing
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
				final short[] pairs = new short[pairCount << 1];
				for (int j = 0; j < pairs.length; j++) {
					pairs[j] = in.readShort();
				}
				pointSets[i] = pairs;
			}
			// These two bytes are skipped to reach the layer list.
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
			final int actionCount = in.readByte();
			final short[] codes = new short[actionCount];
			final int[] actionT = new int[actionCount];
			final short[] speeds = new short[actionCount];
			final short[] durations = new short[actionCount];
			final byte[] flagBytes = new byte[actionCount];
			for (int i = 0; i < actionCount; i++) {
				codes[i] = in.readShort();
				actionT[i] = in.readInt();
				speeds[i] = in.readShort();
				durations[i] = in.readShort();
				flagBytes[i] = in.readByte();
			}
			final int linkCount = in.readByte();
			final short[] groups = new short[linkCount];
			final short[][] memberSets = new short[linkCount][];
			for (int i = 0; i < linkCount; i++) {
				// Group and member values are single signed bytes widened to short, so they range
				// from -128 to 127.
				groups[i] = in.readByte();
				final int memberCount = in.readByte();
				final short[] members = new short[memberCount];
				for (int j = 0; j < memberCount; j++) {
					members[j] = in.readByte();
				}
				memberSets[i] = members;
			}
			in.close();
			tileKinds = kinds;
			tileIds = ids;
			tileOffsets = offsets;
			tileTimes = times;
			tileAnchors = anchors;
			tileSpans = spans;
			tileRows = rows;
			tileWidths = widths;
			frameTable = frameSets;
			frameXs = xSets;
			frameYs = ySets;
			frameData = dataSets;
			glyphIds = glyphs;
			pointData = pointSets;
			frameMaps = layerSets;
			actionCodes = codes;
			actionTimes = actionT;
			actionSpeeds = speeds;
			actionDurations = durations;
			actionFlags = flagBytes;
			actionGroups = groups;
			groupMembers = memberSets;
		} catch (IOException ex) {
		}
	}

	// load map anchors
	private void loadLayerData() {
		final DataArchive archive = game.getArchive();
		// Entry 29 holds one record per frame, indexed by the frame number passed to loadFrame.
		// Fields are assigned only after the full parse, the same rule as loadTileData.
		try {
			final DataInputStream in = new DataInputStream(archive.openEntry(29));
			final int count = in.readByte();
			final short[] rowIdArr = new short[count];
			final byte[][] types = new byte[count][];
			final byte[][] subtypes = new byte[count][];
			final byte[][] states = new byte[count][];
			final byte[][] groups = new byte[count][];
			final byte[][] links = new byte[count][];
			final byte[][] extraCells = new byte[count][];
			final byte[][] heights = new byte[count][];
			final byte[][] colors = new byte[count][];
			final byte[][] marks = new byte[count][];
			final byte[][] kinds = new byte[count][];
			final byte[][] infos = new byte[count][];
			final short[][] slotSets = new short[count][];
			final byte[][] slotExtras = new byte[count][];
			for (int i = 0; i < count; i++) {
				rowIdArr[i] = in.readShort();
				final int cellCount3 = in.readByte();
				final byte[] types2 = new byte[cellCount3];
				final byte[] subtypes2 = new byte[cellCount3];
				final byte[] states2 = new byte[cellCount3];
				final byte[] groups2 = new byte[cellCount3];
				final byte[] links2 = new byte[cellCount3];
				final byte[] extra1 = new byte[cellCount3];
				for (int j = 0; j < cellCount3; j++) {
					types2[j] = in.readByte();
					subtypes2[j] = in.readByte();
					states2[j] = in.readByte();
					groups2[j] = in.readByte();
					// These are stored as shorts in the stream, but only the low 8 bits are kept.
					links2[j] = (byte) in.readShort();
					extra1[j] = (byte) in.readShort();
				}
				final int heightCount = in.readByte();
				final byte[] heights2 = new byte[heightCount];
				final byte[] colors2 = new byte[heightCount];
				final byte[] marks2 = new byte[heightCount];
				for (int k = 0; k < heightCount; k++) {
					heights2[k] = in.readByte();
					colors2[k] = in.readByte();
					marks2[k] = in.readByte();
				}
				final int slotCount = in.readByte();
				final byte[] kinds2 = new byte[slotCount];
				final byte[] infos2 = new byte[slotCount];
				final short[] slots = new short[slotCount];
				final byte[] extras = new byte[slotCount];
				for (int i2 = 0; i2 < slotCount; i2++) {
					kinds2[i2] = in.readByte();
					infos2[i2] = in.readByte();
					slots[i2] = in.readShort();
					extras[i2] = (byte) in.readShort();
				}
				types[i] = types2;
				subtypes[i] = subtypes2;
				states[i] = states2;
				groups[i] = groups2;
				links[i] = links2;
				extraCells[i] = extra1;
				heights[i] = heights2;
				colors[i] = colors2;
				marks[i] = marks2;
				kinds[i] = kinds2;
				infos[i] = infos2;
				slotSets[i] = slots;
				slotExtras[i] = extras;
			}
			in.close();
			rowIds = rowIdArr;
			hotspotTypes = types;
			hotspotSubtypes = subtypes;
			hotspotStates = states;
			hotspotGroups = groups;
			hotspotLinks = links;
			anchorHeights = heights;
			anchorColors = colors;
			anchorMarks = marks;
			slotKinds = kinds;
			slotInfo = infos;
			frameSlots = slotSets;
			slotTypes = slotExtras;
		} catch (IOException ex) {
		}
	}

	public final int getMode() {
		return mode;
	}

	public final int getLotKind(int i) {
		return rowIds[i];
	}

	// row index
	public final int getRequiredGroupId(int value) {
		return GameCanvas.indexOf(value, rowIds);
	}

	/**
	 * Takes the first slot whose id is -1 and always stores id 7 there. y and z are fixed-point
	 * positions, saved as tile coordinates (>> 19) in entityX and entityY. id is truncated to a
	 * byte into entityZ.
	 */
	public final int findSpot(int x, int y, int z, int id) {
		final int slot = GameCanvas.indexOf(-1, entityIds);
		entityIds[slot] = 7;
		entityX[slot] = (byte) (y >> 19);
		entityY[slot] = (byte) (z >> 19);
		entityZ[slot] = (byte) id;
		return slot;
	}

	public final void removeEntity(int slot) {
		// -1 marks the slot free, both for findSpot and for the placement loop in loadFrame,
		// which skips -1 entries.
		entityIds[slot] = -1;
		game.getMapData().removeBlocked(0, slot);
	}

	public final void reset() {
		// The 50 slots are allocated once and reused, so frame 0's default slot tables must not
		// exceed 50 entries. Every slot is freed before the defaults are copied in, so slots
		// beyond the defaults read as empty.
		if (entityX == null) {
			entityX = new byte[50];
			entityY = new byte[50];
			entityIds = new short[50];
			entityZ = new byte[50];
		}
		GameCanvas.fill(entityIds, -1);
		final byte[] bs = slotKinds[0];
		final byte[] bs1 = slotInfo[0];
		final short[] ss = frameSlots[0];
		final byte[] bs2 = slotTypes[0];
		System.arraycopy(bs, 0, entityX, 0, bs.length);
		System.arraycopy(bs1, 0, entityY, 0, bs1.length);
		System.arraycopy(ss, 0, entityIds, 0, ss.length);
		System.arraycopy(bs2, 0, entityZ, 0, bs2.length);
	}

	public final void load(DataInputStream stream) throws IOException {
		// Each slot takes five bytes in id, x, y, z order, matching save, so 50 slots make
		// 250 bytes. This needs the arrays created by reset.
		for (int i = 0; i < entityIds.length; i++) {
			entityIds[i] = stream.readShort();
			entityX[i] = stream.readByte();
			entityY[i] = stream.readByte();
			entityZ[i] = stream.readByte();
		}
	}

	public final void save(DataOutputStream stream) throws IOException {
		for (int i = 0; i < entityIds.length; i++) {
			stream.writeShort(entityIds[i]);
			stream.writeByte(entityX[i]);
			stream.writeByte(entityY[i]);
			stream.writeByte(entityZ[i]);
		}
	}

	// screen layout
	public final void setViewArea(int viewX, int viewY, int viewHeight) {
		// These values feed setClip as (0, viewX, viewY, viewHeight). viewX is the top edge, viewY
		// the width and viewHeight the height of the view.
		viewDirty = 0;
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewHeight = viewHeight;
	}

	public final int getOrigin() {
		return 0;
	}

	public final int getViewX() {
		return viewX;
	}

	public final int getCellWidth() {
		return viewY;
	}

	public final int getCellHeight() {
		return viewHeight;
	}

	private void initGrid() {
		// The grid covers tiles -32 to 31 on both axes, so tile (0, 0) sits at index 32 + 32 * 64.
		// The screen origin is at pixel (512, 264), kept as well in 16.16 form for toScreenX and
		// toScreenY.
		gridWidth = 64;
		gridHeight = 64;
		halfGridWidth = gridWidth >> 1;
		halfGridHeight = gridHeight >> 1;
		gridOffsetX = 512;
		isoOriginX = gridOffsetX << 16;
		gridOffsetY = 264;
		isoOriginY = gridOffsetY << 16;
		if (cellMap == null) {
			cellMap = new byte[gridWidth * gridHeight];
		}
		// The grid must be cleared on every load because rooms and walls only OR bits in.
		GameCanvas.fill(cellMap, 0);
	}

	// map load
	public final void loadFrame(int frame) {
		// Fills the cell grid from the frame's rooms and openings, paints both boards, then places
		// the actors. Cell bits here are: low nibble = room index + 1, 0x10 = room floor, 0x80 =
		// blocked, 0x40 = blocked by the room layout. The nibble can only tell apart 15 rooms.
		mode = frame;
		initGrid();
		final int index = frame;
		final Bounds m = this;
		GameCanvas gameRef = game;
		final Image image = DataArchive.loadImage(1);
		// The boards are created once and reused across frames. boardAlt is linked so that drawTiles
		// draws it over board.
		if (m.board == null) {
			final Point3 created = new Point3(36, 40, image, gameRef.getPaletteIndex());
			created.setBounds(0, m.viewX, m.viewY, m.viewHeight);
			m.board = created;
		}
		if (m.boardAlt == null) {
			final Point3 created = new Point3(36, 40, image, gameRef.getPaletteIndex());
			m.boardAlt = created;
			created.setBounds(0, m.viewX, m.viewY, m.viewHeight);
			m.board.linked = created;
		}
		final byte[] types = m.hotspotTypes[index];
		final byte[] subtypes = m.hotspotSubtypes[index];
		final byte[] states = m.hotspotStates[index];
		final byte[] groups = m.hotspotGroups[index];
		final byte[] links = m.hotspotLinks[index];
		final byte[] heights = m.anchorHeights[index];
		final byte[] colors = m.anchorColors[index];
		final byte[] marks = m.anchorMarks[index];
		final int length = types.length;
		final int length2 = heights.length;
		// rooms: floor cells plus a blocked border around each
		for (int i = 0; i < length; i++) {
			final byte b1 = types[i];
			final byte b2 = subtypes[i];
			final byte b3 = states[i];
			final byte b4 = groups[i];
			// A room owns its rectangle, and the one-cell ring around it is blocked. Rooms that
			// share a border both OR into it.
			m.fillCells(b1, b2, b3, b4, 255, i + 1 | 0x10);
			m.fillCells(b1 - 1, b2 - 1, b3 + 2, 1, 255, 128);
			m.fillCells(b1 - 1, b2 + b4, b3 + 2, 1, 255, 128);
			m.fillCells(b1 - 1, b2, 1, b4, 255, 128);
			m.fillCells(b1 + b3, b2, 1, b4, 255, 128);
		}
		// openings: clear the blocked bit along the wall they sit in
		for (int i = 0; i < length2; i++) {
			final byte b1 = heights[i];
			final byte b2 = colors[i];
			final int abs = Math.abs(marks[i]);
			// If the cell left of the opening is blocked, the opening runs along x. Otherwise it
			// runs along y and its length is stored negated, so the sign carries the orientation
			// to the drawing pass below. Because the value is rewritten in place, abs() keeps a
			// reload of the same frame consistent.
			if ((m.getCell(b1 - 1, b2) & '\u0080') != 0) {
				m.fillCells(b1, b2, abs, 1, -129, 0);
			} else {
				m.fillCells(b1, b2, 1, abs, -129, 0);
				marks[i] = (byte) (-abs);
			}
		}
		// 36 is the empty overlay value that the later passes test for.
		GameCanvas.fill(m.board.cells, 35);
		GameCanvas.fill(m.boardAlt.cells, 36);
		final int halfW = m.halfGridWidth;
		// draw each room's floor and outline onto the isometric boards
		for (int i = 0; i < length; i++) {
			final int col = halfW + types[i];
			final int row = 0 + subtypes[i];
			final byte width = states[i];
			final byte depth = groups[i];
			final byte link = links[i];
			final byte[] a2 = m.board.cells;
			final byte[] a3 = m.boardAlt.cells;
			final int g1 = m.board.stride;
			// Column minus row gives the board x and column plus row gives the board y. A room of
			// width w and depth d therefore covers w + d board columns.
			final int diag = col - row;
			final int sum = col + row;
			final int steps = width + depth;
			final byte a9 = m.getLayerCode(1, link);
			int x = diag - depth;
			int top = sum + depth;
			int bottom = top + 1;
			for (int step = 0; step < steps; step++) {
				final int i13 = step < depth ? 1 : 0;
				final int i14 = step < width ? 1 : 0;
				a3[x + top * g1] = i13 != 0 ? (byte) 25 : (byte) 24;
				a3[x + (top - 1) * g1] = i13 != 0 ? (byte) 20 : (byte) 23;
				a3[x + bottom * g1] = i14 != 0 ? (byte) 31 : (byte) 32;
				final int span = bottom - top + 2;
				for (int k = 0; k < span; k++) {
					a2[x + (top + k) * g1] = a9;
				}
				if (step == 0) {
					a3[x - 1 + top * g1] = 1;
				} else if (step == steps - 1) {
					a3[x + 1 + top * g1] = 0;
				}
				x++;
				if (step != width - 1) {
					bottom += i14 != 0 ? 1 : -1;
				}
				if (step != depth - 1) {
					top += i13 != 0 ? -1 : 1;
				}
			}
		}
		// draw the openings onto the overlay board
		for (int i = 0; i < length2; i++) {
			final byte b1 = heights[i];
			final byte b2 = colors[i];
			final byte b3 = marks[i];
			final int g1;
			if (b3 > 0) {
				g1 = m.getCell(b1, b2 - 1);
			} else {
				g1 = m.getCell(b1 - 1, b2);
			}
			// The low nibble of the neighbouring cell names the room this opening belongs to. A
			// cell outside any room (nibble 0) falls back to value 2 for the layer lookup.
			final int i2 = (g1 & 0x000F) - 1;
			final byte b4 = (i2 == -1) ? 2 : links[i2];
			final int abs2 = Math.abs(b3);
			final int i3 = (b3 < 0) ? 2 : 1;
			final int i5 = halfW + b1;
			final int g2 = m.board.stride;
			final byte[] a2 = m.boardAlt.cells;
			int i7 = i5 - b2;
			int i8 = i5 + b2;
			if ((i3 & 0x1) != 0x0) {
				--i7;
				final byte a9 = m.getLayerCode(3, b4);
				a2[i7 + i8 * g2] = 11;
				a2[i7 + (i8 + 1) * g2] = 22;
				a2[i7 + (i8 + 2) * g2] = a9;
				for (int i9 = 0; i9 < abs2; ++i9) {
					++i7;
					++i8;
					a2[i7 + i8 * g2] = 36;
					a2[i7 + (i8 + 1) * g2] = 36;
					a2[i7 + (i8 + 2) * g2] = a9;
				}
				++i7;
				++i8;
				a2[i7 + i8 * g2] = 30;
				final int below = i7 + (i8 + 1) * g2;
				if (a2[below] == 36) {
					a2[below] = 23;
					a2[i7 + (i8 + 2) * g2] = 24;
				}
			} else {
				--i7;
				++i8;
				--i7;
				++i8;
				final byte a9 = m.getLayerCode(2, b4);
				a2[i7 + i8 * g2] = 30;
				final int below = i7 + (i8 + 1) * g2;
				if (a2[below] == 36) {
					a2[below] = 20;
					a2[i7 + (i8 + 2) * g2] = 25;
				}
				for (int i10 = 0; i10 < abs2; ++i10) {
					++i7;
					--i8;
					a2[i7 + i8 * g2] = 36;
					a2[i7 + (i8 + 1) * g2] = 36;
					a2[i7 + (i8 + 2) * g2] = a9;
				}
				++i7;
				--i8;
				a2[i7 + i8 * g2] = 10;
				a2[i7 + (i8 + 1) * g2] = 21;
				a2[i7 + (i8 + 2) * g2] = a9;
			}
		}
		// join wall pieces and raise the edge walls
		final byte[] overlay = m.boardAlt.cells;
		final byte[] terrain = m.board.cells;
		final int stride = m.board.stride;
		final int rows = m.board.rows;
		final byte[] fillers = m.frameMaps[0];
		final byte[] edges = m.frameMaps[1];
		// Scans columns left to right and rows top to bottom, looking at pairs of overlay rows.
		// `placed` allows one tall wall column per board column, and later matches in that column
		// get a single piece instead.
		for (int x = 1; x < stride - 1; x++) {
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
				final int edge = GameCanvas.indexOf(ground, edges);
				if (edge != -1) {
					if (bottom != 20 && bottom != 1) {
						if (bottom != 23 && bottom != 0) {
							if (edge == 2) {
								// Edge tiles of kind 2 are swapped for a random filler taken from
								// frameMaps[0].
								ground = fillers[m.game.randomInt(0, fillers.length - 1)];
							}
							final byte right = overlay[x + 1 + y * stride];
							if (right == 1) {
								if (!placed) {
									// The column is written into the five overlay cells above the
									// current row, and the cap goes into the sixth.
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
		for (int x = 0; x < wallStride; x++) {
			for (int y = 0; y < wallRows; y++) {
				final byte b1 = wallCells[x + y * wallStride];
				if (x == 0 || x == wallStride - 1 || y == 0 || y == wallRows - 1 || b1 == 9 || b1 == 8 || b1 == 19
						|| b1 == 17 || b1 == 15 || b1 == 20 || b1 == 3 || b1 == 5 || b1 == 23 || b1 == 2 || b1 == 4) {
					// Board cells are 16 by 8 pixels. x << 20 and y << 19 turn a cell into a 16.16
					// pixel position, toWorldX and toWorldY map that to the world, and >> 19 gives
					// the tile.
					final int i4 = x << 20;
					final int i5 = y << 19;
					m.setCell(m.toWorldX(i4, i5) >> 19, m.toWorldY(i4, i5) >> 19, 255, 128);
				}
			}
		}
		m.board.dirty = true;
		// place the actors of this frame
		final int i2 = mode;
		final GameScreen screen = (GameScreen) game.getScreen();
		byte[] array = slotKinds[i2];
		byte[] array2 = slotInfo[i2];
		short[] array3 = frameSlots[i2];
		byte[] array4 = slotTypes[i2];
		// Frame 0 uses the live entity slots, as saved by save, instead of its loaded
		// defaults.
		if (mode == 0) {
			array = entityX;
			array2 = entityY;
			array3 = entityIds;
			array4 = entityZ;
		}
		for (int length3 = array3.length, i3 = 0; i3 < length3; i3++) {
			final short n = array3[i3];
			if (n != -1) {
				screen.placeActor(n, array[i3], array2[i3], array4[i3], i3);
			}
		}
		// Slot kind 2 (frame 0) or 3 (other frames) is the player start. Household members in this
		// frame with status bit 0x8 take the following kind-2 slots in order. In frame 0 the
		// search starts after the player's slot, because that slot is itself kind 2.
		final int kind = mode == 0 ? 2 : 3;
		final int start = GameCanvas.indexOf(kind, array3);
		screen.placeActor(0, array[start], array2[start], array4[start], 0);
		int slot = kind == 2 ? start : -1;
		final Npc household = screen.household;
		final int total = household.getSlotTotal();
		for (int i5 = 1; i5 < total; i5++) {
			final int status;
			if (household.slotStatusOf(i5) == i2 && ((status = household.getSlotStatus(i5)) & 0x8) != 0x0) {
				slot = GameCanvas.indexOf(2, array3, slot + 1);
				final Agent g2 = (Agent) screen.placeActor(1, array[slot], array2[slot], array4[slot], i5);
				// Members with status bit 0x10 get a 30% chance of sendHome.
				if ((status & 0x10) != 0x0 && m.game.rollChance() < 30) {
					screen.sendHome(g2);
				}
			}
		}
	}

	/**
	 * Looks only one cell back from (x, y), against the direction dir. T_BOT checks (x-1, y),
	 * T_BEFORE (x+1, y), T_TOP (x, y-1) and T_AFTER (x, y+1). Returns true when that cell has bit
	 * 0x40, and any other dir returns true. z and w are not read.
	 */
	public final boolean isRectFree(int x, int y, int z, int w, int dir) {
		boolean clear = true;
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

	/**
	 * Starts with every cell blocked. Each cell under a tile from frameMaps[4] is opened with bit
	 * 0x20, and its four neighbours get bit 0x10.
	 */
	public final void setReady(boolean tmpFlag) {
		initGrid();
		GameCanvas gameRef = game;
		final Point3 created = new Point3(DataArchive.loadImage(0), gameRef.getPaletteIndex());
		created.setBounds(0, viewX, viewY, viewHeight);
		board = created;
		final Bounds m = this;
		final Point3 o = m.board;
		final byte[] a = o.cells;
		final int g = o.stride;
		final int h = o.rows;
		final byte[] walls = m.frameMaps[4];
		GameCanvas.fill(m.cellMap, 128);
		for (int i = 0; i < g; i++) {
			for (int j = 0; j < h; j++) {
				final byte b = a[i + j * g];
				if (GameCanvas.indexOf(b, walls) != -1) {
					final int i2 = i << 20;
					final int i3 = j << 19;
					final int e = m.toWorldX(i2, i3);
					final int f = m.toWorldY(i2, i3);
					final int e2 = e >> 19;
					final int f2 = f >> 19;
					m.setCell(e2, f2, -129, 32);
					m.setCell(e2 + 1, f2, 255, 16);
					m.setCell(e2 - 1, f2, 255, 16);
					m.setCell(e2, f2 + 1, 255, 16);
					m.setCell(e2, f2 - 1, 255, 16);
				}
			}
		}
		final byte[] cellMapLocal = m.cellMap;
		// Cells under those tiles keep 0x20 and lose 0x10. Cells with only 0x10 lose the blocked
		// bit. All other cells stay blocked. getMoveCost reads these two bits.
		for (int k = 0; k < cellMapLocal.length; k++) {
			final byte b2 = cellMapLocal[k];
			int i4 = 255;
			if ((b2 & 32) != 0) {
				i4 = 239;
			}
			if ((b2 & 16) != 0) {
				i4 &= -129;
			}
			cellMapLocal[k] = (byte) (b2 & i4);
		}
		// spawn the actors and props stored in the board as (kind, x, y) triples
		final GameScreen screen = game.getScreen();
		final Point3 source = m.board;
		// Spawn and prop points are stored as triples of kind, pixel x and pixel y. << 16 makes
		// the pixel values 16.16 before they are projected to the world.
		final int spawnCount = source.spawnPoints != null ? source.spawnPoints.length / 3 : 0;
		final short[] spawns = source.spawnPoints;
		for (int i = 0; i < spawnCount; i++) {
			final int at = i * 3;
			final short s = spawns[at];
			final int x = spawns[at + 1] << 16;
			final int y = spawns[at + 2] << 16;
			screen.spawnActor(s, m.toWorldX(x, y), m.toWorldY(x, y), 0, -1);
		}
		final int propCount = source.propPoints != null ? source.propPoints.length / 3 : 0;
		final short[] props = source.propPoints;
		for (int i = 0; i < propCount; i++) {
			final int at = i * 3;
			final short s = props[at];
			final int x = props[at + 1] << 16;
			final int y = props[at + 2] << 16;
			final Actor prop = screen.spawnActor(19, m.toWorldX(x, y), m.toWorldY(x, y), 0, -1);
			prop.setAnimationId(s);
			if (s == 24) {
				prop.setOffset(-50);
			}
		}
		final GameScreen current = gameRef.getScreen();
		// With tmpFlag, the player starts at the house of rowIds[0] and goes to work (action 81). A
		// pending row switches mode to 11 and starts the player at that row's house instead.
		if (tmpFlag) {
			current.spawnActor(0, current.findActorByKind(rowIds[0]), 0);
			current.performAction(81, null, 0, 0);
			return;
		}
		final int pending = gameRef.getPendingRow();
		if (pending != -1) {
			mode = 11;
			current.spawnActor(0, current.findActorByKind(rowIds[pending]), 0);
			return;
		}
		current.spawnActor(0, gameRef.getPlayerX(), gameRef.getPlayerY(), 0, 0);
		final int companion = gameRef.getCompanionSlot();
		if (companion != -1) {
			current.spawnActor(1, 0, 0, 0, companion);
		}
		gameRef.setFocusActor((Agent) null);
	}

	public final void releaseCamera() {
		board = null;
		boardAlt = null;
	}

	public final void drawTiles(Graphics graphics) {
		final Bounds m = this;
		final Point3 board = m.board;
		// The caller's clip is saved here and restored at the end.
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, m.viewX, m.viewY, m.viewHeight);
		// Centres the camera by subtracting half the view width (viewY) and half its height
		// (viewHeight) from the scroll position, in 16.16.
		board.fixedX = m.scrollX - (m.viewY >> 1 << 16);
		board.fixedY = m.scrollY - (m.viewHeight >> 1 << 16);
		final Point3 o = board;
		final Graphics g = graphics;
		final int i = g.getClipX();
		final int j = g.getClipY();
		final int k = g.getClipWidth();
		final int l = g.getClipHeight();
		final int n = o.fixedX >> 16;
		final int n2 = o.fixedY >> 16;
		if (o.useCache) {
			final Graphics graphics2 = o.cacheGraphics;
			final int n3 = n - o.lastX;
			final int n4 = n2 - o.lastY;
			final int width = o.width;
			final int height = o.height;
			// A dirty board, or a scroll larger than the cache in either direction, redraws the
			// whole cache. Otherwise only the newly exposed strips are drawn, and shiftX and
			// shiftY move the wrap point.
			if (o.dirty || Math.abs(n3) > width || Math.abs(n4) > height) {
				o.dirty = false;
				o.drawClip(graphics2, n, n2, 0, 0, width, height);
				if (o.linked != null) {
					o.linked.drawClip(graphics2, n, n2, 0, 0, width, height);
				}
				o.shiftX = 0;
				o.shiftY = 0;
			} else {
				final int shiftX = o.shiftX;
				final int shiftY = o.shiftY;
				final int scrollHoriz = o.scrollHoriz(graphics2, n, shiftX, shiftY, n3, o.lastX, o.lastY);
				if (o.linked != null) {
					o.linked.scrollHoriz(graphics2, n, shiftX, shiftY, n3, o.lastX, o.lastY);
				}
				o.shiftX = scrollHoriz;
				final int scrollVert = o.scrollVert(graphics2, n2, shiftY, n4, o.lastY, n, scrollHoriz);
				if (o.linked != null) {
					o.linked.scrollVert(graphics2, n2, shiftY, n4, o.lastY, n, scrollHoriz);
				}
				o.shiftY = scrollVert;
			}
			final int drawW = width - o.shiftX;
			final int drawH = height - o.shiftY;
			graphics2.setClip(0, 0, width, height);
			// the cache wraps around, so it is drawn in four pieces
			g.drawRegion(o.image, o.shiftX, o.shiftY, drawW, drawH, 0, o.originX, o.originY, 20);
			g.drawRegion(o.image, 0, o.shiftY, o.shiftX, drawH, 0, o.originX + drawW, o.originY, 20);
			g.drawRegion(o.image, o.shiftX, 0, drawW, o.shiftY, 0, o.originX, drawH + o.originY, 20);
			g.drawRegion(o.image, 0, 0, o.shiftX, o.shiftY, 0, o.originX + drawW, drawH + o.originY, 20);
			o.lastX = n;
			o.lastY = n2;
		} else {
			int n5 = i;
			int n6 = j;
			int n7 = k;
			int n8 = l;
			// Without a cache, the clip is trimmed to the board rectangle before drawing.
			if (n5 < o.originX) {
				n5 = o.originX;
			}
			if (n6 < o.originY) {
				n6 = o.originY;
			}
			if (n5 + n7 > o.originX + o.width) {
				n7 -= n5 + n7 - (o.originX + o.width);
			}
			if (n6 + n8 > o.originY + o.height) {
				n8 -= n6 + n8 - (o.originY + o.height);
			}
			o.drawClip(g, n, n2, n5, n6, n7, n8);
			if (o.linked != null) {
				o.linked.drawClip(g, n, n2, n5, n6, n7, n8);
			}
		}
		g.setClip(i, j, k, l);
		// sort actors into drawing order
		final Actor[] sorted = m.game.getScreen().getActors();
		// Bubble sort into drawing order using adjacent swaps. It stops after a pass with no swap,
		// so an already sorted list costs one pass.
		boolean b = false;
		for (int pass = 0; pass < sorted.length; ++pass) {
			for (int at = 1; at < sorted.length; ++at) {
				final Actor a = sorted[at];
				final Actor a2 = sorted[at - 1];
				if (m.toGridX(a.getPositionX(), a.getPositionY()) < m.toGridX(a2.getPositionX(), a2.getPositionY())) {
					if (a.getCachedY() < a2.getCachedX()) {
						sorted[at - 1] = a;
						sorted[at] = a2;
						b = true;
					}
				} else if (a.getCachedX() < a2.getCachedY()) {
					sorted[at - 1] = a;
					sorted[at] = a2;
					b = true;
				}
			}
			if (!b) {
				break;
			}
			b = false;
		}
		// only actors near the visible area are active
		final Actor[] array = m.game.getScreen().getActors();
		// Actors are active within 50 px beyond the left and right edges of the view, 20 px above
		// it and 60 px below it. Only active actors without extra flag 8192 are painted.
		final int n9 = m.viewX - 20;
		final int n10 = 0 + m.viewY + 50;
		final int n11 = m.viewX + m.viewHeight + 60;
		final int offsetX = m.getScrollX();
		final int offsetY = m.getScrollY();
		for (int x = 0; x < array.length; x++) {
			final Actor actor = array[x];
			final int sx = offsetX + m.toGridX(actor.getPositionX(), actor.getPositionY());
			final int sy = offsetY + m.toGridY(actor.getPositionX(), actor.getPositionY());
			actor.setActive(sx >= -50 && sx <= n10 && sy >= n9 && sy <= n11);
		}
		final Actor[] drawList = m.game.getScreen().getActors();
		for (int n12 = 0; n12 < drawList.length; n12++) {
			final Actor a3 = drawList[n12];
			if (a3.isActive() && !a3.hasExtraFlag(8192)) {
				a3.paint(graphics);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// viewport offset
	public final int getScrollX() {
		// The screen offset that puts the camera at the view centre. drawTiles adds it to actor
		// positions.
		return 0 + (viewY >> 1) - (scrollX >> 16);
	}

	public final int getScrollY() {
		return viewX + (viewHeight >> 1) - (scrollY >> 16);
	}

	// cell projection
	public final int toScreenX(int x, int y) {
		// This is a 2:1 isometric projection: screen x = 2(x - y), screen y = x + y, plus the
		// origin. In toGridX and toGridY, world tile (1, 0) (x = 524288, y = 0) lands on pixel
		// (528, 272). One tile along x therefore moves 16 px right and 8 px down from (512, 264).
		return (x - y << 1) + isoOriginX;
	}

	public final int toScreenY(int x, int y) {
		return x + y + isoOriginY;
	}

	public final int toGridX(int x, int y) {
		return (x - y >> 15) + gridOffsetX;
	}

	public final int toGridY(int x, int y) {
		return (x + y >> 16) + gridOffsetY;
	}

	public final int toWorldX(int x, int y) {
		// This inverts toScreenX and toScreenY. After removing the origin, world x = (sx/2 + sy)/2
		// and world y = (-sx/2 + sy)/2, in the same fixed-point scale.
		return ((x - isoOriginX >> 1) + (y - isoOriginY) >> 1);
	}

	public final int toWorldY(int x, int y) {
		return ((-(x - isoOriginX) >> 1) + (y - isoOriginY) >> 1);
	}

	// tile to fixed point, centred in the tile
	public static int fromTileX(int tile) {
		// Adding half a tile (1 << 18) gives the tile centre, so tile 3 becomes 1835008. toTileX
		// shifts back, which floors negative values toward minus infinity.
		return (tile << 19) + 262144;
	}

	public static int fromTileY(int tile) {
		return (tile << 19) + 262144;
	}

	public static int toTileX(int value) {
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

	public final int getCell(int x, int y) {
		// Cells outside the grid read as 128, so they always count as blocked.
		final int cx = x + halfGridWidth;
		final int cy = y + halfGridHeight;
		if (cx >= 0 && cx < gridWidth && cy >= 0 && cy < gridHeight) {
			final int idx = cx + cy * gridWidth;
			return cellMap[idx];
		}
		return 128;
	}

	private void setCell(int x, int y, int mask, int value) {
		// Writes outside the grid are ignored. The mask is ANDed before the OR: 255 keeps every
		// bit, and -129 clears only the blocked bit.
		final int cx = x + halfGridWidth;
		final int cy = y + halfGridHeight;
		if (cx >= 0 && cx < gridWidth && cy >= 0 && cy < gridHeight) {
			final byte[] cells = cellMap;
			final int idx = cx + cy * gridWidth;
			cells[idx] = (byte) ((cells[idx] & mask) | value);
		}
	}

	public final void fillCells(int x, int y, int w, int h, int mask, int value) {
		// Nothing is clipped here, so the rectangle must lie inside the 64x64 grid. A zero or
		// negative w or h writes nothing.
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

	public final int getFrameAdjusted(int i, int i1, int i2) {
		// Turns cell i1 of tile i's footprint by one quarter turn per step of i2 (0 to 3) and
		// returns its x. getFrameAdjustedAlt returns its y. A span or row count of 0 counts as 1.
		// For example, span 2, x 0 and i2 2 give 1 - 0 - 2 = -1.
		int i3 = frameXs[i][i1];
		byte b1 = frameYs[i][i1];
		if (i2 == 1) {
			i3 = b1;
		} else if (i2 == 2) {
			i3 = 1 - i3 - Math.max(tileSpans[i], 1);
		} else if (i2 == 3) {
			i3 = 1 - Math.max(tileRows[i], 1) - b1;
		}
		return i3;
	}

	public final int getFrameAdjustedAlt(int i, int i1, int i2) {
		byte b1 = frameXs[i][i1];
		int i3 = frameYs[i][i1];
		if (i2 == 1) {
			i3 = b1;
		} else if (i2 == 2) {
			i3 = 1 - i3 - Math.max(tileRows[i], 1);
		} else if (i2 == 3) {
			i3 = 1 - Math.max(tileSpans[i], 1) - b1;
		}
		return i3;
	}

	public final short[] getFrameData(int i) {
		return frameData[i];
	}

	private byte getLayerCode(int i, int i2) {
		return frameMaps[i][i2];
	}

	public final int getFrameCount(int i) {
		return frameXs[i].length;
	}

	public final int getFrameValue(int i, int i2) {
		// Indexes past the end of the list read as 0.
		if (i2 < frameTable[i].length) {
			return frameTable[i][i2];
		}
		return 0;
	}

	public final int getGlyph(int i, int i2) {
		return glyphIds[(i << 2) + i2];
	}

	// pairs of values; falls back to the first entry when out of range
	public final int getPoint(int i, int i1, boolean second) {
		final short[] points = pointData[i];
		int idx = i1 << 1;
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
	public final int getTileKind(int i) {
		return tileKinds[i];
	}

	public final int getTileId(int i) {
		return tileIds[i];
	}

	public final int getDefaultAnimation(int i) {
		return tileOffsets[i];
	}

	public final int getTileTime(int i) {
		return tileTimes[i];
	}

	public final int getTileAnchor(int i) {
		return tileAnchors[i];
	}

	public final int getTileSpan(int i) {
		return tileSpans[i];
	}

	public final int getTileRows(int i) {
		return tileRows[i];
	}

	public final int getTileWidth(int i) {
		return tileWidths[i];
	}

	// action data
	public final int getActionCount() {
		return actionCodes.length;
	}

	public final int iconFor(int i) {
		return actionCodes[i];
	}

	public final int getFlags(int i) {
		return actionTimes[i];
	}

	public final int getBuyPrice(int i) {
		return actionSpeeds[i];
	}

	public final int getSellPrice(int i) {
		return actionDurations[i];
	}

	public final int getCapacity(int i) {
		return actionFlags[i];
	}

	public final int getShopCount() {
		return GameCanvas.maxOf(4096, actionTimes);
	}

	public final int lotIdAt(int i) {
		return GameCanvas.findIndex(i, actionTimes, 4096);
	}

	public final int slotOf(int i) {
		return actionGroups[i];
	}

	public final int getIngredientCount(int i) {
		return groupMembers[i].length;
	}

	public final int getIngredient(int i, int i2) {
		return groupMembers[i][i2];
	}

	public final int lotOf2(int i) {
		return GameCanvas.indexOf(i, actionGroups);
	}

	public final int getActionTimeOf(int i) {
		// Returns the action code, not the action time, of the action that group i points to.
		return actionCodes[actionGroups[i]];
	}

	public final int getPrice(int i) {
		// Returns the first group whose action code equals i, or -1 when there is none.
		for (int i2 = 0; i2 < actionGroups.length; i2++) {
			if (getActionTimeOf(i2) == i) {
				return i2;
			}
		}
		return -1;
	}

	// path tables
	private void loadPathTables() {
		final DataArchive archive = game.getArchive();
		try {
			final DataInputStream in = new DataInputStream(archive.openEntry(27));
			final int count = in.readByte();
			final int[][] frames = new int[count][];
			for (int i = 0; i < count; i++) {
				final int valueCount = in.readByte();
				final int[] values = new int[valueCount];
				for (int j = 0; j < valueCount; j++) {
					values[j] = in.readInt();
				}
				frames[i] = values;
			}
			final int byteCount = in.readByte();
			final byte[][] bytesets = new byte[byteCount][];
			for (int i = 0; i < byteCount; i++) {
				final byte[] bs1 = new byte[in.readByte()];
				in.readFully(bs1);
				bytesets[i] = bs1;
			}
			in.close();
			pathFrames = frames;
			pathBytes = bytesets;
		} catch (IOException ex) {
		}
	}

	// copies two tables in at the first free (0xFF00FF) slot
	private void copyPath(int[] colors, int[] indexes, int id, int count) {
		// A negative table index skips the copy, so a negative entry in the byte tables leaves
		// that part out. Both tables go in at the same start, the first 0xFF00FF slot. The target
		// arrays must still have room for them.
		if (id < 0 || count < 0) {
			return;
		}
		final int[] src1 = pathFrames[id];
		final int[] src2 = pathFrames[count];
		int startAt = -1;
		for (int iter = 0; iter < colors.length; iter++) {
			if (colors[iter] == 16711935) {
				startAt = iter;
				break;
			}
		}
		System.arraycopy(src1, 0, colors, startAt, src1.length);
		System.arraycopy(src2, 0, indexes, startAt, src2.length);
	}

	public final int[] getLayer(int i) {
		return pathFrames[i];
	}

	public final byte[] getFrameBytes(int i) {
		return pathBytes[i];
	}

	public final void placeAt(int i, int[] colors, int[] indexes) {
		final Npc npc = game.getMapData();
		final byte b1 = pathBytes[1][npc.getCounter(i, 3)];
		final byte b2 = pathBytes[2][npc.getCounter(i, 4)];
		final byte b3 = pathBytes[3][npc.getCounter(i, 5)];
		final byte b4 = pathBytes[4][npc.getCounter(i, 6)];
		final byte b5 = pathBytes[5][npc.getCounter(i, 7)];
		final byte b6 = pathBytes[6][npc.getCounter(i, 8)];
		final byte b7 = pathBytes[7][npc.getCounter(i, 9)];
		final byte b8 = pathBytes[0][npc.getCounter(i, 1)];
		final int[] array2 = colors;
		final int[] array3 = indexes;
		// Every slot is marked free first, so each copyPath appends after the previous one and the
		// call order fixes the layout.
		for (int j = 0; j < array2.length; j++) {
			array2[j] = 16711935;
			array3[j] = 16711935;
		}
		copyPath(colors, indexes, 11, b1);
		copyPath(colors, indexes, 34, b2);
		copyPath(colors, indexes, 20, b3);
		copyPath(colors, indexes, 30, b4);
		copyPath(colors, indexes, 31, b5);
		copyPath(colors, indexes, 32, b6);
		copyPath(colors, indexes, 33, b7);
		copyPath(colors, indexes, 5, b8);
	}

	// reset path
	public final void resetPath() {
		pathCount = 0;
	}

	public final void addPathPoint(int x, int y) {
		// pathBuffer holds up to 10 points, and resetPath empties it. findPath with flag 1
		// penalises these cells.
		final int i2 = pathCount << 1;
		pathBuffer[i2] = x;
		pathBuffer[i2 + 1] = y;
		pathCount++;
	}

	// A* search on a 32x32 window centred between start and end
	public final int[] findPath(int startXFixed, int startYFixed, int endXFixed, int endYFixed, int flags) {
		// Returns tile-centre fixed points, two ints per step, from the first step after the start
		// through to the end. The result is empty when either end is blocked or falls outside the
		// window, when no route exists, or when start and end are the same tile.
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
		if (!isOpen(pathStartX, pathStartY) || !isOpen(pathEndX, pathEndY)) {
			return new int[0];
		}
		// The 32x32 window is centred on the midpoint. For example, start 0 and end 10 give offset
		// (10 - 32) >> 1 = -11, so the start sits at 11 and the end at 21. Ends 32 or more tiles
		// apart on one axis cannot both fit.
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
		markVisited(pathStartX - pathOffsetX, pathStartY - pathOffsetY);
		boolean done = false;
		while (!done) {
			int best = -1;
			int bestCost = Integer.MAX_VALUE;
			for (int i = 0; i < openCount; i++) {
				// Cells are packed into a short as x | y << 8.
				final int ox = openList[i] & 255;
				final int oy = openList[i] >> 8 & 255;
				if (bestCost > totalCost[ox][oy]) {
					bestCost = totalCost[ox][oy];
					best = i;
				}
			}
			if (best == -1) {
				return new int[0];
			}
			final int cx = openList[best] & 255;
			final int cy = openList[best] >> 8 & 255;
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
					// markVisited returns false when the cell is already open, since closed cells
					// are filtered above. Such a cell is only re-parented when the route through
					// this cell is cheaper.
					if (markVisited(nx, ny)) {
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
							for (int index3 = 0; index3 < pathCount; index3++) {
								final int at = index3 << 1;
								if (nx + pathOffsetX == pathBuffer[at] && ny + pathOffsetY == pathBuffer[at + 1]) {
									// With flag 1, stepping on a point recorded by addPathPoint
									// adds 250 to the estimate, which steers this path around it.
									penalty = 250;
									break;
								}
							}
						}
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
			closedList[closedCount] = openList[best];
			closedCount++;
			for (int n = best; n < openCount - 1; n++) {
				openList[n] = openList[n + 1];
			}
			openCount--;
			// The search ends when the end cell is taken from the open list, not when it is first
			// reached.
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
		while (curX >= 0 && curY >= 0 && curX < 32 && curY < 32 && (curX != endLX || curY != endLY)
				&& (prevX != curX || prevY != curY) && (parent = parentMap[curX][curY]) != -1) {
			pathNodes[count] = (short) (curX | curY << 8);
			count++;
			prevX = curX;
			prevY = curY;
			curX = parent & 255;
			curY = parent >> 8 & 255;
		}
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
		pathBuffer = new int[20];
	}

	// adds the cell to the open list; false if it was already there
	private boolean markVisited(int x, int y) {
		// This is a linear scan, and the list holds at most 1024 entries.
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
		// Flags 2 and 4 turn on terrain costs from the cell bits. 0x20 costs 5 with flag 2 and 50
		// otherwise, 0x10 costs 10, and other open cells cost 15, the same as with no flag.
		if ((pathFlags & 6) != 0) {
			final int g = getCell(x + pathOffsetX, y + pathOffsetY);
			if ((g & 32) != 0) {
				if ((pathFlags & 2) != 0) {
					return 5;
				}
				return 50;
			}
			if ((g & 16) != 0) {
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
		final int groups = gCost[cx][cy];
		int iter = 0;
		// A move counts as a turn when the grandparent, the parent and this cell lie neither in
		// one column nor in one row. A turn adds 20.
		if ((pathFlags & 8) != 0) {
			final int px = parentMap[cx][cy] & 255;
			final int py = parentMap[cx][cy] >> 8 & 255;
			if ((px != cx || cx != x) && (py != cy || cy != y)) {
				iter = 20;
			}
		}
		gCost[x][y] = groups + getMoveCost(x, y) + iter;
	}

	// total cost
	private void updateTotal(int x, int y) {
		totalCost[x][y] = hCost[x][y] + gCost[x][y];
	}
}
