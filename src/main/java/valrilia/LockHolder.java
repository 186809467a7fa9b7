/*
 * Wraps one final Object, created per holder, usable as a monitor.
 */
package valrilia;

public class LockHolder {
    public final Object lock = new Object();

}
