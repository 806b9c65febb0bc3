package com.pritelio.placechat.release;

public class Constants {

    /**
     * The filters below are subsets of these codes. NOT_FRIENDS_ONLY omits "2" and "5", and
     * FRIENDS_AND_PEOPLE_ONLY keeps "1" and "2".
     */
    public static final String[] ALL_PEOPLE = {"1", "2", "3", "4", "5"};
    public static final String[] NORMAL_FRIENDS_ONLY = {"2"};
    public static final String[] OFFERS_ONLY = {"3", "4"};
    public static final String[] FRIENDS_AND_PEOPLE_ONLY = {"1", "2"};
    public static final String[] NOT_FRIENDS_ONLY = {"1", "3", "4"};

	public static final int CHECK_IN_DISTANCE = 500;

	public static final int MIN_CHARS_TO_SEARCH = 3;

	public static final int BUTTON_ANIMATION_DURATION = 200;

	public static final String DATE_FORMAT = "dd.MM.yyyy";
	public static final int MAX_YEAR_DATE_PICKER = -13;

	public  static final String FLURRY_APP_ID_DEBUG = "FLURRY_DEBUG_APP_ID_PLACEHOLDER";
	public  static final String FLURRY_APP_ID_PROD = "FLURRY_PROD_APP_ID_PLACEHOLDER";
}
