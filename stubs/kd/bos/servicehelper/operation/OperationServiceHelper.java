/*
 * Stand-in for the platform's operation service: runs one operation over documents, with the
 * validators that the operation plug-in adds, and hands back each document with its messages.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationServiceHelper {

    public static ExtendedDataEntity[] executeOperate(String operateKey, AbstractOperationServicePlugIn plugIn,
                                                      DynamicObject... dataEntities) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            entities[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        AddValidatorsEventArgs e = new AddValidatorsEventArgs();
        plugIn.onAddValidators(e);
        for (AbstractValidator validator : e.getValidators()) {
            validator.setOperateKey(operateKey);
            validator.setDataEntities(entities);
            validator.validate();
        }
        return entities;
    }
}
