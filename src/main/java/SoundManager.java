/*
 * Plays MIDI sound effects and music from one loaded bundle, keeping prefetched players in a ring
 * of slots. loadSounds builds one realized Player per sample. play stops the current sound, then
 * starts the requested one at once if its index is in slots, or prefetches it through preload on a
 * new thread. preload evicts the index stored at slotNext and deallocates that player.
 * requestedSound holds the latest request, so a slower thread does not start a sound that was
 * replaced meanwhile.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Processes sound effects.
 *
 * Musiikin käsittely.
 */
public class SoundManager
{
    public static Player players[];
    
    private static VolumeControl volumes[];
    public static final int slots[] = new int[999];
    
    public static int slotNext, currentSound, requestedSound, requestedLoops;
    
    /**
     * Luo äänet striimistä.
     */
    public static void loadSounds(DataInputStream dis)
    {
        try
        {
            resetSlots();
            
            currentSound = -1;
            
            // The stream holds a sample count, then each sample as a length followed by that many
            // bytes. Only the first 999 get players; later samples are read and skipped. Any
            // exception ends loading silently, leaving the remaining players null.
            int sampleCount = dis.readInt();
            
            if (sampleCount > 999)
            {
                players = new Player[999];
                volumes = new VolumeControl[999];
            }
            else
            {
                players = new Player[sampleCount];
                volumes = new VolumeControl[sampleCount];
            }
            
            for (int i = 0; i < sampleCount; ++i)
            {
                byte sampleData[] = new byte[dis.readInt()];
                
                dis.readFully(sampleData);
                
                ByteArrayInputStream bais = new ByteArrayInputStream(sampleData);
                
                if(i < 999)
                {
                    players[i] = Manager.createPlayer(bais, "audio/midi");

                    players[i].realize();
                    volumes[i] = (VolumeControl) players[i].getControl("VolumeControl");

                    volumes[i].setLevel(100);
                }
                bais.close();
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    public static void play(int index, int loopCount)
    {
        if (index >= 999) return;
        
        stopCurrent();
        
        // A loop count of 0 becomes -1, which Player treats as looping indefinitely.
        if (loopCount == 0) loopCount = -1;
        
        try
        {
            requestedSound = index;
            requestedLoops = loopCount;
            
            boolean cached = false;
            
            int i = slots.length;
            while (--i >= 0)
            {
                if (requestedSound == slots[i])
                {
                    cached = true;
                    break;
                }
            }
            if (cached)
            {
                // setLoopCount cannot be called on a started player, so the count is set only when
                // it is not playing.
                if(players[requestedSound].getState() != Player.STARTED)
                    players[requestedSound].setLoopCount(requestedLoops);
                players[requestedSound].start();
                
                currentSound = requestedSound;
            }
            else
            {
                // Otherwise it is prefetched on a separate thread, because prefetch can block. The
                // thread keeps its own request, and starts it only if no later one came meanwhile.
                final int sound = requestedSound, loops = requestedLoops;
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            preload(sound, slotNext);
                            
                            if(sound != requestedSound) return;
                            if(players[sound].getState() != Player.STARTED)
                                players[sound].setLoopCount(loops);
                            players[sound].start();
                            
                            currentSound = sound;
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }.start();
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    public static void preload(int index, int slot)
    {
        try
        {
            // slots holds player indexes, with -1 for an empty slot. The sound already there is
            // stopped if current, and deallocated before the new one is prefetched.
            int oldIndex = slots[slot];
            
            if(oldIndex >= 0)
            {
                if(oldIndex == currentSound) stopCurrent();
                
                players[oldIndex].deallocate();
            }
            players[index].prefetch();
            
            // The new index is recorded at slotNext, which play passes as slot, and the ring wraps
            // after 999 entries.
            slots[slotNext++] = index;
            if (slotNext >= slots.length) slotNext = 0;
        }
        catch (Exception e)
        {
            // Failures are reported through GameCanvas.message rather than thrown.
            GameCanvas.message = "mp5: " + e.toString();
        }
    }
    
    public static void stopCurrent()
    {
        if(currentSound >= 0 && currentSound < players.length)
        {
            if(players[currentSound].getState() == Player.STARTED)
            {
                try
                {
                    players[currentSound].stop();
                    // Rewinding after stopping makes the next start play from the beginning.
                    players[currentSound].setMediaTime(0L);
                }
                catch (Exception e)
                {}
            }
        }
    }
    
    public static void resetSlots()
    {
        // -1 marks every slot empty, so no sound counts as prefetched.
        for (int i = slots.length ; --i >= 0 ; ) slots[i] = -1;
        slotNext = 0;
    }
}
