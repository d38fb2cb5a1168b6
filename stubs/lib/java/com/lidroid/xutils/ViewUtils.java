// Working replacement for xUtils 2 ViewUtils: fills @ViewInject fields of an activity, a fragment or a
// view holder with root.findViewById(id), walking up the target's own (non-Android) class hierarchy.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.") || name.startsWith("java.")) {
                break;
            }
            for (Field f : c.getDeclaredFields()) {
                ViewInject inject = f.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                // Unlike xUtils, a view that is not found is still assigned as null, and a field
                // that does not fit throws instead of being logged.
                View view = root.findViewById(inject.value());
                try {
                    f.setAccessible(true);
                    f.set(target, view);
                } catch (Exception e) {
                    throw new IllegalStateException("@ViewInject " + c.getSimpleName() + "." + f.getName()
                            + ": view " + (view == null ? null : view.getClass().getName()) + " does not fit", e);
                }
            }
        }
    }
}
