/*
 * Pairs pending communication requests from a set of processes and completes them, one match per
 * pass, on its own thread. Processes add requests through enqueue, which appends to pending and
 * wakes the scheduler. run calls schedule forever. Each pass first releases await and await_guard
 * requests whose condition holds. It then scans pairs in pending for the first compatible send and
 * receive, copies the payload across, tells each choosing process which channel was used, wakes
 * both processes and removes them. A pass blocks on the scheduler's own monitor when nothing
 * matched or fewer than two requests remain.
 */
package Scheduler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

public class Scheduler_2 extends Thread {
	
	String scheduled;
	/**
	 * Number of matches made so far, used only to number the debug lines.
	 */
	int count = 0;
	String waitlist = "";
	/**
	 * Counters keyed by direction and channel: enqueue raises every matching entry or adds a new
	 * one, and dequeue lowers the entries whose channel equals the request's channel1.
	 */
	ArrayList <Waiting> wl= new  ArrayList <Waiting>();	
	Random ran = new Random();
	boolean debug;
	/**
	 * Set when the current pass finds a pair, and read at its end to decide whether to wait.
	 */
	boolean matched = false;
		
	/**
	 * Attaches this scheduler to every process and starts each one on its own thread; this thread
	 * itself is not started here, so requests enqueued before start() just accumulate in pending.
	 */
	public Scheduler_2(Process[] arr, boolean debug){
		this.debug = debug;
		for(int i=0; i<arr.length; i++){
			arr[i].scheduler = this;
			new Thread(arr[i]).start();
		}
	}
	
	LinkedList<Request> pending = new LinkedList<Request>();	
	
	public void run(){
		while(true)
			 schedule();
	}
	
	/**
	 * Synchronized, so it cannot run while a schedule pass holds the monitor, and its notifyAll
	 * ends the wait at the end of schedule. Example: a unary send on "a" when a (send, "a") entry
	 * exists raises that entry to 2; with no matching entry it adds (send, "a", 1). A binary
	 * request can raise two entries.
	 */
	synchronized void enqueue(Request r){
		pending.addLast(r);
		boolean found = false;
		for (Waiting w : wl) {
			switch (r.type) {
			case "unary":
				if (w.cmd == r.cmd && w.chan.equals(r.channel1)) {
					w.count++;
					found = true;
				}
				break;
				
			case "binary":
				if (w.cmd == r.cmd && (w.chan.equals(r.channel1) || w.chan.equals(r.channel2))){
					w.count++;
					found = true;
				}
				break;
			case "mixed":
				// A mixed request counts toward same-direction entries on the channel it uses in
				// that direction, and toward opposite-direction entries on its other channel.
				if ((w.cmd == r.cmd && r.cmd && w.chan.equals(r.channel1)) 
				|| (w.cmd == r.cmd && (!r.cmd) && w.chan.equals(r.channel2))
				|| (w.cmd!=r.cmd && r.cmd && w.chan.equals(r.channel2))
				|| (w.cmd!=r.cmd && (!r.cmd) && w.chan.equals(r.channel1))
				){
					w.count++;
					found = true;
				}
				break;
			}

		}
		if (!found )
			wl.add(new Waiting(r.cmd, r.channel1, 1));
		notifyAll();
	}
	
	/**
	 * Not synchronized itself; it is reached only from schedule and its helpers, which already
	 * hold the monitor.
	 */
	void dequeue(Request r){
		pending.remove(r);
		for (Waiting w : wl) {
			if (w.cmd == r.cmd && w.chan.equals(r.channel1))
				w.count--;
		}
	}
	
	/**
	 * Counts pending unary and binary requests in direction cmd ("send" or "receive") that use
	 * chan; a binary request counts if either channel matches. Example: with a unary send on "a"
	 * and a binary send on (a|b), count("send","a") is 2 and count("send","b") is 1.
	 */
	public synchronized int count(String cmd, String chan){
		int sum = 0;
		for(Request r : this.pending){
			String c;
			if(r.cmd) c = "send" ;
			else c = "receive" ;
			
			if(r.type.equals("unary") && c.equals(cmd) && r.channel1.equals(chan))  
				sum++;
			if(r.type.equals("binary") &&  c.equals(cmd) && (r.channel1.equals(chan) ||  r.channel2.equals(chan)))  
				sum++;
		}
		return sum;
	}
	
	/**
	 * Releases at most one await request: the first one for which some unary or binary request in
	 * the same direction uses either of its channels. That channel is stored in the process's
	 * chosen field, with channel1 preferred when both qualify.
	 */
	boolean check_await(){
		boolean found = false;
		Request r2 = null;
		for(Request r : pending){
			if(!r.type.equals("await")) continue;
			
			String c;
			if(r.cmd) c = "send" ;
			else c = "receive" ;

			int c1=count(c, r.channel1);
			int c2=count(c, r.channel2);
			if(c1 > 0 || c2 > 0){
				if(c1 > 0 ) r.process.chosen=r.channel1;
				else r.process.chosen=r.channel2;
				r.process.wakeup(r);
				r2 = r;
				found = true;
				break;
			}
		}
		// Removal waits until the loop ends, since removing from pending during iteration would throw
		// ConcurrentModificationException.
		if(found) dequeue(r2);
		return found;
	}
	
	/**
	 * Unlike check_await, this can release several await_guard requests in one pass, one for each
	 * guard that returns true.
	 */
	boolean check_await_guard(){
		boolean found = false;
		ArrayList<Request> released = new ArrayList<Request>();
		for(Request r : pending){
			if(!r.type.equals("await_guard")) continue;
			
			if(r.guard1.test(null))	{
				r.process.wakeup(r);
				released.add(r);
				found = true;
			}
		}
		for(Request r : released) dequeue(r);
		return found;
	}
	
	synchronized void schedule(){
		Request rem_r1 = null;
		Request rem_r2 = null;
		if(this.debug)
			print_wait_list();
		this.matched = false;
		// Awaits are checked before pairing, so they see the counts before this pass removes a
		// matched pair.
		check_await();
		check_await_guard();
		
		// Both loops cover all of pending, so every pair is tried in both orders; that is why only
		// a unary r1 and the binary-binary case need their own branches.
		for (Request r1 : pending) {
			if(r1.type.equals("await") || r1.type.equals("await_guard")) 
				continue;
			
			for (Request r2 : pending) {
				if(r2.type.equals("await") || r2.type.equals("await_guard")) 
					continue;
				
				if (r1 == r2) 
					continue;
				
				if (r1.type.equals("unary") && r2.type.equals("unary")) {
					if (r1.cmd == r2.cmd)
						continue;
					String r1_cmd, r2_cmd;
					if (r1.cmd) {
						r1_cmd = "send";
						r2_cmd = "receive";
					} else {
						r2_cmd = "send";
						r1_cmd = "receive";
					}
					
					if (r1.channel1.equals(r2.channel1)) {
						// Exactly one side is a receiver here, and only that side's guard is
						// consulted, against the sender's data.
						if((!r1.cmd && r1.guard1!=null) || (!r2.cmd && r2.guard1!=null))
						{
							if((!r1.cmd && r1.guard1.test(r2.data1)) || (!r2.cmd && r2.guard1.test(r1.data1))){
								rem_r1 = r1;
								rem_r2 = r2;
								this.matched = true;
								unary_unary(r1, r2, r1_cmd, r2_cmd);
							}
						}
						else
						{
							rem_r1 = r1;
							rem_r2 = r2;
							this.matched = true;
							unary_unary(r1, r2, r1_cmd, r2_cmd);
						}
					}
				} else if(r1.type.equals("unary") && r2.type.equals("mixed")) {//The scheduling of mixed choice
					// The mixed request sends on channel1 and receives on channel2, so a unary
					// send must use channel2 and a unary receive must use channel1; the mixed
					// request's own cmd is not checked.
					if(r1.cmd) {
						if (r1.channel1.equals(r2.channel2)) {
							rem_r1 = r1;
							rem_r2 = r2;
							this.matched = true;
							unary_mixed(r1, r2, "send", "receive", r1.channel1);
						}
					} else {
						if (r1.channel1.equals(r2.channel1) && (r1.guard1 == null || r1.guard1.test(r2.data1))) {
							rem_r1 = r1;
							rem_r2 = r2;
							this.matched = true;
							unary_mixed(r1, r2, "receive", "send", r1.channel1);
						}
					}
				} else if(r1.type.equals("unary") && r2.type.equals("binary")) {//binary choice
					if (r1.cmd == r2.cmd)
						continue;
					String r1_cmd, r2_cmd;
					if (r1.cmd) {
						r1_cmd = "send";
						r2_cmd = "receive";
					} else {
						r2_cmd = "send";
						r1_cmd = "receive";
					}
					
					if (r1.channel1.equals(r2.channel1) || r1.channel1.equals(r2.channel2)) {
						// When the binary request is the receiver, the guard for the matching
						// channel applies: guard1 for channel1, otherwise guard2. If both channels
						// equal the unary channel, the channel1 path is taken.
						if(!r2.cmd){
							if(r1.channel1.equals(r2.channel1)){
								if(r2.guard1!=null){
									if(r2.guard1.test(r1.data1)){
										rem_r1 = r1;
										rem_r2 = r2;
										this.matched = true;
										// The binary request is passed first, so that unary_binary
										// tells its process which channel was chosen.
										unary_binary(r2, r1, r2_cmd, r1_cmd, r1.channel1);
									}
								}
								else {
									rem_r1 = r1;
									rem_r2 = r2;
									this.matched = true;
									unary_binary(r2, r1, r2_cmd, r1_cmd, r1.channel1);
								}
							}else{
								if(r2.guard2!=null){
									if(r2.guard2.test(r1.data1)){
										rem_r1 = r1;
										rem_r2 = r2;
										this.matched = true;
										unary_binary(r2, r1, r2_cmd, r1_cmd, r1.channel1);
									}
								}
								else {
									rem_r1 = r1;
									rem_r2 = r2;
									this.matched = true;
									unary_binary(r2, r1, r2_cmd, r1_cmd, r1.channel1);
								}					
							}
						}
						else if(r1.guard1 == null || r1.guard1.test(r2.data1)) {
							rem_r1 = r1;
							rem_r2 = r2;
							this.matched = true;
							unary_binary(r2, r1, r2_cmd, r1_cmd, r1.channel1);
						}
					}

					}
					else if (r1.type.equals("binary") && r2.type.equals("binary")) {
					if (r1.cmd == r2.cmd)
						continue;
					
					String r1_cmd, r2_cmd;
					if (r1.cmd) {
						r1_cmd = "send";
						r2_cmd = "receive";
					} else {
						r2_cmd = "send";
						r1_cmd = "receive";
					}
					if ((r1.channel1.equals(r2.channel1) && r1.channel2
							.equals(r2.channel2))
							|| (r1.channel1.equals(r2.channel2) && r2.channel1
									.equals(r1.channel2))) {
						// The remainder of nextInt(9999) divided by 2 is 0 or 1, giving an even
						// choice between the two shared channels.
						int r = ran.nextInt(9999) % 2; //All of the two channels are the same. Randomly pick a channel to schedule
						rem_r1 = r1;
						rem_r2 = r2;
						this.matched = true;
						if (r == 0)
							binary_binary(r1, r2, r1_cmd, r2_cmd, r1.channel1);
						else
							binary_binary(r1, r2, r1_cmd, r2_cmd, r1.channel2);
					} else if (r1.channel1.equals(r2.channel1) || r1.channel1.equals(r2.channel2)) {
						rem_r1 = r1;
						rem_r2 = r2;
						this.matched = true;
						binary_binary(r1, r2, r1_cmd, r2_cmd, r1.channel1);
					} else if (r2.channel1.equals(r1.channel2) || r2.channel2.equals(r1.channel2)) {
						rem_r1 = r1;
						rem_r2 = r2;
						this.matched = true;
						binary_binary(r1, r2, r1_cmd, r2_cmd, r1.channel2);
					}
				}
				
				// Stops after the first match, so at most one pair is matched per pass, and
				// removal happens only after both loops have ended.
				if(rem_r1 != null) break; 
			}
			if(rem_r1 != null) break; 
		}
		
		if(rem_r1 != null) dequeue(rem_r1);
		if(rem_r2 != null) dequeue(rem_r2);
		// wait() releases the monitor until enqueue calls notifyAll. After a match with at least
		// two requests left, the next pass starts at once. An interrupt just ends the wait.
		if(!this.matched || this.pending.size()<2)
		{
			try{			  
			  wait();				  
			}
			catch(InterruptedException e1)
			{}
		}	
	}
	
	/**
	 * Copies the payload from the sending side to the receiving side. When r1 is the receiver,
	 * r2's data is copied to r1 if it is not null.
	 */
	void unary_unary(Request r1, Request r2, String r1_cmd, String r2_cmd){
		count++;
		if(debug)
			System.out.println("\tSchedule " + count + " ==> " + r1_cmd + "-"
					+ r1.channel1 + "  and  " + r2_cmd + "-" + r2.channel1 + "\n");
		if (r1_cmd.equals("send") && r1.data1 != null) {
			r2.data1 = r1.data1;
		} else if(r2.data1 != null){
			r1.data1 = r2.data1;
		}
		r1.process.wakeup(r1);
		r2.process.wakeup(r2);
		scheduled = r1.channel1;
	}
	
	/**
	 * r1 is the binary request and r2 the unary one, as the caller passes them; only the binary
	 * process is told the chosen channel.
	 */
	void unary_binary(Request r1, Request r2, String r1_cmd, String r2_cmd, String chan){
		count++;
		if(debug)
			System.out.println("\tSchedule " + count + " ==> " + r2_cmd + "-"
					+ r2.channel1 + "  and  " + r1_cmd + "-" + "(" + r1.channel1 + "|" + r1.channel2 + ")" + "\n");
		if(r1_cmd.equals("send"))
			r2.data1 = r1.data1;
		else r1.data1 = r2.data1;
		r1.process.chosen(chan);
		r1.process.wakeup(r1);
		r2.process.wakeup(r2);
		scheduled = chan;
	}
	
	/**
	 * r1 is the unary request and r2 the mixed one; only the mixed process learns which of its
	 * channels fired.
	 */
	void unary_mixed(Request r1, Request r2, String r1_cmd, String r2_cmd, String chan){
		count++;
		if(debug)
			System.out.println("\tSchedule " + count + " ==> " + r1_cmd + "-"
					+ r1.channel1 + "  and  " + "(" + "send:" + r2.channel1 + "|" + "receive:" + r2.channel2 + ")");
		if(r1_cmd.equals("send"))  r2.data1 = r1.data1;
		if(r1_cmd.equals("receive")) r1.data1 = r2.data1;
		r2.process.chosen(chan);
		r1.process.wakeup(r1);
		r2.process.wakeup(r2);
		scheduled = chan;
	}
	
	void binary_binary(Request r1, Request r2, String r1_cmd, String r2_cmd, String chan){
		count++;
		if(debug)
			System.out.println("\tSchedule " + count + " ==> " + 
					r1_cmd + "-" + "(" +
					r1.channel1 +"|"+
					r1.channel2 +")" + "  and  "
					+ r2_cmd + "-" + "(" +
					r2.channel1+"|"+
					r2.channel2 +")"+"\n");
		if(r1_cmd.equals("send"))
			r2.data1 = r1.data1;
		else r1.data1 = r2.data1;
		// Both requests offered a choice, so both processes are told the channel.
		r1.process.chosen(chan);
		r2.process.chosen(chan);
		r1.process.wakeup(r1);
		r2.process.wakeup(r2);
		scheduled = chan;
	}
	
	/**
	 * Rebuilds waitlist as one line describing every pending request, and prints it.
	 */
	void print_wait_list(){
		waitlist = "";
		for (Request r : pending) {
			String r_cmd;
			if (r.cmd)
				r_cmd = "send";
			else
				r_cmd = "receive";
			if (r.type.equals("await")) {
				waitlist = waitlist + "await_" + r_cmd + "-" + r.channel1
						+ "-" + r.channel2 + ";   ";
				continue;
			}
			if (r.type == "unary")
				waitlist = waitlist + r_cmd + "-" + r.channel1 + ";   ";
			else if(r.type == "mixed"){
				waitlist = waitlist + "(" + "send:"+r.channel1 + "|" + "receive:"+ r.channel2 + ");   ";
			}
			else
				waitlist = waitlist + r_cmd + "-" + "(" + r.channel1 + "|"
						+ r.channel2 + ")" + ";   ";
		}
		System.out.println(waitlist + "\n");
	}
}
