package com.belmelio.app.sbapp.volcano.workflow;

import android.util.Log;

/**
 * One "type:value" step of a program, e.g. "0:1700" has type 0 and value 1700.
 */
public class WFProgramElement {



    /**
     * The counter starts at 1, so the first element created gets ID 2.
     */
    private static int CURRENT_ID = 1;
    private static int nextElementID()
    {
        // When the increment wraps past Integer.MAX_VALUE the counter restarts at 1, which keeps
        // IDs positive.
        ++CURRENT_ID;

        // Note: wrap around detection
        if(CURRENT_ID<=0){
            CURRENT_ID=1;
        }

        return CURRENT_ID;
    }
    /**
     * IDs exist only in memory and are not part of data, so parsing the same string twice gives
     * different IDs.
     */
    protected int id = nextElementID();

    public int getID(){
        // this value must be greater than 0 based on current checks
        return this.id;
    }

    public String data;

    /**
     * Different types of actions
     */
    public  enum ElementType {
        HEAT,
        AIR,
        WAIT,
        FLOW,
        INCREASE_HEAT,
        REPEAT,
        FUTURE_USE,
        FUTURE_USE2
    }

    /**
     * @param data The data that the WF Data parts should have
     */
    public WFProgramElement(String data) {
        this.data = data;
    }

    public WFProgramElement(int type, int value) {
        this.data = WFUtilities.createElementString(type, value);
    }

    public WFProgramElement(int type, String value) {
        this.data = WFUtilities.createElementString(type, value);
    }

    public WFProgramElement(ElementType type, int value) {
        this.data = WFUtilities.createElementString(type.ordinal(), value);
    }

    public WFProgramElement(ElementType type, String value) {
        this.data = WFUtilities.createElementString(type.ordinal(), value);
    }

    /**
     * @return The value that is saved in this WFDataPart
     */
    public int getValue(){
        // Null, a missing ':' or a non-numeric value all give 0. Extra ':' fields are ignored.
        if(data == null){
            return 0;
        }
        String[] p = data.split(":");
        if(p.length < 2) { return 0; }
        try {
            // For "2:30" this returns 30.
            return Integer.valueOf(p[1]);
        } catch (Exception e) {
            Log.e("WFProgramElement", e.getMessage());
        }
        return 0;
    }

    /**
     * @return The type that is saved in this WFDataPart
     */
    public int getType(){
        if(data == null){
            return 0;
        }
        // Same fallbacks as getValue. For "2:30" this returns 2.
        String[] p = data.split(":");
        if(p.length < 2) { return 0; }
        try {
            return Integer.valueOf(p[0]);
        } catch (Exception e) {
            Log.e("WFProgramElement", e.getMessage());
        }
        return 0;
    }
}
