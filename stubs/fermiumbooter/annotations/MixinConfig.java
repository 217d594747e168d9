// Stand-in for FermiumBooter's fermiumbooter.annotations.MixinConfig: marks a config class whose MixinToggle fields switch mixin configs.
package fermiumbooter.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface MixinConfig {
    String name();

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    @interface MixinToggle {
        String earlyMixin() default "";
        boolean defaultValue();
    }
}
