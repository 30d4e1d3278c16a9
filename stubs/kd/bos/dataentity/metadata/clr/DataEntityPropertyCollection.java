/*
 * Stand-in for the platform's DataEntityPropertyCollection: property name to property, which is
 * the row type for an entry and the type word (text, boolean, integer, ...) for any other field.
 * get(name) is null where the type has no such property.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

public class DataEntityPropertyCollection extends LinkedHashMap<String, Object> {
}
