/*
 * Progress callback for a transfer: setters for counters and timing, a status code, a count
 * increment, reset and a completion query.
 */
package com.velronia.transfer;

public interface TransferListener {
    public void setCurrent(long c);
    public void setTotal(long t);
    public void setBegin(long b);
    public void setElapsed(long e);
    public void setSize(long t);
    public void addElapsed(long l);
    public void setStatus(int s);

    public void incrementCount();
    public void reset();
    public boolean isDone();
}
