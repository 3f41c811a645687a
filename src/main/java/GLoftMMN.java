/*
 * Runs the MIDlet lifecycle and holds the static sound and resource-pack helpers the game calls.
 * Sounds are cached as raw bytes in slots, and play requests are queued per player as action codes
 * that mm_execute_actions later carries out on the single MMAPI Player. Packs are whole resources,
 * loaded and decompressed into memory, then read through one shared stream whose position is
 * tracked in offset, using an offset table read by openPack. openPack must run before sys_pos,
 * readData or the array readers, and the pack holding sounds must be open when loadSound is called
 * after init. Text packs, random numbers and an integer square root round it out.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GLoftMMN extends MIDlet
{
    static GLoftMMN instance;
    
    static Game game = null;
    static Display display = null;
    // Off-screen buffer that the game clears to free memory before big loads.
    static Image bufferImage;
    static Graphics bufferGraphics;

    /**
     * Master volume percentage; streamSeq_allocate sets it to 100 and player_start multiplies each
     * player's own volume by it.
     */
    static int volume;
    /**
     * Number of sound cache slots, which is the length of soundData and soundTypes.
     */
    static int maxStreams;

	/**
	 * Raw sound bytes per slot; soundTypes holds each slot's entry type byte, used as an index
	 * into MIME_TYPES.
	 */
	private static byte[][] soundData;
	private static int[] soundTypes;
    /**
     * Keys and values are both the slot number written by cache_put.
     */
    private static Hashtable cache;
    private static Player[] players = new Player[1];
    /**
     * Pending command per player: 1 open, 2 start, 3 stop, 4 pause, 5 resume, 0 none;
     * mm_execute_actions consumes and clears it.
     */
    private static int[] playerActions;
    private static int[] playerSounds;
    private static int[] playerPriorities;
    /**
     * Player state: 0 closed or freshly queued, 1 prefetched or stopped, 2 playing, 3 paused.
     */
    private static int[] playerStates;
    private static int[] playerVolumes;
    private static int[] playerLoops;
    
	/**
	 * Index of the player last started, reset to -1 when that player is told to stop.
	 */
	static int currentPlayer = -1;
	static boolean soundEnabled = false;
	static int requestedSound = -1;

    /**
     * Scratch buffer for sys_skip, allocated on first use with 256 bytes.
     */
    private static byte[] skipBuffer;
    static InputStream stream;

    /**
     * When set, openPack serves the matching "/5", "/6" or "/7" pack from these bytes instead of
     * loading the resource.
     */
    static byte[] cachedData5;
    static byte[] cachedData6;
    static byte[] cachedData7;

    /**
     * Compared by reference in openPack, so only the same String object counts as the already open
     * pack.
     */
    private static String path;

    /**
     * Entries in the open pack; offsets[i] is where entry i starts after the header, and
     * offsets[count] is where the last one ends.
     */
    static int count;
    private static int[] offsets;
    private static int headerSize;

    /**
     * Entry data length, not counting the type byte that starts each entry.
     */
    static int[] sizes;
    /**
     * Bytes read from the current stream so far; sys_pos compares it with the target to choose
     * between skipping and reopening.
     */
    private static int offset;

    /**
     * First byte of the entry last positioned by sys_pos.
     */
    static int entryType;

    /**
     * Indexed by entry type: 1 is WAV, 2 is MIDI.
     */
    static final String[] MIME_TYPES =
    {
        "?",
        "audio/x-wav",
        "audio/midi"
    };
    /**
     * Assigned outside this class; randomInt needs it set first.
     */
    static Random random;
    static int strCount;
    static byte[] strData;
    static int[] strOffsets;

    public GLoftMMN()
    {
        instance = this;
    }

    /**
     * The first call creates the Game canvas and starts its thread; later calls, such as a resume
     * after pauseApp, only re-show it and call showNotify.
     */
    public final void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        if(game == null)
        {
            game = new Game();
            display.setCurrent(game);
            new Thread(game).start();
        } else
        {
            display.setCurrent(game);
            game.showNotify();
        }
    }

    public final void pauseApp()
    {
        game.hideNotify();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(game != null)
            Game.shutdown();
        notifyDestroyed();
    }

    static void init()
    {
        // Thirty-two cache slots.
        streamSeq_allocate(32);
    }

    static void loadSound(int sound)
    {
        cache_put(sound);
    }

    static void unloadSound(int sound)
    {
        cache_remove(sound);
    }

    static void playEffect(int sound)
    {
        playSound(sound, 1);
    }

    /**
     * A loops value of 0 makes player_start loop forever. stopAllSounds resets player 0 to state
     * 0, so the queued start always opens a fresh Player here.
     */
    static void playSound(int sound, int loops)
    {
        if(soundEnabled)
        {
            stopAllSounds();
            cmd_try_start_seq_pri(0, sound, loops, 100, 0);
        }
    }

    static void stopAllSounds()
    {
        cmd_stop_all();
        streamSeq_shutdown_idx(0);
    }

    /**
     * Replaces all player arrays with one-element arrays whatever slotCount is, and drops every
     * cached sound, since soundData is reallocated.
     */
    private static void streamSeq_allocate(int slotCount)
    {
        if(players != null)
            players = null;
        players = new Player[1];
        if(playerActions != null)
            playerActions = null;
        playerActions = new int[1];
        if(playerSounds != null)
            playerSounds = null;
        playerSounds = new int[1];
        if(playerPriorities != null)
            playerPriorities = null;
        playerPriorities = new int[1];
        if(playerStates != null)
            playerStates = null;
        playerStates = new int[1];
        if(playerVolumes != null)
            playerVolumes = null;
        playerVolumes = new int[1];
        if(playerLoops != null)
            playerLoops = null;
        playerLoops = new int[1];

        maxStreams = slotCount;
        cache = new Hashtable(maxStreams);
        if(soundData != null)
            soundData = null;
        soundData = new byte[maxStreams][];
        if(soundTypes != null)
            soundTypes = null;
        soundTypes = new int[maxStreams];
        volume = 100;
    }

    private static void cache_put(int entryIndex)
    {
        if(entryIndex < 0)
        {
            return;
        } else
        {
            int slot;
            // Takes the first free slot and has no bound check, so caching more than maxStreams
            // entries throws. The key stored is the slot, not the entry index entryIndex.
            for(slot = 0; soundData[slot] != null; slot++);
            soundData[slot] = readData(entryIndex);
            // entryType was set by sys_pos inside readData.
            soundTypes[slot] = entryType;
            cache.put(new Integer(slot), new Integer(slot));
            return;
        }
    }

    /**
     * Looks up the key entryIndex; cache_put stores slot numbers as keys, and a missing key makes
     * cache_getEntry throw a NullPointerException.
     */
    private static void cache_remove(int entryIndex)
    {
        if(entryIndex < 0)
        {
            return;
        } else
        {
            Integer key = new Integer(entryIndex);
            int slot = cache_getEntry(entryIndex);
            cache.remove(key);
            soundData[slot] = null;
            // Asks the VM to reclaim the freed sound bytes at once.
            System.gc();
            return;
        }
    }

    /**
     * Unboxing a missing key throws a NullPointerException, which streamSeq_isPlayingSound
     * catches.
     */
    private static int cache_getEntry(int entryIndex)
    {
        return ((Integer)cache.get(new Integer(entryIndex))).intValue();
    }

    /**
     * Only queues a start on player playerIndex; mm_execute_actions does the work on its next pass.
     */
    private static void cmd_try_start_seq_pri(int playerIndex, int sound, int loops, int soundVolume, int priority)
    {
        // Recorded even when sound is negative and nothing is queued.
        requestedSound = sound;
        if(sound < 0)
        {
            return;
        }
        int slot = cache_getEntry(sound);
        boolean prefetched;
        // prefetched: the same sound is already prefetched on this player
        if((prefetched = playerSounds[playerIndex] == slot && playerStates[playerIndex] == 1) == false)
        {
            // While playing, a request is dropped if it is the same sound or the current priority
            // is lower than the new one; for example, playing at priority 0 and asked at priority
            // 5 gives 0 < 5, so it returns.
            if(playerStates[playerIndex] == 2 && (playerPriorities[playerIndex] < priority || playerSounds[playerIndex] == slot))
                return;
            // Frees the old Player so player_open_src builds one for the new slot.
            streamSeq_shutdown_idx(playerIndex);
        }
        playerActions[playerIndex] = 2;
        playerSounds[playerIndex] = slot;
        playerPriorities[playerIndex] = priority;
        playerVolumes[playerIndex] = soundVolume;
        playerLoops[playerIndex] = loops;
        // A prefetched Player keeps state 1, so player_start reuses it rather than reopening.
        if(prefetched == false)
            playerStates[playerIndex] = 0;
    }

    static void cmd_stop_seq(int playerIndex)
    {
        if(currentPlayer == playerIndex)
            currentPlayer = -1;
        playerActions[playerIndex] = 3;
    }

    /**
     * Builds a Player from the slot's cached bytes with the MIME type of its entry, then realizes
     * and prefetches it; on any exception the state stays unchanged.
     */
    private static void player_open_src(int playerIndex)
    {
        try
        {
            int slot = playerSounds[playerIndex];
            players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), MIME_TYPES[soundTypes[slot]]);
            if(players[playerIndex] == null)
                return;
            players[playerIndex].realize();
            players[playerIndex].prefetch();
            playerStates[playerIndex] = 1;
        }
        catch(Exception e) { }
        return;
    }

    private static void player_start(int playerIndex)
    {
        try
        {
            int slot = playerSounds[playerIndex];
            // slot was just read from playerSounds, so only the state test can trigger a reopen.
            if(playerSounds[playerIndex] != slot || playerStates[playerIndex] != 1)
                player_open_src(playerIndex);
            // MMAPI treats a loop count of -1 as endless, so 0 here means loop forever.
            if(playerLoops[playerIndex] == 0)
                players[playerIndex].setLoopCount(-1);
            else
                players[playerIndex].setLoopCount(playerLoops[playerIndex]);
            VolumeControl volumecontrol = (VolumeControl)((Controllable)players[playerIndex]).getControl("VolumeControl");
            // For example, a player volume of 50 with a master volume of 80 gives 50 * 80 / 100 =
            // 40.
            volumecontrol.setLevel((playerVolumes[playerIndex] * volume) / 100);
            players[playerIndex].start();
            currentPlayer = playerIndex;
            playerStates[playerIndex] = 2;
        }
        catch(Exception e) { }
        return;
    }

    /**
     * Leaves state 1, so a later start of the same sound reuses the prefetched Player.
     */
    private static void player_stop(int playerIndex)
    {
        if(players[playerIndex] == null)
            return;
        try
        {
            players[playerIndex].stop();
        }
        catch(Exception e) { }
        playerStates[playerIndex] = 1;
    }

    /**
     * State 3 marks the player as paused; a queued action 5 restarts it through player_resume.
     */
    static void player_pause(int playerIndex)
    {
        try
        {
            players[playerIndex].stop();
        }
        catch(Exception e) { }
        playerStates[playerIndex] = 3;
    }

    private static void player_resume(int playerIndex)
    {
        try
        {
            players[playerIndex].start();
            playerStates[playerIndex] = 2;
        }
        catch(Exception e) { }
        return;
    }

    /**
     * Queued actions only take effect here: each player's pending code is run once and then
     * cleared.
     */
    static void mm_execute_actions()
    {
        if(playerActions == null)
            return;
        // The bound matches the single-player arrays set up in streamSeq_allocate.
        for(int i = 0; i < 1; i++)
            try
            {
                if(playerActions[i] == 0)
                    continue;
                switch(playerActions[i])
                {
                    case 1: // '\001'
                        player_open_src(i);
                        break;

                    case 2: // '\002'
                        player_start(i);
                        break;

                    case 3: // '\003'
                        player_stop(i);
                        break;

                    case 4: // '\004'
                        player_pause(i);
                        break;

                    case 5: // '\005'
                        player_resume(i);
                        break;
                }
                playerActions[i] = 0;
            }
            catch(Exception e) { }
    }

    /**
     * Compares the player's slot with the cached slot of sound, and only while the player is in
     * state 2.
     */
    static boolean streamSeq_isPlayingSound(int playerIndex, int sound)
    {
        try
        {
            if(sound < 0)
                return false;
            if(playerStates[playerIndex] != 2)
                return false;
            if(playerSounds[playerIndex] == cache_getEntry(sound))
                return true;
        }
        catch(Exception e)
        {
            // A lookup failure, such as an uncached sound, counts as playing.
            return true;
        }
        return false;
    }

    /**
     * True if the state says playing or the Player reports 400, MMAPI's STARTED state.
     */
    static boolean streamSeq_IsPlaying(int playerIndex)
    {
        if(playerStates[playerIndex] != 2 && (players[playerIndex] == null || players[playerIndex].getState() != 400))
            return false;
        return true;
    }

    /**
     * Stops, deallocates and closes the Player and drops it; state and pending action are reset
     * even when no Player existed.
     */
    private static void streamSeq_shutdown_idx(int playerIndex)
    {
        try
        {
            if(players[playerIndex] != null)
            {
                players[playerIndex].stop();
                players[playerIndex].deallocate();
                players[playerIndex].close();
                players[playerIndex] = null;
                System.gc();
            }
            playerStates[playerIndex] = 0;
            playerActions[playerIndex] = 0;
        }
        catch(Exception e) { }
    }

    static void cmd_stop_all()
    {
        for(int i = 0; i < 1; i++)
            cmd_stop_seq(i);
    }

    /**
     * Entry layout after the type byte: one ignored byte, a 4-byte little-endian count, then count
     * 2-byte little-endian values; count bytes 03 00 00 00 give three shorts.
     */
    static final short[] sys_arr_short(int entryIndex)
    {
        int length = 0;
        short values[] = null;
        sys_pos(entryIndex);
        sys_r1();
        values = new short[length = sys_r4_()];
        for(int j = 0; j < length; j++)
            values[j] = (short)sys_r2_();

        return values;
    }

    /**
     * Same layout as sys_arr_short, with one byte per value.
     */
    static final byte[] readByteArray(int entryIndex)
    {
        int length = 0;
        byte bytes[] = null;
        sys_pos(entryIndex);
        sys_r1();
        bytes = new byte[length = sys_r4_()];
        for(int j = 0; j < length; j++)
            bytes[j] = (byte)sys_r1();

        return bytes;
    }

    /**
     * After the ignored byte comes a row count, then for each row a 4-byte length and that many
     * bytes; rows of length 0 stay null.
     */
    static final byte[][] readByteTable(int entryIndex)
    {
        int rowCount = 0;
        byte rows[][] = null;
        sys_pos(entryIndex);
        sys_r1();
        rows = new byte[rowCount = sys_r4_()][];
        for(int j = 0; j < rowCount; j++)
        {
            int rowLength;
            if((rowLength = sys_r4_()) != 0)
            {
                rows[j] = new byte[rowLength];
                for(int col = 0; col < rowLength; col++)
                    rows[j][col] = (byte)sys_r1();

            }
        }

        return rows;
    }

    /**
     * Header: a 4-byte entry count, then one 4-byte end offset per entry. With count 2 and ends 10
     * and 25, headerSize is 12, entry 0 starts at 12 with size 9, and entry 1 starts at 22 with
     * size 14.
     */
    static boolean openPack(String packPath)
    {
        if(packPath == path)
            return true;
        if(stream != null)
            closePack();
        path = packPath;
        try
        {
            if(cachedData5 != null && path == "/5")
                stream = new ByteArrayInputStream(cachedData5);
            else
            if(cachedData6 != null && path == "/6")
                stream = new ByteArrayInputStream(cachedData6);
            else
            if(cachedData7 != null && path == "/7")
                stream = new ByteArrayInputStream(cachedData7);
            else
                stream = new ByteArrayInputStream(loft_low_prio_load(packPath));
        }
        catch(Exception e) { }
        // The stream is new, so the byte count starts again from zero before the header is read.
        offset = 0;
        count = sys_r4_();
        headerSize = 4;
        if(offsets != null)
            offsets = null;
        offsets = new int[count + 1];
        if(sizes != null)
            sizes = null;
        sizes = new int[count];
        offsets[0] = 0;
        for(int i = 0; i < count; i++)
        {
            offsets[i + 1] = sys_r4_();
            headerSize += 4;
            // The minus one drops the type byte that sys_pos reads.
            sizes[i] = offsets[i + 1] - offsets[i] - 1;
        }

        return true;
    }

    /**
     * Moving forward skips the gap; moving backward reloads the whole resource from path and skips
     * from zero. With headerSize 12, offsets[1] = 10 and offset 15, the target is 22 and 7 bytes
     * are skipped.
     */
    static void sys_pos(int entryIndex)
    {
        // Absolute position of entry entryIndex in the stream, header included.
        int target = offsets[entryIndex] + headerSize;
        if(offset == target)
        {
            entryType = sys_r1();
            return;
        }
        if(offset > target)
        {
            stream = new ByteArrayInputStream(loft_low_prio_load(path));
            offset = 0;
        } else
        {
            target -= offset;
        }
        sys_skip(target);
        entryType = sys_r1();
    }

    /**
     * Reads in 256-byte chunks and advances offset by the amount asked for, not by what read
     * returned.
     */
    static void sys_skip(int remaining)
    {
        try
        {
            if(skipBuffer == null)
                skipBuffer = new byte[256];
            for(; remaining > 256; remaining -= 256)
            {
                stream.read(skipBuffer, 0, 256);
                offset += 256;
            }

            if(remaining > 0)
            {
                stream.read(skipBuffer, 0, remaining);
                offset += remaining;
            }
        }
        catch(Exception e) { }
    }

    /**
     * Clearing path makes the next openPack reload whatever path it is given; offset becomes -1
     * until a pack is opened.
     */
    static void closePack()
    {
        try
        {
            if(path != null)
                path = null;
            if(stream != null)
            {
                stream.close();
                stream = null;
            }
            offset = -1;
            System.gc();
        }
        catch(Exception e) { }
    }

    static int sys_r1()
    {
        int value = 0;
        try
        {
            value = stream.read();
            offset++;
        }
        catch(Exception e) { }
        // At end of stream read returns -1, which the mask turns into 255, and offset is still
        // incremented.
        return value & 0xff;
    }

    /**
     * A single read, which may fill less than dest; offset advances by the count returned.
     */
    static int sys_rb(byte dest[])
    {
        int bytesRead = 0;
        try
        {
            bytesRead = stream.read(dest);
            offset += bytesRead;
        }
        catch(Exception e) { }
        return bytesRead;
    }

    static int readBytesRange(byte dest[], int start, int length)
    {
        int bytesRead = 0;
        try
        {
            bytesRead = stream.read(dest, start, length);
            offset += bytesRead;
        }
        catch(Exception e) { }
        return bytesRead;
    }

    /**
     * Returns null for an index outside 0 to count - 1; otherwise returns the entry bytes that
     * follow its type byte.
     */
    static byte[] readData(int entryIndex)
    {
        byte bytes[] = null;
        try
        {
            if(entryIndex < 0 || entryIndex >= count)
                return null;
            sys_pos(entryIndex);
            bytes = new byte[sizes[entryIndex]];
            offset += stream.read(bytes);
        }
        catch(Exception e) { }
        return bytes;
    }

    static int sys_r2_()
    {
        // Little-endian: Java evaluates the left operand first, so the first byte read is the low
        // byte, and bytes 0x34 0x12 give 0x1234.
        return sys_r1() | sys_r1() << 8;
    }

    private static int sys_r4_()
    {
        // Four bytes, least significant first.
        return sys_r1() | sys_r1() << 8 | sys_r1() << 16 | sys_r1() << 24;
    }

    /**
     * For example, min 3 and max 7 with value 10 give 3 + 10 % 4 = 5.
     */
    static int randomInt(int min, int max)
    {
        if(max != min)
        {
            int value = random.nextInt();
            // -(value + 1) takes every negative value, Integer.MIN_VALUE too, into [0, Integer.MAX_VALUE].
            if(value < 0)
                value = -(value + 1);
            // Result lies in [min, max).
            return min + value % (max - min);
        } else
        {
            return max;
        }
    }

    static int randomIntExcluding(int min, int max, int excluded)
    {
        // Loops forever when the range holds only excluded, for example when min equals max equals excluded.
        int value;
        while((value = randomInt(min, max)) == excluded) ;
        return value;
    }

    // bitwise integer square root, one result bit per step
    static int sqrt(long value)
    {
        // Result bits go from 2^15 down to 1, so roots up to 65535 can be found. For value 10 the
        // trials 4 and 5 succeed at bits 2 and 1, giving 3.
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do
        {
            long thisShift = shift;
            shift = thisShift - 1L;
            long trial;
            if(value >= (trial = (root << 1) + bit << (int)thisShift))
            {
                root += bit;
                value -= trial;
            }
        } while((bit >>= 1) > 0L);

        return (int)root;
    }

    /**
     * The entry holds a string count, then one 4-byte end offset per string (strOffsets[0] stays
     * 0), then all string bytes; the pack is closed afterwards, so the next openPack reloads.
     */
    static void loadTextPack(String packPath, int entryIndex)
    {
        openPack(packPath);
        sys_pos(entryIndex);
        strCount = 0;
        strOffsets = null;
        strData = null;
        strCount = sys_r4_();
        if(strOffsets != null)
            strOffsets = null;
        strOffsets = new int[strCount + 1];
        for(int j = 1; j < strCount + 1; j++)
            strOffsets[j] = sys_r4_();

        if(strData != null)
            strData = null;
        strData = new byte[strOffsets[strCount]];
        sys_rb(strData);
        closePack();
    }

    static String getString(int stringIndex)
    {
        try
        {
            // The length comes from consecutive end offsets; a zero length returns null.
            int length = strOffsets[stringIndex + 1] - strOffsets[stringIndex];
            if(length == 0)
                return null;
            int start = strOffsets[stringIndex];
            String firstChar = new String(strData, start, 1, "ISO-8859-1");
            // A string starting with '@' is replaced by the next string when
            // Game.units[0].stats[0] is 1, and otherwise loses the '@': "@Hi" at index 4 gives
            // getString(5) or "Hi".
            if(firstChar.compareTo("@") == 0)
            {
                if(Game.units[0].stats[0] == 1)
                    return getString(stringIndex + 1);
                length--;
                start++;
            }
            // The '|' replacement happens only when Game.state is 20.
            if(Game.state == 20)
            {
                // '|' becomes a line feed
                byte text[] = new byte[length];
                for(int pos = 0; pos < length; pos++)
                    if(strData[start + pos] == 124)
                        text[pos] = 10;
                    else
                        text[pos] = strData[start + pos];

                return new String(text, 0, length, "ISO-8859-1");
            }
            return new String(strData, start, length, "ISO-8859-1");
        }
        catch(Exception e) { }
        return null;
    }

    /**
     * The resource starts with a 4-byte big-endian length, unlike the little-endian pack data.
     * That many bytes go to Game.cmpr_decompress, and any exception gives null.
     */
    static byte[] loft_low_prio_load(String resourceName)
    {
        byte[] bytes = null;
        DataInputStream dis = null;
        try
        {
            dis =
                new DataInputStream(path.getClass().getResourceAsStream(resourceName));
            bytes = new byte[
                /* length */
			   (((	dis.readByte() & 0xff) << 24) |
                 ((dis.readByte() & 0xff) << 16) |
                 ((dis.readByte() & 0xff) << 8)  |
				 (dis.readByte() & 0xff))];

            dis.readFully(bytes);
			System.gc();
            return Game.cmpr_decompress(bytes);
        }
        catch(Exception e) { }
        finally
        {
            try
            {
                dis.close();
            }
            catch(Exception e) { }
        }
        return null;
    }
}
