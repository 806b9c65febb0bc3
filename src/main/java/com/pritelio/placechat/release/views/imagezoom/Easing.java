package com.pritelio.placechat.release.views.imagezoom;

/**
 * Time runs from 0 to duration, and end is the total change added to start.
 */
public interface Easing {
	double easeIn(double time, double start, double end, double duration);
	double easeOut(double time, double start, double end, double duration);
	double easeInOut(double time, double start, double end, double duration);
}
