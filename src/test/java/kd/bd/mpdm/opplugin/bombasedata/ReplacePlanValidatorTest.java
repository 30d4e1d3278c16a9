/*
 * Exercises ReplacePlanValidator end to end. Helpers build plans and their main and replacement
 * entry rows from the product's schema, and submit() runs them through ReplacePlanOp with
 * OperationServiceHelper.executeOperate. Each test compares one list of messages per plan, in the
 * order the plans were passed, so both the texts and their order within a plan matter. The two
 * parameters are JVM system properties, which PdmParamSetHelper reads; a test sets them and
 * turnParametersOff clears them after it. Row numbers in expected messages are 1-based positions
 * in the entry.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plans made from the product's schema, submitted through ReplacePlanOp as the host runs it; each
 * plan's messages are checked by their text.
 */
class ReplacePlanValidatorTest {

    /**
     * Expected list for a plan that passes; List.equals compares elements only, so it matches the
     * empty ArrayList that a passing document holds.
     */
    private static final List<String> NONE = Collections.emptyList();
    /**
     * Distinct ids and numbers. The tests only hand these to rows and never change them, so
     * sharing them between tests carries no state.
     */
    private static final DynamicObject BOLT = material(1L, "BOLT");
    private static final DynamicObject SCREW = material(2L, "SCREW");
    private static final DynamicObject NUT = material(3L, "NUT");

    /**
     * System properties are shared by the whole JVM, so without this a test that turns on
     * AdvanceReplace would put every later test, in whatever order JUnit runs them, in advanced
     * mode.
     */
    @AfterEach
    void turnParametersOff() {
        System.clearProperty("AdvanceReplace");
        System.clearProperty("ReplacePlanSubmitValRatio");
    }

    @Test
    void submitChecksEveryPlanAndOtherOperationsAddNothing() {
        DynamicObject valid = planWithMain();
        rep(valid, 1, true, SCREW);
        DynamicObject noRepRows = planWithMain();
        assertEquals(Arrays.asList(NONE, msgs("未录入替代物料分录数据。")), submit("submit", valid, noRepRows));
        // The same plan objects under save get no message at all, not even the missing replacement
        // rows reported just above.
        assertEquals(Arrays.asList(NONE, NONE), submit("save", valid, noRepRows));
        // advancedPlan has priorities 0 and 1 in the main entry and no replacement rows, which
        // advanced mode is expected to accept.
        System.setProperty("AdvanceReplace", "true");
        assertEquals(NONE, submit(advancedPlan()));
    }

    @Test
    void headerByRatioNeedsMixedStrategyAndReplaceMethodA() {
        String byRatio = "替代策略为“混用替代”且替代方式为“替代”时，才允许勾选“按比例替代”，请调整。";
        // No replacement main either, which is not reported.
        DynamicObject wrongStrategy = plan();
        // The strategy stays 1001 from plan(), so byratio breaks the rule here.
        wrongStrategy.set("byratio", true);
        main(wrongStrategy, 0, false, BOLT);
        // ratioPlan sets strategy 1002, so only method B breaks the rule; the unchanged ratioPlan
        // after it gets nothing.
        DynamicObject wrongMethod = ratioPlan("60", "40");
        wrongMethod.set("replacemethod", "B");
        assertEquals(Arrays.asList(msgs(byRatio), msgs(byRatio), NONE),
                submit("submit", wrongStrategy, wrongMethod, ratioPlan("60", "40")));
    }

    @Test
    void standardMainEntryRules() {
        // Row 1 has a ratio without byratio, row 2's material demands aux property and BOM
        // version, and row 3 repeats row 1's BOLT with neither, so each row gets its own message
        // in row order.
        DynamicObject rows = plan();
        main(rows, 0, true, BOLT).set("replaceratio", new BigDecimal("10"));
        main(rows, 0, false, auxAndVersionMaterial());
        main(rows, 0, false, BOLT);
        // Priorities 1 and 2 differ, neither is 0, and both rows are replacement mains: three
        // messages for one plan.
        DynamicObject priorities = plan();
        main(priorities, 1, true, BOLT);
        main(priorities, 2, true, SCREW);
        // ratioPlan's BOLT row and this NUT row share priority 0 with ratios 50 and 60, so row 2
        // is reported.
        DynamicObject ratios = ratioPlan("50", "50");
        main(ratios, 0, false, NUT).set("replaceratio", new BigDecimal("60"));
        // A main entry in which no row has isreplace ticked.
        DynamicObject noMain = plan();
        main(noMain, 0, false, BOLT);
        rep(noMain, 1, true, SCREW);
        assertEquals(Arrays.asList(
                msgs("主物料第“1”行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                        "“主物料”第2行物料需填写“辅助属性”，请修改。",
                        "“主物料”第“2”行物料需录入“BOM版本”，请修改。",
                        "主物料中第“3”行物料，“物料编码”、“辅助属性”、“BOM版本”存在重复行，请调整。"),
                msgs("“主物料”页签的“优先级”应保持一致。", "“主物料”页签的“优先级”必须为0。",
                        "“主物料”存在多条被勾选的“替代主料”，请修改。"),
                msgs("主物料第“2”行物料的替代比例在同一优先级“0”下不一致，请修改。"),
                msgs("“主物料”只能有一条替代主料，请修改。")),
                submit("submit", rows, priorities, ratios, noMain));
    }

    @Test
    void standardReplacementEntryRules() {
        // Each replacement row below breaks one rule; rows 2 to 6 use priorities 1 to 5 with one
        // main each, so only the intended message is expected, in row order.
        DynamicObject rows = planWithMain();
        rep(rows, 0, true, SCREW);
        // Effective in 5 days but invalid in 2, so the effect date is after the invalid date.
        dates(rep(rows, 1, true, SCREW), "repeffectdate", 5, "repinvaliddate", 2);
        rep(rows, 2, true, SCREW).set("repreplaceratio", new BigDecimal("10"));
        rep(rows, 3, true, auxAndVersionMaterial());
        // Quantity type C with no step rows.
        rep(rows, 4, true, SCREW).set("repqtytype", "C");
        DynamicObject steps = rep(rows, 5, true, SCREW);
        steps.set("repqtytype", "C");
        // Steps 0-10 and 5-15 share the range 5 to 10.
        step(steps, "0", "10");
        step(steps, "5", "15");
        // Expired: only the priority is still checked, not the ratio.
        DynamicObject expired = rep(rows, 0, true, SCREW);
        expired.set("repinvaliddate", days(-1));
        expired.set("repreplaceratio", new BigDecimal("10"));
        // Main ratio 50 at priority 0; the replacement rows at priority 1 hold 25 and 20, so row 2
        // is reported.
        DynamicObject ratios = ratioPlan("50", "25");
        rep(ratios, 1, false, NUT).set("repreplaceratio", new BigDecimal("20"));
        assertEquals(Arrays.asList(
                msgs("“替代物料”第“1”行“优先级”不能与“主物料”“优先级”相同，请修改。",
                        "“替代物料”第“2”行“生效日期”大于“失效日期”，请修改。",
                        "替代物料第“3”行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                        "“替代物料”第“4”行“辅助属性”必录，请修改。",
                        "“替代物料”第“4”行“BOM版本”必录，请修改。",
                        "替代物料分录第5行,用量类型为阶梯时,阶梯用量分录不能为空。",
                        "替代物料分录第6行，对应阶梯用量出现重叠，请重新配置。",
                        "“替代物料”第“7”行“优先级”不能与“主物料”“优先级”相同，请修改。"),
                msgs("“替代物料”第2行物料的替代比例在同一优先级“1”下不一致，请修改。")),
                submit("submit", rows, ratios));
    }

    @Test
    void oneReplacementMainPerPriorityAndOverlappingDateRange() {
        String oneMain = "替代物料优先级“1”，同一个优先级，有且只能有一个“替代主料”，请修改。";
        // One replacement row at priority 1, not ticked as main.
        DynamicObject noMain = planWithMain();
        rep(noMain, 1, false, SCREW);
        // Open-ended ranges overlap.
        DynamicObject sameKey = planWithMain();
        // Same priority and material with no dates: expected both as a duplicate of rows 1 and 2
        // and as two mains at one priority.
        rep(sameKey, 1, true, SCREW);
        rep(sameKey, 1, true, SCREW);
        // The ranges end in 10 days and start in 20, so they don't overlap; two mains at priority
        // 1 pass because each range holds one.
        DynamicObject apart = planWithMain();
        rep(apart, 1, true, SCREW).set("repinvaliddate", days(10));
        rep(apart, 1, true, SCREW).set("repeffectdate", days(20));
        assertEquals(Arrays.asList(msgs(oneMain),
                msgs("同一优先级+生效区间，不能存在物料+辅助属性+版本号相同的分录，第“1”行和第“2”行重复，请调整。", oneMain),
                NONE), submit("submit", noMain, sameKey, apart));
    }

    @Test
    void prioritiesHoldingTheSameMaterialsInBothModes() {
        String same = "优先级为“0”、“1”的数据中，存在“物料编码”、“辅助属性”、“BOM版本”完全一致的数据，请调整。";
        // BOLT at main priority 0 and again at replacement priority 1.
        DynamicObject repeated = planWithMain();
        rep(repeated, 1, true, BOLT);
        DynamicObject other = planWithMain();
        rep(other, 1, true, SCREW);
        assertEquals(Arrays.asList(msgs(same), NONE), submit("submit", repeated, other));
        System.setProperty("AdvanceReplace", "true");
        // In advanced mode the same check runs on BOLT at main priorities 0 and 1.
        DynamicObject advanced = planWithMain();
        main(advanced, 1, true, BOLT);
        assertEquals(msgs(same), submit(advanced));
    }

    @Test
    void ratioTotalOnlyWithTheParameter() {
        // Without ReplacePlanSubmitValRatio a total of 90 passes.
        assertEquals(Arrays.asList(NONE, NONE), submit("submit", ratioPlan("60", "30"), ratioPlan("60", "40")));
        System.setProperty("ReplacePlanSubmitValRatio", "true");
        // A main ratio written as 60.00 still gives the text "90%", so the sum's text must not
        // carry the input's scale; 60 plus 40 makes 100 and passes.
        assertEquals(Arrays.asList(msgs("替代比例之和“90%”不等于“100%”，请修改。"), NONE),
                submit("submit", ratioPlan("60.00", "30"), ratioPlan("60", "40")));
    }

    @Test
    void advancedModeMainEntryRules() {
        System.setProperty("AdvanceReplace", "true");
        // Any replacement row is refused in advanced mode, whatever it holds.
        DynamicObject repRows = advancedPlan();
        rep(repRows, 2, true, NUT);
        // Only priority 0 in the main entry.
        DynamicObject onePriority = planWithMain();
        // Traced to the messages: row 1 has a ratio without byratio; row 2 has method B beside row
        // 1's A at priority 0 and reversed dates; row 3 (materialattr 10020) has repbynum; rows 4
        // and 5 at priority 2 hold 30 and 40; row 6 needs aux and version; row 8 repeats row 7.
        DynamicObject rows = plan();
        main(rows, 0, true, BOLT).set("replaceratio", new BigDecimal("10"));
        DynamicObject otherMethod = main(rows, 0, false, SCREW);
        otherMethod.set("entryreplacemethod", "B");
        dates(otherMethod, "entryeffectdate", 5, "entryinvaliddate", 2);
        DynamicObject virtual = main(rows, 1, true, material(4L, "VIRTUAL"));
        virtual.getDynamicObject("material").set("materialattr", "10020");
        virtual.set("repbynum", true);
        byRatio(main(rows, 2, true, NUT), "30");
        byRatio(main(rows, 2, false, SCREW), "40");
        main(rows, 3, true, auxAndVersionMaterial());
        main(rows, 3, false, BOLT);
        main(rows, 3, false, BOLT);
        // repbynum on a row with no material yet.
        DynamicObject noMaterial = advancedPlan();
        // The only expected message concerns method A; a null material must not raise an error.
        firstRow(noMaterial).set("material", null);
        firstRow(noMaterial).set("repbynum", true);
        assertEquals(Arrays.asList(msgs("高级替代模式下，不允许录入替代物料分录数据。"),
                msgs("替代方案必须存在至少两个不同的优先级数据。"),
                msgs("第1行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                        "第2行物料的“替代方式”在同一优先级“0”下不一致，请修改。",
                        "第“2”行分录的“生效日期”大于“失效日期”，请修改。",
                        "第“3”行分录物料为虚拟件，不允许开启“按量取代”，请修改。",
                        "第5行物料的替代比例在同一优先级“2”下不一致，请修改。",
                        "替代关系分录中第6行物料需填写“辅助属性”，请修改。",
                        "替代关系分录第“6”行物料需录入“BOM版本”，请修改。",
                        "替代关系分录中第“8”行物料，“物料编码”、“辅助属性”、“BOM版本”存在重复行，请调整。"),
                msgs("第“1”行物料，替代方式为“取代”时，才允许勾选“按量取代”，请调整。")),
                submit("submit", repRows, onePriority, rows, noMaterial));
    }

    @Test
    void advancedModeRowRulesLeaveOutExpiredRows() {
        System.setProperty("AdvanceReplace", "true");
        // A priority 1 row with method B below priority 0's method A.
        DynamicObject replaceBelow = planWithMain();
        main(replaceBelow, 1, true, SCREW).set("entryreplacemethod", "B");
        // entrybyratio is on for every row while the strategy stays 1001.
        DynamicObject rowByRatio = advancedPlan();
        rowByRatio.getDynamicObjectCollection("mainmaterentry").forEach(row -> row.set("entrybyratio", true));
        DynamicObject byNumWithA = advancedPlan();
        firstRow(byNumWithA).set("repbynum", true);
        // Method B and repbynum, but no grouprepclass.
        DynamicObject byNumNoGroup = advancedPlan();
        firstRow(byNumNoGroup).set("entryreplacemethod", "B");
        firstRow(byNumNoGroup).set("repbynum", true);
        // Both priority 0 rows are grouped with method B; repbynum sits on NUT, row 2, which is
        // not the main.
        DynamicObject byNumNotMain = plan();
        group(main(byNumNotMain, 0, true, BOLT)).set("entryreplacemethod", "B");
        DynamicObject notMain = group(main(byNumNotMain, 0, false, NUT));
        notMain.set("entryreplacemethod", "B");
        notMain.set("repbynum", true);
        main(byNumNotMain, 1, true, SCREW);
        // Kitting class B under strategy 1001.
        DynamicObject benchmark = advancedPlan();
        firstRow(benchmark).set("kittingrepclass", "B");
        // No kitting class under strategy 1001.
        DynamicObject noKitting = advancedPlan();
        firstRow(noKitting).set("kittingrepclass", null);
        // Strategy 1002 with entrybyratio on row 1 only, so the plan is not by ratio throughout.
        DynamicObject mixed = advancedPlan();
        mixed.set("replacestra", "1002");
        firstRow(mixed).set("entrybyratio", true);
        // Would break _65 if it were checked, and repeats a key in a range apart from row 2.
        DynamicObject expired = advancedPlan();
        // Row 2 is effective from now. Row 3 expired yesterday and holds the same priority and
        // material as row 2, with repbynum and method A, yet no message is expected.
        expired.getDynamicObjectCollection("mainmaterentry").get(1).set("entryeffectdate", days(0));
        DynamicObject expiredRow = main(expired, 1, false, SCREW);
        expiredRow.set("entryinvaliddate", days(-1));
        expiredRow.set("repbynum", true);
        assertEquals(Arrays.asList(msgs("第“2”行的替代方式为“取代”，不能低于优先级为“0”的“替代”，请修改。"),
                msgs("第“1”行物料，替代策略为“混用替代”且替代方式为“替代”时，才允许勾选“按比例替代”，请调整。"),
                msgs("第“1”行物料，替代方式为“取代”时，才允许勾选“按量取代”，请调整。"),
                msgs("第“1”行物料，当勾选了“按量取代”时，组合替代分类必须为“主料配套”，请调整。"),
                msgs("第“2”行物料，组合替代分类为“主料配套”时，“按量取代”只能维护在替代主料上，请调整。"),
                msgs("第“1”行物料，齐套替代分类为“标杆齐套”时，替代策略必须为“混用替代”，请调整。"),
                msgs("第“1”行物料，替代策略不为“混用替代”时，齐套替代分类必须为“无齐套”，请调整。"),
                msgs("开启按比例替代后，则整单都需要按比例进行替代。"),
                NONE), submit("submit", replaceBelow, rowByRatio, byNumWithA, byNumNoGroup, byNumNotMain, benchmark,
                        noKitting, mixed, expired));
    }

    @Test
    void advancedModeOneReplacementMainPerPriorityAndDateRange() {
        System.setProperty("AdvanceReplace", "true");
        // One Date for both rows, so the end and the start are the same instant; two calls to
        // days(10) could differ by the milliseconds between them.
        Date end = days(10);
        DynamicObject noMain = advancedPlan();
        // The only priority 2 row is grouped but is not a main.
        main(noMain, 2, false, NUT).set("grouprepclass", "A");
        // Ranges that share an end instant overlap.
        DynamicObject touching = advancedPlan();
        group(main(touching, 2, true, NUT)).set("entryinvaliddate", end);
        group(main(touching, 2, true, BOLT)).set("entryeffectdate", end);
        // The second range starts in 11 days, after the first ends in 10, so each range has one
        // main and the plan passes.
        DynamicObject apart = advancedPlan();
        group(main(apart, 2, true, NUT)).set("entryinvaliddate", end);
        group(main(apart, 2, true, BOLT)).set("entryeffectdate", days(11));
        String oneMain = "同一优先级“2”+生效区间，必须存在且只能存在一个替代主料，请修改。";
        assertEquals(Arrays.asList(msgs(oneMain), msgs(oneMain), NONE), submit("submit", noMain, touching, apart));
    }

    @Test
    void stepQuantitiesOverlapUnlessTheyOnlyTouch() {
        DynamicObject plan = plan();
        DynamicObject row = rep(plan, 1, true, SCREW);
        step(row, "0", "10");
        step(row, "10", "20");
        // qtyEntryValidate is called directly on a fresh ExtendedDataEntity, without the host.
        ExtendedDataEntity entity = new ExtendedDataEntity(plan);
        ReplacePlanValidator validator = new ReplacePlanValidator();
        // Steps 0-10 and 10-20 only touch at 10, so the call returns true and adds no message.
        assertTrue(validator.qtyEntryValidate(entity, row, 0));
        assertEquals(NONE, entity.getErrorMessages());
        step(row, "15", "25");
        // 15-25 overlaps 10-20; the index 2 is 0-based and the message names row 3.
        assertFalse(validator.qtyEntryValidate(entity, row, 2));
        assertEquals(msgs("替代物料分录第3行，对应阶梯用量出现重叠，请重新配置。"), entity.getErrorMessages());
    }

    private static List<List<String>> submit(String operateKey, DynamicObject... plans) {
        List<List<String>> messages = new ArrayList<>();
        // A new ReplacePlanOp on each call; getErrorMessages hands back each document's own list,
        // read once the operation has run.
        for (ExtendedDataEntity plan : OperationServiceHelper.executeOperate(operateKey, new ReplacePlanOp(), plans)) {
            messages.add(plan.getErrorMessages());
        }
        return messages;
    }

    private static List<String> submit(DynamicObject plan) {
        // For a single plan under submit, its message list alone.
        return submit("submit", plan).get(0);
    }

    private static List<String> msgs(String... messages) {
        return Arrays.asList(messages);
    }

    /**
     * Now plus whole days, read from the clock on each call, so days(-1) is yesterday. The long
     * literal keeps the product in long: 25 * 86400000 = 2160000000 would pass the int maximum of
     * 2147483647.
     */
    private static Date days(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    private static DynamicObject material(long id, String number) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("id", id);
        material.set("number", number);
        // masterid points to the material itself, so flags read through the master material come
        // from this same object, as when MFTBomValidateBusiness reads auxptymustinput.
        material.set("masterid", material);
        return material;
    }

    private static DynamicObject auxAndVersionMaterial() {
        // A new object on each call, with id 5 and both flags on, so any row using it must carry
        // an aux property and a BOM version.
        DynamicObject material = material(5L, "AUXVER");
        material.set("auxptymustinput", true);
        material.set("isenablematerialversion", true);
        return material;
    }

    private static DynamicObject plan() {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("pdm_replaceplan");
        // Every plan gets number RP-1, strategy 1001 and method A; the ratio tests switch the
        // strategy to 1002.
        plan.set("number", "RP-1");
        plan.set("replacestra", "1001");
        plan.set("replacemethod", "A");
        return plan;
    }

    /** A plan whose main entry holds the replacement main BOLT at priority 0. */
    private static DynamicObject planWithMain() {
        DynamicObject plan = plan();
        main(plan, 0, true, BOLT);
        return plan;
    }

    /** Valid in advanced mode: two priorities in the main entry. */
    private static DynamicObject advancedPlan() {
        DynamicObject plan = planWithMain();
        main(plan, 1, true, SCREW);
        return plan;
    }

    /** Valid in standard mode: by ratio, main at priority 0 and replacement at priority 1. */
    private static DynamicObject ratioPlan(String mainRatio, String repRatio) {
        DynamicObject plan = plan();
        plan.set("byratio", true);
        plan.set("replacestra", "1002");
        main(plan, 0, true, BOLT).set("replaceratio", new BigDecimal(mainRatio));
        rep(plan, 1, true, SCREW).set("repreplaceratio", new BigDecimal(repRatio));
        return plan;
    }

    private static DynamicObject main(DynamicObject plan, int priority, boolean isreplace, DynamicObject material) {
        DynamicObject row = plan.getDynamicObjectCollection("mainmaterentry").addNew();
        row.set("priority", priority);
        row.set("isreplace", isreplace);
        row.set("material", material);
        // Main rows start with method A and kitting class A; tests change these on the returned
        // row.
        row.set("entryreplacemethod", "A");
        row.set("kittingrepclass", "A");
        return row;
    }

    private static DynamicObject rep(DynamicObject plan, int priority, boolean isrep, DynamicObject material) {
        // Only priority, main flag and material are set; ratio, dates and quantity type stay as
        // the new row holds them.
        DynamicObject row = plan.getDynamicObjectCollection("repmaterentry").addNew();
        row.set("reppriority", priority);
        row.set("isrep", isrep);
        row.set("repmaterial", material);
        return row;
    }

    private static DynamicObject firstRow(DynamicObject plan) {
        return plan.getDynamicObjectCollection("mainmaterentry").get(0);
    }

    private static DynamicObject group(DynamicObject row) {
        // Returns the row so calls chain, as in group(main(...)).set(...).
        row.set("grouprepclass", "A");
        return row;
    }

    private static void byRatio(DynamicObject row, String ratio) {
        row.set("entrybyratio", true);
        row.set("replaceratio", new BigDecimal(ratio));
    }

    private static void dates(DynamicObject row, String effectField, int effectDays, String invalidField, int invalidDays) {
        row.set(effectField, days(effectDays));
        row.set(invalidField, days(invalidDays));
    }

    private static void step(DynamicObject row, String start, String end) {
        // Adds one step to the replacement row's qtyentry, from the start quantity to the end
        // quantity.
        DynamicObject step = row.getDynamicObjectCollection("qtyentry").addNew();
        step.set("qtyentrybatchstartqty", new BigDecimal(start));
        step.set("qtyentrybatchendqty", new BigDecimal(end));
    }
}
