package com.pritelio.placechat.release.views.imagezoom;

/**
 * Time runs from 0 to duration, and change is the total amount added to start.
 */
public interface Easing {
	double easeIn(double time, double start, double change, double duration);
	double easeOut(double time, double start, double change, double duration);
	double easeInOut(double time, double start, double change, double duration);
}
