/**
 * PID controller whose outputFunction, run by update once time advances, sets output to minus the
 * sum of the proportional, derivative and integral terms, clamped to ±1000 by default. The
 * integral leaks: the old sum decays by exp(-leak·Δt) before err·Δt is added, so leak 0.5 with Δt
 * 2 keeps about 0.37 of it. When disabled, the output is zero.
 */
class PIDController extends Controller {

	static final int NUM_CONTROL_PARAMS = 4;
	static final double MAXABSOUTPUT = 1000;
	static final int
		PROP_FACTOR = 0,
		DIFF_FACTOR = 1,
		INTEG_FACTOR = 2,
		LEAK_FACTOR = 3;
	
	double minOutput = -MAXABSOUTPUT;
	double maxOutput = MAXABSOUTPUT;
	double[] controlParams = new double[NUM_CONTROL_PARAMS];
	
	PIDController() {
		initPIDController(50.0, 10.0, 0, 0.5);
	}
		
	void initPIDController(double k0, double k1, double k2, double leak) {
		controlParams[PROP_FACTOR] = k0;
		controlParams[DIFF_FACTOR] = k1;
		controlParams[INTEG_FACTOR] = k2;
		controlParams[LEAK_FACTOR] = leak;
	}
	
	void outputFunction() {
		if (time > previousTime) {
			if (enabled) {
				double deltaTime = time - previousTime;
				double err = error();
				accumulatedError = previousAccumulatedError*Math.exp(-controlParams[LEAK_FACTOR]*deltaTime) + err*deltaTime;
				double diffPart = controlParams[DIFF_FACTOR]*(err-previousError)/deltaTime;
				output = -controlParams[PROP_FACTOR]*err - diffPart -
	 		    		  controlParams[INTEG_FACTOR]*accumulatedError;
				output = JRKUtils.TrimDouble(minOutput, output, maxOutput);
			} else {
				output = 0;
		    }
		}
	}
													  
}
