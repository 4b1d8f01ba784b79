/*
 * Holds one user-target record: the datasource, the customer id, the last-modified time and an
 * array of exercise targets. Gson builds it from the first record getTarget receives, matching
 * JSON keys to these field names as written.
 */
package com.galvevik.dountapp.service.libs.newcloud;

public class UserTargetData {
    private String datasource = ""; // Cloud API datasource name
    private String CusID = "";       // Cloud API customer ID
    private String Time = "";       // Last modify time.
    /**
     * The field name Set matches the JSON key for the target list. It stays null when the record
     * has no such key.
     */
    private Target[] Set;

    public void setCusID (String cusid) {
        CusID = cusid;
    }
    public String getCusID() {
        return CusID;
    }
    public void setTime (String time) {
        Time = time;
    }
    public String getTime() {
        return Time;
    }
    /**
     * Stores the array reference as given, with no copy.
     */
    public void setTarget (Target[] target) {
        Set = target;
    }
    public Target[] getTarget() {
        return Set;
    }

    /**
     * One exercise target, with its type, frequency, unit and value all held as strings that
     * default to empty.
     */
    public static class Target {
        private String Exercise_type = "";
        private String Exercise_frq = "";
        private String Unit = "";
        private String Value = ""; // target value

        public void setExercise_type (String type) {
            Exercise_type = type;
        }
        public String getExercise_type() {
            return Exercise_type;
        }
        public void setExercise_frq (String freq) {
            Exercise_frq = freq;
        }
        public String getExercise_frq() {
            return Exercise_frq;
        }
        public void setUnit (String unit) {
            Unit = unit;
        }
        public String getUnit() {
            return Unit;
        }
        public void setValue (String value) {
            Value = value;
        }
        public String getValue() {
            return Value;
        }
    }

}
