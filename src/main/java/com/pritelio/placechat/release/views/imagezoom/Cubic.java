/*
 * Cubic easing curves, each mapping elapsed time to a value between start and start plus change.
 */
package com.pritelio.placechat.release.views.imagezoom;

public class Cubic implements Easing {
	/**
	 * For time 5 of duration 10, start 0, change 100: easeOut gives 87.5 and easeIn gives 12.5.
	 */
	public double easeOut(double time, double start, double change, double duration) {
		return change * ((time = time / duration - 1) * time * time + 1) + start;
	}

	public double easeIn(double time, double start, double change, double duration) {
		return change * (time /= duration) * time * time + start;
	}

	public double easeInOut(double time, double start, double change, double duration) {
		// Time is scaled so each half lasts 1; for time 7.5 of 10, change 100: 1.5, minus 2 gives
		// -0.5, result 93.75.
		if ((time /= duration / 2) < 1) return change / 2 * time * time * time + start;
		return change / 2 * ((time -= 2) * time * time + 2) + start;
	}
}
