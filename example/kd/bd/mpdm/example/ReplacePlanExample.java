package kd.bd.mpdm.example;

import java.math.BigDecimal;

import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.opplugin.bombasedata.ReplacePlanOp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Example run doing the host's part: makes two replacement plans from the product's schema,
 * submits them through ReplacePlanOp and prints each plan's messages, or that it passed.
 */
public class ReplacePlanExample {

    public static void main(String[] args) {
        DynamicObject bolt = material(1L, "BOLT-01");
        DynamicObject screw = material(2L, "SCREW-01");
        // Ratios 60 and 30 only fail with ReplacePlanSubmitValRatio on.
        DynamicObject passing = plan("RP-001", bolt, screw);
        // Priorities 0 and 1 hold the same material.
        DynamicObject failing = plan("RP-002", bolt, bolt);
        System.out.println("Advanced replacement " + (ReplaceUpdateBomUtils.isAdvanceRep() ? "on" : "off"));
        for (ExtendedDataEntity plan : OperationServiceHelper.executeOperate("submit", new ReplacePlanOp(),
                passing, failing)) {
            String number = plan.getDataEntity().getString("number");
            if (plan.getErrorMessages().isEmpty()) {
                System.out.println(number + ": passed");
            }
            for (String message : plan.getErrorMessages()) {
                System.out.println(number + ": " + message);
            }
        }
    }

    private static DynamicObject material(long id, String number) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("id", id);
        material.set("number", number);
        material.set("masterid", material);
        return material;
    }

    /**
     * A by-ratio plan: the main material at priority 0 (60%) and its replacement at priority 1
     * (30%), in the replacement entry, or in the main entry when advanced replacement is on.
     */
    private static DynamicObject plan(String number, DynamicObject mainMaterial, DynamicObject repMaterial) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("pdm_replaceplan");
        plan.set("number", number);
        plan.set("replacestra", "1002");
        plan.set("replacemethod", "A");
        plan.set("byratio", true);
        mainRow(plan, 0, mainMaterial, "60");
        if (ReplaceUpdateBomUtils.isAdvanceRep()) {
            mainRow(plan, 1, repMaterial, "30");
        } else {
            DynamicObject row = plan.getDynamicObjectCollection("repmaterentry").addNew();
            row.set("reppriority", 1);
            row.set("isrep", true);
            row.set("repmaterial", repMaterial);
            row.set("repreplaceratio", new BigDecimal("30"));
        }
        return plan;
    }

    private static void mainRow(DynamicObject plan, int priority, DynamicObject material, String ratio) {
        DynamicObject row = plan.getDynamicObjectCollection("mainmaterentry").addNew();
        row.set("priority", priority);
        row.set("isreplace", true);
        row.set("material", material);
        row.set("replaceratio", new BigDecimal(ratio));
        row.set("entrybyratio", true);
        row.set("entryreplacemethod", "A");
        row.set("kittingrepclass", "A");
    }
}
