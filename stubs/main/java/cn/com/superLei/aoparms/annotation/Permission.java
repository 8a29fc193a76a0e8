// Stand-in for part of the permission library cn.com.superLei.aoparms (see PermissionAspect.java).
package cn.com.superLei.aoparms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method of an Activity runs only once all these permissions are granted. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Permission {
    String[] value();

    String rationale() default "";

    int requestCode() default 0;
}
