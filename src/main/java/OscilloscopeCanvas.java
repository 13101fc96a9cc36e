/*
 * Draws up to eight scrolling traces on a canvas like an oscilloscope. Each channel keeps a ring
 * of channelLength samples indexed by the shared channelPos. acceptPoint erases the old pixel at
 * that position and plots the scaled new value, and stepTime advances the position tick, wrapping
 * at channelLength. paint redraws the axes and every displayed channel from the stored samples,
 * and clear discards all samples.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

class OscilloscopeCanvas extends Canvas {

	static final int MAXCHANNELLENGTH = 1000;
	static final int MAXCHANNELS = 8;
    static Color[] channelColors = {
          Color.green,
          Color.blue,
          Color.red,
          Color.magenta,
          Color.white,
          Color.black,
          Color.orange, 
          Color.pink,
    };

    
    
    static final int CHANNEL_0 = 0;
    static final int CHANNEL_1 = 1;
    static final int CHANNEL_2 = 2;
    static final int CHANNEL_3 = 3;
    static final int CHANNEL_4 = 4;
    static final int CHANNEL_5 = 5;
    static final int CHANNEL_6 = 6;
    static final int CHANNEL_7 = 7;
    
    Bug theBug;
    double timeBase = 10.0;
    /**
     * Cleared by initOscilloscope; nothing reads it.
     */
    boolean completeScan = false;
    
	/**
	 * One sample array per channel, created on the channel's first point; null means no data yet.
	 */
	double[][] dataY;
	int channelLength = 0;	// time samples per display
	int channelPos = 0;
	/**
	 * Raw values are divided by these before storing; 0 then plots on the centre line and ±0.5 at
	 * the edges, so 40 on channel 0 reaches the top.
	 */
	double[] channelScale = {80.0, 4.0, 30.0, 12.0, 10.0, 2.0, 2.0, 2.0};
	boolean[] channelDisplay = {true, true, true, true, true, true, false, false};
	
	OscilloscopeCanvas(Bug b) {
		theBug = b;
		initOscilloscope();
	}	

	OscilloscopeCanvas(Bug b, double delta_t) {
		theBug = b;
		// Samples span timeBase seconds; for example, 10.0/0.01 gives 1000. The one-argument
		// constructor leaves this at 0.
		channelLength = (int)(timeBase/delta_t);
		initOscilloscope();
	}	
	
	public void initOscilloscope( ) {
		dataY = new double[MAXCHANNELS][];
		completeScan = false;
		channelPos = 0;
	}
	
	public void clear( ) {
		initOscilloscope();
		repaint();
	}
	
	public void paint(Graphics g) {	
		plotAxes(g);
   		plotData(g);
	}

	public void stepTime() {
		Graphics g = getGraphics();
		plotTime(g, getBackground());
		// Erasing the old tick before advancing keeps a single tick on screen.
		channelPos = (channelPos + 1)%channelLength;
		plotTime(g, Color.black);
		g.dispose();
	}
	
	public void plotTime(Graphics g, Color c) {
		int h = getSize().height;
   		g.setColor(c);
   		int xPos = (int)((double)(channelPos * getSize().width)/(double)channelLength);
   		g.drawLine(xPos, h-4, xPos, h);
	}

	
	
	public void acceptPoint(int channel, double v) {
		if (channel < 0 || channel >= MAXCHANNELS)
			return;
		if (dataY[channel] == null)
			dataY[channel] = new double[channelLength];
    	double newValue = v/channelScale[channel];
		if (channelDisplay[channel]) {
			Graphics g = getGraphics();
   			// Overdraw the previous sample at this position in the background colour so old pixels
   			// do not pile up.
   			plotPoint(g, channelPos, dataY[channel][channelPos], getBackground());
			plotPoint(g, channelPos, newValue, channelColors[channel]);
			g.dispose();
		}
		dataY[channel][channelPos] = newValue;		
	}

	
	public void enableChannel(int ch, boolean on) {
		if (channelDisplay[ch] == on)
			return;
		channelDisplay[ch] = on;
		double [] values = dataY[ch];
		if (values != null) {
			Graphics g = getGraphics(); 
			// Switching off greys the stored trace rather than erasing it; the next paint leaves
			// it out entirely.
			g.setColor(on ? channelColors[ch] : (Color.gray));
			for (int t=0; t<channelLength; t++) {
				plotPoint(g, t, values[t]);
			}			
			g.dispose();
		}
	}
	
	
	private void plotPoint(Graphics g, int t, double v) {
		int xPos = (int)((double)(t * getSize().width)/channelLength);
		// Screen y grows downward, so larger values plot higher.
		int yPos = (int)((0.5 - v)*getSize().height);
    	g.drawLine(xPos, yPos, xPos, yPos);
	}
	
	private void plotPoint(Graphics g, int t, double v, Color c) {
		g.setColor(c);
		plotPoint(g, t, v);
	}
	
	private void plotAxes(Graphics g) {
		g.setColor(Color.darkGray);
		g.drawLine(0, getSize().height/2, getSize().width, getSize().height/2);
		g.drawLine(0, 0, 0, getSize().height);
	}

    private void plotData(Graphics g) {	
		for (int i=0; i<MAXCHANNELS; i++) {
			if (channelDisplay[i]) {
				double [] v = dataY[i];
				if (v != null) {					
			   		g.setColor(channelColors[i]);								
					for (int t=0; t<channelLength; t++) {
						plotPoint(g, t,  v[t]);
					}
				}
			}	
		}
   		plotTime(g, Color.black);
    }
 
}
