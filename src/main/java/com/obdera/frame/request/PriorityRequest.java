/*
 * A cancellable request that a queue orders by priority and then by arrival. It also measures how
 * long it has taken since it was first queued. Subclasses parse the raw response and deliver the
 * result.
 */
package com.obdera.frame.request;

import android.os.SystemClock;

import com.obdera.frame.log.LogHelper;

public abstract class PriorityRequest<T> implements Comparable<PriorityRequest<T>> {
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private boolean canceled = false;
    /**
     * The queue sets this when the request is added. compareTo unboxes it, so it must be set
     * before two requests are compared.
     */
    private Integer sequence;
    private long startTime = 0;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public abstract RequestResult<T> parseNetworkResponse(Object response);

    public abstract void deliver(T result);

    void logTimeCost(final String tag) {
      // Reports the milliseconds elapsed since markStart under the Query tag.
      LogHelper.debug("Query",
              "%d ms: %s", (SystemClock.elapsedRealtime() - startTime), this.toString());
    }
    public void markStart(String tag){
        // Only the first call records the time, so adding the request again keeps its original
        // start.
        if(startTime==0){
            startTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public int compareTo(PriorityRequest<T> other) {
        // Higher priority first; the same priority in the order added.
        Priority left = getPriority();
        Priority right = other.getPriority();
        // Higher ordinals sort first. HIGH (2) against LOW (0) gives 0 - 2 = -2, so HIGH comes
        // first. With equal priorities, sequences 3 and 5 give -2, so 3 goes first.
        return left == right ? sequence - other.sequence : right.ordinal() - left.ordinal();
    }

    @Override
    public String toString() {
        return "[ ] " + "ClassName=" + getClass().getName() + " "
                + "Priority=" + getPriority() + " "
                + " Sequence=" + sequence;
    }
}
