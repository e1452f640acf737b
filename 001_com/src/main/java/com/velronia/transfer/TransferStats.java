/*
 * Keeps transfer progress in plain fields that are set through the TransferListener callbacks and
 * read back through getters. With verbose on, which is the default, setCurrent prints the full
 * toString summary after each update and incrementCount prints a short marker, so console output
 * follows every such call. reset does nothing and isDone always returns false, so completion is
 * not tracked here.
 */
package com.velronia.transfer;

public class TransferStats implements TransferListener {
    protected long current;
    protected long total;
    protected int count;
    protected long startTime;
    protected long elapsed;
    protected boolean verbose = true;
    protected int status;
    protected long size;
    protected boolean active;
    protected long createdAt;

    public int getStatus() {
        return status;
    }

    public String toString() {
        // The percentage is elapsed scaled by size, not current over total. For example, elapsed
        // 250 with size 1000 gives 25. A zero size yields 0 instead of dividing by zero.
        long percent = size == 0 ? 0 : (elapsed * 100) / size;
        return unnamed.D.k("") + current + unnamed.D.k("") + total + unnamed.D.k("") + count
                + unnamed.D.k("") + percent + unnamed.D.k("");
    }

    public void setStatus(int s) {
        status = s;
    }

    public void reset() {
    }

    public boolean isDone() {
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setCreatedAt(long m) {
        this.createdAt = m;
    }

    public long getTotal() {
        return total;
    }

    public void setStartTime(long m) {
        startTime = m;
    }

    public void setCurrent(long c) {
        current = c;
        if (verbose) {
            System.out.println(toString());
        }
    }

    public long getCurrent() {
        return current;
    }

    public void addElapsed(long l) {
        this.elapsed += l;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        count++;
        if (verbose) {
            System.out.print(unnamed.D.k(""));
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setCount(int m) {
        count = m;
    }

    public void setTotal(long m) {
        total = m;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public TransferStats(boolean active) {
        // createdAt is stamped at construction. startTime stays 0 until setStartTime or setBegin
        // is called, and both write the same field.
        createdAt = System.currentTimeMillis();
        elapsed = 0;
        this.active = active;
    }

    public void setElapsed(long e) {
        elapsed = e;
    }

    public long getSize() {
        return size;
    }

    /**
     * Overload taking a short, widened into the same int status field that setStatus(int) writes.
     */
    public void setStatus(short t) {
        status = t;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSize(long t) {
        size = t;
    }

    public void setBegin(long b) {
        this.startTime = b;
    }

}
