// Stand-in for the Kalang runtime's kalang.annotation.Nonnull: a plain marker annotation.
package kalang.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Nonnull {
}
