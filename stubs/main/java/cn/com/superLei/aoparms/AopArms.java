// Stand-in for part of the permission library cn.com.superLei.aoparms (see PermissionAspect.java).
package cn.com.superLei.aoparms;

import android.app.Application;

public class AopArms {
    private static Application application;

    /** Keeps the application, whose permission state the woven calls check. */
    public static void init(Application app) {
        application = app;
    }

    public static Application getContext() {
        return application;
    }
}
