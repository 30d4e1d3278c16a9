/*
 * Stand-in for the platform's BusinessDataServiceHelper: makes a new object of an entity, with the
 * types built from the entity's schema, the resource metadata/<entity>.properties, or, for the
 * host's base data that a plan points at, from the schema below. A schema line is
 * entity=field:type,...; a field of type entry has its rows' fields on the line named after it.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataServiceHelper {

    private static final String BASE_DATA_SCHEMA = "bd_material=id:long,number:text,masterid:basedata,"
            + "materialattr:text,isenablematerialversion:boolean,auxptymustinput:boolean\n"
            + "bd_auxproperty=value:text\n"
            + "bd_bomversion=id:long\n"
            + "bos_org=id:long\n";

    public static DynamicObject newDynamicObject(String entityName) {
        Properties schema = new Properties();
        try (InputStream in = BusinessDataServiceHelper.class.getResourceAsStream("/metadata/" + entityName + ".properties")) {
            if (in == null) {
                schema.load(new StringReader(BASE_DATA_SCHEMA));
            } else {
                schema.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new DynamicObject(getType(schema, entityName));
    }

    private static DynamicObjectType getType(Properties schema, String name) {
        String fields = schema.getProperty(name);
        if (fields == null) {
            throw new IllegalArgumentException("No schema for entity " + name);
        }
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String field : fields.split(",")) {
            String[] nameType = field.trim().split(":");
            properties.put(nameType[0], "entry".equals(nameType[1]) ? getType(schema, nameType[0]) : nameType[1]);
        }
        return new DynamicObjectType(name, properties);
    }
}
