// Stand-in for Forge's net.minecraftforge.fml.relauncher.ReflectionHelper (1.12.2): sets a private field found under any of the given names.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;

public class ReflectionHelper {
    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String... fieldNames) {
        // Forge reports these failures with its UnableToFindFieldException and
        // UnableToAccessFieldException; this stub throws plain RuntimeExceptions.
        for (String name : fieldNames) {
            Field field;
            try { field = classToAccess.getDeclaredField(name); }
            catch (NoSuchFieldException e) { continue; }
            try {
                field.setAccessible(true);
                field.set(instance, value);
                return;
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to set field " + name + " of " + classToAccess.getName(), e);
            }
        }
        throw new RuntimeException("No field " + String.join("/", fieldNames) + " in " + classToAccess.getName());
    }
}
