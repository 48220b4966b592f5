package kd.tmc.cdm.common.constant;

/**
 * 单据关联关系行（BOTP 关联记录，调用方只统计行数）
 */
public class BFRow {
}
