/*
 * Loads keyframed sprite animations from binary files and draws them on a 50 ms tick. load reads
 * each file once, under a reference count, into a set keyed by clip name and a group array that
 * its clips share; find and drawByName look clips up by set and clip name, and release drops the
 * set when the count reaches zero. draw turns elapsed time into a tick. Then for each part it
 * checks a visibility bit, interpolates the part's x and y keys, and draws one of three things: a
 * sprite frame, a part borrowed from another clip in the group, or a whole nested clip. Key
 * searches cache their place inside data, so resetTo must clear those bytes whenever time
 * restarts.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Animation {

	/**
	 * Index of the last tick; the clip spans count * 50 ms.
	 */
	private short count;
	/**
	 * Part records and their key tables; bytes 3 and 4 of each record are rewritten during drawing
	 * as key-search caches.
	 */
	private byte[] data;
	/**
	 * Start of each part's record in data.
	 */
	private short[] offsets;
	/**
	 * Visibility bits, one row of bytes per part.
	 */
	private byte[] flags;
	/**
	 * Two entries per part, usually the data offsets of its x and y key tables.
	 */
	private short[] pairs;
	/**
	 * Set when keys are stored as 16-bit values instead of single bytes.
	 */
	private boolean wideKeys;
	/**
	 * Part whose keys move the whole clip; negative means none.
	 */
	private short frameIndex = -1;
	/**
	 * Start time in ms; -1 means the next draw adopts its own time as the start.
	 */
	private int startTime;
	/**
	 * Every clip loaded from the same file shares this array; type 5 parts index into it.
	 */
	private Animation[] group;
	private Frame sprite;

	/**
	 * Clip tables by file path, clip arrays by file path, and load counts by file path.
	 */
	private static Hashtable sets = new Hashtable(10);
	private static Hashtable groups = new Hashtable(10);
	private static Hashtable refCounts = new Hashtable(10);

	static {
		new Hashtable(5);
	}

	public static void reset(Animation anim) {
		// With -1, the next draw takes its own t as the start.
		resetTo(anim, -1);
	}

	/**
	 * Clears the cached x and y key-search positions of every part and sets startTime to t,
	 * truncated to int. Without the clearing, interpolate could begin past the key that an earlier
	 * tick needs.
	 */
	private static void resetTo(Animation anim, long t) {
		int start = (int) t;
		final int partCount = anim.offsets.length;
		for (int i = 0; i < partCount; i++) {
			final short offset = anim.offsets[i];
			anim.data[offset + 3] = 0;
			anim.data[offset + 4] = 0;

			anim.startTime = start;
		}
	}

	public static void seekByName(String name, String animName, long t) {
		// Both names must be loaded, since a missing set or clip ends in a NullPointerException.
		Hashtable set = (Hashtable) sets.get(name);
		final Animation anim = (Animation) set.get(animName);
		resetTo(anim, t);
	}

	public static void resetByName(String name, String animName) {
		Hashtable set = (Hashtable) sets.get(name);
		final Animation anim = (Animation) set.get(animName);
		resetTo(anim, -1);
	}

	private static void seekGroup(String name, long t) {
		Animation[] les = (Animation[]) groups.get(name);

		// Restarts every clip of a loaded group at t.
		for (int i = 0; i < les.length; i++) {
			resetTo(les[i], t);
		}
	}

	/**
	 * Проигрывает анимацию.
	 * @param g графический контекст
	 * @param anim анимация
	 * @param flipHorizontally отзеркалить по горизонтали
	 * @param x X-координата
	 * @param y Y-координата
	 * @param t текущее время
	 * @param startTimeCustom произвольное время старта в мс или отрицательное, если не важно
	 * @param loopAnim зациклить анимацию
	 * @param manual ручная отрисовка со смещением по времени внутри такта
	 * @return дошел ли до конца анимации
	 */
	public static boolean draw(Graphics g, Animation anim, boolean flipHorizontally, int x, int y,
			                   long t, long startTimeCustom, boolean loopAnim, boolean manual) {
		boolean end = false;
		if (flipHorizontally && manual) {
			flipHorizontally = false;
		}
		//Смещение по анимации для первого возможного её запуска
		int start = (startTimeCustom < 0) ? anim.startTime : (int) startTimeCustom;
		// An unstarted clip adopts t as its start, but a custom start still wins for this call.
		if (anim.startTime < 0) {
			anim.startTime = (int) t;
			if (startTimeCustom < 0) start = anim.startTime;
		}
		// diff is the tick number. For example, 1234 ms elapsed gives diff 24, with shift 34 in
		// manual mode.
		int diff = ((int) t - start) / 50;
		//Смещение внутри текущего такта
		int shift = (manual) ? ((int) t - start) % 50 : 0;
		short ms = anim.count;

		// With count 20 and 1100 ms elapsed, diff is 22. A looping clip wraps it to 22 % 21 = 1;
		// otherwise it is held at 20 and end is set.
		if ((int) t - start > anim.count * 50) {
			if (loopAnim) {
				diff %= (ms + 1);
			} else {
				diff = ms;
				end = true;
			}
		}

		int dxAll = 0;
		int dyAll = 0;
		//Общее смещение анимации по ключам части frameIndex
		if (anim.frameIndex >= 0) {
			final short offset = anim.offsets[anim.frameIndex];
			final int pair = anim.frameIndex + anim.frameIndex;
			final short index0 = anim.pairs[pair];
			final short index1 = anim.pairs[pair + 1];
			// The cache byte at offset + 3 belongs to the x keys and the one at offset + 4 to the
			// y keys.
			dxAll = interpolate(anim.data, offset + 3, index0, diff, shift, anim.wideKeys);
			dyAll = interpolate(anim.data, offset + 4, index1, diff, shift, anim.wideKeys);
		}
		// The offset moves the anchor the opposite way to parts, which are placed at x minus their
		// own x when mirrored.
		if (flipHorizontally) x += dxAll;
		else x -= dxAll;

		y -= dyAll;
		final int partCount = anim.offsets.length;

		for (int j = 0; j < partCount; j++) {
			// ms is reset per part because a borrowed part replaces it with the source clip's
			// length.
			ms = anim.count;
			int i = j;
			short offset = anim.offsets[j];
			byte[] data = anim.data;
			short[] pairs = anim.pairs;
			byte[] flags = anim.flags;
			Animation anim_;

			boolean wideKeys;
			// Byte 0 of a record is its type: 1 draws a sprite frame, 3 a nested clip by name, and
			// 5 a part of another clip in the group; any other type is skipped.
			final byte type = anim.data[offset];
			switch (type) {
			case 1:
			case 3:
				anim_ = null;
				wideKeys = anim.wideKeys;
				break;
			case 5:
				//Часть берется из другой анимации той же группы.
				int id = i + i;
				// For type 5, the two pairs entries point at data bytes holding the source clip's
				// index in group and the part's index in that clip. From here on, keys, flags and
				// length come from the source clip.
				final short id0 = pairs[id];
				final short id1 = pairs[id + 1];
				i = data[id1];
				byte clipId = data[id0];
				anim_ = anim.group[clipId];
				wideKeys = anim_.wideKeys;
				offset = anim_.offsets[i];
				data = anim_.data;
				pairs = anim_.pairs;
				flags = anim_.flags;
				ms = anim_.count;
				break;
			default:
				continue;
			}

			//Флаги видимости: по биту на такт, старший бит первый.
			// Before the clip's start, such as a nested clip still in its delay, no part shows.
			boolean visible;
			// Each part has ((ms + 1) >> 3) + 1 flag bytes. With ms 20 that is 3 bytes, so part 2
			// at tick 10 reads byte 2 * 3 + 1 = 7 with mask 0x80 >> 2 = 0x20.
			if (diff >= 0 && diff <= ms) {
				int bit = diff % 8;
				int mask = bit >= 0 ? 0x80 >> bit : bit;
				visible = (flags[(((ms + 1) >> 3) + 1) * i + (diff >> 3)] & mask) != 0;
			} else {
				visible = false;
			}

			if (!visible) {
				continue;
			}

			final int index = i + i;
			final short index0 = pairs[index];
			final short index1 = pairs[index + 1];
			// Key values are offsets from the anchor; mirroring reflects x around it.
			int clipX = interpolate(data, offset + 3, index0, diff, shift, wideKeys);
			int clipY = interpolate(data, offset + 4, index1, diff, shift, wideKeys);

			clipY += y;

			if (flipHorizontally) {
				clipX = x - clipX;
			} else {
				clipX += x;
			}

			int frame;
			if (anim_ == null) {
				// Bytes 1 and 2 hold the frame number, big-endian. A borrowed part takes this
				// number from this clip's own record, while its keys and sprite come from the
				// source clip.
				frame = ((data[offset + 1] & 0xff) << 8) | (data[offset + 1 + 1] & 0xff);
			} else {
				final short ownOffset = anim.offsets[j];
				frame = ((anim.data[ownOffset + 1] & 0xff) << 8) | (anim.data[ownOffset + 1 + 1] & 0xff);
			}

			switch (type) {
			case 1:
				if (flipHorizontally) {
					// When mirrored, clipX is the frame's right edge, so the width is subtracted
					// to get its left edge.
					clipX -= anim.sprite.regions[frame].width;
				}

				Assets.drawFrame(g, anim.sprite, frame, flipHorizontally, clipX, clipY);
				break;
			case 3: // вложенная анимация по имени
			{
				// Bytes 5 and 6 give the nested clip's delay in ticks. It is passed as the nested
				// start, against a time of diff * 50 + shift. For example, delay 4 with 300 ms
				// elapsed puts the nested clip at tick (300 - 200) / 50 = 2.
				int hi = (data[offset + 5] & 0xff) << 8;
				int lo = (data[offset + 5 + 1] & 0xff);
				int delay = hi | lo;
				delay *= 50;
				// Two length-prefixed strings follow: the set that holds the nested clip, then the
				// clip's name.
				int offset3 = offset + 7;
				int n = offset3 + data[offset3] + 1;
				String setName = new String(data, offset3 + 1, data[offset3]);
				String text = new String(data, n + 1, data[n]);
				drawByName(g, text, setName, flipHorizontally, clipX, clipY, diff * 50 + shift, delay, true, false);
				break;
			}
			case 5:
				Assets.drawFrame(g, anim_.sprite, frame, flipHorizontally, clipX, clipY);
				break;
			}
		}
		return end;
	}

	/**
	 * Интерполирует значение ключей для такта diff; ключи 16-битные, если wideKeys.
	 */
	private static int interpolate(byte[] data, int pos, int offset,
			int diff, int tween, boolean wideKeys) {
		// Keys are (frame, value) pairs, 1 byte each or 2 bytes each when wideKeys. data[offset]
		// holds the key count.
		final int mul = wideKeys ? 2 : 1;
		// prev keeps the frame of the last key at or before diff, and next the frame of the first
		// key after it.
		int prev = 0;
		int next = 0;
		int prevId = -1;
		int nextId = -1;
		int index = offset + 1;
		// With more than 15 keys, the byte at pos caches the index of the key used last, so the
		// search can skip ahead.
		final int count = data[offset];
		byte count_ = (byte) count;
		final int len = index + (wideKeys ? (data[offset] << 1) * mul : (data[offset] << 1));
		int i;
		if (count_ > 0xf) {
			int forward = data[pos] << 1;
			if (wideKeys) {
				forward *= mul;
			}
			i = index + forward;
			int newDiff;
			if (wideKeys) {
				newDiff = (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
			} else {
				newDiff = data[i];
			}
			// The cached key is trusted only if it is not after diff; otherwise, as after a loop
			// back, the search starts from the first key.
			if (newDiff > diff) {
				i = index;
			}
		} else {
			i = index;
		}
		final int mul2 = mul << 1;
		if (wideKeys) {
			for (; i < len; i += mul2) {
				final int newDiff = (data[i] & 0xff) << 8 | data[i + 1] & 0xff;
				if (newDiff > diff) {
					nextId = i;
					next = newDiff;
					break;
				} else {
					prevId = i;
					prev = newDiff;
				}
			}
		} else {
			for (; i < len; i += mul2) {
				if (data[i] > diff) {
					nextId = i;
					next = data[i];
					break;
				} else {
					prevId = i;
				}
			}
		}

		// With no keys the value is 0; past the last key the last value holds, and before the
		// first key the first value holds.
		if (prevId == -1 && nextId == -1) return 0;

		int val = 0;
		if (prevId != -1 && nextId == -1) {
			if (wideKeys) {
				val = Assets.readShortAt(data, prevId + 2);
			} else {
				val = data[prevId + 1];
			}
			i = prevId;
		} else if (prevId == -1 && nextId != -1) {
			if (wideKeys) {
				val = Assets.readShortAt(data, nextId + 2);
			} else {
				val = data[nextId + 1];
			}
			i = nextId;
		} else {
			short prev_ = 0;
			short next_ = 0;
			if (wideKeys) {
				prev_ = Assets.readShortAt(data, prevId + 2);
				next_ = Assets.readShortAt(data, nextId + 2);
			} else {
				// In narrow mode the loop did not record prev's frame, so it is read here.
				prev = data[prevId];
				prev_ = data[prevId + 1];
				next_ = data[nextId + 1];
			}
			// The interpolation works in ms and thousandths. For example, keys (2, 10) and (6, 30)
			// at tick 4 give prev 100, next 300, intD 200, step 500, valD 20000 and a result of
			// 20. Adding ±500 before dividing rounds half away from zero.
			prev *= 50;
			next *= 50;
			int intD = diff * 50 + tween;
			final int step = ((intD - prev) * 1000) / (next - prev);
			final int valD = (next_ - prev_) * step + prev_ * 1000;
			val = (valD + (valD >= 0 ? 500 : -500)) / 1000;
			i = prevId;
		}
		if (count_ > 0xf) {
			final int forward = i - index;
			final int div = mul << 1;
			// The key number is stored, not a byte position, so the next call can resume its
			// search there.
			data[pos] = (byte) (forward / div);
		}
		return val;
	}

	public static Animation find(String name, String animName) {
		Animation anim = null;
		// Returns null when the set or the clip is not loaded.
		Hashtable set = (Hashtable) sets.get(name);
		if (set != null) {
			anim = (Animation) set.get(animName);
		}
		return anim;
	}

	public static boolean drawByName(Graphics g, String name, String setName, boolean flipHorizontally, int x, int y,
			                         long t, long startTimeCustom, boolean loopAnim, boolean manual) {
		// The set must be loaded, since a missing set ends in a NullPointerException.
		Hashtable set = (Hashtable) sets.get(setName);
		final Animation anim = (Animation) set.get(name);

		return draw(g, anim, flipHorizontally, x, y, t, startTimeCustom, loopAnim, false);
	}

	public static void load(String path) {
		// Only the first load of a path reads the file; later loads just raise the count, which is
		// kept as a Byte and read back unsigned.
		int refs = refCount(path);
		refs++;

		if (refs - 1 == 0) {
			DataInputStream stream = Assets.openStream(path);
			try {
				// The leading length is read and ignored.
				Assets.readLength(stream);

				int size = 0;
				Hashtable set = (Hashtable) sets.get(path);
				if (set == null) {
					set = new Hashtable(30);
				}

				String objFileName = null, spriteName = null;
				objFileName = Assets.readString(stream);
				spriteName = Assets.readString(stream);
				// The sprite is named by pack file and image; the pack is loaded on demand if the
				// frame is not found.
				Frame sprite = Assets.findFrame(objFileName, spriteName);

				if (sprite == null) {
					Assets.loadPack(objFileName);
					sprite = Assets.findFrame(objFileName, spriteName);
				}

				Assets.loadSheet(objFileName, spriteName);

				// The clip count is one unsigned byte, from 0 to 255.
				size = stream.readByte();
				if (size < 0) {
					size += 256;
				}

				Animation[] les = new Animation[size];

				for (int i = 0; i < size; i++) {
					les[i] = new Animation();
					Animation anim = les[i];
					// Every clip shares the same group array and sprite, which lets release free
					// the sprite through the first clip.
					anim.group = les;

					anim.sprite = sprite;

					final String name = Assets.readString(stream);
					set.put(name, anim);

					anim.count = Assets.readShort(stream);
					anim.frameIndex = (short) stream.readByte();
					anim.wideKeys = stream.readByte() != 0;

					final int dataSize = Assets.readLength(stream);
					anim.data = new byte[dataSize];
					int pos = 0;
					// read may return fewer bytes than asked for, so it repeats until the buffer
					// is full.
					while (pos != dataSize) {
						pos += stream.read(anim.data, pos, dataSize - pos);
					}

					final int offsetsSize = Assets.readLength(stream);
					anim.offsets = new short[offsetsSize];
					for (int j = 0; j < offsetsSize; j++) {
						anim.offsets[j] = Assets.readShort(stream);
					}

					final int flagsSize = Assets.readLength(stream);
					anim.flags = new byte[flagsSize];
					pos = 0;
					while (pos != flagsSize) {
						pos += stream.read(anim.flags, pos, flagsSize - pos);
					}

					final int pairsSize = Assets.readLength(stream);
					anim.pairs = new short[pairsSize];
					for (int j = 0; j < pairsSize; j++) {
						anim.pairs[j] = Assets.readShort(stream);
					}
				}

				groups.put(path, les);
				sets.put(path, set);

				// New clips start unstarted, with cleared search caches.
				seekGroup(path, -1);
			} catch (Exception e) {
				// A set that fails to load is not counted, so the next load tries it again.
				refs = 0;
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// After a failed read refs is 0, so the path counts as not loaded.
		refCounts.put(path, new Byte((byte) refs));
	}

	public static void release(String set) {
		int refs = refCount(set);

		// Only a positive count is decremented. At zero the shared sprite is released and both
		// tables drop the path; an unknown path stores 0.
		if (refs > 0 && --refs == 0) {
			Animation[] les = (Animation[]) groups.get(set);

			if (les.length != 0) {
				Animation anim = les[0];
				Assets.release(anim.sprite);
			}
			sets.remove(set);
			groups.remove(set);
		}
		refCounts.put(set, new Byte((byte) refs));
	}

	private static int refCount(String set) {
		// A path never loaded counts as 0.
		int refs = 0;
		Byte rc = (Byte) refCounts.get(set);

		if (rc != null) {
			refs = Assets.toUnsigned(rc.byteValue());
		}
		return refs;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getLength() {
		// Length in ms, at 50 ms per tick.
		return count * 50;
	}

}
