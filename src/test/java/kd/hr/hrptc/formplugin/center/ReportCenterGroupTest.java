/*
 * Drives the report-center and report-group edit forms through HostScript on the example data and
 * checks the printed transcript. The tests cover the group lookup offering only leaf groups, saved
 * field values, the clearing of group references that point at the wrong kind of node, and which
 * fields are hidden, disabled or view-only.
 */
package kd.hr.hrptc.formplugin.center;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrptc.HostScript;

/** The report record's and the report group's edit forms and the group lookup. */
class ReportCenterGroupTest {
    /**
     * The three leaf groups of the example data, in the order the reportgroup lookup prints them.
     */
    private static final String LEAVES = "rows 3\nrow 0 id=1002 number=01.02 name=Payroll isendgroup=true\n"
            + "row 1 id=1003 number=01.01.01 name=Headcount isendgroup=true\n"
            + "row 2 id=1004 number=01.01.02 name=Diversity isendgroup=true\n";

    @Test
    void editReport() {
        // Picks leaf 1002 for report 700, saves it, then dumps the table to check the stored
        // group.
        String out = HostScript.run("user 1\nopen hrptc_reportcenter {\"pkId\": 700}\nf7 reportgroup\npick 1002\nop save\n"
                + "dump hrptc_reportcenter");
        assertTrue(out.contains("form hrptc_reportgroup lookup\nvisible false [iscontainnow, iscontainlower]\n" + LEAVES), out);
        // The group changes to 1002 while reportmanage 400 is kept.
        assertTrue(out.contains("row {id=700, reportgroup=1002, reportmanage=400,"), out);
    }

    @Test
    void reportKeepsOnlyALeafGroup() {
        // Report 702 points at 1001, a group other tests list with isendgroup=false, so opening it
        // clears reportgroup.
        String out = HostScript.run(HostScript.with("hrptc_reportcenter", "{\"id\": 702, \"reportgroup\": 1001, \"reportmanage\": 401}"),
                "user 1\nopen hrptc_reportcenter {\"pkId\": 702}\nopen hrptc_reportcenter {\"pkId\": 701}");
        assertTrue(out.contains("form hrptc_reportcenter\nvalue reportgroup null\n"), out);
        // Report 701 prints nothing after its form line, so its group is left alone.
        assertTrue(out.endsWith("{\"pkId\": 701}\nform hrptc_reportcenter\n"), out);
    }

    @Test
    void editGroup() {
        // pkId 0 opens a new group, which is filled in, given parent 1001 through the lookup, and
        // saved.
        String out = HostScript.run("user 1\nopen hrptc_reportgroup {\"pkId\": 0}\nset number \"01.01.03\"\nset name \"Turnover\"\n"
                + "set isendgroup true\nf7 parent\npick 1001\nop save\ndump hrptc_reportgroup");
        // A new group starts with the root All(1000) as its parent.
        assertTrue(out.contains("form hrptc_reportgroup\nvalue parent All(1000)\n"), out);
        assertTrue(out.contains("number=01.01.03, name=Turnover, parent=1001, isendgroup=true"), out);
    }

    @Test
    void groupEditDropsLeafParentLocksRootAndUsedLeafFlag() {
        // Group 1005 is given leaf 1002 as its parent.
        String data = HostScript.with("hrptc_reportgroup", """
                {"id": 1005, "number": "01.03", "name": "Misplaced", "parent": 1002, "isendgroup": true, "longnumber": "01.03"}""");
        String out = HostScript.run(data, "user 1\nopen hrptc_reportgroup {\"pkId\": 1005}\nopen hrptc_reportgroup {\"pkId\": 1000}\n"
                + "open hrptc_reportgroup {\"pkId\": 1001}\nopen hrptc_reportgroup {\"pkId\": 1003}\nopen hrptc_reportgroup {\"pkId\": 1002}");
        // Opening 1005 clears the leaf parent.
        assertTrue(out.contains("{\"pkId\": 1005}\nform hrptc_reportgroup\nvalue parent null\n"), out);
        // The root opens view-only with isendgroup disabled. Non-leaf 1001 and leaf 1003, which
        // report 700 sits in, also lock the flag. Unused leaf 1002 prints no extra lines.
        assertTrue(out.contains("{\"pkId\": 1000}\nform hrptc_reportgroup\nstatus VIEW\nenable false [isendgroup]\n"), out);
        assertTrue(out.contains("{\"pkId\": 1001}\nform hrptc_reportgroup\nenable false [isendgroup]\n"), out);
        assertTrue(out.contains("{\"pkId\": 1003}\nform hrptc_reportgroup\nenable false [isendgroup]\n"), out);
        assertTrue(out.endsWith("{\"pkId\": 1002}\nform hrptc_reportgroup\n"), out);
    }

    @Test
    void pickGroup() {
        // Expanding node 1001 narrows the lookup to its two child leaves.
        String out = HostScript.run("user 1\nopen hrptc_reportcenter {\"pkId\": 0}\nf7 reportgroup\nnode 1001\npick 1004");
        assertTrue(out.contains("> node 1001\nrows 2\nrow 0 id=1003 number=01.01.01 name=Headcount isendgroup=true\n"
                + "row 1 id=1004 number=01.01.02 name=Diversity isendgroup=true\n"), out);
        assertTrue(out.contains("value reportgroup Diversity(1004)"), out);
    }

    @Test
    void parentLookupOffersNonLeavesPlainListAll() {
        // In the parent lookup, node 1000 lists only non-leaf groups and leaf 1003 lists none; a
        // plain list open shows all five groups.
        String out = HostScript.run("user 1\nopen hrptc_reportgroup {\"pkId\": 1003}\nf7 parent\n"
                + "node 1000\nnode 1003\nopen hrptc_reportgroup");
        assertTrue(out.contains("> node 1000\nrows 2\nrow 0 id=1000 number=01 name=All isendgroup=false\n"
                + "row 1 id=1001 number=01.01 name=Personnel isendgroup=false\n> node 1003\nrows 0\n"), out);
        assertTrue(out.contains("form hrptc_reportgroup list\nvisible false [iscontainnow, iscontainlower]\nrows 5\n"), out);
    }
}
