package com.velronia.commons.piechart;

import java.awt.Color;

/**
 * Each slice of a pie.
 * 
 */
public class PieSlice {
	double value;
	Color color;
	public PieSlice(double value, Color color){
		this.value = value;
		this.color = color;
	}
}
