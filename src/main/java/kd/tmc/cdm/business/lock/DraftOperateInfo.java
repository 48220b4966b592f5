/*
 * Holds the data of one draft operation as a plain mutable bean: identifiers, type and number
 * strings, a status string, several boolean flags, a list of sub-operation records and a set of
 * draft ids. Nothing is checked or derived. Each getter returns what its setter last stored, and
 * fields that were never set keep Java defaults (false, 0, null).
 */
package kd.tmc.cdm.business.lock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DraftOperateInfo {
    private boolean formEleUpdate;
    private long draftBillIdFromEle;
    private String tradetype;
    private String dyTypename;
    private String number;
    private boolean isRejectRefundGen;
    private boolean isneedchangebill;
    private boolean isDrawfail;
    private String ebStatusStr;
    private boolean isequalsplit;
    /**
     * Starts as an empty list, so callers can add sub-records without a null check. The getter
     * returns this same list, so additions made through it change this object. The setter replaces
     * the list, and it may pass null.
     */
    private List<DraftOperateSubInfo> draftOperateSubInfoList = new ArrayList<>();
    private long tradeBillId;
    /**
     * Follows the same rules as the list above: empty by default, returned by reference and
     * replaced whole by the setter. Being a HashSet, it holds each draft id once and keeps no
     * order.
     */
    private Set<Long> needDealDraftIdSet = new HashSet<>();

    public boolean isFormEleUpdate() {
        return formEleUpdate;
    }

    public void setFormEleUpdate(boolean formEleUpdate) {
        this.formEleUpdate = formEleUpdate;
    }

    public Set<Long> getNeedDealDraftIdSet() {
        return needDealDraftIdSet;
    }

    public void setNeedDealDraftIdSet(Set<Long> needDealDraftIdSet) {
        this.needDealDraftIdSet = needDealDraftIdSet;
    }

    public long getTradeBillId() {
        return tradeBillId;
    }

    public void setTradeBillId(long tradeBillId) {
        this.tradeBillId = tradeBillId;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public String getDyTypename() {
        return dyTypename;
    }

    public void setDyTypename(String dyTypename) {
        this.dyTypename = dyTypename;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<DraftOperateSubInfo> getDraftOperateSubInfoList() {
        return draftOperateSubInfoList;
    }

    public void setDraftOperateSubInfoList(List<DraftOperateSubInfo> draftOperateSubInfoList) {
        this.draftOperateSubInfoList = draftOperateSubInfoList;
    }

    public long getDraftBillIdFromEle() {
        return draftBillIdFromEle;
    }

    public void setDraftBillIdFromEle(long draftBillIdFromEle) {
        this.draftBillIdFromEle = draftBillIdFromEle;
    }

    /**
     * Both getIsequalsplit here and isIsequalsplit below read the same field, so either name
     * returns what setIsequalsplit stored.
     */
    public boolean getIsequalsplit() {
        return isequalsplit;
    }

    public void setIsequalsplit(boolean isequalsplit) {
        this.isequalsplit = isequalsplit;
    }
    public boolean isRejectRefundGen() {
        return isRejectRefundGen;
    }
    public void setRejectRefundGen(boolean rejectRefundGen) {
        isRejectRefundGen = rejectRefundGen;
    }

    public boolean isIsequalsplit() {
        return isequalsplit;
    }

    public boolean isIsneedchangebill() {
        return isneedchangebill;
    }

    public void setIsneedchangebill(boolean isneedchangebill) {
        this.isneedchangebill = isneedchangebill;
    }
    public String getEbStatusStr() {
        return ebStatusStr;
    }
    public void setEbStatusStr(String ebStatusStr) {
        this.ebStatusStr = ebStatusStr;
    }

    public boolean isDrawfail() {
        return isDrawfail;
    }

    public void setDrawfail(boolean drawfail) {
        isDrawfail = drawfail;
    }
}
