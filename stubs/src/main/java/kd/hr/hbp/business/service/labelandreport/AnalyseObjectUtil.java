// Stand-in for the HR base layer: helpers of analysis objects.
package kd.hr.hbp.business.service.labelandreport;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class AnalyseObjectUtil {
    /** A plain multi-language text holding the field value's text. */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return new LocaleString(value.getLocaleValue());
    }
}
