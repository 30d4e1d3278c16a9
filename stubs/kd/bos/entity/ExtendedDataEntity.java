/*
 * Stand-in for the platform's ExtendedDataEntity: one document handed to an operation, with the
 * messages that its validators put on it.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final List<String> errorMessages = new ArrayList<>(16);

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return this.dataEntity;
    }

    /** A document with any message is blocked from the operation. */
    public List<String> getErrorMessages() {
        return this.errorMessages;
    }
}
