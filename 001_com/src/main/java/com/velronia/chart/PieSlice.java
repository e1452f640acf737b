/*
 * Holds one slice's value and fill colour, which PieChart.drawPie reads directly.
 */
package com.velronia.chart;

import java.awt.Color;

public class PieSlice {
	Color color;
	double value;
	
	public PieSlice(double value, Color color){
		this.value = value;
		this.color = color;
	}
}
