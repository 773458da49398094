package com.belmelio.app.sbapp.volcano.workflow;

import java.util.ArrayList;

/**
 * This will store the data, parse it, get it's values and help with accessing the stored
 * data.
 */
public class WFProgramData {
    // Everything before the first data segment (ID, name, program type)
    private static final int PROGRAM_DATA_OFFSET = 3;

    /**
     * Returned as the string "-1" for an out-of-range index. Malformed elements themselves yield
     * "0".
     */
    private static final String INVALID_VALUE = "-1";
    /**
     * Each entry is "type:value". The type is the ordinal of WFProgramElement.ElementType.
     */
    private static final String[] DEFAULT_ITERATION = new String[] {
            "0:1700",
            "2:30",
            "4:50",
            "5:15"
    };
    private static final String[] DEFAULT_WORKFLOW = new String[] {
            "0:1800",
            "1:30",
    };

    /** The kinds of program: workflow or iteration */
    public enum ProgramType { Workflow, Iteration }

    /** The ID of this element */
    private int ID = 0;
    /** The name of this Workflow or Iteration */
    public String name = "";
    /** Should it be an Iteration or Workflow? */
    public ProgramType type = ProgramType.Workflow;
    /**  An array that holds all flow parts */
    public ArrayList<WFProgramElement> flowParts;

    /**
     * A new program always starts with the default parts for its type, never with an empty list.
     */
    public WFProgramData(int ID, String name, ProgramType type) {
        this.ID = ID;
        this.type = type;
        this.name = name;

        flowParts = new ArrayList<>();

        // Set the default flow parts for the program type:
        String[] requiredList = DEFAULT_WORKFLOW;
        if(type == ProgramType.Iteration) {
            requiredList = DEFAULT_ITERATION;
        }

        for (String defaultString : requiredList) {
            flowParts.add(new WFProgramElement(defaultString));
        }
    }

    /**
     * @param stringToParse The program data as a ';'-separated String
     */
    public WFProgramData(String stringToParse) {
        // A null string leaves ID 0, an empty name, the Workflow type and flowParts null.
        if (stringToParse == null) return;

        try {
            // String.split drops trailing empty fields, so "5;Mine;I;" yields three parts. A ';'
            // inside the name would shift every later field.
            String[] parts = stringToParse.split(";");

            // 0: ID
            // 1: Name
            // 2: Iteration or Workflow
            // 3 -x: Go through these until x = end of data
            if (parts.length > PROGRAM_DATA_OFFSET - 1) {
                // At least three fields are needed. For example, "5;Mine;I;0:1700;2:30" gives ID
                // 5, name "Mine", Iteration and two parts. With fewer fields, flowParts stays
                // null.
                ID = Integer.parseInt(parts[0]);
                name = parts[1];
                String t = parts[2];
                // Any type marker other than "I" is read as Workflow.
                if (t.equals("I")) this.type = ProgramType.Iteration;
                else this.type = ProgramType.Workflow;

                // A string with exactly three fields gives an empty part list, not the defaults.
                flowParts = new ArrayList<>();
                if (parts.length > PROGRAM_DATA_OFFSET) {
                    for (int i = PROGRAM_DATA_OFFSET; i < parts.length; i++) {
                        flowParts.add(new WFProgramElement(parts[i]));
                    }
                }
            }
        } catch (Exception e) {
            // A non-numeric ID marks the program with ID -99. flowParts stays as it was when the
            // exception hit.
            this.ID = -99;
            this.name = "";
        }
    }

    public int getProgramID() {
        return ID;
    }

    /**
     * @return An array of strings that represent the data of this program
     */
    public String[] getPartsAsArray() {
        // The strings are returned exactly as stored and are not re-validated.
        String[] result = new String[flowParts.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = flowParts.get(i).data;
        }

        return result;
    }

    /**
     * @param index The position of the flow part to get
     * @return The flow part at that index, or null if invalid index
     */
    public WFProgramElement getPart(int index){
        if(index < 0 || index >= flowParts.size()){
            return null;
        }
        return flowParts.get(index);
    }

    /**
     * @param index The index of the flow part
     * @return The value that is lying behind ':' (e.g. 0:1700 -> 1700), or -1 for an invalid index.
     */
    public String getPartValueAt(int index) {
        // The index is checked here so callers get "-1" instead of an exception.
        if (index < 0 || index >= flowParts.size()) return INVALID_VALUE;
        return String.valueOf(flowParts.get(index).getValue());
    }

    /**
     * @param index The index of the flow part
     * @return The type that is the number before ':' (e.g. 0:1700 -> 0), or -1 for an invalid index.
     */
    public String getPartTypeAt(int index) {
        if (index < 0 || index >= flowParts.size()) return INVALID_VALUE;

        return String.valueOf(flowParts.get(index).getType());
    }

    /**
     * Workflow and iteration IDs are handed out separately, so a match needs both the ID and the
     * type.
     */
    public boolean doesMatchProgram(WFProgramData other){
        if(other == null) return false;

        return (other.getProgramID() == ID && other.type == this.type);
    }
}
