// Stand-in for the Kalang runtime's kalang.annotation.Nullable: a plain marker annotation.
package kalang.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface Nullable {
}
