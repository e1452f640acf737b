/*
 * Holds a segment's index and length, visible only inside this package.
 */
package com.velronia.delta;

public class SegmentInfo
{
	int index;
	long length;
}
