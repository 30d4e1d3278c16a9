package kd.bd.mpdm.common.utils;

/**
 * PDM parameters. With no platform parameter settings here, a parameter is the JVM system property
 * of the same name (-DReplacePlanSubmitValRatio=true), off when unset.
 */
public class PdmParamSetHelper {

    public static boolean getBooleanParamValue(String paramName) {
        return Boolean.getBoolean(paramName);
    }
}
