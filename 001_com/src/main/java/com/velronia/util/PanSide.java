/*
 * Lists the three pan positions: left, centre and right.
 */
package com.velronia.util;

/**
 * The side an {@link AudioPlayer} pans its sound to.
 */
public enum PanSide {
	LEFT, CENTER, RIGHT
}
