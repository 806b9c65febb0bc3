// Stand-in for Android-ViewPagerIndicator's IconPagerAdapter.
package com.viewpagerindicator;

public interface IconPagerAdapter {

    /** The drawable shown for page index in an IconPageIndicator. */
    int getIconResId(int index);

    int getCount();
}
