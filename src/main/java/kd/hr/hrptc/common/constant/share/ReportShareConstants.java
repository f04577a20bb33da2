package kd.hr.hrptc.common.constant.share;

/**
 * Constants of report sharing. Its implementers declare the constants they use themselves.
 */
public interface ReportShareConstants {
}
