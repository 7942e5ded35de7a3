// Stand-in for Icepick's @State: marks a field that Icepick.saveInstanceState /
// restoreInstanceState carry through a Bundle (read by reflection at run time, no annotation processor).
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface State {
    /** Bundler that writes and reads the field; Bundler.class itself means "none, use the field's type". */
    @SuppressWarnings("rawtypes")
    Class<? extends Bundler> value() default Bundler.class;
}
