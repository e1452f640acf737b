/*
 * Keeps the counters of one file transfer behind the TransferMonitor interface. Callers set the
 * limit, advance the offset with addBytes, count resets and record elapsed time. reset and
 * addElapsed also print to standard output while printing is on, which it is by default. toString
 * reports elapsed time, interval, reset count and percent done.
 */
package com.velronia.udpft;

/**
 * Tracks the progress of a file transfer.
 */
public class TransferStatistics implements TransferMonitor  {


	protected boolean active;
	protected boolean printing=true;
	protected long limit;
	protected long offset;

	protected long startTime;

	protected long bytes;
	protected long interval;
	protected long elapsed;

	protected int count;
	
	protected int state;


	public TransferStatistics(boolean activeflag){
		// The start time is taken when the object is built; setStartTime can replace it.
		startTime = System.currentTimeMillis();
		this.offset = 0;
		active = activeflag;
	}
	
	@Override
	public void reset(){
		// count grows by one per reset and is shown in toString.
		count++;
		if(printing){
			System.out.print(unnamed.StringDecoder.decode(""));
		}
	}

	public int getState() {
		return state;
	}
	
	@Override
	public void pause() {
		 
	}

	/**
	 * Gets the time the statistics class was created.
	 */
	public long getStartTime(){
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isPrinting() {
		return printing;
	}

	public void setPrinting(boolean printing) {
		this.printing = printing;
	}

	public int getCount() {
		return count;
	}

	public long getOffset() {
		return offset;
	}

	public boolean isActive() {
		return active;
	}


	public long getLimit(){
		return limit;
	}

	public long getBytes() {
		return bytes;
	}

	public long getInterval() {
		return interval;
	}

	public long getElapsed() {
		return elapsed;
	}


	public void setActive(boolean active) {
		this.active = active;
	}




	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public void setOffset(long offset) {
		this.offset = offset; 
	}

	@Override
	public void setLimit(long limit) {
		this.limit = limit;
	}

	@Override
	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	@Override
	public void setInterval(long interval) {
		this.interval = interval;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	public void setDeadline(long deadline) {
		this.bytes = deadline;
	}

	@Override
	public void setState(int s) {
		this.state = s;
	}

	/**
	 * The short value widens to int, so both setState overloads store the same field.
	 */
	public void setState(short s) {
		this.state = s;
	}
	
	/**
	 * Advances the offset by the given number of bytes.
	 */
	@Override
	public void addBytes(long nbytes){
		// Adds to the offset, while setOffset replaces it: after setOffset(0), addBytes(400) twice
		// leaves 800.
		offset += nbytes;

	}
	
	@Override
	public String toString() {
		// Long integer math, multiplied before dividing so small fractions are not lost, then
		// truncated: offset 250 and limit 1000 give 25. limit must be set to a nonzero value
		// first, or the division throws ArithmeticException.
		long pc = offset*100/limit;
		return unnamed.StringDecoder.decode("")+elapsed+unnamed.StringDecoder.decode("")+interval+unnamed.StringDecoder.decode("")+count+unnamed.StringDecoder.decode("")+pc+unnamed.StringDecoder.decode("");
		
	}

	/**
	 * Records the elapsed time and prints the statistics when printing is enabled.
	 * @param sec
	 */
	@Override
	public void addElapsed(long sec){
		// The value replaces elapsed rather than adding to it.
		elapsed = sec;
		if(printing){
			System.out.println(toString());
		}
	}


}
