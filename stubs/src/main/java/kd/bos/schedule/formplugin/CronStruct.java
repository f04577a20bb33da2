// Stand-in for the host platform's scheduler: the parts of a cron expression
// "seconds minutes hours dayOfMonth month dayOfWeek".
package kd.bos.schedule.formplugin;

public class CronStruct {
    private String seconds;
    private String minutes;
    private String hours;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;

    /** Splits the expression at its blanks, e.g. "0 0 8 L * ?" gives hours "8" and day of month "L". */
    public static CronStruct parse(String expression) {
        String[] parts = expression.trim().split("\\s+");
        if (parts.length < 6) {
            throw new IllegalArgumentException("Not a cron expression: " + expression);
        }
        CronStruct cron = new CronStruct();
        cron.setSeconds(parts[0]);
        cron.setMinutes(parts[1]);
        cron.setHours(parts[2]);
        cron.setDayOfMonth(parts[3]);
        cron.setMonth(parts[4]);
        cron.setDayOfWeek(parts[5]);
        return cron;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public String toString() {
        return String.join(" ", seconds, minutes, hours, dayOfMonth, month, dayOfWeek);
    }
}
