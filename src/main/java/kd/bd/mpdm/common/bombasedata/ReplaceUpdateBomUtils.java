package kd.bd.mpdm.common.bombasedata;

import kd.bd.mpdm.common.utils.PdmParamSetHelper;

public class ReplaceUpdateBomUtils {

    /** PDM parameter that turns advanced replacement on. */
    public static final String ADVANCE_REP_PARAM = "AdvanceReplace";

    /**
     * 是否启用高级替代
     */
    public static boolean isAdvanceRep() {
        return PdmParamSetHelper.getBooleanParamValue(ADVANCE_REP_PARAM);
    }
}
