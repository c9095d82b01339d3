/*
 * Keeps a static self-reference, preloads the splash image, shows one reused StackGame screen, and
 * stops its music when the application ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static MainMidlet instance;
	public static StackGame screen = null;

	public MainMidlet(){
		instance = this;
    	try {
			// Any failure to load the image is ignored.
			StackGame.splashImage = Image.createImage("/l.png");
		} catch (Throwable t) {}
	}

	public void startApp(){
		// The screen is created only once, so a restart after a pause shows the same game.
		if(screen == null) screen = new StackGame();
		Display.getDisplay(instance).setCurrent(screen);
	}

	public void pauseApp(){
	}

	public void destroyApp(boolean unconditional){
		screen.stopMusic();
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
