/*
 * Interface type flag stored in interfacetype: "0" selects the new-generation bill interface and
 * "1" the old ECDS one.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票接口类型（interfacetype / isNewECDS）
 */
public enum EleDraftIsNewECDS {
    /** 新一代票据 */
    NEW("0"),
    /** 旧版ECDS */
    OLD("1");

    private final String value;

    EleDraftIsNewECDS(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
