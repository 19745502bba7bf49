package Scheduler;

/**
 * A caller's part: a producer sends three items over "items" and one over "right"; a consumer
 * receives the items, and a chooser receives on whichever of "left" and "right" has a sender.
 */
public class Example {
	public static void main(String[] args){
		Process producer = new Process(){
			public void run(){
				for(int i=1; i<=3; i++)
					request(new Request(this, "send" + i, true, "unary", "items", (Object) i));
				request(new Request(this, "send4", true, "unary", "right", (Object) "last"));
			}
		};
		Process consumer = new Process(){
			public void run(){
				for(int i=1; i<=3; i++)
					System.out.println("consumer got " + request(new Request(this, "receive" + i, false, "unary", "items")));
			}
		};
		Process chooser = new Process(){
			public void run(){
				Object got = request(new Request(this, "choice", false, "binary", "left", "right"));
				System.out.println("chooser got " + got + " on " + chosen);
			}
		};
		// The scheduler's run() never returns; as a daemon it ends with the processes.
		Scheduler_2 s = new Scheduler_2(new Process[]{producer, consumer, chooser}, true);
		s.setDaemon(true);
		s.start();
	}
}
