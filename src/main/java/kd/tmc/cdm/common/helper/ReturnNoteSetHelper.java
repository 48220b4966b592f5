/*
 * Decides whether an electronic draft has come back to a given company. It compares the company's
 * trimmed name with the draft's issuer and promisor texts and, if neither matches, with the
 * parties on its endorsement rows. Every field read goes through text(), so null values become
 * empty strings and padding is ignored.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 回头票助手
 */
public class ReturnNoteSetHelper {

    private static final Log logger = LogFactory.getLog(ReturnNoteSetHelper.class);

    /**
     * 电票是否为该组织的回头票：组织是票据的出票人、承兑人，或在背书记录（承兑、收票行次除外）中做过背书人，
     * 即票据曾由本组织转出后又回到本组织
     */
    public static boolean isReturnNote(DynamicObject company, DynamicObject eleDraftBill) {
        if (company == null || eleDraftBill == null) {
            return false;
        }
        String companyName = text(company, "name");
        // An empty name returns false early; otherwise it would equal every row whose endorser and
        // initiator texts are also empty.
        if (companyName.isEmpty()) {
            return false;
        }
        boolean isReturn = companyName.equals(text(eleDraftBill, "issueticketertext")) || companyName.equals(text(eleDraftBill, "promisertext"));
        // Endorsement rows are read only when no header party matched and DraftHelper.hasProperty
        // reports the entryentity collection.
        if (!isReturn && DraftHelper.hasProperty(eleDraftBill, "entryentity")) {
            // Rows with business code 02 or 03 are skipped. For the other rows the endorser is
            // compared, falling back to initiatorname when the endorser is blank; for example, a
            // blank endorser and an initiatorname equal to the company name give true.
            isReturn = eleDraftBill.getDynamicObjectCollection("entryentity").stream()
                    .filter(row -> !"02".equals(text(row, "businesscode")) && !"03".equals(text(row, "businesscode")))
                    .anyMatch(row -> companyName.equals(EmptyUtil.isEmpty(text(row, "endorser")) ? text(row, "initiatorname") : text(row, "endorser")));
        }
        logger.info("isReturnNote billno:" + eleDraftBill.getString("billno") + ",company:" + companyName + ",isReturn:" + isReturn);
        return isReturn;
    }

    /**
     * Maps null to empty and trims, so the equals comparisons above never receive null.
     */
    private static String text(DynamicObject obj, String key) {
        String value = obj.getString(key);
        return value == null ? "" : value.trim();
    }
}
