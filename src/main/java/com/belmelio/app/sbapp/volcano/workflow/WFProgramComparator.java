package com.belmelio.app.sbapp.volcano.workflow;

import java.util.Comparator;

/**
 * The Comparator for alphabetical order of the workflows and iterations.
 */
public class WFProgramComparator implements Comparator<WFProgramData> {
    @Override
    public int compare(WFProgramData o1, WFProgramData o2) {
        // This is a case-sensitive compareTo, so uppercase names sort before lowercase ones. A
        // null name on o1 throws.
        return o1.name.compareTo(o2.name);
    }
}
