/*
 * Stand-in for the platform's QueryServiceHelper: queries need the platform's database, which is
 * not here.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("No platform database to query " + entityName);
    }
}
