/*
 * Predicate the scheduler applies to a sender's data, or to null, before releasing a request.
 */
package Scheduler;

public interface Guard {
	boolean test(Object d);
}
