package DbMAP.utils.drawing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/**
This manager is used to keep an offscreen image fresh.
Note regarding multithreaded activity:  You can't use graphics from other threads.  So if another
method wishes to use g or an offscreen copy of the image, LOCK AND UNLOCK the offscreenUpdater.
This thing will update only when free(not locked).
**/

public class offscreenUpdater implements Runnable{
	private  Graphics g=null;
	private  Image mybackbuffer=null;
	private  volatile boolean stopped=false;
	private  long cycleDelay=0;
	Thread t=null;
	boolean	locked=false;

	//Component c can be any AWT or Swing Component.
	public offscreenUpdater(Component c,Image mybuffer,long delay){
		// The graphics is taken once, here; if the component cannot give one, run ends at once
		// without drawing.
		this.g=c.getGraphics();
		this.mybackbuffer=mybuffer;
		this.cycleDelay=delay;
		t = new Thread(this,"offscreenUpdater");
		t.start();
	}

	private offscreenUpdater(Graphics g,Image mybuffer,long delay){
		this.g=g;
		this.mybackbuffer=mybuffer;
		this.cycleDelay=delay;
		t = new Thread(this,"offscreenUpdater");
		t.start();
	}

	public void run(){
		// Without a graphics or a buffer the thread ends without drawing anything.
		if (g==null||mybackbuffer==null){return;}
		try {
			long now,lastRedraw;
			lastRedraw=System.currentTimeMillis();
			while (!stopped){
				Thread.sleep(cycleDelay);
				now=System.currentTimeMillis();
				// Redraws only when more than cycleDelay ms have passed since the last redraw.
				// stopped is checked again after the sleep, so a stop during the sleep skips the
				// copy.
				if (!stopped){if (now-lastRedraw>cycleDelay){
					lastRedraw=now;
						// The lock is held during the copy so other threads that lock before
						// touching the buffer never overlap with it.
						this.lock();
						if (!stopped){
							g.drawImage(mybackbuffer,0,0,null);
						}
						this.unlock();
				}}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.dispose();
		return;
	}

	public void stopUpdate(){
		// Takes effect after the current sleep; the thread then leaves its loop.
		stopped=true;
	}

	//You MUST manually lock and unlock when acting on this.graphics elsewhere.
	public void lock(){
		// Polls every 100 ms. The lock is not reentrant: a second lock() from the holder never
		// returns.
		while (!this.tryLock()){
			try{Thread.sleep(100);}catch(java.lang.InterruptedException e){}
		}
	}

	private synchronized boolean tryLock(){
		if (locked==true){
			return(false);
		}
		else{
			locked=true;
			return(true);
		}
	}

	/**
	 * Any caller can release the lock; the owner is not checked.
	 */
	public synchronized void unlock(){
		locked=false;
	}
}
