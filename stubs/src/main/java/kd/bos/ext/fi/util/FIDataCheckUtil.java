package kd.bos.ext.fi.util;

import kd.bos.host.Db;

/** 平台替身：数据检查的结果登记（表 t_ai_datacheckresult）；替身的检查从不被中止。 */
public class FIDataCheckUtil {
    public static boolean isStop() {
        return false;
    }

    public static void saveResult(String checkNumber, String appNumber, boolean passed, String message, String detail) {
        Db.update("INSERT INTO t_ai_datacheckresult (fid, fchecknumber, fappnumber, fpassed, fmessage, fdetail) VALUES (?,?,?,?,?,?)",
                Db.genLongId(), checkNumber, appNumber, passed, message, detail);
        System.out.println("data check " + checkNumber + (passed ? " passed" : " failed: " + message + "\n" + detail));
    }
}
