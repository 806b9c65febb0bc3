// Stand-in for the Localytics SDK's AnalyticsListener (never called by the stand-in).
package com.localytics.android;

import java.util.Map;

public interface AnalyticsListener {

    void localyticsSessionWillOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

    void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume);

    void localyticsSessionWillClose();

    void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease);
}
