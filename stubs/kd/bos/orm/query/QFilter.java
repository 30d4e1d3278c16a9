/*
 * Stand-in for the platform's QFilter: holds its conditions (property, compare, value), joined by
 * and.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>(16);

    public QFilter(String property, String cp, Object value) {
        this.conditions.add(new Object[] {property, cp, value});
    }

    public QFilter and(QFilter filter) {
        this.conditions.addAll(filter.conditions);
        return this;
    }
}
