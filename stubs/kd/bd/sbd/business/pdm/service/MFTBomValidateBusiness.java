/*
 * Stand-in for another application's MFTBomValidateBusiness: a row must carry an aux property
 * when its material's master material has auxptymustinput ticked.
 */
package kd.bd.sbd.business.pdm.service;

import kd.bos.dataentity.entity.DynamicObject;

public class MFTBomValidateBusiness {

    /** The second argument, null from every caller, is not read. */
    public static boolean isAuxpMustInput(DynamicObject material, Object other, DynamicObject createOrg) {
        return material.getDynamicObject("masterid").getBoolean("auxptymustinput");
    }
}
