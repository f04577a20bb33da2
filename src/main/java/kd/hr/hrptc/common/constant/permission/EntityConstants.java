package kd.hr.hrptc.common.constant.permission;

/**
 * Constants of the permission allotment forms. Its implementers declare the constants they use
 * themselves.
 */
public interface EntityConstants {
}
