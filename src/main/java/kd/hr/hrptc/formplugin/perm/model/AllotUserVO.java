/*
 * Plain holder pairing a user id with the validity dates and the allotted permission groups of a
 * report, with no checks in its setters.
 */
package kd.hr.hrptc.formplugin.perm.model;

import java.util.Date;

/**
 * A user allotted a report's permission, with the validity dates and the permission groups.
 */
public class AllotUserVO {

    private Long userId;

    private Date startDate;

    private Date endDate;

    /**
     * Null until setVo is called, unlike the list fields of the other models, which start empty.
     */
    private RptAllotUserPermReturnVO vo;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public RptAllotUserPermReturnVO getVo() {
        return vo;
    }

    public void setVo(RptAllotUserPermReturnVO vo) {
        this.vo = vo;
    }
}
