/*
 * Data check task that finds draft bills whose sub-bill range differs from the one on their source
 * electronic bill. It records a single failed check result listing the mismatching bill numbers
 * and their count.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class ElcDraftSubRangeDataCheck implements FIDataCheckTask {


    /**
     * Returns false without checking only when a stop has been requested. Otherwise it returns
     * true whether or not mismatches were found.
     */
    @Override
    public boolean execute() {
        //是否触发中止
        if (FIDataCheckUtil.isStop()) {
            return false;
        }

        checkSubRangeData();

        return true;
    }


    private static void checkSubRangeData() {
        // The range inequality sits in the join condition, and the WHERE clause compares
        // b.fsubrange. Rows with no matching electronic bill have a NULL b.fsubrange, which fails
        // those comparisons in SQL, so only drafts with a differing linked range remain.
        String sql = "select a.fbillno billno,a.fdraftbillno,a.fsubbillrange,b.fsubrange,a.famount,a.fcompanyid " +
                "from t_cdm_draftbill a " +
                "left join t_cdm_electronicbill_f b on a.fsourcebillid = b.fid and a.fsubbillrange != b.fsubrange " +
                "where a.fsubbillrange != ' ' and b.fsubrange != ' ' and a.fsubbillrange is not null and b.fsubrange != '' order by a.fcompanyid";
        DataSet electronicRecDealDataSet = DB.queryDataSet("electronicRecDeal", DBRouteConst.TMC, sql);
        // A set is used, so a bill number that matches several rows is listed and counted once.
        Set<String> notSameList = new HashSet<>();
        for (Row row : electronicRecDealDataSet.copy()) {
            String billNo = row.getString("billno");
            notSameList.add(billNo);
        }

        // When nothing differs, no result is saved at all.
        if (notSameList.size()>0){
            String billStr = notSameList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString(
                    "电票子票区间与应收票据子票区间是否一致数据检查，存在不一致数据【%1$s】，数量为【%2$s】，请检查。",
                    "ElcDraftSubRangeDataCheck_1", "fi-cas-business"), billStr, notSameList.size());
            FIDataCheckUtil.saveResult("elc_draft_subrange_data_check", "cdm", false, msg,
                    "kd.tmc.cdm.business.task.elecdraft.ElcDraftSubRangeDataCheck");
        }

    }


}
