/*
 * Holds the optional start bound, end bound and limit of a query, each with its own flag saying
 * whether it was set. The builders startAt, endAt and limit never change the receiver; each copies
 * the current settings and overwrites one part, so instances such as DEFAULT_PARAMS can be shared.
 * getQueryObject turns the set parts into a map with short keys, which backs toString, hashCode
 * and the batch conversion in getQueryObjects, while equals compares the fields directly.
 */
package com.firebase.client.core.view;

import com.firebase.client.FirebaseException;
import com.firebase.client.snapshot.NodePriority;
import com.firebase.client.utilities.Validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryParams {

    /**
     * Has no bound or limit set, so isDefault is true for it and its query object is an empty map.
     */
    public static final QueryParams DEFAULT_PARAMS = new QueryParams();

    /**
     * Short keys used in the map built by getQueryObject; start and end each carry a priority key
     * and an optional name key.
     */
    private static final String START_PRIORITY = "sp";
    private static final String START_NAME = "sn";

    private static final String END_PRIORITY = "ep";
    private static final String END_NAME = "en";

    private static final String LIMIT = "l";
    private static final String VIEW_FROM = "vf";

    private NodePriority startPriority;
    private NodePriority endPriority;
    private String startName;
    private String endName;

    /**
     * Meaningful only while limitSet is true; otherwise it stays 0 and is neither put in the map
     * nor compared.
     */
    private int limit;

    /**
     * Each flag records whether its part was given, because a set bound may still hold a null
     * name, so the fields alone cannot show it.
     */
    private boolean startSet = false;
    private boolean endSet = false;
    private boolean limitSet = false;

    /**
     * The result has one map per element, in the set's iteration order; an empty set gives an
     * empty list.
     */
    public static List<Object> getQueryObjects(Set<QueryParams> params) {
        Iterator<QueryParams> iter = params.iterator();
        List<Object> queryIds = new ArrayList<Object>(params.size());
        while (iter.hasNext()) {
            QueryParams param = iter.next();
            queryIds.add(param.getQueryObject());
        }
        return queryIds;
    }

    public boolean isDefault() {
        return !this.startSet && !this.endSet && !this.limitSet;
    }

    private Map<String, Object> getQueryObject() {
        final Map<String, Object> queryObject = new HashMap<String, Object>();

        if (this.startSet) {
            // The priority is written whenever a start is set, even when it is a null priority.
            queryObject.put(START_PRIORITY, this.startPriority.getValue());

            // the name is only sent when present
            if (this.startName != null) {
                queryObject.put(START_NAME, this.startName);
            }
            // When the start has neither a name nor a non-null priority, the VIEW_FROM key is
            // added with the LIMIT key string as its value.
            if (this.startName == null && this.startPriority.isNull()) {
                queryObject.put(VIEW_FROM, LIMIT);
            }
        }

        if (this.endSet) {
            queryObject.put(END_PRIORITY, this.endPriority.getValue());

            // the name is only sent when present
            if (this.endName != null) {
                queryObject.put(END_NAME, this.endName);
            }
        }

        if (this.limitSet) {
            queryObject.put(LIMIT, this.limit);
        }

        return queryObject;
    }

    public String toString() {
        return this.getQueryObject().toString();
    }

    /**
     * Carries over only the parts flagged as set; priority references are shared rather than
     * duplicated, and unset parts keep their defaults.
     */
    private QueryParams copy() {
        final QueryParams params = new QueryParams();

        if (this.startSet) {
            params.startSet = true;
            params.startPriority = this.startPriority;
            params.startName = this.startName;
        }

        if (this.endSet) {
            params.endSet = true;
            params.endPriority = this.endPriority;
            params.endName = this.endName;
        }

        if (this.limitSet) {
            params.limitSet = true;
            params.limit = this.limit;
        }

        return params;
    }

    /**
     * False only when start, end and limit are all set together; any two or fewer give true.
     */
    public boolean isValid() {
        return !this.startSet || !this.endSet || !this.limitSet;
    }

    public QueryParams startAt(NodePriority startPriority) throws FirebaseException {
        return this.startAt(startPriority, null);
    }

    public QueryParams startAt(NodePriority startPriority, String startName) throws FirebaseException {
        // The name is checked before any copy is made; the one-argument overload passes null here,
        // giving a priority-only bound.
        Validation.validateNullableKey(startName);
        final QueryParams copy = copy();
        copy.startSet = true;
        copy.startPriority = startPriority;
        copy.startName = startName;
        return copy;
    }

    public QueryParams endAt(NodePriority endPriority) throws FirebaseException {
        return this.endAt(endPriority, null);
    }

    public QueryParams endAt(NodePriority endPriority, String endName) throws FirebaseException {
        Validation.validateNullableKey(endName);
        final QueryParams copy = copy();
        copy.endSet = true;
        copy.endPriority = endPriority;
        copy.endName = endName;
        return copy;
    }

    /**
     * The value is stored as given, with no range check.
     */
    public QueryParams limit(int limit) {
        final QueryParams copy = copy();
        copy.limitSet = true;
        copy.limit = limit;
        return copy;
    }

    public boolean hasStartSet() {
        return this.startSet;
    }

    public boolean hasEndSet() {
        return this.endSet;
    }

    public boolean hasLimitSet() {
        return this.limitSet;
    }

    public String getStartName() {
        return this.startName;
    }

    public NodePriority getStartPriority() {
        return this.startPriority;
    }

    public String getEndName() {
        return this.endName;
    }

    public NodePriority getEndPriority() {
        return this.endPriority;
    }

    public int getLimit() {
        return this.limit;
    }

    public boolean equals(Object o) {
        if (o instanceof QueryParams) {
            final QueryParams other = ((QueryParams) o);

            // Each part matches when both sides leave it unset, or both set it with equal
            // contents; one side set and the other unset makes the objects unequal.
            return (!this.startSet && !other.startSet || (this.startSet && other.startSet && this.startEqual(other))) &&
                (!this.endSet && !other.endSet || (this.endSet && other.endSet && this.endEqual(other))) &&
                (!this.limitSet && !other.limitSet || (this.limitSet && other.limitSet && this.limit == other.limit));

        } else {
            return false;
        }
    }
    
    /**
     * Derived from the same map that toString prints, so only the set parts affect it.
     */
    public int hashCode() {
        return this.getQueryObject().toString().hashCode();
    }

    private boolean startEqual(QueryParams other) {
        // Priorities match when compareTo returns 0; names match when both are null or when they
        // are equal strings.
        return this.startPriority.compareTo(other.startPriority) == 0 &&
            ((this.startName == null && other.startName == null) || (this.startName != null && this.startName.equals(other.startName)));
    }

    private boolean endEqual(QueryParams other) {
        return this.endPriority.compareTo(other.endPriority) == 0 &&
            ((this.endName == null && other.endName == null) || (this.endName != null && this.endName.equals(other.endName)));
    }

}
