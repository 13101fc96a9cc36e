/**
 * Holds a feedback controller's shared state. Reference, perception and time arrive through the
 * accept methods. update calls the subclass's outputFunction only when time has advanced, then
 * saves the error and accumulated error as the baseline for the next step. Error is perception
 * minus reference, and disabling clears that error history.
 */
abstract class Controller {

	double perception = 0;
	double reference = 0;
	double output = 0;
	double time = 0;

	boolean enabled = true;
	
	protected double previousTime = 0;
	protected double previousError = 0;
	
	protected double accumulatedError = 0;
	protected double previousAccumulatedError = 0;
		
	void acceptReference(double newRefValue) {
		this.reference = newRefValue;
	}

	void acceptPerception(double newPerception) {
		this.perception = newPerception;
	}

	void acceptTime(double newTime) {
		if (newTime > previousTime)
			time = newTime;
	}

	void enable(boolean becomeEnabled) {
		if (enabled != becomeEnabled) {
			enabled = becomeEnabled;
			if (!enabled) {
				previousError = 0;
				accumulatedError = 0;
				previousAccumulatedError = 0;
			}
		}
	}

	void update() {
		if (time > previousTime) {
			outputFunction();
			previousAccumulatedError = accumulatedError;
			previousError = error();
			previousTime = time;
		}
	}
	
	abstract void outputFunction();

	public double error() {
		return enabled ? (perception - reference) : 0;
	}
}
