/*
 * Loads tone files into Sound objects when constructed and plays them on request. Other code marks
 * a sound by index through the static queueSound, and the game loop calls playQueued once per
 * frame, which plays each marked sound and clears its flag. pending, enabled and volume are
 * static, so they are shared by all instances, and each new instance replaces pending.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

public class SoundPlayer {
    private Sound[] sounds;
    private byte[][] sampleData;
    private static boolean[] pending;
    private static boolean enabled = true;
    private static int volume = 3;
    
    public SoundPlayer(String[] soundNames) {
        // Each sound is read into this 10000-byte buffer, so a longer file is cut off.
        byte[] buffer=new byte[10000];
        sounds = new Sound[soundNames.length];
        sampleData = new byte[soundNames.length][];
        // A new array is made per instance, so indices queued before construction are lost.
        pending=new boolean[soundNames.length];
        for(int i = 0;i<soundNames.length;i++){
            try {
                InputStream in;
                if ((in = getClass().getResourceAsStream(soundNames[i])) == null) {
                    // the sound stays null and playSound's catch skips it
                    System.err.println(soundNames[i] + " could not be opened");
                    // sounds[i] stays null, so playSound's catch swallows the error from calling
                    // it.
                    continue;
                }
                int count = 0, n;
                while (count<buffer.length && (n = in.read(buffer, count, buffer.length-count)) > 0)
                    count += n;
                sampleData[i]=new byte[count];
                for(int j = 0; j<count; j++)
                    sampleData[i][j]=buffer[j];
                in.close();
            } catch(IOException e) { }
            sounds[i] = new Sound(sampleData[i], Sound.FORMAT_TONE);
            pending[i]=false;
        }
    }
    
    public static void queueSound(int soundNumber) {
        pending[soundNumber]=true;
    }
    
    public static void setVolume(int volume) {
        SoundPlayer.volume = volume;
    }
    
    public void setEnabled(boolean enabled) {
        SoundPlayer.enabled = enabled;
    }
    
    private void playSound(int soundNumber){
        // Only the upper bound is checked here.
        if(soundNumber>sounds.length-1) {
            System.err.println("invalid soundnumber");
            return;
        }
        if(!enabled)
            return;
        
        try {
            // Maps volume 0 to 9 onto gain 0 to 255: volume 3 gives 85, volume 9 gives 255.
            sounds[soundNumber].setGain(volume*255/9);
            sounds[soundNumber].play(1);
        } catch(Exception ex) {
        }
    }
    
    public void playQueued(){
        // Returning before the loop keeps the flags set, so sounds queued while the volume is 0
        // play once it is raised.
        if(volume==0)
            return;
        for(int i=0;i<pending.length;i++)
            if(pending[i]){
                playSound(i);
                pending[i]=false;
            }
    }
}
