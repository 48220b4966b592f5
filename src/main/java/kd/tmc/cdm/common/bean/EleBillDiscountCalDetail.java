package kd.tmc.cdm.common.bean;

/**
 * 电票贴现试算明细（调用方只作为泛型参数使用）
 */
public class EleBillDiscountCalDetail {
}
