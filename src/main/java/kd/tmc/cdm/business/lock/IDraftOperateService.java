/*
 * Declares the draft operations confirm, cancel and split, each taking one DraftOperateInfo and
 * returning a list of result infos; getInstance builds a new DraftOperateService on each call.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

/**
 * 票据操作服务：确认完成、撤销、拆票
 */
public interface IDraftOperateService {

    static IDraftOperateService getInstance() {
        return new DraftOperateService();
    }

    /**
     * 确认完成：更新额度并按需拆票
     */
    List<DraftOperateResultInfo> confirm(DraftOperateInfo info);

    /**
     * 撤销：回退额度，删除本业务单拆出的子票据
     */
    List<DraftOperateResultInfo> cancel(DraftOperateInfo info);

    /**
     * 拆票：生成子票据、子回单并更新父票据
     */
    List<DraftOperateResultInfo> split(DraftOperateInfo info);
}
