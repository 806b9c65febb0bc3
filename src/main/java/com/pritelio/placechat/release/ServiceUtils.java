/*
 * Checks whether a service with a given class name is running; two wrappers read that class name
 * from string resources for the online and GPS services.
 */
package com.pritelio.placechat.release;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils
{




    /**
     * Walks the running-services list and returns true if any entry's class name equals
     * serviceClassName; after a match it keeps counting only to print the total.
     */
    private static Boolean CheckService(String serviceClassName, Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 500 running services are returned, so a match beyond that many is not seen.
        List<ActivityManager.RunningServiceInfo> rs = manager.getRunningServices(500);

        Boolean haveService = false;
        ActivityManager.RunningServiceInfo runningServiceInfo;

        int i = 0;
        int servicesFound = 0;
        while (i < rs.size())
        {
            runningServiceInfo = rs.get(i);
            if( runningServiceInfo.service.getClassName().equals(serviceClassName ))
            {
                servicesFound++;
                haveService = true;
            }
            i++;
        }

        System.out.println("socketError services found : " +  servicesFound);
        return haveService;
    }


    public static Boolean CheckOnlineService( Context context )
    {
        return CheckService(context.getString(R.string.SERVICE_ONLINE_PACKAGENAME), context);
    }

    public static Boolean CheckGPSService(Context context )
    {
        return CheckService(context.getString(R.string.PLACECHAT_GPS_SERVICE_PACKAGENAME), context);
    }
}
