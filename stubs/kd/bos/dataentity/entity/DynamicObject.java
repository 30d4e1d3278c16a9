/*
 * Stand-in for the platform's DynamicObject: holds one value per property of its type, starting
 * from the property's default (false, 0, an empty entry). A property that the type lacks is an
 * error, so a field read under a wrong name shows.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>(16);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getProperties().forEach((name, property) -> this.values.put(name, this.defaultValue(property)));
    }

    private Object defaultValue(Object property) {
        // An entry property holds its row type, a plain one its type word.
        if (property instanceof DynamicObjectType) {
            return new DynamicObjectCollection((DynamicObjectType) property);
        }
        if ("boolean".equals(property)) {
            return Boolean.FALSE;
        }
        if ("integer".equals(property)) {
            return 0;
        }
        return "long".equals(property) ? (Object) 0L : null;
    }

    private void checkProperty(String name) {
        if (!this.values.containsKey(name)) {
            throw new IllegalArgumentException(this.type.getName() + " has no property " + name);
        }
    }

    public Object get(String name) {
        this.checkProperty(name);
        return this.values.get(name);
    }

    public void set(String name, Object value) {
        this.checkProperty(name);
        this.values.put(name, value);
    }

    public String getString(String name) {
        Object value = this.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return (Boolean) this.get(name);
    }

    public int getInt(String name) {
        return ((Number) this.get(name)).intValue();
    }

    public long getLong(String name) {
        return ((Number) this.get(name)).longValue();
    }

    public Date getDate(String name) {
        return (Date) this.get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) this.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) this.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) this.get(name);
    }

    public DynamicObjectType getDynamicObjectType() {
        return this.type;
    }

    public DynamicObjectType getDataEntityType() {
        return this.type;
    }
}
