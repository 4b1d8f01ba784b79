/*
 * Holds one row of the vital-data provider's data query. CyleNixClient.getCyleNix creates one
 * object per cursor row and calls every setter once, with numeric columns already parsed from
 * strings.
 */
package app.cylenix.wrapper;

/**
 * One row of the provider's data table. The setters are package-private, so these objects are
 * filled only inside this package, by CyleNixClient.
 */
public class CyleNix {
    private int indexId;

    /**
     * startDate, endDate and their Local counterparts are parsed with Long.parseLong from the
     * matching cursor columns; no unit or time-zone conversion happens in this class.
     */
    private long startDate;

    private long endDate;

    private String timeZone;

    private int measurement;

    private int exponent;

    private int unit;

    private String deviceType;

    private int userId;

    private String serialId;

    private long startDateLocal;

    private long endDateLocal;

    void setIndexId(int indexId) {
        this.indexId = indexId;
    }

    void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public int getUserId() {
        return userId;
    }

    void setUserId(int userId) {
        this.userId = userId;
    }

    void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    void setStartDateLocal(long startDateLocal) {
        this.startDateLocal = startDateLocal;
    }

    void setEndDateLocal(long endDateLocal) {
        this.endDateLocal = endDateLocal;
    }

    /**
     * Only userId, measurement and exponent have public getters, so the other fields can be
     * written by the client but not read back through any shown member.
     */
    public int getMeasurement() {
        return measurement;
    }

    void setMeasurement(int measurement) {
        this.measurement = measurement;
    }

    public int getExponent() {
        return exponent;
    }

    void setExponent(int exponent) {
        this.exponent = exponent;
    }

    void setUnit(int unit) {
        this.unit = unit;
    }

    void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
