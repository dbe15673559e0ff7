import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MidletSample extends MIDlet { 

	/**
	 * Singleton handle for MIDlet class.
	 */
	private static MidletSample app; 

	/**
	 * Main game rendering class.
	 */
	static Utils mainScreen = null;

	/**
	 * LCDUI display manager for this MIDlet.
	 */
	private static Display display = null;

	public MidletSample() { 
		// Kept static so startApp can hand the same instance to Utils when it builds the screen.
		app = this; 
	} 

	public final void startApp() { // only the first start creates the screen
		if( mainScreen == null ) {
			// Initialize LCDUI display manager and start of drawing 
			display = Display.getDisplay( this );
			( mainScreen = new Utils( app, display ) ).startLoop();
		}
	}
	
	/**
	 * Nothing is stopped here; on resume startApp finds mainScreen set and keeps the existing
	 * screen.
	 */
	public final void pauseApp() {
		// Called by system to pause the MIDlet when the incoming call arrives, etc. 
	}

	public final void destroyApp( boolean unconditional ) {
		// Called by system to terminate the MIDLet. 
	}
}
