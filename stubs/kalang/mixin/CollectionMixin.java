// Stand-in for the Kalang runtime's kalang.mixin.CollectionMixin: only asList, which CmdLine calls.
package kalang.mixin;

import java.util.Arrays;
import java.util.List;

public class CollectionMixin {

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
