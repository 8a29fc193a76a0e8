// Stand-in for the permission library cn.com.superLei.aoparms, which no registry serves; AspectJ
// weaves this aspect into the app at build time.
package cn.com.superLei.aoparms.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import cn.com.superLei.aoparms.AopArms;
import cn.com.superLei.aoparms.annotation.Permission;
import cn.com.superLei.aoparms.annotation.PermissionDenied;
import cn.com.superLei.aoparms.annotation.PermissionNoAskDenied;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Aspect
public class PermissionAspect {
    /** Calls held until the user answers their request, by activity and request code. */
    private static final Map<String, ProceedingJoinPoint> PENDING = new HashMap<>();

    @Around("execution(@cn.com.superLei.aoparms.annotation.Permission * *(..)) && @annotation(permission)")
    public Object request(ProceedingJoinPoint call, Permission permission) throws Throwable {
        Activity activity = (Activity) call.getThis();
        for (String name : permission.value()) {
            if (AopArms.getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, permission.rationale(), Toast.LENGTH_SHORT).show();
                PENDING.put(key(activity, permission.requestCode()), call);
                activity.requestPermissions(permission.value(), permission.requestCode());
                return null;
            }
        }
        return call.proceed();
    }

    /** Every override in the hierarchy runs this; the first to find the held call answers it. */
    @After("execution(void android.app.Activity+.onRequestPermissionsResult(int, String[], int[]))"
            + " && this(activity) && args(requestCode, permissions, grantResults)")
    public void result(Activity activity, int requestCode, String[] permissions, int[] grantResults) throws Throwable {
        ProceedingJoinPoint call = PENDING.remove(key(activity, requestCode));
        if (call == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        boolean forGood = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                forGood |= !activity.shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            // runs the method again through the advice above, which now finds every permission granted
            Method method = ((MethodSignature) call.getSignature()).getMethod();
            method.setAccessible(true);
            method.invoke(activity, call.getArgs());
        } else {
            invoke(activity, forGood ? PermissionNoAskDenied.class : PermissionDenied.class, requestCode, denied);
        }
    }

    private static String key(Activity activity, int requestCode) {
        return System.identityHashCode(activity) + ":" + requestCode;
    }

    private static void invoke(Object target, Class<? extends Annotation> type, int requestCode, List<String> denied)
            throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(type)) {
                method.invoke(target, requestCode, denied);
            }
        }
    }
}
