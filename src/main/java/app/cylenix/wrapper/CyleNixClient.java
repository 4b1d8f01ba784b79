/*
 * Puts a vital-data content provider behind a few query methods and checks compatibility and
 * credentials before each read. checkVersion queries the provider's version path. activate builds
 * on it: it sends the app key and user token and maps the provider's answer to a small negative
 * error code. checkParam adds argument checks on top of activate. getCyleNix and getDeviceList run
 * these checks first, then query the data or device path and turn each cursor row into a CyleNix
 * or DeviceInfo object. All queries share the context, user token and app key stored at
 * construction.
 */
package app.cylenix.wrapper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CyleNixClient {
    Context context = null;

    /**
     * userToken and appKey are sent to the provider only by activate, as the second and first
     * selection arguments.
     */
    String userToken = null;

    String appKey = null;

    /**
     * constructor
     */
    public CyleNixClient(Context context, String userToken, String appKey) {
        // Only stores the arguments; no provider call happens until a method runs, so a missing or
        // incompatible provider shows up there, not here.
        Log.d("WrapperApi", "WrapperApi Start");
        this.context = context;
        this.userToken = userToken;
        this.appKey = appKey;
    }

    /**
     * プロバイダのバージョンチェック
     * 
     * @return version_result が1の行があればtrue、なければfalse
     */
    private boolean checkVersion() {
        Log.d("WrapperApi", "checkVersion Start");
        boolean ret = false;

        ContentResolver resolver = context.getContentResolver();
        Cursor cur = resolver
                .query(Uri.parse("content://jp.co.omron.healthcare.omron_connect.vitaldatacontentprovider/version"),
                        null, null, null, null);
        if (cur != null) {
            // Stops at the first row whose version_result parses to 1; a null cursor, an empty
            // cursor or no such row leaves false.
            while (cur.moveToNext()) {
                // The column is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException to the caller.
                int result = Integer.parseInt(cur.getString(cur.getColumnIndex("version_result")));
                if (1 == result) {
                    ret = true;
                    break;
                }
            }
            cur.close();
        } else {
            Log.d("WrapperApi", "checkVersion cur == null ");
        }
        Log.d("WrapperApi", "checkVersion ret = " + ret);
        return ret;
    }

    /**
     * app_key の認証
     * 
     * @return 成功時は0、認証エラーは-5、バージョン非互換は-1、未インストールは-3、その他の異常は-1000
     */
    private int activate() {
        Log.d("WrapperApi", "activate Start");
        int ret = 0;

        // The version check decides the branch: on failure no activation query is sent, and the
        // package scan below picks between the two "not usable" codes.
        boolean version_check = this.checkVersion();
        if (version_check) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver
                    .query(Uri.parse("content://jp.co.omron.healthcare.omron_connect.vitaldatacontentprovider/activate"), null, null,
                            new String[] { appKey, userToken, String.valueOf(1), null, null, null }, null);
            cur.moveToFirst();
            int result = Integer.parseInt(cur.getString(cur.getColumnIndex("result")));
            cur.close();
            // Maps the provider code, e.g. 502 gives -5, 0 gives 0, and 7 or 600 give -1000, so
            // the only non-negative result of this method is 0.
            if (result >= 500 && result <= 504) {
                // 認証エラー（activateエラー）
                ret = -5;
            } else if (result != 0) {
                // 異常なコード
                ret = -1000;
            } else {
                ret = result;
            }
        } else {
            // Tells an installed but incompatible provider app (-1) from a missing one (-3) by
            // comparing every installed package name with the provider app's package name.
            PackageManager pm = context.getPackageManager();
            // すべてのアプリケーションを取得する
            List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (Iterator<ApplicationInfo> it = appList.iterator(); it.hasNext();) {
                ApplicationInfo info = it.next();
                if (info.packageName.equals("jp.co.omron.healthcare.omron_connect")) {
                    // インストールされているが、バージョンに互換性なし
                    Log.d("WrapperApi", "activate インストールされているが、バージョンに互換性なし");
                    return -1;
                }
            }
            // インストールされていない
            Log.d("WrapperApi", "activate jp.co.omron.healthcare.omron_connectがインストールされていいない");
            return -3;
        }
        Log.d("WrapperApi", "activate ret = " + ret);
        return ret;
    }

    /**
     * その他APIのための前提条件のチェック
     * 
     * @return activate の結果、引数が不正な場合は-2
     */
    private int checkParam(String model, String index) {

        // Runs activate, and so checkVersion, again; any negative code is returned unchanged and
        // the argument checks are skipped.
        int ret = this.activate();
        if (ret < 0) {
            Log.d("WrapperApi", "checkParam  activate ret = " + ret);
        }
        // 引数エラーチェック
        else if (model == null && index == null) {
            Log.d("WrapperApi", "checkParam  PARAMの指定が不正 ret = -2");
            ret = -2;
        } else if ((model != null && model.equals("")) || (index != null && index.equals(""))) {
            // model || indexが空文字
            Log.d("WrapperApi", "checkParam  空文字は許容しない ret = -2");
            ret = -2;
        }

        return ret;
    }

    /**
     * jp.co.omron.healthcare.omron_connect プロバイダからVitalDataエンティティの一覧を取得する 引数で指定された条件で<br>
     * プロバイダからVitalDataエンティティの一覧を取得し(model/indexId/from/to)<br>
     * 引数で指定された条件でソートし(order)<br>
     * 引数で指定された条件でsubsetをとりだす（offset/count）<br>
     * offset/count/from/to が負の値の場合は0とみなす order が2以外の場合は1とみなす<br>
     * 
     * @return 取得したリスト、チェックエラーまたはカーソル取得失敗時はnull
     */
    public ArrayList<CyleNix> getCyleNix(String model, String indexId, long from, long to, int order, int offset,
            int count) {
        Log.d("WrapperApi", "GetCyleNix Start");
        Log.d("WrapperApi", "GetCyleNix model = " + model);
        Log.d("WrapperApi", "GetCyleNix index = " + indexId);
        Log.d("WrapperApi", "GetCyleNix from = " + from);
        Log.d("WrapperApi", "GetCyleNix to = " + to);
        Log.d("WrapperApi", "GetCyleNix order = " + order);
        Log.d("WrapperApi", "GetCyleNix offset = " + offset);
        Log.d("WrapperApi", "GetCyleNix count = " + count);

        ArrayList<CyleNix> vitalList = null;

        // On failure this returns null without any error code. On success, checkParam repeats the
        // version check through activate, so a successful call queries the version path twice and
        // activate once before reading data.
        boolean version_check = this.checkVersion();
        if (version_check) {
            // その他APIのための前提条件のチェック
            int ret = checkParam(model, indexId);
            if (ret < 0) {
                Log.d("WrapperApi", "GetCyleNix checkParam ret = " + ret);
            } else {
                // ラッパーの値先にチェック
                if (order != 2) {
                    order = 1;
                }
                if (offset < 0) {
                    offset = 0;
                }
                if (count < 0) {
                    count = 0;
                }
                if (from < 0) {
                    from = 0;
                }
                if (to < 0) {
                    to = 0;
                }
                // Uriを使用してデータを取得(プロバイダー)
                ContentResolver resolver = context.getContentResolver();
                // All seven values go as string selection arguments in the order model, indexId,
                // from, to, order, offset, count; one of model and indexId may be null here.
                Cursor cur = resolver
                        .query(Uri.parse("content://jp.co.omron.healthcare.omron_connect.vitaldatacontentprovider/data"),
                                null, null, new String[] { model, indexId, String.valueOf(from), String.valueOf(to),
                                        String.valueOf(order), String.valueOf(offset), String.valueOf(count) }, null);
                if (cur == null) {
                    Log.d("WrapperApi", "GetCyleNix cursor = null ");
                } else {
                    vitalList = new ArrayList<CyleNix>();
                    // The finally block closes the cursor even when a column fails to parse; the
                    // parse exception still reaches the caller, and the partly filled list is
                    // lost.
                    try {
                    while (cur.moveToNext()) {
                        CyleNix vital_datum = new CyleNix();
                        // Each numeric column is fetched as a string and parsed, so a null or
                        // non-numeric value throws instead of producing a row.
                        int index_id = Integer.parseInt(cur.getString(cur.getColumnIndex("IndexId")));
                        vital_datum.setIndexId(index_id);
                        vital_datum.setDeviceType(cur.getString(cur.getColumnIndex("DeviceType")));
                        vital_datum.setSerialId(cur.getString(cur.getColumnIndex("SerialId")));
                        vital_datum.setUserId(Integer.parseInt(cur.getString(cur.getColumnIndex("UserId"))));
                        vital_datum.setStartDate(Long.parseLong(cur.getString(cur.getColumnIndex("StartDate"))));
                        vital_datum.setEndDate(Long.parseLong(cur.getString(cur.getColumnIndex("EndDate"))));
                        vital_datum.setStartDateLocal(Long.parseLong(cur.getString(cur.getColumnIndex("StartDateLocal"))));
                        vital_datum.setEndDateLocal(Long.parseLong(cur.getString(cur.getColumnIndex("EndDateLocal"))));
                        vital_datum.setMeasurement(Integer.parseInt(cur.getString(cur.getColumnIndex("Measurement"))));
                        vital_datum.setExponent(Integer.parseInt(cur.getString(cur.getColumnIndex("Exponent"))));
                        vital_datum.setUnit(Integer.parseInt(cur.getString(cur.getColumnIndex("Unit"))));
                        vital_datum.setTimeZone(cur.getString(cur.getColumnIndex("TimeZone")));

                        vitalList.add(vital_datum);
                    }
                    } finally {
                        cur.close();
                    }
                    Log.d("WrapperApi", "GetCyleNix vitalList = " + vitalList);
                }
            }
        }
        // null means a failed version check, a negative checkParam code or a null cursor; an empty
        // list means the query ran but returned no rows.
        return vitalList;

    }

    /**
     * DeviceInfo 全データ返却 プロバイダから device エンティティの一覧を取得する<br>
     * エラー時は null を返却する
     */
    public ArrayList<DeviceInfo> getDeviceList() {
        // Passes true, so rows whose flag is 1 (DataId 0 with DataValue "1") are kept.
        return getDeviceList(true);
    }

    /**
     * プロバイダから device エンティティの一覧を取得する<br>
     * UserIdが0の機器を除き、DataIdが4の情報で機種名を更新する<br>
     * エラー時は null を返却する
     * 
     * @param exceptionDeviceMasterMaintenance falseの場合、フラグが1の情報を除外する
     */
    public ArrayList<DeviceInfo> getDeviceList(boolean exceptionDeviceMasterMaintenance) {
        ArrayList<DeviceInfo> deviceInfoList = null;

        // Uriを使用してデータを取得(プロバイダー)
        int ret = this.activate();
        if (ret < 0) {
            Log.d("WrapperApi", "getDeveiceList 何らかの認証情報のエラー return null ret = " + ret);
        } else {
            ContentResolver resolver = context.getContentResolver();
            Cursor cur = resolver
                    .query(Uri.parse("content://jp.co.omron.healthcare.omron_connect.vitaldatacontentprovider/device"), null,
                            null, null, null);
            if (cur == null) {
                Log.d("WrapperApi", "getDeveiceList cursor return null ");
            } else {
                DeviceInfo deviceInfo = null;
                ArrayList<DeviceInfo> beforDevicesInfoList = new ArrayList<DeviceInfo>();
                // One DeviceInfo per cursor row, each carrying a single DataId/DataValue pair;
                // rows sharing a SerialId are joined further down.
                while (cur.moveToNext()) {
                    deviceInfo = new DeviceInfo();
                    // 取得
                    int equipmentId = Integer.parseInt(cur.getString(cur.getColumnIndex("EquipmentId")));
                    String serialId = cur.getString(cur.getColumnIndex("SerialId"));
                    int userId = Integer.parseInt(cur.getString(cur.getColumnIndex("UserId")));
                    int dataId = Integer.parseInt(cur.getString(cur.getColumnIndex("DataId")));
                    String dataValue = cur.getString(cur.getColumnIndex("DataValue"));
                    String deviceModel = cur.getString(cur.getColumnIndex("DeviceModel"));
                    String deleteFlg = cur.getString(cur.getColumnIndex("DeleteFlag"));

                    // 格納
                    deviceInfo.setEquipmentId(equipmentId);
                    deviceInfo.setSerialId(serialId);
                    deviceInfo.setUserId(userId);
                    deviceInfo.setDataId(dataId);
                    deviceInfo.setDataValue(dataValue);
                    deviceInfo.setDeviceModel(deviceModel);
                    // setFlag must come after setDataId and setDataValue, since resolveFlag reads
                    // both fields.
                    deviceInfo.setFlag(deviceInfo.resolveFlag());
                    // With true every row is kept; with false a row is dropped when its flag is 1.
                    // For example, DataId 0 with DataValue "1" is dropped, while DataId 0 with "0"
                    // is kept.
                    if (exceptionDeviceMasterMaintenance
                            || (!exceptionDeviceMasterMaintenance && deviceInfo.getFlag() != 1)) {
                        beforDevicesInfoList.add(deviceInfo);
                    }
                }
                cur.close();

                // 重複を無くすための処理
                DeviceInfo tmp = null;
                // user_idが空情報を除去する
                deviceInfoList = new ArrayList<DeviceInfo>();
                Iterator<DeviceInfo> resultInfo = beforDevicesInfoList.iterator();
                while (resultInfo.hasNext()) {
                    tmp = resultInfo.next();
                    if (tmp.getUserId() != 0) {
                        deviceInfoList.add(tmp);
                    }
                }

                // 同じSerialIdの機器にDataIdが4の値を機種名として反映する
                resultInfo = beforDevicesInfoList.iterator();
                while (resultInfo.hasNext()) {
                    tmp = resultInfo.next();
                    Iterator<DeviceInfo> saveInfo = deviceInfoList.iterator();
                    while (saveInfo.hasNext()) {
                        DeviceInfo recodInfo = saveInfo.next();
                        // equals is called on the scanned row's SerialId, so a null SerialId there
                        // throws NullPointerException whenever any row was kept.
                        if (tmp.getSerialId().equals(recodInfo.getSerialId())) {
                            switch (tmp.getDataId()) {
                            case 4:
                                recodInfo.setDeviceModel(tmp.getDataValue());
                                break;
                            default:
                            }

                        }
                    }
                }
            }
        }
        // null after an activate error or a null cursor; otherwise a possibly empty list in which
        // no entry has UserId 0.
        return deviceInfoList;
    }
}
