/**
 * Steps the applet's bug repeatedly until maxIters is reached (zero means no cap), the thread is
 * interrupted, animation is disallowed or the bug turns unhealthy, then resets the button label.
 */
class AnimationThread extends Thread {
	BugApplet	theApplet;
	int			numIters = 0;
	int			maxIters = 0;
	
	AnimationThread(BugApplet applet, int iters){
		theApplet = applet;
		maxIters = iters;
	}
	
  public void run() {
		theApplet.InitFrameRate();
        while (((maxIters==0) || (numIters < maxIters)) && !isInterrupted() && BugApplet.allowAnimation && theApplet.theBug.healthy()) {
               theApplet.IterateBug();
	           numIters++;
       }
        theApplet.runButton.setLabel("Run");
  }
}
