package com.elmetia.res;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void initFindsEveryResource() throws Exception {
        AppResources.init(RuntimeEnvironment.getApplication());

        ArrayList<String> missing = new ArrayList<String>();
        for (Class<?> holder : AppResources.class.getDeclaredClasses()) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getInt(null) == 0) {
                    missing.add(holder.getSimpleName() + "." + field.getName()
                            + " (" + AppResources.resourceName(field.getName()) + ")");
                }
            }
        }
        assertTrue("resources not found: " + missing, missing.isEmpty());
    }
}
