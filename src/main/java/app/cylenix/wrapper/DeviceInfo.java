/*
 * Holds one row of the provider's device query plus a derived flag. CyleNixClient fills it through
 * the protected setters, filters rows by flag and UserId, and overwrites DeviceModel from rows
 * sharing the same SerialId.
 */
package app.cylenix.wrapper;

public class DeviceInfo {
    /**
     * Set from the EquipmentId column but has no getter among the shown members.
     */
    private int equipmentId;

    private String serialId;

    private int userId;

    private int dataId;

    private String dataValue;

    private int flag;

    private String deviceModel;

    protected void setEquipmentId(int equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getSerialId() {
        return serialId;
    }

    protected void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    public int getUserId() {
        return userId;
    }

    protected void setUserId(int userId) {
        this.userId = userId;
    }

    protected int getDataId() {
        return dataId;
    }

    protected void setDataId(int dataId) {
        this.dataId = dataId;
    }

    protected String getDataValue() {
        return dataValue;
    }

    protected void setDataValue(String dataValue) {
        this.dataValue = dataValue;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    protected void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * Computes the flag without storing it: dataId 0 with "1" gives 1, while dataId 0 with "01" or
     * dataId 4 with "1" give 0. The flag field changes only through setFlag.
     */
    protected int resolveFlag() {
        int value = 0;
        if (dataId == 0 && String.valueOf(1).equals(dataValue)) {
            value = 1;
        }
        return value;
    }

    public int getFlag() {
        return flag;
    }

    protected void setFlag(int flag) {
        this.flag = flag;
    }

}
