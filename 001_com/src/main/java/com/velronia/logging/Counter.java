package com.velronia.logging;

/**
 * This class is used by SequenceCounters
 * @see SequenceCounters
 */
class Counter {
	long value = 0;
	long getValue(){
		return value;
	}
	long incrementAndGet(){
		return ++value;
	}

}
