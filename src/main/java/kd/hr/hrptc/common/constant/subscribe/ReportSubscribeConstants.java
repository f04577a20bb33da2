package kd.hr.hrptc.common.constant.subscribe;

/**
 * Constants of report subscription. Its implementers declare the constants they use themselves.
 */
public interface ReportSubscribeConstants {
}
