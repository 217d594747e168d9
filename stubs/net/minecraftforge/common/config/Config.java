// Stand-in for Forge's net.minecraftforge.common.config.Config (1.12.2): the annotation and nested annotations the mod's config uses.
package net.minecraftforge.common.config;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Config {
    /**
     * Only modid exists here; Forge's annotation also offers name, type and category, which cannot
     * be set against this stub.
     */
    String modid();

    @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD, ElementType.TYPE})
    @interface Comment { String[] value(); }

    @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD, ElementType.TYPE})
    @interface Name { String value(); }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    @interface RangeDouble { double min() default Double.MIN_VALUE; double max() default Double.MAX_VALUE; }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    @interface RangeInt { int min() default Integer.MIN_VALUE; int max() default Integer.MAX_VALUE; }

    @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD, ElementType.TYPE})
    @interface RequiresMcRestart {}

    @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD, ElementType.TYPE})
    @interface RequiresWorldRestart {}

    enum Type { INSTANCE }
}
