/*
 * Counter of pending requests for one direction (true means send) and channel.
 */
package Scheduler;

class Waiting{
	boolean cmd;
	String chan;
	int count;
	
	public Waiting(boolean cmd, String chan, int count){
		this.cmd = cmd;
		this.chan =chan;
		this.count =count;
	}
}
