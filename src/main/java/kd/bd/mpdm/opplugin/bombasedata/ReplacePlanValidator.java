/*
 * Checks replacement plan documents when they are submitted and reports each problem through
 * addErrorMessage on that document instead of throwing, so one document can collect several
 * messages. validate() reads the header flags and runs mainEntryVal over the main material entry.
 * mainEntryVal fills maps and lists that validate() creates for each document: priority to ratio,
 * priority to material+aux+version keys, and date-range records. What follows depends on whether
 * advanced replacement is on. In advanced mode only main-entry rows are allowed, and row rules
 * plus one-replacement-main-per-priority-and-date-range are checked. Otherwise repEntryVal checks
 * the replacement entry against the single main priority. Both paths then look for priorities with
 * identical material sets, and may check that the ratios add up to 100.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.utils.PdmParamSetHelper;
import kd.bd.sbd.business.pdm.service.MFTBomValidateBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * A platform validator: getOperateKey, getDataEntities and addErrorMessage come from
 * AbstractValidator, and every error is attached to the ExtendedDataEntity being checked so the
 * platform can block just that document.
 */
public class ReplacePlanValidator extends AbstractValidator {

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class, together
     * with each message's own key.
     */
    public static final String APPPARAM = "bd-mpdm-opplugin";
    /**
     * Target for the ratio sum; the check uses compareTo, so a sum such as 100.00 also counts as
     * equal despite its different scale.
     */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    @Override
    public void validate() {
        // For any operation key other than "submit" the validator adds no messages at all.
        String operate = this.getOperateKey();
        //提交才执行
        if ("submit".equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            // Read once per call and used for every document; mainEntryVal and isVersionMustInput
            // read the same flag again through isAdvanceReplace.
            boolean isAdvanceRep = ReplaceUpdateBomUtils.isAdvanceRep();
            // The ReplacePlanSubmitValRatio parameter only decides whether the final
            // sum-equals-100 rule runs; the per-priority ratio consistency checks run either way.
            boolean isValRatio = isValidRatioParam();
            for (ExtendedDataEntity obj : objs) {
                DynamicObject dObject = obj.getDataEntity();
                String number = dObject.getString("number");
                DynamicObject createOrgObj = dObject.getDynamicObject("createorg");
                // replacestra is compared with "1002" by several of the rules below, both at
                // header level and per row.
                String replacestra = dObject.getString("replacestra");
                // 校验根节点-按比例
                if (!isAdvanceRep && dObject.getBoolean("byratio")
                        && (!"1002".equals(replacestra)
                        || !"A".equals(dObject.getString("replacemethod")))) {
                    // In non-advanced mode the header byratio flag is accepted only when
                    // replacestra is "1002" and replacemethod is "A"; any other combination
                    // produces this single message.
                    this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("替代策略为“混用替代”且替代方式为“替代”时，才允许勾选“按比例替代”，请调整。",
                                    "ReplacePlanValidator_60", APPPARAM, new Object[0]),
                            number));
                    // Skipping straight to the next document means no entry-level checks run, so
                    // the user sees only this header error for it.
                    continue;
                }
                // 校验主物料
                DynamicObjectCollection mainEntry = dObject.getDynamicObjectCollection("mainmaterentry");
                // The replacement entry can be null or empty; advanced mode requires it empty,
                // non-advanced mode requires at least one row.
                DynamicObjectCollection repEntry = dObject.getDynamicObjectCollection("repmaterentry");
                int count = 0;
                int[] prioritys = new int[100];
                // Each set holds keys built as materialNumber-materialId-aux-version, one per main
                // row, grouped by priority; validPriorityRepeatData later compares these sets
                // across priorities.
                Map<Integer, Set<String>> mainMap = new HashMap<>(16);// <优先级 <物料id-组合id-版本id>>
                // In advanced mode mainEntryVal uses this map differently: the key is the priority
                // and the value counts rows at that priority with isreplace checked.
                Map<Integer, Integer> mainPriorityMap = new HashMap<>(16);// <分录序号,优先级>
                int mainSize = mainEntry.size();
                boolean hasError = false;
                // Holds one ratio per priority, taken from the first row seen at that priority;
                // later rows at the same priority must match it, and the values are summed at the
                // end.
                Map<Integer, BigDecimal> replaceRatioMap = new HashMap<>(16);
                // getMinPriority returns -1 for an empty entry; in non-advanced mode 0 is passed,
                // and mainEntryVal ignores it there because every isreplace row is counted.
                int minPriority = isAdvanceRep ? this.getMinPriority(mainEntry) : 0;//启用高级替代取主物料最小优先级
                // mainEntryVal adds the material id of every main row whose kittingrepclass is
                // "B".
                Set<Long> bomMaterialIdSet = new HashSet<>(16);
                // Filled by mainEntryVal only in advanced mode, with one record per main row,
                // including rows whose invalid date has passed.
                List<RepDateRangeEntry> mainDateRangeList = new ArrayList<>(16);
                // The returned map carries "count" (isreplace rows counted), "mainIndex" (last
                // such row) and "hasError", with -1 meaning at least one message was added.
                Map<String, Integer> mainValMap = this.mainEntryVal(obj, createOrgObj, mainEntry, mainPriorityMap,
                        mainMap, number, replaceRatioMap, minPriority, bomMaterialIdSet,
                        mainDateRangeList);
                count = mainValMap.get("count");
                // If mainEntryVal reported anything, its messages stand and every structural check
                // below is skipped for this document.
                hasError = mainValMap.get("hasError") == -1;
                // 根据前面的校验结果，决定是否需要后面的校验。
                if (!hasError) {
                    // 先检查是否有且只有一条是替代主料
                    if (isAdvanceRep) {
                        //启用高级替代，不允许录入替代物料数据，只校验主物料
                        if (repEntry != null && !repEntry.isEmpty()) {
                            // Advanced mode keeps everything in the main entry, so any replacement
                            // row rejects the whole document before the row checks run.
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("高级替代模式下，不允许录入替代物料分录数据。", "ReplacePlanValidator_72",
                                    APPPARAM, new Object[0]),
                                number));
                            continue;
                        }
                        int size = mainEntry.size();
                        Set<Long> materialIdSet = new HashSet<>(16);
                        Set<String> currentMatVerAuxStrSet = new HashSet<>(16); //当前遍历到的最小优先级的物料+辅助属性+BOM版本
                        // Priority of the most recent row whose method is "A"; it stays -1 until
                        // such a row is met, so earlier non-"A" rows are never checked against it.
                        int minPriorityByA = -1;
                        // Collects the entrybyratio values of rows with method "A"; a set holding
                        // both true and false means ratio mode is mixed inside one document.
                        Set<Boolean> entryByRatioSet = new HashSet<>(16);
                        for(int i = 0; i < size; i++) {
                            DynamicObject dynamicObject = mainEntry.get(i);
                            int priority = dynamicObject.getInt("priority");
                            Date invalidDate = dynamicObject.getDate("entryinvaliddate");
                            // Rows already past their invalid date are left out of every rule in
                            // this loop, but they remain in mainMap and mainDateRangeList.
                            if(invalidDate != null && new Date().after(invalidDate)) {
                                continue;
                            }
                            String entryReplaceMethod = dynamicObject.getString("entryreplacemethod");

                            // 校验：优先级+生效区间必须存在且仅存在一个替代主料（针对组合替代分类为“主料配套”的物料）
                            // 按优先级分组，记录每个优先级下的替代主料
                            Map<Integer, List<RepDateRangeEntry>> mainPriorityGroupMap = new HashMap<>(16);
                            for(RepDateRangeEntry entry : mainDateRangeList) {
                                // entryIndex is the zero-based position in mainEntry, so the row's
                                // own grouprepclass can be read back for each date-range record.
                                DynamicObject entryRow = mainEntry.get(entry.entryIndex);
                                // 只处理组合替代分类为“主料配套”的分录
                                if(!"A".equals(entryRow.getString("grouprepclass"))) {
                                    continue;
                                }
                                // Only rows whose grouprepclass is "A" take part in the
                                // one-replacement-main rule; other rows are never grouped.
                                mainPriorityGroupMap.computeIfAbsent(entry.priority, k -> new ArrayList<>()).add(entry);
                            }
                            
                            // 检查每个优先级下是否有且仅有一条替代主料（包括以下情况）：
                            // 1. 生效区间完全重叠
                            // 2. 生效区间部分重叠
                            // 3. 生效区间无重叠
                            // 即一个优先级下的多条数据，必须只有一条是替代主料
                            boolean hasMainRepError = false;
                            for(Map.Entry<Integer, List<RepDateRangeEntry>> groupEntry : mainPriorityGroupMap.entrySet()) {
                                List<RepDateRangeEntry> group = groupEntry.getValue();
                                // A priority group in which no row has isreplace checked fails at
                                // once, before any overlap counting.
                                long isRepCount = group.stream().filter(e -> e.isRep).count();
                                // 先检查：如果该优先级下有替代物料但没有替代主料，也要报错
                                if(isRepCount == 0) {
                                    this.addErrorMessage(obj, String.format(
                                        String.format(
                                            ResManager.loadKDString("同一优先级“%1$s”+生效区间，必须存在且只能存在一个替代主料，请修改。",
                                                "ReplacePlanValidator_59", APPPARAM, new Object[0]),
                                            groupEntry.getKey()), number));
                                    hasError = true;
                                    hasMainRepError = true;
                                    // Only one message of this kind is raised per document; the
                                    // flag below also ends the outer row loop.
                                    break; // 跳出循环，当前优先级没有替代主料
                                }
                                // 检查优先级为主料下，每条数据的生效区间，有且仅有一条数据是替代主料（数量为1）
                                for(int gi = 0; gi < group.size(); gi++) {
                                    RepDateRangeEntry gei = group.get(gi);
                                    if(gei.isRep) {
                                        int overlapMainCount = 0;
                                        for(int gj = 0; gj < group.size(); gj++) {
                                            RepDateRangeEntry gej = group.get(gj);
                                            // 检查当前生效区间与其他生效区间是否重叠
                                            if(isDateRangeOverlap(gei.effectDate, gei.invalidDate, gej.effectDate, gej.invalidDate)) {
                                                // 检查重叠区间中是否为替代主料
                                                if(gej.isRep) {
                                                    overlapMainCount++;
                                                }
                                            }
                                        }
                                        //当前生效区间与其他生效区间重叠，且重叠区间为替代主料的数量必须为1
                                        if(overlapMainCount != 1) {
                                            // A count of 0 can only come from a record whose
                                            // effect date is after its invalid date, because then
                                            // the range does not overlap itself.
                                            this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                                    "同一优先级“%1$s”+生效区间，必须存在且只能存在一个替代主料，请修改。", "ReplacePlanValidator_59",
                                                    APPPARAM, new Object[0]), groupEntry.getKey()), number));
                                            hasError = true;
                                            hasMainRepError = true;
                                            break; // 跳出循环
                                        }
                                    }
                                }
                                // Leaves the group loop after the first failing priority, so the
                                // rest of the groups go unchecked.
                                if(hasMainRepError) {
                                    break;
                                }
                            }
                            // The grouping does not depend on the current row, so a failure is
                            // found on the first row that is not expired, and the whole row loop
                            // stops there.
                            if(hasMainRepError) {
                                break;
                            }

                            //替代方式为“取代”的行，优先级不能低于之前替代方式为“替代”的行
                            if("A".equals(entryReplaceMethod)) {
                                minPriorityByA = priority;
                            } else if(minPriorityByA >= 0 && priority > minPriorityByA) {
                                // Each rule from here to the end of the loop breaks on its first
                                // failure, so at most one row-level message comes from this loop;
                                // the checks after the loop still run.
                                this.addErrorMessage(obj, String.format(String.format(
                                                ResManager.loadKDString("第“%1$s”行的替代方式为“取代”，不能低于优先级为“%2$s”的“替代”，请修改。",
                                                        "ReplacePlanValidator_84", APPPARAM, new Object[0]), i + 1, minPriorityByA),
                                        number));
                                hasError = true;
                                break;
                            }
                            
                            // Same rule as the header byratio check but per row, using replacestra
                            // again together with the row's own entryreplacemethod.
                            if(dynamicObject.getBoolean("entrybyratio")
                                && (!"1002".equals(dObject.getString("replacestra"))
                                || !"A".equals(dynamicObject.getString("entryreplacemethod")))) {

                                this.addErrorMessage(obj, String.format(
                                        String.format(ResManager.loadKDString(
                                                        "第“%1$s”行物料，替代策略为“混用替代”且替代方式为“替代”时，才允许勾选“按比例替代”，请调整。",
                                                        "ReplacePlanValidator_61", APPPARAM, new Object[0]), i + 1),
                                        number));
                                hasError = true;
                                break;
                            }
                            
                            if(priority == minPriority) {
                                materialIdSet.add(this.getMaterialId(dynamicObject));
                                currentMatVerAuxStrSet.add(this.getMatVerAuxStr(dynamicObject));
                            }
                            
                            // repbynum is accepted only on rows whose method is "B"; a null or "A"
                            // method with repbynum checked fails here.
                            if(!"B".equals(dynamicObject.getString("entryreplacemethod"))
                                && dynamicObject.getBoolean("repbynum")) {
                                this.addErrorMessage(obj, String.format(
                                        String.format(ResManager.loadKDString(
                                                        "第“%1$s”行物料，替代方式为“取代”时，才允许勾选“按量取代”，请调整。",
                                                        "ReplacePlanValidator_65", APPPARAM, new Object[0]), i + 1),
                                        number));
                                hasError = true;
                                break;
                            }
                            
                            // 若齐套替代分类为“标杆齐套”，那替代策略必须为“混用替代”
                            if("B".equals(dynamicObject.getString("kittingrepclass")) && !"1002".equals(replacestra)) {
                                this.addErrorMessage(obj, String.format(String.format(
                                    ResManager.loadKDString("第“%1$s”行物料，齐套替代分类为“标杆齐套”时，替代策略必须为“混用替代”，请调整。", "ReplacePlanValidator_74",
                                        APPPARAM, new Object[0]), i + 1), number));
                                hasError = true;
                                break;
                            }
                            
                            // 若替代策略不为“混用替代”，则“齐套替代分类”必须为“无齐套”
                            if (!"1002".equals(replacestra) && !"A".equals(dynamicObject.getString("kittingrepclass"))) {
                                this.addErrorMessage(obj, String.format(String.format(
                                        ResManager.loadKDString("第“%1$s”行物料，替代策略不为“混用替代”时，齐套替代分类必须为“无齐套”，请调整。",
                                                "ReplacePlanValidator_75", APPPARAM, new Object[0]), i + 1),
                                        number));
                                hasError = true;
                                break;
                            }
                            
                            // 若选择“按量取代”，则“组合替代分类”必须为“主料配套”
                            if(dynamicObject.getBoolean("repbynum")) {
                                if (!"A".equals(dynamicObject.getString("grouprepclass"))) {
                                    this.addErrorMessage(obj, String.format(
                                            String.format(ResManager.loadKDString(
                                                            "第“%1$s”行物料，当勾选了“按量取代”时，组合替代分类必须为“主料配套”，请调整。",
                                                            "ReplacePlanValidator_82", APPPARAM, new Object[0]), i + 1),
                                            number));
                                    hasError = true;
                                    break;
                                }
                                // 组合替代分类为“主料配套”时，“按量取代”只能维护在替代主料上
                                else if (!dynamicObject.getBoolean("isreplace")) {
                                    this.addErrorMessage(obj, String.format(
                                            String.format(ResManager.loadKDString(
                                                            "第“%1$s”行物料，组合替代分类为“主料配套”时，“按量取代”只能维护在替代主料上，请调整。",
                                                            "ReplacePlanValidator_83", APPPARAM, new Object[0]), i + 1),
                                            number));
                                    hasError = true;
                                    break;
                                }
                            }
                            // 替代方式为“替代”的物料，收集“按比例替代”的勾选情况
                            if("A".equals(entryReplaceMethod)) {
                                entryByRatioSet.add(dynamicObject.getBoolean("entrybyratio"));
                            }
                        }
                        // mainMap has one key per distinct priority across all main rows, expired
                        // ones included, so a plan whose rows all share one priority always fails
                        // here.
                        if(mainMap == null || mainMap.size() <= 1) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("替代方案必须存在至少两个不同的优先级数据。", "ReplacePlanValidator_71",
                                    APPPARAM, new Object[0]),
                                number));
                            hasError = true;
                        }
                        // Reported even if the row loop broke early, because only rows reached
                        // before the break were collected into entryByRatioSet.
                        if(entryByRatioSet.size() > 1) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("开启按比例替代后，则整单都需要按比例进行替代。", "ReplacePlanValidator_76",
                                    APPPARAM, new Object[0]),
                                number));
                            hasError = true;
                        }
                        // Runs regardless of earlier errors in advanced mode, so a document can
                        // collect this message alongside the row-level ones.
                        if(!validPriorityRepeatData(obj, mainMap, number)) {
                            hasError = true;
                        }
                    } else {
                        // Holds row index to priority only for rows with priority 0–99, so rows
                        // outside that range escape both checks below.
                        if(!mainPriorityMap.isEmpty()) {
                            Set<Integer> prioritySet = mainPriorityMap.entrySet().stream()
                                .map(p -> p.getValue()).collect(Collectors.toSet());
                            // All main rows must share one priority, and that priority must be 0,
                            // so mainPriority below is 0 whenever these checks pass.
                            if(!prioritySet.isEmpty() && prioritySet.size() > 1) {
                                this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString("“主物料”页签的“优先级”应保持一致。",
                                        "ReplacePlanValidator_12", APPPARAM, new Object[0]), number));
                                hasError = true;
                            }
                            // 只录入了主物料，默认为0
                            if(!prioritySet.contains(0)) {
                                this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString("“主物料”页签的“优先级”必须为0。",
                                        "ReplacePlanValidator_80", APPPARAM, new Object[0]), number));
                                hasError = true;
                            }
                        }
                        // count includes every main row with isreplace checked, whatever its
                        // priority.
                        if(count > 1) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("“主物料”存在多条被勾选的“替代主料”，请修改。",
                                    "ReplacePlanValidator_13", APPPARAM, new Object[0]),
                                number));
                            hasError = true;
                        }
                        // An empty main entry passes both count checks; only a non-empty entry
                        // without any marked row is rejected.
                        if(count == 0 && mainSize >= 1) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("“主物料”只能有一条替代主料，请修改。",
                                    "ReplacePlanValidator_14", APPPARAM, new Object[0]),
                                number));
                            hasError = true;
                        }
                        // Replacement-entry checks depend on a valid main entry, so they are not
                        // run once any main-level error exists.
                        if(hasError) {
                            continue;
                        }
                        count = 0;
                        prioritys = new int[100];
                        // Taken from the first row; -1 for an empty main entry, which no
                        // replacement priority in 0–99 can equal.
                        int mainPriority = mainEntry.isEmpty() ? -1
                            : mainEntry.get(0).getInt("priority");
                        Map<Integer, Integer> priorityMap = new HashMap<>(16);
                        List<RepDateRangeEntry> priorityDateRangeList = new ArrayList<>(16);
                        // repEntryVal records its ratios in the same replaceRatioMap as the main
                        // entry and adds one date-range record for each replacement row that has
                        // not expired.
                        Map<String, Integer> repValMap = this.repEntryVal(obj, createOrgObj, repEntry, mainPriority,
                            priorityMap, number, mainMap, replaceRatioMap, priorityDateRangeList);
                        count = repValMap.get("count");
                        hasError = repValMap.get("hasError") == -1;
                        if(hasError) {
                            continue;
                        }
                        // Reached only when repEntryVal found no error, so a document with an
                        // empty replacement entry gets this single message.
                        if(repEntry == null || repEntry.isEmpty()) {
                            this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("未录入替代物料分录数据。",
                                    "ReplacePlanValidator_73", APPPARAM, new Object[0]), number));
                            continue;
                        }
                        if (count > 1) {
                            for (int i = 0; i < prioritys.length; i++) {
                                if (prioritys[i] > 1) {
                                    this.addErrorMessage(obj, String.format(String.format(ResManager.loadKDString(
                                                    "“替代物料”优先级“%1$s”，同一个优先级，有且只能有一个“替代主料”，请修改。",
                                                    "ReplacePlanValidator_36", APPPARAM, new Object[0]), i),
                                        number));
                                    hasError = true;
                                }
                            }
                        }
                        // 按优先级分组，统计每个优先级下“生效日期-失效日期”的情况
                        Map<Integer, List<RepDateRangeEntry>> priorityGroupMap = new HashMap<>(16);
                        for (RepDateRangeEntry entry : priorityDateRangeList) {
                            priorityGroupMap.computeIfAbsent(entry.priority, k -> new ArrayList<>()).add(entry);
                        }
                    
                        // 检查每个优先级下是否有且仅有一条替代主料（包括以下情况）：
                        // 1. 生效区间完全重叠
                        // 2. 生效区间部分重叠
                        // 3. 生效区间无重叠
                        // 即一个优先级下的多条数据，必须只有一条是替代主料
                        for (Map.Entry<Integer, List<RepDateRangeEntry>> groupEntry : priorityGroupMap.entrySet()) {
                            List<RepDateRangeEntry> group = groupEntry.getValue();
                            long isRepCount = group.stream().filter(e -> e.isRep).count();
                            // 先检查：如果该优先级下有替代物料但没有替代主料，也要报错
                            if(isRepCount == 0) {
                                this.addErrorMessage(obj, String.format(String.format(
                                    ResManager.loadKDString("替代物料优先级“%1$s”，同一个优先级，有且只能有一个“替代主料”，请修改。",
                                        "ReplacePlanValidator_173", APPPARAM, new Object[0]),
                                    groupEntry.getKey()), number));
                                hasError = true;
                                continue; // 当前优先级没有替代主料，检查下一个优先级
                            }
                            // 检查优先级为主料下，每条数据的生效区间，有且仅有一条数据是替代主料（数量为1）
                            for (int i = 0; i < group.size(); i++) {
                                RepDateRangeEntry ei = group.get(i);
                                if (ei.isRep) {
                                    int overlapMainCount = 0;
                                    for (int j = 0; j < group.size(); j++) {
                                        RepDateRangeEntry ej = group.get(j);
                                        // 检查当前生效区间与其他替代主料的生效区间是否重叠
                                        if (ej.isRep && isDateRangeOverlap(ei.effectDate, ei.invalidDate, ej.effectDate,
                                            ej.invalidDate)) {
                                            overlapMainCount++;//统计区间重叠的替代主料个数
                                            // 区间重叠的其他替代主料，物料+辅助属性+版本不能相同
                                            if (i != j) {
                                                // matAuxVer starts with the material number, or a
                                                // random UUID when no material is set, so two rows
                                                // without a material never compare equal here.
                                                if ((ei.matAuxVer != null) && ei.matAuxVer.equals(ej.matAuxVer)) {
                                                    this.addErrorMessage(obj, String.format(String.format(
                                                        ResManager.loadKDString(
                                                            "同一优先级+生效区间，不能存在物料+辅助属性+版本号相同的分录，第“%1$s”行和第“%2$s”行重复，请调整。",
                                                            "ReplacePlanValidator_169", APPPARAM,
                                                            new Object[0]),
                                                        ei.entryIndex + 1, ej.entryIndex + 1), number));
                                                    hasError = true;
                                                }
                                            }
                                        }
                                    }
                                    //同一优先级下的某条数据生效区间与其他数据生效区间重叠的替代主料有且只能有一条
                                    if (overlapMainCount != 1) {
                                        this.addErrorMessage(obj, String.format(String.format(
                                            ResManager.loadKDString("替代物料优先级“%1$s”，同一个优先级，有且只能有一个“替代主料”，请修改。",
                                                "ReplacePlanValidator_173", APPPARAM, new Object[0]),
                                            groupEntry.getKey()), number));
                                        hasError = true;
                                        break; // 跳出循环
                                    }
                                }
                            }
                            
                        }
                        // Stops here so the cross-priority check and the ratio sum run only for a
                        // document with no replacement-entry errors.
                        if(hasError) {
                            continue;
                        }
                        // mainMap now holds the main-entry keys and, by priority, those of the
                        // replacement rows that have not expired.
                        if(!validPriorityRepeatData(obj, mainMap, number)) {
                            hasError = true;
                            continue;
                        }
                    }

                    //按比例-校验总和不等于100%比例
                    if(isValRatio && !hasError && !replaceRatioMap.isEmpty()) {
                        BigDecimal sumReplaceRatio = BigDecimal.ZERO;
                        for(Map.Entry<Integer, BigDecimal> entrys : replaceRatioMap.entrySet()) {
                            // Each priority is added once, however many rows share it. Example:
                            // main priority 0 at 60 and replacement priority 1 at 40 → 100 passes;
                            // 60 and 30 give 90 and fail.
                            sumReplaceRatio = sumReplaceRatio.add(entrys.getValue());
                        }
                        //校验总和是否等于100
                        if(sumReplaceRatio.compareTo(ONE_HUNDRED) != 0) {
                            // stripTrailingZeros turns 90.00 into 9E+1, and toEngineeringString
                            // prints that as "90" rather than the scientific form toString would
                            // give.
                            this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString(
                                    "替代比例之和“%1$s%%”不等于“100%%”，请修改。",
                                    "ReplacePlanValidator_58", APPPARAM, new Object[0]), sumReplaceRatio
                                        .stripTrailingZeros().toEngineeringString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * 主物料分录校验
     */
    private Map<String,Integer> mainEntryVal(ExtendedDataEntity obj, DynamicObject createOrgObj, DynamicObjectCollection mainEntry, Map<Integer, Integer> mainPriorityMap, Map<Integer, Set<String>> mainMap, String number, Map<Integer, BigDecimal> replaceRatioMap, int minPriority, Set<Long> materialIdSet, List<RepDateRangeEntry> mainDateRangeList) {
        // Walks every main row once, adding messages as it goes instead of stopping. It fills the
        // caller's maps and lists for later checks and reports the outcome through the returned
        // map.
        Map<String,Integer> retMap = new HashMap<>(16);
        int size = mainEntry.size();
        // Same flag validate() read; it decides which message texts are used and whether the
        // date-aware duplicate check is applied.
        boolean isAdvanceRep = this.isAdvanceReplace();
        // Key is field name plus "_" plus priority; the value is the field's value on the last row
        // seen at that priority.
        Map<String, Object> checkSameValueMap=new HashMap<>(16);
        Map<String, String> checkSameFieldMap = this.getMainCheckFieldMap();
        boolean hasError = false;
        int mainIndex = -1;
        int count = 0;
        // In advanced mode the header flag is ignored and each row's entrybyratio decides ratio
        // mode for that row.
        boolean byratio = !isAdvanceRep && obj.getDataEntity().getBoolean("byratio");//根节点-按比例
        for(int i = 0; i < size; i++) {
            DynamicObject dynamicObject = mainEntry.get(i);
            boolean isreplace = dynamicObject.getBoolean("isreplace");
            int priority = dynamicObject.getInt("priority");
            // Rows outside priorities 0–99 skip the ratio, same-field, date and repbynum rules but
            // are still counted, keyed and added to mainMap below.
            if (priority >= 0 && priority < 100) {
                if (isAdvanceRep) {
                    if (isreplace) {
                        this.addRepMap(mainPriorityMap, priority);
                    }
                } else {
                    mainPriorityMap.put(i, priority);
                }
                // A blank ratio counts as zero, so a row not in ratio mode with no ratio entered
                // passes.
                BigDecimal currentReplaceRatio =
                        dynamicObject.getBigDecimal("replaceratio") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("replaceratio");
                if (!byratio && !(isAdvanceRep && dynamicObject.getBoolean("entrybyratio"))) {// 不按比例替代
                    //替代比例存在且不为0，才要提示错误
                    if (currentReplaceRatio.compareTo(BigDecimal.ZERO) != 0) {
                        if (isAdvanceRep) {
                            this.addErrorMessage(obj, String.format(String.format(
                                            ResManager.loadKDString("第%1$s行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                                                    "ReplacePlanValidator_77", APPPARAM, new Object[0]), i + 1),
                                    number));
                        } else {
                            this.addErrorMessage(obj, String.format(String.format(
                                            ResManager.loadKDString("主物料第“%1$s”行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                                                    "ReplacePlanValidator_78", APPPARAM, new Object[0]), i + 1),
                                    number));
                        }
                        hasError = true;
                    }
                } else {// 按比例替代
                    // 相同的优先级，替代比例不一样
                    BigDecimal oldReplaceRatio = replaceRatioMap.get(priority);
                    if (oldReplaceRatio == null) {
                        replaceRatioMap.put(priority, currentReplaceRatio);
                    } else {
                        if (oldReplaceRatio.compareTo(currentReplaceRatio) != 0) {
                            if (isAdvanceRep) {
                                this.addErrorMessage(obj, String.format(String.format(
                                                ResManager.loadKDString(
                                                        "第%1$s行物料的替代比例在同一优先级“%2$s”下不一致，请修改。",
                                                        "ReplacePlanValidator_47", APPPARAM, new Object[0]), i + 1,
                                        priority), number));
                            } else {
                                this.addErrorMessage(obj, String.format(String.format(
                                                ResManager.loadKDString(
                                                        "主物料第“%1$s”行物料的替代比例在同一优先级“%2$s”下不一致，请修改。",
                                                        "ReplacePlanValidator_48", APPPARAM, new Object[0]), i + 1,
                                        priority), number));
                            }
                            hasError = true;
                        }
                    }
                }
                if (isAdvanceRep) {
                    //相同优先级校验替代方式、按比例替代、组合替代分类、齐套替代分类
                    for(Map.Entry<String, String> fields : checkSameFieldMap.entrySet()) {
                        // For example, "entryreplacemethod_2" tracks the method last seen at
                        // priority 2.
                        String keyString = fields.getKey() + "_" + priority;// 字段名_优先级
                        Object newValue = dynamicObject.get(fields.getKey());
                        if(checkSameValueMap.containsKey(keyString)) {
                            Object oldValue = checkSameValueMap.get(keyString);
                            // Objects.equals treats two nulls as equal, so rows that leave a field
                            // empty agree with each other.
                            if(!isEqualValue(oldValue, newValue)) {
                                this.addErrorMessage(obj, String.format(
                                    String.format(ResManager.loadKDString("第%1$s行物料的“%2$s”在同一优先级“%3$s”下不一致，请修改。",
                                        "ReplacePlanValidator_55", APPPARAM, new Object[0]), i + 1, fields.getValue(), priority), number));
                                hasError = true;
                            }
                        }
                        // Stored after comparing, so each row is compared with the previous row of
                        // its priority. Values A, A, B report only row 3; values A, B, B report
                        // only row 2.
                        checkSameValueMap.put(keyString, newValue);
                    }
                    // 校验分录的生效日期必须小于等于失效日期
                    Date entryeffectdate = dynamicObject.getDate("entryeffectdate");
                    Date entryinvaliddate = dynamicObject.getDate("entryinvaliddate");
                    // Only checked when both dates are present; an open-ended range is always
                    // accepted here.
                    if (entryeffectdate != null && entryinvaliddate != null
                            && entryeffectdate.compareTo(entryinvaliddate) > 0) {
                        this.addErrorMessage(obj, String.format(
                                String.format(ResManager.loadKDString("第“%1$s”行分录的“生效日期”大于“失效日期”，请修改。",
                                        "ReplacePlanValidator_56", APPPARAM, new Object[0]), i + 1),
                                number));
                        hasError = true;
                    }
                    // repbynum is rejected for a material whose materialattr is "10020", compared
                    // ignoring case; a row with no material yet is not checked here.
                    if (dynamicObject.getBoolean("repbynum") && dynamicObject.getDynamicObject("material") != null && "10020"
                            .equalsIgnoreCase(dynamicObject.getDynamicObject("material").getString("materialattr"))) {
                        this.addErrorMessage(obj, String.format(
                            String.format(
                                ResManager.loadKDString("第“%1$s”行分录物料为虚拟件，不允许开启“按量取代”，请修改。",
                                    "ReplacePlanValidator_81", APPPARAM, new Object[0]),
                                i + 1), number));
                        hasError = true;
                    }
                }
            }

            // 最小优先级的替代物料，只能维护一条物料为替代物料
            // 最小优先级+物料+辅助属性+版本号不存在重复
            // 优先级+物料+辅助属性+版本号不存在重复
            if(isreplace && ((isAdvanceRep && priority == minPriority) || !isAdvanceRep)) {
                count++;
                mainIndex = i;
            }
            // 检查辅助属性、BOM版本是否录入
            String auxptyStr = this.getAuxPropStr(dynamicObject);// 辅助属性
            DynamicObject auxpty = dynamicObject.getDynamicObject("auxpty");
            DynamicObject bomversion = dynamicObject.getDynamicObject("bomversion");
            // The version key becomes "0" when no BOM version is set, so rows without a version
            // share that key part.
            String bomversionId = this.getVersionId(dynamicObject).toString();// BOM版本
            String materialId = "";
            // Random UUID used as a placeholder, so rows without a material never produce equal
            // keys and never count as duplicates of each other.
            String materialNumber = this.getRandString();// 临时物料编码，未录入物料时为随机串
            DynamicObject materInfo = dynamicObject.getDynamicObject("material");// 主物料
            if(materInfo != null) {
                // Identity is taken from the material's masterid, so two material records with the
                // same master produce the same id and number.
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                materialId = mater.getString("id");
                materialNumber = mater.getString("number");
                // Whether an aux property is required depends on the material and on the
                // document's createorg.
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(materInfo, null, createOrgObj);
                if(isAuxpMustInput && auxpty == null) {
                    if(isAdvanceRep) {
                        this.addErrorMessage(obj, String.format(String.format(
                                        ResManager.loadKDString("替代关系分录中第%1$s行物料需填写“辅助属性”，请修改。",
                                                "ReplacePlanValidator_46", APPPARAM, new Object[0]),
                                        i + 1), number));
                    } else {
                        this.addErrorMessage(obj, String.format(String.format(
                                        ResManager.loadKDString("“主物料”第%1$s行物料需填写“辅助属性”，请修改。",
                                                "ReplacePlanValidator_28", APPPARAM, new Object[0]),
                                        i + 1), number));
                    }
                    hasError = true;
                }
                // 继续校验BOM版本是否填写
                boolean result = this.isVersionMustInput(obj, dynamicObject, mater, bomversion, i, materialNumber);
                if(!result) {
                    hasError = true;
                }
            }
            // Key format materialNumber-materialId-aux-versionId, shared by mainMap and the
            // date-range records.
            String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
            
            if (isAdvanceRep) {
                Date entryeffectdate = dynamicObject.getDate("entryeffectdate");
                Date entryinvaliddate = dynamicObject.getDate("entryinvaliddate");
                // The record is added before the scan, so the scan must skip the row's own index
                // to avoid matching itself.
                mainDateRangeList.add(new RepDateRangeEntry(priority, entryeffectdate, entryinvaliddate, isreplace, i, value));
                
                boolean hasDuplicate = false;
                // Only earlier rows are in the list, so of a duplicate pair it is always the later
                // row that gets the message.
                for(RepDateRangeEntry existing : mainDateRangeList) {
                    // 检查是否重复：不能是自己，且（同一优先级，生效时间有重叠，物料+辅助属性+版本）都相同
                    if(existing.entryIndex != i && 
                       existing.priority == priority && 
                       isDateRangeOverlap(entryeffectdate, entryinvaliddate, 
                                         existing.effectDate, existing.invalidDate) && 
                        value.equals(existing.matAuxVer)) {
                        hasDuplicate = true;
                        break;
                    }
                }
                
                if(hasDuplicate) {
                    this.addErrorMessage(obj, String.format(String.format(
                            ResManager.loadKDString("替代关系分录中第“%1$s”行物料，“物料编码”、“辅助属性”、“BOM版本”存在重复行，请调整。",
                                    "ReplacePlanValidator_67", APPPARAM, new Object[0]), i + 1),
                            number));
                    hasError = true;
                }
                
                // 按优先级记录物料+辅助属性+版本
                this.addToMap(mainMap, priority, value);
            } else {
                // Without advanced mode any repeated key at the same priority is a duplicate,
                // whatever the dates.
                if(!this.addToMap(mainMap, priority, value)) {
                    this.addErrorMessage(obj, String.format(String.format(
                        ResManager.loadKDString("主物料中第“%1$s”行物料，“物料编码”、“辅助属性”、“BOM版本”存在重复行，请调整。",
                            "ReplacePlanValidator_68", APPPARAM, new Object[0]), i + 1),
                        number));
                    hasError = true;
                }
            }

            if("B".equals(dynamicObject.getString("kittingrepclass"))) {
                materialIdSet.add(this.getMaterialId(dynamicObject));
            }
        }
        // mainIndex is the zero-based position of the last counted row, or -1 if none was counted.
        retMap.put("count", count);
        retMap.put("mainIndex", mainIndex);
        retMap.put("hasError", hasError ? -1 : 0);
        return retMap;
    }

    /**
     * Maps each field that must agree within a priority to its display label, which fills the
     * second placeholder of message 55.
     */
    private Map<String, String> getMainCheckFieldMap() {
        Map<String, String> map = new HashMap<>(16);
        map.put("entryreplacemethod",
                ResManager.loadKDString("替代方式", "ReplacePlanValidator_50", APPPARAM, new Object[0]));
        map.put("entrybyratio",
                ResManager.loadKDString("按比例替代", "ReplacePlanValidator_51", APPPARAM, new Object[0]));
        map.put("grouprepclass",
                ResManager.loadKDString("组合替代分类", "ReplacePlanValidator_53", APPPARAM, new Object[0]));
        map.put("kittingrepclass",
                ResManager.loadKDString("齐套替代分类", "ReplacePlanValidator_54", APPPARAM, new Object[0]));
        return map;
    }

    /**
     * Null-safe, so a field left empty on two rows of one priority is treated as consistent.
     */
    private boolean isEqualValue(Object oldValue, Object newValue) {
        return Objects.equals(oldValue, newValue);
    }

    /**
     * 校验替代物料行
     */
    private Map<String,Integer> repEntryVal(ExtendedDataEntity obj, DynamicObject createOrgObj, DynamicObjectCollection repEntry,
                                  int mainPriority, Map<Integer, Integer> priorityMap, String number,
                                  Map<Integer, Set<String>> mainMap, Map<Integer, BigDecimal> replaceRatioMap,
                                  List<RepDateRangeEntry> priorityDateRangeList) {
        // Same per-row approach as mainEntryVal for the replacement entry: all rows are checked,
        // messages accumulate, and "count" and "hasError" are returned.
        Map<String,Integer> retMap = new HashMap<>(16);
        // 根节点-按比例
        boolean byratio = obj.getDataEntity().getBoolean("byratio");
        int size = repEntry.size();
        boolean hasError=false;
        int count=0;
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = repEntry.get(i);
            boolean isreplace = dynamicObject.getBoolean("isrep");
            int priority = dynamicObject.getInt("reppriority");
            // Checked before the expiry skip, so even an expired replacement row may not reuse the
            // main priority.
            if (priority == mainPriority) {
                this.addErrorMessage(obj, String.format(String.format(
                    ResManager.loadKDString("“替代物料”第“%1$s”行“优先级”不能与“主物料”“优先级”相同，请修改。",
                        "ReplacePlanValidator_32", APPPARAM, new Object[0]), i + 1),
                    number));
                hasError = true;
            }
            Date repeffectdate = dynamicObject.getDate("repeffectdate");
            Date repinvaliddate = dynamicObject.getDate("repinvaliddate");
            Date currentDate = new Date();
            if(repinvaliddate != null && currentDate.after(repinvaliddate)) {
                // An expired row skips everything after this point: it is not counted, not
                // recorded for date grouping, and neither its ratio nor its step quantities are
                // checked.
                continue;
            }
            if (repeffectdate != null && repinvaliddate != null && repeffectdate.compareTo(repinvaliddate) > 0) {
                this.addErrorMessage(obj, String.format(String.format(
                    ResManager.loadKDString("“替代物料”第“%1$s”行“生效日期”大于“失效日期”，请修改。",
                        "ReplacePlanValidator_33", APPPARAM, new Object[0]), i + 1),
                    number));
                hasError = true;
            }
            // priorityMap records row index to priority only for rows with priority 0–99.
            if (priority >= 0 && priority < 100) {
                priorityMap.put(i, priority);
                BigDecimal currentReplaceRatio =
                        dynamicObject.getBigDecimal("repreplaceratio") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("repreplaceratio");
                // Ratios share replaceRatioMap with the main entry; a replacement priority equal
                // to the main one would be compared with the main ratio, but that case is already
                // reported above.
                if(byratio) {// 按比例替代
                    // 相同的优先级，替代比例不一样
                    BigDecimal oldReplaceRatio = replaceRatioMap.get(priority);
                    if(oldReplaceRatio == null) {
                        replaceRatioMap.put(priority, currentReplaceRatio);
                    } else {
                        if(oldReplaceRatio.compareTo(currentReplaceRatio) != 0) {
                            this.addErrorMessage(obj,
                                String.format(String.format(
                                    ResManager.loadKDString(
                                        "“替代物料”第%1$s行物料的替代比例在同一优先级“%2$s”下不一致，请修改。",
                                        "ReplacePlanValidator_57", APPPARAM, new Object[0]),
                                    i + 1, priority), number));
                            hasError = true;
                        }
                    }
                } else {// 不按比例替代，比例必须为0
                    if(currentReplaceRatio.compareTo(BigDecimal.ZERO) != 0) {
                        this.addErrorMessage(obj, String.format(String.format(
                            ResManager.loadKDString("替代物料第“%1$s”行物料存在替代比例，但未勾选“按比例替代”，请修改。",
                                "ReplacePlanValidator_79",APPPARAM, new Object[0]),
                            i + 1), number));
                        hasError = true;
                    }
                }
            }

            String auxptyStr = this.getAuxPropStr(dynamicObject);// 辅助属性
            DynamicObject auxpty = dynamicObject.getDynamicObject("repauxpty");
            String bomversionId = this.getVersionId(dynamicObject).toString();// BOM版本
            DynamicObject bomversion = dynamicObject.getDynamicObject("repbomversion");
            // Becomes "0" when no material is set, and is replaced by the masterid's id when one
            // is.
            String materialId = this.getMaterialId(dynamicObject).toString();
            String materialNumber = this.getRandString();// 临时物料编码，未录入物料时为随机串
            DynamicObject materInfo = dynamicObject.getDynamicObject("repmaterial");// 替代物料
            if(materInfo != null) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                materialId = mater.getString("id");
                materialNumber = mater.getString("number");
                boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(materInfo, null, createOrgObj);
                if(isAuxpMustInput && auxpty == null) {
                    this.addErrorMessage(obj, String.format(String.format(
                        ResManager.loadKDString("“替代物料”第“%1$s”行“辅助属性”必录，请修改。", "ReplacePlanValidator_34",
                            APPPARAM, new Object[0]),
                        i + 1), number));
                    hasError = true;
                }
                if(bomversion == null && mater.getBoolean("isenablematerialversion")) {
                    this.addErrorMessage(obj, String.format(String.format(
                        ResManager.loadKDString("“替代物料”第“%1$s”行“BOM版本”必录，请修改。", "ReplacePlanValidator_35",
                            APPPARAM, new Object[0]),
                        i + 1), number));
                    hasError = true;
                }
            }
            // Same key format as the main entry, so keys are comparable between the two
            // collections.
            String value = materialNumber + "-" + materialId + "-" + auxptyStr + "-" + bomversionId;
            this.addToMap(mainMap, priority, value);
            if(isreplace) {
                count++;
            }
            // 收集优先级+生效时间信息，用于后续检查同一优先级下日期范围重叠的替代主料数量
            priorityDateRangeList.add(new RepDateRangeEntry(priority, repeffectdate, repinvaliddate, isreplace, i, value));
            // 阶梯用量分录校验
            String entryqtytype = dynamicObject.getString("repqtytype");
            DynamicObjectCollection qtyentry = dynamicObject.getDynamicObjectCollection("qtyentry");
            // Because of the "C" comparison, only a repqtytype of "C", in any case, reaches the
            // step-quantity checks.
            if(StringUtils.isNotBlank(entryqtytype) && !"B".equalsIgnoreCase(entryqtytype)
                    && "C".equalsIgnoreCase(entryqtytype)) {
                if(qtyentry == null || qtyentry.isEmpty()) {
                    this.addErrorMessage(obj, String.format(String.format(
                        ResManager.loadKDString("替代物料分录第%1$s行,用量类型为阶梯时,阶梯用量分录不能为空。",
                            "ReplacePlanValidator_43", APPPARAM, new Object[0]),
                        i + 1), number));
                    hasError = true;
                } else {//遍历判断用量是否重叠
                    // qtyEntryValidate reports at most one overlap per replacement row.
                    boolean result = this.qtyEntryValidate(obj, dynamicObject, i);
                    if(!result) {
                        hasError = true;
                    }
                }
            }
        }
        retMap.put("count", count);
        retMap.put("hasError", hasError ? -1 : 0);
        return retMap;
    }

    /**
     * 判断版本号是否录入
     * 物料、辅助属性、版本有必填项未填写时，点击提交报错
     */
    private boolean isVersionMustInput(ExtendedDataEntity obj, DynamicObject dynamicObject, DynamicObject mater, DynamicObject bomversion, int i, String number) {
        // Applies only to rows whose entity type has both auxpty and bomversion properties,
        // meaning main-entry rows; a material with isenablematerialversion set then needs a BOM
        // version.
        DataEntityPropertyCollection propertys = dynamicObject.getDynamicObjectType().getProperties();
        if(propertys.get("auxpty") != null && propertys.get("bomversion") != null
                && mater.getBoolean("isenablematerialversion") && bomversion == null) {
            if(this.isAdvanceReplace()) {// 启用高级替代
                this.addErrorMessage(obj, String.format(String.format(
                        ResManager.loadKDString("替代关系分录第“%1$s”行物料需录入“BOM版本”，请修改。",
                                "ReplacePlanValidator_45", APPPARAM, new Object[0]),
                        i + 1), number));
            } else {
                this.addErrorMessage(obj, String.format(String.format(
                                ResManager.loadKDString("“主物料”第“%1$s”行物料需录入“BOM版本”，请修改。",
                                        "ReplacePlanValidator_29", APPPARAM, new Object[0]),
                        i + 1), number));
            }
            // false tells mainEntryVal to set its error flag; the message has already been added.
            return false;
        }
        return true;
    }

    public static String getRandString() {
        return String.valueOf(UUID.randomUUID());
    }

    /**
     * 校验替代物料分录阶梯用量是否重叠
     */
    public boolean qtyEntryValidate(ExtendedDataEntity obj, DynamicObject entry, int i) {
        // Compares each pair of step rows once. Ranges are treated as half-open, so 0–10 and 10–20
        // pass because 10 > 10 is false, while 0–10 and 5–15 fail.
        DynamicObjectCollection qtyentrys = entry.getDynamicObjectCollection("qtyentry");
        for(int m = 0; m < qtyentrys.size(); m++) {
            DynamicObject qtyentry = qtyentrys.get(m);
            BigDecimal qtyentrybatchstartqty = qtyentry.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal qtyentrybatchendqty = qtyentry.getBigDecimal("qtyentrybatchendqty");
            for(int n = m + 1; n < qtyentrys.size(); n++) {
                DynamicObject qtyentry1 = qtyentrys.get(n);
                BigDecimal qtyentrybatchstartqty1 =
                        qtyentry1.getBigDecimal("qtyentrybatchstartqty");
                BigDecimal qtyentrybatchendqty1 = qtyentry1.getBigDecimal("qtyentrybatchendqty");
                //校验用量是否区间重叠
                if(qtyentrybatchstartqty.compareTo(qtyentrybatchendqty1) < 0
                        && qtyentrybatchendqty.compareTo(qtyentrybatchstartqty1) > 0) {
                    this.addErrorMessage(obj,
                            String.format(
                                    ResManager.loadKDString(
                                            "替代物料分录第%s行，对应阶梯用量出现重叠，请重新配置。",
                                            "ReplacePlanValidator_44", APPPARAM,
                                            new Object[0]),
                                    i + 1));
                    // Stops at the first overlapping pair, so a row yields a single overlap
                    // message.
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isAdvanceReplace() {
        // Same source as the flag validate() reads, kept behind this method for mainEntryVal and
        // isVersionMustInput.
        return ReplaceUpdateBomUtils.isAdvanceRep();
    }

    /** 取主物料分录的最小优先级，无分录时为-1 **/
    private int getMinPriority(DynamicObjectCollection mainEntry) {
        // Sorting and taking the first element gives the smallest priority; for priorities 3, 1,
        // 1, 2 the result is 1.
        List<Integer> list = mainEntry.stream().map(p -> p.getInt("priority")).sorted().distinct()
            .collect(Collectors.toList());
        if(list.isEmpty()) {
            return -1;
        }
        return list.get(0);
    }

    private void addRepMap(Map<Integer, Integer> mainPriorityMap, int priority) {
        // Counts rows per priority: the first row at a priority stores 1, each later one adds 1.
        Integer oldValue = mainPriorityMap.get(priority);
        mainPriorityMap.put(priority, oldValue == null ? 1 : oldValue + 1);
    }

    private Long getMaterialId(DynamicObject entryRow) {
        // Returns 0 when the row has no material, so every material-less row shares that id.
        DynamicObject materInfo = entryRow.getDynamicObject(this.getMaterialFieldName(entryRow));
        if (materInfo == null) {
            return 0L;
        }
        DynamicObject mater = materInfo.getDynamicObject("masterid");
        return mater.getLong("id");
    }

    private String getAuxPtyFieldName(DynamicObject entryRow) {
        // Rows of the main entry type use the unprefixed field names; rows of any other entity
        // type use the "rep" names, which lets these helpers serve both collections.
        return "mainmaterentry".equalsIgnoreCase(entryRow.getDataEntityType().getName())
            ? "auxpty" : "repauxpty";
    }

    private String getVersionFieldName(DynamicObject entryRow) {
        return "mainmaterentry".equalsIgnoreCase(entryRow.getDataEntityType().getName())
            ? "bomversion" : "repbomversion";
    }

    private String getMaterialFieldName(DynamicObject entryRow) {
        return "mainmaterentry".equalsIgnoreCase(entryRow.getDataEntityType().getName())
            ? "material" : "repmaterial";
    }

    /**
     * 获取辅助属性字符串，value字段
     */
    private String getAuxPropStr(DynamicObject entryRow) {
        // Uses the aux property's "value" field; an empty property or a null value both give an
        // empty string.
        String auxptyStr = "";
        DynamicObject auxpty = entryRow.getDynamicObject(this.getAuxPtyFieldName(entryRow));
        if(auxpty != null) {
            Object objValue = auxpty.get("value");
            if(objValue != null) {
                auxptyStr = objValue.toString();
            }
        }
        return auxptyStr;
    }

    /**
     * 获取bom版本id
     */
    private Long getVersionId(DynamicObject entryRow) {
        // A missing version gives 0, matching the "0" used elsewhere for an empty version.
        DynamicObject bomversion = entryRow.getDynamicObject(this.getVersionFieldName(entryRow));
        if(bomversion != null) {
            return bomversion.getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * 判断两个物料组合（物料+辅助属性+版本）集合是否完全一致
     */
    private boolean isMatch(Set<String> currentMatVerAuxStrSet, Set<String> existsMatVerAuxStrSet) {
        // Checks set equality in both directions. A null or empty second set always gives false.
        // For example, {a, b} and {b, a} match, while {a} and {a, b} do not.
        if(existsMatVerAuxStrSet == null || existsMatVerAuxStrSet.isEmpty()) {
            return false;
        }
        for(String matAuxVer : currentMatVerAuxStrSet) {
            if(!existsMatVerAuxStrSet.contains(matAuxVer)) {
                return false;
            }
        }
        for(String matAuxVer : existsMatVerAuxStrSet) {
            if(!currentMatVerAuxStrSet.contains(matAuxVer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取物料+辅助+版本信息字符串
     */
    private String getMatVerAuxStr(DynamicObject dynamicObject) {
        // Unlike the keys built in mainEntryVal this one leaves out the material number, so rows
        // without a material all share the "0" material part.
        String auxptyStr = this.getAuxPropStr(dynamicObject);// 辅助属性
        Long versionId = this.getVersionId(dynamicObject);
        Long materialId = this.getMaterialId(dynamicObject);
        return materialId + "-" + auxptyStr + "-" + versionId;
    }

    /**
     * 查询存在已审核且可用BOM的物料id
     */
    private Set<Long> getBomMaterialIdSet(Set<Long> matIdSet, Long orgId) {
        QFilter qfilter1 =
                new QFilter("materialid", "in", matIdSet);
        QFilter qfilter2 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        QFilter qfilter3 = new QFilter("status", "=", "C");
        qfilter3.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom",
                "materialid", new QFilter[] {qfilter1, qfilter2, qfilter3});
        return coll.stream().map(p -> p.getLong("materialid")).collect(Collectors.toSet());
    }

    /**
     * 判断是否已存在，存在则返回false
     */
    private boolean addToMap(Map<Integer, Set<String>> map, int priority, String value) {
        // A new set is stored only through the put below; the add result reports whether the key
        // was new at that priority.
        Set<String> set = map.get(priority);
        if(set == null) {
            set = new HashSet<>(16);
        }
        boolean isAdd = set.add(value);
        map.put(priority, set);
        return isAdd;
    }

    /**
     * 判断是否已存在，存在则返回false
     */
    private boolean addToMap(Map<String, Set<String>> map, String keyString, String value) {
        Set<String> set = map.get(keyString);
        if(set == null) {
            set = new HashSet<>(16);
        }
        boolean isAdd = set.add(value);
        map.put(keyString, set);
        return isAdd;
    }

    /**
     * 校验不同优先级的组合物料信息是否完全相同
     */
    private boolean validPriorityRepeatData(ExtendedDataEntity obj, Map<Integer, Set<String>> map,
                                            String number) {
        // Checks every ordered pair of distinct priorities and stops at the first match. Example:
        // priority 1 holding {x, y} and priority 2 holding {y, x} → one message naming 1 and 2,
        // and false is returned.
        for(Map.Entry<Integer, Set<String>> entrysA : map.entrySet()) {
            int priorityA = entrysA.getKey();
            Set<String> matAuxVerStrA = entrysA.getValue();
            for(Map.Entry<Integer, Set<String>> entrysB : map.entrySet()) {
                int priorityB = entrysB.getKey();
                if(priorityB != priorityA) {
                    Set<String> matAuxVerStrB = entrysB.getValue();
                    if(this.isMatch(matAuxVerStrA, matAuxVerStrB)) {
                        this.addErrorMessage(obj, String.format(String.format(
                            ResManager.loadKDString(
                                "优先级为“%1$s”、“%2$s”的数据中，存在“物料编码”、“辅助属性”、“BOM版本”完全一致的数据，请调整。",
                                "ReplacePlanValidator_70", APPPARAM, new Object[0]),
                            priorityA, priorityB), number));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 是否进行按比例替代校验
     */
    private boolean isValidRatioParam() {
    	// Read on each validate() call; when false, the sum-equals-100 rule is skipped.
    	return PdmParamSetHelper.getBooleanParamValue("ReplacePlanSubmitValRatio");
    }
    
    /**
     * 用于存储生效日期和失效日期的内部类
     */
    private static class RepDateRangeEntry {
        /**
         * One record per entry row: its priority, effect and invalid dates (invalid may be null
         * for open-ended), its replacement-main flag, its zero-based row index and its
         * material+aux+version key.
         */
        int priority;
        Date effectDate;
        Date invalidDate;
        boolean isRep;
        int entryIndex; // 行号，用于错误提示
        String matAuxVer;
        /**
         * Plain holder; the fields are read directly by validate() and mainEntryVal for grouping
         * and overlap counting.
         */
        RepDateRangeEntry(int priority, Date effectDate, Date invalidDate, boolean isRep, int entryIndex, String matAuxVer) {
            this.priority = priority;
            this.effectDate = effectDate;
            this.invalidDate = invalidDate;
            this.isRep = isRep;
            this.entryIndex = entryIndex;
            this.matAuxVer = matAuxVer;
        }
    }
    
    /**
     * 检查日期范围是否重叠
     * 
     * @param s1 日期段1的起始日期
     * @param e1 日期段1的结束日期（为null表示无限大）
     * @param s2 日期段2的起始日期
     * @param e2 日期段2的结束日期（为null表示无限大）
     * @return 如果日期范围重叠返回true，否则返回false
     */
    private boolean isDateRangeOverlap(Date s1, Date e1, Date s2, Date e2) {
        // 如果e1不为null且e1 < s2，则无重叠（e1是结束日期，s2是起始日期）
        if(e1 != null && s2 != null && e1.before(s2)) {
            // Comparisons use the strict Date.before, so ranges that share an end instant count as
            // overlapping. A null start is treated as unbounded in the past because the comparison
            // is then skipped.
            return false;
        }
        // 如果e2不为null且e2 < s1，则无重叠（e2是结束日期，s1是起始日期）
        if(e2 != null && s1 != null && e2.before(s1)) {
            // Any pair not ruled out by the two ordering tests is treated as overlapping,
            // including two ranges with no dates at all.
            return false;
        }
        // 其他情况都有重叠
        return true;
    }
}
