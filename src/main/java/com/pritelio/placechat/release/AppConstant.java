package com.pritelio.placechat.release;

import java.util.Arrays;
import java.util.List;

public class AppConstant {

	public static final int NUM_OF_COLUMNS = 3;

	public static final int GRID_PADDING = 8;

	public static final String PHOTO_ALBUM = "NAT";

	/**
	 * Extensions are lowercase without a leading dot. Arrays.asList gives a fixed-size list.
	 */
	public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg",
			"png");
}
