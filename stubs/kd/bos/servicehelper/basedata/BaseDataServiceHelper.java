/*
 * Stand-in for the platform's BaseDataServiceHelper: base data control needs the platform's
 * database, which is not here.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        throw new UnsupportedOperationException("No platform database for the base data of " + entityName);
    }
}
