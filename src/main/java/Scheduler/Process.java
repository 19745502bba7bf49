package Scheduler;

/**
 * A process; a caller's subclass puts its body in run() and talks to the others through
 * request(), which blocks until the scheduler has paired the request.
 */
public abstract class Process implements Runnable {
	Scheduler_2 scheduler;

	/**
	 * The channel the scheduler picked for the last binary, mixed or await request.
	 */
	protected String chosen;

	// The request last released; kept so that a wakeup before the wait is not lost.
	private Request released;

	void chosen(String chan){
		this.chosen = chan;
	}

	synchronized void wakeup(Request r){
		released = r;
		notifyAll();
	}

	/**
	 * Hands r to the scheduler, blocks until it is paired, then returns r.data1 (for a receive,
	 * the sender's value). enqueue is called outside this monitor, since the scheduler calls
	 * wakeup while holding its own.
	 */
	public Object request(Request r){
		scheduler.enqueue(r);
		synchronized(this){
			while(released != r){
				try{
					wait();
				}
				catch(InterruptedException e){}
			}
			released = null;
		}
		return r.data1;
	}
}
