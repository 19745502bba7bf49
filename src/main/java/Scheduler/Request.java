/*
 * Holds one request a process hands to the scheduler: the requesting process, its direction (cmd
 * true means send), the kind of choice, up to two channel names, the payload and up to two guards.
 * The constructors differ only in which of these they fill, and unused channel fields are set to
 * the empty string rather than left null. When a pair is matched, the scheduler copies data1 from
 * the sending request to the receiving one, so after a receive completes, data1 holds the received
 * value.
 */
package Scheduler;

//represent communication request from a process
//cmd:true / send,  cmd:false / receive
public class Request {
	String id;	
	boolean cmd;
	/**
	 * The process whose wakeup is called once this request is matched or released.
	 */
	Process process;
	String type;	//unary /binary / mixed / await / await_guard
	/**
	 * For a mixed request, channel1 is the channel it sends on and channel2 the one it receives
	 * on.
	 */
	String channel1;
	String channel2;
	
	Object data1;			//the data to be transmitted

	public Request(Process process, String id, boolean cmd, String type, String channel1 ){
		this.process = process;
		this.id = id;
		this.cmd = cmd;
		this.type = type;
		this.channel1 =channel1;
		this.channel2 = "";
	}

	public Request(Process process, String id, boolean cmd, String type, String channel1 , Guard g){
		this.process = process;
		this.id = id;
		this.cmd = cmd;
		this.type = type;
		this.channel1 =channel1;
		this.channel2 = "";
		this.guard1 = g;
	}
	
	public Request(Process process, String id, boolean cmd, String type, String channel1, Object data1 ){
		this.process = process;
		this.id = id;
		this.cmd = cmd;
		this.type = type;
		this.channel1 =channel1;
		this.channel2 = "";
		
		this.data1 = data1;
	}

	public Request(Process process, String id, boolean cmd, String type, String channel1, String channel2 ){
		this.process = process;
		this.id = id;
		this.cmd = cmd;
		this.type = type;
		this.channel1 =channel1;
		this.channel2 = channel2;		
	}
	
	public Request(Process process, String id, boolean cmd, String type, String channel1, String channel2, Object data1 ){
		this.process = process;
		this.id = id;
		this.cmd = cmd;
		this.type = type;
		this.channel1 =channel1;
		this.channel2 = channel2;		
		
		this.data1 = data1;
	}

	//only for "await_guard"
	public Request(Process process, String id, String type, Guard g ){
		this.process = process;
		this.id = id;
		this.type = type;
		this.guard1 = g;
		this.channel1 = "";
		this.channel2 = "";
	}
	
	public Request(Process process, String id, boolean cmd, String type, String channel1, String channel2, Guard g1 ){
		this.process = process;
		this.id = id;
		this.cmd = cmd;
		this.type = type;
		this.channel1 =channel1;
		this.channel2 = channel2;		
		this.guard1 = g1;
	}

	public Request(Process process, String id, boolean cmd, String type, String channel1, String channel2, Guard g1, Guard g2 ){
		this.process = process;
		this.id = id;
		this.cmd = cmd;
		this.type = type;
		this.channel1 =channel1;
		this.channel2 = channel2;		
		this.guard1 = g1;
		this.guard2 = g2;		
	}

	/**
	 * On a receive, guard1 must accept the sender's data for a match on channel1, and guard2 for a
	 * match on channel2 of a binary receive.
	 */
	Guard guard1 = null;
	Guard guard2 = null;
}
