/*
 * JUnit tests that run Scheduler_2 over P processes and check how requests on named channels are
 * paired. Each P runs a lambda body that issues requests through ask, which records what each
 * request returned and the channel left in chosen. When the body ends, P counts down a latch.
 * Tests wait on that latch through finished, or poll the scheduler's pending list through
 * waitPending, then assert on the recorded values and on count. A P that never finishes keeps its
 * latch at 1, which is how a test shows that a request was never paired.
 */
package Scheduler;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

public class SchedulerTest {

	/** A process whose body is given; it keeps what its requests returned and the last chosen. */
	static class P extends Process {
		/**
		 * Gets this P as its argument, so each lambda issues requests through p.ask.
		 */
		final Consumer<P> body;
		final List<Object> got = new ArrayList<Object>();
		/**
		 * Copied from chosen after every ask, so it holds the choice made for the most recent
		 * request only.
		 */
		String saw;
		/**
		 * Counted down only when the body returns; a process still blocked in request keeps a
		 * count of 1.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		P(Consumer<P> body){
			this.body = body;
		}

		/**
		 * chosen is read only after request has returned, so saw reflects this request's choice
		 * only if the scheduler sets chosen before it calls wakeup.
		 */
		void ask(Request r){
			got.add(request(r));
			saw = chosen;
		}

		public void run(){
			body.accept(this);
			done.countDown();
		}

		/**
		 * The five-second bound turns a hung pairing into a test failure instead of a blocked
		 * build.
		 */
		void finished() throws InterruptedException {
			assertTrue("process did not finish", done.await(5, TimeUnit.SECONDS));
		}
	}

	/**
	 * Marked as a daemon so the scheduler thread does not keep the JVM alive after the test
	 * returns.
	 */
	static Scheduler_2 start(boolean debug, P... ps){
		Scheduler_2 s = new Scheduler_2(ps, debug);
		s.setDaemon(true);
		s.start();
		return s;
	}

	/** Waits until the scheduler holds n pending requests. */
	static void waitPending(Scheduler_2 s, int n) throws InterruptedException {
		// Polls up to 500 times at 10 ms apart, about five seconds in all, and reads
		// pending.size() while holding s's monitor.
		for(int i=0; i<500; i++){
			synchronized(s){
				if(s.pending.size() == n) return;
			}
			Thread.sleep(10);
		}
		fail("requests not pending");
	}

	@Test
	public void unaryItemsArriveInOrder() throws Exception {
		P sender = new P(p -> {
			for(int i=1; i<=3; i++)
				p.ask(new Request(p, "s" + i, true, "unary", "c", (Object) i));
		});
		P receiver = new P(p -> {
			for(int i=1; i<=3; i++)
				p.ask(new Request(p, "r" + i, false, "unary", "c"));
		});
		start(false, sender, receiver);
		receiver.finished();
		sender.finished();
		assertEquals(List.of(1, 2, 3), receiver.got);
	}

	@Test
	public void guardedReceiveRefusesASendAndLeavesItPending() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		P refused = new P(p -> p.ask(new Request(p, "s1", true, "unary", "c", (Object) 1)));
		// binary and mixed senders on "c" are refused too
		P refusedBinary = new P(p -> p.ask(new Request(p, "s3", true, "binary", "x", "c", (Object) 3)));
		P refusedMixed = new P(p -> p.ask(new Request(p, "s4", true, "mixed", "c", "y", (Object) 4)));
		P accepted = new P(p -> {
			try { go.await(); } catch(InterruptedException e){}
			p.ask(new Request(p, "s2", true, "unary", "c", (Object) 2));
		});
		P receiver = new P(p -> p.ask(new Request(p, "r", false, "unary", "c", (Guard) d -> d.equals(2))));
		Scheduler_2 s = start(false, refused, refusedBinary, refusedMixed, accepted, receiver);
		// The four requests are the three refused senders and the receiver; accepted is still held
		// by go, so the guard sees values 1, 3 and 4 before 2 arrives.
		waitPending(s, 4);
		go.countDown();
		receiver.finished();
		accepted.finished();
		assertEquals(List.of(2), receiver.got);
		// Counts the two senders still pending on c: the unary s1 and the binary s3. The mixed s4
		// is not counted, which matches countsPendingUnaryAndBinaryRequestsOnly.
		assertEquals(2, s.count("send", "c"));
		assertEquals(1, refused.done.getCount());
	}

	@Test
	public void binaryChoiceTellsTheChannelAndFiltersByGuard() throws Exception {
		P binarySender = new P(p -> p.ask(new Request(p, "bs", true, "binary", "a", "b", (Object) 5)));
		P receiverOnB = new P(p -> p.ask(new Request(p, "r", false, "unary", "b")));
		// guard1 refuses what comes on "c", guard2 accepts what comes on "d"
		P binaryReceiver = new P(p -> p.ask(new Request(p, "br", false, "binary", "c", "d", d -> false, d -> true)));
		P senderOnC = new P(p -> p.ask(new Request(p, "sc", true, "unary", "c", (Object) 1)));
		P senderOnD = new P(p -> p.ask(new Request(p, "sd", true, "unary", "d", (Object) 2)));
		start(false, binarySender, receiverOnB, binaryReceiver, senderOnC, senderOnD);
		binarySender.finished();
		receiverOnB.finished();
		binaryReceiver.finished();
		assertEquals("b", binarySender.saw);
		assertEquals(List.of(5), receiverOnB.got);
		assertEquals("d", binaryReceiver.saw);
		assertEquals(List.of(2), binaryReceiver.got);
		// A count of 1 shows that the refused sender on c is still blocked.
		assertEquals(1, senderOnC.done.getCount());
	}

	@Test
	public void binaryAgainstBinaryAgreesOnAChannelAndPassesData() throws Exception {
		P sender = new P(p -> p.ask(new Request(p, "bs", true, "binary", "g", "h", (Object) 9)));
		P receiver = new P(p -> p.ask(new Request(p, "br", false, "binary", "h", "g")));
		start(false, sender, receiver);
		sender.finished();
		receiver.finished();
		// Either channel is acceptable; the test checks only that both sides agree on it.
		assertTrue(sender.saw.equals("g") || sender.saw.equals("h"));
		assertEquals(sender.saw, receiver.saw);
		assertEquals(List.of(9), receiver.got);
	}

	@Test
	public void mixedChoiceMovesDataEitherWay() throws Exception {
		// send on "m" or receive on "n"; a receiver on "m" makes it send
		P mixedSends = new P(p -> p.ask(new Request(p, "m1", true, "mixed", "m", "n", (Object) 4)));
		P receiverOnM = new P(p -> p.ask(new Request(p, "r", false, "unary", "m")));
		// send on "p" or receive on "q"; a sender on "q" makes it receive
		P mixedReceives = new P(p -> p.ask(new Request(p, "m2", true, "mixed", "p", "q", (Object) 0)));
		P senderOnQ = new P(p -> p.ask(new Request(p, "s", true, "unary", "q", (Object) 6)));
		start(false, mixedSends, receiverOnM, mixedReceives, senderOnQ);
		mixedSends.finished();
		receiverOnM.finished();
		mixedReceives.finished();
		senderOnQ.finished();
		assertEquals("m", mixedSends.saw);
		assertEquals(List.of(4), receiverOnM.got);
		assertEquals("q", mixedReceives.saw);
		assertEquals(List.of(6), mixedReceives.got);
	}

	@Test
	public void awaitTellsTheChannelBeforeTheProcessGoesOn() throws Exception {
		P awaiting = new P(p -> {
			p.ask(new Request(p, "aw", false, "await", "k", "l"));
			// Sends on the channel the await reported; receiverOnL listens only on l, so this
			// request pairs only if saw is "l".
			p.ask(new Request(p, "s", true, "unary", p.saw, (Object) 3));
		}){
			// the scheduler thread pauses right after the wakeup, so the process reads chosen first
			void wakeup(Request r){
				super.wakeup(r);
				try{
					Thread.sleep(100);
				}
				catch(InterruptedException e){}
			}
		};
		P receiverOnL = new P(p -> p.ask(new Request(p, "r", false, "unary", "l")));
		start(false, awaiting, receiverOnL);
		receiverOnL.finished();
		awaiting.finished();
		assertEquals("l", awaiting.saw);
		assertEquals(List.of(3), receiverOnL.got);
	}

	@Test
	public void awaitGuardReleasesEveryRequestWhoseGuardHolds() throws Exception {
		int[] pendingAtRelease = new int[1];
		P waiter = new P(p -> {
			// This request gives no direction or channel; its guard ignores its argument and is
			// true once two sends on x are pending.
			p.ask(new Request(p, "g", "await_guard", d -> p.scheduler.count("send", "x") >= 2));
			pendingAtRelease[0] = p.scheduler.count("send", "x");
			p.ask(new Request(p, "r1", false, "unary", "x"));
			p.ask(new Request(p, "r2", false, "unary", "x"));
		});
		P first = new P(p -> p.ask(new Request(p, "s1", true, "unary", "x", (Object) 1)));
		P second = new P(p -> p.ask(new Request(p, "s2", true, "unary", "x", (Object) 2)));
		start(false, waiter, first, second);
		waiter.finished();
		assertEquals(2, pendingAtRelease[0]);
		assertTrue(waiter.got.containsAll(List.of(1, 2)));

		// two that hold in the same pass
		P one = new P(p -> p.ask(new Request(p, "g1", "await_guard", d -> true)));
		P two = new P(p -> p.ask(new Request(p, "g2", "await_guard", d -> true)));
		// Built without being started; it starts only after both await_guard requests are pending,
		// so a single pass finds both guards true.
		Scheduler_2 s = new Scheduler_2(new Process[]{one, two}, false);
		waitPending(s, 2);
		s.setDaemon(true);
		s.start();
		one.finished();
		two.finished();
		synchronized(s){
			// Both guarded requests were released, so nothing is left pending.
			assertTrue(s.pending.isEmpty());
		}
	}

	@Test
	public void countsPendingUnaryAndBinaryRequestsOnly() throws Exception {
		Process[] ps = {
			new P(p -> p.ask(new Request(p, "u", true, "unary", "c", (Object) 1))),
			new P(p -> p.ask(new Request(p, "b1", true, "binary", "c", "c", (Object) 2))),
			new P(p -> p.ask(new Request(p, "b2", true, "binary", "d", "c", (Object) 3))),
			new P(p -> p.ask(new Request(p, "r", false, "unary", "c"))),
			new P(p -> p.ask(new Request(p, "m", false, "mixed", "c", "c", (Object) 4))),
		};
		// the scheduler thread is not started, so every request stays pending
		Scheduler_2 s = new Scheduler_2(ps, false);
		waitPending(s, 5);
		// u, b1 and b2 make 3; b1 names c twice but counts once, and the mixed request m is not
		// counted.
		assertEquals(3, s.count("send", "c"));
		assertEquals(1, s.count("receive", "c"));
		assertEquals(1, s.count("send", "d"));
	}

	@Test
	public void debugPrintsWaitListAndPairings() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try{
			P sender = new P(p -> p.ask(new Request(p, "s", true, "unary", "t", (Object) 1)));
			P receiver = new P(p -> p.ask(new Request(p, "r", false, "unary", "t")));
			start(true, sender, receiver);
			receiver.finished();
			String trace = buf.toString();
			// The wait list shows each pending request as its direction and channel, such as
			// "send-t;".
			assertTrue(trace, trace.contains("send-t;") && trace.contains("receive-t;"));
			assertTrue(trace, trace.contains("Schedule 1 ==> "));
		}
		finally{
			System.setOut(out);
		}
	}
}
