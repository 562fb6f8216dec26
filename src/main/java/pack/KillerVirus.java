/*
 * Application entry point: the constructor builds the game canvas, which starts its own loop
 * thread, and startApp puts that canvas on screen. The static quitApp ends the application through
 * the instance saved at construction.
 */
package pack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class KillerVirus extends MIDlet{
    
    private Display display;
    private GameCanvas gameCanvas;
    private static MIDlet midlet;
    public static boolean ready=false;
    
    public KillerVirus() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        midlet=this;
    }

    public void startApp() {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public static void quitApp(){
        midlet.notifyDestroyed();
    }
}
