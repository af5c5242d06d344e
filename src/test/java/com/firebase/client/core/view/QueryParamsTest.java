/*
 * Checks QueryParams, which holds optional start, end and limit bounds for a query. Each builder
 * call returns a new copy and leaves the shared DEFAULT_PARAMS untouched. Equality and hashing
 * depend only on which parts are set. getQueryObjects turns each params object into a map of short
 * keys, in the order the set holds them.
 */
package com.firebase.client.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.firebase.client.FirebaseException;
import com.firebase.client.snapshot.NodePriority;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;

public class QueryParamsTest {

    private static final QueryParams DEFAULT = QueryParams.DEFAULT_PARAMS;

    @Test
    public void partsAreSetOnCopiesAndAllThreeAreInvalid() throws FirebaseException {
        // startAt with a name sets both the start priority and the start name, but only on the
        // returned copy.
        QueryParams started = DEFAULT.startAt(new NodePriority(1.0), "a");
        assertTrue(DEFAULT.isDefault());
        assertTrue(started.hasStartSet() && !started.hasEndSet());
        QueryParams startAndEnd = started.endAt(new NodePriority(9.0));
        assertEquals("a", startAndEnd.getStartName());
        assertTrue(startAndEnd.isValid());
        assertTrue(DEFAULT.limit(5).endAt(new NodePriority(2.0)).isValid());
        // Start, end and limit together are invalid, while start with end or limit with end pass.
        assertFalse(startAndEnd.limit(5).isValid());
        try {
            // A start name containing '/' throws FirebaseException instead of returning a copy.
            DEFAULT.startAt(new NodePriority(1.0), "a/b");
            fail("a key with '/' is refused");
        } catch (FirebaseException expected) {
        }
    }

    @Test
    public void equalityCountsOnlySetParts() throws FirebaseException {
        QueryParams a = DEFAULT.startAt(new NodePriority(1.0), "x").limit(3);
        // The same parts set in the opposite order must compare and hash equal.
        QueryParams b = DEFAULT.limit(3).startAt(new NodePriority(1.0), "x");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, a.limit(4));
        // A start without a name differs from one named "x". An end set to NULL_PRIORITY still
        // counts as a set part, so it differs from having no end.
        assertNotEquals(DEFAULT.startAt(new NodePriority(1.0)), DEFAULT.startAt(new NodePriority(1.0), "x"));
        assertNotEquals(DEFAULT.limit(3), DEFAULT.limit(3).endAt(NodePriority.NULL_PRIORITY));
    }

    @Test
    public void queryObjectsHoldTheSetParts() throws FirebaseException {
        Map<String, Object> fromLimit = new HashMap<String, Object>();
        // A NULL_PRIORITY start appears as an "sp" key mapped to null, not as an absent key.
        fromLimit.put("sp", null);
        fromLimit.put("vf", "l");
        fromLimit.put("l", 10);
        Map<String, Object> named = new HashMap<String, Object>();
        named.put("sp", "p");
        named.put("sn", "k");
        named.put("ep", 2.0);
        QueryParams first = DEFAULT.startAt(NodePriority.NULL_PRIORITY).limit(10);
        QueryParams second = DEFAULT.startAt(new NodePriority("p"), "k").endAt(new NodePriority(2.0));
        // LinkedHashSet keeps insertion order, so the expected list must follow first and then
        // second.
        assertEquals(Arrays.asList(fromLimit, named),
                QueryParams.getQueryObjects(new LinkedHashSet<QueryParams>(Arrays.asList(first, second))));
    }
}
