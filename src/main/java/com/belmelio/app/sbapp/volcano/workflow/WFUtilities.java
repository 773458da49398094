/*
 * Holds the app-wide in-memory lists of workflow and iteration programs and their IDs, and keeps
 * them in step with SharedPreferences. loadAll reads the two semicolon-separated ID lists, seeds
 * default programs on first use, then loads each program's stored string into the lists.
 * createNewProgram, saveProgram and deleteProgram change the static lists and the preferences
 * together: each program goes under its own key, and the whole ID list is rewritten after a
 * change. The remaining helpers give free names and IDs, build "type:value" element strings, and
 * scale temperatures to tenths of a Celsius degree, the unit the default programs use.
 */
package com.belmelio.app.sbapp.volcano.workflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.ArrayList;
import java.util.Locale;

public class WFUtilities
{
    /**
     * Fixed IDs of the default programs that setupDefaultWorkflows and setupDefaultIterations
     * create; workflow and iteration IDs live in separate spaces, so both first IDs are 1.
     */
    public static final int WF1_ID = 1;
    public static final int WF2_ID = 2;
    public static final int WF3_ID = 3;
    public static final int ITER1_ID = 1;
    public static final int ITER2_ID = 2;

    private static final int MAX_PROGRAMS = 30;

    /**
     * Static state shared by every caller: each ID list mirrors the program IDs of the matching
     * program list and is persisted under "com.sub.workflow.names" or "com.sub.iteration.names".
     */
    public static ArrayList<Integer> workflowIDs = new ArrayList<>();
    public static ArrayList<Integer> iterationIDs = new ArrayList<>();

    public static ArrayList<WFProgramData>  workflows = new ArrayList<>();
    public static ArrayList<WFProgramData>  iterations = new ArrayList<>();

    public static String getPrefKey(int programID, WFProgramData.ProgramType type)
    {
        // Any type other than Iteration gets the "E" tag, so workflow 3 maps to "com.sub.flow.E3"
        // and iteration 3 to "com.sub.flow.I3".
        return "com.sub.flow." + ((type == WFProgramData.ProgramType.Iteration) ? "I" : "E") + programID;
    }

    public static WFProgramData getWorkflowByID(int id)
    {
        // Linear search of the loaded workflows; returns null when no program has that ID,
        // including before loadAll has run.
        for(WFProgramData flow : workflows)
        {
            if(flow.getProgramID() == id)
                return flow;
        }
        return null;
    }

    public static WFProgramData getIterationByID(int id)
    {
        for(WFProgramData flow : iterations)
        {
            if(flow.getProgramID() == id)
                return flow;
        }
        return null;
    }

    /**
     * The name is the base plus the list size plus one, or the next number not yet taken. For
     * example, base "Flow" with 2 workflows gives "Flow3". Above MAX_PROGRAMS programs the result
     * is an empty string.
     */
    public static String getValidName(String baseString, WFProgramData.ProgramType type)
    {
        // Names are checked only against programs of the same type, so a workflow and an iteration
        // can share a name.
        ArrayList<WFProgramData>  programs = (type == WFProgramData.ProgramType.Iteration) ? iterations : workflows;

        int count = programs.size();
        // Stays empty when the count check below fails.
        String name = new String();

        if( count <= MAX_PROGRAMS)
        {
            name = String.format(Locale.getDefault(), "%s%d", baseString, count+1);
            for(int i = 0; i < programs.size(); i++)
            {
                // On a clash the number goes up and the search starts again.
                if(programs.get(i).name.equals(name))
                {
                    // Example: two workflows named "Flow1" and "Flow3" first give "Flow3", which
                    // clashes, so count becomes 3 and the rescan settles on "Flow4".
                    count++;
                    name = String.format(Locale.getDefault(), "%s%d", baseString, count+1);
                    i = -1;
                }
            }
        }

        return name;
    }

    public static int getValidWorkflowID()
    {
        // Returns -1 only once the list holds more than 30 IDs; otherwise the result is the
        // smallest positive ID not in use, so [1, 2, 4] gives 3.
        if( workflowIDs.size() > MAX_PROGRAMS )
            return -1;

        int myID = 1;
        while(workflowIDs.contains(myID))
            myID++;

        return myID;
    }

    public static int getValidIterationID()
    {
        // Same search as getValidWorkflowID, over iteration IDs: [2, 3] gives 1.
        if( iterationIDs.size() > MAX_PROGRAMS )
            return -1;

        int myID = 1;
        while(iterationIDs.contains(myID))
            myID++;

        return myID;
    }

    /**
     * Treats the list as a set: it appends and returns true only for an ID not yet present.
     * createNewProgram and the default setup use the false result to skip duplicates.
     */
    public static boolean addedUniqueID(ArrayList<Integer> uidList, int ID)
    {
        if (uidList.contains(ID))
            return false;
        else
        {
            uidList.add(ID);
            return true;
        }
    }

    /**
     * Empties the IDs and the program objects. loadAll appends to these lists without clearing
     * them, so a second load without this would duplicate entries.
     */
    public static void clearAllData()
    {
        iterationIDs.clear();
        workflowIDs.clear();
        workflows.clear();
        iterations.clear();
    }

    public static void loadAll(Context ctx, Resources res)
    {
        SharedPreferences prefs = MVapUtility.getPrefs(ctx);

        String workflowIDString = prefs.getString("com.sub.workflow.names", "");
        String iterationIDString = prefs.getString("com.sub.iteration.names", "");

        // Both flags read false until deleteProgram first sets them, which is how a first run is
        // told apart from a user who removed every program.
        Boolean onceDeletedWorkflow = getSharedPreferenceBool("workflowDeletedByUser", ctx);
        Boolean onceDeletedIteration = getSharedPreferenceBool("iterationDeletedByUser", ctx);

        // first, we read all the IDs, then we'll load the objects themselves
        if(workflowIDString != null)
        {
            // Stored lists end in ";" (see saveIDListToPrefs), so "1;2;3;" splits into "1", "2",
            // "3" and the length check drops any empty piece. Duplicate IDs are dropped by
            // addedUniqueID, and a non-numeric piece makes Integer.parseInt throw
            // NumberFormatException.
            String[] workflowIDsStrings = workflowIDString.split(";");
            for(String s : workflowIDsStrings)
            {
                if(s.length()>0)
                    addedUniqueID(workflowIDs, Integer.parseInt(s));
            }
        }

        if(iterationIDString != null)
        {
            String[] iterIDsStrings = iterationIDString.split(";");
            for(String s : iterIDsStrings )
            {
                if(s.length()>0)
                    addedUniqueID(iterationIDs, Integer.parseInt(s));
            }
        }


        // initial load, none have been created yet, so create the defaults
        if(onceDeletedWorkflow != null && !onceDeletedWorkflow && workflowIDs.size()==0)
        {
            setupDefaultWorkflows(ctx, res);
        }
        if(onceDeletedIteration != null && !onceDeletedIteration && iterationIDs.size()==0)
        {
            setupDefaultIterations(ctx, res);
        }

        // Each ID yields a program even when its string is missing (see loadProgramByID), so the
        // program list and the ID list keep the same length.
        for(int id : workflowIDs)
        {
            workflows.add(loadProgramByID(id, WFProgramData.ProgramType.Workflow, ctx));
        }
        for(int id : iterationIDs)
        {
            iterations.add(loadProgramByID(id, WFProgramData.ProgramType.Iteration, ctx));
        }
    }


    /**
     * The caller supplies the ID, normally from getValidWorkflowID or getValidIterationID. An ID
     * already in use gives null and nothing is stored. Otherwise the program is added to memory
     * and written to preferences at once.
     */
    public static WFProgramData createNewProgram(int newID, String newName, WFProgramData.ProgramType type, Context ctx)
    {
        WFProgramData data = new WFProgramData(newID, newName, type);

        if(type == WFProgramData.ProgramType.Iteration)
        {
            if (addedUniqueID(iterationIDs, newID)) {
                iterations.add(data);
                saveProgram(data, ctx);
            } else
                data = null; // should never be here
        }
        else
        {
            if (addedUniqueID(workflowIDs, newID)) {
                workflows.add(data);
                saveProgram(data, ctx);
            } else
                data = null; // should never be here
        }

        return data;
    }

    private static WFProgramData loadProgramByID(int id, WFProgramData.ProgramType type, Context ctx)
    {
        String prefKey = getPrefKey(id,type);
        String programString = MVapUtility.getPrefs(ctx).getString(prefKey, null);
        // A missing stored string yields a program with an empty name and the given ID and type
        // instead of null.
        return (programString!= null) ? new WFProgramData(programString) : new WFProgramData(id, "", type);
    }


    public static void saveProgram(WFProgramData data, Context ctx)
    {
        // A null program or context is ignored. The stored type tag comes from the program's own
        // type.
        if(data != null && ctx != null)
        {
            saveProgram(data, ctx, data.type);
        }
    }
    /**
     * Stored form: "id;name;E" or "id;name;I", then ";" and each element's data. For example:
     * "3;My flow;E;0:1800;1:60". A ";" in the name is stored as ",", so it cannot split the name.
     */
    private static void saveProgram(WFProgramData data, Context ctx, WFProgramData.ProgramType type)
    {
        StringBuilder str = new StringBuilder();

        SharedPreferences prefs = MVapUtility.getPrefs(ctx);

        str.append(data.getProgramID()).append(";");
        str.append(data.name.replace(";", ",")).append(";");
        str.append((type == WFProgramData.ProgramType.Iteration) ? "I" : "E");

        if (data.flowParts.size() > 0) {
            for (WFProgramElement e : data.flowParts) {
                str.append(";");
                str.append(e.data);
            }
        }

        String prefString = str.toString();
        // apply() writes asynchronously. The full ID list is rewritten afterwards, so a newly
        // created ID is persisted along with its program.
        prefs.edit().putString(getPrefKey(data.getProgramID(), type), prefString).apply();

        if (type == WFProgramData.ProgramType.Iteration) {
            saveIDListToPrefs(iterationIDs, "com.sub.iteration.names", ctx);
        } else {
            saveIDListToPrefs(workflowIDs, "com.sub.workflow.names", ctx);
        }
    }

    private static void saveIDListToPrefs(ArrayList<Integer> IDList, String key, Context ctx)
    {
        SharedPreferences prefs = MVapUtility.getPrefs(ctx);
        StringBuilder builder = new StringBuilder();
        // Every ID is followed by ";", so [1, 2] is stored as "1;2;" and an empty list as "".
        for(int id : IDList)
        {
            builder.append(id).append(";");
        }
        prefs.edit().putString(key, builder.toString()).apply();
    }

    public static void deleteProgram(WFProgramData data, Context ctx)
    {
        // Only the given program's key is removed; the other programs keep their stored strings.
        SharedPreferences prefs = MVapUtility.getPrefs(ctx);

        if(data != null && ctx != null)
        {
            if (data.type == WFProgramData.ProgramType.Iteration)
            {
                // The Integer cast selects remove(Object), which removes the ID by value; without
                // it remove(int) would treat the ID as a list index.
                iterationIDs.remove((Integer)data.getProgramID());
                iterations.remove(data);
                saveIDListToPrefs(iterationIDs, "com.sub.iteration.names", ctx);
                // commit() writes this flag synchronously, so a later loadAll finds it set and
                // does not recreate the defaults after the user has emptied the list.
                prefs.edit().putBoolean("iterationDeletedByUser", true ).commit();
            }
            else
            {
                workflowIDs.remove((Integer)data.getProgramID());
                workflows.remove(data);
                saveIDListToPrefs(workflowIDs, "com.sub.workflow.names", ctx);
                prefs.edit().putBoolean("workflowDeletedByUser", true).commit();
            }
            prefs.edit().remove(getPrefKey(data.getProgramID(),data.type)).apply();
        }
    }

    private static Boolean getSharedPreferenceBool(String key, Context ctx)
    {
        SharedPreferences prefs = MVapUtility.getPrefs(ctx);
        // Both a missing preferences object and a missing key give false.
        if(prefs == null) return false;

        return prefs.getBoolean(key, false);
    }

    public static String createElementString(int type,int value)
    {
        // Builds one element as "type:value", e.g. type 1 and value 60 give "1:60", the form
        // saveProgram appends after the header.
        return String.format(Locale.getDefault(),"%d%s%d", type, ":", value);
    }

    public static String createElementString(int type,String value)
    {
        return String.format(Locale.getDefault(),"%d%s%s", type, ":", value);
    }

    /**
     * Returns flow target temperature adjusted for temperature unit settings, if necessary.
     * By default the temperature is in Celsius multiplied by 10.
     */
    public static int getStoreValueTemperature(int value, Context context)
    {
        // 40 is returned only if reading the unit or converting throws. Celsius input is scaled by
        // ten, so 180 becomes 1800.
        int storeValue = 40;
        try
        {
            if(MVapUtility.isTemperatureUnitCelsius(MVapUtility.getTemperatureUnit(context)))
            {
                storeValue = value*10;
            }
            else
            {
                float fValCelsius = MVapUtility.convertFahrenheitToCelsius(value);
                // The Celsius result is raised to at least 1 before scaling, so any Fahrenheit
                // value converting to 1 °C or less stores 10.
                storeValue = Math.round(Math.max(fValCelsius,1)*10);
            }
        }
        catch (Exception ignored){} // just in case units conversion fails somehow

        return storeValue;
    }

    /**
     * Returns a flow temperature increase in Celsius multiplied by 10. An increase is a difference
     * of degrees, so Fahrenheit is converted without the 32: +9 °F is stored as 50.
     */
    public static int getStoreValueTemperatureIncrease(int value, Context context)
    {
        if(MVapUtility.isTemperatureUnitCelsius(MVapUtility.getTemperatureUnit(context)))
            return value*10;
        // Integer input times 50, divided as a float, then rounded: 1 °F gives 5.56, stored as 6.
        return Math.round(value*50/9f);
    }


    private static String createPrefString(int[] ary)
    {
        StringBuilder builder= new StringBuilder();

        // Reads the array as (type, value) pairs. Each pair is written as "type:value" followed by
        // ";", so {3, 60} gives "3:60;". With an odd length the last entry is not written.
        for(int i = 0; i < ary.length-1; i+=2)
        {
            builder.append(ary[i]).append(":").append(ary[i+1]);
            if(i<ary.length-1)
                builder.append(";");
        }

        return builder.toString();
    }

    private static void setupDefaultWorkflows(Context ctx, Resources res)
    {
        SharedPreferences prefs = MVapUtility.getPrefs(ctx);

        // Each default is written straight to its program key here; the ID list itself is saved
        // only by a later saveProgram or deleteProgram.
        if(addedUniqueID(workflowIDs,WF1_ID))
            prefs.edit().putString(getPrefKey(WF1_ID, WFProgramData.ProgramType.Workflow), getDefaultProgram(WF1_ID, WFProgramData.ProgramType.Workflow, res)).apply();
        if(addedUniqueID(workflowIDs, WF2_ID))
            prefs.edit().putString(getPrefKey(WF2_ID, WFProgramData.ProgramType.Workflow), getDefaultProgram(WF2_ID, WFProgramData.ProgramType.Workflow, res)).apply();
        if(addedUniqueID(workflowIDs, WF3_ID))
            prefs.edit().putString(getPrefKey(WF3_ID, WFProgramData.ProgramType.Workflow), getDefaultProgram(WF3_ID, WFProgramData.ProgramType.Workflow, res)).apply();
    }

    private static void setupDefaultIterations(Context ctx, Resources res)
    {
        SharedPreferences prefs = MVapUtility.getPrefs(ctx);

        if(addedUniqueID(iterationIDs,ITER1_ID))
            prefs.edit().putString(getPrefKey(ITER1_ID, WFProgramData.ProgramType.Iteration), getDefaultProgram(ITER1_ID, WFProgramData.ProgramType.Iteration, res)).apply();
        if(addedUniqueID(iterationIDs, ITER2_ID))
            prefs.edit().putString(getPrefKey(ITER2_ID, WFProgramData.ProgramType.Iteration), getDefaultProgram(ITER2_ID, WFProgramData.ProgramType.Iteration, res)).apply();
    }


    private static String getDefaultProgram(int id, WFProgramData.ProgramType type, Resources res)
    {
        // The name is the localized resource text plus a space and the ID, e.g. the workflow text
        // followed by " 2".
        String name = res.getString((type == WFProgramData.ProgramType.Iteration)? R.string.volcano_iteration : R.string.volcano_workflow);
        name += " "+id;

        String str = null;
        if(type == WFProgramData.ProgramType.Workflow)
        {
            // HEAT values are in tenths of a Celsius degree (1800 is 180.0 °C), matching
            // getStoreValueTemperature. The header "id;name;E;" matches the layout saveProgram
            // writes.
            if(id == WF1_ID)
                str = id + ";" + name + ";E;" +
                        createPrefString(new int[]{
                                WFProgramElement.ElementType.HEAT.ordinal(),1800,
                                WFProgramElement.ElementType.AIR.ordinal(),60
                        });
            else if(id == WF2_ID)
                str = id + ";" + name + ";E;" +
                        createPrefString(new int[]{
                                WFProgramElement.ElementType.HEAT.ordinal(),1800,
                                WFProgramElement.ElementType.AIR.ordinal(),60,
                                WFProgramElement.ElementType.WAIT.ordinal(),30,
                                WFProgramElement.ElementType.HEAT.ordinal(),1850,
                                WFProgramElement.ElementType.WAIT.ordinal(),10,
                                WFProgramElement.ElementType.HEAT.ordinal(),1900,
                                WFProgramElement.ElementType.WAIT.ordinal(),10,
                                WFProgramElement.ElementType.HEAT.ordinal(),1950
                        });
            else  if(id == WF3_ID)
                str = id + ";" + name + ";E;" +
                        createPrefString(new int[]{
                                WFProgramElement.ElementType.HEAT.ordinal(),1800
                        });

        }
        else // iterations
        {
            // INCREASE_HEAT 50 is a rise of 5.0 °C per step, the scale
            // getStoreValueTemperatureIncrease produces. Any ID other than those handled here
            // leaves the result null.
            if(id == ITER1_ID)
                str = id + ";" + name + ";I;" +
                        createPrefString(new int[]{
                                WFProgramElement.ElementType.HEAT.ordinal(),1700,
                                WFProgramElement.ElementType.WAIT.ordinal(),60,
                                WFProgramElement.ElementType.INCREASE_HEAT.ordinal(),50,
                                WFProgramElement.ElementType.REPEAT.ordinal(),20
                        });
            else if(id == ITER2_ID)
                str = id + ";" + name + ";I;" +
                        createPrefString(new int[]{
                                WFProgramElement.ElementType.HEAT.ordinal(),1950,
                                WFProgramElement.ElementType.WAIT.ordinal(),80,
                                WFProgramElement.ElementType.INCREASE_HEAT.ordinal(),50,
                                WFProgramElement.ElementType.REPEAT.ordinal(),5
                        });
        }

        return str;
    }

}
