/*
 * Holds one user profile record. Gson fills it from the first record getProfile receives, matching
 * JSON keys to these field names as written. Height and weight live in a nested measurement array,
 * which the setters create on demand.
 */
package com.galvevik.dountapp.service.libs.newcloud;

public class UserProfileData {

    String CusID = "";
    String NickName = "";
    /**
     * Defaults to "F" when neither the JSON nor setGender supplies a value.
     */
    String gender = "F";
    String birthday = "";
    /**
     * Null until the JSON supplies it or setHeight or setWeight creates it.
     */
    Measurement[] BodyMeasurement;
    String Time = "";
    String datasource = "";


    public void setCusID(String cusid) {
        CusID = cusid;
    }

    public void setTime(String time) {
        Time = time;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String name) {
        NickName = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gen) {
        gender = gen;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String bir) {
        birthday = bir;
    }

    public Measurement[] getMeasurement() {
        return BodyMeasurement;
    }

    /**
     * Creates a one-element array if none exists and then updates only index 0. It copies the
     * current Time into the measurement, so setTime must be called first for the measurement to
     * carry that time.
     */
    public void setHeight(String heightValue) {
        if (BodyMeasurement == null) {
            BodyMeasurement = new Measurement[1];
            BodyMeasurement[0] = new Measurement();
        }
        BodyMeasurement[0].setHeight(heightValue);
        BodyMeasurement[0].setTime(Time);
    }

    public void setWeight(String weightValue) {
        if (BodyMeasurement== null) {
            BodyMeasurement = new Measurement[1];
            BodyMeasurement[0] = new Measurement();
        }
        BodyMeasurement[0].setWeight(weightValue);
        BodyMeasurement[0].setTime(Time);
    }

    /**
     * A measurement that has not been set reports height "170" and weight "60".
     */
    public class Measurement {
        String time = "";
        String fat_rate;
        String muscle;
        String water_content;
        String bmr = "";
        String height = "170";
        String weight = "60";
        String bmi = "";

        public String getHeight() {
            return height;
        }

        public void setHeight(String h) {
            height = h;
        }

        public String getWeight() {
            return weight;
        }

        public void setWeight(String w) {
            weight = w;
        }

        public void setTime(String t) {
            time = t;
        }
    }
}
