/*
 * Keeps a fixed pool of 35 actor slots and spawns or despawns actors from level records in the
 * shared buffer, depending on whether each record's bounds overlap the camera view. The nextIndex
 * and prevIndex arrays link each slot into either the active list (from head) or the free list
 * (from freeHead). reset must run first to rebuild the lists and each record's block mask. Each
 * tick, update syncs records with the view, runs every active actor and eases the camera toward
 * its target, and render then draws tiles, group-sorted sprites and the HUD. It also holds
 * rectangle and distance helpers, plus buffer snapshots used by save and restore.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
	public static PlayerController player;
	/**
	 * Number of level records, walked by reset and update.
	 */
	public static int slotCount;
	public static short[] buffer;
	/**
	 * Start of each record in buffer; word 2 holds flags, and words 10 to 13 hold the bounds that
	 * readBounds copies.
	 */
	public static short[] bufferOffsets;
	/**
	 * Slot holding each record, or -1 while the record has no actor.
	 */
	public static short[] spriteIndex;
	/**
	 * Block mask of each record's bounds, built once in reset and ANDed with the view mask as a
	 * cheap test before intersects.
	 */
	public static long[] slotMasks;
	public static int[] nextIndex;
	public static int[] prevIndex;
	public static int head;
	public static int freeHead;
	/**
	 * Separate chain rebuilt by each renderSprites call, so draw order never disturbs the active
	 * list.
	 */
	public static int[] drawNext;
	/**
	 * Next slot to visit; update reads it before an actor runs, so the walk goes on even if that
	 * actor's slot is freed and relinked.
	 */
	public static int drawCursor;
	public static Actor[] sprites;
	public static Random random;
	public static boolean dirty;
	public static boolean ready;
	public static byte frame;
	public static boolean shakeDir;
	public static byte shakeTicks;
	public static byte shakeAmount;
	public static int targetX;
	public static int targetY;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Camera rectangle as left, top, right, bottom, rewritten by every updateCamera call.
	 */
	public static short[] viewRect;
	/**
	 * Per-tick cap on the larger axis of camera movement, before the halving in updateCamera.
	 */
	public static byte maxScroll;
	public static Actor current;
	public static int count;
	/**
	 * Both snapshots hold 2000 shorts, and restore and save copy buffer.length words, so buffer
	 * may not be longer.
	 */
	public static short[] savedBuffer;
	public static short[] backupBuffer;
	public static int savedLevel;
	public static short savedHitPoints;
	// every method does nothing unless these match the stored checksums
	public static int integrityKey18 = 28952;
	public static int integrityKey19 = 34326;

	public SpriteManager(Game game)
	{
	}

	public static final void reset() {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			clearSlots();

			int record;
			for (record = 0; record < slotCount; ++record) {
				spriteIndex[record] = -1;
				readBounds(record, Actor.rectA);
				slotMasks[record] = computeTileMask(Actor.rectA);
			}

			// After clearSlots, freeHead is 0, so the player in sprites[0] takes slot 0 for record
			// 0; update's loop stops before record 0, so the player is never despawned.
			allocate(0, true);
			player.resetState();
			// Snaps the camera to its target without easing, so the first update starts with the
			// view already in place.
			updateCamera(false);
			if (TileMap.followCamera) {
				TileMap.scrollTo(cameraX, cameraY, true);
			}

			update();
			ready = true;
			Game.stageTimer = Game.stageCounter = 0;
			Game.pauseRequested = Game.paused = false;
			frame = 0;
			Game.tickCount = 0;
			System.gc();
		}
	}

	public static final void unload(boolean releaseAll) {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			buffer = null;
			TileMap.clear();
			// releaseAll resets every loaded animation, and loadedMode -1 then marks that nothing
			// is loaded; otherwise only the animations nextMode does not need are reset.
			if (releaseAll) {
				for (int anim = 0; anim < Game.animCount; ++anim) {
					if (Game.anims[anim] != null) {
						Game.anims[anim].reset();
					}
				}

				Game.loadedMode = -1;
			} else {
				releaseDiff(Game.nextMode, Game.loadedMode);
			}

			System.gc();
		}
	}

	// releases the animations used by dropIndex that keepIndex does not use
	public static final void releaseDiff(int keepIndex, int dropIndex) {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			long dropMask = dropIndex == -1 ? 0L : Game.masks[dropIndex];
			long keepMask = Game.masks[keepIndex];
			// Example: dropMask 1011 and keepMask 0010 give 1001, so animations 0 and 3 are reset;
			// a dropIndex of -1 releases nothing.
			long toRelease = dropMask & ~keepMask;

			// Each cleared bit brings toRelease nearer zero, which ends the loop early.
			for (int anim = 0; anim < Game.animCount && toRelease != 0L; ++anim) {
				if ((toRelease & 1L << anim) != 0L) {
					Game.anims[anim].reset();
					toRelease &= ~(1L << anim);
					System.out.println(new StringBuffer().append("release animation ID=").append(anim).toString());
				}
			}

		}
	}

	public static final void update() {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			long viewMask = computeTileMask(viewRect);

			int record;
			int visible;
			Actor actor;
			for (record = slotCount - 1; record > 0; record--) {
				/**
				 * A record counts as visible when flag bit 4 in its word 2 is set, or when its
				 * block mask shares a bit with the view and its bounds really intersect viewRect.
				 */
				visible = (buffer[2 + bufferOffsets[record]] & 4) != 4 && ((slotMasks[record] & viewMask) == 0L || !intersects(viewRect, readBounds(record, Actor.rectA))) ? 0 : 1;
				short slot = spriteIndex[record];
				/**
				 * allocate returns null when the pool is full or initFromRecord refuses; the
				 * record then stays unspawned and is tried again next tick.
				 */
				if (visible != 0 && slot < 0 && (actor = allocate(record, false)) != null) {
					actor.resetState();
				}

				/**
				 * free returns null when tryDeactivate refuses, and the actor then stays active.
				 */
				if (visible == 0 && slot >= 0 && (actor = free(slot)) != null) {
					actor.clearPlayerRefs();
				}
			}

			record = head;

			while (record >= 0) {
				drawCursor = nextIndex[record];
				(actor = sprites[record]).advanceFrame();
				// Any actor whose kind has flag 4 becomes current; if several do, the one reached
				// last in the walk wins.
				if ((Game.kindFlags[actor.kind] & 4) != 0) {
					setCurrent(actor);
				}

				actor.updateBehavior();
				record = drawCursor;
			}

			// The camera is eased only after every actor has run, and the shake offset is added
			// after easing.
			updateCamera(true);
			updateShake();
			if (TileMap.followCamera) {
				TileMap.scrollTo(cameraX, cameraY, false);
			}

		}
	}

	public final void render(Graphics graphics) {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			TileMap.drawTiles(graphics, cameraX, cameraY);
			renderSprites(graphics);
			graphics.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
			graphics.setColor(16777215);
			renderHud(graphics);
		}
	}

	public final void renderHud(Graphics graphics) {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			graphics.setClip(0, 0, TileMap.viewWidth, TileMap.viewHeight);
			byte hudAnim = Game.kindAnim[44];

			int drawX = 0;
			int drawY = 0;
			// The HUD animation's sequence 15 or 14 is drawn depending on hasTargets, and the
			// level selects a sequence counted up from 0.
			if (PlayerController.hasTargets) {
				Game.anims[hudAnim].draw(graphics, 15, 0, 120, 160, false);
			} else {
				Game.anims[hudAnim].draw(graphics, 14, 0, 120, 160, false);
			}

			Game.anims[hudAnim].draw(graphics, 0 + PlayerController.level, 0, 120, 160, false);
			// At full heat, sequence 13 plays one frame per call and wraps using its frameCounts
			// entry; below full heat, a still sequence 6 plus heat is drawn.
			if (PlayerController.heat == PlayerController.heatMax) {
				Game.anims[hudAnim].draw(graphics, 13, frame++, 120, 160, false);
				if (frame >= Game.anims[hudAnim].frameCounts[13]) {
					frame = 0;
				}
			} else {
				Game.anims[hudAnim].draw(graphics, 6 + PlayerController.heat, 0, 120, 160, false);
			}

			// The clip width is half the hit points, so only that much of images[1] shows as a
			// bar; for example, 100 hit points reveal 50 pixels.
			graphics.setClip(37, 6, player.hitPoints / 2, 8);
			graphics.drawImage(Game.images[1], 37, 6, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void updateShake() {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			if (shakeTicks > 0) {
				// Alternates the offset up and down by shakeAmount each tick until shakeTicks runs
				// out.
				cameraY += shakeDir ? shakeAmount : -shakeAmount;
				shakeDir = !shakeDir;
				--shakeTicks;
			}

		}
	}

	public final void renderSprites(Graphics graphics) {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			// insertion sort of the visible sprites by group into the drawNext chain
			int sortedHead = -1;

			for (int slot = head; slot >= 0; slot = nextIndex[slot]) {
				int group;
				if ((group = sprites[slot].group) >= 0 && sprites[slot].hasFlag(-2147483640)) {
					int after = sortedHead;
					int before;
					// Stops at the first entry whose group is not smaller, so lower groups are
					// drawn first and appear underneath; among equal groups, a later-walked slot
					// goes in front of earlier ones. Sprites with a negative group, or without the
					// tested flag, are skipped.
					for (before = -1; after >= 0 && sprites[after].group < group; after = drawNext[after]) {
						before = after;
					}

					if (before < 0) {
						sortedHead = slot;
					} else {
						drawNext[before] = slot;
					}

					drawNext[slot] = after;
				}
			}

			drawCursor = sortedHead;

			while (drawCursor >= 0) {
				sprites[drawCursor].draw(graphics);
				drawCursor = drawNext[drawCursor];
			}
		}
	}

	public static final void updateCamera(boolean smooth) {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			int left;
			// Places the target 120 pixels right of and 160 below the camera's top-left corner,
			// then clamps to the range 0 to pixelWidth minus viewWidth minus 1; for example, with
			// pixelWidth 480, viewWidth 240 and targetX 400, left 280 becomes 239.
			if ((left = targetX - 120) < 0) {
				left = 0;
			}

			if (left >= TileMap.pixelWidth - TileMap.viewWidth) {
				left = TileMap.pixelWidth - TileMap.viewWidth - 1;
			}

			int top;
			if ((top = targetY - 160) < 0) {
				top = 0;
			}

			if (top >= TileMap.pixelHeight - TileMap.viewHeight) {
				top = TileMap.pixelHeight - TileMap.viewHeight - 1;
			}

			if (smooth) {
				int deltaX = left - cameraX;
				int deltaY = top - cameraY;
				int absX = (deltaX >= 0) ? deltaX : -deltaX;
				int absY = (deltaY >= 0) ? deltaY : -deltaY;
				int step;
				int slope;
				// limit the larger axis to maxScroll and scale the other one along
				if (absX > absY) {
					if (absX > (step = maxScroll)) {
						// The slope is in 8.8 fixed point; for example, a delta of (100, 50) with
						// maxScroll 40 gives slope 128, which becomes (40, 20) and then a move of
						// (20, 10) after halving.
						slope = (deltaY << 8) / deltaX;
						step = (deltaX > 0) ? step : -step;
						deltaX = step;
						deltaY = (step * slope) >> 8;
					}
				} else if (absY > (step = maxScroll)) {
					slope = (deltaX << 8) / deltaY;
					step = (deltaY > 0) ? step : -step;
					deltaY = step;
					deltaX = (step * slope) >> 8;
				}

				// Halving means each tick covers half the capped distance; a remaining delta of 1
				// or -1 halves to 0, so the camera may rest one pixel short.
				cameraX += deltaX / 2;
				cameraY += deltaY / 2;
			} else {
				cameraX = left;
				cameraY = top;
				// The target is moved to the clamped centre, so the next smooth call starts with
				// no drift.
				targetX = left + 120;
				targetY = top + 160;
			}

			viewRect[0] = (short) cameraX;
			viewRect[1] = (short) cameraY;
			viewRect[2] = (short) (cameraX + TileMap.viewWidth);
			viewRect[3] = (short) (cameraY + TileMap.viewHeight);
		}
	}

	public static final void setCameraTarget(int x, int y) {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			targetX = x;
			targetY = y;
		}
	}

	public static final void setCurrent(Actor actor) {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			current = actor;
		}
	}

	public static final int moveCurrent(int step) {
		if (integrityKey18 != Checksums.sums[18]) {
			return 0;
		} else {
			current.copyBox(1, Actor.rectC);
			Actor.computeSlide(null, Actor.rectC, true);
			if (Actor.slideX != 0) {
				current.posX += Actor.slideX;
				// Clearing the low 8 bits rounds the position down to a multiple of 256 after each
				// slide.
				current.posX &= -256;
			}

			if (Actor.slideY != 0) {
				current.posY += Actor.slideY;
				current.posY &= -256;
			}

			// The box is re-read because the slide may have moved posX and posY.
			current.copyBox(1, Actor.rectC);
			Actor.computeSlideTiles(Actor.rectC, current.getFacing(), 0);
			return 0;
		}
	}

	public static final void clearSlots() {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			count = 0;

			int slot;
			// All 35 slots are chained as free in order 0 to 34, and the active list is emptied.
			for (slot = 0; slot < 35; ++slot) {
				nextIndex[slot] = (short) (slot + 1);
				prevIndex[slot] = (short) (slot - 1);
				sprites[slot].slotIndex = -1;
			}

			prevIndex[0] = -1;
			nextIndex[34] = -1;
			head = -1;
			freeHead = 0;
		}
	}

	/**
	 * On success, the free head moves to the front of the active list, so the newest actor is
	 * walked first; if initFromRecord fails, both lists stay unchanged. A negative record spawns
	 * an actor with no record binding.
	 */
	public static final Actor allocate(int record, boolean isPlayer) {
		if (integrityKey19 != Checksums.sums[19]) {
			return null;
		} else {
			short slot;
			if ((slot = (short) freeHead) < 0) {
				return null;
			} else if (sprites[slot].initFromRecord(slot, record, isPlayer)) {
				if (record >= 0) {
					spriteIndex[record] = slot;
				}

				// move the slot from the free list to the head of the active list
				freeHead = nextIndex[slot];
				if (freeHead >= 0) {
					prevIndex[freeHead] = -1;
				}

				nextIndex[slot] = head;
				if (head >= 0) {
					prevIndex[head] = slot;
				}

				head = slot;
				++count;
				return sprites[slot];
			} else {
				return null;
			}
		}
	}

	/**
	 * The slot must be active, since a prevIndex below 0 is taken to mean the slot is head. It is
	 * pushed onto the front of the free list, so the next allocate reuses it.
	 */
	public static final Actor free(int slot) {
		if (integrityKey19 != Checksums.sums[19]) {
			return null;
		} else {
			int record = sprites[slot].recordIndex;
			if (sprites[slot].tryDeactivate()) {
				if (record >= 0) {
					spriteIndex[record] = -1;
				}

				if (prevIndex[slot] >= 0) {
					nextIndex[prevIndex[slot]] = nextIndex[slot];
				} else {
					head = nextIndex[slot];
				}

				if (nextIndex[slot] >= 0) {
					prevIndex[nextIndex[slot]] = prevIndex[slot];
				}

				prevIndex[slot] = -1;
				nextIndex[slot] = freeHead;
				if (freeHead >= 0) {
					prevIndex[freeHead] = (short) slot;
				}

				freeHead = (short) slot;
				--count;
				return sprites[slot];
			} else {
				return null;
			}
		}
	}

	/**
	 * Spawns the record on demand; returns null only when that spawn fails.
	 */
	public static final Actor getSprite(int record) {
		if (integrityKey19 != Checksums.sums[19]) {
			return null;
		} else {
			if (spriteIndex[record] < 0) {
				Actor actor;
				if ((actor = allocate(record, false)) == null) {
					return null;
				}

				actor.resetState();
			}

			return sprites[spriteIndex[record]];
		}
	}

	public static final short[] readBounds(int record, short[] out) {
		if (integrityKey18 != Checksums.sums[18]) {
			return null;
		} else {
			System.arraycopy(buffer, bufferOffsets[record] + 10, out, 0, 4);
			return out;
		}
	}

	// one bit per 256-pixel block covered by the rectangle
	public static final long computeTileMask(short[] rect) {
		if (integrityKey19 != Checksums.sums[19]) {
			return 0L;
		} else {
			long mask = 0L;
			int lastColumn = TileMap.pixelWidth - 1 >> 8;
			int lastRow = TileMap.pixelHeight - 1 >> 8;
			int right;
			if ((right = rect[2] >> 8) > lastColumn) {
				right = lastColumn;
			}

			int bottom;
			if ((bottom = rect[3] >> 8) > lastRow) {
				bottom = lastRow;
			}

			int row;
			if ((row = rect[1] >> 8) < 0) {
				row = 0;
			}

			int left;
			if ((left = rect[0] >> 8) < 0) {
				left = 0;
			}

			// now the number of blocks per row
			lastColumn += 1;
			long rowBit = 1L << row * lastColumn;

			while (row <= bottom) {
				for (int column = left; column <= right; ++column) {
					mask |= rowBit << column;
				}

				rowBit <<= lastColumn;
				++row;
			}

			return mask;
		}
	}

	public static final boolean contains(short[] rect, int x, int y) {
		if (integrityKey18 != Checksums.sums[18]) {
			return false;
		} else {
			// Edges count as inside.
			if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static final void union(short[] rect, short[] other) {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			// Grows rect in place to cover other.
			rect[0] = (short) (rect[0] < other[0] ? rect[0] : other[0]);
			rect[1] = (short) (rect[1] < other[1] ? rect[1] : other[1]);
			rect[2] = (short) (rect[2] > other[2] ? rect[2] : other[2]);
			rect[3] = (short) (rect[3] > other[3] ? rect[3] : other[3]);
		}
	}

	// integer approximation of the euclidean length of (dx, dy)
	public static final int approxDistance(int dx, int dy) {
		if (integrityKey18 != Checksums.sums[18]) {
			return 0;
		} else {
			int absX = dx >= 0 ? dx : -dx;
			int absY = dy >= 0 ? dy : -dy;
			int smaller = absX > absY ? absY : absX;
			// For (100, 0) this gives exactly 100; for (100, 100) it gives 200 - 50 - 25 + 12 =
			// 137, against a true length of about 141.
			return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
		}
	}

	public static final boolean intersects(short[] first, short[] second) {
		if (integrityKey19 != Checksums.sums[19]) {
			return false;
		} else {
			// Touching edges do not count, and a rect whose left equals its right never intersects
			// anything.
			if (first[0] != first[2] && second[0] != second[2] && first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1]) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static final void translate(short[] rect, int dx, int dy) {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			rect[0] = (short) (rect[0] + dx);
			rect[2] = (short) (rect[2] + dx);
			rect[1] = (short) (rect[1] + dy);
			rect[3] = (short) (rect[3] + dy);
		}
	}

	// steps along the line in fixed point and fails on a tile of type 10
	public static final boolean isLineClear(int x0, int y0, int x1, int y1) {
		if (integrityKey18 != Checksums.sums[18]) {
			return false;
		} else {
			int dx = x1 - x0;
			int dy = y1 - y0;
			int steps;
			// Uses twice the larger tile span, with a minimum of 1; for example, dx 64 with
			// tileWidth 16 gives 8 steps of 2048, which is 8 pixels. The start point is not
			// sampled, but the end point is.
			if ((steps = Math.max(Math.abs(dx / TileMap.tileWidth), Math.abs(dy / TileMap.tileHeight)) << 1) < 1) {
				steps = 1;
			}

			int stepX = (dx << 8) / steps;
			int stepY = (dy << 8) / steps;
			int pointX = x0 << 8;
			int pointY = y0 << 8;

			for (int step = 0; step < steps; ++step) {
				pointX += stepX;
				pointY += stepY;
				if (10 == TileMap.tileAt((pointX >> 8) / TileMap.tileWidth, (pointY >> 8) / TileMap.tileHeight)) {
					return false;
				}
			}

			return true;
		}
	}

	public static final void restore(int mode) {
		if (integrityKey18 != Checksums.sums[18]) {
			return;
		} else {
			clearSlots();
			// Mode 0 reloads the saved snapshot along with the player's hit points and level; any
			// other mode loads the backup and then saves it as the new snapshot.
			if (mode == 0) {
				System.arraycopy(savedBuffer, 0, buffer, 0, buffer.length);
				player.hitPoints = savedHitPoints;
				PlayerController.level = savedLevel;
			} else {
				System.arraycopy(backupBuffer, 0, buffer, 0, buffer.length);
				save();
			}

		}
	}

	public static final void save() {
		if (integrityKey19 != Checksums.sums[19]) {
			return;
		} else {
			savedHitPoints = player.hitPoints;
			savedLevel = PlayerController.level;
			int slot = head;

			while (slot >= 0) {
				// Each active actor's flags and property are adjusted before the buffer is copied.
				sprites[slot].clearFlag(-2147483646);
				sprites[slot].setProp((short) 16386, sprites[slot].stateFlags & 805310463);
				slot = nextIndex[slot];
			}

			System.arraycopy(buffer, 0, savedBuffer, 0, buffer.length);
		}
	}

	static {
		random = new Random();
		ready = true;
		sprites = new Actor[35];
		nextIndex = new int[35];
		prevIndex = new int[35];
		drawNext = new int[35];
		// Slot 0 always holds the player controller, and slots 1 to 34 hold plain actors.
		sprites[0] = player = new PlayerController();

		int slot;
		for (slot = 1; slot < 35; ++slot) {
			sprites[slot] = new Actor();
			sprites[slot].slotIndex = slot;
		}

		targetX = 120;
		targetY = 160;
		viewRect = new short[4];
		maxScroll = 40;
		savedBuffer = new short[2000];
		backupBuffer = new short[2000];
	}
}
