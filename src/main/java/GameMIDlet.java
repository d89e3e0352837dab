/*
 * Starts a thread from the constructor that calls engine.update() and then destroyApp, so the
 * MIDlet exits when that update call returns.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable{
	
	public MainCanvas engine = new MainCanvas();
	
    public GameMIDlet() {
    	DrawUtil.midlet = this;
    	new Thread(this).start();
    }
    
    public void startApp(){

    }
    
    public void pauseApp(){

    }

    public void destroyApp(boolean unconditional){
      notifyDestroyed();
    }
    
    public void run() {
    	engine.update();
    	
    	destroyApp(true);
    }
    
}
