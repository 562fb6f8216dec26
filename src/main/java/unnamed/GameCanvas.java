/*
 * Full-screen canvas that owns the game loop. The constructor measures the screen and fonts,
 * builds the game and menu screens, then starts a thread that runs run() without end. Each pass of
 * run() takes the latest key press, routes it and the per-frame update to the game (screen 0) or
 * the menu (screen 1), asks for a repaint, plays queued sounds and sleeps to hold about 71 ms per
 * frame. paint() dispatches on the same static screen value, and screen 2 draws the loading view.
 * Key events from the UI thread reach the loop through lastKey and keyPending, guarded by the
 * canvas lock.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Selects both what paint draws and what run updates: 0 is the game, 1 the menu, 2 the loading
     * view. Value 2 gets no update in run(), only repaints.
     */
    public static int screen=2;//start
    private MenuScreen menu;
    private GameScreen game;
    public static GameCanvas instance = null;
    
    private static final String[] soundFiles={"/shoot.mid","/explode.mid","/energy.mid","/menu.mid"};
    /**
     * Built when the class loads, so all four files are read before any canvas exists; a sound's
     * number for SoundPlayer.queueSound is its index in soundFiles.
     */
    public static SoundPlayer sounds=new SoundPlayer(soundFiles);
    
    
    public Thread loopThread;
    public static MIDlet midlet;
    public static Random random;
    
    public static Font smallFont;
    public static Font largeFont;
    
    private boolean painted=false;
    
    //screen and fonts
    private boolean flagB = false;
    public static int smallFontHeight;
    public static int largeFontHeight;
    public static int screenWidth;
    public static int screenHeight;
    
    //internal loop variables
    private final int frameDelay = 71;
    
    //accessible loop variables
    public static int frameCount = 0;
    
    //keyboard and timing
    private boolean keyPending = false;
    public static boolean keyReleased = true;
    private int lastKey = 0;
    
    private long now = 0;
    private long nextFrameTime=0;
    
    //smart frameskip
    private int frameSkip = 0;
    private int skipCounter = 0;
    private int fpsSampleCount = 0;
    private long fpsWindowStart = 0;
    private long lastFrameTime = 0;
    
    /**
     * The loop thread is started last because run() at once calls repaint, and paint uses game.
     * run() likewise reaches menu as soon as screen becomes 1.
     */
    public GameCanvas(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFontHeight = smallFont.getHeight();
        largeFontHeight = largeFont.getHeight();
        // tableInset is half the width left beside the sample line "0123456789   00:00". It is
        // forced to 1 when that line does not fit.
        MenuScreen.tableInset=(GameScreen.screenWidth-smallFont.stringWidth("0123456789   00:00"))>>1;
        if (MenuScreen.tableInset<0)
            MenuScreen.tableInset=1;//ensure>0
        random = new Random();
            // Make all of the pieces
        long freeBeforeGame=Runtime.getRuntime().freeMemory();
        Runtime.getRuntime().gc();
        System.err.print("freeheap canvas: ");
        System.err.println(freeBeforeGame);
        
        game = new GameScreen();
        Runtime.getRuntime().gc();
        long freeAfterGame=Runtime.getRuntime().freeMemory();
        System.err.print("class game: ");
        System.err.println(freeBeforeGame-freeAfterGame);
        menu = new MenuScreen(game);
        Runtime.getRuntime().gc();
        
        loopThread = new Thread(this);
        loopThread.start();
        
    }
    
    
    // Notify the canvas that a key has been pressed.
    public synchronized void keyPressed(int key) {
        // keyReleased is cleared below and set again only by keyReleased(), so a key held down
        // logs once, however many presses arrive.
        if (GameCanvas.keyReleased)
            System.err.println("key: "+Long.toString(key));
        // Only the newest key is kept: a second press that arrives before the loop reads this one
        // replaces it.
        lastKey = key;
        keyPending = true;
        keyReleased = false;
    }
    
    // Notify the canvas that a key has been released
    public void keyReleased(int key) {
        keyReleased = true;
    }
    
    // Render the canvas.
    public void paint(Graphics g) {
        if(screen==0){
            skipCounter++;
            // With frameSkip 1, skipCounter reaches 1 (no draw) and then 2 (draw, reset to 0), so
            // every other paint draws the game. With frameSkip 0, every paint draws.
            if (skipCounter > frameSkip) {
                game.paint(g);
                skipCounter = 0;
            }
            painted=false;
            return;
        }
        if(screen==1){
            menu.paint(g);
            painted=false;
            return;
        }
        if(screen==2) {
            game.paintLoading(g);
            painted=false;
            return;
        }
    }
    
    
    /**
     * Switches paint and update to the menu. On game over it also sets the menu's state to 62 and
     * needsRedraw to false instead of keeping the menu's current state.
     */
    public static void showMenu(boolean gameOver) {
        screen = 1;
        if(gameOver){
            MenuScreen.state=62;
            MenuScreen.needsRedraw=false;
        }
    }
    
    
    /**
     * Never returns. Key handling comes before the update, so a press affects the same frame's
     * tick or update.
     */
    public void run() {
        while (true) {
            ++frameCount;
            if (frameCount % 100 == 0) {
                // Sets light 0 to level 100 every 100 frames, which is at least every 7.1 s at the
                // 71 ms frame time.
                DeviceControl.setLights(0,100);
            }
            if (keyPending) {
                int key;
                // taken together, so a press that comes in meanwhile stays pending
                synchronized (this) { key = lastKey; keyPending = false; }
                if (screen == 0) {
                    game.handleKey(key);
                }
                else if (screen == 1)
                    menu.handleKey(key);
            }
            
            // Screen 2 gets no update here, only the repaint below.
            if (screen == 0)
                game.tick();
            else if (screen == 1)
                menu.update();
            // repaint only queues a paint, which the UI thread runs later, so paint and tick run
            // on different threads.
            repaint();
            sounds.playQueued();
            try {
                now = System.currentTimeMillis();
                
                // every 10 frames adjust the frame skip to the measured speed
                ++fpsSampleCount;
                // fpsWindowStart starts at 0, so the first check always finds the window too long
                // and sets frameSkip to 1. After that, ten frames at the 71 ms target take about
                // 710 ms, under 781, and frameSkip falls back to 0. Windows longer than 781 ms
                // (about 78 ms per frame) raise it, never above 1.
                if (fpsSampleCount >= 10) {
                    if (now - fpsWindowStart > 781) {
                        if (frameSkip < 1) ++frameSkip;
                    } else if (frameSkip > 0) --frameSkip;
                    fpsSampleCount = 0;
                    fpsWindowStart = now;
                }
                // When ahead, sleep until the planned time, then plan the next frame 71 ms after
                // waking. When late, skip the sleep and plan from now, so lost time is never
                // caught up.
                if (nextFrameTime > now) {// no frameskip
                    Thread.sleep(nextFrameTime-now);
                    nextFrameTime = System.currentTimeMillis() + frameDelay;
                }
                else
                    nextFrameTime = System.currentTimeMillis() + frameDelay;
            } catch (InterruptedException ex) {
            }
        }
    }
    
}
