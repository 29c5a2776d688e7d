/*
 * Holds app-wide state in static fields so other classes can pause, quit or play sounds without a
 * reference. The constructor stores the instance, builds the sound table and then the canvas, and
 * lifecycle callbacks route through pauseGame, startApp and destroyApp. At most one sound is
 * tracked, and each new playback stops the previous one first.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    //game state
    public static boolean paused = false;
    public static boolean soundEnabled = true;

    //instance & resources
    private static Game instance;
    private static PipelineCanvas screen;
    /**
     * Index into sounds of the last started sound, or -1 when none is tracked.
     */
    private static int currentSound = -1;
    public static Sound[] sounds = new Sound[3];

    //sound data
    private static final byte[] soundData = {
        2, 74, 58, 81, -51, -67, -71, -100, 4, 0, 
        125, 28, -110, 108, 39, 2, 112, 65, 54, 19, 
        -95, 58, 19, -95, 58, 19, 66, 75, -64, -100, 
        11, -64, -83, 13, 68, -44, 13, 64, -45, 16, 
        106, 6, -96, 105, 9, 52, -61, 12, 46, -62, 
        112, 39, 4, 19, 97, 58, 19, -95, 58, 19, 
        -95, 52, 36, -68, 9, -64, -68, 10, -48, -44, 
        77, 64, -44, 13, 49, 6, -96, 106, 6, -112, 
        -109, 72, 81, 54, 19, -127, 56, 19, 98, 9, 
        -64, -100, 9, -80, 0
    };

    public Game() {
        // Set first because static methods such as pauseGame and quit dereference instance.
        instance = this;
        initSounds();
        screen = new PipelineCanvas(Display.getDisplay(this));
    }

    public void destroyApp(boolean unconditional) {
        stopSound();
        if (screen != null) {
            screen.pauseGame();
        }
    }

    private static void initSounds() {
        sounds[0] = new Sound(440, 100L); //A4
        sounds[1] = new Sound(587, 100L); //D5
        // Built from soundData with format argument 1 instead of a frequency and duration.
        sounds[2] = new Sound(soundData, 1);
    }

    public void pauseApp() {
        pauseGame();
    }

    public static void pauseGame() {
        paused = true;
        screen.returnToMenu(true);
        instance.notifyPaused();
    }

    public static void playSound(int which, boolean wait) {
        stopSound();
        
        // Disabled sound, an out-of-range index or a null entry does nothing, but the previous
        // sound is already stopped.
        if (soundEnabled && which >= 0 && which < sounds.length && sounds[which] != null) {
            currentSound = which;
            sounds[which].play(1);

            // Only the two tones at indexes 0 and 1 can be waited on, so index 2 returns at once.
            if (wait && which < 2) {
                //state 0: the tone is still playing
                while (sounds[which].getState() == 0) {
                    //wait
                }
            }
        }
    }

    public static void quit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public void startApp() {
        paused = false;
        screen.repaintScreen();
    }

    public static void stopSound() {
        if (currentSound >= 0 && currentSound < sounds.length && sounds[currentSound] != null) {
            sounds[currentSound].stop();
            // Reset so a repeated stopSound call does nothing.
            currentSound = -1;
        }
    }
}
