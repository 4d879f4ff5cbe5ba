package app.stitch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PackagePrefixSetTest {

    /**
     * Which entries survive must not depend on order: a longer name is dropped whether its shorter
     * prefix comes before or after it in the list.
     */
    @Test
    public void keepsOnlyTheShortestPrefixes() {
        // "b.c" is covered by "b", which is not the set's first entry.
        assertEquals(new TreeSet<String>(Arrays.asList("a", "b")),
                new PackagePrefixSet(null, new ArrayList<String>(Arrays.asList("b", "a", "b.c"))).packageNames);
        // One short name replaces every longer entry it prefixes.
        assertEquals(new TreeSet<String>(Arrays.asList("o")),
                new PackagePrefixSet(null, new ArrayList<String>(Arrays.asList("o.a", "o.b", "o.c", "o"))).packageNames);
    }
}
